package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.Assert;
import org.junit.ClassRule;

/**
 * Base of the tests of instant publishing into content repositories: creates nodes publishing
 * into a content repository of the local content repository database and the objects of the
 * tests in the current transaction of the context, and checks the published objects
 */
public abstract class AbstractInstantPublishingTestSandboxTest {

	/**
	 * Context of the tests
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Nodes created since the last {@link #restoreSnapshot()}
	 */
	protected static List<Node> createdNodes = new ArrayList<>();

	/**
	 * Restore the state before the test: remove the nodes (with their contents) created by the previous test
	 * @throws NodeException
	 */
	protected static void restoreSnapshot() throws NodeException {
		if (TransactionManager.getCurrentTransactionOrNull() == null) {
			testContext.getContext().startTransaction();
		}
		for (int i = createdNodes.size() - 1; i >= 0; i--) {
			Node node = TransactionManager.getCurrentTransaction().getObject(Node.class, createdNodes.get(i).getId(), true);
			if (node != null) {
				ContentNodeTestDataUtils.clear(node);
				node.delete();
			}
		}
		createdNodes.clear();
		TransactionManager.getCurrentTransaction().commit(false);
	}

	/**
	 * Create a node publishing into a new content repository
	 * @param hostName host name
	 * @param name name
	 * @param instantPublishing true for instant publishing into the content repository
	 * @param multichannelling true for a multichannelling aware content repository
	 * @return node
	 * @throws NodeException
	 */
	protected static Node createNode(String hostName, String name, boolean instantPublishing, boolean multichannelling) throws NodeException {
		Node node = ContentNodeTestDataUtils.createNode(hostName, name, PublishTarget.CONTENTREPOSITORY, multichannelling, false);
		ContentRepository cr = node.getContentRepository();
		ContentNodeTestDataUtils.update(cr, c -> c.setInstantPublishing(instantPublishing));
		createdNodes.add(node);
		return node;
	}

	/**
	 * Create a channel of the master, publishing into the master's content repository
	 * @param hostName host name
	 * @param name name
	 * @param instantPublishing true for instant publishing (of the master's content repository)
	 * @param master master node
	 * @return channel
	 * @throws NodeException
	 */
	protected static Node createNode(String hostName, String name, boolean instantPublishing, Node master) throws NodeException {
		Node channel = ContentNodeTestDataUtils.createChannel(master, name, hostName, "/", PublishTarget.CONTENTREPOSITORY);
		ContentRepository cr = channel.getContentRepository();
		if (cr != null) {
			ContentNodeTestDataUtils.update(cr, c -> c.setInstantPublishing(instantPublishing));
		}
		createdNodes.add(0, channel);
		return channel;
	}

	/**
	 * Create a folder
	 * @param mother mother folder
	 * @param name name
	 * @return folder
	 * @throws NodeException
	 */
	protected static Folder createFolder(Folder mother, String name) throws NodeException {
		return ContentNodeTestDataUtils.createFolder(mother, name);
	}

	/**
	 * Create a template linked to the folder
	 * @param folder folder
	 * @return template
	 * @throws NodeException
	 */
	protected static Template createTemplate(Folder folder) throws NodeException {
		return ContentNodeTestDataUtils.createTemplate(folder, "Template");
	}

	/**
	 * Create a page
	 * @param folder folder
	 * @param template template
	 * @param name name
	 * @return page
	 * @throws NodeException
	 */
	protected static Page createPage(Folder folder, Template template, String name) throws NodeException {
		return ContentNodeTestDataUtils.createPage(folder, template, name);
	}

	/**
	 * Create a file
	 * @param folder folder
	 * @param name name
	 * @param contents contents
	 * @return file
	 * @throws NodeException
	 */
	protected static File createFile(Folder folder, String name, byte[] contents) throws NodeException {
		return ContentNodeTestDataUtils.createFile(folder, name, contents);
	}

	/**
	 * Create the object property "startpage" of folders (a page URL)
	 * @throws NodeException
	 */
	protected static void createStartpageObjectProperty() throws NodeException {
		int constructId = ContentNodeTestDataUtils.createConstruct(null, PageURLPartType.class, "startpageurl", "url");
		ContentNodeTestDataUtils.createObjectTagDefinition("startpage", Folder.TYPE_FOLDER, constructId);
	}

	/**
	 * Create the tagmap entry "startpage" (link to the start page of folders) in the content repository of the node
	 * @param node node
	 * @throws NodeException
	 */
	protected static void createStartpageTagmapEntry(Node node) throws NodeException {
		ContentRepository cr = node.getContentRepository();
		Assert.assertNotNull(node + " must have a content repository", cr);
		ContentNodeTestDataUtils.addTagmapEntry(cr, Folder.TYPE_FOLDER, 2, "object.startpage.url.target.id", "startpage", null, false, false, false,
				Page.TYPE_PAGE, null, null);
	}

	/**
	 * Create the tagmap entry of the name of objects of the type in the content repository of the node
	 * @param node node
	 * @param objType type of the objects
	 * @param mapname name of the attribute
	 * @throws NodeException
	 */
	protected static void createNameTagmapEntry(Node node, int objType, String mapname) throws NodeException {
		ContentRepository cr = node.getContentRepository();
		Assert.assertNotNull(node + " must have a content repository", cr);
		Class<? extends NodeObject> clazz = TransactionManager.getCurrentTransaction().getClass(objType);
		String prefix = clazz != null ? clazz.getSimpleName().toLowerCase() : "object";
		ContentNodeTestDataUtils.addTagmapEntry(cr, objType, 1, prefix + ".name", mapname, null, false, false, false, 0, null, null);
	}

	/**
	 * Assert whether the object is in the content repository of the node
	 * @param node node
	 * @param object object
	 * @param expected true if the object is expected
	 * @throws NodeException
	 */
	protected static void assertInContentrepository(Node node, NodeObject object, boolean expected) throws NodeException {
		ContentNodeTestUtils.assertPublishCR(object, node, expected);
	}

	/**
	 * Assert that the object is in the content repository of the node with the attribute value
	 * @param node node
	 * @param object object
	 * @param attribute attribute
	 * @param expectedValue expected value (null for none)
	 * @throws NodeException
	 */
	protected static void assertInContentrepository(Node node, NodeObject object, String attribute, String expectedValue) throws NodeException {
		ContentNodeTestUtils.assertPublishCR(object, node, true, published -> Assert.assertEquals("Check attribute value", expectedValue,
				Objects.toString(published.get(attribute), null)));
	}
}
