package com.elbedor.contentnode.tests.export;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.db.SQLExecutor;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for Import and Export of content repositories
 */
public class ImportCRTest {
	/**
	 * Class rule, so one test database is set up for the whole class and is ready before setupOnce
	 * runs.
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Static and shared by all tests; it can only be built once testContext exists, so it is
	 * created in setupOnce.
	 */
	public static ContentNodeImportExportHelper importExportHelper;

	/**
	 * Length of names to be used
	 */
	private final static int NAME_LENGTH = 10;

	@BeforeClass
	public static void setupOnce() throws Exception {
		importExportHelper = new ContentNodeImportExportHelper(testContext);
	}

	/**
	 * Test importing a completely new CR
	 * @throws Exception
	 */
	@Test
	public void testNewCR() throws Exception {
		// get a transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new CR
		String crName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		ContentRepository cr = ContentNodeTestDataUtils.createContentRepository(crName, false, false, "url");

		// add a tagmap entry
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10002, 1, "folder.name", "testname", null, false, false, false, -1, null, null);
		// Counted after the entry is added, so this covers the added entry plus any entries the CR
		// was created with.
		int numEntries = cr.getEntries().size();

		// The global id is kept because it is the only handle used to find the CR again after it
		// is deleted and re-imported.
		NodeObject.GlobalId globalCrId = cr.getGlobalId();

		// export the data
		BuildInformation exportBuild = export(cr);

		// delete the CR
		cr.delete();
		// Commit first, so the lookup below sees the deletion.
		t.commit(false);
		Assert.assertNull("CR must be deleted", t.getObject(ContentRepository.class, globalCrId));

		// import the data again
		doImport(exportBuild);

		// check whether the CR has been imported in its original form
		cr = t.getObject(ContentRepository.class, globalCrId);
		Assert.assertNotNull("CR must be imported", cr);
		Assert.assertEquals("Check imported CR name", crName, cr.getName());
		// The CR was created with "url", but the test expects an empty url after importing a new
		// CR, so the url is not carried by the export.
		Assert.assertEquals("Check imported CR url", "", getUrl(ObjectTransformer.getInt(cr.getId(), 0)));

		Assert.assertEquals("Check # of imported tagmap entries", numEntries, cr.getEntries().size());
		TagmapEntry entry1 = cr.getEntryByMapName("testname");
		Assert.assertNotNull("TagmapEntry must exist", entry1);
		Assert.assertEquals("Check tagmap entry object type", 10002, entry1.getObject());
		Assert.assertEquals("Check tagmap entry attribute type", 1, entry1.getAttributeTypeId());
		Assert.assertEquals("Check tagmap entry tagname", "folder.name", entry1.getTagname());
	}

	/**
	 * Test importing a CR whose name has changed
	 * @throws Exception
	 */
	@Test
	public void testChangedName() throws Exception {
		// get a transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new CR node
		String crName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		ContentRepository cr = ContentNodeTestDataUtils.createContentRepository(crName, false, false, "url");

		// export the data
		BuildInformation exportBuild = export(cr);

		// rename the CR
		String newCrName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		// The editable copy is fetched (third argument true) before setName and save are called.
		cr = t.getObject(ContentRepository.class, cr.getId(), true);
		cr.setName(newCrName);
		cr.save();
		t.commit(false);

		// import the data again
		doImport(exportBuild);

		// check whether the CR has been imported in its original form
		cr = t.getObject(ContentRepository.class, cr.getId());
		// The import uses overwrite, so the exported name replaces the local rename.
		Assert.assertEquals("Check imported CR name", crName, cr.getName());
	}

	/**
	 * Test importing a CR whose url has changed
	 * @throws Exception
	 */
	@Test
	public void testChangedUrl() throws Exception {
		// get a transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new CR node
		String crName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		ContentRepository cr = ContentNodeTestDataUtils.createContentRepository(crName, false, false, "url");

		// export the data
		BuildInformation exportBuild = export(cr);

		// change the url
		DBUtils.executeUpdate("UPDATE contentrepository SET url = ? WHERE id = ?", new Object[] { "modifiedurl", cr.getId() });
		// The url was changed by plain SQL outside the object layer, so commit and then clear the
		// cache to keep a stale CR object from being read.
		t.commit(false);
		t.clearNodeObjectCache();

		// import the data again
		doImport(exportBuild);

		// check whether the modified url has been kept
		Assert.assertEquals("Check imported CR url", "modifiedurl", getUrl(ObjectTransformer.getInt(cr.getId(), 0)));
	}

	/**
	 * Test importing a CR whose tagmap entry was changed
	 * @throws Exception
	 */
	@Test
	public void testChangeTagmapEntry() throws Exception {
		// get a transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new CR node
		String crName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		ContentRepository cr = ContentNodeTestDataUtils.createContentRepository(crName, false, false, "url");

		// add tagmap entry
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10002, 1, "folder.name", "name2", "oldcat", false, false, false, -1, null, null);
		// This entry has a target type, a foreign link attribute and a rule, so the import is also
		// checked on link-type fields, not only plain attributes.
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10002, 7, "", "pages", "oldcat", true, false, false, 10007, "folder_id", "!object.deleted");

		// export the data
		BuildInformation exportBuild = export(cr);

		// change the tagmap entry
		TagmapEntry tagmapEntry = null;
		// Both entries are changed on the one editable CR and saved together below.
		cr = t.getObject(ContentRepository.class, cr.getId(), true);
		tagmapEntry = cr.getEntryByMapName("name2");
		tagmapEntry.setAttributeTypeId(5);
		tagmapEntry.setTagname("folder.longname");
		tagmapEntry.setMapname("longname");
		tagmapEntry.setCategory("newcat");
		tagmapEntry.setMultivalue(true);
		tagmapEntry.setFilesystem(true);
		tagmapEntry.setOptimized(true);
		tagmapEntry = cr.getEntryByMapName("pages");
		tagmapEntry.setTargetType(10002);
		tagmapEntry.setForeignlinkAttribute("mother_id");
		tagmapEntry.setForeignlinkAttributeRule("rule");

		cr.save();
		t.commit(false);

		// check whether the tagmap entry has been changed
		cr = t.getObject(ContentRepository.class, cr.getId());
		// The mapname was changed, so the changed entry is now found under "longname".
		tagmapEntry = cr.getEntryByMapName("longname");
		Assert.assertEquals("Check entry attribute type before import", 5, tagmapEntry.getAttributeTypeId());
		Assert.assertEquals("Check entry tagname before import", "folder.longname", tagmapEntry.getTagname());
		Assert.assertEquals("Check entry mapname before import", "longname", tagmapEntry.getMapname());
		Assert.assertEquals("Check entry category before import", "newcat", tagmapEntry.getCategory());
		Assert.assertEquals("Check entry multivalue before import", true, tagmapEntry.isMultivalue());
		Assert.assertEquals("Check entry filesystem before import", true, tagmapEntry.isFilesystem());
		Assert.assertEquals("Check entry optimized before import", true, tagmapEntry.isOptimized());

		tagmapEntry = cr.getEntryByMapName("pages");
		Assert.assertEquals("Check entry targettype before import", 10002, tagmapEntry.getTargetType());
		Assert.assertEquals("Check entry foreignlink attribute before import", "mother_id", tagmapEntry.getForeignlinkAttribute());
		Assert.assertEquals("Check entry foreignlink attribute rule before import", "rule", tagmapEntry.getForeignlinkAttributeRule());

		// import the data again
		doImport(exportBuild);

		// check whether the tagmap entry has been imported in its original form
		cr = t.getObject(ContentRepository.class, cr.getId());
		// Looking the entry up by its old mapname checks that the import restored the mapname as
		// well.
		tagmapEntry = cr.getEntryByMapName("name2");
		Assert.assertNotNull("Entry must exist", tagmapEntry);
		Assert.assertEquals("Check entry attribute type after import", 1, tagmapEntry.getAttributeTypeId());
		Assert.assertEquals("Check entry tagname after import", "folder.name", tagmapEntry.getTagname());
		Assert.assertEquals("Check entry category after import", "oldcat", tagmapEntry.getCategory());
		Assert.assertEquals("Check entry multivalue after import", false, tagmapEntry.isMultivalue());
		Assert.assertEquals("Check entry filesystem after import", false, tagmapEntry.isFilesystem());
		Assert.assertEquals("Check entry optimized after import", false, tagmapEntry.isOptimized());

		tagmapEntry = cr.getEntryByMapName("pages");
		Assert.assertNotNull("Entry must exist", tagmapEntry);
		Assert.assertEquals("Check entry targettype after import", 10007, tagmapEntry.getTargetType());
		Assert.assertEquals("Check entry foreignlink attribute after import", "folder_id", tagmapEntry.getForeignlinkAttribute());
		Assert.assertEquals("Check entry foreignlink attribute rule after import", "!object.deleted", tagmapEntry.getForeignlinkAttributeRule());
	}

	/**
	 * Test importing a CR which has additional tagmapentries that do not exist in the original
	 * @throws Exception
	 */
	@Test
	public void testAddTagmapEntry() throws Exception {
		// get a transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new CR node
		String crName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		ContentRepository cr = ContentNodeTestDataUtils.createContentRepository(crName, false, false, "url");

		int numEntries = cr.getEntries().size();
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10002, 1, "folder.name", "name", null, false, false, false, -1, null, null);
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10007, 3, "page.folder_id", "folder_id", null, false, false, false, -1, null, null);
		numEntries += 2;

		// export the data
		BuildInformation exportBuild = export(cr);

		// delete one of the tagmap entries
		cr = t.getObject(ContentRepository.class, cr.getId(), true);
		// This removes whichever entry is second in the list; only the count is checked later, so
		// it does not matter which one.
		cr.getEntries().remove(1);
		cr.save();
		t.commit(false);
		-- numEntries;
		cr = t.getObject(ContentRepository.class, cr.getId());
		Assert.assertEquals("Check # of tagmap entries", numEntries, cr.getEntries().size());

		// import the data again
		doImport(exportBuild);

		// check whether the deleted tagmap entry has been imported again
		++ numEntries;
		cr = t.getObject(ContentRepository.class, cr.getId());
		Assert.assertEquals("Check # of tagmap entries", numEntries, cr.getEntries().size());
	}

	/**
	 * Test importing a CR which has less tagmap entries than the original
	 * @throws Exception
	 */
	@Test
	public void testRemoveTagmapEntry() throws Exception {
		// get a transaction
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a new CR node
		String crName = MiscUtils.getRandomNameOfLength(NAME_LENGTH);
		ContentRepository cr = ContentNodeTestDataUtils.createContentRepository(crName, false, false, "url");

		// add tagmap entry
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10002, 1, "folder.name", "name", null, false, false, false, -1, null, null);

		// export the data
		int numEntries = cr.getEntries().size();
		BuildInformation exportBuild = export(cr);

		// add a tagmap entry
		ContentNodeTestDataUtils.addTagmapEntry(cr, 10007, 3, "page.folder_id", "folder_id", null, false, false, false, -1, null, null);
		++ numEntries;
		// The CR is read again so the count includes the entry added after export.
		cr = t.getObject(ContentRepository.class, cr.getId());
		Assert.assertEquals("Check # of tagmap entries", numEntries, cr.getEntries().size());

		// import the data again
		doImport(exportBuild);

		// check whether the additional tagmap entry has been removed
		-- numEntries;
		cr = t.getObject(ContentRepository.class, cr.getId());
		// With overwrite, an entry that is missing from the export is deleted, so the count
		// returns to the exported count.
		Assert.assertEquals("Check # of tagmap entries", numEntries, cr.getEntries().size());
	}

	/**
	 * Export a CR and return the {@link BuildInformation}
	 * @param cr CR to be exported
	 * @return {@link BuildInformation}
	 * @throws Exception
	 */
	protected BuildInformation export(ContentRepository cr) throws Exception {
		// The string is only the label of the build; the selection holds just the given CR.
		return importExportHelper.exportData("Export the Construct", new ExportSelection[] { new Included(cr) });
	}

	/**
	 * Import the given data
	 * @param buildInfo build info (including filename)
	 * @throws Exception
	 */
	protected void doImport(BuildInformation buildInfo) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// The export file is found by the helper's outputPath plus the filename recorded in the
		// build.
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, buildInfo.getFilename()));

		// Overwrite behavior is what makes exported values replace local changes in the tests
		// above.
		Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		// Commit so later reads in the test see the imported data.
		t.commit(false);
	}

	/**
	 * Get the url from the content repository with given id
	 * @param crId content repository ID
	 * @return repository url
	 * @throws Exception
	 */
	protected String getUrl(int crId) throws Exception {
		// One-element array, because the anonymous SQLExecutor can only capture effectively final
		// locals but still has to hand back the result.
		String[] url = new String[1];

		DBUtils.executeStatement("SELECT url FROM contentrepository WHERE id = ?", new SQLExecutor() {
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setInt(1, crId);
			}

			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					url[0] = rs.getString("url");
				} else {
					// Missing row fails the test here, so a null return only ever means a stored
					// NULL url.
					throw new NodeException("Did not find contentrepository with id " + crId);
				}
			}
		});
		return url[0];
	}
}
