package com.elbedor.contentnode.tests.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.publish.mesh.MeshPublisher;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;
import com.elbedor.contentnode.rest.resource.ContentRepositoryResource;
import com.elbedor.contentnode.rest.resource.impl.ContentRepositoryResourceImpl;

/**
 * Helpers of the tests with mesh content repositories
 */
public class ContentNodeMeshCRUtils {

	/**
	 * Resource of the content repositories
	 */
	public static ContentRepositoryResource crResource = new ContentRepositoryResourceImpl();

	/**
	 * Assert that the object exists (or not) in the mesh project in the language, and check it
	 * @param message message of the assertion
	 * @param client mesh client
	 * @param project project name
	 * @param branch branch, null for the default branch
	 * @param object object
	 * @param language language code
	 * @param expected true if the object is expected to exist
	 * @param asserter checks the node read from mesh (if it exists)
	 * @throws NodeException
	 */
	public static void assertObject(String message, MeshClient client, String project, String branch, NodeObject object, String language, boolean expected,
			Consumer<MeshNode> asserter) throws NodeException {
		MeshNode node = client.getNode(project, MeshPublisher.getMeshUuid(object), language, branch);

		assertThat(node != null).as(message + " " + object + " exists in " + project).isEqualTo(expected);
		if (node != null && asserter != null) {
			asserter.accept(node);
		}
	}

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
