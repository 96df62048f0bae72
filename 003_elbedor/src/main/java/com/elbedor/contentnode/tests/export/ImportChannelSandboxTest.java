package com.elbedor.contentnode.tests.export;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Excluded;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper.Conflict;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.lib.db.SQLExecutor;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

/**
 * The unchecked suppression covers the cast to LocalizableNodeObject. Each test builds data,
 * exports it, deletes the originals and the export bundle, imports the file and checks the result
 * by global id.
 */
@SuppressWarnings("unchecked")
public class ImportChannelSandboxTest extends AbstractImportExportSandboxTest {
	/**
	 * This is set from the created channel's id by prepareTestData and by the tests that create
	 * their own channel.
	 */
	protected Integer channelId;
	private List<Page> pages;
	private List<File> files;
	private List<Template> templates;
	private List<Folder> folders;

	/**
	 * This clears the object lists that prepareTestData fills, so no run sees lists left over from
	 * an earlier run.
	 */
	public void setUpLocal() throws Exception {
		super.setUp();
		pages = null;
		files = null;
		templates = null;
		folders = null;
	}

	/**
	 * Test importing a channel set with the master first and no update import
	 * for the channel
	 */
	@Test
	public void testImportMasterWithChannel() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		prepareTestData();

		Node masterNode = t.getObject(Node.class, 13);
		// The global ids are taken before the nodes are deleted. After the import the nodes can
		// only be found again through them.
		NodeObject.GlobalId masterGlobalId = masterNode.getGlobalId();
		Node channelNode = t.getObject(Node.class, channelId);
		NodeObject.GlobalId channelGlobalId = channelNode.getGlobalId();

		// now create an export (folder by folder)
		BuildInformation exportBuild = importExportHelper.addNewExport("Export with master and channel", "",
				new Included(masterNode.getFolder()), new Included(channelNode.getFolder()),

				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and invoke the export
		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		// The build is reloaded from its id after the export and commit, so the file name used for
		// the import is the one the export stored.
		exportBuild = new BuildInformation(exportBuild.getId());

		// now delete the exported objects and the export bundle from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		// The bundle row is removed last, after the rows that reference it by bundle_id.
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// now delete the channel and the master node (from the database), so it
		// can be created by the import
		channelNode.delete();
		t.commit(false);
		// The channel is deleted and committed before its master node.
		masterNode.delete();
		t.commit(false);

		// Both nodes must really be gone, so the import has to create them rather than update
		// them.
		Assert.assertNull("Check whether node is deleted", t.getObject(Node.class, masterGlobalId));
		Assert.assertNull("Check whether channel is deleted", t.getObject(Node.class, channelGlobalId));

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now check the imported objects (globalIds should be the same as the original ones
		masterNode = t.getObject(Node.class, masterGlobalId);
		Assert.assertNotNull("Check whether node was imported", masterNode);
		channelNode = t.getObject(Node.class, channelGlobalId);
		Assert.assertNotNull("Check whether channel was imported", channelNode);
		// The node must come back as a channel, not as an independent node.
		Assert.assertTrue("Channel must be a channel", channelNode.isChannel());

		// The object lists below are read from the channel's point of view. resetChannel at the
		// end restores the master view.
		t.setChannelId(channelNode.getId());
		Folder channelRootFolder = channelNode.getFolder();

		// check the folder and its subobjects
		List<Folder> folders = channelRootFolder.getChildFolders();
		checkChannelObjects(folders, "folder", channelRootFolder, "Inherited Folder", "Localized Folder", "Local Folder");
		checkChannelObjects(channelRootFolder.getTemplates(), "template", channelRootFolder, "Inherited Template", "Localized Template",
				"Local Template");
		for (Folder folder : folders) {
			checkChannelObjects(folder.getChildFolders(), "folder", folder, "Inherited Folder", "Localized Folder", "Local Folder");
			checkChannelObjects(folder.getPages(), "page", folder, "Inherited Page", "Localized Page", "Local Page");
			// Subfolders take the root's templates as read without a channel, so the local
			// template never reaches them and no local template is expected.
			checkChannelObjects(folder.getTemplates(), "template", folder, "Inherited Template", "Localized Template", null);
			checkChannelObjects(folder.getFiles(), "file", folder, "Inherited_File.txt", "Localized_File.txt", "Local_File.txt");
		}
		t.resetChannel();
	}

	/**
	 * Test exporting and importing a channel
	 */
	@Test
	public void testImportChannel() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		prepareTestData();

		Node channelNode = t.getObject(Node.class, channelId);
		NodeObject.GlobalId channelGlobalId = channelNode.getGlobalId();

		// now create an export (folder by folder)
		BuildInformation exportBuild = importExportHelper.addNewExport("Export with channel", "",

				new Included(channelNode.getFolder()),

				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and invoke the export
		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		exportBuild = new BuildInformation(exportBuild.getId());

		// now delete the exported objects and the export bundle from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// now delete the channel from the database, so it can be created by the import
		channelNode.delete();
		t.commit(false);

		Assert.assertNull("Check whether channel is deleted", t.getObject(Node.class, channelGlobalId));

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now check the imported objects (globalIds should be the same as the original ones
		channelNode = t.getObject(Node.class, channelGlobalId);
		Assert.assertNotNull("Check whether channel was imported", channelNode);
		Assert.assertTrue("Channel must be a channel", channelNode.isChannel());

		t.setChannelId(channelNode.getId());
		Folder channelRootFolder = channelNode.getFolder();

		// check the folder and its subobjects
		List<Folder> folders = channelRootFolder.getChildFolders();
		checkChannelObjects(folders, "folder", channelRootFolder, "Inherited Folder", "Localized Folder", "Local Folder");
		checkChannelObjects(channelRootFolder.getTemplates(), "template", channelRootFolder, "Inherited Template", "Localized Template",
				"Local Template");
		for (Folder folder : folders) {
			checkChannelObjects(folder.getChildFolders(), "folder", folder, "Inherited Folder", "Localized Folder", "Local Folder");
			checkChannelObjects(folder.getPages(), "page", folder, "Inherited Page", "Localized Page", "Local Page");
			checkChannelObjects(folder.getTemplates(), "template", folder, "Inherited Template", "Localized Template", null);
			checkChannelObjects(folder.getFiles(), "file", folder, "Inherited_File.txt", "Localized_File.txt", "Local_File.txt");
		}
		t.resetChannel();
	}

	/**
	 * Test importing a channel without its master with conflict detection enabled
	 */
	@Test
	public void testImportChannelWithoutMaster() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		prepareTestData();

		Node masterNode = t.getObject(Node.class, 13);
		NodeObject.GlobalId masterGlobalId = masterNode.getGlobalId();
		Node channelNode = t.getObject(Node.class, channelId);
		NodeObject.GlobalId channelGlobalId = channelNode.getGlobalId();

		// now create an export (folder by folder)
		BuildInformation exportBuild = importExportHelper.addNewExport("Export with channel", "",

				new Included(channelNode.getFolder()),

				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and invoke the export
		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		exportBuild = new BuildInformation(exportBuild.getId());

		// now create a list of expected conflicts while importing the channel alone
		List<Conflict> conflicts = new Vector<Conflict>();
		// The master node is deleted as well, so the channel root folder itself has no master and
		// must be reported.
		conflicts.add(new Conflict("mastermissing", channelNode.getFolder().getGlobalId()));
		// These loops read the folders, pages, templates and files fields, so prepareTestData must
		// have run first. The expected conflicts are collected here, before the nodes are deleted,
		// because the checks need the live objects and their view from inside the channel.
		for (Folder folder : folders) {
			if (folder.getName().startsWith("Localized")) {
				// folders that reference a non-existent master must have a "mastermissing" conflict
				conflicts.add(new Conflict("mastermissing", folder.getGlobalId()));
			} else if (folder.getName().startsWith("Local ")) {
				// local folders with an inherited parent must have a "folder" conflict
				t.setChannelId(channelId);
				// The folder is fetched again while the channel is set, so isInherited is judged
				// from the channel. hasInheritedParent then walks up through the mothers.
				if (hasInheritedParent(t.getObject(Folder.class, folder.getId()))) {
					conflicts.add(new Conflict("folder", folder.getGlobalId()));
				}
				t.resetChannel();
			}
		}

		for (Page page : pages) {
			if (page.getName().startsWith("Localized")) {
				// pages that reference a non-existent master must have a "mastermissing" conflict
				conflicts.add(new Conflict("mastermissing", page.getGlobalId()));
			} else if (page.getName().startsWith("Local ")) {
				// pages that reference a local folder extensions of non-existent folders must have a "folder" conflict
				// pages that reference a local template extensions of non-existent templates must have a "mc_templatemissing" conflict
				t.setChannelId(channelId);
				// A page gets at most one expected conflict. An inherited template takes
				// precedence, and the folder chain is only checked when the template is not
				// inherited.
				if (page.getTemplate().isInherited()) {
					conflicts.add(new Conflict("mc_templatemissing", page.getGlobalId()));
				} else if (hasInheritedParent(page.getFolder())) {
					conflicts.add(new Conflict("folder", page.getGlobalId()));
				}
				t.resetChannel();
			}
		}

		for (Template template : templates) {
			// Only the localized template is expected to conflict. The local template gets no
			// entry.
			if (template.getName().equals("Localized Template")) {
				// templates that reference a non-existent master must have a "mastermissing" conflict
				conflicts.add(new Conflict("mastermissing", template.getGlobalId()));
			}
		}

		for (File file : files) {
			if (file.getName().startsWith("Localized")) {
				// files that reference a non-existent master must have a "mastermissing" conflict
				conflicts.add(new Conflict("mastermissing", file.getGlobalId()));
			} else if (file.getName().startsWith("Local_")) {
				// files that reference a non-existent folder with inherited parent must have a "folder" conflict
				t.setChannelId(channelId);
				if (hasInheritedParent(file.getFolder())) {
					conflicts.add(new Conflict("folder", file.getGlobalId()));
				}
				t.resetChannel();
			}
		}

		// now delete the exported objects and the export bundle from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// now delete the channel and the master node (from the database), so it
		// can be created by the import
		channelNode.delete();
		t.commit(false);
		masterNode.delete();
		t.commit(false);

		Assert.assertNull("Check whether node is deleted", t.getObject(Node.class, masterGlobalId));
		Assert.assertNull("Check whether channel is deleted", t.getObject(Node.class, channelGlobalId));

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import
		Import theImport = new Import(info.getId(), 9, true, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		// The import above was created with true as its third argument, the mode the conflict test
		// calls non-realmode, so conflicts are recorded for the comparison below.
		theImport.invoke();
		t.commit(false);

		// check whether the expected conflicts have been found
		importExportHelper.assertExpectedConflicts(info.getId(), conflicts.toArray(new Conflict[conflicts.size()]));
	}

	/**
	 * Test that updating element that removes a master object deletes the "localized copy"
	 * @throws Exception
	 */
	@Test
	public void testRemoveMasterByUpdate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 13);
		NodeObject.GlobalId masterGlobalId = masterNode.getGlobalId();
		Folder rootFolder = masterNode.getFolder();

		// now create a folder underneath the master
		Folder overwrittenFolder = t.createObject(Folder.class);
		overwrittenFolder.setMotherId(rootFolder.getId());
		overwrittenFolder.setName("Overwritten Folder");
		overwrittenFolder.save();
		t.commit(false);

		// create the first export
		BuildInformation exportBuild = importExportHelper.addNewExport("Node with a folder", "", new Included(rootFolder),
				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and invoke the export
		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		exportBuild = new BuildInformation(exportBuild.getId());

		// now delete the folder
		overwrittenFolder.delete();
		// The folder is gone before the update export, so the update bundle no longer contains it.
		// Importing that update must then remove the master folder.
		t.commit(false);

		// update export
		BuildInformation updateBuild = importExportHelper.addUpdateExport(exportBuild.getBundle(), new Included(rootFolder),
				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and perform the update export
		export = new Export(updateBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		updateBuild = new BuildInformation(updateBuild.getId());

		// now delete the exported objects and the export bundles from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		// The update build was created on the same bundle, so deleting by this bundle id also
		// covers it.
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// delete the node (from the database), so it can be created by the import
		masterNode.delete();
		t.commit(false);

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		// The first import uses the full build's file. The update file is only imported after the
		// channel and the localized copy exist.
		theImport.invoke();
		t.commit(false);

		// now check the imported objects (globalIds should be the same as the original ones
		masterNode = t.getObject(Node.class, masterGlobalId);
		rootFolder = masterNode.getFolder();

		// create a channel of this node
		Node channel = t.createObject(Node.class);
		Folder channelRootFolder = t.createObject(Folder.class);
		channel.setFolder(channelRootFolder);
		channel.setHostname("import.channel.org");
		channel.setPublishDir("/Content.Node");
		channelRootFolder.setName("Import Channel");
		channelRootFolder.setPublishDir("/");
		channelRootFolder.setChannelMaster(rootFolder);
		channel.save();
		t.commit(false);
		channelId = ObjectTransformer.getInt(channel.getId(), 0);

		// now create a "localized" copy
		List<Folder> childFolders = rootFolder.getChildFolders();
		// Only the folder created at the start of this test is expected under the re-imported
		// root, and get(0) relies on that.
		Assert.assertEquals("Check that 1 subfolder exists", 1, childFolders.size());
		final Folder masterFolder = childFolders.get(0);
		Folder localizedCopy = masterFolder.copy();
		// Giving the copy the master's channel set id in the channel makes it the master folder's
		// localized copy there.
		localizedCopy.setChannelInfo(channelId, masterFolder.getChannelSetId());
		localizedCopy.setName("Localized Folder");
		localizedCopy.save();
		t.commit(false);

		// now we have a valid export file and can import it
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, new java.io.File(export.getOutputPath(), updateBuild.getFilename()));

		// and invoke the update import
		theImport = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now the master folder will have been deleted and the "localized copy" must have been deleted as well
		DBUtils.executeStatement("SELECT * FROM folder WHERE id IN (?, ?)", new SQLExecutor() {

			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setObject(1, masterFolder.getId());
				// localizedCopy is used inside the anonymous class, so it must stay effectively
				// final. It is never reassigned.
				stmt.setObject(2, localizedCopy.getId());
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				// Any remaining row with either id fails the test. An empty result means both
				// folders were removed.
				while (rs.next()) {
					Assert.fail("Found unexpected folder " + rs.getString("name"));
				}
			}
		});
	}

	/**
	 * Test importing objects that were exported from within a channel
	 */
	@Test
	public void testImportChannelObjects() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// prepare test data (creates a channel)
		prepareTestData();

		// first we need to delete some folders in the channel (we try to import a folder in the channel, that is not available under the master)
		Node channelNode = t.getObject(Node.class, channelId);
		Folder channelRoot = channelNode.getFolder();
		// The child folders are listed from inside the channel, where the inherited folder is
		// visible.
		t.setChannelId(channelId);
		List<Folder> childFolders = channelRoot.getChildFolders();
		Folder inheritedFolder = null;
		// If several folders carry this name, the last one in the list is used.
		for (Folder folder : childFolders) {
			if ("Inherited Folder".equals(folder.getName())) {
				inheritedFolder = folder;
			}
		}
		t.resetChannel();

		// should have found the folder
		Assert.assertNotNull("Check whether inherited folder found", inheritedFolder);

		// now create an export of the inherited folder in the channel (full import)
		BuildInformation exportBuild = importExportHelper.addNewExport("Export of channel objects", "",
				// export the channel
				new Included(inheritedFolder, channelId), // folder

				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and invoke the export
		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		exportBuild = new BuildInformation(exportBuild.getId());

		// now delete the exported objects and the export bundle from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// delete some subfolders that are exported
		t.setChannelId(channelId);
		List<Folder> subFolders = inheritedFolder.getChildFolders();
		// The subfolders were read from inside the channel, but they are deleted after the reset.
		t.resetChannel();
		for (Folder folder : subFolders) {
			if ("Localized Folder".equals(folder.getName()) || "Local Folder".equals(folder.getName())) {
				folder.delete();
			}
		}
		t.commit(false);

		// the folders should be gone now
		t.setChannelId(channelId);
		// The channel is set again so the check sees the same view the import will fill.
		subFolders = inheritedFolder.getChildFolders();
		for (Folder folder : subFolders) {
			if ("Localized Folder".equals(folder.getName()) || "Local Folder".equals(folder.getName())) {
				Assert.fail("Found unexpected folder " + folder.getName());
			}
		}
		t.resetChannel();

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now check the imported objects (globalIds should be the same as the original ones
		t.setChannelId(channelNode.getId());
		// The channel id is already set, so this folder and its children are read from inside the
		// channel.
		Folder channelRootFolder = channelNode.getFolder();

		// check the folder and its subobjects
		List<Folder> folders = channelRootFolder.getChildFolders();
		checkChannelObjects(folders, "folder", channelRootFolder, "Inherited Folder", "Localized Folder", "Local Folder");
		checkChannelObjects(channelRootFolder.getTemplates(), "template", channelRootFolder, "Inherited Template", "Localized Template",
				"Local Template");
		for (Folder folder : folders) {
			checkChannelObjects(folder.getChildFolders(), "folder", folder, "Inherited Folder", "Localized Folder", "Local Folder");
			checkChannelObjects(folder.getPages(), "page", folder, "Inherited Page", "Localized Page", "Local Page");
			checkChannelObjects(folder.getTemplates(), "template", folder, "Inherited Template", "Localized Template", null);
			checkChannelObjects(folder.getFiles(), "file", folder, "Inherited_File.txt", "Localized_File.txt", "Local_File.txt");
		}
		t.resetChannel();
	}

	/**
	 * Test conflict if multiple variants exist for the same object after the import
	 * @throws Exception
	 */
	@Test
	public void testLocalizedCopyConflict() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		prepareTestData();

		Node channelNode = t.getObject(Node.class, channelId);

		// now create an export (folder by folder)
		BuildInformation exportBuild = importExportHelper.addNewExport("Export with channel", "",

				new Included(channelNode.getFolder()),

				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		// and invoke the export
		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		exportBuild = new BuildInformation(exportBuild.getId());

		// now delete the exported objects and the export bundle from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// now get the master folder and delete the "localized copy" of the folder
		Folder masterFolder = null;
		NodeObject.GlobalId conflictingFolder = null;
		// The children are read from inside the channel, where Localized Folder replaces its
		// master.
		t.setChannelId(channelNode.getId());
		List<Folder> folders = channelNode.getFolder().getChildFolders();
		t.resetChannel();
		for (Folder folder : folders) {
			if ("Localized Folder".equals(folder.getName())) {
				masterFolder = folder.getMaster();
				// The global id is taken before the delete, because the import is expected to
				// report the conflict under the exported folder's id.
				conflictingFolder = folder.getGlobalId();
				folder.delete();
			}
		}
		t.commit(false);

		// Without a localized folder in the channel there is nothing to copy and the test cannot
		// build the conflict.
		Assert.assertNotNull("The master folder must exist", masterFolder);

		Folder conflictingLocalizedCopy = masterFolder.copy();
		// This new copy shares the master's channel set but is a different object with a different
		// global id. The import then finds two variants of the same channel set in the channel,
		// which the expected "channelsetvariant" conflict reflects.
		conflictingLocalizedCopy.setChannelInfo(channelId, masterFolder.getChannelSetId());
		conflictingLocalizedCopy.setName("Localized Folder");
		conflictingLocalizedCopy.save();
		t.commit(false);

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import (in non-realmode)
		Import theImport = new Import(info.getId(), 9, true, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// check whether the expected conflicts have been found
		importExportHelper.assertExpectedConflicts(info.getId(), "channelsetvariant",
				new Conflict("channelsetvariant", conflictingFolder));
	}

	/**
	 * Test export and import of a local template in an inherited folder.
	 * The template may not be deleted after the import.
	 * @throws Exception
	 */
	@Test
	public void testLocalTemplateInInheritedFolder() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 13);
		Folder rootFolder = masterNode.getFolder();

		// create a test channel
		Node channel = t.createObject(Node.class);
		Folder channelRootFolder = t.createObject(Folder.class);
		channel.setFolder(channelRootFolder);
		channel.setHostname("import.channel.org");
		channel.setPublishDir("/Content.Node");
		channelRootFolder.setName("Import Channel");
		channelRootFolder.setPublishDir("/");
		channelRootFolder.setChannelMaster(rootFolder);
		channel.save();
		t.commit(false);
		channelId = ObjectTransformer.getInt(channel.getId(), 0);
		// The channel is reloaded by id after the commit before its global id is read.
		channel = t.getObject(Node.class, channelId);
		NodeObject.GlobalId channelGlobalId = channel.getGlobalId();

		// create test folder
		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("Testfolder");
		testFolder.setMotherId(rootFolder.getId());
		testFolder.save();
		t.commit(false);

		// create local template
		Template localTemplate = t.createObject(Template.class);
		localTemplate.setFolderId(testFolder.getId());
		localTemplate.setName("Local Template");
		localTemplate.setSource("This is the template source");
		// Giving the template the channel's id and its own channel set makes it local to the
		// channel.
		localTemplate.setChannelInfo(channel.getId(), localTemplate.getChannelSetId());
		// The template is linked to the master's folder, so after the import it must show up in
		// that folder inside the channel.
		localTemplate.getFolders().add(testFolder);
		localTemplate.save();
		t.commit(false);
		NodeObject.GlobalId localTemplateGlobalId = localTemplate.getGlobalId();

		// create local page
		Page localPage = t.createObject(Page.class);
		// The local page uses the local template, so the template is part of what the export
		// references.
		localPage.setFolderId(testFolder.getId());
		localPage.setTemplateId(localTemplate.getId());
		localPage.setChannelInfo(channel.getId(), localPage.getChannelSetId());
		localPage.save();
		t.commit(false);

		// create an export
		BuildInformation exportBuild = importExportHelper.addNewExport("Export with channel", "",

				new Included(channel.getFolder()),

				// exclude some objecttypes
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				);

		Export export = new Export(exportBuild.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);
		exportBuild = new BuildInformation(exportBuild.getId());

		// now delete the exported objects and the export bundle from the database
		DBUtils.executeUpdate("DELETE FROM bundlecontainedobject WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundlebuild WHERE bundle_id = ?", exportBuild.getBundle().getId());
		DBUtils.executeUpdate("DELETE FROM bundle WHERE id = ?", exportBuild.getBundle().getId());
		t.commit(false);

		// now delete the channel before the import
		channel.delete();
		t.commit(false);
		// Deleting the channel also removes its local template, so the import has to recreate it.
		Assert.assertNull("Check whether local template is removed now", t.getObject(Template.class, localTemplateGlobalId));

		// now we have a valid export file and can import it
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(export.getOutputPath(), exportBuild.getFilename()));

		// and invoke the import
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now use the global id of the channel to get the channel
		channel = t.getObject(Node.class, channelGlobalId);
		Assert.assertNotNull("Check whether channel was imported", channel);

		t.setChannelId(channel.getId());
		// The test folder lives in the master and was never deleted, so its local id is still
		// valid after the import.
		testFolder = t.getObject(Folder.class, testFolder.getId());
		List<Template> templates = testFolder.getTemplates();
		// Exactly one template must be linked, and it must be the recreated local template,
		// identified by its original global id.
		Assert.assertEquals("Check number of templates", 1, templates.size());
		Assert.assertEquals("Check globalid of assigned template", localTemplateGlobalId, templates.get(0).getGlobalId());
		t.resetChannel();
	}

	/**
	 * Test that a missing (=deleted) inherited template in the master causes a mc_templatemissing conflict
	 * @throws Exception
	 */
	@Test
	public void testImportMissingInheritedTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 13);
		Folder rootFolder = masterNode.getFolder();

		// create a test channel
		Node channel = t.createObject(Node.class);
		Folder channelRootFolder = t.createObject(Folder.class);
		channel.setFolder(channelRootFolder);
		channel.setHostname("import.channel.org");
		channel.setPublishDir("/Content.Node");
		channelRootFolder.setName("Import Channel");
		channelRootFolder.setPublishDir("/");
		channelRootFolder.setChannelMaster(rootFolder);
		channel.save();
		t.commit(false);
		// The channel is reloaded by id after the commit before its id is read.
		channel = t.getObject(Node.class, channel.getId());
		channelId = ObjectTransformer.getInt(channel.getId(), 0);

		// create test template
		Template inheritedTemplate = t.createObject(Template.class);
		inheritedTemplate.setFolderId(rootFolder.getId());
		inheritedTemplate.setName("Inherited Template");
		inheritedTemplate.setSource("This is the template source");
		inheritedTemplate.getFolders().add(rootFolder);
		inheritedTemplate.save();
		t.commit(false);

		// create local page
		Page localPage = t.createObject(Page.class);
		localPage.setFolderId(rootFolder.getId());
		localPage.setTemplateId(inheritedTemplate.getId());
		localPage.setName("Local Page");
		// The page is local to the channel but uses a template that lives in the master.
		localPage.setChannelInfo(channel.getId(), localPage.getChannelSetId());
		localPage.save();
		t.commit(false);
		NodeObject.GlobalId localPageGlobalId = localPage.getGlobalId();

		BuildInformation export = importExportHelper.exportData("Channel with local page", new ExportSelection[] {
				new Included(channelRootFolder, channelId),
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), // constructs
				new Excluded(10024), // languages
				new Excluded(10023), // tags
				new Excluded(12), // nodes
				new Excluded(10207) // alternative URLs
				});

		// now delete the channel and the inherited template before the import
		channel.delete();
		// Deleting the master template leaves the exported local page pointing at a template that
		// no longer exists.
		inheritedTemplate.delete();
		t.commit(false);

		// The local page went with its channel, so the import has to recreate it.
		Assert.assertNull("Local page must be deleted", t.getObject(Page.class, localPage.getId()));

		// now we have a valid export file and can import it
		ImportInformation importInfo = importExportHelper.addNewImport(new java.io.File(importExportHelper.outputPath, export.getFilename()));

		// and invoke the import
		Import theImport = new Import(importInfo.getId(), 9, true, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// Exactly this one conflict is expected, and it is reported under the local page's global
		// id.
		importExportHelper.assertExpectedConflicts(importInfo.getId(), new Conflict("mc_templatemissing", localPageGlobalId));
	}

	@Test
	public void testImportSubchannel() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node master = ContentNodeTestDataUtils.createNode("master", "Master", PublishTarget.NONE);
		Node channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "channel", "/");
		Node subChannel =ContentNodeTestDataUtils.createChannel(channel, "Subchannel", "subchannel", "/");
		Node sideChannel =ContentNodeTestDataUtils.createChannel(master, "Sidechannel", "sidechannel", "/");

		// The selections are not listed in hierarchy order. The master assertions below expect the
		// import to rebuild the master relations anyway.
		BuildInformation export = importExportHelper.exportData("Channel Structure", new ExportSelection[] {
				new Included(sideChannel.getFolder()),
				new Included(channel.getFolder()),
				new Included(master.getFolder()),
				new Included(subChannel.getFolder()),
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), //constructs
				new Excluded(10024), //languages
				new Excluded(10023), //tags
				new Excluded(12), //nodes
				new Excluded(10207) //alternative URLs
				});

		NodeObject.GlobalId masterGlobalId = master.getGlobalId();
		NodeObject.GlobalId channelGlobalId = channel.getGlobalId();
		NodeObject.GlobalId subChannelGlobalId = subChannel.getGlobalId();
		NodeObject.GlobalId sideChannelGlobalId = sideChannel.getGlobalId();
		// Channels are deleted before the nodes they derive from: the side channel and subchannel
		// first, then the channel, then the master.
		sideChannel.delete();
		subChannel.delete();
		channel.delete();
		master.delete();
		t.commit(false);

		Assert.assertNull("Master must have been deleted", t.getObject(Node.class, masterGlobalId));
		Assert.assertNull("Channel must have been deleted", t.getObject(Node.class, channelGlobalId));
		Assert.assertNull("Subchannel must have been deleted", t.getObject(Node.class, subChannelGlobalId));
		Assert.assertNull("Sidechannel must have been deleted", t.getObject(Node.class, sideChannelGlobalId));

		// now we have a valid export file and can import it
		ImportInformation importInfo = importExportHelper.addNewImport(new java.io.File(importExportHelper.outputPath, export.getFilename()));

		// and invoke the import
		Import theImport = new Import(importInfo.getId(), -1, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// The imported nodes are reassigned inside the assertions, so the checks below use the new
		// objects, not the deleted ones.
		Assert.assertNotNull("Master must have been imported", master = t.getObject(Node.class, masterGlobalId));
		Assert.assertNotNull("Channel must have been imported", channel = t.getObject(Node.class, channelGlobalId));
		Assert.assertNotNull("Subchannel must have been imported", subChannel = t.getObject(Node.class, subChannelGlobalId));
		Assert.assertNotNull("Sidechannel must have been imported", sideChannel = t.getObject(Node.class, sideChannelGlobalId));

		assertMaster(master, null);
		assertMaster(channel, master);
		assertMaster(sideChannel, master);
		assertMaster(subChannel, channel);
	}

	/**
	 * Check that the master nodes of the given node are exactly the given master node
	 * @param node node to check
	 * @param master expected master
	 * @throws NodeException
	 */
	protected void assertMaster(Node node, Node master) throws NodeException {
		List<Node> masterNodes = node.getMasterNodes();

		if (master == null) {
			Assert.assertTrue(node.getFolder().getName() + " should be a master, but has " + masterNodes.size() + " master nodes",
					masterNodes.isEmpty());
		} else {
			Assert.assertFalse(node.getFolder().getName() + " should be a channel, but has no master nodes", masterNodes.isEmpty());
			// Only the first master node is compared. For the subchannel it must be the channel,
			// not the top master.
			Node actualMaster = masterNodes.get(0);
			Assert.assertTrue(master.getFolder().getName() + " should be the master of " + node.getFolder().getName() + ", but " + actualMaster.getFolder().getName()
					+ " is", master.equals(actualMaster));
		}
	}

	/**
	 * Check whether the given folder has an inherited parent
	 * @param folder folder
	 * @throws NodeException
	 */
	protected boolean hasInheritedParent(Folder folder) throws NodeException {
		// A null folder ends the recursion, so walking past the root returns false.
		if (folder == null) {
			return false;
		}

		// The folder itself counts, so an inherited folder returns true without looking at its
		// mothers.
		if (folder.isInherited()) {
			return true;
		}

		// The result depends on the channel set in the transaction, and the callers set it before
		// calling this.
		return hasInheritedParent(folder.getMother());

	}

	/**
	 * Check a set of imported objects in a channel inside a folder
	 * @param objects list of objects to check
	 * @param objectName object name class inside the list
	 * @param folder folder where the objects are located
	 * @param inheritedName name of the inherited object or null for no check
	 * @param localizedName name of the "localized" object or null for no check
	 * @param localName name of the local object or null for no check
	 * @throws Exception
	 */
	protected void checkChannelObjects(List<? extends NodeObject> objects, String objectName, Folder folder, String inheritedName,
			String localizedName, String localName) throws Exception {
		boolean foundInherited = false;
		boolean foundLocalized = false;
		boolean foundLocal = false;
		for (NodeObject object : objects) {
			// Every object in the list must be both Resolvable and LocalizableNodeObject, or these
			// casts throw.
			Resolvable resObject = (Resolvable) object;
			LocalizableNodeObject<NodeObject> locObject = (LocalizableNodeObject<NodeObject>) object;

			// The name is read through the "name" property. A null expected name turns off both
			// the match and the existence check for that kind.
			if (inheritedName != null && inheritedName.equals(resObject.get("name"))) {
				if (foundInherited) {
					Assert.fail("Found the inherited " + objectName + " twice in " + folder);
				}

				// An inherited object must be inherited and a master. A localized one must be
				// neither. A local one must be a master but not inherited.
				Assert.assertTrue("Inherited " + objectName + " must be inherited in " + folder, locObject.isInherited());
				Assert.assertTrue("Inherited " + objectName + " must be a master object in " + folder, locObject.isMaster());
				foundInherited = true;
			} else if (localizedName != null && localizedName.equals(resObject.get("name"))) {
				if (foundLocalized) {
					Assert.fail("Found the localized " + objectName + " twice in " + folder);
				}
				Assert.assertFalse("Localized " + objectName + " must not be inherited in " + folder, locObject.isInherited());
				Assert.assertFalse("Localized " + objectName + " must not be a master object in " + folder, locObject.isMaster());
				foundLocalized = true;
			} else if (localName != null && localName.equals(resObject.get("name"))) {
				if (foundLocal) {
					Assert.fail("Found the local " + objectName + " twice in " + folder);
				}
				Assert.assertFalse("Local " + objectName + " must not be inherited in " + folder, locObject.isInherited());
				Assert.assertTrue("Local " + objectName + " must be a master object in " + folder, locObject.isMaster());
				foundLocal = true;
			} else {
				// Any name outside the three expected ones fails, as does finding one of them
				// twice.
				Assert.fail("Found unexpected " + objectName + " " + resObject.get("name") + " in " + folder);
			}
		}

		// The inherited and localized objects are only required when the folder is not a master
		// inside the channel. The create methods skip both kinds whenever the folder hasChannel,
		// so a local folder holds only local objects.
		if (inheritedName != null && (!folder.hasChannel() || !folder.isMaster())) {
			Assert.assertTrue("Inherited " + objectName + " not found in " + folder, foundInherited);
		}
		if (localizedName != null && (!folder.hasChannel() || !folder.isMaster())) {
			Assert.assertTrue("Localized " + objectName + " not found in " + folder, foundLocalized);
		}
		// The local object is required in every folder whenever its name is given.
		if (localName != null) {
			Assert.assertTrue("Local " + objectName + " not found in " + folder, foundLocal);
		}
	}

	/**
	 * Prepare objects for the test. The following objects are created underneath node 13 (the master node):
	 * <ul>
	 * <li>Inherited Folder</li> (will be inherited nonmaster in the channel)
	 * <li>Overwritten Folder</li> (will be superseded by the localized copy in the channel)
	 * <li>Inherited Template</li> (will be inherited in the channel)
	 * <li>Overwritten Template</li> (will be superseded by the localized copy in the channel)
	 * <li>Inherited Page</li> (will be inherited in the channel)
	 * <li>Overwritten Page</li> (will be superseded by the localized copy in the channel)
	 * <li>Inherited_File.txt</li> (will be inherited in the channel)
	 * <li>Overwritten_File.txt</li> (will be superseded by the localized copy in the channel)
	 * </ul>
	 * In the created channel, the following objects exist:
	 * <ul>
	 * <li>Localized Folder</li>
	 * <li>Local Folder</li>
	 * <li>Localized Template</li>
	 * <li>Local Template</li>
	 * <li>Localized Page</li>
	 * <li>Local Page</li>
	 * <li>Localized_File.txt</li>
	 * <li>Local_File.txt</li>
	 * </ul>
	 * There are also subobjects of all folders (that are underneath the inherited folder) inside the channel
	 * @throws Exception
	 */
	protected void prepareTestData() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 13);
		Folder rootFolder = masterNode.getFolder();

		// create a test channel
		Node channel = t.createObject(Node.class);
		Folder channelRootFolder = t.createObject(Folder.class);
		channel.setFolder(channelRootFolder);
		channel.setHostname("import.channel.org");
		channel.setPublishDir("/Content.Node");
		channelRootFolder.setName("Import Channel");
		channelRootFolder.setPublishDir("/");
		// Setting the channel master of the new root folder to node 13's root makes this node a
		// channel of node 13.
		channelRootFolder.setChannelMaster(rootFolder);
		channel.save();
		t.commit(false);
		// The id is read after the commit. A value that cannot be converted becomes 0.
		channelId = ObjectTransformer.getInt(channel.getId(), 0);

		// create some templates
		templates = createTemplates(rootFolder, channel);

		// create some folders underneath the master and the master folder
		rootFolder = t.getObject(Folder.class, rootFolder.getId());

		// rootFolder was reloaded just above so its template list includes the templates created
		// before. createFolders copies that list into every new folder.
		folders = createFolders(rootFolder, channel);
		// The loop iterates over a copy because it appends to folders. Iterating folders itself
		// while calling addAll would modify the list under its own iterator.
		List<Folder> rootFolders = new Vector<Folder>(folders);
		for (Folder folder : rootFolders) {
			// Only master folders get a second level. That covers Inherited, Overwritten and Local
			// Folder, but not the localized copy. For Local Folder, createFolders sees hasChannel
			// and adds only another local folder.
			if (folder.isMaster()) {
				folders.addAll(createFolders(folder, channel));
			}
		}

		// create some pages and files
		pages = new Vector<Page>();
		files = new Vector<File>();
		for (Folder folder : folders) {
			if (folder.isMaster()) {
				// All pages use the first template, which is the inherited one. In the channel
				// every local page therefore has an inherited template, which the mastermissing
				// test relies on.
				pages.addAll(createPages(folder, templates.get(0), channel));
				files.addAll(createFiles(folder, channel));
			}
		}
	}

	/**
	 * Create folders in a motherfolder
	 * @param motherFolder mother folder
	 * @param channel channel used for "localized copies"
	 * @return list of created folders
	 * @throws Exception
	 */
	protected List<Folder> createFolders(Folder motherFolder, Node channel) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		List<Folder> folders = new Vector<Folder>();

		// inherited folder 
		if (!motherFolder.hasChannel()) {
			Folder inheritedFolder = t.createObject(Folder.class);
			inheritedFolder.setMotherId(motherFolder.getId());
			inheritedFolder.setName("Inherited Folder");
			// The publish dir is the mother's plus the name. A mother dir "/a" gives "/a/Inherited
			// Folder".
			inheritedFolder.setPublishDir(motherFolder.getPublishDir() + "/" + "Inherited Folder");
			// The mother's templates are read without a channel being set. On the root this list
			// holds the inherited and overwritten templates but not the local one.
			inheritedFolder.getTemplates().addAll(motherFolder.getTemplates());
			inheritedFolder.save();
			folders.add(inheritedFolder);
		}

		// overwritten folder
		if (!motherFolder.hasChannel()) {
			Folder overwrittenFolder = t.createObject(Folder.class);
			overwrittenFolder.setMotherId(motherFolder.getId());
			overwrittenFolder.setName("Overwritten Folder");
			overwrittenFolder.setPublishDir(motherFolder.getPublishDir() + "/" + "Overwritten Folder");
			overwrittenFolder.getTemplates().addAll(motherFolder.getTemplates());
			overwrittenFolder.save();
			folders.add(overwrittenFolder);

			// create a localized copy
			Folder localizedCopy = overwrittenFolder.copy();
			localizedCopy.setName("Localized Folder");
			// The copy gets the original's channel set id in the channel, so inside the channel it
			// replaces Overwritten Folder as Localized Folder.
			localizedCopy.setChannelInfo(channel.getId(), overwrittenFolder.getChannelSetId());
			localizedCopy.save();
			folders.add(localizedCopy);
		}

		// local folder
		Folder localFolder = t.createObject(Folder.class);
		localFolder.setMotherId(motherFolder.getId());
		localFolder.setName("Local Folder");
		localFolder.setPublishDir(motherFolder.getPublishDir() + "/" + "Local Folder");
		// A fresh channel set id makes this folder exist only in the channel, with no master in
		// node 13.
		localFolder.setChannelInfo(channel.getId(), localFolder.getChannelSetId());
		localFolder.getTemplates().addAll(motherFolder.getTemplates());
		localFolder.save();
		folders.add(localFolder);
		// Everything created here is committed once, after the last save.
		t.commit(false);

		return folders;
	}

	/**
	 * Create templates for the given folder
	 * @param folder folder for the templates
	 * @param channel channel used for "localized copies"
	 * @return list of created templates
	 * @throws Exception
	 */
	protected List<Template> createTemplates(Folder folder, Node channel) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		List<Template> templates = new Vector<Template>();
		// create template to inherit
		Template inheritedTemplate = t.createObject(Template.class);
		inheritedTemplate.setFolderId(folder.getId());
		inheritedTemplate.setName("Inherited Template");
		inheritedTemplate.setSource("This is the template source");
		// Linking the template to the folder makes it appear in folder.getTemplates(), which
		// createFolders copies into new subfolders.
		inheritedTemplate.getFolders().add(folder);
		inheritedTemplate.save();
		templates.add(inheritedTemplate);

		// create overwritten template
		Template overwrittenTemplate = t.createObject(Template.class);
		overwrittenTemplate.setFolderId(folder.getId());
		overwrittenTemplate.setName("Overwritten Template");
		overwrittenTemplate.setSource("This is the template source");
		overwrittenTemplate.getFolders().add(folder);
		overwrittenTemplate.save();
		templates.add(overwrittenTemplate);

		// create a localized copy
		Template localizedCopy = overwrittenTemplate.copy();
		localizedCopy.setName("Localized Template");
		// The localized copy shares the overwritten template's channel set, so in the channel it
		// takes that template's place.
		localizedCopy.setChannelInfo(channel.getId(), overwrittenTemplate.getChannelSetId());
		localizedCopy.save();
		templates.add(localizedCopy);

		// create a local template
		Template localTemplate = t.createObject(Template.class);
		localTemplate.setFolderId(folder.getId());
		localTemplate.setName("Local Template");
		localTemplate.setSource("This is the template source");
		// The local template gets its own channel set id, so it exists only in the channel.
		localTemplate.setChannelInfo(channel.getId(), localTemplate.getChannelSetId());
		localTemplate.getFolders().add(folder);
		localTemplate.save();
		templates.add(localTemplate);
		t.commit(false);

		return templates;
	}

	/**
	 * Create pages in the given folder
	 * @param folder folder for the pages
	 * @param template template for the pages
	 * @param channel channel for "localized copies"
	 * @return list of created pages
	 * @throws Exception
	 */
	protected List<Page> createPages(Folder folder, Template template, Node channel) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		List<Page> pages = new Vector<Page>();

		// Inherited and overwritten pages are only created in folders without a channel. A local
		// folder holds only the local page.
		if (!folder.hasChannel()) {
			// create a page to inherit
			Page inheritedPage = t.createObject(Page.class);
			inheritedPage.setFolderId(folder.getId());
			inheritedPage.setTemplateId(template.getId());
			inheritedPage.setName("Inherited Page");
			inheritedPage.save();
			pages.add(inheritedPage);
		}

		if (!folder.hasChannel()) {
			// create an overwritten page
			Page overwrittenPage = t.createObject(Page.class);
			overwrittenPage.setFolderId(folder.getId());
			overwrittenPage.setTemplateId(template.getId());
			overwrittenPage.setName("Overwritten Page");
			overwrittenPage.save();
			pages.add(overwrittenPage);

			// create a localized copy
			Page localizedCopy = overwrittenPage.copy();
			localizedCopy.setName("Localized Page");
			// The copy joins the overwritten page's channel set in the channel, so there it is
			// seen as Localized Page.
			localizedCopy.setChannelInfo(channel.getId(), overwrittenPage.getChannelSetId());
			localizedCopy.save();
			pages.add(localizedCopy);
		}

		// create a local page
		Page localPage = t.createObject(Page.class);
		localPage.setFolderId(folder.getId());
		localPage.setTemplateId(template.getId());
		localPage.setName("Local Page");
		// A local page gets its own channel set id in the channel and has no master counterpart.
		localPage.setChannelInfo(channel.getId(), localPage.getChannelSetId());
		localPage.save();
		pages.add(localPage);
		t.commit(false);

		return pages;
	}

	/**
	 * Create files in the given folder
	 * @param folder folder
	 * @param channel channel for "localized copies"
	 * @return list of created files
	 * @throws Exception
	 */
	protected List<File> createFiles(Folder folder, Node channel) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		List<File> files = new Vector<File>();

		if (!folder.hasChannel()) {
			// create a file to inherit
			File inheritedFile = t.createObject(File.class);
			inheritedFile.setFolderId(folder.getId());
			// All three files get the same content. Only name and channel info tell them apart.
			inheritedFile.setFileStream(new ByteArrayInputStream(C.channelExportText.fileData));
			inheritedFile.setFiletype("text/plain");
			inheritedFile.setName("Inherited_File.txt");
			inheritedFile.save();
			files.add(inheritedFile);
		}

		if (!folder.hasChannel()) {
			// create an overwritten file
			File overwrittenFile = t.createObject(File.class);
			overwrittenFile.setFolderId(folder.getId());
			overwrittenFile.setFileStream(new ByteArrayInputStream(C.channelExportText.fileData));
			overwrittenFile.setFiletype("text/plain");
			overwrittenFile.setName("Overwritten_File.txt");
			overwrittenFile.save();
			files.add(overwrittenFile);

			// create a localized copy
			File localizedCopy = overwrittenFile.copy();
			localizedCopy.setName("Localized_File.txt");
			// The copy shares the overwritten file's channel set, so in the channel it replaces
			// that file.
			localizedCopy.setChannelInfo(channel.getId(), overwrittenFile.getChannelSetId());
			localizedCopy.save();
			files.add(localizedCopy);
		}

		// create a local file
		File localFile = t.createObject(File.class);
		localFile.setFolderId(folder.getId());
		localFile.setFileStream(new ByteArrayInputStream(C.channelExportText.fileData));
		localFile.setFiletype("text/plain");
		localFile.setName("Local_File.txt");
		localFile.setChannelInfo(channel.getId(), localFile.getChannelSetId());
		localFile.save();
		files.add(localFile);
		t.commit(false);

		return files;
	}
}
