/*
 * Checks that image overviews on a page render differently in the main node and in a channel once
 * some images are localized there. Each test localizes chosen images in the channel, creates a
 * page, configures an image overview on it with one selection mode, and builds expected output
 * strings from name and id pairs via objConvert. renderingTest is then called once per ordering
 * with a main and a channel expectation. Afterwards the overview page itself is localized and
 * published, the overview read back from it must equal the original, and both orderings are
 * rendered again from that copy with the same expectations.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Page;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test some simple overview settings in channels.
 * 
 */
public class OverviewImageChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Renders each listed image as its name followed by its id in parentheses and a newline, so
	 * every ExpectedObject carries exactly those two values.
	 */
	final private static String RENDERING_TEMPLATE = "<node image.name> (<node image.id>)\n";

	/**
	 * Construct reduced ExpectedObject, without localization
	 * 
	 * @param name
	 * @param id
	 * @return constructed object
	 */
	private OverviewHelper.ExpectedObject objConvert(String name, int id) {
		// Delegates to the three-argument int overload with localized false, so the expected name
		// stays unchanged; the id is routed through ObjectTransformer.getInt with -1 as the
		// default argument.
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
		// Takes the id as Object so the result of getId() on a localized ImageFile can be passed
		// straight in; ObjectTransformer.getInt, given -1 as default, turns it into the int the
		// core overload needs.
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
		// A localized image is expected under a changed name, with "-localized" inserted before
		// the extension: "TestImage1.jpg" becomes "TestImage1-localized.jpg".
		if (localized) {
			// The dot is escaped because split takes a regular expression. The name must contain a
			// dot, since words[1] is read next, and any part after a second dot is dropped, so
			// "a.b.c" would give "a-localized.b".
			String[] words = name.split("\\.");
			name = words[0] + "-localized." + words[1];
			return new OverviewHelper.ExpectedObject(name, id);
		}
		return new OverviewHelper.ExpectedObject(name, id);
	}

	/**
	 * Image overview, choosing images process
	 * @throws Exception
	 */
	@Test
	public void testImageOverviewSelected() throws Exception {
		// Localizing images 18 and 19 gives them channel copies with their own ids, which the
		// channel expectations use in place of 18 and 19.
		ImageFile localTestImage1 = OverviewHelper.localizeImage(channelId, 18);
		ImageFile localTestImage4 = OverviewHelper.localizeImage(channelId, 19);
		Page testPage = OverviewHelper.createPage(46, 82);
		// SELF ordering below must reproduce this manual order, 18, 17, 20, 19, in both the main
		// and the channel output.
		List<Integer> selectedItemsIds = Arrays.asList(18, 17, 20, 19);
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.IMAGE, Overview.SelectType.MANUAL, RENDERING_TEMPLATE, selectedItemsIds);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage1.jpg", 18),
						objConvert("TestImage2.png", 17),
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage4.png", 19)));
		// The channel keeps the same four positions, but the first and last entries point to the
		// localized copies, with their new ids and localized names.
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestImage1.jpg", localTestImage1.getId(), true),
								objConvert("TestImage2.png", 17),
								objConvert("TestImage3.jpg", 20),
								objConvert("TestImage4.png", localTestImage4.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.SELF, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Descending creation date gives 20, 19, 18, 17 in the main node.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage4.png", 19),
						objConvert("TestImage1.jpg", 18),
						objConvert("TestImage2.png", 17)));
		// In the channel both localized copies lead the descending list, ahead of 20 and 17, so
		// they are expected to be newer than every original; the copy of 19 comes before the copy
		// of 18, matching the order in which they were localized above.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage4.png", localTestImage4.getId(), true),
						objConvert("TestImage1.jpg", localTestImage1.getId(), true),
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage2.png", 17)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		// Localizing the overview page itself checks that the channel copy carries the same
		// overview configuration.
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		// The copied overview replaces the original only after equality holds, so the reruns below
		// show the localized page renders to the same expectations as the source page.
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.SELF, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.DESC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Image overview, showing all images, all channels
	 * @throws Exception
	 */
	@Test
	public void testImageOverviewAuto() throws Exception {
		// Only image 18 is localized, so TestImage1 is the only entry that changes in the channel
		// output.
		ImageFile localTestImage1 = OverviewHelper.localizeImage(channelId, 18);
		Page testPage = OverviewHelper.createPage(46, 82);
		// AUTO selection takes a null id list; only images 18 and 17 are expected here, whereas
		// the recursive variant below also expects 20 and 19.
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.IMAGE, Overview.SelectType.AUTO, RENDERING_TEMPLATE, null);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage1.jpg", 18),
						objConvert("TestImage2.png", 17)));
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestImage1.jpg", localTestImage1.getId(), true),
								objConvert("TestImage2.png", 17)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Ascending creation date puts 17 before 18 in the main node.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage2.png", 17),
						objConvert("TestImage1.jpg", 18)));
		// The channel copy of 18 still sorts after 17, so localizing does not move it in ascending
		// order.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage2.png", 17),
						objConvert("TestImage1.jpg", localTestImage1.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Image overview, showing all recursive images
	 * @throws Exception
	 */
	@Test
	public void testImageOverviewAutoRecursive() throws Exception {
		ImageFile localTestImage1 = OverviewHelper.localizeImage(channelId, 18);
		ImageFile localTestImage4 = OverviewHelper.localizeImage(channelId, 19);
		Page testPage = OverviewHelper.createPage(46, 82);
		// The extra true argument, compared with the plain AUTO test, widens the expected result
		// from two images to all four.
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.IMAGE, Overview.SelectType.AUTO, RENDERING_TEMPLATE, null, true);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage1.jpg", 18),
						objConvert("TestImage2.png", 17),
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage4.png", 19)));
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestImage1.jpg", localTestImage1.getId(), true),
								objConvert("TestImage2.png", 17),
								objConvert("TestImage3.jpg", 20),
								objConvert("TestImage4.png", localTestImage4.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Ascending creation date in the main node is 17, 18, 19, 20, unlike the alphabetical
		// order 18, 17, 20, 19 used above.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage2.png", 17),
						objConvert("TestImage1.jpg", 18),
						objConvert("TestImage4.png", 19),
						objConvert("TestImage3.jpg", 20)));
		// Both localized copies move to the end of the ascending channel list, after the untouched
		// 17 and 20, in the order they were localized.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage2.png", 17),
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage1.jpg", localTestImage1.getId(), true),
						objConvert("TestImage4.png", localTestImage4.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}

	/**
	 * Image overview, show all images from selected folder, all channels
	 * @throws Exception
	 */
	@Test
	public void testImageOverviewFolder() throws Exception {
		ImageFile localTestImage4 = OverviewHelper.localizeImage(channelId, 19);
		Page testPage = OverviewHelper.createPage(46, 82);
		// FOLDER selection on folder 47; the expected items are 20 and 19 only.
		List<Integer> selectedItemsIds = Arrays.asList(47);
		Overview overview = OverviewHelper.getConfiguredOverviewFromPage(testPage, Overview.ListType.IMAGE, Overview.SelectType.FOLDER, RENDERING_TEMPLATE, selectedItemsIds);
		String expectedOutputMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage4.png", 19)));
		String expectedOutputChannel = OverviewHelper.generateExpectedRenderingOutput(
						Arrays.asList(
								objConvert("TestImage3.jpg", 20),
								objConvert("TestImage4.png", localTestImage4.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		// Ascending creation date puts 19 before 20 in the main node, the reverse of the
		// alphabetical order.
		String expectedOutputCdateMain = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage4.png", 19),
						objConvert("TestImage3.jpg", 20)));
		// The localized copy of 19 sorts after 20 in the channel, so the order flips back to 20
		// first.
		String expectedOutputCdateChannel = OverviewHelper.generateExpectedRenderingOutput(
				Arrays.asList(
						objConvert("TestImage3.jpg", 20),
						objConvert("TestImage4.png", localTestImage4.getId(), true)));
		OverviewHelper.renderingTest(testPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
		Page localizedTestPage = OverviewHelper.localizeAndPublishOverviewPage(channelId, testPage.getId(), true);
		Overview newOverview = OverviewHelper.extractOverviewFromRestPage(localizedTestPage);
		Assert.assertEquals("Check if the overvew changed after copying", overview, newOverview);
		overview = newOverview;
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.ALPHABETICALLY, Overview.OrderDirection.ASC,
				expectedOutputMain, expectedOutputChannel);
		OverviewHelper.renderingTest(localizedTestPage, channelId, overview, Overview.OrderBy.CDATE, Overview.OrderDirection.ASC,
				expectedOutputCdateMain, expectedOutputCdateChannel);
	}
}
