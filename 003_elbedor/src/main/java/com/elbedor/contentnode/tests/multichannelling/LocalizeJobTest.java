/*
 * Checks that LocalizeJob.process localizes objects of five kinds into a channel: a template, a
 * page, a text file, an image and a folder. All of them are created once in the root folder of a
 * fresh node that has one channel. Each test runs the job for one object in a first transaction
 * and refreshes the static reference there. It then reads that object's channel set in a second
 * transaction. Since each test localizes a different object, the tests do not depend on their
 * order.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createImage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.job.LocalizeJob;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.testutils.GenericTestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tests for the localize job
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
public class LocalizeJobTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Fixtures created once; the object fields are replaced by their reloaded instances as the
	// tests run.
	private static Node node;
	private static Node channel;
	private static Template template;
	private static Page page;
	private static File file;
	private static File image;
	private static Folder folder;

	@BeforeClass
	public static void setupOnce() throws NodeException, IOException {
		node = Trx.supply(() -> createNode());
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/"));
		template = Trx.supply(() -> createTemplate(node.getFolder(), "Template"));
		page = Trx.supply(() -> createPage(node.getFolder(), template, "Page"));
		file = Trx.supply(() -> createFile(node.getFolder(), "file.txt", "bla".getBytes()));
		// The picture bytes are read fully before the transaction, and try-with-resources closes
		// the stream even if creating the image fails.
		try (InputStream is = GenericTestUtils.getPictureResource("blume.jpg")) {
			byte[] data = IOUtils.toByteArray(is);
			image = Trx.supply(() -> createImage(node.getFolder(), "blume.jpg", data));
		}
		folder = Trx.supply(() -> createFolder(node.getFolder(), "Folder"));
	}

	@Test
	public void testTemplate() throws NodeException {
		Trx.operate(() -> {
			// Job input is the object class, a list holding only the template ID, the target
			// channel ID and 0; the response must be OK.
			GenericResponse response = LocalizeJob.process(Template.class, Arrays.asList(template.getId()), channel.getId(), 0);
			assertResponseOK(response);
			// Reloads the template inside the same transaction so the field holds the state
			// written by the job, not the instance from setup.
			template = getCurrentTransaction().getObject(template);
		});

		Trx.operate(() -> {
			// Its keys must include 0, which the message calls the node's entry, and the channel's
			// ID.
			Map<Integer, Integer> channelSet = template.getChannelSet();
			assertTrue("Channelset must contain entry for node", channelSet.containsKey(0));
			assertTrue("Channelset must contain entry for channel", channelSet.containsKey(channel.getId()));
		});
	}

	@Test
	public void testPage() throws NodeException {
		Trx.operate(() -> {
			// Same steps as the template case, applied to the page.
			GenericResponse response = LocalizeJob.process(Page.class, Arrays.asList(page.getId()), channel.getId(), 0);
			assertResponseOK(response);
			page = getCurrentTransaction().getObject(page);
		});

		Trx.operate(() -> {
			Map<Integer, Integer> channelSet = page.getChannelSet();
			assertTrue("Channelset must contain entry for node", channelSet.containsKey(0));
			assertTrue("Channelset must contain entry for channel", channelSet.containsKey(channel.getId()));
		});
	}

	@Test
	public void testFile() throws NodeException {
		Trx.operate(() -> {
			// Same steps for the text file, with File.class passed as the type.
			GenericResponse response = LocalizeJob.process(File.class, Arrays.asList(file.getId()), channel.getId(), 0);
			assertResponseOK(response);
			file = getCurrentTransaction().getObject(file);
		});

		Trx.operate(() -> {
			Map<Integer, Integer> channelSet = file.getChannelSet();
			assertTrue("Channelset must contain entry for node", channelSet.containsKey(0));
			assertTrue("Channelset must contain entry for channel", channelSet.containsKey(channel.getId()));
		});
	}

	@Test
	public void testImage() throws NodeException {
		Trx.operate(() -> {
			// The image is passed with ImageFile.class although its field is typed File.
			GenericResponse response = LocalizeJob.process(ImageFile.class, Arrays.asList(image.getId()), channel.getId(), 0);
			assertResponseOK(response);
			image = getCurrentTransaction().getObject(image);
		});

		Trx.operate(() -> {
			Map<Integer, Integer> channelSet = image.getChannelSet();
			assertTrue("Channelset must contain entry for node", channelSet.containsKey(0));
			assertTrue("Channelset must contain entry for channel", channelSet.containsKey(channel.getId()));
		});
	}

	@Test
	public void testFolder() throws NodeException {
		Trx.operate(() -> {
			// The folder was created inside the node's root folder, so the job localizes a
			// subfolder.
			GenericResponse response = LocalizeJob.process(Folder.class, Arrays.asList(folder.getId()), channel.getId(), 0);
			assertResponseOK(response);
			folder = getCurrentTransaction().getObject(folder);
		});

		Trx.operate(() -> {
			Map<Integer, Integer> channelSet = folder.getChannelSet();
			assertTrue("Channelset must contain entry for node", channelSet.containsKey(0));
			assertTrue("Channelset must contain entry for channel", channelSet.containsKey(channel.getId()));
		});
	}
}
