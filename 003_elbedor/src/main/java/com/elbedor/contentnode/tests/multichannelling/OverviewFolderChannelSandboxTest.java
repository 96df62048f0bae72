package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Overview.ListType;
import com.elbedor.contentnode.rest.model.Overview.OrderBy;
import com.elbedor.contentnode.rest.model.Overview.OrderDirection;
import com.elbedor.contentnode.rest.model.Overview.SelectType;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.tests.multichannelling.OverviewHelper.ExpectedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Tests for folder overviews in sandbox channels (folders)
 */
@RunWith(value = Parameterized.class)
public class OverviewFolderChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Template script used for the overview element (Creates a list of objects with their name and id)
	 */
	private static final String RENDERING_TEMPLATE = "<node folder.name> (<node folder.id>)\n";

	/**
	 * Whether the overview should be recursive or not (Loaded by the parameterized test case)
	 */
	protected boolean recursive;

	/**
	 * Additional testing folder (subfolder of 48)
	 */
	protected Folder folder;

	@Parameters(name = "{index}: recursive {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		// This yields two runs, index 0 with recursive true and index 1 with recursive false.
		for (boolean recursive : Arrays.asList(new Boolean[]{true, false})) {
			data.add(new Object[]{recursive});
		}
		return data;
	}

	/**
	 * Constructor of the parameterized test case
	 * @param recursive whether the overview is recursive
	 */
	public OverviewFolderChannelSandboxTest(boolean recursive) {
		// Set before setUp runs, so every test reads the value for its run.
		this.recursive = recursive;
	}

	/**
	 * Helper function to convert an object reference into a test object (without localization)
	 * @param name symbolic name of the object
	 * @param id id of the object
	 * @return instance of expected object matching those parameters
	 */
	private ExpectedObject objConvert(String name, int id) {
		// Delegates to the int overload with localized set to false, so the master name and id are
		// expected.
		return objConvert(name, ObjectTransformer.getInt(id, -1), false);
	}

	/**
	 * Helper function to convert an object reference into a test object with the localization flag
	 * @param name symbolic name of the object
	 * @param id id of the object (will be cast into an integer)
	 * @param localized whether the entity has to be displayed as localized version (will only work if id points to a localized version)
	 * @return instance of expected object matching those parameters
	 */
	private ExpectedObject objConvert(String name, Object id, boolean localized) {
		// The id may be any type, for example the value of getId(); it falls back to -1 when it
		// can't be converted to an int.
		return objConvert(name, ObjectTransformer.getInt(id, -1), localized);
	}

	/**
	 * Helper function to convert an object reference into a test object with the localization flag
	 * @param name symbolic name of the object
	 * @param id id of the object
	 * @param localized whether the entity has to be displayed as localized version (will only work if id points to a localized version)
	 * @return instance of expected object matching those parameters
	 */
	private ExpectedObject objConvert(String name, int id, boolean localized) {
		if (localized) {
			// Localized entries are expected under the symbolic name plus a suffix, so
			// "TestFolder2" becomes "TestFolder2-localized", and id must be the id of the
			// localized copy.
			return new ExpectedObject(name + "-localized", id);
		}
		return new ExpectedObject(name, id);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		Transaction t = TransactionManager.getCurrentTransaction();
		this.folder = t.createObject(Folder.class);
		// The mother id 48 is TestFolder1, so this folder sits one level below the listed folders
		// and appears in the expected outputs only when recursive is true.
		this.folder.setMotherId(48);
		this.folder.setName("New Recursive Folder");
		this.folder.setPublishDir("/");
		this.folder.save();
		t.commit(false);

		// The folder is reloaded by id after the commit; the expected outputs use only its name
		// and its id converted to int, with 0 if the id can't be converted.
		this.folder = t.getObject(Folder.class, this.folder.getId());
	}

	/**
	 * Executes all read-only comparison for manual folders in different folders
	 * @throws Exception
	 */
	@Test
	public void testFolderOverviewSelected() throws Exception {
		// Localize some folders
		Folder localTestFolder2 = OverviewHelper.localizeFolder(channelId, 47);

		Page testPage;
		Overview overview;
		List<Integer> selectedItemsIds;
		// Both are set in every branch below; the null is only an initial value.
		String expectedOutputMain = null;
		String expectedOutputChannel = null;

		// Create a page
		testPage = OverviewHelper.createPage(46, 82);

		// Define selected items
		selectedItemsIds = Arrays.asList(46, 48, 47);

		overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, ListType.FOLDER, SelectType.MANUAL,
				RENDERING_TEMPLATE, selectedItemsIds, recursive);

		// Define the expected output when fetching from the master node (everything non-localized)
		if (recursive) {
			// With SELF ASC the output follows the selection order 46, 48, 47, and the recursive
			// run appends the subfolder of 48.
			expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("OverviewTests", 46), objConvert("TestFolder1", 48), objConvert("TestFolder2", 47),
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0))));
		} else {
			expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("OverviewTests", 46), objConvert("TestFolder1", 48), objConvert("TestFolder2", 47)));
		}

		// Define the expected output when fetching from the non-master node (localized entities)
		if (recursive) {
			// In the channel only TestFolder2 is replaced by its localized copy; 46 and 48 are not
			// localized and keep their master ids.
			expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("OverviewTests", 46), objConvert("TestFolder1", 48),
					objConvert("TestFolder2", localTestFolder2.getId(), true), objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0))));
		} else {
			expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("OverviewTests", 46), objConvert("TestFolder1", 48),
					objConvert("TestFolder2", localTestFolder2.getId(), true)));
		}

		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.SELF, OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);

		// Define the expected output when fetching from the master node sorted by cdate
		String expectedOutputCdateMain = null;

		if (recursive) {
			// With CDATE DESC the folder created in setUp is the newest and comes first, while
			// OverviewTests (46) is the oldest and comes last.
			expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)), objConvert("TestFolder1", 48), objConvert("TestFolder2", 47),
					objConvert("OverviewTests", 46)));
		} else {
			expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", 48), objConvert("TestFolder2", 47),
					objConvert("OverviewTests", 46)));
		}

		// Define the expected output when fetching from the local channel sorted by cdate
		String expectedOutputCdateChannel = null;

		if (recursive) {
			// The localized TestFolder2 comes first because localizeFolder runs in the test, after
			// setUp created the new folder, so the copy has the newest cdate in the channel.
			expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", localTestFolder2.getId(), true), objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)),
					objConvert("TestFolder1", 48), objConvert("OverviewTests", 46)));
		} else {
			expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", localTestFolder2.getId(), true),
					objConvert("TestFolder1", 48), objConvert("OverviewTests", 46)));
		}

		// Compare rendering output
		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.CDATE, OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);

		// Do a second rendering test
		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.CDATE, OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);

		// The overview page itself is localized into the channel and published, so the following
		// checks run against the channel copy of the page.
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);

		// Extract the channel page overview and compare it with the original
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		// The localized page must carry the same overview configuration, which is why the expected
		// strings built above are reused unchanged for the copy.
		Assert.assertEquals("Check if the overvew changed after copyingg", overview, newOverview);
		overview = newOverview;

		// Execute basic tests again on the copy
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, OrderBy.SELF, OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);

		// Compare rendering output
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, OrderBy.CDATE, OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Execute rendering tests with self-restricted lists
	 * @throws Exception
	 */
	@Test
	public void testFolderOverviewAuto() throws Exception {
		// Localize some folders
		Folder localTestFolder2 = OverviewHelper.localizeFolder(channelId, 47);

		Page testPage;
		Overview overview;
		String expectedOutputMain = null;
		String expectedOutputChannel = null;

		// Create a page
		testPage = OverviewHelper.createPage(46, 82);

		// AUTO takes no selected ids. The expected output lists only the children of the page's
		// folder 46, not 46 itself.
		overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, ListType.FOLDER, SelectType.AUTO,
				RENDERING_TEMPLATE, null, recursive);

		// Define the expected output when fetching from the master node (everything non-localized)
		if (recursive) {
			// Alphabetical order puts "New Recursive Folder" before "TestFolder1" and
			// "TestFolder2". The "-localized" suffix in the channel does not change this order.
			expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)), objConvert("TestFolder1", 48),
					objConvert("TestFolder2", 47)));
		} else {
			expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", 48), objConvert("TestFolder2", 47)));
		}

		// Define the expected output when fetching from the non-master node (localized entities)
		if (recursive) {
			expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)), objConvert("TestFolder1", 48),
					objConvert("TestFolder2", localTestFolder2.getId(), true)));
		} else {
			expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", 48), objConvert("TestFolder2", localTestFolder2.getId(), true)));
		}

		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.ALPHABETICALLY, OrderDirection.ASC
				, expectedOutputMain, expectedOutputChannel);

		// Define the expected output when fetching from the master node sorted by cdate
		String expectedOutputCdateMain = null;

		if (recursive) {
			// CDATE ASC puts TestFolder2 (47) before TestFolder1 (48), the reverse of their id
			// order, and the folder from setUp last.
			expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", 47), objConvert("TestFolder1", 48),
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0))));
		} else {
			expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", 47), objConvert("TestFolder1", 48)));
		}

		// Define the expected output when fetching from the local channel sorted by cdate
		String expectedOutputCdateChannel = null;

		if (recursive) {
			// With CDATE ASC the localized TestFolder2 moves from first place in the master output
			// to last here, because it was created after every other folder in the list.
			expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", 48), objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)),
					objConvert("TestFolder2", localTestFolder2.getId(), true)));
		} else {
			expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", 48), objConvert("TestFolder2", localTestFolder2.getId(), true)));
		}

		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.CDATE, OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);

		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);

		// Extract the channel page overview and compare it with the original
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed aftercopyingng", overview, newOverview);
		overview = newOverview;

		// Execute basic tests again on the copy
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, OrderBy.ALPHABETICALLY, OrderDirection.ASC
				, expectedOutputMain, expectedOutputChannel);

		// Compare rendering output
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, OrderBy.CDATE, OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Execute rendering tests for fixed selected folders
	 * @throws Exception
	 */
	@Test
	public void testFolderOverviewFolder() throws Exception {
		// Localize the testfolder 1
		Folder localTestFolder1 = OverviewHelper.localizeFolder(channelId, 48);

		Page testPage;
		Overview overview;
		List<Integer> selectedItemsIds;
		String expectedOutputMain = null;
		String expectedOutputChannel = null;

		// Create a page
		testPage = OverviewHelper.createPage(46, 82);

		// Define selected items
		selectedItemsIds = Arrays.asList(46);


		// Selecting folder 46 with SelectType.FOLDER yields the same children as the AUTO test, so
		// the expected lists match apart from which folder is localized.
		overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, ListType.FOLDER, SelectType.FOLDER,
				RENDERING_TEMPLATE, selectedItemsIds, recursive);

		// Define the expected output when fetching from the master node (everything non-localized)
		if (recursive) {
			expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)), objConvert("TestFolder1", 48),
					objConvert("TestFolder2", 47)));
		} else {
			expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", 48), objConvert("TestFolder2", 47)));
		}

		// Define the expected output when fetching from the non-master node (localized entities)
		if (recursive) {
			// The subfolder from setUp still appears in the channel although its parent 48 is
			// localized there.
			expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)), objConvert("TestFolder1", localTestFolder1.getId(), true),
					objConvert("TestFolder2", 47)));
		} else {
			expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder1", localTestFolder1.getId(), true), objConvert("TestFolder2", 47)));
		}

		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.ALPHABETICALLY, OrderDirection.ASC
				, expectedOutputMain, expectedOutputChannel);

		// Define the expected output when fetching from the master node sorted by cdate
		String expectedOutputCdateMain = null;

		if (recursive) {
			expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", 47), objConvert("TestFolder1", 48),
					objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0))));
		} else {
			expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", 47), objConvert("TestFolder1", 48)));
		}

		// Define the expected output when fetching from the local channel sorted by cdate
		String expectedOutputCdateChannel = null;

		if (recursive) {
			// Only TestFolder1 is localized in this test, so its localized copy is the newest and
			// comes last, while TestFolder2 keeps its master id 47.
			expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", 47), objConvert(folder.getName(), ObjectTransformer.getInt(folder.getId(), 0)),
					objConvert("TestFolder1", localTestFolder1.getId(), true)));
		} else {
			expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
					objConvert("TestFolder2", 47), objConvert("TestFolder1", localTestFolder1.getId(), true)));
		}

		OverviewHelper.renderingTest(testPage, channelId, overview, OrderBy.CDATE, OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);

		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);

		// Extract the channel page overview and compare it with the original
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed aftecopyinging", overview, newOverview);
		overview = newOverview;

		// Execute basic tests again on the copy
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, OrderBy.ALPHABETICALLY, OrderDirection.ASC
				, expectedOutputMain, expectedOutputChannel);

		// Compare rendering output
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, OrderBy.CDATE, OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}
}
