/*
 * Tests overviews that list files in a multichannelling sandbox, checking how the master node and
 * a channel each render them. Each test first localizes some fixture files in the channel, then
 * configures an overview on a new page through OverviewHelper and builds two expected outputs: one
 * for the master node and one for the channel, where localized files show a "-localized" name and
 * their own id. Each ordering is checked with OverviewHelper.renderingTest. The overview page is
 * then localized in the channel, and the tests assert that its overview still equals the original
 * before running the same checks again.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Page;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Multichannelling tests regarding overviews with files
 *
 */
public class OverviewFileChannelSandboxTest extends AbstractMultichannellingSandboxTest {
	/**
	 * Renders each listed file as its name followed by its id in parentheses, one line per file,
	 * so the expected strings below have to match both the name and the id.
	 */
	private static final String RENDERING_TEMPLATE = "<node file.name> (<node file.id>)\n";

	/**
	 * Used for master objects that are not localized; it delegates to the three-argument overload
	 * with localized set to false.
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, int id) {
		return objConvert(name, ObjectTransformer.getInt(id, -1), false);
	}

	/**
	 * Takes the id as Object, the form used with localized file ids from getId(), and converts it
	 * with ObjectTransformer.getInt, passing -1 as the fallback value.
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, Object id, boolean localized) {
		return objConvert(name, ObjectTransformer.getInt(id, -1), localized);
	}

	/**
	 * Builds the expected entry for one overview line, for example ("TestFile1.txt", 30, true)
	 * becomes name "TestFile1.txt-localized" with id 30.
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, int id, boolean localized) {
		if (localized) {
			return new OverviewHelper.ExpectedObject(name + "-localized", id);
		} else {
			return new OverviewHelper.ExpectedObject(name, id);
		}
	}

	/**
	 * Tests Overview - File - Selected
	 * @throws Exception
	 */
	@Test
	public void testFileOverviewSelected() throws Exception {

		// localizing the files in the channel
		File localTestFile1 = OverviewHelper.localizeFile(channelId,22);
		// The localized ids are needed for the channel expectations, so localization has to happen
		// before the expected strings are built.
		File localTestFile4 = OverviewHelper.localizeFile(channelId,23);

		// The Page that we are going to work with
		Page testPage = OverviewHelper.createPage(46, 82);
		// The configured Overview
		List<Integer> selectedItemsIds = Arrays.asList(new Integer[] {22,21,24,23});
		// Manual selection lists exactly these ids, and the order SELF expectation below repeats
		// their order 22, 21, 24, 23.
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.FILE,
			Overview.SelectType.MANUAL, RENDERING_TEMPLATE, selectedItemsIds);

		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",21),
				objConvert("TestFile3.txt",24),
				objConvert("TestFile4.txt",23)));

		// In the channel, the localized copies of files 22 and 23 replace their master files at
		// the same positions, and the unlocalized files 21 and 24 keep their master ids.
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",localTestFile1.getId(),true),
				objConvert("TestFile2.txt",21),
				objConvert("TestFile3.txt",24),
				objConvert("TestFile4.txt",localTestFile4.getId(),true)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.SELF, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);

		// For descending creation date, the master node is expected to list the files by falling
		// id, 24, 23, 22, 21.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile3.txt",24),
				objConvert("TestFile4.txt",23),
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",21)));

		// The channel expectation puts the two localized copies first, ahead of all master files,
		// so this asserts that the channel sorts by the localized copies' own creation dates.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile4.txt",localTestFile4.getId(),true),
				objConvert("TestFile1.txt",localTestFile1.getId(),true),
				objConvert("TestFile3.txt",24),
				objConvert("TestFile2.txt",21)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC, expectedOutputCdateMain,
				expectedOutputCdateChannel);

		// creating local copy of overview
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		// The overview is read back from the localized page so it can be compared with the
		// overview that was configured on the master page.
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);

		// is the new overview the same as the old one?
		Assert.assertEquals("Check if the overvew changed after copyingg", overview, newOverview);
		// From here on the checks use the overview taken from the localized page, so any
		// difference the copy introduced would show up in the rendering.
		overview = newOverview;

		// rerunning the tests with the new local overvew
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.SELF, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC, expectedOutputCdateMain,
				expectedOutputCdateChannel);
	}

	/**
	 * Tests Overview - File - Automatic
	 * @throws Exception
	 */
	@Test
	public void testFileOverviewAuto() throws Exception {

		// localizing the files in the channel
		File localTestFile2 = OverviewHelper.localizeFile(channelId,21);

		// The Page that we are going to work with
		Page testPage = OverviewHelper.createPage(46, 82);
		// The configured Overview
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.FILE,
			Overview.SelectType.AUTO, RENDERING_TEMPLATE, null);

		// Automatic selection is configured without selected ids, and the master node is expected
		// to list only files 22 and 21, sorted alphabetically by name.
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",21)));

		// Only file 21 is localized here, so only the TestFile2 entry changes to the localized
		// name and id.
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",localTestFile2.getId(),true)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);

		// Ascending creation date puts 21 before 22 on the master node, the reverse of the
		// alphabetical order.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile2.txt",21),
				objConvert("TestFile1.txt",22)));

		// In the channel, the localized TestFile2 is expected after TestFile1, which reverses its
		// master position for this ordering.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",localTestFile2.getId(),true)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC, expectedOutputCdateMain,
				expectedOutputCdateChannel);

		// creating local copy of overview
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);

		// is the new overview the same as the old one?
		Assert.assertEquals("Check if the overvew changed aftercopyingng", overview, newOverview);
		overview = newOverview;

		// rerunning the tests with the new local overvew
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC, expectedOutputCdateMain,
				expectedOutputCdateChannel);
	}

	/**
	 * Tests Overview - File - Automatic - Recursive
	 * @throws Exception
	 */
	@Test
	public void testFileOverviewAutoRecursive() throws Exception {

		// localizing the files in the channel
		File localTestFile2 = OverviewHelper.localizeFile(channelId,21);
		// Files 21 and 24 are localized, so two of the four recursively collected files show their
		// localized form in the channel.
		File localTestFile3 = OverviewHelper.localizeFile(channelId,24);

		// The Page that we are going to work with
		Page testPage = OverviewHelper.createPage(46, 82);
		// The configured Overview
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.FILE,
			Overview.SelectType.AUTO, RENDERING_TEMPLATE, null, true);

		// The extra true argument passed to getConfiguredOverviewFromPage for this test is
		// expected to widen the automatic selection from two files to all four.
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",21),
				objConvert("TestFile3.txt",24),
				objConvert("TestFile4.txt",23)));

		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile2.txt",localTestFile2.getId(),true),
				objConvert("TestFile3.txt",localTestFile3.getId(),true),
				objConvert("TestFile4.txt",23)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);

		// For ascending creation date the master node is expected to list the files by rising id,
		// 21, 22, 23, 24.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile2.txt",21),
				objConvert("TestFile1.txt",22),
				objConvert("TestFile4.txt",23),
				objConvert("TestFile3.txt",24)));

		// The channel expectation moves both localized copies to the end, after the unlocalized
		// files 22 and 23.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile1.txt",22),
				objConvert("TestFile4.txt",23),
				objConvert("TestFile2.txt",localTestFile2.getId(),true),
				objConvert("TestFile3.txt",localTestFile3.getId(),true)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC, expectedOutputCdateMain,
				expectedOutputCdateChannel);

		// creating local copy of overview
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);

		// is the new overview the same as the old one?
		Assert.assertEquals("Check if the overvew changed aftecopyinging", overview, newOverview);
		overview = newOverview;

		// rerunning the tests with the new local overvew
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC, expectedOutputCdateMain,
				expectedOutputCdateChannel);
	}

	/**
	 * Tests Overview - File - Folder
	 * @throws Exception
	 */
	@Test
	public void testFileOverviewFolder() throws Exception {

		// localizing the files in the channel
		File localTestFile3 = OverviewHelper.localizeFile(channelId,24);

		// The Page that we are going to work with
		Page testPage = OverviewHelper.createPage(46, 82);
		// The configured Overview
		List<Integer> selectedItemsIds = Arrays.asList(new Integer[] {47});
		// Folder selection here uses the single id 47, and only files 24 and 23 are expected in
		// the output.
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.FILE,
			Overview.SelectType.FOLDER, RENDERING_TEMPLATE, selectedItemsIds);

		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile3.txt",24),
				objConvert("TestFile4.txt",23)));

		// Only file 24 is localized in this test, so only the TestFile3 line differs between the
		// master and channel expectations.
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile3.txt",localTestFile3.getId(),true),
				objConvert("TestFile4.txt",23)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);

		// On the master node, ascending creation date is expected to put 23 before 24, the
		// opposite of the alphabetical order.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile4.txt",23),
				objConvert("TestFile3.txt",24)));

		// The localized TestFile3 is expected last in the channel, the same position that 24 has
		// on the master node for this ordering.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(Arrays.asList(
				objConvert("TestFile4.txt",23),
				objConvert("TestFile3.txt",localTestFile3.getId(),true)));

		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC, expectedOutputCdateMain,
				expectedOutputCdateChannel);

		// creating local copy of overview
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);

		// is the new overview the same as the old one?
		Assert.assertEquals("Check if the overvew changed aftcopyingying", overview, newOverview);
		// The same alphabetical and creation-date checks are then repeated against the overview
		// taken from the localized page.
		overview = newOverview;

		// rerunning the tests with the new local overvew
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC, expectedOutputMain,
				expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC, expectedOutputCdateMain,
				expectedOutputCdateChannel);
	}

}
