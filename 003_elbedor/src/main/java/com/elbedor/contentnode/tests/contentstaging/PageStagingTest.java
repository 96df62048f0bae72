/*
 * Checks that content staging exports and re-imports pages correctly, as a subclass of
 * AbstractVersionedContentStagingTest. It supplies the page-specific hooks (create, update, move,
 * reference setting, assertions and folder listings) that the generic staging tests use, and adds
 * page-only tests for language variants, page variants, content ids, moves and datasource parts.
 * Each test follows the same order: build pages, read their global ids, create an empty package,
 * add pages by global id through ContentStagingResourceImpl, delete or change the local copies,
 * import the package, then reload by global id and assert. Object reads and assertions run inside
 * Trx transactions, and the GCNFeature annotation switches on the features the tests depend on.
 */
package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.Builder.create;
import static com.elbedor.contentnode.tests.utils.Builder.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createConstruct;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.parttype.DatasourcePartType;
import com.elbedor.contentnode.object.parttype.NormalTextPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.rest.model.response.PageListResponse;
import com.elbedor.contentnode.rest.model.response.StagingResponse;
import com.elbedor.contentnode.rest.model.response.StagingStatus;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Versioned staging tests for Page objects
 */
@GCNFeature(set = {
	Feature.CONTENT_STAGING,
	Feature.FORMS,
	Feature.MULTICHANNELLING,
	Feature.NICE_URLS,
	Feature.WASTEBIN
})
public class PageStagingTest extends AbstractVersionedContentStagingTest<Page> {
	// Hands the page class and the type name "page" to the base test, whose inherited fields
	// (clazz, type, template, node, nodeRootFolder) the methods below use.
	public PageStagingTest() {
		super(Page.class, "page");
	}

	// Builds a page whose name, filename, description, nice URL and alternate URLs are exactly the
	// values assertStagedObject expects, so editing one side means editing the other. The builder
	// applies the change at the given timestamp and unlocks the page before returning it.
	@Override
	protected Page createObject(Folder folder, int timestamp) throws NodeException {
		return create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Staged page");
			p.setFilename("staged_page.html");
			p.setDescription("This is the staged page");
			p.setNiceUrl("/nice/staged/page.html");
			p.setAlternateUrls(new String[] { "/very/nice/page.html", "/extremely/nice/page.html" });

			// The template must give pages an object tag "reference" with a "normaltext" part; it
			// gets the current milliseconds so each created page carries different text.
			NormalTextPartType partType = getPartType(NormalTextPartType.class, p.getObjectTag("reference"), "normaltext");
			partType.setText("Random text " + System.currentTimeMillis());
		}).at(timestamp).unlock().build();
	}

	// Changes every property that assertStagedObject checks, so an import that restores the staged
	// version is visible on each one; the name also embeds the timestamp, e.g. "Modified page
	// @1000".
	@Override
	protected Page updateObject(Page object, int timestamp) throws NodeException {
		return update(object, p -> {
			p.setName("Modified page @" + timestamp);
			p.setFilename("modified_page.html");
			p.setDescription("This is the modified page");
			p.setNiceUrl("/nice/modified/page.html");
			p.setAlternateUrls(new String[] { "/very/modified/page.html", "/extremely/modified/page.html" });
		}).at(timestamp).unlock().build();
	}

	// Moves the page inside the update builder and fails the test right there if the move result
	// is not OK, before the builder finishes.
	@Override
	protected Page moveObject(Page object, Folder targetFolder) throws NodeException {
		return update(object, o -> {
			OpResult result = o.move(targetFolder, 0, true);
			assertThat(result.isOK()).as("move succeeded").isTrue();
		}).unlock().build();
	}

	// Points the "page" part of the same "reference" object tag that createObject filled to the
	// referenced page, setting the target node as well so the reference stays complete when
	// multichannelling is on.
	@Override
	protected Page setReference(Page object, Page referenced) throws NodeException {
		return update(object, o -> {
			PageURLPartType partType = getPartType(PageURLPartType.class, o.getObjectTag("reference"), "page");
			partType.setTargetPage(referenced);
			partType.setNode(referenced.getNode());
		}).unlock().build();
	}

	// Compares alternateUrls against a HashSet, so the check passes only when the property equals
	// that set, whatever the order of the two URLs. The parent check confirms that the import
	// placed the page back into the expected folder.
	@Override
	protected void assertStagedObject(Page object, Folder parent) throws NodeException {
		assertThat(object).as("Staged page")
			.isNotNull().hasFieldOrPropertyWithValue("name", "Staged page")
			.hasFieldOrPropertyWithValue("filename", "staged_page.html")
			.hasFieldOrPropertyWithValue("description", "This is the staged page")
			.hasFieldOrPropertyWithValue("niceUrl", "/nice/staged/page.html")
			.hasFieldOrPropertyWithValue("alternateUrls", (Object) new HashSet<>(Arrays.asList("/very/nice/page.html", "/extremely/nice/page.html")))
			.hasParent(parent);
	}

	// Makes a folder point at the page through the folder's own "reference" object tag, so the
	// page has an incoming reference from another object type.
	@Override
	protected Folder setForeignReference(Folder folder, Page object) throws NodeException {
		return update(folder, f -> {
			PageURLPartType partType = getPartType(PageURLPartType.class, f.getObjectTag("reference"), "page");
			partType.setTargetPage(object);
			partType.setNode(object.getNode());
		}).build();
	}

	// Checks that the folder's reference part still names both the page and the page's node, as
	// set by setForeignReference.
	@Override
	protected void assertForeignReference(Folder folder, Page object) throws NodeException {
		assertThat(folder).as("Folder with reference").isNotNull();
		assertThat(object).as("Referenced page").isNotNull();

		assertThat(getPartType(PageURLPartType.class, folder.getObjectTag("reference"), "page")).as("Reference part")
			.isNotNull().hasFieldOrPropertyWithValue("targetPage", object).hasFieldOrPropertyWithValue("node", object.getNode());
	}

	// Same check as assertForeignReference but on the page's own "reference" tag, matching
	// setReference.
	@Override
	protected void assertReference(Page object, Page referenced) throws NodeException {
		assertThat(object).as("Object with reference").isNotNull();
		assertThat(referenced).as("Referenced object").isNotNull();

		assertThat(getPartType(PageURLPartType.class, object.getObjectTag("reference"), "page")).as("Reference part")
			.isNotNull().hasFieldOrPropertyWithValue("targetPage", referenced).hasFieldOrPropertyWithValue("node", referenced.getNode());
	}

	// Lists the pages of a folder through the current page list endpoint with the staging package
	// name set, so the response carries the staging status of each page. The folder is named by
	// its global id string; every other parameter bean keeps its defaults. The call runs inside a
	// transaction via Trx.supply.
	@Override
	protected StagingResponse<String> getStagingResponse(String packageName, Folder folder) throws NodeException {
		return Trx.supply(() -> new PageResourceImpl().list(new InFolderParameterBean().setStagingPackageName(packageName).setFolderId(folder.getGlobalId().toString()),
				new PageListParameterBean(), new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(), new PublishableParameterBean(), new WastebinParameterBean()));
	}

	// Same listing through the legacy folder endpoint with the legacy filter, sort and paging
	// beans; the folder global id is passed both as the path argument and in the
	// InFolderParameterBean.
	@Override
	protected StagingResponse<String> getLegacyStagingResponse(String packageName, Folder folder) throws NodeException {
		return Trx.supply(() -> new FolderResourceImpl().getPages(folder.getGlobalId().toString(),
				new InFolderParameterBean().setStagingPackageName(packageName).setFolderId(folder.getGlobalId().toString()),
				new PageListParameterBean(), new LegacyFilterParameterBean(), new LegacySortParameterBean(), new LegacyPagingParameterBean(), new PublishableParameterBean(), new WastebinParameterBean()));
	}

	/**
	 * Test importing language variants
	 * @throws NodeException
	 */
	@Test
	public void testImportLanguageVariants() throws NodeException {
		// create 2 language variants (with unique globalId and same contentsetId)
		Page german = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("German Page");
			p.setLanguage(getLanguage("de"));
		}).unlock().build();
		// The global id is read as a string inside a transaction because the page is deleted later
		// and must be found again by this id after the import.
		final String germanGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), german);
		// Language variants share one contentset id; giving it to the English page below is what
		// links the two pages as variants.
		int contentsetId = Trx.execute(obj -> obj.getContentsetId(), german);
		Page english = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("English Page");
			p.setContentsetId(contentsetId);
			p.setLanguage(getLanguage("en"));
		}).unlock().build();
		final String englishGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), english);

		// Checks the variant link before staging, so the later check after the import proves the
		// link was rebuilt rather than never there.
		try (Trx trx = new Trx()) {
			assertThat(german).as("German page").isNotNull().hasLanguage("de").hasLanguageVariant("en", english);
			assertThat(english).as("English page").isNotNull().hasLanguage("en").hasLanguageVariant("de", german);
			// Marks the transaction successful before the try block closes it; the other
			// transaction blocks in this file end the same way.
			trx.success();
		}

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add both pages to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, germanGlobalId, false));
		// Both variants go into the package, so the import has to recreate the whole contentset
		// from the package alone.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, englishGlobalId, false));

		// remove pages
		Trx.consume(obj -> obj.delete(true), german);
		// With both pages deleted, no local copy is left, and every page found later must come
		// from the import.
		Trx.consume(obj -> obj.delete(true), english);

		// import content package
		importContentPackage(packageName);

		// reload the objects
		german = Trx.supply(obj -> obj.getObject(clazz, germanGlobalId));
		// Looking the pages up by their old global ids only succeeds if the import recreated them
		// under the same ids.
		english = Trx.supply(obj -> obj.getObject(clazz, englishGlobalId));

		try (Trx trx = new Trx()) {
			// Each imported page must be in the right language and list the other as its variant,
			// so the shared contentset id was kept.
			assertThat(german).as("Staged german page").isNotNull().hasLanguage("de").hasLanguageVariant("en", english);
			assertThat(english).as("Staged english page").isNotNull().hasLanguage("en").hasLanguageVariant("de", german);

			trx.success();
		}
	}

	/**
	 * Test importing language variant for an existing page
	 * @throws NodeException
	 */
	@Test
	public void testImportLanguageVariantOfExistingPage() throws NodeException {
		// create 2 language variants (with unique globalId and same contentsetId)
		Page german = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("German Page");
			p.setLanguage(getLanguage("de"));
		}).unlock().build();
		final String germanGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), german);
		// The shared contentset id, used for the English variant created below.
		int contentsetId = Trx.execute(obj -> obj.getContentsetId(), german);
		Page english = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("English Page");
			p.setContentsetId(contentsetId);
			p.setLanguage(getLanguage("en"));
		}).unlock().build();

		try (Trx trx = new Trx()) {
			assertThat(german).as("German page").isNotNull().hasLanguage("de").hasLanguageVariant("en", english);
			assertThat(english).as("English page").isNotNull().hasLanguage("en").hasLanguageVariant("de", german);
			trx.success();
		}

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add german page to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, germanGlobalId, false));

		// remove only the german page
		Trx.consume(obj -> obj.delete(true), german);

		// import content package
		importContentPackage(packageName);

		// reload the objects
		german = Trx.supply(obj -> obj.getObject(clazz, germanGlobalId));
		// The English page was never deleted, so it is reloaded in place rather than looked up by
		// global id.
		english = Trx.execute(obj -> obj.reload(), english);

		try (Trx trx = new Trx()) {
			// The imported German page has to join the contentset of the English page that stayed,
			// from both sides.
			assertThat(german).as("Staged german page").isNotNull().hasLanguage("de").hasLanguageVariant("en", english);
			assertThat(english).as("English page").isNotNull().hasLanguage("en").hasLanguageVariant("de", german);

			trx.success();
		}
	}

	/**
	 * Test importing a language variant that conflicts with an existing one
	 * @throws NodeException
	 */
	@Test
	public void testImportLanguageVariantConflict() throws NodeException {
		// create 2 language variants (with unique globalId and same contentsetId)
		Page german = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("German Page");
			p.setLanguage(getLanguage("de"));
		}).unlock().build();
		final String germanGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), german);
		int contentsetId = Trx.execute(obj -> obj.getContentsetId(), german);
		Page english = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("English Page");
			p.setContentsetId(contentsetId);
			p.setLanguage(getLanguage("en"));
		}).unlock().build();

		try (Trx trx = new Trx()) {
			assertThat(german).as("German page").isNotNull().hasLanguage("de").hasLanguageVariant("en", english);
			assertThat(english).as("English page").isNotNull().hasLanguage("en").hasLanguageVariant("de", german);
			trx.success();
		}

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add german page to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, germanGlobalId, false));

		// remove only the german page
		Trx.consume(obj -> obj.delete(true), german);

		// create new german page variant (which will conflict)
		Page conflictingPage = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Conflicting german Page");
			// Same contentset and same language "de" as the deleted German page, so after the
			// import the contentset would hold two German variants.
			p.setContentsetId(contentsetId);
			p.setLanguage(getLanguage("de"));
		}).unlock().build();

		// import content package
		importContentPackage(packageName);

		// reload the objects
		german = Trx.supply(obj -> obj.getObject(clazz, germanGlobalId));
		english = Trx.execute(obj -> obj.reload(), english);
		// Reloading gives null if the import removed this page; the assertion below requires
		// exactly that.
		conflictingPage = Trx.execute(obj -> obj.reload(), conflictingPage);

		try (Trx trx = new Trx()) {
			// The staged German page wins the conflict and is linked to the English page, while
			// the locally created German variant is gone.
			assertThat(german).as("Staged german page").isNotNull().hasLanguage("de").hasLanguageVariant("en", english);
			assertThat(english).as("English page").isNotNull().hasLanguage("en").hasLanguageVariant("de", german);

			// conflicting language variant must be gone
			assertThat(conflictingPage).as("Conflicting language variant").isNull();

			trx.success();
		}
	}

	/**
	 * Test that importing a page keeps the global ID of its content
	 * @throws NodeException
	 */
	@Test
	public void testImportContentId() throws NodeException {
		// create page
		Page page = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
		}).unlock().build();
		// The page's content has a global id of its own, separate from the page's; both are
		// captured so the test can check that the import keeps each of them.
		GlobalId globalContentId = Trx.execute(obj -> obj.getContent().getGlobalId(), page);
		// Page global id, used both to add the page to the package and to find it again after the
		// import.
		GlobalId globalPageId = Trx.execute(obj -> obj.getGlobalId(), page);

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add page to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, globalPageId.toString(), false));

		// remove page
		Trx.consume(obj -> obj.delete(true), page);

		// import content package
		importContentPackage(packageName);

		// reload the object
		page = Trx.supply(obj -> obj.getObject(Page.class, globalPageId));

		// Passes only if the reimported page and its content came back with their original global
		// ids, not freshly generated ones.
		try (Trx trx = new Trx()) {
			assertThat(page).as("Staged page").isNotNull().has(globalPageId);
			assertThat(page.getContent()).as("Page content").isNotNull().has(globalContentId);

			trx.success();
		}
	}

	/**
	 * Test importing two page variants
	 * @throws NodeException
	 */
	@Test
	public void testImportPageVariants() throws NodeException {
		// create 2 page variants
		Page variant1 = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Variant 1");
		}).unlock().build();

		// The numeric id of variant1's content; giving it to variant2 below makes both pages share
		// one content, which is what makes them page variants.
		int contentId = Trx.execute(obj -> obj.getContent().getId(), variant1);
		// Read as a string inside a transaction, as the page is deleted later.
		String variant1GlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), variant1);

		Page variant2 = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Variant 2");
			// Shares variant1's content, so both pages show the same content.
			p.setContentId(contentId);
		}).unlock().build();
		String variant2GlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), variant2);

		// Checks the variant link in both directions before staging.
		try (Trx trx = new Trx()) {
			assertThat(variant1).as("Variant 1").isNotNull().hasPageVariant(variant2);
			assertThat(variant2).as("Variant 2").isNotNull().hasPageVariant(variant1);
			trx.success();
		}

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add both page variants to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, variant1GlobalId, false));
		// Both variants go into the package, so their shared content must be rebuilt from the
		// package alone.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, variant2GlobalId, false));

		// remove pages
		Trx.consume(obj -> obj.delete(true), variant1);
		// Both pages are deleted, so the shared content is gone locally too.
		Trx.consume(obj -> obj.delete(true), variant2);

		// import content package
		importContentPackage(packageName);

		// reload the objects
		variant1 = Trx.supply(obj -> obj.getObject(clazz, variant1GlobalId));
		// Both pages must come back under their old global ids.
		variant2 = Trx.supply(obj -> obj.getObject(clazz, variant2GlobalId));

		try (Trx trx = new Trx()) {
			// The imported pages must share one content again, seen from each side.
			assertThat(variant1).as("Variant 1").isNotNull().hasPageVariant(variant2);
			assertThat(variant2).as("Variant 2").isNotNull().hasPageVariant(variant1);

			trx.success();
		}
	}

	/**
	 * Test importing a page variant of an existing page
	 * @throws NodeException
	 */
	@Test
	public void testImportPageVariantOfExistingPage() throws NodeException {
		// create 2 page variants
		Page variant1 = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Variant 1");
		}).unlock().build();

		// Content id of variant1, shared with variant2 created below.
		int contentId = Trx.execute(obj -> obj.getContent().getId(), variant1);
		String variant1GlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), variant1);

		Page variant2 = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Variant 2");
			p.setContentId(contentId);
		}).unlock().build();
		// variant2 stays in place through the whole test; its global id is only used to fetch it
		// again after the import.
		String variant2GlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), variant2);

		try (Trx trx = new Trx()) {
			assertThat(variant1).as("Variant 1").isNotNull().hasPageVariant(variant2);
			assertThat(variant2).as("Variant 2").isNotNull().hasPageVariant(variant1);
			trx.success();
		}

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add variant1 to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, variant1GlobalId, false));

		// remove variant1 page
		Trx.consume(obj -> obj.delete(true), variant1);

		// import content package
		importContentPackage(packageName);

		// reload the objects
		variant1 = Trx.supply(obj -> obj.getObject(clazz, variant1GlobalId));
		// variant2 was never deleted, so this lookup returns the same page it was before the
		// import.
		variant2 = Trx.supply(obj -> obj.getObject(clazz, variant2GlobalId));

		try (Trx trx = new Trx()) {
			// The reimported variant1 must again share content with variant2, which was never
			// staged.
			assertThat(variant1).as("Variant 1").isNotNull().hasPageVariant(variant2);
			assertThat(variant2).as("Variant 2").isNotNull().hasPageVariant(variant1);

			trx.success();
		}
	}

	/**
	 * Test importing a moved language variant
	 * @throws NodeException
	 */
	@Test
	public void testImportMovedLanguage() throws NodeException {
		// create 2 folders (in ROOT folder)
		Folder sourceFolder = create(Folder.class, f -> {
			// Two sibling folders under the node's root folder with distinct publish directories,
			// so the pages can sit in either folder.
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Source Folder");
			f.setPublishDir("/source");
		}).build();
		// The id is read in a transaction so the page builders below can use it inside their
		// lambdas.
		Integer sourceFolderId = Trx.execute(obj -> obj.getId(), sourceFolder);
		Folder targetFolder = create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Target Folder");
			f.setPublishDir("/target");
		}).build();

		// create 2 language variants (with unique globalId and same contentsetId)
		Page german = create(Page.class, p -> {
			p.setFolderId(sourceFolderId);
			p.setTemplateId(template.getId());
			p.setName("German Page");
			p.setLanguage(getLanguage("de"));
		}).unlock().build();
		// Kept as a GlobalId and turned into a string only when added to the package.
		GlobalId germanGlobalId = Trx.execute(obj -> obj.getGlobalId(), german);
		// Shared contentset id that makes the English page a language variant of the German one.
		int contentsetId = Trx.execute(obj -> obj.getContentsetId(), german);
		Page english = create(Page.class, p -> {
			p.setFolderId(sourceFolderId);
			p.setTemplateId(template.getId());
			p.setName("English Page");
			p.setContentsetId(contentsetId);
			p.setLanguage(getLanguage("en"));
		}).unlock().build();

		// Only the German page goes into the package, and it is added while both pages are still
		// in the source folder.
		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// add german page to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, germanGlobalId.toString(), false));

		// move both pages to target folder
		moveObject(german, targetFolder);

		// reload pages
		german = Trx.execute(obj -> obj.reload(), german);
		// Only the German page was passed to moveObject, yet the English page is expected in the
		// target folder too, so moving one language variant moves the others with it.
		english = Trx.execute(obj -> obj.reload(), english);

		try (Trx trx = new Trx()) {
			// Confirms that both variants are now in the target folder before the import.
			assertThat(german).as("Moved german page").hasParent(targetFolder);
			assertThat(english).as("Moved english page").hasParent(targetFolder);

			trx.success();
		}

		// import content package
		importContentPackage(packageName);

		// reload the objects
		german = Trx.execute(obj -> obj.reload(), german);
		// Both pages were kept, so a reload shows the state after the import.
		english = Trx.execute(obj -> obj.reload(), english);

		try (Trx trx = new Trx()) {
			// Importing the German page restores its source folder, and the English variant, which
			// is not in the package, follows it back.
			assertThat(german).as("Moved german page").hasParent(sourceFolder);
			assertThat(english).as("Moved english page").hasParent(sourceFolder);

			trx.success();
		}
	}

	/**
	 * Test importing a page with a datasource part type
	 * @throws NodeException
	 */
	@Test
	public void testDatasourcePartType() throws NodeException {
		// create construct with a datasource part
		int constructId = Trx.supply(() -> createConstruct(node, DatasourcePartType.class, "construct", "part"));

		// create page with datasource part
		AtomicReference<String> tagName = new AtomicReference<>();
		// The datasource construct has a part named "part"; the tag name is only known after
		// addContentTag, so it is passed out of the lambda through the AtomicReference, because a
		// lambda cannot assign a local variable.
		Page stagedPage = create(Page.class, p -> {
			p.setFolderId(nodeRootFolder.getId());
			p.setTemplateId(template.getId());
			p.setName("Staged Page");

			// Adds a tag of the new construct to the page's content; its name is generated at this
			// point and stored at the end of the lambda.
			ContentTag tag = p.getContent().addContentTag(constructId);
			// The part's item list is filled in place with three key and value entries.
			List<DatasourceEntry> entries = getPartType(DatasourcePartType.class, tag, "part").getItems();

			// doNotSave builds the entry without saving it separately; it only becomes part of the
			// page through the item list it is added to.
			entries.add(create(DatasourceEntry.class, e -> {
				e.setKey("one");
				e.setValue("Value One");
			}).doNotSave().build());

			entries.add(create(DatasourceEntry.class, e -> {
				e.setKey("two");
				e.setValue("Value Two");
			}).doNotSave().build());

			entries.add(create(DatasourceEntry.class, e -> {
				e.setKey("three");
				e.setValue("Value Three");
			}).doNotSave().build());

			tagName.set(tag.getName());
		}).unlock().build();
		// The page global id is used to add the page to the package and to find it again after the
		// import.
		GlobalId pageGlobalId = Trx.execute(obj -> obj.getGlobalId(), stagedPage);

		// create empty content package
		String packageName = "TestPackage";
		// Created after the page exists, then filled with that page only.
		createContentPackage(packageName);

		// add page to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, pageGlobalId.toString(), false));

		// remove page
		Trx.consume(obj -> obj.delete(true), stagedPage);

		// import content package
		importContentPackage(packageName);

		// check that the staged page has the correct datasource part
		stagedPage = Trx.supply(obj -> obj.getObject(Page.class, pageGlobalId));
		// The tag is looked up by the name captured earlier, so the import must keep the generated
		// tag name.
		try (Trx trx = new Trx()) {
			assertThat(stagedPage).as("Staged Page").isNotNull();
			assertThat(stagedPage.getContentTag(tagName.get())).as("Staged tag").isNotNull();
			// containsExactly also checks the order, so keys and values must come back as one,
			// two, three, matching the insertion order above.
			assertThat(getPartType(DatasourcePartType.class, stagedPage.getContentTag(tagName.get()), "part").getKeys())
				.as("Staged entry keys")
				.containsExactly("one", "two", "three");
			assertThat(getPartType(DatasourcePartType.class, stagedPage.getContentTag(tagName.get()), "part").getValues())
				.as("Staged entry values")
				.containsExactly("Value One", "Value Two", "Value Three");

			trx.success();
		}
	}

	/**
	 * Test staging info for language variants
	 * @throws NodeException
	 */
	@Test
	public void testLanguageVariantsStagingInfo() throws NodeException {
		// create 2 language variants (with unique globalId and same contentsetId)
		Page german = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("German Page");
			p.setLanguage(getLanguage("de"));
		}).build();
		String germanGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), german);
		int contentsetId = Trx.execute(obj -> obj.getContentsetId(), german);
		Page english = create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("English Page");
			p.setContentsetId(contentsetId);
			p.setLanguage(getLanguage("en"));
		}).build();
		String englishGlobalId = Trx.execute(obj -> obj.getGlobalId().toString(), english);
		// Folder global id for the listings below, read inside a transaction.
		String globalFolderId = Trx.supply(() -> node.getFolder().getGlobalId().toString());

		String packageName = "TestPackage";

		// create empty content package
		createContentPackage(packageName);

		// check getting the staging status and the german version
		PageListResponse response = Trx.supply(() -> new PageResourceImpl().list(new InFolderParameterBean().setFolderId(globalFolderId).setStagingPackageName(packageName),
				new PageListParameterBean().setLanguageVariants(true).setLangFallback(true).setLanguage("de"), new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(), new PublishableParameterBean(), new WastebinParameterBean()));
		// Confirms the listing succeeded before its staging status is read.
		assertResponseOK(response);
		assertThat(response.getStagingStatus()).as("Staging status")
			.containsEntry(germanGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(false))
			.containsEntry(englishGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(false));

		// add english variant to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, englishGlobalId, false));

		// check getting the staging status and the german version
		response = Trx.supply(() -> new PageResourceImpl().list(new InFolderParameterBean().setFolderId(globalFolderId).setStagingPackageName(packageName),
				new PageListParameterBean().setLanguageVariants(true).setLangFallback(true).setLanguage("de"), new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(), new PublishableParameterBean(), new WastebinParameterBean()));
		assertResponseOK(response);
		// Adding only the English variant flips only its entry to included, so inclusion is
		// tracked per page and not per contentset.
		assertThat(response.getStagingStatus()).as("Staging status")
			.containsEntry(germanGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(false))
			.containsEntry(englishGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(true));

		// add german variant to content package
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, germanGlobalId, false));

		// check getting the staging status and the german version
		response = Trx.supply(() -> new PageResourceImpl().list(new InFolderParameterBean().setFolderId(globalFolderId).setStagingPackageName(packageName),
				new PageListParameterBean().setLanguageVariants(true).setLangFallback(true).setLanguage("de"), new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(), new PublishableParameterBean(), new WastebinParameterBean()));
		// After the German variant is added as well, both entries report included as true.
		assertResponseOK(response);
		assertThat(response.getStagingStatus()).as("Staging status")
			.containsEntry(germanGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(true))
			.containsEntry(englishGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(true));
	}
}
