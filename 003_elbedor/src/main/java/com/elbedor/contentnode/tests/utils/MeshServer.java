package com.elbedor.contentnode.tests.utils;

/**
 * The mesh server that the tests' mesh content repositories point at (host and port as given to
 * {@link ContentNodeMeshCRUtils#createMeshCR(String, int, String)})
 */
public class MeshServer {

	/**
	 * Client of the server
	 */
	protected MeshClient client;

	/**
	 * Create an instance
	 * @param host host
	 * @param port port
	 */
	public MeshServer(String host, int port) {
		client = new MeshClient("http://" + host + ":" + port);
	}

	/**
	 * Get the client of the server
	 * @return client
	 */
	public MeshClient client() {
		return client;
	}
}
