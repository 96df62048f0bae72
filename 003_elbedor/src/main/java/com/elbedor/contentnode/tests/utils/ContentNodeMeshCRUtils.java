package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;

/**
 * Helpers of the tests with mesh content repositories
 */
public class ContentNodeMeshCRUtils {

	/**
	 * Create a mesh content repository (in its own transaction)
	 * @param host host of the mesh server
	 * @param port port of the mesh server
	 * @param name name of the content repository
	 * @return id of the content repository
	 * @throws NodeException
	 */
	public static Integer createMeshCR(String host, int port, String name) throws NodeException {
		return Trx.supply(() -> ContentNodeTestDataUtils.create(ContentRepository.class, cr -> {
			cr.setName(name);
			cr.setCrType(ContentRepositoryModel.Type.mesh);
			cr.setField("url", "http://" + host + ":" + port);
		}).getId());
	}
}
