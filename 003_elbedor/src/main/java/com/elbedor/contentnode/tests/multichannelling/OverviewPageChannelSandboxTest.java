/*
 * Checks that page overviews render differently in the main node and in a channel once some pages
 * are localized and published there. Each test localizes and publishes chosen pages in the
 * channel, creates an overview page, configures a page overview with one selection mode, and
 * builds expected strings from name and id pairs via objConvert. renderingTest compares main and
 * channel output for two orderings. Then the overview page itself is localized and published, its
 * overview must equal the original, and both orderings are rendered again from that copy.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.model.Overview;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test some simple overview settings in channels.
 * 
 */
public class OverviewPageChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Each listed page renders as its name, its id in parentheses and a newline.
	 */
	final private static String RENDERING_TEMPLATE = "<node page.name> (<node page.id>)\n";

	/**
	 * Construct reduced ExpectedObject, without localization
	 * 
	 * @param name
	 * @param id
	 * @return constructed object
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, int id) {
		// Expectation for an unlocalized page: the name is used as given and the id goes through
		// ObjectTransformer.getInt with -1 as the default argument.
		return objConvert(name, ObjectTransformer.getInt(id, -1), false);
	}

	/**
	 * Construct reduced ExpectedObject
	 * 
	 * @param name       name of the object
	 * @param id         integer representation of id
	 * @param localized  if true, the name is expected to be localized
	 * @return constructed object
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, Object id, boolean localized) {
		// The Object overload lets getId() of a localized Page be passed straight in before
		// conversion to int.
		return objConvert(name, ObjectTransformer.getInt(id, -1), localized);
	}

	/**
	 * Construct reduced ExpectedObject
	 * 
	 * @param name       name of the object, if it should expect localized names, this will be the name of the unlocalized object
	 * @param id         integer representation of id
	 * @param localized  if true, the name is expected to be localized
	 * @return constructed object
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, int id, boolean localized) {
		// Page names carry no extension, so the suffix is simply appended: "TestPage2" becomes
		// "TestPage2-localized", unlike the image variant, which inserts it before the dot.
		if (localized) {
			return new OverviewHelper.ExpectedObject(name + "-localized", id);
		}
		return new OverviewHelper.ExpectedObject(name, id);
	}

	/**
	 * Page overview, choosing pages process
	 * @throws Exception
	 */
	@Test
	public void testPageOverviewSelected() throws Exception {
		// Localizing and publishing pages 54 and 59 produces channel copies whose ids replace 54
		// and 59 in the channel expectations.
		Page localTestPage2 = OverviewHelper.localizeAndPublishPage(channelId, 54);
		Page localTestPage4 = OverviewHelper.localizeAndPublishPage(channelId, 59);
		// Written fully qualified because the imported Page is the object type used for the
		// localized pages, while createPage and the overview calls work with the REST model page.
		com.elbedor.contentnode.rest.model.Page testPage = OverviewHelper.createPage(46, 82);
		// SELF ordering must keep this manual order, 54, 57, 56, 59, in both outputs.
		List<Integer> selectedItemsIds = Arrays.asList(54, 57, 56, 59);
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.PAGE, Overview.SelectType.MANUAL, RENDERING_TEMPLATE, selectedItemsIds);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage2", 54),
						objConvert("TestPage5", 57),
						objConvert("TestPage1", 56),
						objConvert("TestPage4", 59)));
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestPage2", localTestPage2.getId(), true),
								objConvert("TestPage5", 57),
								objConvert("TestPage1", 56),
								objConvert("TestPage4", localTestPage4.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.SELF, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Descending creation date in the main node is 59, 57, 56, 54.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage4", 59),
						objConvert("TestPage5", 57),
						objConvert("TestPage1", 56),
						objConvert("TestPage2", 54)));
		// The localized copies of 59 and 54 lead the descending channel list, in reverse order of
		// localization, before the unlocalized 57 and 56.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage4", localTestPage4.getId(), true),
						objConvert("TestPage2", localTestPage2.getId(), true),
						objConvert("TestPage5", 57),
						objConvert("TestPage1", 56)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		com.elbedor.contentnode.rest.model.Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.SELF, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Page overview, showing all pages from one channel
	 * @throws Exception
	 */
	@Test
	public void testPageOverviewAuto() throws Exception {
		// Only page 54 is localized, so TestPage2 is the only entry that changes in the channel.
		Page localTestPage2 = OverviewHelper.localizeAndPublishPage(channelId, 54);
		com.elbedor.contentnode.rest.model.Page testPage = OverviewHelper.createPage(46, 82);
		// AUTO selection with a null id list; TestPage1 (56) and TestPage2 (54) are expected,
		// sorted by name.
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.PAGE, Overview.SelectType.AUTO, RENDERING_TEMPLATE, null);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage1", 56),
						objConvert("TestPage2", 54)));
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestPage1", 56),
								objConvert("TestPage2", localTestPage2.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Ascending creation date puts 54 before 56 in the main node.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage2", 54),
						objConvert("TestPage1", 56)));
		// The channel copy of 54 sorts after 56, so in the channel 56 comes first.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage1", 56),
						objConvert("TestPage2", localTestPage2.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		// This call passes false as the last argument, where the other tests pass true; the
		// overview read back must still equal the original.
		com.elbedor.contentnode.rest.model.Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), false);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Page overview, show all pages from selected folder, all channels
	 * @throws Exception
	 */
	@Test
	public void testPageOverviewFolder() throws Exception {
		// Only page 59 is localized; it is one of the two pages expected from folder 47.
		Page localTestPage4 = OverviewHelper.localizeAndPublishPage(channelId, 59);
		com.elbedor.contentnode.rest.model.Page testPage = OverviewHelper.createPage(46, 82);
		// FOLDER selection on folder 47 is expected to yield TestPage4 (59) and TestPage5 (57).
		List<Integer> selectedItemsIds = Arrays.asList(47);
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.PAGE, Overview.SelectType.FOLDER, RENDERING_TEMPLATE, selectedItemsIds);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage4", 59),
						objConvert("TestPage5", 57)));
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestPage4", localTestPage4.getId(), true),
								objConvert("TestPage5", 57)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Here ascending alphabetical order and descending creation date give the same order, 59
		// then 57, and the localized copy of 59 keeps first place in the channel under both.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage4", 59),
						objConvert("TestPage5", 57)));
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestPage4", localTestPage4.getId(), true),
						objConvert("TestPage5", 57)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		com.elbedor.contentnode.rest.model.Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}
}
