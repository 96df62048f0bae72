package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertRequiredPermissions;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.perm;
import static org.assertj.core.api.Assertions.entry;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.StageableNodeObject;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.response.StagingResponse;
import com.elbedor.contentnode.rest.model.response.StagingStatus;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.utils.Builder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Abstract test of some basic operations for all staging-capable object classes
 *
 * @param <T> object class
 */
public abstract class AbstractBaseContentStagingTest<T extends StageableNodeObject> extends AbstractContentStagingTest<T> {
	/**
	 * clazz is used to look objects up by global ID after import, and type is passed to the
	 * staging "add" call as the object type.
	 */
	protected AbstractBaseContentStagingTest(Class<T> clazz, String type) {
		super(clazz, type);
	}

	/**
	 * Test an export and re-import where a new object with the same GlobalId is imported
	 * @throws NodeException
	 */
	@Test
	public void testImportNewObject() throws NodeException {
		// create a staging object in the folder
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a staging package
		String packageName = "TestPackage";
		// The package is not filled here. The "add" call runs inside the permission check below,
		// and the later import relies on that call having put the object into the package.
		createContentPackage(packageName);

		// check permissions for adding the object to the staging package
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "add",
				new Class<?>[] {String.class, String.class, String.class, boolean.class},
				new Object[] {packageName, type, objectGlobalId, false},
				perm(TypePerms.admin, PermType.read),
				perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.modifycontent),
				// add read permission on root folder, where the page is stored in
				perm(nodeRootFolder, PermType.read),
				// add read permission on the object to export
				readPerm(stagedObject));

		// delete the staged page in the CMS
		Trx.consume(page -> page.delete(true), stagedObject);

		// check that the page was really deleted
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		// The object is deleted with delete(true) and must not be found by its global ID. Only
		// then does the import have to create a new object with the same global ID instead of
		// updating an existing one.
		assertThat(stagedObject).as("Deleted object").isNull();

		// check permissions for importing the staging package
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "importIntoCms", new Class<?>[] {String.class, long.class}, new Object[] {packageName, 0},
				perm(TypePerms.admin, PermType.read),
				perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read),
				// need read permission on root folder
				perm(nodeRootFolder, PermType.read),
				// need updatefolder permission on root folder
				perm(nodeRootFolder, PermType.updatefolder),
				readItemPerm(nodeRootFolder),
				createPerm(nodeRootFolder));

		// get the imported page
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// assert and cleanup
		Trx.consume(this::assertStagedObject, stagedObject, nodeRootFolder);
	}

	/**
	 * Test an export and re-import where the page is updated before import.
	 * @throws NodeException
	 */
	@Test
	public void testImportUpdatedObject() throws NodeException {
		// create a staging object in the folder
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a staging package
		String packageName = "TestPackage";
		// As in testImportNewObject, the object is added to the package only through the
		// permission check below. The update to version 2 happens after the export, so the import
		// has to overwrite it. That is why update permission on the object is required, not create
		// permission on the folder.
		createContentPackage(packageName);

		// check permissions for adding the object to the staging package
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "add",
				new Class<?>[] {String.class, String.class, String.class, boolean.class},
				new Object[] {packageName, type, objectGlobalId, false},
				perm(TypePerms.admin, PermType.read),
				perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.modifycontent),
				// add read permission on root folder, where the object is stored in
				perm(nodeRootFolder, PermType.read),
				// add read permission on the object to export
				readPerm(stagedObject));

		// update the page
		stagedObject = updateObject(stagedObject, 2);

		// check permissions for importing the staging package
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "importIntoCms", new Class<?>[] {String.class, long.class}, new Object[] {packageName, 0},
				perm(TypePerms.admin, PermType.read),
				perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read),
				// need read permission on root folder
				perm(nodeRootFolder, PermType.read),
				// need updatefolder permission on root folder
				perm(nodeRootFolder, PermType.updatefolder),
				readPerm(stagedObject),
				updatePerm(stagedObject));

		// get the imported object
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// assert and cleanup
		Trx.consume(this::assertStagedObject, stagedObject, nodeRootFolder);
	}

	/**
	 * Test an export and re-import where the destination folder path is missing
	 * @throws NodeException
	 */
	@Test
	public void testImportInFolderStructure() throws NodeException {
		// create a deeper folder structure
		Folder level1 = Builder.create(Folder.class, f -> {
			// Both levels are created below the root folder, so the staged object sits two folders
			// deep.
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Level 1");
			f.setPublishDir("/level1");
		}).build();
		String level1GlobalId = Trx.execute(f -> f.getGlobalId().toString(), level1);
		// The ID is read in its own transaction and captured by the level 2 builder as the mother
		// ID.
		Integer level1Id = Trx.execute(NodeObject::getId, level1);

		Folder level2 = Builder.create(Folder.class, f -> {
			f.setMotherId(level1Id);
			f.setName("Level 2");
			f.setPublishDir("/level2");
		}).build();
		// Global IDs of both folders are kept because the folders are deleted and must be found
		// again after the import re-creates them.
		String level2GlobalId = Trx.execute(f -> f.getGlobalId().toString(), level2);

		// create a staging object in the folder
		T stagedObject = createObject(level2, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a staging package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// check permissions for adding the object to the staging package
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "add",
				new Class<?>[] {String.class, String.class, String.class, boolean.class},
				new Object[] {packageName, type, objectGlobalId, false},
				perm(TypePerms.admin, PermType.read),
				perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.modifycontent),
				// add read permission on root folder, where the page is stored in
				perm(nodeRootFolder, PermType.read),
				// add read permission on level 1 folder
				perm(level1, PermType.read),
				// add read permission on level 2 folder
				perm(level2, PermType.read),
				// add read permission on the object to export
				readPerm(stagedObject));

		// delete the folder structure containing the staged object in the CMS
		Trx.consume(f -> f.delete(true), level1);

		// check that the object was really deleted
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		// Deleting level 1 with delete(true) is expected to remove level 2 and the staged object
		// with it.
		assertThat(stagedObject).as("Deleted object").isNull();

		// check permissions for importing the staging package
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "importIntoCms", new Class<?>[] {String.class, long.class}, new Object[] {packageName, 0},
				perm(TypePerms.admin, PermType.read),
				perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read),
				// need read permission on root folder
				perm(nodeRootFolder, PermType.read),
				// need updatefolder permission on root folder
				perm(nodeRootFolder, PermType.updatefolder),
				// need folder creation permission on root folder
				perm(nodeRootFolder, PermType.create),
				createPerm(nodeRootFolder),
				readItemPerm(nodeRootFolder));

		// get the imported page
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// get the imported folder
		level1 = Trx.supply(t -> t.getObject(Folder.class, level1GlobalId));
		// The re-created folders are expected to keep their original global IDs.
		level2 = Trx.supply(t -> t.getObject(Folder.class, level2GlobalId));
		assertThat(level1).as("Level 1 Folder").isNotNull();
		assertThat(level2).as("Level 2 Folder").isNotNull();

		// assert and cleanup
		Trx.consume(this::assertStagedObject, stagedObject, level2);

		// assert that the folder structure was re-created correctly
		try (Trx trx = new Trx()) {
			// getParentObject is evaluated inside a transaction, and the comparison checks that
			// the original hierarchy was rebuilt: object in level 2, level 2 in level 1.
			assertThat(stagedObject.getParentObject()).as("Parent folder").isEqualTo(level2);
			assertThat(level2.getParentObject()).as("Grandparent folder").isEqualTo(level1);
			trx.success();
		}
	}

	/**
	 * Test an export and re-import, where the imported page references some page
	 * @throws NodeException
	 */
	@Test
	public void testImportWithReference() throws NodeException {
		// create a referenced page
		Page referencedPage = Builder.create(Page.class, p -> {
			// A plain page used only as the reference target. It is never added to the package, so
			// it stays in the CMS during import.
			p.setFolderId(nodeRootFolder.getId());
			p.setTemplateId(template.getId());
			p.setName("Referenced page");
		}).build();

		// create a staging object in the folder
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// set a reference
		setPageReference(stagedObject, referencedPage);

		// create a staging package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// No permission check here, so the object is added directly and the response must be OK.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// delete the staged object in the CMS
		Trx.consume(o -> o.delete(true), stagedObject);

		// check that the staged object was really deleted
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		assertThat(stagedObject).as("Deleted object").isNull();

		// import the staging package
		importContentPackage(packageName);

		// get the staged object
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// assert and cleanup
		Trx.consume(this::assertPageReference, stagedObject, referencedPage);
	}

	/**
	 * Test an export and re-import, where the referenced page is deleted before import
	 * @throws NodeException
	 */
	@Test
	public void testImportWithUnresolvableReference() throws NodeException {
		// create a referenced page
		Page referencedPage = Builder.create(Page.class, p -> {
			p.setFolderId(nodeRootFolder.getId());
			p.setTemplateId(template.getId());
			p.setName("Referenced page");
		}).build();

		// create a staging object in the folder
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// set a reference
		setPageReference(stagedObject, referencedPage);

		// create a staging package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// The package is filled while the referenced page still exists. The page is deleted only
		// after the staged object, right before the import.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// delete the staged object in the CMS
		Trx.consume(o -> o.delete(true), stagedObject);

		// check that the staged object was really deleted
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		// The reference target is deleted next, so the import cannot resolve the reference.
		// assertPageReference is then called with null as the expected target.
		assertThat(stagedObject).as("Deleted object").isNull();

		// delete the referenced object
		Trx.consume(p -> p.delete(true), referencedPage);

		// import the staging package
		importContentPackage(packageName);

		// get the staged object
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// assert and cleanup
		Trx.consume(this::assertPageReference, stagedObject, null);
	}

	/**
	 * Test an export and re-import where the staged object is referenced from a folder
	 * @throws NodeException
	 */
	@Test
	public void testImportReferencedFromFolder() throws NodeException {
		// create a folder
		Folder level1 = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Level 1");
			f.setPublishDir("/level1");
		}).build();
		// The folder's global ID is kept because the folder is deleted with the object and
		// re-created by the import.
		String level1GlobalId = Trx.execute(f -> f.getGlobalId().toString(), level1);

		// create a staging object in the folder
		T stagedObject = createObject(level1, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// set the referencing folder field
		level1 = setForeignReference(level1, stagedObject);

		// create a staging package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// export the object
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// delete the folder containing the staged object
		Trx.consume(f -> f.delete(true), level1);

		// assert that the object was really deleted
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		// Deleting the folder with delete(true) is expected to take the contained object with it.
		assertThat(stagedObject).as("Deleted object").isNull();

		// import the staging package
		importContentPackage(packageName);

		// get the imported object
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// get the imported folder and assert and cleanup
		level1 = Trx.supply(t -> t.getObject(Folder.class, level1GlobalId));
		// Only the object was added, yet the folder is expected back, still referencing the
		// re-imported object.
		Trx.consume(this::assertForeignReference, level1, stagedObject);
	}

	/**
	 * Test an export where the staged object is put into the wastebin before the import
	 * @throws NodeException
	 */
	@Test
	public void testImportInWastebin() throws NodeException {
		// create a staged object in the root folder
		T object = createObject(nodeRootFolder, 1);

		// get the global ID
		GlobalId objectGlobalId = Trx.execute(NodeObject::getGlobalId, object);

		// create a package and export the object
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// This test keeps the GlobalId object, so it is converted to a string for the REST call.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId.toString(), false));

		// update the object and delete it
		object = updateObject(object, 2);
		// delete() without true is expected to move the object into the wastebin, not remove it.
		Trx.consume(o -> o.delete(), object);

		// assert that the object is found in the wastebin
		try (Trx trx = new Trx(); WastebinFilter wbf = WastebinFilter.get(true, node)) {
			// reload returns a NodeObject, so an unchecked cast back to T is needed.
			object = (T) object.reload();
			assertThat(object).as("Object in wastebin").isNotNull().hasFieldOrPropertyWithValue("deleted", true);
			trx.success();
		}

		// import the staging package
		importContentPackage(packageName);

		// get the imported object
		object = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// assert the imported object
		Trx.consume(this::assertStagedObject, object, nodeRootFolder);
	}

	/**
	 * Test an export where the containing folder is put into the wastebin before the import
	 * @throws NodeException
	 */
	@Test
	public void testImportIntoFolderInWastebin() throws NodeException {
		// create a folder and a staged object in the folder
		Folder folder = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Folder");
			f.setPublishDir("/");
		}).build();
		// The folder's publish directory is "/", the same as used for other folders below the root
		// in this test class.
		T object = createObject(folder, 1);

		// get the global ID
		GlobalId objectGlobalId = Trx.execute(NodeObject::getGlobalId, object);

		// create a package and export the object
		String packageName = "TestPackage";
		createContentPackage(packageName);

		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId.toString(), false));

		// delete the object and the folder
		Trx.consume(o -> o.delete(true), object);
		// The object is removed with delete(true), and only the folder goes into the wastebin. The
		// import must then both re-create the object and restore the folder.
		Trx.consume(o -> o.delete(), folder);

		// assert that the object is deleted and the folder is found in the wastebin
		try (Trx trx = new Trx(); WastebinFilter wbf = WastebinFilter.get(true, node)) {
			object = (T) object.reload();
			assertThat(object).as("Deleted object").isNull();
			folder = folder.reload();
			// The folder must still exist with deleted set to true, so the import sees a wastebin
			// folder rather than a missing one.
			assertThat(folder).as("Folder in wastebin").isNotNull().hasFieldOrPropertyWithValue("deleted", true);
			trx.success();
		}

		// import the staging package
		importContentPackage(packageName);

		// get the imported object
		object = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// check that the folder was also restored
		folder = (Folder) Trx.execute(NodeObject::reload, folder);
		Trx.consume(f -> assertThat(f).as("Restored folder").isNotNull(), folder);

		// assert the imported object in the restored folder
		Trx.consume(this::assertStagedObject, object, folder);
	}

	/**
	 * Test an export and re-import where the page is moved (to a different folder) before import.
	 * @throws NodeException
	 */
	@Test
	public void testImportMovedObject() throws NodeException {
		// prepare a source folder
		Folder sourceFolder = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Source Folder");
			f.setPublishDir("/source");
		}).build();

		// The package holds the object as it was in the source folder. After the import the object
		// is expected back in the re-created source folder, not in the target folder it was moved
		// to.
		GlobalId sourceFolderGlobalId = Trx.execute(NodeObject::getGlobalId, sourceFolder);

		// prepare a target folder
		Folder targetFolder = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Target Folder");
			f.setPublishDir("/target");
		}).build();

		// create a staging object in the folder
		T stagedObject = createObject(sourceFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a staging package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// objectGlobalId is already a String here.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId.toString(), false));

		// move the staged object to the target folder
		moveObject(stagedObject, targetFolder);

		// delete the staged folder in the CMS
		Trx.consume(folder -> folder.delete(true), sourceFolder);

		// import the staging package
		importContentPackage(packageName);

		// get the imported folder and object
		sourceFolder = Trx.supply(t -> t.getObject(Folder.class, sourceFolderGlobalId));
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));

		// assert and cleanup
		Trx.consume(this::assertStagedObject, stagedObject, sourceFolder);
	}

	/**
	 * Test an export and re-import, where the staged object references the other staged object and vice versa
	 * @throws NodeException
	 */
	@Test
	public void testImportReferencingEachOther() throws NodeException {
		// create two staged objects
		T object1 = createObject(nodeRootFolder, 1);
		GlobalId object1GlobalId = Trx.execute(NodeObject::getGlobalId, object1);
		// Both objects use version 1. They are told apart only by their global IDs.
		T object2 = createObject(nodeRootFolder, 1);
		GlobalId object2GlobalId = Trx.execute(NodeObject::getGlobalId, object2);

		// set the references
		setReference(object1, object2);
		// Each reference can only be set once both objects exist, so the creation steps above must
		// come first.
		setReference(object2, object1);

		// create a staging package, add both objects separately
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// Each object is added with its own call, so the package holds two separate entries.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, object1GlobalId.toString(), false));

		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, object2GlobalId.toString(), false));

		// delete both staged objects in the CMS
		Trx.consume(object -> object.delete(true), object1);
		// Both objects are gone before import, so the import has to create both and resolve
		// references that point at an object not yet imported.
		Trx.consume(object -> object.delete(true), object2);

		// import the staging package
		importContentPackage(packageName);

		// get the imported objects
		object1 = Trx.supply(t -> t.getObject(clazz, object1GlobalId));
		object2 = Trx.supply(t -> t.getObject(clazz, object2GlobalId));

		// assert and cleanup
		Trx.consume(this::assertReference, object1, object2);
		// The reference is checked in both directions, because either object may be imported
		// first.
		Trx.consume(this::assertReference, object2, object1);
	}

	/**
	 * Test the staging info operation
	 * @throws NodeException
	 */
	@Test
	public void testStagingInfo() throws NodeException {
		// create a staged object
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// Before the add, the root folder's status is expected to list exactly the staged object
		// with included set to false. containsOnly fails if any other object in the folder
		// appears.
		StagingResponse<String> stagingResponse = getStagingResponse(packageName, nodeRootFolder);
		assertThat(stagingResponse.getStagingStatus()).as("Staging status").isNotNull()
				.containsOnly(entry(objectGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(false)));

		// export the object
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// After the add, the same entry must report included set to true for this package.
		stagingResponse = getStagingResponse(packageName, nodeRootFolder);
		assertThat(stagingResponse.getStagingStatus()).as("Staging status").isNotNull()
				.containsOnly(entry(objectGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(true)));
	}

	/**
	 * Test the legacy staging info operation
	 * @throws NodeException
	 */
	@Test
	public void testLegacyStagingInfo() throws NodeException {
		// create a staged object
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a package
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// Same expectations as testStagingInfo, but through the legacy staging info operation.
		StagingResponse<String> stagingResponse = getLegacyStagingResponse(packageName, nodeRootFolder);
		assertThat(stagingResponse.getStagingStatus()).as("Staging status").isNotNull()
				.containsOnly(entry(objectGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(false)));

		// export the object
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		stagingResponse = getLegacyStagingResponse(packageName, nodeRootFolder);
		assertThat(stagingResponse.getStagingStatus()).as("Staging status").isNotNull()
				.containsOnly(entry(objectGlobalId, new StagingStatus().setPackageName(packageName).setIncluded(true)));
	}

	/**
	 * Test that deleted objects are not included in the staging package
	 * @throws NodeException
	 * @throws IOException
	 */
	@Test
	public void testExportDeletedObject() throws NodeException, IOException {
		// create a staged object
		T stagedObject = createObject(nodeRootFolder, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a package and add the object to it
		String packageName = "TestPackage";
		createContentPackage(packageName);

		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// assert that the global ID exists within the ContentStaging package
		assertThat(containedGlobalIds(packageName)).as("Contained global IDs").contains(objectGlobalId);

		// delete the object
		Trx.consume(o -> o.delete(true), stagedObject);

		// assert that the object is deleted
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		// The package still contains the deleted object from the earlier add. Re-exporting from
		// the CMS with 0L must drop its global ID.
		assertThat(stagedObject).as("Deleted object").isNull();

		// export the ContentStaging package from the CMS
		assertResponseOK(new ContentStagingResourceImpl().exportFromCms(packageName, 0L));

		// assert that the global ID does not exist anymore in the ContentStaging package
		assertThat(containedGlobalIds(packageName)).as("Contained global IDs").doesNotContain(objectGlobalId);
	}

	/**
	 * Test that exporting an object, which was moved out of a folder that was deleted afterwards,
	 * includes the new folder and no longer the deleted one
	 * @throws NodeException
	 * @throws IOException
	 */
	@Test
	public void testExportMovedObjectsFromDeletedFolder() throws NodeException, IOException {
		// prepare a source folder
		Folder source = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Source folder");
		}).build();
		// These folders have no publish directory set. Only their global IDs in the package are
		// checked.
		String sourceGlobalId = Trx.execute(f -> f.getGlobalId().toString(), source);

		// prepare a target folder
		Folder target = Builder.create(Folder.class, f -> {
			f.setMotherId(nodeRootFolder.getId());
			f.setName("Target folder");
		}).build();
		String targetGlobalId = Trx.execute(f -> f.getGlobalId().toString(), target);

		// create a staged object
		T stagedObject = createObject(source, 1);

		// get the global ID
		String objectGlobalId = Trx.execute(o -> o.getGlobalId().toString(), stagedObject);

		// create a package and add the object to it
		String packageName = "TestPackage";
		createContentPackage(packageName);

		// Adding the object also puts its containing folder into the package, but not the
		// unrelated target folder.
		assertResponseOK(new ContentStagingResourceImpl().add(packageName, type, objectGlobalId, false));

		// assert that the global IDs of the source folder and the object exist within the ContentStaging package, but not the one of the target
		assertThat(containedGlobalIds(packageName)).as("Contained global IDs")
			.contains(sourceGlobalId, objectGlobalId).doesNotContain(targetGlobalId);

		// move the object
		moveObject(stagedObject, target);

		// delete the source folder
		Trx.consume(folder -> folder.delete(true), source);

		// assert that the source folder is deleted
		source = Trx.supply(t -> t.getObject(Folder.class, sourceGlobalId));
		// The source folder is deleted only after the move, so the staged object must survive in
		// the target folder.
		assertThat(source).as("Deleted source folder").isNull();

		// assert that the staged object still exists
		stagedObject = Trx.supply(t -> t.getObject(clazz, objectGlobalId));
		assertThat(stagedObject).as("Moved staged object").isNotNull();

		// export the ContentStaging package from the CMS
		assertResponseOK(new ContentStagingResourceImpl().exportFromCms(packageName, 0L));

		// assert that the global ID of the target folder and the moved object now exist in the ContentStaging package, not for the source anymore
		assertThat(containedGlobalIds(packageName)).as("Contained global IDs")
			.contains(targetGlobalId, objectGlobalId).doesNotContain(sourceGlobalId);
	}

	/**
	 * Get a set of global IDs contained in a package
	 * @param packageName package name
	 * @return set of global IDs
	 * @throws IOException
	 */
	protected Set<String> containedGlobalIds(String packageName) throws IOException {
		// Packages are read from disk below the "filepath" preference. For example, filepath
		// "/cms" and package "TestPackage" give "/cms/content/content-packages/TestPackage".
		Path root = Paths.get(NodeConfigRuntimeConfiguration.getPreferences().getProperty("filepath"), "content",
				"content-packages");
		Path packageRoot = root.resolve(packageName);
		Set<String> foundGlobalIds = new HashSet<>();
		// Files.walk also visits the package directory itself and its subdirectories. Only regular
		// files are checked, and a missing package directory makes the walk throw an IOException.
		try (Stream<Path> paths = Files.walk(packageRoot)) {
			paths.forEach(path -> {
				if (Files.isRegularFile(path)) {
					// Files for which getObjectId yields no ID are skipped. The set collapses
					// duplicate IDs found in several files.
					ContentStagingResourceImpl.getObjectId(path).ifPresent(id -> foundGlobalIds.add(id));
				}
			});
		}

		return foundGlobalIds;
	}

	/**
	 * Create a staging object in the given folder.
	 * @param folder container folder
	 * @param version version
	 * @return staging object
	 * @throws NodeException
	 */
	protected abstract T createObject(Folder folder, int version) throws NodeException;

	/**
	 * Update the given staging object.
	 * @param object object to update
	 * @param version new version
	 * @return modified object
	 * @throws NodeException
	 */
	protected abstract T updateObject(T object, int version) throws NodeException;

	/**
	 * Move the given staging object to the target folder.
	 * @param object staging object
	 * @param target target folder
	 * @return modified object
	 * @throws NodeException
	 */
	protected abstract T moveObject(T object, Folder target) throws NodeException;

	/**
	 * Set a reference to some other staging object
	 * @param object staging object
	 * @param reference referenced staging object
	 * @return modified staging object
	 * @throws NodeException
	 */
	protected abstract T setReference(T object, T reference) throws NodeException;

	/**
	 * Assert that the given object is a correctly imported staged object
	 * @param object imported staged object
	 * @param folder expected container folder
	 * @throws NodeException
	 */
	protected abstract void assertStagedObject(T object, Folder folder) throws NodeException;

	/**
	 * Set a reference from the given folder to the given staged object
	 * @param folder referencing folder
	 * @param object staging object
	 * @return modified folder
	 * @throws NodeException
	 */
	protected abstract Folder setForeignReference(Folder folder, T object) throws NodeException;

	/**
	 * Assert that the given folder is correctly imported and references the given staged object
	 * @param folder imported folder
	 * @param object staging object
	 * @throws NodeException
	 */
	protected abstract void assertForeignReference(Folder folder, T object) throws NodeException;

	/**
	 * Assert that the given staging object references the other staging object
	 * @param object imported staging object
	 * @param reference expected referenced staging object
	 * @throws NodeException
	 */
	protected abstract void assertReference(T object, T reference) throws NodeException;

	/**
	 * Get the result of the staging info operation for the given folder
	 * @param packageName package name
	 * @param object folder
	 * @return result
	 * @throws NodeException
	 */
	protected abstract StagingResponse<String> getStagingResponse(String packageName, Folder object) throws NodeException;

	/**
	 * Get the result of the legacy staging info operation for the given folder
	 * @param packageName package name
	 * @param object folder
	 * @return result
	 * @throws NodeException
	 */
	protected abstract StagingResponse<String> getLegacyStagingResponse(String packageName, Folder object) throws NodeException;
}
