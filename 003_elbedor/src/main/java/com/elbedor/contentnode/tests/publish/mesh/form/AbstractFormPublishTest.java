package com.elbedor.contentnode.tests.publish.mesh.form;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeMeshCRUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.tests.utils.MeshServer;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.ClassRule;

/**
 * Base of the tests of publishing forms into a mesh content repository: a node (languages "en"
 * and "de") publishing into a mesh content repository, and two templates whose tag "content" is a
 * velocity tag (part "template" holds the velocity source): {@link #template} renders the page,
 * {@link #eMailTemplate} is the template of the e-mail pages forms refer to
 */
public abstract class AbstractFormPublishTest {

	/**
	 * Host and port of the mesh server
	 */
	protected final static String MESH_HOST = "localhost";

	protected final static int MESH_PORT = 8080;

	/**
	 * Context of the tests
	 */
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	/**
	 * The mesh server of the content repository
	 */
	protected static MeshServer mesh = new MeshServer(MESH_HOST, MESH_PORT);

	/**
	 * Mapper of form data (JSON)
	 */
	protected static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Node of the tests
	 */
	protected static Node node;

	/**
	 * Id of the mesh content repository of the node
	 */
	protected static Integer crId;

	/**
	 * Template of pages
	 */
	protected static Template template;

	/**
	 * Template of e-mail pages
	 */
	protected static Template eMailTemplate;

	/**
	 * Create the node, content repository and templates (once for the test class)
	 * @throws NodeException
	 */
	public void setup() throws NodeException {
		if (node != null && Trx.supply(t -> t.getObject(Node.class, node.getId())) != null) {
			return;
		}
		crId = ContentNodeMeshCRUtils.createMeshCR(MESH_HOST, MESH_PORT, "forms");
		node = Trx.supply(() -> {
			Node n = ContentNodeTestDataUtils.createNode("forms", "Forms", PublishTarget.CONTENTREPOSITORY, ContentNodeTestDataUtils.getLanguage("en"),
					ContentNodeTestDataUtils.getLanguage("de"));
			return ContentNodeTestDataUtils.update(n, upd -> upd.setContentrepositoryId(crId));
		});
		int constructId = Trx.supply(() -> ContentNodeTestDataUtils.createVelocityConstruct(node, "vtl", "Velocity"));
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), "<node content>", "Page Template",
				ContentNodeTestDataUtils.createTemplateTag(constructId, "content", true, false)));
		eMailTemplate = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), "<node content>", "E-Mail Template",
				ContentNodeTestDataUtils.createTemplateTag(constructId, "content", true, false)));
	}
}
