package com.elbedor.contentnode.tests.export;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Excluded;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.lib.db.SQLExecutor;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests that page URL links, overview entries, object property links, default upload folders and
 * node restrictions survive an export, a delete of the exported objects and a re-import. Objects
 * are found again after the import by their global ids.
 */
public class ImportReferencesSandboxTest extends AbstractImportExportSandboxTest {

	public final static int PAGEURL_CONSTRUCT_ID = 9;

	public final static String PAGEURL_TAGNAME = "pageurl";

	public final static String PAGEURL_PARTNAME = "url";

	public final static int OVERVIEW_CONSTRUCT_ID = 5;

	public final static String OVERVIEW_TAGNAME = "overview";

	public final static String OVERVIEW_PARTNAME = "ds";

	/**
	 * Test whether the link between a source and target page can be restored after a clean import of source and target page
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPageURLImportSourceAndTarget() throws Exception {
		// prepare the test data
		List<Page> pages = preparePageURLTestData();

		Transaction t = TransactionManager.getCurrentTransaction();

		// get the source and target page
		Page sourcePage = pages.get(0);
		// The global ids are kept because the page objects are deleted below. The imported pages
		// are looked up by these ids.
		NodeObject.GlobalId sourcePageGlobalId = sourcePage.getGlobalId();
		Page targetPage = pages.get(1);
		NodeObject.GlobalId targetPageGlobalId = targetPage.getGlobalId();

		// export the source and target page
		BuildInformation exportBuild = importExportHelper.exportData("Export the Source and Target Page",
				new ExportSelection[] { new Included(sourcePage), new Included(targetPage), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		// The exported pages are removed and committed before the import, and the asserts below
		// confirm it. The import must therefore create the pages, not find them still present.
		sourcePage.delete();
		targetPage.delete();
		t.commit(false);

		Assert.assertNull("Source page must be deleted", t.getObject(Page.class, sourcePageGlobalId));
		Assert.assertNull("Target page must be deleted", t.getObject(Page.class, targetPageGlobalId));

		// import into the test node
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		// Each archive is registered as a new import, invoked, and then committed before any
		// imported object is read back through the transaction.
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the source and target page again and check whether the link is correct through the link
		Page importedSourcePage = t.getObject(Page.class, sourcePageGlobalId);
		// The imported pages are fetched again by global id. The objects from before the export
		// were deleted and are no longer used.
		Assert.assertNotNull("Source page must be imported", importedSourcePage);

		Page importedTargetPage = t.getObject(Page.class, targetPageGlobalId);
		Assert.assertNotNull("Target page must be imported", importedTargetPage);

		// node 13 is expected because preparePageURLTestData sets the part's node to node 13.
		assertPageURLReference(importedSourcePage, importedTargetPage, t.getObject(Node.class, 13));
	}

	/**
	 * Test whether the link between a source and target page can be restored after a clean import of the source page
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPageURLImportSource() throws Exception {
		// prepare the test data
		List<Page> pages = preparePageURLTestData();

		Transaction t = TransactionManager.getCurrentTransaction();

		// get the source and target page
		Page sourcePage = pages.get(0);
		NodeObject.GlobalId sourcePageGlobalId = sourcePage.getGlobalId();
		Page targetPage = pages.get(1);

		// export the source page
		BuildInformation exportBuild = importExportHelper.exportData("Export the Source Page",
				new ExportSelection[] { new Included(sourcePage), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		sourcePage.delete();
		t.commit(false);

		Assert.assertNull("Source page must be deleted", t.getObject(Page.class, sourcePageGlobalId));

		// import into the test node
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the source page again and check whether the link is correct through the link
		Page importedSourcePage = t.getObject(Page.class, sourcePageGlobalId);
		Assert.assertNotNull("Source page must be imported", importedSourcePage);

		// The target page was never deleted, so the imported source page must link to the original
		// target object. Equality is checked against the page prepared before the export.
		assertPageURLReference(importedSourcePage, targetPage, t.getObject(Node.class, 13));
	}

	/**
	 * Test whether the link between a source and target page can be restored after a clean import of the target page
	 * 
	 * @throws Exception
	 */
	@Test
	public void testPageURLImportTarget() throws Exception {
		// prepare the test data
		List<Page> pages = preparePageURLTestData();

		Transaction t = TransactionManager.getCurrentTransaction();

		// get the source and target page
		Page sourcePage = pages.get(0);
		NodeObject.GlobalId sourcePageGlobalId = sourcePage.getGlobalId();
		Page targetPage = pages.get(1);
		NodeObject.GlobalId targetPageGlobalId = targetPage.getGlobalId();

		// export the source page
		BuildInformation sourceExportBuild = importExportHelper.exportData("Export the Source Page",
				new ExportSelection[] { new Included(sourcePage), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });
		
		// export the target page
		BuildInformation targetExportBuild = importExportHelper.exportData("Export the Target Page",
				new ExportSelection[] { new Included(targetPage), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		// Both archives are written before anything is deleted, so each one holds the page as it
		// was prepared. The source archive is imported first on purpose, so that its target is
		// missing at that moment.
		sourcePage.delete();
		targetPage.delete();
		t.commit(false);

		Assert.assertNull("Source page must be deleted", t.getObject(Page.class, sourcePageGlobalId));
		Assert.assertNull("Target page must be deleted", t.getObject(Page.class, targetPageGlobalId));

		// import into the test node
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, sourceExportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the source page again
		Page importedSourcePage = t.getObject(Page.class, sourcePageGlobalId);
		Assert.assertNotNull("Source page must be imported", importedSourcePage);

		// the imported value must be empty, because it cannot be linked to the target page
		Value value = importedSourcePage.getContentTag(PAGEURL_TAGNAME).getValues().getByKeyname(PAGEURL_PARTNAME);
		// The source page arrives while its target page is absent, so the stored reference must be
		// empty. The same link is checked again once the target page has been imported.
		assertPageURLValueEmpty(value);

		// import the target page
		info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, targetExportBuild.getFilename()));
		theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the target page and check whether the link can be restored
		Page importedTargetPage = t.getObject(Page.class, targetPageGlobalId);
		Assert.assertNotNull("Target page must be imported", importedTargetPage);
		// The source page was loaded after the first import. After the second import it must link
		// to the newly imported target page on node 13.
		assertPageURLReference(importedSourcePage, importedTargetPage, t.getObject(Node.class, 13));

		// the missingreference table must be empty now
		DBUtils.executeStatement("SELECT * FROM missingreference", new SQLExecutor() {
			// The query has no filter, so any row in missingreference fails the test, whichever
			// import wrote it. After both imports every reference must have been resolved.
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					Assert.fail("Still found a missing reference");
				}
			}
		});
	}

	/**
	 * Test whether the links between a source and three target pages can be restored after a clean import of source and target pages
	 * 
	 * @throws Exception
	 */
	@Test
	public void testOverviewImportSourceAndTarget() throws Exception {
		// prepare the test data
		List<Page> pages = prepareOverviewTestData();

		Transaction t = TransactionManager.getCurrentTransaction();

		// get the source and target pages
		Page sourcePage = pages.get(0);
		NodeObject.GlobalId sourcePageGlobalId = sourcePage.getGlobalId();
		Page targetPage1 = pages.get(1);
		NodeObject.GlobalId targetPage1GlobalId = targetPage1.getGlobalId();
		Page targetPage2 = pages.get(2);
		NodeObject.GlobalId targetPage2GlobalId = targetPage2.getGlobalId();
		Page targetPage3 = pages.get(3);
		NodeObject.GlobalId targetPage3GlobalId = targetPage3.getGlobalId();

		// export the source and target pages
		BuildInformation exportBuild = importExportHelper.exportData("Export the Source and Target Pages",
				new ExportSelection[] { new Included(sourcePage), new Included(targetPage1), new Included(targetPage2), new Included(targetPage3), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		sourcePage.delete();
		targetPage1.delete();
		targetPage2.delete();
		targetPage3.delete();
		t.commit(false);

		Assert.assertNull("Source page must be deleted", t.getObject(Page.class, sourcePageGlobalId));
		Assert.assertNull("Page1 must be deleted", t.getObject(Page.class, targetPage1GlobalId));
		Assert.assertNull("Page2 must be deleted", t.getObject(Page.class, targetPage2GlobalId));
		Assert.assertNull("Page3 must be deleted", t.getObject(Page.class, targetPage3GlobalId));

		// import into the test node
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the source and target page again and check whether the link is correct through the link
		Page importedSourcePage = t.getObject(Page.class, sourcePageGlobalId);
		// All four pages came from one archive, so every link can be resolved within that single
		// import.
		Assert.assertNotNull("Source page must be imported", importedSourcePage);

		Page importedTargetPage1 = t.getObject(Page.class, targetPage1GlobalId);
		Assert.assertNotNull("Page1 must be imported", importedTargetPage1);

		Page importedTargetPage2 = t.getObject(Page.class, targetPage2GlobalId);
		Assert.assertNotNull("Page2 must be imported", importedTargetPage2);

		Page importedTargetPage3 = t.getObject(Page.class, targetPage3GlobalId);
		Assert.assertNotNull("Page3 must be imported", importedTargetPage3);

		assertOverviewReference(importedSourcePage, importedTargetPage1, importedTargetPage2, importedTargetPage3);
	}

	/**
	 * Test whether the links from a source page to three target pages can be restored after a clean import of the source page
	 * 
	 * @throws Exception
	 */
	@Test
	public void testOverviewImportSource() throws Exception {
		// prepare the test data
		List<Page> pages = prepareOverviewTestData();

		Transaction t = TransactionManager.getCurrentTransaction();

		// get the source and target pages
		Page sourcePage = pages.get(0);
		NodeObject.GlobalId sourcePageGlobalId = sourcePage.getGlobalId();
		Page targetPage1 = pages.get(1);
		Page targetPage2 = pages.get(2);
		Page targetPage3 = pages.get(3);

		// export the source page
		BuildInformation exportBuild = importExportHelper.exportData("Export the Source Page",
				new ExportSelection[] { new Included(sourcePage), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		sourcePage.delete();
		t.commit(false);

		Assert.assertNull("Source page must be deleted", t.getObject(Page.class, sourcePageGlobalId));

		// import into the test node
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the source page again and check whether the links are correct
		Page importedSourcePage = t.getObject(Page.class, sourcePageGlobalId);
		Assert.assertNotNull("Source page must be imported", importedSourcePage);

		// Only the source page was exported and deleted. Its imported overview must list the three
		// original target pages, which stayed in place throughout.
		assertOverviewReference(importedSourcePage, targetPage1, targetPage2, targetPage3);
	}

	/**
	 * Test whether the links between a source and three target pages can be restored after a clean import of the target pages
	 * 
	 * @throws Exception
	 */
	@Test
	public void testOverviewImportTarget() throws Exception {
		// prepare the test data
		List<Page> pages = prepareOverviewTestData();

		Transaction t = TransactionManager.getCurrentTransaction();

		// get the source and target pages
		Page sourcePage = pages.get(0);
		NodeObject.GlobalId sourcePageGlobalId = sourcePage.getGlobalId();
		Page targetPage1 = pages.get(1);
		NodeObject.GlobalId targetPage1GlobalId = targetPage1.getGlobalId();
		Page targetPage2 = pages.get(2);
		NodeObject.GlobalId targetPage2GlobalId = targetPage2.getGlobalId();
		Page targetPage3 = pages.get(3);
		NodeObject.GlobalId targetPage3GlobalId = targetPage3.getGlobalId();

		// sanity check
		assertOverviewReference(sourcePage, targetPage1, targetPage2, targetPage3);

		// export the source page
		BuildInformation sourceExportBuild = importExportHelper.exportData("Export the Source Page",
				new ExportSelection[] { new Included(sourcePage), new Excluded(10006), new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024),
						new Excluded(10023), new Excluded(12), new Excluded(10207) });

		// export the three target pages
		BuildInformation targetExportBuild = importExportHelper.exportData("Export the Target Pages",
				new ExportSelection[] { new Included(targetPage1), new Included(targetPage2), new Included(targetPage3), new Excluded(10006), new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		// Both exports are taken before any page is deleted, so the target archive still contains
		// all three pages. The source archive is imported first, so its overview entries point at
		// pages that do not exist yet.
		sourcePage.delete();
		targetPage1.delete();
		targetPage2.delete();
		targetPage3.delete();
		t.commit(false);

		Assert.assertNull("Source page must be deleted", t.getObject(Page.class, sourcePageGlobalId));
		Assert.assertNull("Page1 must be deleted", t.getObject(Page.class, targetPage1GlobalId));
		Assert.assertNull("Page2 must be deleted", t.getObject(Page.class, targetPage2GlobalId));
		Assert.assertNull("Page3 must be deleted", t.getObject(Page.class, targetPage3GlobalId));

		// import the source page into the test node
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, sourceExportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// import the three target pages
		info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, targetExportBuild.getFilename()));
		theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// now retrieve the source and target pages again and check whether the links can be restored
		Page importedSourcePage = t.getObject(Page.class, sourcePageGlobalId);
		Assert.assertNotNull("Source page must be imported", importedSourcePage);

		Page importedTargetPage1 = t.getObject(Page.class, targetPage1GlobalId);
		Assert.assertNotNull("Page1 must be imported", importedTargetPage1);

		Page importedTargetPage2 = t.getObject(Page.class, targetPage2GlobalId);
		Assert.assertNotNull("Page2 must be imported", importedTargetPage2);

		Page importedTargetPage3 = t.getObject(Page.class, targetPage3GlobalId);
		Assert.assertNotNull("Page3 must be imported", importedTargetPage3);

		// The source page arrived first, before its targets. Its entries must now point at the
		// target pages imported afterwards.
		assertOverviewReference(importedSourcePage, importedTargetPage1, importedTargetPage2, importedTargetPage3);

		// the missingreference table must be empty now
		DBUtils.executeStatement("SELECT * FROM missingreference", new SQLExecutor() {
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					Assert.fail("Still found a missing reference");
				}
			}
		});
	}

	/**
	 * Test import of page variants into a node
	 * @throws Exception
	 */
	@Test
	public void testImportPageVariants() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node importNode = t.getObject(Node.class, 13);

		// prepare the page variants
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setName("Template");
		template.setSource("This is the template");
		template.save();
		t.commit(false);

		Page page = t.createObject(Page.class);
		page.setTemplateId(template.getId());
		page.setName("Page");
		page.setFolderId(importNode.getFolder().getId());
		page.save();
		t.commit(false);
		NodeObject.GlobalId pageGlobalId = page.getGlobalId();

		// The variant is created in the same root folder as the page it comes from.
		Page variant = page.createVariant(importNode.getFolder());
		variant.save();
		t.commit(false);
		NodeObject.GlobalId variantGlobalId = variant.getGlobalId();

		// export both variants
		BuildInformation exportBuild = importExportHelper.exportData("Export Page and Variant",
				new ExportSelection[] {new Included(variant), new Included(page), new Excluded(10006),
						new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()), new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207)});

		page.delete();
		variant.delete();
		t.commit(false);

		// import
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);
		page = t.getObject(Page.class, pageGlobalId);
		Assert.assertNotNull("Check whether page is imported", page);
		variant = t.getObject(Page.class, variantGlobalId);
		Assert.assertNotNull("Check whether variant is imported", variant);
		// createVariant makes the variant share the page's content. After the import both pages
		// must still point to one content id, not to two separate copies.
		Assert.assertEquals("Check whether content is equal", page.getContent().getId(), variant.getContent().getId());
	}

	/**
	 * Test export/import of a page url object property
	 * @throws Exception
	 */
	@Test
	public void testPageURLInObjectProp() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node importNode = t.getObject(Node.class, 13);
		NodeObject.GlobalId nodeGlobalId = importNode.getGlobalId();

		// prepare the page, which will be referenced by the object property
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setName("Template");
		template.setSource("This is the template");
		template.save();
		t.commit(false);

		Page page = t.createObject(Page.class);
		page.setTemplateId(template.getId());
		page.setName("Startpage");
		page.setFolderId(importNode.getFolder().getId());
		page.save();
		t.commit(false);

		// now create an object property
		ObjectTagDefinition objTagDef = t.createObject(ObjectTagDefinition.class);
		objTagDef.setTargetType(10002);
		objTagDef.setName("Startpage", 1);
		ObjectTag objectTag = objTagDef.getObjectTag();
		// Construct 9 is the same id as PAGEURL_CONSTRUCT_ID, so the object property has a part
		// named "url" that holds a page URL.
		objectTag.setConstructId(9);
		objectTag.setEnabled(true);
		objectTag.setName("object.startpage");
		objectTag.setObjType(10002);
		objTagDef.save();
		t.commit(false);

		// now edit the object property of the root folder of the node
		Folder rootFolder = t.getObject(Folder.class, importNode.getFolder().getId(), true);
		// The tag was defined as "object.startpage" but is looked up on the folder without the
		// "object." prefix.
		objectTag = rootFolder.getObjectTag("startpage");
		Assert.assertNotNull("Check whether object property 'startpage' was found", objectTag);
		objectTag.setEnabled(true);
		objectTag.save();

		// edit the url part of the object tag
		Value value = objectTag.getValues().getByKeyname("url");
		Assert.assertNotNull("Check the part", value);
		PartType partType = value.getPartType();
		if (partType instanceof PageURLPartType) {
			((PageURLPartType)partType).setTargetPage(page);
		} else {
			Assert.fail("Part was of unexpected type " + partType.getClass());
		}

		// The link is stored by saving the folder that owns the object tag, not the tag alone.
		rootFolder.save();
		t.commit(false);

		// export the node
		BuildInformation exportBuild = importExportHelper.exportData("Node with a startpage",
				new ExportSelection[] { new Included(rootFolder), new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()),
						new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		// Deleting the node also removes the page in its root folder. The page is then checked by
		// name, since its global id was not kept.
		importNode.delete();
		t.commit(false);

		// import
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		importNode = t.getObject(Node.class, nodeGlobalId);
		Assert.assertNotNull("Check the imported node", importNode);
		rootFolder = importNode.getFolder();
		Assert.assertNotNull("Check the root folder", rootFolder);
		ObjectTag startPageTag = rootFolder.getObjectTag("startpage");
		Assert.assertNotNull("Check the object tag", startPageTag);
		value = startPageTag.getValues().getByKeyname("url");
		Assert.assertNotNull("Check the value", value);
		partType = value.getPartType();
		if (partType instanceof PageURLPartType) {
			Page targetPage = ((PageURLPartType)partType).getTargetPage();
			Assert.assertNotNull("Check startpage", targetPage);
			// Only the root folder was selected for export. This passes only if the page it links
			// to came along with it.
			Assert.assertEquals("Check startpage name", "Startpage", targetPage.getName());
		} else {
			Assert.fail("Part was of unexpected type " + partType.getClass());
		}
	}

	/**
	 * Test import of node with default upload folders
	 * @throws Exception
	 */
	@Test
	public void testDefaultUploadFolders() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new node
		Node node = t.createObject(Node.class);
		Folder root = t.createObject(Folder.class);
		root.setName("New testing Node");
		root.setPublishDir("/");
		node.setFolder(root);
		node.setHostname("host");
		node.setPublishDir("/Content.Node");
		node.save();
		t.commit(false);
		NodeObject.GlobalId nodeId = node.getGlobalId();

		// create two folders in the node
		Folder fileFolder = t.createObject(Folder.class);
		fileFolder.setNodeId(node.getId());
		fileFolder.setName("Default File Folder");
		fileFolder.setPublishDir("/");
		fileFolder.setMotherId(root.getId());
		fileFolder.save();
		Folder imageFolder = t.createObject(Folder.class);
		imageFolder.setNodeId(node.getId());
		imageFolder.setName("Default Image Folder");
		imageFolder.setPublishDir("/");
		imageFolder.setMotherId(root.getId());
		imageFolder.save();
		t.commit(false);
		NodeObject.GlobalId fileFolderId = fileFolder.getGlobalId();
		NodeObject.GlobalId imageFolderId = imageFolder.getGlobalId();

		// set the defaultupload folders of the node to the created folders
		node.setDefaultFileFolder(fileFolder);
		// The folders were saved and committed above, so the node refers to stored folders with
		// ids.
		node.setDefaultImageFolder(imageFolder);
		node.save();
		t.commit(false);

		// clear the caches
		t.clearLevel2Cache();
		// Both caches are cleared and the root and node reloaded, so the export works on freshly
		// loaded objects rather than the instances edited above.
		PortalCache.getCache("elbedor-nodeobjects").clear();
		root = t.getObject(Folder.class, root.getId());
		node = t.getObject(Node.class, nodeId);

		// export the node
		BuildInformation exportBuild = importExportHelper.exportData("Node with default upload folders",
				new ExportSelection[] { new Included(root), new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()),
						new Excluded(10024), new Excluded(10023), new Excluded(12), new Excluded(10207) });

		// delete the created node
		node.delete();
		// The node is deleted and committed here, so the import below has to create it again
		// together with its folders.
		t.commit(false);

		// import
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// check the default upload folders of the imported node
		node = t.getObject(Node.class, nodeId);
		Assert.assertNotNull("Check the imported node", node);
		fileFolder = node.getDefaultFileFolder();
		Assert.assertNotNull("Check default file folder existence", fileFolder);
		// Folders are compared by the global ids kept before the node was deleted, since the
		// folder objects themselves were removed.
		Assert.assertEquals("Check default file folder ID", fileFolderId, fileFolder.getGlobalId());
		imageFolder = node.getDefaultImageFolder();
		Assert.assertNotNull("Check default image folder existence", imageFolder);
		Assert.assertEquals("Check default image folder ID", imageFolderId, imageFolder.getGlobalId());
	}

	/**
	 * Test import of a restricted object property
	 * @throws Exception
	 */
	@Test
	public void testImportRestrictedObjProp() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new node
		Node node = t.createObject(Node.class);
		Folder root = t.createObject(Folder.class);
		root.setName("New testing Node");
		root.setPublishDir("/");
		node.setFolder(root);
		node.setHostname("host");
		node.setPublishDir("/Content.Node");
		node.save();
		t.commit(false);
		NodeObject.GlobalId nodeId = node.getGlobalId();

		// restricted object property depending on the node
		ObjectTagDefinition oeDef = t.createObject(ObjectTagDefinition.class);
		oeDef.setName("Test", 1);
		oeDef.setTargetType(10002);
		ObjectTag tag = oeDef.getObjectTag();
		tag.setName("object.test");
		tag.setConstructId(9);
		tag.setObjType(10002);
		// Adding the node restricts the object property to that node. The export includes both the
		// root folder and the definition, so the restriction can be rebuilt.
		oeDef.getNodes().add(node);
		oeDef.save();
		t.commit(false);
		NodeObject.GlobalId oeDefId = oeDef.getObjectTag().getGlobalId();

		// export the node
		BuildInformation exportBuild = importExportHelper.exportData("Node with OE",
				new ExportSelection[] { new Included(root), new Included(oeDef), new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER.intValue()),
						new Excluded(10024), new Excluded(10023), new Excluded(10207) });

		// delete the node and the oe
		node.delete();
		oeDef.delete();
		t.commit(false);
		// The definition is looked up by the object tag's global id, which was kept before the
		// delete.
		Assert.assertNull("Node must have been removed", t.getObject(Node.class, nodeId));
		Assert.assertNull("OE must have been removed", t.getObject(ObjectTagDefinition.class, oeDefId));

		// import
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// node and oeDef are replaced by the imported objects, so the checks below compare
		// imported instances with each other.
		Assert.assertNotNull("Node must have been imported", node = t.getObject(Node.class, nodeId));
		Assert.assertNotNull("OE must have been imported", oeDef = t.getObject(ObjectTagDefinition.class, oeDefId));
		Assert.assertTrue("OE must be restricted to node", oeDef.getNodes().contains(node));
		// The restriction must hold exactly the imported node, with nothing left over or
		// duplicated.
		Assert.assertTrue("OE must be restricted to single node", oeDef.getNodes().size() == 1);
	}

	/**
	 * Prepare the tests data for the pageurl tests
	 * @return list with source page at index 0, target page at index 1
	 * @throws Exception
	 */
	protected List<Page> preparePageURLTestData() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node importNode = t.getObject(Node.class, 13);

		// create a template with a content tag
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setName("Template");
		// The placeholder in the source must use the same name as the template tag below, so pages
		// made from this template get a content tag of that name.
		template.setSource("Page URL: [<node " + PAGEURL_TAGNAME + ">]");

		Map<String, TemplateTag> tags = template.getTemplateTags();
		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(PAGEURL_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setName(PAGEURL_TAGNAME);
		tag.setPublic(true);
		// Template tags are keyed by tag name, and getContentTag on the pages uses the same key.
		tags.put(tag.getName(), tag);
		template.save();
		t.commit(false);

		// create the two pages (source and target page)
		Page targetPage = t.createObject(Page.class);
		// The target page is saved and committed before the source page, so it already exists when
		// the source page's link is set to it.
		targetPage.setTemplateId(template.getId());
		targetPage.setName("Target page");
		targetPage.setFolderId(importNode.getFolder().getId());
		targetPage.save();
		t.commit(false);

		Page sourcePage = t.createObject(Page.class);
		sourcePage.setTemplateId(template.getId());
		sourcePage.setName("Source page");
		sourcePage.setFolderId(importNode.getFolder().getId());
		// The page gets this content tag from the public template tag. The assert guards against
		// the template lacking it.
		ContentTag pageUrlTag = sourcePage.getContentTag(PAGEURL_TAGNAME);
		Assert.assertNotNull("Tag " + PAGEURL_TAGNAME + " does not exist", pageUrlTag);
		Value urlValue = pageUrlTag.getValues().getByKeyname(PAGEURL_PARTNAME);
		PartType partType = urlValue.getPartType();
		if (partType instanceof PageURLPartType) {
			PageURLPartType pageUrlPartType = (PageURLPartType)partType;
			pageUrlPartType.setTargetPage(targetPage);
			// The node set here is what assertPageURLReference later expects as the link's target
			// node.
			pageUrlPartType.setNode(importNode);
		} else {
			Assert.fail("Unexpected parttype of part");
		}
		// The link set on the part type is stored only when the source page is saved.
		sourcePage.save();
		t.commit(false);

		// The order matters to callers: index 0 is the source page and index 1 is the target page.
		List<Page> pages = new Vector<Page>();

		pages.add(sourcePage);
		pages.add(targetPage);

		return pages;
	}

	/**
	 * Prepare the tests data for the overview tests
	 * @return list with source page at index 0, target page1 at index 1, target page2 at index
	 *         2, target page3 at index 3
	 * @throws Exception
	 */
	protected List<Page> prepareOverviewTestData() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node importNode = t.getObject(Node.class, 13);

		// create a template with a content tag
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setName("Template");
		// The placeholder name must match OVERVIEW_TAGNAME so that the source page gets the
		// overview content tag.
		template.setSource("Overview: [<node " + OVERVIEW_TAGNAME + ">]");

		Map<String, TemplateTag> tags = template.getTemplateTags();
		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(OVERVIEW_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setName(OVERVIEW_TAGNAME);
		tag.setPublic(true);
		tags.put(tag.getName(), tag);
		template.save();
		t.commit(false);

		// create the three target pages
		Page page1 = t.createObject(Page.class);
		page1.setTemplateId(template.getId());
		page1.setName("Page 1");
		page1.setFolderId(importNode.getFolder().getId());
		page1.save();
		t.commit(false);

		Page page2 = t.createObject(Page.class);
		page2.setTemplateId(template.getId());
		page2.setName("Page 2");
		page2.setFolderId(importNode.getFolder().getId());
		page2.save();
		t.commit(false);

		Page page3 = t.createObject(Page.class);
		page3.setTemplateId(template.getId());
		page3.setName("Page 3");
		page3.setFolderId(importNode.getFolder().getId());
		page3.save();
		t.commit(false);

		// create the source page
		Page sourcePage = t.createObject(Page.class);
		sourcePage.setTemplateId(template.getId());
		sourcePage.setName("Source page");
		sourcePage.setFolderId(importNode.getFolder().getId());
		ContentTag overviewTag = sourcePage.getContentTag(OVERVIEW_TAGNAME);
		Assert.assertNotNull("Tag does not exist", overviewTag);
		Value urlValue = overviewTag.getValues().getByKeyname(OVERVIEW_PARTNAME);
		PartType partType = urlValue.getPartType();
		if (partType instanceof OverviewPartType) {
			Overview overview = ((OverviewPartType)partType).getOverview();
			overview.setObjectType(10007);
			overview.setObjectClass(Page.class);
			overview.setSelectionType(2);
			overview.setOrderKind(2);
			overview.setOrderWay(1);

			// Entries are added to the overview's own list, and sourcePage.save below stores them.
			List<OverviewEntry> entries = overview.getOverviewEntries();
			OverviewEntry entry = t.createObject(OverviewEntry.class);
			entry.setObjectId(page1.getId());
			// The object order 0, 1, 2 matches the positions checked by assertOverviewReference.
			entry.setObjectOrder(0);
			entries.add(entry);

			entry = t.createObject(OverviewEntry.class);
			entry.setObjectId(page2.getId());
			entry.setObjectOrder(1);
			entries.add(entry);

			entry = t.createObject(OverviewEntry.class);
			entry.setObjectId(page3.getId());
			entry.setObjectOrder(2);
			entries.add(entry);
		} else {
			Assert.fail("Unexpected parttype of part");
		}
		sourcePage.save();
		t.commit(false);

		// The order matters to callers: the source page first, then pages 1 to 3.
		List<Page> pages = new Vector<Page>();

		pages.add(sourcePage);
		pages.add(page1);
		pages.add(page2);
		pages.add(page3);

		return pages;
	}

	/**
	 * Assert that the given target page can be retrieved via the link from the source page
	 * @param sourcePage source page containing the link
	 * @param targetPage supposed target page
	 * @param targetNode supposed target node
	 * @throws Exception
	 */
	protected void assertPageURLReference(Page sourcePage, Page targetPage, Node targetNode) throws Exception {
		// getByKeyname finds the part by PAGEURL_PARTNAME. A template built with another construct
		// fails at the assert or in the type check below.
		ContentTag tag = sourcePage.getContentTag(PAGEURL_TAGNAME);
		Assert.assertNotNull("Tag must exist", tag);
		Value value = tag.getValues().getByKeyname(PAGEURL_PARTNAME);
		Assert.assertNotNull("Part must exist", value);
		PartType partType = value.getPartType();
		if (partType instanceof PageURLPartType) {
			PageURLPartType pageUrlPartType = (PageURLPartType)partType;
			// Pages and nodes are compared with equals. A link to a different page or node fails,
			// even if it has the same name.
			Assert.assertEquals("Tag must link to the target page", targetPage, pageUrlPartType.getTargetPage());
			Assert.assertEquals("Link must refernence the target node", targetNode, pageUrlPartType.getNode());
		} else {
			Assert.fail("Unexpected parttype of part");
		}
	}

	/**
	 * Assert that there is no value_ref set for the given value
	 * @param value value to check
	 */
	private void assertPageURLValueEmpty(final Value value) throws NodeException {
		DBUtils.executeStatement("SELECT value_ref FROM value where id = ?", new SQLExecutor() {
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				// The value id goes through ObjectTransformer with 0 as the default, so the query
				// always receives an int parameter.
				stmt.setInt(1, ObjectTransformer.getInt(value.getId(), 0));
			}

			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					// JDBC getInt returns 0 for SQL NULL, so both an unset and a zero value_ref
					// pass. A missing value row fails the test.
					Assert.assertEquals("Reference to non-existing target must be empty", 0, rs.getInt("value_ref"));
				} else {
					Assert.fail("Value of imported PageURL not found");
				}
			}
		});
	}

	/**
	 * Assert that the given target pages can be retrieved via the links from the source page
	 * @param sourcePage source page containing the link
	 * @param page1 target page 1
	 * @param page2 target page 2
	 * @param page3 target page 3
	 * @throws Exception
	 */
	protected void assertOverviewReference(Page sourcePage, Page page1, Page page2, Page page3) throws Exception {
		// The tag and the "ds" part must both exist. Otherwise the assert fails before the part
		// type is examined.
		ContentTag tag = sourcePage.getContentTag(OVERVIEW_TAGNAME);
		Assert.assertNotNull("Tag must exist", tag);
		Value value = tag.getValues().getByKeyname(OVERVIEW_PARTNAME);
		Assert.assertNotNull("Part must exist", value);
		PartType partType = value.getPartType();
		if (partType instanceof OverviewPartType) {
			Overview overview = ((OverviewPartType)partType).getOverview();
			List<OverviewEntry> entries = overview.getOverviewEntries();
			// Entries are compared by position, so the import must keep the order set by
			// setObjectOrder (0, 1, 2 for page 1, 2, 3). Any extra or missing entry fails the
			// count check.
			Assert.assertEquals("Check number of overview entries", 3, entries.size());
			Assert.assertEquals("Check overview entry #1", page1.getId(), entries.get(0).getObjectId());
			Assert.assertEquals("Check overview entry #2", page2.getId(), entries.get(1).getObjectId());
			Assert.assertEquals("Check overview entry #3", page3.getId(), entries.get(2).getObjectId());
		} else {
			Assert.fail("Unexpected parttype of part");
		}
	}
}
