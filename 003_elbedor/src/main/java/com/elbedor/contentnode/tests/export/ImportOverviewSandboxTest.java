package com.elbedor.contentnode.tests.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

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
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Overview.ListType;
import com.elbedor.contentnode.rest.model.Overview.OrderBy;
import com.elbedor.contentnode.rest.model.Overview.OrderDirection;
import com.elbedor.contentnode.rest.model.Overview.SelectType;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.lib.db.SQLExecutor;
import com.elbedor.testutils.GenericTestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for imported overviews
 */
@RunWith(value = Parameterized.class)
public class ImportOverviewSandboxTest extends AbstractImportExportSandboxTest {

	/**
	 * Construct ID of the overviews construct
	 */
	public final static int OVERVIEW_CONSTRUCT_ID = 5;

	/**
	 * Tagname of a tag using the overview construct
	 */
	public final static String OVERVIEW_TAGNAME = "overview";

	/**
	 * Partname of the overviews part
	 */
	public final static String OVERVIEW_PARTNAME = "ds";

	/**
	 * List Type of the overview
	 */
	protected ListType listType;

	/**
	 * Select type of the overview
	 */
	protected SelectType selectType;

	/**
	 * Order by setting of the overview
	 */
	protected OrderBy orderBy;

	/**
	 * Order direction of the overview
	 */
	protected OrderDirection orderDir;

	/**
	 * Recursive flag
	 */
	protected boolean recursive;

	/**
	 * Max entries
	 */
	protected int maxEntries;

	/**
	 * Flag to steer whether the overview page and referenced objects shall be deleted before the import
	 */
	protected boolean deleteBeforeImport;

	/**
	 * The overview page
	 */
	protected Page overviewPage;

	/**
	 * Objects referenced by the overview
	 */
	protected List<NodeObject> overviewObjects;

	/**
	 * The overview object
	 */
	protected com.elbedor.contentnode.object.Overview overview;

	/**
	 * Global Id of the original overview
	 */
	protected GlobalId originalOverviewGlobalId;

	/**
	 * Each loop varies one setting while the others stay fixed. UNDEFINED values are skipped
	 * because the rest model round trip could not tell them apart from an unset value. Every row
	 * deletes before import except the last one.
	 */
	@Parameters(name = "{index}: list {0}, select {1}, orderBy {2}, orderDir {3}, recursive {4}, maxEntries {5}, deleteBeforeImport {6}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		for (ListType listType : ListType.values()) {
			if (listType == ListType.UNDEFINED) {
				continue;
			}
			data.add(new Object[] { listType, SelectType.MANUAL, OrderBy.ALPHABETICALLY, OrderDirection.ASC,
					false, 0, true });
		}
		for (SelectType selectType : SelectType.values()) {
			if (selectType == SelectType.UNDEFINED) {
				continue;
			}
			data.add(new Object[] { ListType.FOLDER, selectType, OrderBy.CDATE, OrderDirection.DESC,
					true, 10, true });
		}
		for (OrderBy orderBy : OrderBy.values()) {
			if (orderBy == OrderBy.UNDEFINED) {
				continue;
			}
			data.add(new Object[] { ListType.PAGE, SelectType.FOLDER, orderBy, OrderDirection.ASC,
					false, 7, true });
		}
		for (OrderDirection orderDirection : OrderDirection.values()) {
			if (orderDirection == OrderDirection.UNDEFINED) {
				continue;
			}
			data.add(new Object[] { ListType.FILE, SelectType.MANUAL, OrderBy.CDATE, orderDirection,
					false, 0, true });
		}
		for (boolean recursive : Arrays.asList(true, false)) {
			data.add(new Object[] { ListType.IMAGE, SelectType.AUTO, OrderBy.FILESIZE, OrderDirection.DESC,
					recursive, 0, true });
		}
		for (int maxEntries : Arrays.asList(0, 3)) {
			data.add(new Object[] { ListType.FOLDER, SelectType.MANUAL, OrderBy.SELF, OrderDirection.ASC,
					true, maxEntries, true });
		}
		// This is the only row that keeps the original objects and rewrites the overview global id
		// instead of deleting.
		data.add(new Object[] { ListType.FOLDER, SelectType.MANUAL, OrderBy.SELF, OrderDirection.ASC,
				true, 0, false });

		return data;
	}

	/**
	 * The parameter order must match the Object[] rows built in data().
	 */
	public ImportOverviewSandboxTest(ListType listType, SelectType selectType, OrderBy orderBy,
			OrderDirection orderDir, boolean recursive, int maxEntries, boolean deleteBeforeImport) {
		this.listType = listType;
		this.selectType = selectType;
		this.orderBy = orderBy;
		this.orderDir = orderDir;
		this.recursive = recursive;
		this.maxEntries = maxEntries;
		this.deleteBeforeImport = deleteBeforeImport;
	}

	@Test
	public void testImportOverview() throws Exception {
		prepareOverviewTestData();

		// export the overview page and all objects referenced in the overview
		GlobalId pageId = overviewPage.getGlobalId();
		List<GlobalId> entryGlobalIds = new ArrayList<>();
		// Global ids are collected before the import because the import is checked by looking
		// objects up by these ids, not by their database ids.
		for (NodeObject entryObj : overviewObjects) {
			entryGlobalIds.add(entryObj.getGlobalId());
		}

		BuildInformation exportBuild = importExportHelper.exportData("Export the Overview Page",
				new ExportSelection[] { new Included(overviewPage), new Included(overviewObjects),
						new Excluded(10006), new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER),
						new Excluded(10024), new Excluded(10023),
						new Excluded(12), new Excluded(10207) });

		Transaction t = TransactionManager.getCurrentTransaction();

		// either delete the overview page and entries before the import or change the global ID of the overview
		if (deleteBeforeImport) {
			// delete the overview page and the objects which are referenced from the overview
			overviewPage.delete();
			for (NodeObject entryObj : overviewObjects) {
				entryObj.delete();
			}
			// Committed before the check, so the lookup by global id sees the deletion.
			t.commit(false);

			assertNull("Overview page must be deleted", t.getObject(Page.class, pageId));
		} else {
			// change the global ID of the overview, so that the import creates a new overview instead of reusing the
			// existing one because the entities are considered equal
			DBUtils.executeUpdate(
					"UPDATE ds SET uuid = CONCAT((SELECT globalprefix FROM globalprefix), '.', UUID()) WHERE id = ?",
					new Object[] { overview.getId() });
		}

		// import the overview page and referenced objects
		ImportInformation info = importExportHelper
				.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite,
				new CNWorkPhase(null, "rootimport", "Importing"));

		theImport.invoke();
		// Committed so the imported objects can be read back by global id.
		t.commit(false);

		// check the imported overview page
		Page importedOverviewPage = t.getObject(Page.class, pageId);
		assertNotNull("Overview page must be imported", importedOverviewPage);

		// check the imported objects referenced in the overview
		List<NodeObject> importedOverviewEntries = new ArrayList<>();
		for (GlobalId globalId : entryGlobalIds) {
			// The class of the first entry is used for every lookup because each list holds
			// objects of one type only. With AUTO selection the list is empty, so this loop never
			// runs and get(0) is never reached.
			NodeObject importedObject = t.getObject(overviewObjects.get(0).getObjectInfo().getObjectClass(),
					globalId);

			assertNotNull("Overview entry must be imported", importedObject);
			importedOverviewEntries.add(importedObject);
		}

		assertOverview(importedOverviewPage, importedOverviewEntries);
	}

	/**
	 * Assert that there is only one overview object associated with the given Tag
	 *
	 * @param tag
	 *            tag to check
	 * @param overview
	 *            the overview object that is expected to be the only one
	 *
	 * @throws NodeException
	 */
	protected static void assertSingleOverviewObject(final ContentTag tag,
			final com.elbedor.contentnode.object.Overview overview) throws NodeException {
		// Any ds row for this tag besides the expected overview fails the test. An import that
		// added a second overview instead of reusing or overwriting one is caught here.
		DBUtils.executeStatement("SELECT id FROM ds WHERE contenttag_id = ? and id != ?", new SQLExecutor() {
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setInt(1, tag.getId());
				stmt.setInt(2, overview.getId());
			}

			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				assertFalse("There must be only one overview per Tag", rs.next());
			}
		});
	}

	/**
	 * Prepare test data
	 *
	 * @throws Exception
	 */
	protected void prepareOverviewTestData() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node importNode = t.getObject(Node.class, 13);

		Template template = t.createObject(Template.class);
		template.setFolderId(importNode.getFolder().getId());
		template.setName("Template");
		// The template source references the tag by the same name as OVERVIEW_TAGNAME. Renaming
		// one without the other would break the page content.
		template.setSource("Overview: [<node overview>]");

		Map<String, TemplateTag> tags = template.getTemplateTags();

		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(OVERVIEW_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setName(OVERVIEW_TAGNAME);
		tag.setPublic(true);
		// Template tags are keyed by tag name.
		tags.put(tag.getName(), tag);

		template.save();
		// The template is saved and committed first because the page below needs its id.
		t.commit(false);

		overviewPage = t.createObject(Page.class);
		overviewPage.setTemplateId(template.getId());
		overviewPage.setName("Source page");
		overviewPage.setFolderId(importNode.getFolder().getId());

		ContentTag overviewTag = overviewPage.getContentTag(OVERVIEW_TAGNAME);
		// The page gets its overview tag from the template's public tag. A null here means the
		// template tag was not set up.
		assertNotNull("Tag does not exist", overviewTag);

		Value urlValue = overviewTag.getValues().getByKeyname(OVERVIEW_PARTNAME);
		PartType partType = urlValue.getPartType();

		if (partType instanceof OverviewPartType) {
			overview = ((OverviewPartType) partType).getOverview();
			prepareOverview(importNode.getFolder(), template);
		} else {
			fail("Unexpected parttype of part");
		}

		overviewPage.save();
		t.commit(false);

		// The overview is reloaded after the commit so its global id is read from the saved state.
		// That id is then used by the comparison in assertOverview.
		overview = t.getObject(com.elbedor.contentnode.object.Overview.class, overview.getId());
		originalOverviewGlobalId = overview.getGlobalId();
	}

	/**
	 * Prepare the overview according to the given parameters
	 *
	 * @param folder
	 *            base folder
	 * @param template
	 *            template
	 * @throws NodeException
	 */
	protected void prepareOverview(Folder folder, Template template) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		overviewObjects = new ArrayList<>();

		// create the objects
		switch (selectType) {
		// The numeric codes set in these switches must stay in step with the enums. The round trip
		// through ModelBuilder in assertOverview compares them against the test parameters.
		case MANUAL:
			overview.setSelectionType(2);
			switch (listType) {
			case FILE:
				overviewObjects.add(createFile(folder, "file1.txt"));
				overviewObjects.add(createFile(folder, "file2.txt"));
				overviewObjects.add(createFile(folder, "file3.txt"));
				break;
			case IMAGE:
				overviewObjects.add(createImage(folder, "image1.jpg"));
				overviewObjects.add(createImage(folder, "image2.jpg"));
				overviewObjects.add(createImage(folder, "image3.jpg"));
				break;
			case FOLDER:
				overviewObjects.add(createFolder(folder, "Folder1"));
				overviewObjects.add(createFolder(folder, "Folder2"));
				overviewObjects.add(createFolder(folder, "Folder3"));
				break;
			case PAGE:
				overviewObjects.add(createPage(folder, template, "Page1"));
				overviewObjects.add(createPage(folder, template, "Page2"));
				overviewObjects.add(createPage(folder, template, "Page3"));
				break;
			}
			break;
		// Folder selection always lists folders, whatever the list type. The PAGE/FOLDER row in
		// data() therefore gets three folders as entries.
		case FOLDER:
			overview.setSelectionType(1);
			overviewObjects.add(createFolder(folder, "Folder1"));
			overviewObjects.add(createFolder(folder, "Folder2"));
			overviewObjects.add(createFolder(folder, "Folder3"));
			break;
		// Automatic selection has no manual entries, so overviewObjects stays empty and nothing is
		// added to the overview entries.
		case AUTO:
			overview.setSelectionType(3);
			break;
		}

		switch (listType) {
		case FILE:
			overview.setObjectType(10008);
			break;
		case IMAGE:
			overview.setObjectType(10011);
			break;
		case FOLDER:
			overview.setObjectType(10002);
			break;
		case PAGE:
			overview.setObjectType(10007);
			break;
		}

		// The codes do not follow enum order, for example PDATE is 4 and FILESIZE is 5. Change
		// them only together with the mapping read back by ModelBuilder.
		switch (orderBy) {
		case ALPHABETICALLY:
			overview.setOrderKind(1);
			break;
		case CDATE:
			overview.setOrderKind(2);
			break;
		case EDATE:
			overview.setOrderKind(3);
			break;
		case FILESIZE:
			overview.setOrderKind(5);
			break;
		case PDATE:
			overview.setOrderKind(4);
			break;
		case PRIORITY:
			overview.setOrderKind(7);
			break;
		case SELF:
			overview.setOrderKind(6);
			break;
		}

		switch (orderDir) {
		case ASC:
			overview.setOrderWay(1);
			break;
		case DESC:
			overview.setOrderWay(2);
			break;
		}

		overview.setRecursion(recursive);
		overview.setMaxObjects(maxEntries);

		List<OverviewEntry> entries = overview.getOverviewEntries();
		int order = 0;
		for (NodeObject overviewObj : overviewObjects) {
			OverviewEntry entry = t.createObject(OverviewEntry.class);
			entry.setObjectId(overviewObj.getId());
			// Orders start at 0, so three objects get 0, 1 and 2.
			entry.setObjectOrder(order++);
			entries.add(entry);
		}
	}

	/**
	 * Create a subfolder in the given mother folder
	 *
	 * @param mother
	 *            mother folder
	 * @param name
	 *            folder name
	 * @return created folder
	 * @throws NodeException
	 */
	protected Folder createFolder(Folder mother, String name) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder folder = t.createObject(Folder.class);
		folder.setMotherId(mother.getId());
		folder.setName(name);
		folder.setPublishDir("/");
		folder.save();
		t.commit(false);

		// Each helper commits and returns a freshly loaded instance, so callers see the saved
		// state, including its id and global id.
		return t.getObject(Folder.class, folder.getId());
	}

	/**
	 * Create a page in the given folder
	 *
	 * @param folder
	 *            folder
	 * @param template
	 *            template
	 * @param name
	 *            page name
	 * @return created page
	 * @throws NodeException
	 */
	protected Page createPage(Folder folder, Template template, String name) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.createObject(Page.class);
		page.setTemplateId(template.getId());
		page.setName(name);
		page.setFolderId(folder.getId());
		page.save();
		t.commit(false);

		return t.getObject(Page.class, page.getId());
	}

	/**
	 * Create a file in the given folder
	 *
	 * @param folder
	 *            folder
	 * @param name
	 *            file name
	 * @return created file
	 * @throws NodeException
	 */
	protected com.elbedor.contentnode.object.File createFile(Folder folder, String name) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		file.setFolderId(folder.getId());
		file.setName(name);
		file.setFileStream(new ByteArrayInputStream("Bliblablubb".getBytes()));
		file.save();
		t.commit(false);

		return t.getObject(com.elbedor.contentnode.object.File.class, file.getId());
	}

	/**
	 * Create a image in the given folder
	 *
	 * @param folder
	 *            folder
	 * @param name
	 *            image name
	 * @return created image
	 * @throws NodeException
	 */
	protected ImageFile createImage(Folder folder, String name) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		ImageFile image = t.createObject(ImageFile.class);
		image.setFolderId(folder.getId());
		image.setName(name);
		image.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		image.save();
		t.commit(false);

		return t.getObject(ImageFile.class, image.getId());
	}

	/**
	 * Assert the imported overview
	 *
	 * @param overviewPage
	 *            imported overview page
	 * @param overviewObjects
	 *            imported overview objects
	 * @throws Exception
	 */
	protected void assertOverview(Page overviewPage, List<NodeObject> overviewObjects) throws Exception {
		ContentTag tag = overviewPage.getContentTag(OVERVIEW_TAGNAME);
		assertNotNull("Tag must exist", tag);

		Value value = tag.getValues().getByKeyname(OVERVIEW_PARTNAME);
		assertNotNull("Part must exist", value);

		PartType partType = value.getPartType();

		if (partType instanceof OverviewPartType) {
			overview = ((OverviewPartType) partType).getOverview();
			assertSingleOverviewObject(tag, overview);

			if (deleteBeforeImport) {
				// Only when the originals were deleted must the imported overview carry the
				// original global id. In the other case the id was rewritten before the import, so
				// no match is expected.
				assertEquals("Check overview globalid changed", originalOverviewGlobalId,
						overview.getGlobalId());
			}

			List<OverviewEntry> entries = overview.getOverviewEntries();
			// Entries must come back in the order set by setObjectOrder in prepareOverview, so
			// index i of the imported list is compared with entry i.
			assertEquals("Check number of overview entries", overviewObjects.size(), entries.size());

			for (int i = 0; i < entries.size(); i++) {
				assertEquals("Check overview entry #" + (i + 1), overviewObjects.get(i).getId(),
						entries.get(i).getObjectId());
			}

			// convert into rest model and check everything again
			Overview restOverview = ModelBuilder.getOverview(overview);

			assertEquals("Check overview list type", listType, restOverview.getListType());
			assertEquals("Check overview select type", selectType, restOverview.getSelectType());
			assertEquals("Check overview orderBy", orderBy, restOverview.getOrderBy());
			assertEquals("Check overview orderDir", orderDir, restOverview.getOrderDirection());
			// Boolean.valueOf makes both sides objects, so assertEquals compares them with equals.
			assertEquals("Check overview recursive", Boolean.valueOf(recursive), restOverview.isRecursive());
			// maxEntries 0 must also round trip as 0.
			assertEquals("Check overview maxEntries", maxEntries, restOverview.getMaxItems().intValue());
		} else {
			fail("Unexpected parttype of part");
		}
	}

}
