package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.ContentTagCreateRequest;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PagePublishRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.TagCreateResponse;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.render.RenderResult;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Assert;

/**
 * Helper functions for the test of the reference handling in channels.
 */
final class ReferenceHelper {
	private ReferenceHelper() {
		// No instance.
	}

	/**
	 * Holds a name and id pair that generateExpectedRenderingOutput formats as one output line.
	 */
	public static final class ExpectedObject {
		String name;

		int id;

		public ExpectedObject(String name, int id) {
			super();

			this.name = name;
			this.id = id;
		}
	}

	/**
	 * Create the channel copy from a master page and publish it (was also published itself).
	 *
	 * @param channelId
	 * @param pageId
	 * @return
	 * @throws Exception
	 */
	public static Page localizeAndPublishPage(int channelId, int pageId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, pageId);
		Page localCopyPage = page.copy();
		// The "-localized" suffix gives the channel copy a URL that differs from the master's,
		// which is what testReferencePage expects.
		localCopyPage.setFilename(localCopyPage.getFilename() + "-localized");
		// Sharing the master's channel set id is what makes the copy the channel's version of the
		// page rather than an unrelated page.
		localCopyPage.setChannelInfo(channelId, page.getChannelSetId(true));
		localCopyPage.save();
		localCopyPage.publish();
		// The copy is committed so that later REST calls and renderings in the same transaction
		// see it.
		t.commit(false);
		return localCopyPage;
	}

	/**
	 * Create the channel copy from a master page, publish it and change the text of its content tag.
	 *
	 * @param channelId
	 * @param pageId
	 * @return
	 * @throws Exception
	 */
	public static Page localizeAndPublishPageWithChangedContentTag(int channelId, int pageId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, pageId);
		Page localCopyPage = page.copy();
		localCopyPage.setChannelInfo(channelId, page.getChannelSetId(true));
		localCopyPage.save();
		localCopyPage.publish();

		// The text change happens only after the copy is committed and published. It is saved over
		// the REST API and not published again.
		t.commit(false);

		// Change the value of the tag in the page
		com.elbedor.contentnode.rest.model.Page restLocalizedPage = loadPage(ObjectTransformer.getInt(localCopyPage.getId(), -1));
		// This expects the page to carry a "textshort1" tag with a "text" property. A missing tag
		// fails with a NullPointerException.
		Property contentTagText = restLocalizedPage.getTags().get("textshort1").getProperties().get("text");
		contentTagText.setStringValue("channel-tag");
		savePage(restLocalizedPage);
		return localCopyPage;
	}

	/**
	 * Save the page over the REST API
	 *
	 * @param page
	 * @throws Exception
	 */
	public static void savePage(com.elbedor.contentnode.rest.model.Page page) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		PageSaveRequest saveRequest = new PageSaveRequest();
		saveRequest.setPage(page);
		// The page is unlocked on save, so a later save or publish of the same page is not held by
		// this request's lock.
		saveRequest.setUnlock(true);

		// A new resource bound to the current transaction lets REST calls and object calls work on
		// the same data. Any response other than OK fails the test at once.
		GenericResponse saveResponse = pageResource.save(Integer.toString(page.getId()), saveRequest);
		Assert.assertEquals("Check the response code", ResponseCode.OK, saveResponse.getResponseInfo().getResponseCode());
	}

	/**
	 * Load the page over the REST API
	 *
	 * @param pageId
	 * @throws Exception
	 */
	public static com.elbedor.contentnode.rest.model.Page loadPage(int pageId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		PageLoadResponse pageLoadResponse = pageResource.load(Integer.toString(pageId), false, false, false, false, false, false, false, false, null);
		Assert.assertEquals("Check the response code", ResponseCode.OK, pageLoadResponse.getResponseInfo().getResponseCode());
		return pageLoadResponse.getPage();
	}

	/**
	 * Publish a page over the REST API
	 *
	 * @param page
	 * @throws Exception
	 */
	public static void publishPage(com.elbedor.contentnode.rest.model.Page page) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		GenericResponse publishResponse = pageResource.publish(Integer.toString(page.getId()), new PagePublishRequest());
		Assert.assertEquals("Check the response code", ResponseCode.OK, publishResponse.getResponseInfo().getResponseCode());
	}

	/**
	 * Set the source of a given template.
	 *
	 * @param template_id
	 * @param initalSource
	 * @return
	 */
	public static Template setTemplateSource(int template_id, String initalSource) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// The source is committed before any copy is made, so a later localizeTemplate copies the
		// new source.
		Template normalTemplate = t.getObject(Template.class, template_id, true);

		normalTemplate.setSource(initalSource);
		normalTemplate.save();

		t.commit(false);
		return normalTemplate;
	}

	/**
	 * Create a channel copy for a given template in a given channel id and set the source.
	 *
	 * @param channelId
	 * @param templateId
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static Template localizeTemplate(int channelId, int templateId, String source) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Template template = t.getObject(Template.class, templateId);
		Template localCopyTemplate = template.copy();
		localCopyTemplate.setSource(source);
		localCopyTemplate.setChannelInfo(channelId, template.getChannelSetId(true));
		localCopyTemplate.save();

		t.commit(false);
		return localCopyTemplate;
	}

	/**
	 * Create a page in the master channel in a given folder with a reference to a given template ID.
	 *
	 * @param folderId
	 * @param templateId
	 * @return
	 */
	public static com.elbedor.contentnode.rest.model.Page createPage(int folderId, int templateId, int... channelId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		PageCreateRequest createPageRequest = new PageCreateRequest();
		createPageRequest.setFolderId(Integer.toString(folderId));
		createPageRequest.setTemplateId(templateId);
		if (channelId.length > 0) {
			createPageRequest.setNodeId(channelId[0]);
		}

		// Create the page
		PageLoadResponse createPageResponse = pageResource.create(createPageRequest);
		Assert.assertEquals("Check the reponse code", ResponseCode.OK, createPageResponse.getResponseInfo().getResponseCode());
		com.elbedor.contentnode.rest.model.Page testPage = createPageResponse.getPage();
		return testPage;
	}

	/**
	 * Create a content tag for a given page.
	 *
	 * @param pageId
	 * @return
	 */
	public static Tag createTag(int pageId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		// Create the tag
		ContentTagCreateRequest tagCreateRequest = new ContentTagCreateRequest();
		tagCreateRequest.setMagicValue("master-tag");
		// The magic value "master-tag" is the text expected in the master rendering of
		// testReferenceContentTag.
		TagCreateResponse tagCreateResponse = pageResource.createTag(Integer.toString(pageId), 3, null, tagCreateRequest);
		Assert.assertEquals("Check the reponse code", ResponseCode.OK, tagCreateResponse.getResponseInfo().getResponseCode());
		return tagCreateResponse.getTag();
	}

	/**
	 * Create a channel copy for a given file
	 *
	 * @param channelId
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	public static File localizeFile(int channelId, int fileId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		File testFile = t.getObject(File.class, fileId);
		File localTestFile = testFile.copy();
		// A different name is set so the channel rendering can be told apart from the master's
		// "master.bin".
		localTestFile.setName("channel.bin");
		localTestFile.setChannelInfo(channelId, testFile.getChannelSetId(true));
		localTestFile.save();

		t.commit(false);
		return localTestFile;
	}

	/**
	 * Create a file in the master channel in a given folder
	 *
	 * @param folderId
	 * @return
	 */
	public static File createFile(int folderId, int... channelId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		File newFile = t.createObject(File.class);
		newFile.setName("master.bin");
		newFile.setFolderId(folderId);
		// Only the name shows up in the expected outputs, so three bytes of content are enough.
		newFile.setFileStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		if (channelId.length > 0) {
			newFile.setChannelInfo(channelId[0], null);
		}
		newFile.save();

		t.commit(false);
		return newFile;
	}

	/**
	 * Create a channel copy for a given image
	 *
	 * @param channelId
	 * @param imageId
	 * @return
	 * @throws Exception
	 */
	public static ImageFile localizeImage(int channelId, int imageId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		ImageFile image = t.getObject(ImageFile.class, imageId);
		ImageFile localCopyImage = image.copy();
		// A different name is set so the channel rendering can be told apart from the master's
		// "master.jpg".
		localCopyImage.setName("channel.jpg");
		localCopyImage.setChannelInfo(channelId, image.getChannelSetId(true));
		localCopyImage.save();

		t.commit(false);
		return localCopyImage;
	}

	/**
	 * Create a image in the master channel in a given folder
	 *
	 * @param folderId
	 * @return
	 */
	public static ImageFile createImage(int folderId, int... channelId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		ImageFile newImage = t.createObject(ImageFile.class);
		newImage.setName("master.jpg");
		newImage.setFolderId(folderId);
		newImage.setFileStream(new ByteArrayInputStream(C.reference_test_data.image_data));
		if (channelId.length > 0) {
			newImage.setChannelInfo(channelId[0], null);
		}
		newImage.save();

		t.commit(false);
		return newImage;
	}

	/**
	 * Do the rendering test for a given page. The page is rendered in the master channel and the given channel and the output is checked with
	 * the given expected output.
	 *
	 * @param page
	 * @param channelId
	 * @param expectedOutputMain
	 * @param expectedOutputChannel
	 */
	public static void renderingTest(com.elbedor.contentnode.rest.model.Page page, int masterId, int channelId, String expectedOutputMain, String expectedOutputChannel) throws Exception {
		// Start the main channel rendering test
		String renderedPage = OverviewHelper.renderPage(page.getId(), masterId);
		// Carriage returns are stripped so the expected strings can use "\n" alone, whatever line
		// endings the rendering produces.
		renderedPage = renderedPage.replaceAll("\\r", "");
		// The output is printed before the assertion so that a mismatch can be read in the test
		// log.
		System.out.println("Render-Master: " + renderedPage);
		Assert.assertEquals("Check rendered testpage", expectedOutputMain, renderedPage);

		// Start the channel rendering test
		renderedPage = OverviewHelper.renderPage(page.getId(), channelId);
		renderedPage = renderedPage.replaceAll("\\r", "");
		System.out.println("Render-Channel: " + renderedPage);
		Assert.assertEquals("Check rendered testpage", expectedOutputChannel, renderedPage);
	}

	/**
	 * Create a folder in the master channel in a given folder
	 *
	 * @param folderId
	 * @return
	 */
	public static Folder createFolder(int folderId, int... channelId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder newFolder = t.createObject(Folder.class);
		newFolder.setName("master-folder");
		newFolder.setMotherId(folderId);
		// The publish dir starts with "/" because the tests append it directly after
		// "/Content.Node".
		newFolder.setPublishDir("/master-folder");
		if (channelId.length > 0) {
			newFolder.setChannelInfo(channelId[0], null);
		}
		newFolder.save();

		t.commit(false);
		return newFolder;
	}

	/**
	 * Create a channel copy for a given folder
	 *
	 * @param channelId
	 * @param folderId
	 * @return
	 * @throws Exception
	 */
	public static Folder localizeFolder(int channelId, int folderId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder testFolder = t.getObject(Folder.class, folderId);
		Folder localTestFolder = testFolder.copy();
		localTestFolder.setName("channel-folder");
		// A different publish dir is set so the channel rendering shows "/channel-folder" instead
		// of "/master-folder".
		localTestFolder.setPublishDir("/channel-folder");
		localTestFolder.setChannelInfo(channelId, testFolder.getChannelSetId(true));
		localTestFolder.save();

		t.commit(false);
		return localTestFolder;
	}

	/**
	 * Render the master page for a given ID.
	 *
	 * @param pageId
	 * @return
	 * @throws Exception
	 */
	public static String renderPage(int pageId) throws Exception {
		// Passing -1 means no channel is set, so the page renders as in the master.
		return renderPage(pageId, -1);
	}

	/**
	 * Render the page for a given ID in the given channel (no channel if channelId is not positive).
	 *
	 * @param pageId
	 * @param channelId
	 * @return
	 * @throws Exception
	 */
	public static String renderPage(int pageId, int channelId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Page page = t.getObject(Page.class, pageId);
		// A channelId of zero or below renders without a channel. The channel is only reset when
		// it was set, so the master rendering never touches the channel state.
		if (channelId > 0) {
			t.setChannel(channelId);
		}
		RenderResult renderResult = new RenderResult();
		String renderedPage = page.render(renderResult);
		if (channelId > 0) {
			t.resetChannel();
		}
		return renderedPage;
	}

	/**
	 * Generate the a string with the expected rendering output line by line.
	 *
	 * @param input
	 * @return
	 */
	public static String generateExpectedRenderingOutput(List<ExpectedObject> input) {
		// Each entry becomes one line. For example, ("a", 5) and ("b", 7) give "a (5)\nb (7)\n",
		// and an empty list gives "".
		StringBuilder builder = new StringBuilder();
		for (ExpectedObject expectedObject : input) {
			builder.append(expectedObject.name);
			builder.append(" (");
			builder.append(expectedObject.id);
			builder.append(")\n");
		}
		return builder.toString();
	}
}
