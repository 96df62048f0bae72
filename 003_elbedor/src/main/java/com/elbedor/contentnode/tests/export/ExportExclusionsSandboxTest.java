/*
 * Checks that export exclusions leave the selected objects out, while an explicit inclusion brings
 * single instances of an excluded kind back. Tests create objects through the current transaction
 * and commit; the node object tag test creates none and skips this step. They then call exportData
 * with Included roots, an Excluded selector and one Included instance of the excluded kind. The
 * written file is registered with addNewImport, run through an Import with
 * ImportConflictBehavior.ignore, and committed. Finally the expected import actions go to
 * assertExpectedActions. Some tests expect the excluded instance with the action "excluded"; the
 * language, content repository and node object tag tests list no entry for it.
 */
package com.elbedor.contentnode.tests.export;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Test cases for export exclusions
 */
public class ExportExclusionsSandboxTest extends AbstractImportExportSandboxTest {

	/**
	 * Exports a construct whose two parts refer to two datasources, excluding the Datasource class
	 * but including includedDS back, and expects only excludedDS to be reported as excluded.
	 */
	@Test
	public void testDatasourceExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The tests assume node 13 exists in the sandbox data; later tests use its root folder for
		// templates and pages.
		Node importNode = t.getObject(Node.class, 13);

		// set up object to include and exclude
		Datasource excludedDS = t.createObject(Datasource.class);
		excludedDS.setName("Excluded Datasource");
		excludedDS.setSourceType(Datasource.SourceType.staticDS);

		excludedDS.save();

		Datasource includedDS = t.createObject(Datasource.class);
		includedDS.setName("Included Datasource");
		includedDS.setSourceType(Datasource.SourceType.staticDS);
		includedDS.save();

		Construct construct = t.createObject(Construct.class);
		construct.setKeyword("withparts");
		construct.setName("With Parts (de)", 1);
		construct.setName("With Parts (en)", 2);
		construct.setIconName("icon.png");
		construct.getNodes().add(importNode);
		Part excludedPart = t.createObject(Part.class);
		excludedPart.setKeyname("excluded");
		excludedPart.setName("Excluded", 1);
		excludedPart.setName("Excluded", 2);
		excludedPart.setPartOrder(1);
		excludedPart.setPartTypeId(29);
		// The part's info int carries the datasource id, the only link from the construct to
		// either datasource; getInt converts the id with 0 as the given default.
		excludedPart.setInfoInt(ObjectTransformer.getInt(excludedDS.getId(), 0));
		Part includedPart = t.createObject(Part.class);
		includedPart.setKeyname("included");
		includedPart.setName("Included", 1);
		includedPart.setName("Included", 2);
		includedPart.setPartOrder(2);
		includedPart.setPartTypeId(29);
		includedPart.setInfoInt(ObjectTransformer.getInt(includedDS.getId(), 0));
		List<Part> parts = construct.getParts();
		parts.add(excludedPart);
		parts.add(includedPart);
		construct.save();

		// The export runs after this commit, so it sees the saved objects as committed data.
		t.commit(false);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Construct", new Included(construct),
				new Excluded(Datasource.class), new Included(includedDS));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		// Imports into the same database the objects came from, with conflicts set to ignore, and
		// the included objects are expected back as "ignored".
		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		// This commit comes before the assertion, which looks up the recorded actions by the
		// import's id.
		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("excluded", 10024, excludedDS.getGlobalId()), new ImportAction("ignored", 10024, includedDS.getGlobalId()),
				new ImportAction("ignored", 10004, construct.getGlobalId()));
	}

	/**
	 * Exports one page holding tags of an included and an excluded construct; the page's template
	 * also appears among the expected actions, although only the page was selected.
	 */
	@Test
	public void testConstructExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		// set up object to include and exclude
		Construct excludedConstruct = t.createObject(Construct.class);
		excludedConstruct.setKeyword("excluded");
		excludedConstruct.setName("Excluded (de)", 1);
		excludedConstruct.setName("Excluded (en)", 2);
		excludedConstruct.setIconName("icon.png");
		excludedConstruct.getNodes().add(importNode);
		excludedConstruct.save();

		Construct includedConstruct = t.createObject(Construct.class);
		includedConstruct.setKeyword("included");
		includedConstruct.setName("Included (de)", 1);
		includedConstruct.setName("Included (en)", 2);
		includedConstruct.setIconName("icon.png");
		includedConstruct.getNodes().add(importNode);
		includedConstruct.save();

		// The template is linked to the node's root folder, the same folder the page is placed in
		// below.
		Template template = t.createObject(Template.class);
		template.setName("Template");
		template.setMlId(1);
		template.setSource("This is a template");
		template.getFolders().add(importNode.getFolder());
		template.save();

		Page page = t.createObject(Page.class);
		page.setName("Page");
		page.setTemplateId(template.getId());
		page.setFolderId(importNode.getFolder().getId());
		// One content tag per construct makes both constructs dependencies of the page; each
		// construct id goes through getInt because addContentTag takes an int.
		page.getContent().addContentTag(ObjectTransformer.getInt(includedConstruct.getId(), 0));
		page.getContent().addContentTag(ObjectTransformer.getInt(excludedConstruct.getId(), 0));
		page.save();

		t.commit(false);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Page", new Included(page),
				new Excluded(Construct.class), new Included(includedConstruct));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("excluded", 10004, excludedConstruct.getGlobalId()), new ImportAction("ignored", 10004, includedConstruct.getGlobalId()),
				new ImportAction("ignored", 10007, page.getGlobalId()),
				new ImportAction("ignored", 10006, template.getGlobalId()));
	}

	/**
	 * Two pages each use their own template; with Template excluded and includedTemplate included
	 * back, only excludedTemplate is expected as excluded while both pages are still reported.
	 */
	@Test
	public void testTemplateExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		// set up object to include and exclude
		Template excludedTemplate = t.createObject(Template.class);
		excludedTemplate.setName("Excluded Template");
		excludedTemplate.setMlId(1);
		excludedTemplate.setSource("This is the excluded template");
		excludedTemplate.getFolders().add(importNode.getFolder());
		excludedTemplate.save();

		Template includedTemplate = t.createObject(Template.class);
		includedTemplate.setName("Included Template");
		includedTemplate.setMlId(1);
		includedTemplate.setSource("This is the included template");
		includedTemplate.getFolders().add(importNode.getFolder());
		includedTemplate.save();

		Page excludedPage = t.createObject(Page.class);
		excludedPage.setName("Excluded Page");
		// Each page's template id ties it to exactly one template, so exporting both pages reaches
		// both templates.
		excludedPage.setTemplateId(excludedTemplate.getId());
		excludedPage.setFolderId(importNode.getFolder().getId());
		excludedPage.save();

		Page includedPage = t.createObject(Page.class);
		includedPage.setName("Included Page");
		includedPage.setTemplateId(includedTemplate.getId());
		includedPage.setFolderId(importNode.getFolder().getId());
		includedPage.save();

		t.commit(false);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Pages", new Included(excludedPage),
				new Included(includedPage), new Excluded(Template.class), new Included(includedTemplate));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("excluded", 10006, excludedTemplate.getGlobalId()), new ImportAction("ignored", 10006, includedTemplate.getGlobalId()),
				new ImportAction("ignored", 10007, excludedPage.getGlobalId()),
				new ImportAction("ignored", 10007, includedPage.getGlobalId()));
	}

	/**
	 * Two pages share one template but use different content languages; the expected list names
	 * only the included language and has no entry of either action for excludedLanguage.
	 */
	@Test
	public void testContentLanguageExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		// set up object to include and exclude
		ContentLanguage excludedLanguage = t.createObject(ContentLanguage.class);
		excludedLanguage.setCode("excl");
		excludedLanguage.setName("Excluded language");
		excludedLanguage.getNodes().add(importNode);
		excludedLanguage.save();

		ContentLanguage includedLanguage = t.createObject(ContentLanguage.class);
		includedLanguage.setCode("incl");
		includedLanguage.setName("Included language");
		includedLanguage.getNodes().add(importNode);
		includedLanguage.save();

		Template template = t.createObject(Template.class);
		template.setName("Template");
		template.setMlId(1);
		template.setSource("This is a template");
		template.getFolders().add(importNode.getFolder());
		template.save();

		Page excludedPage = t.createObject(Page.class);
		excludedPage.setName("Excluded Page");
		excludedPage.setTemplateId(template.getId());
		excludedPage.setLanguage(excludedLanguage);
		excludedPage.setFolderId(importNode.getFolder().getId());
		excludedPage.save();

		Page includedPage = t.createObject(Page.class);
		includedPage.setName("Included Page");
		includedPage.setTemplateId(template.getId());
		includedPage.setLanguage(includedLanguage);
		includedPage.setFolderId(importNode.getFolder().getId());
		includedPage.save();

		t.commit(false);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Pages", new Included(excludedPage),
				new Included(includedPage), new Excluded(ContentLanguage.class), new Included(includedLanguage));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("ignored", 10023, includedLanguage.getGlobalId()),
				new ImportAction("ignored", 10006, template.getGlobalId()),
				new ImportAction("ignored", 10007, excludedPage.getGlobalId()),
				new ImportAction("ignored", 10007, includedPage.getGlobalId()));
	}

	/**
	 * Creates two new nodes, each bound to its own content repository, and exports their root
	 * folders. Besides the included repository, the expected actions also list EXISTING_CONSTRUCT
	 * and both EXISTING_OBJTAG_DEF objects, while excludedCR gets no entry.
	 */
	@Test
	public void testContentRepositoryExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// set up object to include and exclude
		ContentRepository excludedCR = t.createObject(ContentRepository.class);
		excludedCR.setName("Excluded CR");
		excludedCR.save();

		ContentRepository includedCR = t.createObject(ContentRepository.class);
		includedCR.setName("Included CR");
		includedCR.save();

		Node excludedNode = t.createObject(Node.class);
		excludedNode.setHostname("excluded");
		excludedNode.setPublishDir("/");
		Folder rootFolder = t.createObject(Folder.class);
		rootFolder.setPublishDir("/");
		rootFolder.setName("Excluded Node");
		excludedNode.setFolder(rootFolder);
		// The node refers to its repository only by id; the exported root folders are the only
		// route from the selection to either repository.
		excludedNode.setContentrepositoryId(excludedCR.getId());
		excludedNode.save();

		Node includedNode = t.createObject(Node.class);
		includedNode.setHostname("included");
		includedNode.setPublishDir("/");
		// Reassigning rootFolder does not affect excludedNode, which already holds its own folder
		// from setFolder above.
		rootFolder = t.createObject(Folder.class);
		rootFolder.setPublishDir("/");
		rootFolder.setName("Included Node");
		includedNode.setFolder(rootFolder);
		includedNode.setContentrepositoryId(includedCR.getId());
		includedNode.save();

		t.commit(false);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Nodes", new Included(excludedNode.getFolder()),
				new Included(includedNode.getFolder()), new Excluded(ContentRepository.class), new Included(includedCR));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("ignored", 10208, includedCR.getGlobalId()),
				new ImportAction("ignored", 10001, excludedNode.getFolder().getGlobalId()),
				new ImportAction("ignored", 10001, includedNode.getFolder().getGlobalId()),
				new ImportAction("ignored", 10004, EXISTING_CONSTRUCT),
				new ImportAction("ignored", 40, EXISTING_OBJTAG_DEF_1),
				new ImportAction("ignored", 40, EXISTING_OBJTAG_DEF_2));
	}

	/**
	 * Exports a folder with two existing object tag definitions enabled. Excluded(12) selects by a
	 * number rather than by class, and includedObjTagDef is included back, so only
	 * excludedObjTagDef is expected as excluded.
	 */
	@Test
	public void testFolderObjTagDefExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		// set up object to include and exclude
		ObjectTagDefinition excludedObjTagDef = t.getObject(ObjectTagDefinition.class, EXISTING_OBJTAG_DEF_1);
		ObjectTagDefinition includedObjTagDef = t.getObject(ObjectTagDefinition.class, EXISTING_OBJTAG_DEF_2);

		// create a folder with both object tags enabled
		Folder folder = t.createObject(Folder.class);
		folder.setName("Folder");
		folder.setMotherId(importNode.getFolder().getId());
		folder.setPublishDir("/");

		// The object tag's name minus its first seven characters is the key passed to the folder's
		// getObjectTag; substring(7) throws if a name is shorter than seven characters.
		folder.getObjectTag(excludedObjTagDef.getObjectTag().getName().substring(7)).setEnabled(true);
		folder.getObjectTag(includedObjTagDef.getObjectTag().getName().substring(7)).setEnabled(true);
		folder.save();

		t.commit(false);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Folder", new Included(folder), new Excluded(12),
				new Included(includedObjTagDef));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("ignored", 10002, folder.getGlobalId()),
				new ImportAction("excluded", 40, excludedObjTagDef.getGlobalId()),
				new ImportAction("ignored", 40, includedObjTagDef.getGlobalId()),
				new ImportAction("ignored", 10004, includedObjTagDef.getObjectTag().getConstruct().getGlobalId()));
	}

	/**
	 * Exports the existing root folder of node 13 with the same exclusion as the folder test,
	 * creating nothing first. The expected list has no entry for EXISTING_OBJTAG_DEF_1 but
	 * includes ASSIGNED_CONSTRUCT.
	 */
	@Test
	public void testNodeObjTagDefExclusion() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		// set up object to include and exclude
		ObjectTagDefinition includedObjTagDef = t.getObject(ObjectTagDefinition.class, EXISTING_OBJTAG_DEF_2);

		// export with exclusions
		BuildInformation exportBuild = exportData("Export the Node", new Included(importNode.getFolder()), new Excluded(12),
				new Included(includedObjTagDef));

		// import the data again
		ImportInformation info = addNewImport(new File(outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.ignore,
				new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();

		// Only the import writes data in this test, so this is its single commit.
		t.commit(false);

		// assert that the import selection contained the supported objects
		assertExpectedActions(theImport.getImportId(), new ImportAction("ignored", 10001, importNode.getFolder().getGlobalId()),
				new ImportAction("ignored", 40, includedObjTagDef.getGlobalId()),
				new ImportAction("ignored", 10004, includedObjTagDef.getObjectTag().getConstruct().getGlobalId()),
				new ImportAction("ignored", 10004, ASSIGNED_CONSTRUCT));
	}
}
