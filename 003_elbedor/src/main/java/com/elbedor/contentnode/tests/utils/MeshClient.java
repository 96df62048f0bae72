package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the REST API of a mesh server, reading the nodes that publish runs write there
 */
public class MeshClient {

	/**
	 * Base URL of the server
	 */
	protected String url;

	/**
	 * Create a client
	 * @param url base URL of the server
	 */
	public MeshClient(String url) {
		this.url = url.replaceAll("/+$", "");
	}

	/**
	 * Get a node of a project
	 * @param project project name
	 * @param uuid uuid of the node
	 * @param language language code
	 * @param branch branch name, null for the project's default branch
	 * @return node, null if the server does not have it
	 * @throws NodeException if the server cannot be asked
	 */
	public MeshNode getNode(String project, String uuid, String language, String branch) throws NodeException {
		String query = "?lang=" + URLEncoder.encode(language, StandardCharsets.UTF_8) + (branch != null ? "&branch=" + URLEncoder.encode(branch, StandardCharsets.UTF_8) : "");

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/api/v2/" + URLEncoder.encode(project, StandardCharsets.UTF_8) + "/nodes/" + uuid + query)
					.openConnection();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new MeshNode(new ObjectMapper().readTree(in));
			}
		} catch (IOException e) {
			throw new NodeException("Could not read node " + uuid + " of project " + project + " from the mesh server " + url, e);
		}
	}
}
