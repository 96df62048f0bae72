package com.elbedor.contentnode.tests.export;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ConstructCategory;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper.Conflict;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper.ImportAction;
import com.elbedor.testutils.StreamUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Needed for the raw casts of objects returned by the transaction and of the datasource entries.
 */
@SuppressWarnings("unchecked")
public class ImportConflictSandboxTest extends AbstractImportExportSandboxTest {

	/**
	 * These fields hold the values the imported objects had before doLocalChanges altered them.
	 * checkLocalChanges compares against them when it expects the changes to be undone, so
	 * doLocalChanges must run first in the same test.
	 */
	private String constructCategoryName;

	private boolean constructSubtags;

	private String languageCode;

	private String datasourceEntryValue;

	private String fileData;

	private String imageDescription;

	private String pageTagName;

	private String folderPubDir;

	private String templateSource;

	private String tagDefDescription;

	@Test
	public void testMissingFolderConflict() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		// No root folder is set on this import, unlike in the other tests. The conflicts below are
		// tied to that missing folder.
		Import imp = new Import(info.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());
		imp.invoke();

		// now check for the importer imformation for correct results
		// The root folder is missing (and replaced by our new folder)
		importExportHelper.assertExpectedConflicts(info.getId(), new Conflict("folder", CONSTRUCT), new Conflict("folder", FILE),
				new Conflict("folder", IMAGE), new Conflict("folder", FOLDER), new Conflict("folder", PAGE_1), new Conflict("folder", PAGE_2),
				new Conflict("folder", TEMPLATE), 
				// These objects already exist (but the perms were changed)
				new Conflict("modified", EXISTING_CONSTRUCT), new Conflict("modified", EXISTING_CONTENT_LANGUAGE),
				new Conflict("modified", EXISTING_OBJTAG_DEF_1), new Conflict("modified", EXISTING_OBJTAG_DEF_2));
	}

	@Test
	public void testMissingCreatePermissionConflict() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		// Import root is folder 55 here too. Every imported object, including those that already
		// existed, is expected to report a permission conflict.
		Import imp = new Import(info.getId(), 10, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// now check for the importer imformation for correct results		
		importExportHelper.assertExpectedConflicts(info.getId(), new Conflict("permission", CONSTRUCT), new Conflict("permission", CONSTRUCT_CATEGORY),
				new Conflict("permission", CONTENT_LANGUAGE), new Conflict("permission", DATASOURCE), new Conflict("permission", FILE),
				new Conflict("permission", IMAGE), new Conflict("permission", FOLDER), new Conflict("permission", OBJTAG_DEF_1),
				new Conflict("permission", OBJTAG_DEF_2), new Conflict("permission", OBJTAG_DEF_3), new Conflict("permission", OBJTAG_DEF_4),
				new Conflict("permission", OBJTAG_DEF_5), new Conflict("permission", PAGE_1), new Conflict("permission", PAGE_2),
				new Conflict("permission", TEMPLATE),
				// These objects already exist (but the perms were changed)
				new Conflict("permission", EXISTING_CONSTRUCT), new Conflict("permission", EXISTING_CONTENT_LANGUAGE),
				new Conflict("permission", EXISTING_OBJTAG_DEF_1), new Conflict("permission", EXISTING_OBJTAG_DEF_2));
	}

	@Test
	public void testUnmodifiedImport() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_22.zip"));
		// The update runs twice against the same import information. This run with true is
		// followed only by a conflict check, and the run with false further down is followed by
		// the check of the performed actions.
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_22.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId());

		imp = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		imp.getOutputPath().mkdirs();
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_22.zip"), imp.getOutputPath());
		imp.invoke();
		testContext.getContext().getTransaction().commit(false);

		// now check, whether the objects have really been imported
		importExportHelper.assertExpectedActions(updateInfo.getId(),
				// constructcategory
				new ImportAction("unchanged", 10203, CONSTRUCT_CATEGORY),
				// construct
				new ImportAction("unchanged", 10004, CONSTRUCT), new ImportAction("unchanged", 10004, EXISTING_CONSTRUCT),
				// languages
				new ImportAction("unchanged", 10023, CONTENT_LANGUAGE), new ImportAction("unchanged", 10023, EXISTING_CONTENT_LANGUAGE),
				// datasource
				new ImportAction("unchanged", 10024, DATASOURCE),
				// tag definitions
				new ImportAction("unchanged", 40, OBJTAG_DEF_1), new ImportAction("unchanged", 40, OBJTAG_DEF_2),
				new ImportAction("unchanged", 40, OBJTAG_DEF_3), new ImportAction("unchanged", 40, OBJTAG_DEF_4),
				new ImportAction("unchanged", 40, OBJTAG_DEF_5), new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_1),
				new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_2),
				// folder
				new ImportAction("unchanged", 10002, FOLDER),
				// template
				new ImportAction("unchanged", 10006, TEMPLATE),
				// pages
				new ImportAction("replaced", 10007, PAGE_1), new ImportAction("replaced", 10007, PAGE_2),
				// file
				new ImportAction("unchanged", 10008, FILE),
				// image
				new ImportAction("replaced", 10011, IMAGE));
	}

	@Test
	public void testModifiedNamesImport() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_23.zip"));
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_23.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId());

		imp = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		imp.getOutputPath().mkdirs();
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_23.zip"), imp.getOutputPath());
		imp.invoke();

		// now check, whether the objects have really been imported
		importExportHelper.assertExpectedActions(updateInfo.getId(),
				// constructcategory
				new ImportAction("replaced", 10203, CONSTRUCT_CATEGORY),
				// construct
				new ImportAction("replaced", 10004, CONSTRUCT), new ImportAction("unchanged", 10004, EXISTING_CONSTRUCT),
				// languages
				new ImportAction("replaced", 10023, CONTENT_LANGUAGE), new ImportAction("unchanged", 10023, EXISTING_CONTENT_LANGUAGE),
				// datasource
				new ImportAction("replaced", 10024, DATASOURCE),
				// tag definitions
				new ImportAction("replaced", 40, OBJTAG_DEF_1), new ImportAction("replaced", 40, OBJTAG_DEF_2),
				new ImportAction("replaced", 40, OBJTAG_DEF_3), new ImportAction("replaced", 40, OBJTAG_DEF_4),
				new ImportAction("replaced", 40, OBJTAG_DEF_5), new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_1),
				new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_2),
				// folder
				new ImportAction("replaced", 10002, FOLDER),
				// template
				new ImportAction("replaced", 10006, TEMPLATE),
				// pages
				new ImportAction("replaced", 10007, PAGE_1), new ImportAction("replaced", 10007, PAGE_2),
				// file
				new ImportAction("replaced", 10008, FILE),
				// image
				new ImportAction("replaced", 10011, IMAGE));
	}

	@Test
	public void testModifiedContentsImport() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_22.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_22.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_24.zip"));
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_24.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId());

		imp = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		imp.getOutputPath().mkdirs();
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_24.zip"), imp.getOutputPath());
		imp.invoke();

		// now check, whether the objects have really been imported
		importExportHelper.assertExpectedActions(updateInfo.getId(),
				// constructcategory
				new ImportAction("replaced", 10203, CONSTRUCT_CATEGORY),
				// construct
				new ImportAction("replaced", 10004, CONSTRUCT), new ImportAction("unchanged", 10004, EXISTING_CONSTRUCT),
				// languages
				new ImportAction("replaced", 10023, CONTENT_LANGUAGE), new ImportAction("unchanged", 10023, EXISTING_CONTENT_LANGUAGE),
				// datasource
				new ImportAction("replaced", 10024, DATASOURCE),
				// tag definitions
				new ImportAction("replaced", 40, OBJTAG_DEF_1), new ImportAction("replaced", 40, OBJTAG_DEF_2),
				new ImportAction("replaced", 40, OBJTAG_DEF_3), new ImportAction("replaced", 40, OBJTAG_DEF_4),
				new ImportAction("replaced", 40, OBJTAG_DEF_5), new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_1),
				new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_2),
				// folder
				new ImportAction("replaced", 10002, FOLDER),
				// template
				new ImportAction("replaced", 10006, TEMPLATE),
				// pages
				new ImportAction("replaced", 10007, PAGE_1), new ImportAction("replaced", 10007, PAGE_2),
				// file
				new ImportAction("replaced", 10008, FILE),
				// image
				new ImportAction("replaced", 10011, IMAGE));
	}

	@Test
	public void testRemovedObjectsImport() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_24.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_24.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_25.zip"));
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_25.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId());

		imp = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		imp.getOutputPath().mkdirs();
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_25.zip"), imp.getOutputPath());
		imp.invoke();

		// now check, whether the objects have really been imported
		importExportHelper.assertExpectedActions(updateInfo.getId(),
				// constructcategory
				new ImportAction("deleted", 10203, CONSTRUCT_CATEGORY),
				// construct
				new ImportAction("deleted", 10004, CONSTRUCT),
				// languages
				new ImportAction("deleted", 10023, CONTENT_LANGUAGE), new ImportAction("unchanged", 10023, EXISTING_CONTENT_LANGUAGE),
				// datasource
				new ImportAction("deleted", 10024, DATASOURCE),
				// tag definitions
				new ImportAction("deleted", 40, OBJTAG_DEF_1), new ImportAction("deleted", 40, OBJTAG_DEF_2),
				new ImportAction("deleted", 40, OBJTAG_DEF_3), new ImportAction("deleted", 40, OBJTAG_DEF_4),
				new ImportAction("deleted", 40, OBJTAG_DEF_5),
				// folder
				new ImportAction("deleted", 10002, FOLDER),
				// template
				new ImportAction("deleted", 10006, TEMPLATE),
				// pages
				new ImportAction("deleted", 10007, PAGE_1), new ImportAction("deleted", 10007, PAGE_2),
				// file
				new ImportAction("deleted", 10008, FILE),
				// image
				new ImportAction("deleted", 10011, IMAGE));
	}

	/**
	 * Test behaviour, when overwriting local changes
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalModifiedOverwrite() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// perform local modifications
		doLocalChanges();

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_22.zip"));
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_22.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId(),
				// constructcategory
				new Conflict("modified", CONSTRUCT_CATEGORY),
				// construct
				new Conflict("modified", CONSTRUCT),
				// languages
				new Conflict("modified", CONTENT_LANGUAGE),
				// datasource
				new Conflict("modified", DATASOURCE),
				// file
				new Conflict("modified", FILE),
				// image
				new Conflict("modified", IMAGE),
				// pages
				new Conflict("modified", PAGE_1),
				// folder
				new Conflict("modified", FOLDER),
				// template
				new Conflict("modified", TEMPLATE),
				// tag definitions
				new Conflict("modified", OBJTAG_DEF_1));

		// Conflicts are resolved with overwrite. Every object with a "modified" conflict is
		// replaced, and checkLocalChanges(true) then expects all local changes to be gone.
		imp = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		// no need to set the outputPath directory here, the imported files are already extracted
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// now check, whether the objects have really been imported
		// since all conflicts have been for are overwritten, all objects
		// should be replaced or unchanged
		importExportHelper.assertExpectedActions(updateInfo.getId(),
				// constructcategory
				new ImportAction("replaced", 10203, CONSTRUCT_CATEGORY),
				// construct
				new ImportAction("replaced", 10004, CONSTRUCT), new ImportAction("unchanged", 10004, EXISTING_CONSTRUCT),
				// languages
				new ImportAction("replaced", 10023, CONTENT_LANGUAGE), new ImportAction("unchanged", 10023, EXISTING_CONTENT_LANGUAGE),
				// datasource
				new ImportAction("replaced", 10024, DATASOURCE),
				// tag definitions
				new ImportAction("replaced", 40, OBJTAG_DEF_1), new ImportAction("unchanged", 40, OBJTAG_DEF_2),
				new ImportAction("unchanged", 40, OBJTAG_DEF_3), new ImportAction("unchanged", 40, OBJTAG_DEF_4),
				new ImportAction("unchanged", 40, OBJTAG_DEF_5), new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_1),
				new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_2),
				// folder
				new ImportAction("replaced", 10002, FOLDER),
				// template
				new ImportAction("replaced", 10006, TEMPLATE),
				// pages
				new ImportAction("replaced", 10007, PAGE_1), new ImportAction("replaced", 10007, PAGE_2),
				// file
				new ImportAction("replaced", 10008, FILE),
				// image
				new ImportAction("replaced", 10011, IMAGE));

		// now check whether local changes are overwritten
		checkLocalChanges(true);
	}

	/**
	 * Test behaviour, when local changes are ignored
	 * 
	 * @throws Exception
	 */
	@Test
	public void testLocalModifiedIgnore() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// perform local modifications
		doLocalChanges();

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_22.zip"));
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_22.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId(),
				// constructcategory
				new Conflict("modified", CONSTRUCT_CATEGORY),
				// construct
				new Conflict("modified", CONSTRUCT),
				// languages
				new Conflict("modified", CONTENT_LANGUAGE),
				// datasource
				new Conflict("modified", DATASOURCE),
				// file
				new Conflict("modified", FILE),
				// image
				new Conflict("modified", IMAGE),
				// pages
				new Conflict("modified", PAGE_1),
				// folder
				new Conflict("modified", FOLDER),
				// template
				new Conflict("modified", TEMPLATE),
				// tag definitions
				new Conflict("modified", OBJTAG_DEF_1));

		// With ignore, every object listed as a conflict above keeps its local state. Only objects
		// without a conflict are imported, so PAGE_2 is still replaced and
		// checkLocalChanges(false) expects every local change to be present.
		imp = new Import(updateInfo.getId(), 9, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
		// no need to set the outputPath directory here, the imported files are already extracted
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// now check, whether the objects have really been imported
		//
		// The local modifications shall be kept, therefore all objects that have conflicts
		// shall be ignored, except the new pages which didn't exist before
		importExportHelper.assertExpectedActions(updateInfo.getId(),
				// constructcategory
				new ImportAction("ignored", 10203, CONSTRUCT_CATEGORY),
				// construct
				new ImportAction("ignored", 10004, CONSTRUCT), new ImportAction("unchanged", 10004, EXISTING_CONSTRUCT),
				// languages
				new ImportAction("ignored", 10023, CONTENT_LANGUAGE), new ImportAction("unchanged", 10023, EXISTING_CONTENT_LANGUAGE),
				// datasource
				new ImportAction("ignored", 10024, DATASOURCE),
				// tag definitions
				new ImportAction("ignored", 40, OBJTAG_DEF_1), new ImportAction("unchanged", 40, OBJTAG_DEF_2),
				new ImportAction("unchanged", 40, OBJTAG_DEF_3), new ImportAction("unchanged", 40, OBJTAG_DEF_4),
				new ImportAction("unchanged", 40, OBJTAG_DEF_5), new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_1),
				new ImportAction("unchanged", 40, EXISTING_OBJTAG_DEF_2),
				// folder
				new ImportAction("ignored", 10002, FOLDER),
				// template
				new ImportAction("ignored", 10006, TEMPLATE),
				// pages
				new ImportAction("ignored", 10007, PAGE_1), new ImportAction("replaced", 10007, PAGE_2),
				// file
				new ImportAction("ignored", 10008, FILE),
				// image
				new ImportAction("ignored", 10011, IMAGE));

		// now check whether local changes are kept
		checkLocalChanges(false);
	}

	/**
	 * Assert, that conflicts will be raised, when trying to delete objects that have local usage
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRemoveWithLocalUsage() throws Exception {
		ImportInformation info = importExportHelper.addNewImport(ImportConflictSandboxTest.class.getResource("TestExport_21.zip"));
		Import imp = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_21.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// Commit the modifications
		testContext.getContext().getTransaction().commit(false);

		// Use the imported objects in some (contentrepository?) objects
		Transaction t = testContext.getContext().getTransaction();

		// create a new page with objects from the import
		Page newPage = t.createObject(Page.class);
		// The page lies in folder 55, the same folder every import in this test uses as root.
		// Through its template, language, content tag and object tag it uses imported objects that
		// TestExport_25.zip removes.
		newPage.setFolderId(55);
		newPage.setTemplateId(t.getObject(Template.class, TEMPLATE).getId());
		newPage.setLanguage(t.getObject(ContentLanguage.class, CONTENT_LANGUAGE));
		// A construct id that cannot be converted to an int becomes -1.
		int constructId = ObjectTransformer.getInt(t.getObject(Construct.class, CONSTRUCT).getId(), -1);
		newPage.getContent().addContentTag(constructId);
		// The object tag definition's tag name is cut after its first 7 characters to get the name
		// the page's object tag is looked up by. A name shorter than 7 characters throws
		// StringIndexOutOfBoundsException. Enabling the tag makes the page reference OBJTAG_DEF_2,
		// which is one of the four "referenced" conflicts asserted below.
		newPage.getObjectTag(t.getObject(ObjectTagDefinition.class, OBJTAG_DEF_2).getObjectTag().getName().substring(7))
				.setEnabled(true);
		newPage.save();
		newPage.unlock();

		// Update the import
		ImportInformation updateInfo = importExportHelper.addUpdateImport(info, ImportConflictSandboxTest.class.getResource("TestExport_25.zip"));
		imp = new Import(updateInfo.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// create the temporary directory for the import
		imp.getOutputPath().mkdirs();

		// copy the import file to the temporary directory
		importExportTestUtils.file.copyResourceToDirectory(getClass().getResource("TestExport_25.zip"), imp.getOutputPath());

		// Set the root folder to No Perm Folder of node WOCat
		imp.setFolder(55);
		imp.invoke();

		// now check for the importer imformation for correct results
		importExportHelper.assertExpectedConflicts(updateInfo.getId(),
				// template
				new Conflict("referenced", TEMPLATE),
				// language
				new Conflict("referenced", CONTENT_LANGUAGE),
				// construct
				new Conflict("referenced", CONSTRUCT),
				// tagdefinition
				new Conflict("referenced", OBJTAG_DEF_2));
	}

	/**
	 * Apply changes to elements which were imported
	 * @throws Exception
	 */
	protected void doLocalChanges() throws Exception {
		// Delay by 2 seconds, to make sure that gdate values change
		Thread.sleep(2000);

		// Get transaction
		Transaction t = testContext.getContext().getTransaction();

		// start with the constructCategory
		ConstructCategory constructCategory = t.getObject(ConstructCategory.class, CONSTRUCT_CATEGORY, true);
		// The category name is written for language id 1 only, so the current language is switched
		// first so that the name captured and later compared is the one for that language.
		// checkLocalChanges must switch to the same id before reading.
		ContentNodeHelper.setLanguageId(1);

		// change some field of the category
		constructCategoryName = constructCategory.getName().toString();
		constructCategory.setName("bliblablubb", 1);

		// save the category
		constructCategory.save();

		// Change a field of the construct
		Construct construct = t.getObject(Construct.class, CONSTRUCT, true);
		constructSubtags = construct.mayContainSubtags();
		// The flag is inverted rather than set to a fixed value, so the local check expects the
		// negation of the stored original.
		construct.setMayContainSubtags(!construct.mayContainSubtags());

		// save the construct
		construct.save();

		// change the language (code)
		ContentLanguage language = t.getObject(ContentLanguage.class, CONTENT_LANGUAGE, true);
		// The language code is replaced with a fixed value, and the check expects "exp2" when
		// changes are kept.
		languageCode = language.getCode();
		language.setCode("exp2");
		language.save();

		// Change the first entry of the datasource
		Datasource datasource = t.getObject(Datasource.class, DATASOURCE, true);
		// The datasource is expected to have at least one entry. An empty entry list makes get(0)
		// throw.
		DatasourceEntry entry = datasource.getEntries().get(0);
		datasourceEntryValue = entry.getValue();
		// The suffix is appended to the original value, and checkLocalChanges rebuilds the same
		// string for comparison. For example "x" becomes "x - changed".
		entry.setValue(entry.getValue() + " - changed");
		datasource.save();

		// change the filedata
		File file = t.getObject(File.class, FILE, true);
		// The whole file content is read as a string before it is replaced, so the check can
		// compare the restored content with it.
		fileData = StreamUtils.readFromStream(file.getFileStream());
		// The new content is the three bytes 'a', 'b', 'c', which checkLocalChanges reads back as
		// the string "abc".
		file.setFileStream(new ByteArrayInputStream(new byte[] { 'a', 'b', 'c' }));
		file.save();

		// Change the description of the image
		ImageFile image = t.getObject(ImageFile.class, IMAGE, true);
		imageDescription = image.getDescription();
		image.setDescription("This is a super image");
		image.save();

		// Add a contenttag to the page
		Page page = t.getObject(Page.class, PAGE_1, true);
		ContentTag newTag = page.getContent().addContentTag(ObjectTransformer.getInt(construct.getId(), -1));
		// Only the generated tag name is kept. checkLocalChanges looks the tag up by this name and
		// expects it to be absent once the import has overwritten the page.
		pageTagName = newTag.getName();
		page.save();
		page.unlock();

		// Change the folder
		Folder folder = t.getObject(Folder.class, FOLDER, true);
		folderPubDir = folder.getPublishDir();
		folder.setPublishDir("/blablabla");
		folder.save();

		// Modify the source of the template
		Template template = t.getObject(Template.class, TEMPLATE, true);
		templateSource = template.getSource();
		template.setSource("<html></html>");
		template.save();
		template.unlock();

		// Change the description of a tag definition
		ObjectTagDefinition tagDefinition = t.getObject(ObjectTagDefinition.class, OBJTAG_DEF_1, true);
		// The description is set for language id 2. The current language switches before the
		// original is read so the captured value and the later check refer to that same language.
		ContentNodeHelper.setLanguageId(2);
		tagDefDescription = tagDefinition.getDescription();
		tagDefinition.setDescription("Wow", 2);
		tagDefinition.save();

		// All local changes are committed together so that the following update import compares
		// against them.
		t.commit(false);
	}

	/**
	 * Check the changes that have been made (in {@link #doLocalChanges()}.
	 * If <code>undone</code> is <code>true</code>, all changes are expected to be undone,
	 * if not, they are expected to be present.
	 * 
	 * @param undone flag to determine the state to check for
	 * @throws Exception
	 */
	protected void checkLocalChanges(boolean undone) throws Exception {
		// The checks read in a transaction started here, after the caller committed the final
		// import run.
		testContext.getContext().startTransaction();

		Transaction t = testContext.getContext().getTransaction();

		// start with the constructCategory
		ConstructCategory constructCategory = t.getObject(ConstructCategory.class, CONSTRUCT_CATEGORY);
		// This must match the language id doLocalChanges used when renaming the category, or the
		// comparison reads a different translation.
		ContentNodeHelper.setLanguageId(1);

		// Category name is either the original captured before the change or the value written in
		// doLocalChanges.
		assertEquals("Check construct category name", undone ? constructCategoryName : "bliblablubb", constructCategory.getName().toString());

		// Change a field of the construct
		Construct construct = t.getObject(Construct.class, CONSTRUCT);
		// Expected value is the original flag when undone, its negation otherwise.
		assertEquals("Check construct flag", undone ? constructSubtags : !constructSubtags, construct.mayContainSubtags());

		// change the language (code)
		ContentLanguage language = t.getObject(ContentLanguage.class, CONTENT_LANGUAGE);
		assertEquals("Check language code", undone ? languageCode : "exp2", language.getCode());

		// Change the first entry of the datasource
		Datasource datasource = t.getObject(Datasource.class, DATASOURCE);
		DatasourceEntry entry = datasource.getEntries().get(0);
		// When changes are kept the value must be the original plus " - changed", as built in
		// doLocalChanges.
		assertEquals("Check the first entry value", undone ? datasourceEntryValue : datasourceEntryValue + " - changed", entry.getValue());

		// change the filedata
		File file = t.getObject(File.class, FILE);
		assertEquals("Check file contents", undone ? fileData : "abc", StreamUtils.readFromStream(file.getFileStream()));

		// Change the description of the image
		ImageFile image = t.getObject(ImageFile.class, IMAGE);
		assertEquals("Check image description", undone ? imageDescription : "This is a super image", image.getDescription());

		// Add a contenttag to the page
		Page page = t.getObject(Page.class, PAGE_1);
		ContentTag contentTag = page.getContentTag(pageTagName);
		// The tag should exist exactly when the local changes were kept.
		assertEquals("Check existance of page tag", !undone, contentTag != null);

		// Change the folder
		Folder folder = t.getObject(Folder.class, FOLDER);
		// The expected local value ends in a slash although "/blablabla" was set, so this check
		// depends on the stored publish dir getting a trailing slash on save.
		assertEquals("Check folder pubdir", undone ? folderPubDir : "/blablabla/", folder.getPublishDir());

		// Modify the source of the template
		Template template = t.getObject(Template.class, TEMPLATE);
		assertEquals("Check template source", undone ? templateSource : "<html></html>", template.getSource());

		// Change the description of a tag definition
		ObjectTagDefinition tagDefinition = t.getObject(ObjectTagDefinition.class, OBJTAG_DEF_1);
		// Same language id as used when the description was changed in doLocalChanges.
		ContentNodeHelper.setLanguageId(2);
		assertEquals("Check tagdefinition description", undone ? tagDefDescription : "Wow", tagDefinition.getDescription());
	}
}
