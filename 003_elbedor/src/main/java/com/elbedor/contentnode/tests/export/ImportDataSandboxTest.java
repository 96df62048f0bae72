/*
 * Round-trip tests for importing exported content: each test builds objects in the current
 * Transaction, writes an export through the inherited importExportHelper, then deletes or changes
 * the originals. It registers the export file with addNewImport, runs an Import and checks what
 * came back, finding objects again by GlobalIds taken before deletion. Shared helpers build and
 * check constructs, parts and content repositories, and switch the language id to read names per
 * language. Every step is followed by t.commit(false), so each export, delete and import sees the
 * saved state of the step before. The ignore conflict behavior is used where the originals are
 * gone; overwrite and copy are used where they still exist.
 */
package com.elbedor.contentnode.tests.export;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Excluded;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.DatasourcePartType;
import com.elbedor.contentnode.object.parttype.HTMLPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.edit.MandatoryTagSandboxTest;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.lib.db.SQLExecutor;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.testutils.GenericTestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.Test;

/**
 * Sandbox test cases for importing data in general
 */
public class ImportDataSandboxTest extends AbstractImportExportSandboxTest {
	/**
	 * Construct id used in two roles below. Content and object tags built from it are checked to
	 * carry a PageURLPartType value. It is also the second argument of most Import constructions,
	 * while the conflict and language tests pass -1 there instead.
	 */
	public static final int PAGE_URL_CONSTRUCT = 9;

	/**
	 * Test importing a construct with parts. The test covers import and re-import of constructs
	 * @throws Exception
	 */
	@Test
	public void testImportConstructWithParts() throws Exception {
		// Two-stage round trip. The construct is exported with three parts, one part is dropped
		// and it is exported again, then it is deleted. The first export is imported, and the
		// second is imported over it to see the dropped part removed.
		Transaction t = TransactionManager.getCurrentTransaction();

		// Create a construct with parts
		Node importNode = t.getObject(Node.class, 13);
		// Names are set per language id, 1 with the German text and 2 with the English one;
		// assertPart and assertConstruct read them back by switching the language id to 1 and then
		// 2.
		Construct construct = t.createObject(Construct.class);
		construct.setKeyword("withparts");
		construct.setName("With Parts (de)", 1);
		construct.setName("With Parts (en)", 2);
		construct.setIconName("icon.png");
		// The node assignment is part of what is checked: assertConstruct requires the imported
		// construct to be assigned to exactly the nodes passed to it, here only importNode.
		construct.getNodes().add(importNode);

		// The three parts differ in hidden flag, editable value and part type id, and get part
		// orders 1 to 3; the checks after import expect them back in that order.
		Part hiddenPart = t.createObject(Part.class);
		hiddenPart.setKeyname("hidden");
		hiddenPart.setHidden(true);
		hiddenPart.setName("Versteckt", 1);
		hiddenPart.setName("Hidden", 2);
		hiddenPart.setPartOrder(1);
		hiddenPart.setPartTypeId(3);

		Part editablePart = t.createObject(Part.class);
		editablePart.setKeyname("editable");
		// Only the second and third parts get an editable value, 1 and 2; the hidden part sets
		// none and is expected back with editable 0.
		editablePart.setEditable(1);
		editablePart.setName("Bearbeitbar", 1);
		editablePart.setName("Editable", 2);
		editablePart.setPartOrder(2);
		editablePart.setPartTypeId(2);

		Part inlineEditablePart = t.createObject(Part.class);
		inlineEditablePart.setKeyname("inline");
		inlineEditablePart.setEditable(2);
		inlineEditablePart.setName("Inline", 1);
		inlineEditablePart.setName("Inline", 2);
		inlineEditablePart.setPartOrder(3);
		inlineEditablePart.setPartTypeId(1);

		// Parts are appended to the list returned by getParts and never saved on their own, so
		// construct.save() below is what stores them with the construct.
		List<Part> parts = construct.getParts();
		parts.add(hiddenPart);
		parts.add(editablePart);
		parts.add(inlineEditablePart);

		construct.save();
		t.commit(false);
		// The GlobalId is taken once the construct is committed; after the delete below it is the
		// only handle used to find the imported construct.
		GlobalId globalConstructId = construct.getGlobalId();

		// export the data
		BuildInformation exportBuild = importExportHelper.exportData("Export the Construct", new Included (construct));

		// Remove the first part
		construct = t.getObject(Construct.class, construct.getId(), true);
		// The construct was fetched with the extra true flag before this edit; removing index 0
		// drops the hidden part, so the second export holds only "editable" and "inline".
		construct.getParts().remove(0);
		construct.save();
		t.commit(false);
		// Re-read after the commit so the second export and the delete work on the saved state
		// with two parts.
		construct = t.getObject(Construct.class, construct.getId());

		// export again
		BuildInformation exportBuild2 = importExportHelper.exportData("Export with viewer parts", new Included (construct));

		// delete
		construct.delete();
		// After this commit the construct and its parts exist only in the two export files.
		t.commit(false);
		assertNull("Construct must be deleted", t.getObject(Construct.class, globalConstructId));

		// import the data
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		// The ignore behavior is enough here because nothing with these global ids exists any
		// more, so all three parts are created again from the first export.
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// check whether parts are imported
		construct = t.getObject(Construct.class, globalConstructId);
		// The short assertConstruct form appends " (de)" and " (en)" to "With Parts". The empty
		// description and the null hopedit hook and live editor tag name match values never set on
		// the original construct.
		assertConstruct("withparts", "With Parts", "icon.png", false, "", null, null, false, "", false, false, construct, importNode);

		List<Node> nodes = construct.getNodes();
		assertEquals("Check # of assigned nodes", 1, nodes.size());
		assertEquals("Check assigned node", importNode, nodes.get(0));

		parts = construct.getParts();
		assertEquals("Check # of parts", 3, parts.size());
		// assertPart takes keyname, hidden, editable, part type id and the names for language 1
		// and 2; the expected values are exactly the ones set when the parts were created.
		assertPart("hidden", true, 0, 3, "Versteckt", "Hidden", parts.get(0));
		assertPart("editable", false, 1, 2, "Bearbeitbar", "Editable", parts.get(1));
		assertPart("inline", false, 2, 1, "Inline", "Inline", parts.get(2));

		// import the other variant
		info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild2.getFilename()));
		// Overwrite is used because the construct exists again with three parts. The second export
		// lacks the hidden part, and the checks below require the import to delete it rather than
		// keep it.
		Import theImport2 = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport2.invoke();
		t.commit(false);

		// check whether the first part has been deleted
		construct = t.getObject(Construct.class, globalConstructId);
		assertConstruct("withparts", "With Parts", "icon.png", false, "", null, null, false, "", false, false, construct, importNode);

		parts = construct.getParts();
		// Only the two parts of the second export remain, still in their original relative order.
		assertEquals("Check # of parts", 2, parts.size());
		assertPart("editable", false, 1, 2, "Bearbeitbar", "Editable", parts.get(0));
		assertPart("inline", false, 2, 1, "Inline", "Inline", parts.get(1));
	}

	@Test
	public void testImportTemplateWithMandatoryTag() throws Exception {
		// prepare a test data source
		Transaction t = TransactionManager.getCurrentTransaction();

        // The template and the mandatory-flag helpers come from MandatoryTagSandboxTest;
        // getRandomTemplateTagname picks the tag to flag, and its name is kept in tagName for the
        // checks after import.
        Template template = MandatoryTagSandboxTest.getTestTemplate();
		GlobalId globalId = template.getGlobalId();

		// mark a random template tag as mandatory
		String tagName = MandatoryTagSandboxTest.getRandomTemplateTagname(template);
		MandatoryTagSandboxTest.setFlag(template, tagName, true);

		BuildInformation exportBuild = importExportHelper.exportData("Export the Template", new Included (template));

		// now delete the template
		template.delete();
		t.commit(false);
		// The variable is cleared so the deleted object cannot be used by mistake; the template is
		// looked up again by its GlobalId after import.
		template = null;
		assertNull("Template must be deleted", t.getObject(Template.class, globalId));

		// import the data into the same system
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

        // check whether the data is correctly imported
        template = t.getObject(Template.class, globalId);
		assertNotNull("Template must be created", template);
		assertNotNull("Template must have tag with name " + tagName, template.getTag(tagName));
		// The flag is read back through the same helper that set it, so the import must carry the
		// tag's mandatory flag and not only the tag itself.
		assertTrue("Template tag with the name " + tagName + " must be mandatory", MandatoryTagSandboxTest.getFlag(template, tagName));
	}

	@Test
	public void testImportNodeWithHttps() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a node
		Node node = ContentNodeTestDataUtils.createNode("New testing Node", "host", "/Content.Node", null, false, true);
		// The node's GlobalId is kept because the node is deleted below and found again by this id
		// after import.
		GlobalId globalId = node.getGlobalId();
		Folder folder = node.getFolder();

		// Only the node's root folder is included, yet the node itself is expected back after
		// import, so exporting the root folder must bring its node along.
		BuildInformation exportBuild = importExportHelper.exportData("Export the Node and its Folder", new Included (folder));

		// now delete the node
		node.delete();
		t.commit(false);
		assertNull("Node must be deleted", t.getObject(Node.class, globalId));

		// import the data
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// check whether the data is correctly imported
        node = t.getObject(Node.class, globalId);
		assertNotNull("Node must be created", node);
		// The https setting comes from the createNode arguments; the check shows it survives
		// export, delete and re-import.
		assertTrue("Https must be enabled for the node", node.isHttps());
	}

	/**
	 * Each of these short tests varies one construct setting through the eleven-argument
	 * testImportConstructData, which builds, exports, deletes, imports and then checks the
	 * construct.
	 */
	@Test
	public void testImportAutoEnableConstruct() throws Exception {
		// check "auto enable" setting
		testImportConstructData("autoenable", "Autoenable", "auto.png", true, "", "", "", false, "", false, false);
	}

	@Test
	public void testImportMayBeSubtagConstruct() throws Exception {
		// check "may be subtag" setting
		testImportConstructData("maybesubtag", "May Be Subtag", "subtag.png", false, "", "", "", false, "", true, false);
	}

	/**
	 * Uses the same keyword, name and icon as the may-be-subtag test, but only the last flag is
	 * true, so only mayContainSubtags is expected set.
	 */
	@Test
	public void testImportMayContainSubtagsConstruct() throws Exception {
		// check "may contain subtags" setting
		testImportConstructData("maybesubtag", "May Be Subtag", "subtag.png", false, "", "", "", false, "", false, true);
	}

	/**
	 * The icon name is compared as a plain string, so any text round-trips the same way as a real
	 * file name.
	 */
	@Test
	public void testImportNewEditor() throws Exception {
		// test with "new editor" setting
		testImportConstructData("neweditor", "Uses new Tag Editor", "neweditor.pnt", false, "", "", "", true, "", false, false);
	}

	@Test
	public void testImportExternalEditorUrl() throws Exception {
		// A non-empty external editor URL on the construct itself; the part-level URL is covered
		// by a separate test below.
		testImportConstructData("externaleditorurl", "With external editor URL", "url.png", false, "", "", "", false, "http://www.elbedor.com/", false, false);
	}

	/**
	 * The fourteen-argument form takes a creator run before save and an asserter run after import.
	 * Here it adds two HTML parts that differ only in hideInEditor. The asserter finds each part
	 * by keyname, since their order is not set.
	 */
	@Test
	public void testImportPartHideInEditor() throws Exception {
		// test with part "hide in editor" setting
		testImportConstructData("parthideineditor", "Name (De)", "Name (en)", "icon.png", true, "", "", "", true, "", false, false, c -> {
			// assign parts
			// part hidden in editor
			c.getParts().add(ContentNodeTestDataUtils.create(Part.class, p -> {
				p.setKeyname("hidden");
				// Part type ids are looked up from the HTMLPartType class instead of being written
				// as numbers.
				p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(HTMLPartType.class));
				p.setHideInEditor(true);
			}, false));
			// part not hidden in editor
			c.getParts().add(ContentNodeTestDataUtils.create(Part.class, p -> {
				p.setKeyname("nothidden");
				p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(HTMLPartType.class));
				p.setHideInEditor(false);
			}, false));
		}, c -> {
			// assert construct
			Optional<Part> hiddenPart = c.getParts().stream().filter(p -> "hidden".equals(p.getKeyname())).findFirst();
			// findFirst gives an empty Optional when no imported part has this keyname, which
			// isPresent reports before get() is called.
			assertThat(hiddenPart).as("Hidden part").isPresent();
			assertThat(hiddenPart.get()).as("Hidden part").isHideInEditor(true);
			Optional<Part> notHiddenPart = c.getParts().stream().filter(p -> "nothidden".equals(p.getKeyname())).findFirst();
			assertThat(notHiddenPart).as("Not hidden part").isPresent();
			assertThat(notHiddenPart.get()).as("Not hidden part").isHideInEditor(false);
		});
	}

	@Test
	public void testImportPartExternalEditorUrl() throws Exception {
		// test with part "external editor URL" setting
		testImportConstructData("partexternaleditorurl", "Name (De)", "Name (en)", "icon.png", true, "", "", "", true, "", false, false, c -> {
			// assign parts
			// part with external editor
			c.getParts().add(ContentNodeTestDataUtils.create(Part.class, p -> {
				p.setKeyname("part");
				p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(HTMLPartType.class));
				// Same URL as the construct-level test, here stored on a single part; the asserter
				// checks it on the imported part found by keyname "part".
				p.setExternalEditorUrl("http://www.elbedor.com/");
			}, false));
		}, c -> {
			// assert construct
			Optional<Part> part = c.getParts().stream().filter(p -> "part".equals(p.getKeyname())).findFirst();
			assertThat(part).as("Part").isPresent();
			assertThat(part.get()).as("Part").hasExternalEditorUrl("http://www.elbedor.com/");
		});
	}

	@Test
	public void testImportConstruct() throws Exception {
		// All string settings are non-empty, so the description gets its " (de)" and " (en)"
		// suffixes, and the hopedit hook and live editor tag name are compared as given.
		testImportConstructData("data", "Construct Name", "icon.png", false, "Construct Description", "HopEditHook", "LiveEditorTagName", false, "", false, false);
	}

	@Test
	public void testImportingPageVariantsWithLinks() throws Exception {
		// Builds a page object property on PAGE_URL_CONSTRUCT, a source page, its variant and a
		// target page. It points both the source's and the variant's property at the target, then
		// exports, deletes and re-imports all three. Nothing is checked after import, so the test
		// passes when import and commit raise no error.
		String objTagName = "pagelink";
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);
		// The object property definition targets pages; its object tag is named "object." plus
		// objTagName, but pages below look it up by objTagName alone through getObjectTags().
		ObjectTagDefinition objProp = t.createObject(ObjectTagDefinition.class);

		objProp.setTargetType(Page.TYPE_PAGE);
		objProp.setName("Page Link", 1);

		ObjectTag objectTag = objProp.getObjectTag();

		objectTag.setConstructId(PAGE_URL_CONSTRUCT);
		objectTag.setEnabled(true);
		objectTag.setName("object." + objTagName);
		objectTag.setObjType(Page.TYPE_PAGE);

		objProp.save();
		t.commit(false);

		// build template
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setMlId(1);
		template.setName("Test Template");
		template.setSource("Empty template");
		template.save();
		t.commit(false);

		Page source = t.createObject(Page.class);

		source.setFolderId(importNode.getFolder().getId());
		source.setTemplateId(template.getId());
		source.save();
		t.commit(false);

		// The variant is created from the saved and committed source and gets its own object tag,
		// which is set separately below.
		Page variant = source.createVariant();

		variant.save();
		t.commit(false);

		Page target = t.createObject(Page.class);

		target.setFolderId(importNode.getFolder().getId());
		target.setTemplateId(template.getId());
		target.save();
		t.commit(false);

		ObjectTag sourceTag = source.getObjectTags().get(objTagName);

		assertNotNull("Check whether object tag exists", sourceTag);

		// The tag's first value is expected to carry a PageURLPartType; any other type fails the
		// test with a message instead of a ClassCastException.
		PartType sourcePartType = sourceTag.getValues().iterator().next().getPartType();
		if (sourcePartType instanceof PageURLPartType) {
			((PageURLPartType) sourcePartType).setTargetPage(target);
		} else {
			fail("Type is expected to be " + PageURLPartType.class + ", but was " + sourcePartType.getClass() + " instead");
		}
		source.save();
		t.commit(false);

		sourceTag = variant.getObjectTags().get(objTagName);

		assertNotNull("Check whether object tag exists", sourceTag);

		// Same check and link for the variant, so both pages in the variant pair reference the
		// target when exported.
		sourcePartType = sourceTag.getValues().iterator().next().getPartType();
		if (sourcePartType instanceof PageURLPartType) {
			((PageURLPartType) sourcePartType).setTargetPage(target);
		} else {
			fail("Type is expected to be " + PageURLPartType.class + ", but was " + sourcePartType.getClass() + " instead");
		}
		variant.save();
		t.commit(false);

		// export everything
		BuildInformation exportBuild = importExportHelper.exportData("Export the Pages", new Included(source), new Included(variant), new Included(target));

		// delete the pages
		source.delete();
		variant.delete();
		target.delete();
		// All three pages are removed in one commit, so the import has to recreate the links
		// between them from the export alone.
		t.commit(false);

		// import the pages again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);
	}

	/**
	 * Test that a reimport of an object with an object tag value does not create duplicates
	 */
	@Test
	public void testReimportingObjectTagWithNewValue() throws Exception {
		String objTagName = "myObjTag";
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		ObjectTagDefinition objProp = t.createObject(ObjectTagDefinition.class);
		objProp.setTargetType(Page.TYPE_PAGE);
		objProp.setName("My Object Tag", 1);
		ObjectTag objectTag = objProp.getObjectTag();
		// This property uses construct id 1, not PAGE_URL_CONSTRUCT; the duplicate check at the
		// end queries the value table with part id 1 for this tag.
		objectTag.setConstructId(1);
		objectTag.setEnabled(true);
		objectTag.setName("object." + objTagName);
		objectTag.setObjType(Page.TYPE_PAGE);
		objProp.save();
		t.commit(false);

		// build template
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setMlId(1);
		template.setName("Test Template");
		template.setSource("Empty template");
		template.save();
		t.commit(false);

		Page page = t.createObject(Page.class);
		page.setFolderId(importNode.getFolder().getId());
		page.setTemplateId(template.getId());

		// The page has this object tag from the definition without an explicit add; it is enabled
		// and its first value is set before the page's first save.
		ObjectTag tag = page.getObjectTags().get(objTagName);
		tag.setEnabled(true);

		Value value = tag.getValues().iterator().next();
		value.setValueText("firstvalue");
		page.save();
		t.commit(false);

		BuildInformation exportBuild = importExportHelper.exportData("Export the Page", new Included(page));
		t.commit(false);

		// Ids are copied into final ints so the anonymous SQLExecutor classes can use them; getInt
		// returns the fallback 0 if an id cannot be converted.
		final int valueId = ObjectTransformer.getInt(value.getId(), 0);
		final int tagId = ObjectTransformer.getInt(tag.getId(), 0);

		// The value row is deleted by plain SQL, outside the object layer, so the value that was
		// exported is no longer stored in the table.
		DBUtils.executeStatement("DELETE FROM value WHERE id=?", new SQLExecutor() {
			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setInt(1, valueId);
			}
		}, 3);
		t.commit(false);

		// Because the delete bypassed the object layer, the node object cache is cleared and a new
		// transaction started, so the page is read back from the database. The variable t must be
		// fetched again as the current transaction.
		testContext.getContext().clearNodeObjectCache();
		testContext.getContext().startTransaction();
		t = TransactionManager.getCurrentTransaction();

		// The page is loaded with the extra true flag for editing; its object tag again yields a
		// value, which gets "secondvalue" and is saved.
		page = t.getObject(Page.class, page.getId(), true);
		tag = page.getObjectTags().get(objTagName);
		value = tag.getValues().iterator().next();
		value.setValueText("secondvalue");
		page.save();
		t.commit(false);

		// reimport
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		// Overwrite lets the exported "firstvalue" data replace what is stored now; the query
		// below then counts value rows for part id 1 and this object tag.
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// assure that there is only one value
		DBUtils.executeStatement("SELECT COUNT(*) as number FROM value WHERE part_id=? AND objtag_id=?", new SQLExecutor() {

			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setInt(1, 1);
				stmt.setInt(2, ObjectTransformer.getInt(tagId, 0));
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					// A count of 1 passes; more than one means the import added a value next to
					// the stored one, and no row at all fails too.
					assertEquals("Found duplicate values for object tag after import!", 1, rs.getInt("number"));
				} else {
					fail("No value found for object tag after import");
				}
			}
		});
	}

	@Test
	public void testImportContentrepository() throws Exception {
		String instantName = "instantPublishing";
		String languageName = "languageInformation";
		String permissionName = "permissionInformation";

		// create contentrepositories
		Transaction t = TransactionManager.getCurrentTransaction();
		// Each CR turns on exactly one of the three flags, so flags swapped or lost on import show
		// up as a failed check.
		ContentRepository instantCR = createCR(instantName, true, false, false, "/tmp/", null);
		ContentRepository languageCR = createCR(languageName, false, true, false, "/tmp/", null);
		ContentRepository permissionCR = createCR(permissionName, false, false, true, "/tmp/", null);
		GlobalId instantCRGlobalId = instantCR.getGlobalId();
		GlobalId languageCRGlobalId = languageCR.getGlobalId();
		GlobalId permissionCRGlobalId = permissionCR.getGlobalId();

		BuildInformation exportBuild = importExportHelper.exportData("Export the CRs", new Included(instantCR), new Included(languageCR),
				new Included(permissionCR));

		instantCR.delete();
		languageCR.delete();
		permissionCR.delete();
		t.commit(false);

		// run the import
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// test for instantPublishing CR
		instantCR = t.getObject(ContentRepository.class, instantCRGlobalId);
		assertNotNull("instantPublishing ContentRepository does not exist", instantCR);
		// The expected basepath is "", not the "/tmp/" that createCR set, so the import is checked
		// to bring the CRs back without their basepath. The null attribute list means no tagmap
		// entry may have the filesystem flag.
		assertCR(instantName, true, false, false, "", null, instantCR);

		// test for languageInformation CR
		languageCR = t.getObject(ContentRepository.class, languageCRGlobalId);
		assertNotNull("languageInformation ContentRepository does not exist", languageCR);
		assertCR(languageName, false, true, false, "", null, languageCR);

		// test for permissionInformation CR
		permissionCR = t.getObject(ContentRepository.class, permissionCRGlobalId);
		assertNotNull("permissionInformation ContentRepository does not exist", permissionCR);
		assertCR(permissionName, false, false, true, "", null, permissionCR);
	}

	@Test
	public void testImportFileWithForceOnline() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node importNode = t.getObject(Node.class, 13);

		// create image with force online
		ImageFile imageWith = t.createObject(ImageFile.class);
		// Two images and two files are made, each pair once with and once without forceOnline; all
		// four are saved before a single commit.
		imageWith.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		imageWith.setName("blume_with.jpg");
		imageWith.setFolderId(importNode.getFolder().getId());
		imageWith.setForceOnline(true);
		imageWith.save();
		GlobalId imageIdWith = imageWith.getGlobalId();

		// create image without force online
		ImageFile imageWithout = t.createObject(ImageFile.class);
		imageWithout.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		imageWithout.setName("blume_without.jpg");
		imageWithout.setFolderId(importNode.getFolder().getId());
		imageWithout.setForceOnline(false);
		imageWithout.save();
		GlobalId imageIdWithout = imageWithout.getGlobalId();

		// create file with force online
		com.elbedor.contentnode.object.File fileWith = t.createObject(com.elbedor.contentnode.object.File.class);
		// Files get a fixed text body as UTF-8 bytes, while images use a picture resource.
		fileWith.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		fileWith.setName("textfile_with.txt");
		fileWith.setFolderId(importNode.getFolder().getId());
		fileWith.setForceOnline(true);
		fileWith.save();
		GlobalId fileIdWith = fileWith.getGlobalId();

		// create file without force online
		com.elbedor.contentnode.object.File fileWithout = t.createObject(com.elbedor.contentnode.object.File.class);
		fileWithout.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		fileWithout.setName("textfile_without.txt");
		fileWithout.setFolderId(importNode.getFolder().getId());
		fileWithout.setForceOnline(false);
		fileWithout.save();
		GlobalId fileIdWithout = fileWithout.getGlobalId();

		t.commit(false);

		// export everything
		BuildInformation exportBuild = importExportHelper.exportData("Export the Files", new Included(imageWith), new Included(imageWithout),
				new Included(fileWith), new Included(fileWithout));

		// delete everything
		imageWith.delete();
		// All four are deleted in one commit, so each must be recreated from the export.
		imageWithout.delete();
		fileWith.delete();
		fileWithout.delete();
		t.commit(false);

		// import the files again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// check image with
		imageWith = t.getObject(ImageFile.class, imageIdWith);
		assertNotNull("Image must have been imported", imageWith);
		// Each object is found by its own GlobalId, so the expected flag belongs to exactly the
		// object it was set on.
		assertEquals("Check force online setting", true, imageWith.isForceOnline());

		// check image without
		imageWithout = t.getObject(ImageFile.class, imageIdWithout);
		assertNotNull("Image must have been imported", imageWithout);
		assertEquals("Check force online setting", false, imageWithout.isForceOnline());

		// check file with
		fileWith = t.getObject(ImageFile.class, fileIdWith);
		assertNotNull("File must have been imported", fileWith);
		assertEquals("Check force online setting", true, fileWith.isForceOnline());

		// check file without
		fileWithout = t.getObject(ImageFile.class, fileIdWithout);
		assertNotNull("File must have been imported", fileWithout);
		assertEquals("Check force online setting", false, fileWithout.isForceOnline());
	}

	@Test
	public void testImportOfflinePages() throws Exception {
		// The two page-reference tests differ only in whether the linked pages are taken offline
		// or published before export.
		testImportReferencingPages(false);
	}

	@Test
	public void testImportPublishedPages() throws Exception {
		testImportReferencingPages(true);
	}

	@Test
	public void testEmptyNames() throws Exception {
		// test with some textual Strings empty
		testImportConstructData("emtynametag", "", "", "Karl", false, "Blah", "", "", false, "", false, false, null, null);
	}

	/**
	 * Test importing constructs with datasource part types
	 * @throws Exception
	 */
	@Test
	public void testDatasourcePartType() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node importNode = t.getObject(Node.class, 13);

		// create a construct with datasource part type (part and datasource will be created)
		int constructId = ContentNodeTestDataUtils.createConstruct(importNode, DatasourcePartType.class, "construct", "part");
		// createConstruct also creates the part and its datasource; the construct is fetched with
		// the extra true flag so its datasource can take a new entry.
		Construct construct = t.getObject(Construct.class, constructId, true);

		// get the "unnamed" datasource and add an entry
		Datasource datasource = ContentNodeTestDataUtils.getPartType(DatasourcePartType.class, construct, "part").getDatasource();
		DatasourceEntry entry = t.createObject(DatasourceEntry.class);
		// dsid 1, key and value are exactly the data checked on the imported entry.
		entry.setDsid(1);
		entry.setKey("key");
		entry.setValue("value");
		datasource.getEntries().add(entry);

		// The new entry is saved through the construct, not on its own.
		construct.save();
		t.commit(false);

		// reload everything
		construct = t.getObject(Construct.class, construct.getId());

		assertNotNull("Datasource must exist in the construct", datasource);
		// The datasource has no name; the checks after import require it to still have none.
		assertNull("Datasource must not have a name", datasource.getName());

		// export the construct with all dependencies except the datasource itself
		BuildInformation exportBuild = importExportHelper.exportData("Export the Construct", new Included(construct), new Excluded(Datasource.class));

		// delete everything
		GlobalId globalConstructId = construct.getGlobalId();
		// Global ids are taken before the delete, since afterwards both objects are gone and can
		// only be found by these ids.
		GlobalId globalDatasourceId = datasource.getGlobalId();

		construct.delete();
		t.commit(false);

		assertNull("Construct must be deleted", t.getObject(Construct.class, globalConstructId));
		// Deleting the construct is expected to remove its unnamed datasource as well.
		assertNull("Datasource must be deleted with the construct", t.getObject(Datasource.class, globalDatasourceId));

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		// Even with Datasource excluded from the export, the import is expected to recreate this
		// unnamed datasource together with the construct, as the checks below require.
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// assert imported construct
		construct = t.getObject(Construct.class, globalConstructId);
		assertNotNull("Construct must be imported", construct);

		// assert imported datasource
		datasource = t.getObject(Datasource.class, globalDatasourceId);
		assertNotNull("Datasource must be imported", datasource);
		assertNull("Imported datasource must not have a name", datasource.getName());

		List<DatasourceEntry> entries = datasource.getEntries();
		// Exactly one entry with the original dsid, key and value must come back.
		assertEquals("Check # of datasource entries", 1, entries.size());
		entry = entries.get(0);
		assertEquals("Check entry dsid", 1, entry.getDsid());
		assertEquals("Check entry key", "key", entry.getKey());
		assertEquals("Check entry value", "value", entry.getValue());
	}

	/**
	 * Test importing referencing pages
	 * @param online flag to create online pages
	 * @throws Exception
	 */
	protected void testImportReferencingPages(boolean online) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// Dependency handling of the render type is switched off for this transaction; it is
		// switched off again for the new transaction started after import.
		t.getRenderType().setHandleDependencies(false);

		Node importNode = t.getObject(Node.class, 13);

		// build template
		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setMlId(1);
		template.setName("Test Template");
		template.setSource("Empty template");
		template.save();
		t.commit(false);

		// create page1
		Page page1 = t.createObject(Page.class);
		page1.setFolderId(importNode.getFolder().getId());
		page1.setTemplateId(template.getId());

		// addContentTag returns the new tag; its generated name is kept so the same tag can be
		// found in the imported page.
		ContentTag tag1 = page1.getContent().addContentTag(PAGE_URL_CONSTRUCT);
		String tag1Name = tag1.getName();
		page1.save();
		t.commit(false);
		GlobalId globalPage1Id = page1.getGlobalId();

		// create page2
		Page page2 = t.createObject(Page.class);
		page2.setFolderId(importNode.getFolder().getId());
		page2.setTemplateId(template.getId());

		ContentTag tag2 = page2.getContent().addContentTag(PAGE_URL_CONSTRUCT);
		String tag2Name = tag2.getName();
		page2.save();
		t.commit(false);
		GlobalId globalPage2Id = page2.getGlobalId();

		// set page2 as target page of pageurl tag in page1
		PartType partType1 = page1.getContent().getContentTag(tag1Name).getValues().iterator().next().getPartType();
		// page1 links to page2 and page2 links back to page1, so the export holds a cycle that the
		// import must resolve in either order.
		if (partType1 instanceof PageURLPartType) {
			((PageURLPartType) partType1).setTargetPage(page2);
		} else {
			fail("Incorrect parttype found: " + partType1);
		}
		page1.save();
		// Publishing or taking offline happens after save and before the commit; the checks after
		// the second page confirm the online state before export.
		if (online) {
			page1.publish();
		} else {
			page1.takeOffline();
		}
		t.commit(false);

		// set page1 as target page of pageurl tag in page2
		PartType partType2 = page2.getContent().getContentTag(tag2Name).getValues().iterator().next().getPartType();
		if (partType2 instanceof PageURLPartType) {
			((PageURLPartType) partType2).setTargetPage(page1);
		} else {
			fail("Incorrect parttype found: " + partType2);
		}
		page2.save();
		if (online) {
			page2.publish();
		} else {
			page2.takeOffline();
		}
		t.commit(false);

		if (online) {
			assertThat(page1).isOnline();
			assertThat(page2).isOnline();
		} else {
			assertThat(page1).isOffline();
			assertThat(page2).isOffline();
		}

		BuildInformation exportBuild = importExportHelper.exportData("Export the Pages", new Included(page1), new Included(page2));

		// delete the pages
		page1.delete();
		page2.delete();
		// Both pages are deleted in one commit, so neither link target exists when the import
		// starts.
		t.commit(false);

		// import the data
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// start a new transaction
		testContext.getContext().startTransaction();
		// A new transaction reads the imported pages instead of objects held in the old one; the
		// render type belongs to the transaction, so its setting is made again.
		t = TransactionManager.getCurrentTransaction();
		t.getRenderType().setHandleDependencies(false);
		page1 = t.getObject(Page.class, globalPage1Id);
		assertNotNull("Page1 with ID " + globalPage1Id + " not found after import", page1);

		page2 = t.getObject(Page.class, globalPage2Id);
		assertNotNull("Page2 with ID " + globalPage2Id + " not found after import", page2);

		// check online state of pages
		if (online) {
			// The online or offline state set before export must survive the round trip.
			assertThat(page1).isOnline();
			assertThat(page2).isOnline();
		} else {
			assertThat(page1).isOffline();
			assertThat(page2).isOffline();
		}

		// check pages referenced in page1->page2 link
		partType1 = page1.getContentTag(tag1Name).getValues().iterator().next().getPartType();
		// Targets are compared with the imported objects, so each tag must point at the imported
		// counterpart page.
		if (partType1 instanceof PageURLPartType) {
			assertEquals("Check page referenced from page1", page2, ((PageURLPartType) partType1).getTargetPage());
		} else {
			fail("Incorrect parttype found: " + partType1);
		}

		// check pages referenced in page2->page1 link
		partType2 = page2.getContentTag(tag2Name).getValues().iterator().next().getPartType();
		if (partType2 instanceof PageURLPartType) {
			assertEquals("Check page referenced from page2", page1, ((PageURLPartType) partType2).getTargetPage());
		} else {
			fail("Incorrect parttype found: " + partType2);
		}
	}

	/**
	 * Short form that turns name into "name (de)" and "name (en)" and runs the full form without a
	 * creator or asserter.
	 */
	protected void testImportConstructData(String keyword, String name, String iconName, boolean autoEnable, String description,
			String hopEditHook, String liveEditorTagName, boolean newEditor, String externalEditorUrl, boolean mayBeSubTag, boolean mayContainSubTags)
			throws Exception {
		testImportConstructData(keyword, name + " (de)", name + " (en)", iconName, autoEnable, description, hopEditHook, liveEditorTagName, newEditor,
				externalEditorUrl, mayBeSubTag, mayContainSubTags, null, null);
	}

	/**
	 * Builds a construct with the given settings on importNode, lets constructCreator change it,
	 * then saves, exports, deletes and imports it with ignore. It checks the result with
	 * assertConstruct and finally runs constructAsserter. A third-language name is also set, but
	 * nothing checks it.
	 */
	protected void testImportConstructData(String keyword, String nameDe, String nameEn, String iconName, boolean autoEnable, String description,
			String hopEditHook, String liveEditorTagName, boolean newEditor, String externalEditorUrl, boolean mayBeSubTag, boolean mayContainSubTags,
			Consumer<Construct> constructCreator, Consumer<Construct> constructAsserter) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// Create a construct
		Node importNode = t.getObject(Node.class, 13);
		Construct construct = t.createObject(Construct.class);
		construct.setKeyword(keyword);
		construct.setName(nameDe, 1);
		construct.setName(nameEn, 2);
		construct.setName("third language", 3);
		construct.setIconName(iconName);
		construct.setAutoEnable(autoEnable);
		// Descriptions are only set when non-empty, and assertConstruct then expects "" in both
		// languages, so an empty description covers the case of no description.
		if (!StringUtils.isEmpty(description)) {
			construct.setDescription(description + " (de)", 1);
			construct.setDescription(description + " (en)", 2);
		}
		construct.setHopeditHook(hopEditHook);
		construct.setNewEditor(newEditor);
		construct.setLiveEditorTagName(liveEditorTagName);
		construct.setExternalEditorUrl(externalEditorUrl);
		construct.setMayBeSubtag(mayBeSubTag);
		construct.setMayContainSubtags(mayContainSubTags);

		construct.getNodes().add(importNode);

		// modify construct by consumer, if given
		if (constructCreator != null) {
			// The creator runs after all settings and the node assignment but before save, so
			// parts it adds are saved and exported with the construct.
			constructCreator.accept(construct);
		}

		construct.save();
		t.commit(false);

		BuildInformation exportBuild = importExportHelper.exportData("Export the Construct", new Included(construct));
		// The GlobalId is the key for finding the construct once it has been deleted and
		// re-imported.
		GlobalId globalConstructId = construct.getGlobalId();

		// delete everything
		construct.delete();
		t.commit(false);

		// The construct must be gone before import, or the ignore behavior could leave the old
		// object in place and the checks would not test the import.
		assertNull("Construct must be deleted", t.getObject(Construct.class, globalConstructId));

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// assert imported construct
		construct = t.getObject(Construct.class, globalConstructId);
		assertConstruct(keyword, nameDe, nameEn, iconName, autoEnable, description, hopEditHook, liveEditorTagName, newEditor, externalEditorUrl,
				mayBeSubTag, mayContainSubTags, construct, importNode);

		// assert construct by consumer, if given
		if (constructAsserter != null) {
			// The asserter receives the imported construct after assertConstruct has checked the
			// common settings.
			constructAsserter.accept(construct);
		}
	}

	/**
	 * Short form of assertConstruct that appends " (de)" and " (en)" to name, matching the short
	 * form of testImportConstructData.
	 */
	protected void assertConstruct(String keyword, String name, String iconName, boolean autoEnable, String description,
			String hopEditHook, String liveEditorTagName, boolean newEditor, String externalEditorUrl, boolean mayBeSubTag, boolean mayContainSubTags,
			Construct construct, Node... nodes) throws Exception {
		assertConstruct(keyword, name + " (de)", name + " (en)", iconName, autoEnable, description, hopEditHook, liveEditorTagName, newEditor, externalEditorUrl,
				mayBeSubTag, mayContainSubTags, construct, nodes);
	}

	/**
	 * Checks keyword, both language names and descriptions, icon, flags, editor settings and node
	 * assignment. It switches the language id with ContentNodeHelper.setLanguageId to 1 and then
	 * 2, and leaves it at 2 when done.
	 */
	protected void assertConstruct(String keyword, String nameDe, String nameEn, String iconName, boolean autoEnable, String description,
			String hopEditHook, String liveEditorTagName, boolean newEditor, String externalEditorUrl, boolean mayBeSubTag, boolean mayContainSubTags,
			Construct construct, Node... nodes) throws Exception {
		assertNotNull("Construct must be imported", construct);

		assertEquals("Check the construct's keyword", keyword, construct.getKeyword());
		ContentNodeHelper.setLanguageId(1);
		// getName() is read as text for the current language id, which is why the id is switched
		// before each pair of name and description checks.
		assertEquals("Check the name", nameDe, construct.getName().toString());
		if (!StringUtils.isEmpty(description)) {
			assertEquals("Check the description", description + " (de)", construct.getDescription().toString());
		} else {
			assertEquals("Check the description", "", construct.getDescription().toString());
		}
		ContentNodeHelper.setLanguageId(2);
		assertEquals("Check the name", nameEn, construct.getName().toString());
		if (!StringUtils.isEmpty(description)) {
			assertEquals("Check the description", description + " (en)", construct.getDescription().toString());
		} else {
			assertEquals("Check the description", "", construct.getDescription().toString());
		}
		assertEquals("Check the icon", iconName, construct.getIconName());
		assertEquals("Check autoenable", autoEnable, construct.isAutoEnable());
		assertEquals("Check the hopedithook", hopEditHook, construct.getHopeditHook());
		assertEquals("Check the live editor tagname", liveEditorTagName, construct.getLiveEditorTagName());
		assertEquals("Check new editor flag", newEditor, construct.isNewEditor());
		assertEquals("Check external editor URL", externalEditorUrl, construct.getExternalEditorUrl());
		assertEquals("Check 'may be subtag'", mayBeSubTag, construct.mayBeSubtag());
		assertEquals("Check 'may contain subtags'", mayContainSubTags, construct.mayContainSubtags());

		List<Node> assignedNodes = construct.getNodes();

		// Sizes must match and each expected node must be contained; with no duplicates in nodes
		// the assignment equals the given nodes, and order is not checked.
		assertEquals("Check # of assigned nodes", nodes.length, assignedNodes.size());
		for (Node node : nodes) {
			assertTrue("Check whether assigned to expected node", assignedNodes.contains(node));
		}
	}

	/**
	 * Checks one part's keyname, hidden flag, editable value and part type id, then its names in
	 * language 1 and 2; like assertConstruct it leaves the language id at 2.
	 */
	protected void assertPart(String keyname, boolean hidden, int editable, int partTypeId, String germanName, String englishName, Part part)
			throws Exception {
		assertEquals("Check the keyname", keyname, part.getKeyname());
		assertEquals("Check hidden", hidden, part.isHidden());
		assertEquals("Check editable", editable, part.getEditable());
		assertEquals("Check parttype id", partTypeId, part.getPartTypeId());
		ContentNodeHelper.setLanguageId(1);
		assertEquals("Check english name", germanName, part.getName().toString());
		ContentNodeHelper.setLanguageId(2);
		assertEquals("Check english name", englishName, part.getName().toString());
	}

	/**
	 * Create a contentrepository
	 * @param name name of the cr
	 * @param instantPublishing instant publishing flag
	 * @param languageInformation language information flag
	 * @param permissionInformation permission information flag
	 * @param basepath basepath
	 * @param filesystemAttributes names of the tagmap entries that get the filesystem flag
	 * @return the created contentrepository
	 * @throws Exception
	 */
	protected ContentRepository createCR(String name, boolean instantPublishing, boolean languageInformation, boolean permissionInformation,
			String basepath, List<String> filesystemAttributes) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// The CR is saved and committed once with its flags and basepath before its tagmap entries
		// are read.
		ContentRepository contentRepository = t.createObject(ContentRepository.class);
		contentRepository.setName(name);
		contentRepository.setInstantPublishing(instantPublishing);
		contentRepository.setLanguageInformation(languageInformation);
		contentRepository.setPermissionInformation(permissionInformation);
		contentRepository.setBasepath(basepath);
		contentRepository.save();
		t.commit(false);

		// When filesystemAttributes has entries, every tagmap entry whose map name is listed gets
		// the filesystem flag; the CR is then saved and committed a second time.
		if (!ObjectTransformer.isEmpty(filesystemAttributes)) {
			List<TagmapEntry> tagmapEntries = contentRepository.getEntries();

			for (TagmapEntry tagmapEntry : tagmapEntries) {
				if (filesystemAttributes.contains(tagmapEntry.getMapname())) {
					tagmapEntry.setFilesystem(true);
				}
			}
		}

		contentRepository.save();
		t.commit(false);

		return contentRepository;
	}

	/**
	 * Assert the data of the contentrepository
	 * @param name name of the CR
	 * @param instantPublishing
	 * @param languageInformation
	 * @param permissionInformation
	 * @param basepath
	 * @param filesystemAttributes
	 * @param contentRepository
	 * @throws Exception
	 */
	protected void assertCR(String name, boolean instantPublishing, boolean languageInformation, boolean permissionInformation, String basepath,
			List<String> filesystemAttributes, ContentRepository contentRepository) throws Exception {
		assertEquals("Check contentrepository name", name, contentRepository.getName());
		assertEquals("Check instantPublishing", instantPublishing, contentRepository.isInstantPublishing());
		assertEquals("Check languageInformation", languageInformation, contentRepository.isLanguageInformation());
		assertEquals("Check permissionInforamtion", permissionInformation, contentRepository.isPermissionInformation());
		assertEquals("Check basepath", basepath, contentRepository.getBasepath());

		List<TagmapEntry> tagmapEntries = contentRepository.getEntries();

		// Three cases per entry: with no attributes no entry may have the flag; otherwise listed
		// names must have it and all others must not.
		for (TagmapEntry tagmapEntry : tagmapEntries) {
			if (ObjectTransformer.isEmpty(filesystemAttributes)) {
				assertFalse("Entry " + tagmapEntry.getMapname() + " must not have the filesystem flag set", tagmapEntry.isFilesystem());
			} else if (filesystemAttributes.contains(tagmapEntry.getMapname())) {
				assertTrue("Entry " + tagmapEntry.getMapname() + " must have the filesystem flag set", tagmapEntry.isFilesystem());
			} else {
				assertFalse("Entry " + tagmapEntry.getMapname() + " must not have the filesystem flag set", tagmapEntry.isFilesystem());
			}
		}

	}

	/**
	 * Creates an unsaved part with the same name in languages 1 and 2 and as keyname, editable 1,
	 * and appends it to the construct's part list; it is stored when the construct is saved.
	 */
	private Part createPart(String name, int order, int typeid, Construct construct) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Part part = t.createObject(Part.class);
		part.setName(name, 1);
		part.setName(name, 2);
		part.setKeyname(name);
		part.setPartOrder(order);
		part.setPartTypeId(typeid);
		part.setEditable(1);
		construct.getParts().add(part);
		return part;
	}

	/**
	 * Builds an unsaved value for the part with the given text and reference;
	 * testChangeConstructId uses it as a required part's default value.
	 */
	private Value createValue(Part part, String text, int ref) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Value value = t.createObject(Value.class);
		value.setPart(part);
		value.setValueText(text);
		value.setValueRef(ref);
		return value;
	}

	@Test
	public void testChangeConstructId() throws Exception {
		// Two constructs c1 and c2 share part keynames. The exported template's tag1 uses c2, then
		// tag1 is switched to c1 and a page is built on it. Importing the template with overwrite
		// must move the page's content tag back to c2 and carry over values whose keynames match.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);

		node.setHostname("host");
		node.setPublishDir("/");

		Folder rootFolder = t.createObject(Folder.class);

		rootFolder.setName("testnode");
		rootFolder.setPublishDir("/");
		node.setFolder(rootFolder);
		// Node and root folder are saved but not committed; the export below runs before the first
		// commit of this test.
		node.save();

		Construct c1 = t.createObject(Construct.class);

		c1.setName("co1", 1);
		c1.setName("co1", 2);
		c1.setKeyword("co1");
		c1.setIconName("blah");

		c1.getNodes().add(node);

		// parts with keyname only
		createPart("part1", 1, 1, c1);
		// Part type ids per keyname: part1 is 1 in c1 and 2 in c2, part2 is 25 in both, part3 is
		// 15 in c1 and 10 in c2, and part4 is 1 in both.
		createPart("part2", 2, 25, c1);
		createPart("part3", 3, 15, c1);

		Part p1_4 = createPart("part4", 4, 1, c1);
		
		// part4 is required and gets a default value; the page's content tag later shows this
		// default text.
		p1_4.setRequired(true);

		// add default part value for required part
		Value defaultval = createValue(p1_4, "Default value 1", 0);

		p1_4.setDefaultValue(defaultval);
		c1.save();

		Construct c2 = t.createObject(Construct.class);

		c2.setName("co2", 1);
		c2.setName("co2", 2);
		c2.setKeyword("co2");
		c2.setIconName("blah");

		c2.getNodes().add(node);
		c2.setAutoEnable(true);
		// parts with keyname only
		createPart("part1", 1, 2, c2);

		createPart("part2", 2, 25, c2);
		createPart("part3", 3, 10, c2);

		Part p2_4 = createPart("part4", 4, 1, c2);

		// add default part value for required part
		p2_4.setRequired(true);
		Value defaultval2 = createValue(p2_4, "Default value 2", 0);

		p2_4.setDefaultValue(defaultval2);
		c2.save();

		Template tpl = t.createObject(Template.class);

		// The template source references tag1; at export time tag1 is mandatory and public and
		// uses c2.
		tpl.setSource("<node tag1>");
		TemplateTag tt1 = t.createObject(TemplateTag.class);

		tt1.setConstructId(c2.getId());
		tt1.setName("tag1");
		tt1.setMandatory(true);
		tt1.setPublic(true);
		tpl.getTemplateTags().put("tag1", tt1);
		tpl.setFolderId(rootFolder.getId());
		tpl.setName("Template");
		tpl.save();

		// export everything
		BuildInformation theExport = importExportHelper.exportData("templateExport" + new Date().toString(), new Included(tpl), new Excluded(Folder.class),
				new Excluded(Construct.class));

		// Folders and constructs are excluded from the export just made; the template is now
		// loaded for editing while its tag1 still uses c2.
		tpl = t.getObject(Template.class, tpl.getId(), true);
		// A new tag1 on c1 replaces the template's tag under the same key, with a text in part1
		// and the root folder id as reference in part2.
		TemplateTag tt2 = t.createObject(TemplateTag.class);

		tt2.setConstructId(c1.getId());
		tt2.setName("tag1");
		tt2.setMandatory(true);
		tt2.setPublic(true);
		tt2.getValues().get("part1").setValueText("wert1");
		// getInt falls back to -1 if the folder id cannot be converted; the same conversion is
		// used for the expected value after import.
		tt2.getValues().get("part2").setValueRef(ObjectTransformer.getInt(rootFolder.getId(), -1));
		tpl.getTemplateTags().put("tag1", tt2);
		tpl.save();
		t.commit(false);

		tpl = t.getObject(Template.class, tpl.getId(), true);
		Page page = t.createObject(Page.class);

		page.setTemplateId(tpl.getId());
		page.setFolderId(rootFolder.getId());

		// The page's content tag tag1 comes from the template, which now uses c1; its values are
		// filled in before the page's first save.
		ContentTag ct = page.getContent().getContentTag("tag1");

		// The enabled value is set to 3 here; after import it is expected to read 1.
		ct.setEnabled(3);
		ct.getValues().get("part1").setValueText("text1");
		ct.getValues().get("part2").setValueRef(ObjectTransformer.getInt(rootFolder.getId(), -1));

		page.save();
		t.commit(false);
		page = t.getObject(Page.class, page.getId());
		// part4 was never set on the page, so c1's default text there shows the tag was built from
		// c1.
		assertEquals("Default value must there", "Default value 1", ct.getValues().get("part4").getValueText());
		assertEquals("Tagtype of Contenttag must be changed", c1.getId(), ct.getConstruct().getId());

		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, theExport.getFilename()));
		// Overwrite lets the exported template, with tag1 on c2, replace the current one; the
		// page's content tag is expected to follow it to c2.
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		page = t.getObject(Page.class, page.getId());
		ct = (ContentTag) page.getTag("tag1");
		assertEquals("Tagtype of Contenttag must be changed", c2.getId(), ct.getConstruct().getId());
		// part1 keeps its text although its part type id changes from 1 to 2. part2 keeps its
		// reference, since both sides use type 25. part4 now shows c2's default text instead of
		// c1's.
		assertEquals("Compatible text parttypes must be assigned", "text1", ct.getValues().get("part1").getValueText());
		assertEquals("Equal types must be assigned", ObjectTransformer.getInt(rootFolder.getId(), -1), ct.getValues().get("part2").getValueRef());
		assertEquals("Default values must be converted", "Default value 2", ct.getValues().get("part4").getValueText());
		assertEquals("Enabled must be set", 1, ct.getEnabledValue());

	}

	@Test
	public void testImportConstructAsCopy() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a test node
		Node testNode = ContentNodeTestDataUtils.createNode("test", "Test Node", ContentNodeTestDataUtils.PublishTarget.NONE);

		// create a construct with two parts in it
		Construct construct = t.createObject(Construct.class);
		// The construct is assigned only to the new test node, so the node's construct count shows
		// whether the copy import added a second construct.
		construct.setAutoEnable(true);
		construct.setIconName("icon");
		construct.setKeyword("construct");
		construct.setName("Construct", 1);
		construct.getNodes().add(testNode);
		Part partOne = t.createObject(Part.class);
		partOne.setEditable(1);
		partOne.setHidden(false);
		partOne.setKeyname("one");
		partOne.setName("one", 1);
		partOne.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(HTMLPartType.class));
		// Each part gets its own default Value, so each has a GlobalId; these ids are collected
		// below to check that the copy gets new ones.
		partOne.setDefaultValue(t.createObject(Value.class));
		construct.getParts().add(partOne);
		Part partTwo = t.createObject(Part.class);
		partTwo.setEditable(1);
		partTwo.setHidden(false);
		partTwo.setKeyname("two");
		partTwo.setName("two", 1);
		partTwo.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(HTMLPartType.class));
		partTwo.setDefaultValue(t.createObject(Value.class));
		construct.getParts().add(partTwo);
		construct.save();
		t.commit(false);

		// check that the construct is inserted and referenced by the node
		testNode = t.getObject(Node.class, testNode.getId());
		// One construct now; after the copy import the same node must list two.
		assertEquals("Check # of constructs", 1, testNode.getConstructs().size());

		// create a template using this construct
		Template template = t.createObject(Template.class);
		template.setFolderId(testNode.getFolder().getId());
		template.setMlId(1);
		template.setName("Template");
		template.setSource("");

		TemplateTag templateTag = t.createObject(TemplateTag.class);
		templateTag.setConstructId(construct.getId());
		templateTag.setEnabled(true);
		templateTag.setName("testtag");

		template.getTemplateTags().put(templateTag.getName(), templateTag);
		template.save();
		t.commit(false);

		// collect global ids of the construct, all parts and their default values
		Set<GlobalId> originalGlobalIds = new HashSet<>();
		// The set holds the construct, both parts and both default values, five GlobalIds in all.
		originalGlobalIds.add(construct.getGlobalId());
		for (Part part : construct.getParts()) {
			originalGlobalIds.add(part.getGlobalId());
			originalGlobalIds.add(part.getDefaultValue().getGlobalId());
		}
		GlobalId templateGlobalId = template.getGlobalId();

		// export the construct and the template
		BuildInformation theExport = importExportHelper.exportData("construct" + new Date().toString(), new Included(construct), new Included(template));

		// remove the second part from the construct
		construct = t.getObject(Construct.class, construct.getId(), true);
		// Removing the second part changes the construct after export, which makes the next import
		// report it as modified.
		construct.getParts().remove(1);
		construct.save();
		t.commit(false);

		// delete the template
		template = t.getObject(Template.class, template.getId());
		// The template is deleted so it comes only from the export, and the check at the end can
		// see which construct its tag points to.
		template.delete();
		t.commit(false);

		// First import must report a conflict for the modified construct
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, theExport.getFilename()));
		// This run passes -1 and true with overwrite; the test then requires a "modified" conflict
		// for the construct before any copy is made.
		Import theImport = new Import(info.getId(), -1, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);
        importExportHelper.assertExpectedConflicts(theImport.getImportId(), new ContentNodeImportExportHelper.Conflict("modified", construct.getGlobalId()));

		// now import the construct as new copy
		theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.copy, new CNWorkPhase(null, "rootimport", "Importing"));
		// The second run on the same import id uses copy with false, so the construct is created
		// again as a second construct beside the modified one.
		theImport.invoke();
		t.commit(false);

		// check that the construct is imported twice
		testNode = t.getObject(Node.class, testNode.getId());
		List<Construct> constructs = testNode.getConstructs();
		assertEquals("Check # of constructs", 2, constructs.size());
		Construct importedConstruct = null;
		// The copy is the assigned construct that is not equal to the local one; with the expected
		// count of two there is exactly one such construct.
		for (Construct c : constructs) {
			if (!c.equals(construct)) {
				importedConstruct = c;
			}
		}
		assertNotNull("Imported construct not found", importedConstruct);

		// all imported objects must have new global ids
		assertFalse("Imported construct " + importedConstruct + " does not have a new global ID",
				originalGlobalIds.contains(importedConstruct.getGlobalId()));
		// Parts and default values of the copy must also have ids that are not in the original
		// set.
		for (Part part : importedConstruct.getParts()) {
			assertFalse(part + " does not have a new global ID", originalGlobalIds.contains(part.getGlobalId()));
			assertFalse(part.getDefaultValue() + " does not have a new global ID", originalGlobalIds.contains(part.getDefaultValue().getGlobalId()));
		}

		// check whether the template has been imported and references the new construct
		template = t.getObject(Template.class, templateGlobalId);
		assertNotNull("Template should have been imported", template);
		templateTag = template.getTemplateTag("testtag");
		assertNotNull("Testtag in the template does not exist", templateTag);
		// The re-imported template's tag must point to the copy, not to the construct it
		// referenced at export.
		assertEquals("Check construct of imported testtag", importedConstruct, templateTag.getConstruct());
	}

	@Test
	public void testConflictAfterImportConstructAsCopy() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a test node
		Node testNode = ContentNodeTestDataUtils.createNode("testnode", "Test Node", ContentNodeTestDataUtils.PublishTarget.NONE);

		// create a construct
		Construct construct = t.getObject(Construct.class, ContentNodeTestDataUtils.createConstruct(testNode, HTMLPartType.class, "construct", "part"));

		// export this construct
		BuildInformation firstExport = importExportHelper.addNewExport("construct" + new Date().toString(), "", new Included(construct));

		// The export is run by hand here: addNewExport registers the build, Export.invoke writes
		// it, and BuildInformation is then reloaded by id to get the file name and bundle.
		Export export = new Export(firstExport.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		firstExport = new BuildInformation(firstExport.getId());

		// export an update of the construct
		BuildInformation secondExport = importExportHelper.addUpdateExport(firstExport.getBundle(), new Included(construct));
		// addUpdateExport ties the second build to the first build's bundle; it is then written
		// the same way and reloaded.
		export = new Export(secondExport.getId(), false, "host", new CNWorkPhase(null, "export", "Exporting"));
		export.invoke();
		t.commit(false);

		secondExport = new BuildInformation(secondExport.getId());

		// import the construct again, which must report a conflict
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, firstExport.getFilename()));
		// Importing the first build while the construct still exists locally must report it as
		// modified.
		Import theImport = new Import(info.getId(), -1, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		importExportHelper.assertExpectedConflicts(theImport.getImportId(), new ContentNodeImportExportHelper.Conflict("modified", construct.getGlobalId()));

		// import using the copy flag
		theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.copy, new CNWorkPhase(null, "rootimport", "Importing"));
		// The copy run on the same import id creates a second construct before the update import.
		theImport.invoke();
		t.commit(false);

		// import the update, which should cause a conflict
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, new File(importExportHelper.outputPath, secondExport.getFilename()));
		// The update build is imported as an update of the first import; even with the copy made
		// before, a "modified" conflict for the original global id is still expected.
		Import theUpdateImport = new Import(updateInfo.getId(), -1, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theUpdateImport.invoke();
		t.commit(false);

		importExportHelper.assertExpectedConflicts(theUpdateImport.getImportId(), new ContentNodeImportExportHelper.Conflict("modified", construct.getGlobalId()));
	}

	/**
	 * Test importing folders and sub folders if all folders have already been imported, but on different nodes.
	 */
	@Test
	public void testReplaceExistingFolderDifferentNode() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = ContentNodeTestDataUtils.createNode("testReplaceExistingFolderDifferentNodeId", "host", "/Content.Node", null, false, true);
		Node node2 = ContentNodeTestDataUtils.createNode("testReplaceExistingFolderDifferentNodeId 2", "host", "/Content.Node", null, false, true);
		// Node ids are read through the root folders and kept to compare folder placement before
		// and after import.
		Object nodeId = node.getFolder().getNode().getId();
		Object node2Id = node2.getFolder().getNode().getId();
		Folder folder = t.createObject(Folder.class);
		folder.setName("folder");
		folder.setPublishDir("/");
		folder.setMotherId(node.getFolder().getId());
		folder.save();
		Folder subFolder = t.createObject(Folder.class);
		subFolder.setName("subfolder");
		subFolder.setPublishDir("/");
		subFolder.setMotherId(folder.getId());
		subFolder.save();
		t.commit(false);

		// export the folders
		BuildInformation exportBuild = importExportHelper.exportData("Export the node and its sub folders", new Included(node.getFolder()),
				new Included(folder), new Included(subFolder));

		t.commit(false);

		// change the mother
		folder.setMotherId(node2.getFolder().getId());
		// folder is moved under node2's root, and subfolder ends with folder as its mother, so
		// both now lie on node2.
		folder.save();
		subFolder.setMotherId(node2.getFolder().getId());
		subFolder.setMotherId(folder.getId());
		subFolder.save();

		// now also create a sub sub folder, which will also be moved on import
		Folder subSubFolder = t.createObject(Folder.class);
		// subsubfolder was never exported; as a child of subfolder it is expected to move back to
		// node 1 along with it.
		subSubFolder.setName("subsubfolder");
		subSubFolder.setPublishDir("/");
		subSubFolder.setMotherId(subFolder.getId());
		subSubFolder.save();
		t.commit(false);

		// assert that folder and subfolder reside on node2
		assertEquals("Node ID of folder must match node ID of node 2", node2Id, folder.getNode().getId());
		assertEquals("Node ID of sub folder must match node ID of node 2", node2Id, subFolder.getNode().getId());

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		// Overwrite is used because all three exported folders still exist, now on node2; the
		// import must restore their exported mothers.
		Import theImport = new Import(info.getId(), PAGE_URL_CONSTRUCT, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		t.commit(false);

		// assert that folder, subfolder and subsubfolder reside on node1 again
		folder = t.getObject(Folder.class, folder.getId());
		// Folders are reloaded by local id after import so their node reflects the stored
		// placement.
		subFolder = t.getObject(Folder.class, subFolder.getId());
		subSubFolder = t.getObject(Folder.class, subSubFolder.getId());
		assertEquals("Node ID of folder must match node ID of node 1", nodeId, folder.getNode().getId());
		assertEquals("Node ID of sub folder must match node ID of node 1", nodeId, subFolder.getNode().getId());
		assertEquals("Node ID of sub-sub folder must match node ID of node 1", nodeId, subSubFolder.getNode().getId());
	}

	/**
	 * Tests exporting/importing a single language
	 * @throws Exception
	 */
	@Test
	public void testImportLanguage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a language
		ContentLanguage lang = Creator.createLanguage("Java", "jv");
		GlobalId globalLangId = lang.getGlobalId();

		// create a node using this language
		Node node = Creator.createNode("Node", "node", "/", "/", Arrays.asList(lang));

		// export just the language
		BuildInformation exportBuild = importExportHelper.exportData("Export language", new Included(lang));

		// remove the language
		t.commit(false);
		// Deleting the language removes it from the node, as the check below confirms.
		lang.delete();
		t.commit(false);
		assertNull("Language must have been deleted", t.getObject(ContentLanguage.class, globalLangId));
		node = t.getObject(Node.class, node.getId());
		assertTrue("Node must not have languages assigned", node.getLanguages().isEmpty());

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		// Importing the language alone recreates it, but is expected not to assign it to the node
		// again.
		Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// assert that the language was imported, but is not assigned to the node
		assertNotNull("Language must have been imported", t.getObject(ContentLanguage.class, globalLangId));
		node = t.getObject(Node.class, node.getId());
		assertTrue("Node must not have languages assigned", node.getLanguages().isEmpty());
	}

	/**
	 * Tests exporting/importing a node with language
	 * @throws Exception
	 */
	@Test
	public void testImportNodeWithLanguage() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a language
		ContentLanguage lang = Creator.createLanguage("Java", "jv");
		GlobalId globalLangId = lang.getGlobalId();

		// create a node using this language
		Node node = Creator.createNode("Node", "node", "/", "/", Arrays.asList(lang));
		GlobalId globalNodeId = node.getGlobalId();

		// export just the node (including the language)
		BuildInformation exportBuild = importExportHelper.exportData("Export node", new Included(node.getFolder()));

		// remove everything
		t.commit(false);
		// Both node and language are deleted, so both must come from the export.
		node.delete();
		lang.delete();
		t.commit(false);
		assertNull("The node must have been deleted", t.getObject(Node.class, globalNodeId));
		assertNull("The language must have been deleted", t.getObject(ContentLanguage.class, globalLangId));

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// assert that both node and language were imported and the language is assigned to the node
		node = t.getObject(Node.class, globalNodeId);
		assertNotNull("Node must have been imported", node);
		lang = t.getObject(ContentLanguage.class, globalLangId);
		assertNotNull("Language must have been imported", lang);
		// The imported node must reference the imported language, restoring the assignment from
		// the export.
		assertTrue("Language must be assigned to the node", node.getLanguages().contains(lang));
	}

	/**
	 * Tests exporting a node with language, but excluding the language
	 * @throws Exception
	 */
	@Test
	public void testImportNodeWithLanguageExcluded() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a language
		ContentLanguage lang = Creator.createLanguage("Java", "jv");

		// create a node using this language
		Node node = Creator.createNode("Node", "node", "/", "/", Arrays.asList(lang));
		GlobalId globalNodeId = node.getGlobalId();

		// export just the node (excluding the language)
		BuildInformation exportBuild = importExportHelper.exportData("Export node without language", new Included(node.getFolder()), new Excluded(lang));

		// remove the node
		t.commit(false);
		// Only the node is deleted; the excluded language stays in the system, and the import is
		// expected to assign that existing language to the node again.
		node.delete();
		t.commit(false);
		assertNull("The node must have been deleted", t.getObject(Node.class, globalNodeId));

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// assert that the node was imported and the language is assigned to the node
		node = t.getObject(Node.class, globalNodeId);
		assertNotNull("Node must have been imported", node);
		assertTrue("Language must be assigned to the node", node.getLanguages().contains(lang));
	}

	/**
	 * Tests exporting a node with different languages
	 * @throws Exception
	 */
	@Test
	public void testImportNodeWithDifferentLanguages() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create some languages
		ContentLanguage firstLang = Creator.createLanguage("First", "lang1");
		ContentLanguage secondLang = Creator.createLanguage("Second", "lang2");
		ContentLanguage thirdLang = Creator.createLanguage("Third", "lang3");
		ContentLanguage fourthLang = Creator.createLanguage("Fourth", "lang4");

		// create a node with languages
		Node node = Creator.createNode("Node", "node", "/", "/", Arrays.asList(firstLang, secondLang));

		// export
		BuildInformation exportBuild = importExportHelper.exportData("Export node with languages", new Included(node.getFolder()));

		// change languages and import again
		t.commit(false);
		// The node is loaded for editing; secondLang is removed, and thirdLang and fourthLang are
		// put at the front of its list.
		node = t.getObject(Node.class, node.getId(), true);
		List<ContentLanguage> nodeLangs = node.getLanguages();
		nodeLangs.remove(secondLang);
		nodeLangs.addAll(0, Arrays.asList(thirdLang, fourthLang));
		node.save();
		t.commit(false);
		node = t.getObject(Node.class, node.getId());
		// Expected order after the change: third, fourth, first.
		assertEquals("Check assigned languages", Arrays.asList(thirdLang, fourthLang, firstLang), node.getLanguages());

		// import again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
		Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		// assert correct languages
		node = t.getObject(Node.class, node.getId());
		// After overwrite the exported languages come first in their exported order, first then
		// second, followed by the two added after export in their current order.
		assertEquals("Check assigned languages", Arrays.asList(firstLang, secondLang, thirdLang, fourthLang), node.getLanguages());
	}
}
