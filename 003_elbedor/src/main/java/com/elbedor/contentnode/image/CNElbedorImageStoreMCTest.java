/*
 * Integration tests checking that publishing pages whose text holds image store URLs writes each
 * resized variant once into a hash-keyed store directory and into each channel's publish
 * directory, then removes it once nothing refers to it. Before each test, init disables publishing
 * on the nodes already present, builds the master, sidechannel, channel and subchannel structure,
 * and creates a construct with one text part, a template using it, and two images. It then runs a
 * first publish and enables the image resizer feature. Each test edits page text, publishes
 * through the test context and checks the files on disk by store hash or by publish path.
 */
package com.elbedor.contentnode.image;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.testutils.ChannelStructure;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.testutils.TestFileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.assertj.core.api.Assertions;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Test cases for CNElbedorImageStore
 *
 * These tests make use of the ChannelStructure
 * (master, sidechannel, channel and subchannel).
 */
@GCNFeature(set = {Feature.MULTICHANNELLING})
public class CNElbedorImageStoreMCTest {

	// Store hash expected for the variant produced by the /1/2/smart/ URL of test.jpg; all three
	// tests check for it.
	private static final String IMAGE_1_2_MD5_HASH = "10259e346f391d5fd740e4b694212b47f55e784e";

	// Static, so it keeps rising across test methods. Each newTransaction call takes one value,
	// and each explicit publish uses counter times 1000 as its timestamp, so later publishes
	// always get larger timestamps.
	private static int transactionCounter = 1;

	@Rule
	public DBTestContext testContext = new DBTestContext(false);

	ChannelStructure channels;
	Template tpl;
	Folder masterRootFolder;

	private Construct construct;

	private ImageFile img1;

	private ImageFile img2;

	// Built from the contentnode.nodepath preference; publish path assertions resolve names such
	// as channel/Content.Node/test.jpg below it.
	private File publishDir;

	// Root of the hash-keyed store; files sit at the first two hash characters, a slash, then the
	// full hash.
	private File imageStoreDir;

	public Transaction newTransaction() throws NodeException {
		// Post-increment: the first call passes 1 and leaves the counter at 2.
		return testContext.startTransaction(transactionCounter ++);
	}

	@Before
	public void init() throws Exception {
		publishDir = new File(NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.nodepath")
				+ File.separator + "content/publish/pub");
		imageStoreDir = new File(NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.nodepath")
				+ File.separator + "content/imagestore");
		// Takes the transaction the rule already started and commits it before opening new ones
		// from the counter.
		Transaction t = TransactionManager.getCurrentTransaction();

		// Disable publishing for all existing nodes
		DBUtils.executeUpdate("UPDATE node SET publish_fs = 0, disable_publish = 1", new Object[] {});

		// Created between the two updates. The next update turns file system publishing on only
		// for rows whose disable_publish is 0, which excludes every node the first update touched.
		channels = new ChannelStructure();

		// Activate publishing for image store test cases
		DBUtils.executeUpdate(
				"UPDATE node SET publish_fs = 1, publish_fs_files = 1, publish_fs_pages = 1 where disable_publish = 0",
				new Object[] {});
		t.commit();

		t = newTransaction();
		// Reloaded after the commit so the channel objects belong to the new transaction.
		channels.reloadObjects();

		masterRootFolder = channels.getNode(ChannelStructure.Channel.MASTER).getFolder();

		// The part's keyname "text" is the key the tests later use to reach the tag value that
		// holds the URLs.
		Part textPart = Creator.createTextPartUnsaved("text", 1, // create textpart
					1, "");

		construct = Creator.createConstruct("imgstoretest", "blah", // create
																	// text
																	// construct
				"imgstoretest", Arrays.asList(textPart));

		// The source renders the tag named imgstoretext, so each page's text value becomes part of
		// its published output.
		Template tpl = Creator.createTemplate("imgstoretpl", "<node imgstoretext>", // create
				// template
				// with
				// tag
				// below
				// rootfolder
				masterRootFolder);

		TemplateTag tt = t.createObject(TemplateTag.class); // add templatetag to
										// template

		tt.setConstructId(construct.getId());
		tt.setPublic(true);
		tt.setEnabled(1);
		// This name has to match both the map key below and the tag name in the template source.
		tt.setName("imgstoretext");
		tpl.getTemplateTags().put("imgstoretext", tt);
		tpl.save();
		this.tpl = tpl;

		img1 = Creator.createImage(channels.getNode(ChannelStructure.Channel.MASTER).getFolder(), "test.jpg", null);
		// test2.jpg is created with the channel node and the second test JPG's bytes; the
		// assertions expect its publish copies under channel and subchannel only, never under
		// sidechannel.
		img2 = Creator.createImage(channels.getNode(ChannelStructure.Channel.MASTER).getFolder(), "test2.jpg",
				channels.getNode(ChannelStructure.Channel.CHANNEL), IOUtils.toByteArray(TestFileProvider.getTestJPG2()));
		t.commit();

		t = newTransaction();
		// The first full publish runs before the resizer feature is enabled, so it does not depend
		// on that feature.
		testContext.publish(true);
		testContext.getContext().setFeature(Feature.TAG_IMAGE_RESIZER, true);
		t.commit();
	}

	@Test
	public void testPublishAndDelete() throws Exception {
		String image_2_2_md5_hash = "cc19beb0063699acb1048bdd9a90f093dde24bd7";
		String image_3_2_md5_hash = "88e32189322530f5dc1efd96cfff6cff93586d16";
		String image_cropandresize_md5_hash = "528729209aca488cb3b240a155f252ec40232fb3";

		Transaction t = newTransaction();
		Page testPage = Creator.createPage("testpage", channels.getNode(ChannelStructure.Channel.MASTER).getFolder(),
				tpl);

		ContentTag ct = testPage.getContentTag("imgstoretext");

		Value v = ct.getValues().get("text");

		// Three URL forms are used: a relative path, an absolute URL with host sidechannel, and
		// one wrapped in CDATA. The assertions below expect a store file for each of them.
		v.setValueText("/ElbedorImageStore/1/2/smart/Content.Node/test.jpg\n" +
				"http://sidechannel/ElbedorImageStore/2/2/force/Content.Node/test.jpg\n" +
				"<![CDATA[/ElbedorImageStore/3/2/smart/Content.Node/test2.jpg]]>");

		Assert.assertTrue("The page must have changes", testPage.save());
		testPage.publish();

		// Localizes the page into sidechannel under the same channel set id, so sidechannel
		// publishes this copy instead of the master page; only this copy refers to the
		// crop-and-resize URL.
		Page localizedTestPage = testPage.copy();
		localizedTestPage.setChannelInfo(channels.getNode(ChannelStructure.Channel.SIDECHANNEL).getId(),
				testPage.getChannelSetId());
		localizedTestPage.save();

		Value v2 = localizedTestPage.getContentTag("imgstoretext").getValues().get("text");

		v2.setValueText("/ElbedorImageStore/4/4/cropandresize/force/1/1/2/2/Content.Node/test.jpg");
		localizedTestPage.save();
		localizedTestPage.publish();
		t.commit();
		testContext.getContext().publish(false, true, transactionCounter ++ * 1000L);

		t = newTransaction();
		// After the first publish every variant exists once in the store, and each channel's
		// publish directory holds the URL paths and source images its pages use.
		assertImgStoreFile(image_2_2_md5_hash, true);
		assertImgStoreFile(image_3_2_md5_hash, true);
		assertImgStoreFile(image_cropandresize_md5_hash, true);
		assertImgStoreFile(IMAGE_1_2_MD5_HASH, true);

		assertImgStorePubFile("sidechannel/ElbedorImageStore/2/2/force/Content.Node/test.jpg", true);
		assertImgStorePubFile("sidechannel/ElbedorImageStore/4/4/cropandresize/force/1/1/2/2/Content.Node/test.jpg",
				true);
		assertImgStorePubFile("sidechannel/Content.Node/test.jpg", true);
		assertImgStorePubFile("master/Content.node/home/test.jpg", true);

		assertImgStorePubFile("subchannel/ElbedorImageStore/1/2/smart/Content.Node/test.jpg", true);
		assertImgStorePubFile("subchannel/ElbedorImageStore/3/2/smart/Content.Node/test2.jpg", true);
		assertImgStorePubFile("subchannel/Content.Node/test.jpg", true);
		assertImgStorePubFile("subchannel/Content.Node/test2.jpg", true);

		assertImgStorePubFile("channel/ElbedorImageStore/1/2/smart/Content.Node/test.jpg", true);
		assertImgStorePubFile("channel/ElbedorImageStore/3/2/smart/Content.Node/test2.jpg", true);
		assertImgStorePubFile("channel/Content.Node/test.jpg", true);
		assertImgStorePubFile("channel/Content.Node/test2.jpg", true);

		// Deleting img2 and removing every URL from the localized text means the next publish
		// should drop test2.jpg, its variant, and the crop variant. Variants still referenced by
		// the master page text remain.
		img2.delete();

		// Reloaded in the new transaction, because the earlier object belongs to the committed
		// transaction.
		localizedTestPage = t.getObject(Page.class, localizedTestPage.getId(), true, false, true);
		v2 = localizedTestPage.getContentTag("imgstoretext").getValues().get("text");
		v2.setValueText("a nice page without /ElbedorImageStore/urls!");

		localizedTestPage.save();
		localizedTestPage.publish();
		t.commit();

		testContext.getContext().publish(false, true, transactionCounter ++ * 1000L);

		t = newTransaction();
		assertImgStoreFile(image_2_2_md5_hash, true);
		assertImgStoreFile(image_3_2_md5_hash, false);
		assertImgStoreFile(image_cropandresize_md5_hash, false);
		assertImgStoreFile(IMAGE_1_2_MD5_HASH, true);

		assertImgStorePubFile("sidechannel/ElbedorImageStore/2/2/force/Content.Node/test.jpg", true);
		assertImgStorePubFile("sidechannel/ElbedorImageStore/4/4/cropandresize/force/1/1/2/2/Content.Node/test.jpg",
				false);
		assertImgStorePubFile("sidechannel/Content.Node/test.jpg", true);
		assertImgStorePubFile("master/Content.node/home/test.jpg", true);

		assertImgStorePubFile("subchannel/ElbedorImageStore/1/2/smart/Content.Node/test.jpg", true);
		assertImgStorePubFile("subchannel/ElbedorImageStore/3/2/smart/Content.Node/test2.jpg", false);
		assertImgStorePubFile("subchannel/Content.Node/test.jpg", true);
		assertImgStorePubFile("subchannel/Content.Node/test2.jpg", false);

		assertImgStorePubFile("channel/ElbedorImageStore/1/2/smart/Content.Node/test.jpg", true);
		assertImgStorePubFile("channel/ElbedorImageStore/3/2/smart/Content.Node/test2.jpg", false);
		assertImgStorePubFile("channel/Content.Node/test.jpg", true);
		assertImgStorePubFile("channel/Content.Node/test2.jpg", false);

		t.commit();
	}

	@Test
	public void testRecreateGISFile() throws Exception {
		// success marks the transaction for commit when the resource closes; the page is committed
		// before the publish in the next block reads it.
		try (Trx trx = new Trx()) {
			Page testPage = Creator.createPage("testpage",
					channels.getNode(ChannelStructure.Channel.MASTER).getFolder(), tpl);
			Value v = testPage.getContentTag("imgstoretext").getValues().getByKeyname("text");

			v.setValueText("/ElbedorImageStore/1/2/smart/Content.Node/test.jpg");
			Assert.assertTrue("The page must have changes", testPage.save());
			testPage.publish();

			trx.success();
		}
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		assertImgStoreFile(IMAGE_1_2_MD5_HASH, true);
		// Only the file on disk is removed and the database rows stay, so the next publish has to
		// notice the missing file and write it again.
		Assert.assertTrue("ImageStore File must be deleted", deleteImgStoreFile(IMAGE_1_2_MD5_HASH));
		assertImgStoreFile(IMAGE_1_2_MD5_HASH, false);

		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		assertImgStoreFile(IMAGE_1_2_MD5_HASH, true);
	}

	@Test
	public void testRecreateGISFileDifferentMD5() throws Exception {
		try (Trx trx = new Trx()) {
			Page testPage = Creator.createPage("testpage",
					channels.getNode(ChannelStructure.Channel.MASTER).getFolder(), tpl);
			Value v = testPage.getContentTag("imgstoretext").getValues().getByKeyname("text");

			v.setValueText("/ElbedorImageStore/1/2/smart/Content.Node/test.jpg");
			Assert.assertTrue("The page must have changes", testPage.save());
			testPage.publish();

			trx.success();
		}
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		assertImgStoreFile(IMAGE_1_2_MD5_HASH, true);
		Assert.assertTrue("ImageStore File must be deleted", deleteImgStoreFile(IMAGE_1_2_MD5_HASH));
		assertImgStoreFile(IMAGE_1_2_MD5_HASH, false);
		// Exactly one imagestoreimage row carries the hash; its id is kept to compare after the
		// republish.
		Set<Integer> imageStoreImageEntries = Trx.supply(() -> DBUtils.select("SELECT id FROM imagestoreimage WHERE hash = ?", st -> st.setString(1, IMAGE_1_2_MD5_HASH), DBUtils.IDS));
		Assertions.assertThat(imageStoreImageEntries).as("Ids of imagestoreimage entries").hasSize(1);
		// Setting the hash to hash_orig moves that one row off the expected hash, which makes the
		// republish have to match the file to a row again.
		Trx.operate(() -> Assert.assertEquals("Expected number of imagestoreimage entries changed.", 1, DBUtils.executeUpdate("UPDATE imagestoreimage SET hash = hash_orig WHERE hash = ?", new Object[] {IMAGE_1_2_MD5_HASH})));

		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}
		assertImgStoreFile(IMAGE_1_2_MD5_HASH, true);
		// Any row found with the hash afterwards must be one of the ids recorded before, so
		// recreating the file reuses the existing row instead of adding another one.
		Assertions.assertThat(Trx.supply(() -> DBUtils.select("SELECT id FROM imagestoreimage WHERE hash = ?", st -> st.setString(1, IMAGE_1_2_MD5_HASH), DBUtils.IDS))).containsOnlyElementsOf(imageStoreImageEntries);
	}

	private void assertImgStorePubFile(String name, boolean shouldExist) {
		// XOR passes only when existence matches shouldExist; a file that exists with shouldExist
		// false gives true ^ true, which is false, so the assertion fails.
		Assert.assertTrue(name + (shouldExist ? " should exist" : " should not exist"),
				new File(publishDir, name).exists() ^ !shouldExist);
	}

	private void assertImgStoreFile(String hash, boolean shouldExist) {
		// For a hash beginning 10259e, the path is 10/10259e followed by the rest of the hash,
		// relative to imageStoreDir.
		String filename = hash.substring(0, 2) + "/" + hash;

		Assert.assertTrue(filename + (shouldExist ? " should exist" : " should not exist"),
				new File(imageStoreDir, filename).exists() ^ !shouldExist);
	}

	private boolean deleteImgStoreFile(String hash) {
		String filename = hash.substring(0, 2) + "/" + hash;

		File file = new File(imageStoreDir, filename);

		// File.delete returns false when the file is missing or cannot be removed, which the
		// caller asserts against.
		return file.delete();
	}
}
