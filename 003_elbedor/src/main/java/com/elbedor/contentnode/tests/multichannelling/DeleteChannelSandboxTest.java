package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.db.SQLExecutor;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Sandbox test for deleting channels and their content
 */
public class DeleteChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Usermanipulation:
	 * 
	 * - create folder <br/>
	 * 
	 * - generate newContent in that folder in master <br/>
	 * 
	 * - localize that newContent in the sub channel <br/>
	 * 
	 * - create some newContent as a sub channel object in folder of the master <br/>
	 * 
	 * - delete the sub channel
	 * 
	 * Expected:
	 * 
	 * The previously created channel specific newContent is deleted
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteChannelWithFolders() throws Exception {
		// Each step commits with commit(false) and keeps using the same transaction t, so later
		// steps see the ids and channel sets saved by earlier ones.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Node subchannel = t.getObject(Node.class, subChannelId);
		Folder masterNodeFolder = masterNode.getFolder();

		// create new test folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		// The test folder sits in the master's root folder, and every object created after it goes
		// into this folder, whether it belongs to the master or to the channel.
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		// create some folder in master
		Folder newFolder = t.createObject(Folder.class);
		newFolder.setName("This is the inherited folder");
		newFolder.setMotherId(testFolder.getId());
		newFolder.save();
		t.commit(false);

		// make it local in channel
		Folder newFolderLocalized = newFolder.copy();
		// Reusing the channel set id of newFolder makes this copy the subchannel's localization of
		// that folder rather than an unrelated object.
		newFolderLocalized.setChannelInfo(subchannel.getId(), newFolder.getChannelSetId(true));
		newFolderLocalized.save();
		t.commit(false);

		// create some local folder in channel
		Folder newLocalFolder = t.createObject(Folder.class);
		newLocalFolder.setMotherId(testFolder.getId());
		newLocalFolder.setName("This is the inherited folder");
		// This folder takes its own channel set id, so it exists only in the subchannel and has no
		// master counterpart. It is the second kind of row the deletion has to remove.
		newLocalFolder.setChannelInfo(subchannel.getId(), newLocalFolder.getChannelSetId(true));
		newLocalFolder.save();
		t.commit(false);

		// Only rows carrying the subchannel's id are checked below. The master folders are not
		// queried.
		subchannel.delete();
		t.commit(false);

		// try to find the subchannel with id
		DBUtils.executeStatement("SELECT * FROM node WHERE id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						// An empty result set passes, and any remaining row fails the test.
						if (rs.next()) {
							Assert.fail("Still found the subchannel after deleting it");
						}
					}
				});

		// try to find the old channel specific folders
		DBUtils.executeStatement(
				"SELECT * FROM folder WHERE channel_id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						// Both the localized copy and the channel-only folder carry the
						// subchannel's id, so a leftover row from either one fails here.
						if (rs.next()) {
							Assert.fail("Still found channel specific folders after deleting");
						}
					}
				});
	}

	/**
	 * Usermanipulation:
	 * 
	 * - create folder <br/>
	 * 
	 * - generate newContent in that folder in master <br/>
	 * 
	 * - localize that newContent in the sub channel <br/>
	 * 
	 * - create some newContent as a sub channel object in folder of the master <br/>
	 * 
	 * - delete the sub channel
	 * 
	 * Expected:
	 * 
	 * The previously created channel specific newContent is deleted
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteChannelWithPages() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Node subchannel = t.getObject(Node.class, subChannelId);
		Folder masterNodeFolder = masterNode.getFolder();

		// create new test folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		// create some newContent in master folder
		Page newPage = t.createObject(Page.class);
		newPage.setName("SomeName");
		newPage.setTemplateId(79);
		newPage.setFolderId(testFolder.getId());
		newPage.save();
		t.commit(false);

		// make it local in channel
		Page newPageLocalized = newPage.copy();
		// As in the folder test, the shared channel set id makes this copy a localization of
		// newPage.
		newPageLocalized.setChannelInfo(subchannel.getId(), newPage.getChannelSetId(true));
		newPageLocalized.save();
		t.commit(false);

		// create some local newContent in channel
		Page newLocalPage = t.createObject(Page.class);
		newLocalPage.setName("SomeName");
		newLocalPage.setTemplateId(79);
		newLocalPage.setFolderId(testFolder.getId());
		// Its own channel set id makes this a page that exists only in the subchannel.
		newLocalPage.setChannelInfo(subchannel.getId(), newLocalPage.getChannelSetId(true));
		newLocalPage.save();
		t.commit(false);

		subchannel.delete();
		t.commit(false);

		// try to find the subchannel with id
		DBUtils.executeStatement("SELECT * FROM node WHERE id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						if (rs.next()) {
							Assert.fail("Still found the subchannel after deleting it");
						}
					}
				});

		// try to find the old channel specific pages
		DBUtils.executeStatement(
				"SELECT * FROM page WHERE channel_id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						// This matches both the localized page and the channel-only page.
						if (rs.next()) {
							Assert.fail("Still found channel specific pages after deleting");
						}
					}
				});
	}

	/**
	 * Usermanipulation:
	 * 
	 * - create folder <br/>
	 * 
	 * - generate newContent in that folder in master <br/>
	 * 
	 * - localize that newContent in the sub channel <br/>
	 * 
	 * - create some newContent as a sub channel object in folder of the master <br/>
	 * 
	 * - delete the sub channel
	 * 
	 * Expected:
	 * 
	 * The previously created channel specific newContent is deleted
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteChannelWithFiles() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Node subchannel = t.getObject(Node.class, subChannelId);
		Folder masterNodeFolder = masterNode.getFolder();

		// create new test folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		// create some newContent in master folder
		File newFile = t.createObject(File.class);
		newFile.setName("firstTestFile");
		newFile.setFileStream(new ByteArrayInputStream(C.file_channel_test.first_file_data));
		newFile.setFiletype("application/octet-stream");
		newFile.setFolderId(testFolder.getId());
		newFile.save();
		t.commit(false);

		// make it local in channel
		File newFileLocalized = newFile.copy();
		// The shared channel set id makes this copy a localization of newFile.
		newFileLocalized.setChannelInfo(subchannel.getId(), newFile.getChannelSetId(true));
		newFileLocalized.save();
		t.commit(false);

		// create some local newContent in channel
		File newLocalFile = t.createObject(File.class);
		newLocalFile.setName("secondTestFile");
		newLocalFile.setFileStream(new ByteArrayInputStream(C.file_channel_test.second_file_data));
		newLocalFile.setFiletype("application/octet-stream");
		newLocalFile.setFolderId(testFolder.getId());
		// Its own channel set id makes this a file that exists only in the subchannel.
		newLocalFile.setChannelInfo(subchannel.getId(), newLocalFile.getChannelSetId(true));
		newLocalFile.save();
		t.commit(false);

		subchannel.delete();
		t.commit(false);

		// try to find the subchannel with id
		DBUtils.executeStatement("SELECT * FROM node WHERE id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						if (rs.next()) {
							Assert.fail("Still found the subchannel after deleting it");
						}
					}
				});

		// try to find the old channel specific files
		DBUtils.executeStatement(
				"SELECT * FROM contentfile WHERE channel_id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						// Files are looked up in contentfile. Both the localized file and the
						// channel-only file must be gone from it.
						if (rs.next()) {
							Assert.fail("Still found channel specific files after deleting");
						}
					}
				});
	}

	/**
	 * Usermanipulation:
	 * 
	 * - create folder <br/>
	 * 
	 * - generate newContent in that folder in master <br/>
	 * 
	 * - localize that newContent in the sub channel <br/>
	 * 
	 * - create some newContent as a sub channel object in folder of the master <br/>
	 * 
	 * - delete the sub channel
	 * 
	 * Expected:
	 * 
	 * The previously created channel specific newContent is deleted
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteChannelWithTemplates() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Node subchannel = t.getObject(Node.class, subChannelId);
		Folder masterNodeFolder = masterNode.getFolder();

		// create new test folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		// create some template in master folder
		Template newTemplate = t.createObject(Template.class);
		newTemplate.setName("firstTestTemplate");
		newTemplate.setDescription("firstTestTemplateDescription");
		newTemplate.setSource("<html><head></head><body><b>test</b></body></html>");
		newTemplate.setMlId(1);
		newTemplate.setFolderId(testFolder.getId());
		newTemplate.save();
		t.commit(false);

		// make it local in channel
		Template newTemplateLocalized = newTemplate.copy();
		// The shared channel set id makes this copy a localization of newTemplate.
		newTemplateLocalized.setChannelInfo(subchannel.getId(), newTemplate.getChannelSetId(true));
		newTemplateLocalized.save();
		t.commit(false);

		// create some local template in channel
		Template newLocalTemplate = t.createObject(Template.class);
		newLocalTemplate.setName("secondTestTemplate");
		newLocalTemplate.setDescription("secondTestTemplateDescription");
		newLocalTemplate.setSource("<html><head></head><body><b>test</b></body></html>");
		newLocalTemplate.setMlId(1);
		newLocalTemplate.setFolderId(testFolder.getId());
		// Its own channel set id makes this a template that exists only in the subchannel.
		newLocalTemplate.setChannelInfo(subchannel.getId(), newLocalTemplate.getChannelSetId(true));
		newLocalTemplate.save();
		t.commit(false);

		subchannel.delete();
		t.commit(false);

		// try to find the subchannel with id
		DBUtils.executeStatement("SELECT * FROM node WHERE id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						if (rs.next()) {
							Assert.fail("Still found the subchannel after deleting it");
						}
					}
				});

		// try to find the old channel specific templates
		DBUtils.executeStatement(
				"SELECT * FROM template WHERE channel_id = " + subChannelId,
				new SQLExecutor() {
					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						// This matches both the localized template and the channel-only template.
						if (rs.next()) {
							Assert.fail("Still found channel specific templates after deleting");
						}
					}
				});
	}
}
