/*
 * Round-trips a folder with translated name, description or publish dir through export, delete and
 * import, and checks that the translations come back. setupOnce commits the context transaction,
 * creates the import/export helper, loads the German and English languages and creates a node that
 * has both. Each test builds a folder under that node's root folder with exactly one translation
 * map set, passes it through exportDeleteImport, and then asserts that only that map was restored
 * while the other two are empty. After every test, clean clears the shared node.
 */
package com.elbedor.contentnode.tests.export;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.I18nMap;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Import a Folder with localized attributes.
 * 
 */
public class ImportFolderTest {

	/**
	 * The class rule supplies the database context for all tests; setupOnce commits its open
	 * transaction before working through Trx calls.
	 */
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	/**
	 * These static fields are set once in setupOnce and shared by every test; node is the parent
	 * of each test folder.
	 */
	public static ContentNodeImportExportHelper importExportHelper;

	private static ContentLanguage german;

	private static ContentLanguage english;

	private static Node node;

	/**
	 * Called once when the test is started. Get two languages and create
	 * a new node with both languages.
	 * 
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commit the current transaction
		context.getContext().getTransaction().commit();

		// Setup export helper
		importExportHelper = new ContentNodeImportExportHelper(context);

		// Each lookup and the node creation run in their own Trx call, so the results are
		// available outside any open transaction.
		german = Trx.supply(() -> ContentNodeTestDataUtils.getLanguage("de"));

		english = Trx.supply(() -> ContentNodeTestDataUtils.getLanguage("en"));

		// The node gets both languages so that translation maps keyed by their ids apply to
		// folders created in it.
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode("hostname", "Node Name", PublishTarget.NONE, new ContentLanguage[] { german, english }));
	}

	@After
	public void clean() throws NodeException {
		// Runs after every test so that data left under the shared node by one test is cleared
		// before the next test starts.
		Trx.operate(() -> {
			ContentNodeTestDataUtils.clear(node);
		});
	}

	/**
	 * Test for the translatable name
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testNameTranslations() throws NodeException {
		// Only the name translations are set here; the plain name is still given as the generic
		// value.
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Generic Name");
			I18nMap map = new I18nMap();
			map.put(german.getId(), "Name auf Deutsch");
			map.put(english.getId(), "Name in English");
			f.setNameI18n(map);
		});

		// Export, Delete and Re-Import the Folder
		folder = exportDeleteImport(folder);

		// containsOnly requires exactly the two language entries, so a lost or extra translation
		// fails the check.
		assertThat(Trx.execute(Folder::getNameI18n, folder)).as("Translated names").containsOnly(entry(german.getId(), "Name auf Deutsch"), entry(english.getId(), "Name in English"));
		// The description and publish dir maps were never set, so the import must not create
		// entries for them.
		assertThat(Trx.execute(Folder::getDescriptionI18n, folder)).as("Translated descriptions").isEmpty();
		assertThat(Trx.execute(Folder::getPublishDirI18n, folder)).as("Translated publish dirs").isEmpty();
	}

	/**
	 * Test for the translatable description
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testDescriptionTranslations() throws NodeException {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Generic Name");
			f.setDescription("Generic description");
			I18nMap map = new I18nMap();
			map.put(german.getId(), "Beschreibung auf Deutsch");
			map.put(english.getId(), "Description in English");
			f.setDescriptionI18n(map);
		});

		// Export, Delete and Re-Import the Folder
		folder = exportDeleteImport(folder);

		assertThat(Trx.execute(Folder::getNameI18n, folder)).as("Translated names").isEmpty();
		assertThat(Trx.execute(Folder::getDescriptionI18n, folder)).as("Translated descriptions").containsOnly(entry(german.getId(), "Beschreibung auf Deutsch"), entry(english.getId(), "Description in English"));
		assertThat(Trx.execute(Folder::getPublishDirI18n, folder)).as("Translated publish dirs").isEmpty();
	}

	/**
	 * Test for the translatable publish dir
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testPublishDirTranslations() throws NodeException {
		Folder folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Generic Name");
			f.setDescription("Generic description");
			f.setPublishDir("/generic/");
			I18nMap map = new I18nMap();
			map.put(german.getId(), "/pfad/auf/deutsch/");
			map.put(english.getId(), "/path/in/english/");
			f.setPublishDirI18n(map);
		});

		// Export, Delete and Re-Import the Folder
		folder = exportDeleteImport(folder);

		assertThat(Trx.execute(Folder::getNameI18n, folder)).as("Translated names").isEmpty();
		assertThat(Trx.execute(Folder::getDescriptionI18n, folder)).as("Translated descriptions").isEmpty();
		assertThat(Trx.execute(Folder::getPublishDirI18n, folder)).as("Translated publish dirs").containsOnly(entry(german.getId(), "/pfad/auf/deutsch/"), entry(english.getId(), "/path/in/english/"));
	}

	/**
	 * Export the given folder, delete it, and import it again
	 * 
	 * @param folder
	 *            folder
	 * @return re-imported folder
	 * @throws NodeException
	 */
	protected Folder exportDeleteImport(Folder folder) throws NodeException {
		// The global id is read before the delete because the re-imported folder is looked up by
		// it afterwards.
		GlobalId globalFolderId = Trx.execute(NodeObject::getGlobalId, folder);
		// Included(target) puts this folder into the export; the returned build information names
		// the file that is imported below.
		BuildInformation exportBuild = Trx.execute(target -> importExportHelper.exportData("Export the Folder", new Included(target)), folder);

		// Delete the folder
		Trx.consume(target -> target.delete(true), folder);

		// Import the data
		Trx.operate(() -> {
			// The exported file under the helper's outputPath is registered as a new import, and
			// its id drives the Import.
			ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));

			// The import runs with ImportConflictBehavior.ignore, and invoke executes it inside
			// the same Trx.operate transaction.
			Import theImport = new Import(info.getId(), 1, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
			theImport.invoke();
		});

		// If the import did not recreate an object with that global id, this lookup yields null,
		// which the next assertion reports.
		Folder reImportedFolder = Trx.supply(t -> t.<Folder>getObject(Folder.class, globalFolderId));
		assertThat(reImportedFolder).as("Imported Folder").isNotNull();

		return reImportedFolder;
	}
}
