/*
 * Checks that importing an export restores a folder, page or file to its exported parent after the
 * object was moved away and deleted into the wastebin. The setup builds one node with a root
 * folder, a template and a test folder, committing the shared transaction after each step. Each
 * test follows the same steps. It creates a child in the test folder and exports both. It then
 * moves the child under the root folder, deletes both, confirms they are in the wastebin, imports
 * with overwrite and checks the child's parent again.
 */
package com.elbedor.contentnode.tests.export;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@GCNFeature(set = { Feature.WASTEBIN})
public class ImportRestoreMovedObjectSandboxTest extends AbstractImportExportSandboxTest {

	private Node node;

	private Folder rootFolder;

	private Folder folder;

	private Template template;

	private Transaction t;

	// Runs before each test and fills the fields the tests share: the node, its root folder, a
	// template stored in the root folder, and a test folder. Each object is committed before the
	// next one refers to its id.
	@Before
	public void initializeBaseContent() throws Exception {
		this.t = TransactionManager.getCurrentTransaction();

		this.node = t.createObject(Node.class);

		rootFolder = t.createObject(Folder.class);
		rootFolder.setName("New testing Node");
		rootFolder.setPublishDir("/");
		
		node.setFolder(rootFolder);
		node.setHostname("host");
		node.setPublishDir("/Content.Node");

		node.save();
		t.commit(false);

		// Reload the node and its root folder
		node = t.getObject(node, true);
		// The root folder is read again from the reloaded node, and its publish dir is set and
		// saved on that instance.
		rootFolder = node.getFolder ();
		rootFolder.setPublishDir("/");
		rootFolder.save();
		t.commit(false);

		template = t.createObject(Template.class);
		template.setFolderId(rootFolder.getId());
		template.setName("Testtemplate");
		template.setSource("Template Source");
		template.save();
		t.commit(false);

		folder = t.createObject(Folder.class);
		folder.setName("Testfolder");
		folder.setPublishDir("/");
		folder.setMotherId(rootFolder.getId());
		// Linking the template to the test folder lets importPageTest create a page in that folder
		// using this template.
		folder.getTemplates().add(template);
		folder.save();
		t.commit(false);
	}

	// Registers the export archive, found by its filename under the helper's output path, as a new
	// import. It runs the import with the overwrite conflict behavior and commits, so the restored
	// objects can be read back through the shared transaction.
	private void doImport(BuildInformation exportBuild) throws Exception {
		ImportInformation info = importExportHelper
				.addNewImport(
						new File(importExportHelper.outputPath,
								exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false,
				ImportConflictBehavior.overwrite, new CNWorkPhase(null,
						"rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);
	}

	private void assertObjectInWastebin(Transaction t, Class<? extends NodeObject> clazz, Integer id) throws Exception {
		// Deleted objects are only looked up while the include filter is set, and
		// try-with-resources closes the filter again after the checks.
		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			NodeObject obj = t.getObject(clazz, id);
			String assertMsg = "Obj: " + clazz.getName() + "with id " + id;
			Assert.assertNotNull(assertMsg + "  must exist in wastebin after deletion", obj);
			Assert.assertTrue(assertMsg + " must have set the deleted flag", obj.isDeleted());
		}
	}

	@Test
	public void importFolderTest() throws Exception {
		Folder subFolder = t.createObject(Folder.class);

		subFolder.setName("SubFolder");
		subFolder.setPublishDir("/");
		subFolder.setMotherId(folder.getId());
		subFolder.save();
		t.commit(false);
		
		
		// The export is taken before the move, so the archive records the subfolder under the test
		// folder and not under the root folder.
		BuildInformation exportBuild = importExportHelper.exportData("Folder and Subfolder", new ExportSelection[] {new Included(folder), new Included(subFolder)});
		
		// Move subfolder to the root folder
		subFolder.move(rootFolder, node.getId());
		t.commit(false);
		// The subfolder is reloaded so the assertion reads the mother stored by the committed
		// move.
		subFolder = t.getObject(Folder.class, subFolder.getId());
		Assert.assertEquals("The mother id of the subfolder should be the id of the root folder after move.", subFolder.getMother().getId(), rootFolder.getId());
		
		// Delete the folders
		subFolder.delete();
		// Both folders are deleted, so the import must bring both back from the wastebin.
		folder.delete();
		t.commit(false);
		
		assertObjectInWastebin(t, Folder.class, folder.getId());
		assertObjectInWastebin(t, Folder.class, subFolder.getId());
		
		// Importing the export taken before the move should put the subfolder back under the test
		// folder, the parent recorded in the archive.
		doImport(exportBuild);
		
		subFolder = t.getObject(Folder.class, subFolder.getId());
		folder = t.getObject(Folder.class, folder.getId());
		Assert.assertNotNull("Subfolder must exist after import", subFolder);
		Assert.assertNotNull("Folder must exist after import", folder);
		Assert.assertEquals("The subfolder should be in its original place after import", subFolder.getMother().getId(), folder.getId());
	}
	
	@Test
	public void importPageTest() throws Exception {
		Page page = t.createObject(Page.class);
	
		page.setName("page");
		page.setFilename("test.html");
		page.setFolderId(folder.getId());
		page.setTemplateId(template.getId());
		page.save();
		t.commit(false);
		
		
		// The archive holds the page while it is still in the test folder, before the move below.
		BuildInformation exportBuild = importExportHelper.exportData("Folder and Subfolder", new ExportSelection[] {new Included(folder), new Included(page)});
		
		page.move(rootFolder, 0, true);
		t.commit(false);
		page = t.getObject(Page.class, page.getId());
		Assert.assertEquals("The folder id of the page should match the id of the root folder after move.", page.getFolderId(), rootFolder.getId());
		
		page.delete();
		folder.delete();
		t.commit(false);
		
		// Both the folder and the page must be in the wastebin before the import runs.
		assertObjectInWastebin(t, Folder.class, folder.getId());
		assertObjectInWastebin(t, Page.class, page.getId());
		
		doImport(exportBuild);
		
		// After the import, the page's folder id must again be the test folder's id, not the root
		// folder's.
		page= t.getObject(Page.class, page.getId());
		folder = t.getObject(Folder.class, folder.getId());
		Assert.assertNotNull("Subfolder must exist after import", page);
		Assert.assertNotNull("Folder must exist after import", folder);
		Assert.assertEquals("The subfolder should be in its original place after import", page.getFolderId(), folder.getId());
	}
	
	@Test
	public void importFileTest() throws Exception {
		// The type is fully qualified because java.io.File is imported for the archive path.
		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		file.setName("file.txt");
		// The file content is given as UTF-8 bytes of a short text.
		file.setFileStream(new ByteArrayInputStream("Test File".getBytes(StandardCharsets.UTF_8)));
		file.setFolderId(folder.getId());
		file.save();
		t.commit(false);
		
		// Exported while the file still sits in the test folder.
		BuildInformation exportBuild = importExportHelper.exportData("Folder and Subfolder", new ExportSelection[] {new Included(folder), new Included(file)});
		
		file.move(rootFolder, 0);
		t.commit(false);
		file = t.getObject(com.elbedor.contentnode.object.File.class, file.getId());
		Assert.assertEquals("The folder id of the page should match the id of the root folder after move.", file.getFolder().getId(), rootFolder.getId());
		
		file.delete();
		folder.delete();
		t.commit(false);
		
		assertObjectInWastebin(t, Folder.class, folder.getId());
		assertObjectInWastebin(t, com.elbedor.contentnode.object.File.class, file.getId());
		
		doImport(exportBuild);
		
		// Reloaded after the import, the file must report the test folder as its folder again.
		file = t.getObject(com.elbedor.contentnode.object.File.class, file.getId());
		folder = t.getObject(Folder.class, folder.getId());
		Assert.assertNotNull("Subfolder must exist after import", file);
		Assert.assertNotNull("Folder must exist after import", folder);
		Assert.assertEquals("The subfolder should be in its original place after import", file.getFolder().getId(), folder.getId());
	}
}
