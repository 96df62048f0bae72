package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.I18nMap;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.parttype.FolderURLPartType;
import com.elbedor.contentnode.rest.model.response.StagingResponse;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FolderListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.GCNFeature;

import org.junit.Test;

/**
 * Test cases for Folder staging
 */
@GCNFeature(set = { Feature.CONTENT_STAGING, Feature.FORMS, Feature.MULTICHANNELLING, Feature.NICE_URLS, Feature.WASTEBIN })
public class FolderStagingTest extends AbstractBaseContentStagingTest<Folder> {
	public FolderStagingTest() {
		super(Folder.class, "folder");
	}

	// Checks that importing a package keeps the folder's template assignment even after the folder
	// and a second assigned template were deleted.
	@Test
	public void testTemplateAssignment() throws NodeException {
		Folder folder = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Staged Folder");
			f.getTemplates().add(template);
		}).build();

		// The global ID is read before the folder is deleted, because it is the only key used to
		// load the imported folder afterwards.
		NodeObject.GlobalId folderGlobalId = Trx.execute(NodeObject::getGlobalId, folder);

		Template otherTemplate = Trx.execute(f -> Builder.create(Template.class, t -> {
			t.setMlId(1);
			t.setName("Template");
			t.setSource("");
			// Links the second template to the folder, so the folder has two templates when it is
			// added to the package.
			t.addFolder(f);
		}).build(), folder);

		String stagingPackage = "TestPackage";

		createContentPackage(stagingPackage);

		// add folder into the package
		ContentNodeRESTUtils.assertResponseOK(new ContentStagingResourceImpl().add(stagingPackage, "folder", folderGlobalId.toString(), false));

		// delete the template and the folder
		Trx.consume(t -> t.delete(true), otherTemplate);
		Trx.consume(f -> f.delete(true), folder);

		// import the content package
		importContentPackage(stagingPackage);

		// load the imported folder by its global ID
		folder = Trx.supply(t -> t.getObject(Folder.class, folderGlobalId));

		// The assertion runs in its own transaction, and trx.success() lets the block end
		// normally.
		try (Trx trx = new Trx()) {
			assertThat(folder).as("Staged folder").isNotNull()
				.hasTemplates(template);
			trx.success();
		}
	}

	/**
	 * Create an object below given node root folder node
	 * @param nodeRootFolder node root folder
	 * @param timestamp timestamp
	 * @return object
	 * @throws NodeException
	 */
	@Override
	protected Folder createObject(Folder nodeRootFolder, int timestamp) throws NodeException {
		// These values are the ones assertStagedObject expects, so both methods must change
		// together.
		return Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Staged Folder");
			f.setDescription("This is the staged folder");
			f.setNameI18n(new I18nMap().put("de", "Gestufter Ordner").put("en", "Staged Folder"));
			f.setDescriptionI18n(new I18nMap().put("de", "Das ist der gestufte Ordner").put("en", "This is the staged folder"));
			f.setPublishDir("/staged/");
			f.setPublishDirI18n(new I18nMap().put("de", "/gestuft/").put("en", "/staged/"));
		}).at(timestamp).build();
	}

	/**
	 * Modify the given object
	 * @param object object
	 * @param timestamp timestamp
	 * @return updated object
	 * @throws NodeException
	 */
	@Override
	protected Folder updateObject(Folder object, int timestamp) throws NodeException {
		return Builder.update(object, f -> {
			// The timestamp in the name makes each update yield a different name.
			f.setName("Modified Folder @" + timestamp);
			f.setDescription("This is the modified folder");
			f.setNameI18n(new I18nMap().put("de", "Geänderter Ordner").put("en", "Modified Folder"));
			f.setDescriptionI18n(new I18nMap().put("de", "Das ist der geänderte Ordner").put("en", "This is the modified folder"));
			f.setPublishDir("/modified/");
			f.setPublishDirI18n(new I18nMap().put("de", "/geaendert/").put("en", "/modified/"));
		}).at(timestamp).build();
	}

	/**
	 * Move the given object into the given target folder
	 * @param object object
	 * @param targetFolder target folder
	 * @return updated object
	 * @throws NodeException
	 */
	@Override
	protected Folder moveObject(Folder object, Folder targetFolder) throws NodeException {
		// The move result is checked inside the update, so a failed move stops the test before the
		// folder is saved.
		return Builder.update(object, o -> {
			OpResult result = o.move(targetFolder, 0);
			assertThat(result.isOK()).as("move succeeded").isTrue();
		}).build();
	}

	/**
	 * Set references in the given object to the given target object
	 * @param object object
	 * @param referenced object
	 * @return updated object
	 * @throws NodeException
	 */
	@Override
	protected Folder setReference(Folder object, Folder referenced) throws NodeException {
		return Builder.update(object, o -> {
			// Both the target folder and its node are set, because assertReference and
			// assertForeignReference check both fields.
			FolderURLPartType partType = ContentNodeTestDataUtils.getPartType(FolderURLPartType.class, o.getObjectTag("reference"), "folder");
			partType.setTargetFolder(referenced);
			partType.setNode(referenced.getNode());
		}).build();
	}

	/**
	 * Assert that the given object has been staged with the given parent folder
	 * @param object object
	 * @param parent parent folder
	 * @throws NodeException
	 */
	@Override
	protected void assertStagedObject(Folder object, Folder parent) throws NodeException {
		// The expected values mirror createObject, and the I18nMap values are built inside a
		// transaction, as they are inside the builder there.
		assertThat(object).as("Imported folder").isNotNull()
			.hasParent(parent)
			.hasFieldOrPropertyWithValue("name", "Staged Folder")
			.hasFieldOrPropertyWithValue("description", "This is the staged folder")
			.hasFieldOrPropertyWithValue("nameI18n", Trx.supply(() -> new I18nMap().put("de", "Gestufter Ordner").put("en", "Staged Folder")))
			.hasFieldOrPropertyWithValue("descriptionI18n",
					Trx.supply(() -> new I18nMap().put("de", "Das ist der gestufte Ordner").put("en", "This is the staged folder")))
			.hasFieldOrPropertyWithValue("publishDir", "/staged/")
			.hasFieldOrPropertyWithValue("publishDirI18n", Trx.supply(() -> new I18nMap().put("de", "/gestuft/").put("en", "/staged/")));
	}

	/**
	 * Set a reference in the given object to the given target object
	 * @param object object
	 * @param target target
	 * @return updated object
	 * @throws NodeException
	 */
	@Override
	protected Folder setForeignReference(Folder object, Folder target) throws NodeException {
		return Builder.update(object, o -> {
			FolderURLPartType partType = ContentNodeTestDataUtils.getPartType(FolderURLPartType.class, o.getObjectTag("reference"), "folder");
			partType.setTargetFolder(target);
			partType.setNode(target.getNode());
		}).build();
	}

	/**
	 * Assert that the given object has a foreign reference to the given target object
	 * @param object object with reference
	 * @param target target object
	 * @throws NodeException
	 */
	@Override
	protected void assertForeignReference(Folder object, Folder target) throws NodeException {
		assertThat(object).as("Folder with reference").isNotNull();
		assertThat(target).as("Referenced folder").isNotNull();
		assertThat(ContentNodeTestDataUtils.getPartType(FolderURLPartType.class, object.getObjectTag("reference"), "folder")).as("Reference part").isNotNull()
			.hasFieldOrPropertyWithValue("targetFolder", target)
			.hasFieldOrPropertyWithValue("node", target.getNode());
	}

	/**
	 * Assert that the given object has a reference to the given target object
	 * @param object object with reference
	 * @param target target object
	 * @throws NodeException
	 */
	@Override
	protected void assertReference(Folder object, Folder target) throws NodeException {
		assertThat(object).as("Object with reference").isNotNull();
		assertThat(target).as("Referenced object").isNotNull();
		assertThat(ContentNodeTestDataUtils.getPartType(FolderURLPartType.class, object.getObjectTag("reference"), "folder")).as("Reference part").isNotNull()
			.hasFieldOrPropertyWithValue("targetFolder", target)
			.hasFieldOrPropertyWithValue("node", target.getNode());
	}

	@Override
	protected StagingResponse<String> getStagingResponse(String stagingPackage, Folder folder) throws NodeException {
		// Lists the folders in the given folder, addressed by global ID, with the staging package
		// name set, so the response carries staging data for that package.
		return Trx.supply(() -> new FolderResourceImpl().list(
			new InFolderParameterBean().setFolderId(folder.getGlobalId().toString()).setStagingPackageName(stagingPackage),
			new FolderListParameterBean(), new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(),
			new EditableParameterBean(), new WastebinParameterBean()));
	}

	@Override
	protected StagingResponse<String> getLegacyStagingResponse(String stagingPackage, Folder folder) throws NodeException {
		// Legacy listing call, given the same folder global ID and staging package name as the
		// newer list call.
		return Trx.supply(() -> new FolderResourceImpl().getFolders(folder.getGlobalId().toString(), null, false,
			new InFolderParameterBean().setFolderId(folder.getGlobalId().toString()).setStagingPackageName(stagingPackage),
			new FolderListParameterBean(), new LegacyFilterParameterBean(), new LegacySortParameterBean(), new LegacyPagingParameterBean(),
			new EditableParameterBean(), new WastebinParameterBean()));
	}
}
