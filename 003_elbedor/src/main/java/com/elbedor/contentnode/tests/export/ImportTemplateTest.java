/*
 * Tests how templates behave when an export is imported and later updated. A user in a fixed group
 * is created once, and each test gets a fresh import/export helper bound to the shared database
 * context. The removal tests work in a fixed order. They export a folder with a template, delete
 * the template, build an update export on the same bundle holding only the folder, and import the
 * original. They then run a test update that checks conflicts and a real update. The template is
 * removed unless a page, even one in the wastebin, still uses it. The update tests export a
 * template, change it, import the export as the test user, and check that the exported value is
 * back with that user as editor.
 */
package com.elbedor.contentnode.tests.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.Operator;
import com.elbedor.contentnode.etc.Supplier;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.parttype.ShortTextPartType;
import com.elbedor.contentnode.tests.assertj.GCNAssertions;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

@GCNFeature(set = { Feature.WASTEBIN})
public class ImportTemplateTest {
	// Id of the group loaded in setupOnce; the test user is made a member of it.
	public static final int NODE_GROUP_ID = 2;

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Used as the transaction user for imports, so the tests can assert that the imported template
	// names this user as its editor.
	private static SystemUser testUser;

	// Built anew before each test from the shared context.
	public ContentNodeImportExportHelper importExportHelper;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		UserGroup nodeGroup = Trx.supply(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			return t.getObject(UserGroup.class, NODE_GROUP_ID);
		});

		// The user is created in its own call to Trx.supply and gets only the group loaded above.
		testUser = Trx.supply(() -> Creator.createUser(
			"test",
			"test",
			"Tester",
			"Tester",
			"",
			Arrays.asList(nodeGroup)
		));
	}

	@Before
	public void setup() throws NodeException {
		importExportHelper = new ContentNodeImportExportHelper(testContext);
	}

	/**
	 * Test that an unused template on the image will be deleted.
	 */
	@Test
	public void testRemoveUnusedTemplate() throws Exception {
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder"));
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(folder, "Template"));
		NodeObject.GlobalId templateGlobalId = Trx.supply(() -> template.getGlobalId());
		// The export is taken while the template exists, so the original bundle contains it.
		BuildInformation export = Trx.supply(() -> importExportHelper.exportData("Export Template", false, new Included(folder), new Included(template)));
		Trx.operate(() -> template.delete());
		// The update export is built on the first export's bundle but includes only the folder.
		// This is why the template is missing from the update.
		BuildInformation update = Trx.supply(() -> importExportHelper.exportUpdate(export.getBundle(), new Included(folder)));
		// Importing the original export brings the template back, which the following assertion
		// checks by global id.
		ImportInformation importInfo = Trx.supply(() -> importExportHelper.importData(export));

		Trx.operate(() -> GCNAssertions.assertThat(TransactionManager.getCurrentTransaction().getObject(Template.class, templateGlobalId)).isNotNull());

		// First do a test update
		Trx.operate(() -> {
			// The extra true argument makes this the test update from the comment above. No
			// conflicts are expected because nothing refers to the template.
			ImportInformation info = importExportHelper.updateImport(importInfo, update, true);
			importExportHelper.assertExpectedConflicts(info.getId());
		});

		// Then update the folder without a test update
		Trx.supply(() -> {
			return importExportHelper.updateImport(importInfo, update);
		});

		// After the real update the template can no longer be found by its global id, since the
		// update export no longer has it.
		Trx.operate(() -> GCNAssertions.assertThat(TransactionManager.getCurrentTransaction().getObject(Template.class, templateGlobalId)).isNull());
	}

	/**
	 * Test that a template, which is still used by a page, is reported as conflict and kept by the update.
	 */
	@Test
	public void testRemoveUsedTemplate() throws Exception {
		// Same setup as testRemoveUnusedTemplate, except that a page will use the imported
		// template before the update runs.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder"));
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(folder, "Template"));
		NodeObject.GlobalId templateGlobalId = Trx.supply(() -> template.getGlobalId());
		BuildInformation export = Trx.supply(() -> importExportHelper.exportData("Export Template", false, new Included(folder), new Included(template)));
		Trx.operate(() -> template.delete());
		BuildInformation update = Trx.supply(() -> importExportHelper.exportUpdate(export.getBundle(), new Included(folder)));
		ImportInformation importInfo = Trx.supply(() -> importExportHelper.importData(export));

		Trx.operate(() -> GCNAssertions.assertThat(TransactionManager.getCurrentTransaction().getObject(Template.class, templateGlobalId)).isNotNull());

		// The page uses the imported template, found by its global id, so the update has a
		// reference to report.
		Page page = Trx.supply(() -> {
			return ContentNodeTestDataUtils.createPage(folder, TransactionManager.getCurrentTransaction().getObject(Template.class, templateGlobalId), "Page");
		});

		// First do a test update
		Trx.operate(() -> {
			ImportInformation info = importExportHelper.updateImport(importInfo, update, true);
			// The test update must report exactly one conflict of type "referenced" for the
			// template's global id.
			importExportHelper.assertExpectedConflicts(info.getId(), new ContentNodeImportExportHelper.Conflict("referenced", templateGlobalId));
		});

		// Then update the folder without a test update
		Trx.supply(() -> {
			return importExportHelper.updateImport(importInfo, update);
		});

		Trx.operate(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			// check that the objects exist
			GCNAssertions.assertThat(t.getObject(page)).isNotNull();
			// The template must survive the real update because the page still refers to it.
			Template usedTemplate = t.getObject(Template.class, templateGlobalId);
			GCNAssertions.assertThat(usedTemplate).isNotNull();
			// check that the page is still using the template
			GCNAssertions.assertThat(page.getTemplate()).isEqualTo(usedTemplate);
		});
	}

	/**
	 * Test that a template, which is still used by a page in the wastebin, is reported as conflict and kept by the update.
	 */
	@Test
	public void testRemoveTemplateUsedInWastebin() throws Exception {
		// Same setup as testRemoveUsedTemplate, except that the page is deleted before the update
		// runs.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder"));
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(folder, "Template"));
		NodeObject.GlobalId templateGlobalId = Trx.supply(() -> template.getGlobalId());
		BuildInformation export = Trx.supply(() -> importExportHelper.exportData("Export Template", false, new Included(folder), new Included(template)));
		Trx.operate(() -> template.delete());
		BuildInformation update = Trx.supply(() -> importExportHelper.exportUpdate(export.getBundle(), new Included(folder)));
		ImportInformation importInfo = Trx.supply(() -> importExportHelper.importData(export));

		Trx.operate(() -> GCNAssertions.assertThat(TransactionManager.getCurrentTransaction().getObject(Template.class, templateGlobalId)).isNotNull());

		Page page = Trx.supply(() -> {
			return ContentNodeTestDataUtils.createPage(folder, TransactionManager.getCurrentTransaction().getObject(Template.class, templateGlobalId), "Page");
		});

		// Delete the page, so that it will be put in the wastebin
		Trx.operate(() -> page.delete());

		// First do a test update
		Trx.operate(() -> {
			ImportInformation info = importExportHelper.updateImport(importInfo, update, true);
			// A page in the wastebin still counts as a reference, so the same "referenced"
			// conflict is expected.
			importExportHelper.assertExpectedConflicts(info.getId(), new ContentNodeImportExportHelper.Conflict("referenced", templateGlobalId));
		});

		// Then update the folder without a test update
		Trx.supply(() -> {
			return importExportHelper.updateImport(importInfo, update);
		});

		Trx.operate(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			// The page is deleted, so both lookups need the wastebin include filter to find it.
			try (WastebinFilter wb = Wastebin.INCLUDE.set()) {
				// check that the objects exist
				GCNAssertions.assertThat(t.getObject(page)).isNotNull();
				Template usedTemplate = t.getObject(Template.class, templateGlobalId);
				GCNAssertions.assertThat(usedTemplate).isNotNull();
				// check that the page is still using the template
				GCNAssertions.assertThat(page.getTemplate()).isEqualTo(usedTemplate);
			}
		});

	}

	/**
	 * Test that the source was updated.
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testUpdateSource() throws NodeException {
		// The node's root folder holds the template exported below.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		String exportedSource = "Exported source";
		String updatedSource = "Updated source";

		Template template = Trx.supply(() -> {
			Template tmpl = ContentNodeTestDataUtils.createTemplate(node.getFolder(), "Template");
			// Here t is the template passed to the update callback, not a transaction.
			return ContentNodeTestDataUtils.update(tmpl, t -> {
				t.setSource(exportedSource);
			});
		});

		// Trx.execute passes the template into the function, which exports only the template.
		BuildInformation export = Trx.execute(tmpl -> {
			return importExportHelper.exportData("Export Template", false, new Included(tmpl));
		}, template);

		// The local source is changed after the export, so the import has something to overwrite.
		template = Trx.execute(tmpl -> {
			return ContentNodeTestDataUtils.update(tmpl, updated -> {
				updated.setSource(updatedSource);
			});
		}, template);

		// unlock
		template = Trx.execute(tmpl -> ContentNodeTestDataUtils.unlock(tmpl), template);

		// Waiting lets the import's timestamp fall in a later second than the local update's edit
		// date. Otherwise the hasEDate check could also pass without the import.
		ContentNodeTestUtils.waitForNextSecond();

		int importTimestamp = 0;
		// The import runs in a transaction owned by testUser, and its timestamp is read in the
		// same transaction so it can be compared with the template's edit date.
		try (Trx trx = new Trx(testUser)) {
			importExportHelper.importData(export);
			importTimestamp = trx.getTransaction().getUnixTimestamp();
			trx.success();
		}

		try (Trx trx = new Trx()) {
			// Reloaded in a new transaction so the assertions see what the import stored.
			template = template.reload();
			GCNAssertions.assertThat(template).as("Imported template")
				.hasSource(exportedSource)
				.hasEditor(testUser)
				.hasEDate(importTimestamp)
				;
			trx.success();
		}
	}

	/**
	 * Test that the name of the template was updated.
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testUpdateName() throws NodeException {
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		String exportedName = "Exported name";
		String updatedName = "Updated name";

		Template template = Trx.supply(() -> {
			Template tmpl = ContentNodeTestDataUtils.createTemplate(node.getFolder(), "Template");
			return ContentNodeTestDataUtils.update(tmpl, t -> {
				t.setName(exportedName);
			});
		});

		// The export holds the template under its exported name, before the rename below.
		BuildInformation export = Trx.execute(tmpl -> {
			return importExportHelper.exportData("Export Template", false, new Included(tmpl));
		}, template);

		template = Trx.execute(tmpl -> {
			return ContentNodeTestDataUtils.update(tmpl, updated -> {
				updated.setName(updatedName);
			});
		}, template);

		// The template is unlocked before the import, as in testUpdateSource.
		template = Trx.execute(tmpl -> ContentNodeTestDataUtils.unlock(tmpl), template);

		ContentNodeTestUtils.waitForNextSecond();

		int importTimestamp = 0;
		try (Trx trx = new Trx(testUser)) {
			importExportHelper.importData(export);
			importTimestamp = trx.getTransaction().getUnixTimestamp();
			trx.success();
		}

		try (Trx trx = new Trx()) {
			template = template.reload();
			// After the import the template must have its exported name again, with testUser as
			// editor and the import's timestamp as edit date.
			GCNAssertions.assertThat(template).as("Imported template")
				.hasName(exportedName)
				.hasEditor(testUser)
				.hasEDate(importTimestamp)
				;
			trx.success();
		}
	}

	/**
	 * Test that a template tag was updated.
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testUpdateTag() throws NodeException {
		String tagName = "tag";
		String exportedTagValue = "Exported tag value";
		String updatedTagValue = "Updated tag value";
		
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// The construct has a single short-text part named "part", which the tag value is read
		// from and written to.
		Integer constructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, ShortTextPartType.class, "construct", "part"));

		Template template = Trx.supply(() -> {
			Template tmpl = ContentNodeTestDataUtils.createTemplate(node.getFolder(), "Template");
			return ContentNodeTestDataUtils.update(tmpl, t -> {
				// create tag
				TemplateTag tTag = ContentNodeTestDataUtils.create(TemplateTag.class, tt -> {
					tt.setConstructId(constructId);
					tt.setName(tagName);
					tt.setEnabled(true);
					tt.setPublic(false);
					tt.setMandatory(false);
				}, false);

				// Sets the text of the tag's "part" part, the value the export will carry.
				ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, tTag, "part").getValueObject().setValueText(exportedTagValue);

				// put tag to template
				t.getTemplateTags().put(tTag.getName(), tTag);
			});
		});

		// Exported with the tag holding the exported value.
		BuildInformation export = Trx.execute(tmpl -> importExportHelper.exportData("Export Template", false, new Included(tmpl)), template);

		// Only the tag's part text changes, so the import must overwrite a tag value and not a
		// template field.
		template = Trx.execute(tmpl -> ContentNodeTestDataUtils.update(tmpl, updated -> {
			// change the tag value
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, updated.getTemplateTag(tagName), "part").getValueObject().setValueText(updatedTagValue);
		}), template);

		template = Trx.execute(tmpl -> ContentNodeTestDataUtils.unlock(tmpl), template);

		ContentNodeTestUtils.waitForNextSecond();

		int importTimestamp = 0;
		try (Trx trx = new Trx(testUser)) {
			importExportHelper.importData(export);
			importTimestamp = trx.getTransaction().getUnixTimestamp();
			trx.success();
		}

		try (Trx trx = new Trx()) {
			template = template.reload();

			// The imported tag's "part" value must be the exported text again.
			GCNAssertions.assertThat(template.getTemplateTag(tagName).getValues().getByKeyname("part"))
				.as("Imported template tag")
				.hasText(exportedTagValue);

			// Changing only a tag still records testUser as editor and the import's timestamp as
			// edit date on the template.
			GCNAssertions.assertThat(template).as("Imported template")
				.hasEditor(testUser)
				.hasEDate(importTimestamp)
				;

			trx.success();
		}
	}
}
