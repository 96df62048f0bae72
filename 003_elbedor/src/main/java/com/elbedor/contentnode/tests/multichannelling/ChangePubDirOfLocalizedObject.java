/*
 * Checks that a folder localized in a channel can have its publish directory changed and then set
 * back to the master's value. setUp enables the multichannelling feature and creates a master node
 * with a channel. The test builds the folder in the master in one transaction, then localizes and
 * edits it in a second.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ChangePubDirOfLocalizedObject {

	@Rule
	public DBTestContext testContext = new DBTestContext();

	private Node master;

	private Node channel;

	@Before
	public void setUp() throws Exception {
		testContext.getContext().getNodeConfig().getDefaultPreferences()
		.setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);
		
		master = ContentNodeTestDataUtils.createNode("Node", "Node", ContentNodeTestDataUtils.PublishTarget.NONE);
		channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "Channel", "/");
	}

	@Test
	public void testChangePublishDirOfLocalized() throws Exception {
		Folder folder = null;

		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			
			// create folder in original node
			folder = ContentNodeTestDataUtils.createFolder(master.getFolder(), "Folder");

			// get editable folder and change publishdir
			folder = t.getObject(folder, true);
			folder.setPublishDir("test");
			folder.save();
			trx.success();

			// A template and page are created in the folder so that it has content when it is
			// localized.
			Template template = ContentNodeTestDataUtils.createTemplate(folder, "Template");
			ContentNodeTestDataUtils.createPage(folder, template, "Page");
		}

		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			
			// localize folder in channel
			Folder localizedFolder = ContentNodeTestDataUtils.localize(folder, channel);
			
			// get editable localized folder and change publishdir
			localizedFolder = t.getObject(localizedFolder, true);
			localizedFolder.setPublishDir("testnew");
			localizedFolder.save();
			
			// change publishdir back
			localizedFolder.setPublishDir("test");
			// Saving "test" again gives the localized folder the same publish directory as its
			// master, which is the case under test; the test passes if no save throws.
			localizedFolder.save();
		}
	}
}
