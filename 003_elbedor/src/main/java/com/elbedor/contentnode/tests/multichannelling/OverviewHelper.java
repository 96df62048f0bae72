package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.LinksType;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.PageRenderResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;

import java.util.List;

import org.junit.Assert;

/**
 * Helpers of the tests of overviews in channels: pages with an overview tag are created, configured
 * and rendered through the page resource (REST model), objects are localized through the object model
 */
public class OverviewHelper {

	/**
	 * Name of the overview tag and its part in the templates of the tests
	 */
	public final static String OVERVIEW_TAG = "ds";

	/**
	 * Object expected in the rendered overview
	 */
	public static class ExpectedObject {

		/**
		 * Name
		 */
		protected String name;

		/**
		 * Id
		 */
		protected int id;

		/**
		 * Create an instance
		 * @param name name
		 * @param id id
		 */
		public ExpectedObject(String name, int id) {
			this.name = name;
			this.id = id;
		}
	}

	/**
	 * Create a page
	 * @param folderId folder id
	 * @param templateId template id
	 * @return page (REST model)
	 * @throws NodeException
	 */
	public static Page createPage(int folderId, int templateId) throws NodeException {
		PageLoadResponse response = new PageResourceImpl().create(new PageCreateRequest().setFolderId(Integer.toString(folderId)).setTemplateId(templateId));
		assertOK(response);
		TransactionManager.getCurrentTransaction().commit(false);
		return response.getPage();
	}

	/**
	 * Load a page in the node
	 * @param pageId page id
	 * @param nodeId node id (null for the page's node)
	 * @return page (REST model)
	 * @throws NodeException
	 */
	protected static Page loadPage(Integer pageId, Integer nodeId) throws NodeException {
		PageLoadResponse response = new PageResourceImpl().load(Integer.toString(pageId), false, false, false, false, false, false, false, false, false,
				false, nodeId, null);
		assertOK(response);
		return response.getPage();
	}

	/**
	 * Localize the page in the channel (and publish the copy)
	 * @param channelId channel id
	 * @param pageId id of the master page
	 * @param publish true to publish the localized page
	 * @return localized page (REST model)
	 * @throws NodeException
	 */
	public static Page localizeAndPublishOverviewPage(int channelId, Integer pageId, boolean publish) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		com.elbedor.contentnode.object.Page localized = ContentNodeTestDataUtils.localize(t.getObject(com.elbedor.contentnode.object.Page.class, pageId),
				t.getObject(Node.class, channelId));
		if (publish) {
			t.getObject(com.elbedor.contentnode.object.Page.class, localized.getId(), true).publish();
			t.commit(false);
		}
		return loadPage(localized.getId(), channelId);
	}

	/**
	 * Localize the page in the channel and publish the copy
	 * @param channelId channel id
	 * @param pageId id of the master page
	 * @return localized page
	 * @throws NodeException
	 */
	public static com.elbedor.contentnode.object.Page localizeAndPublishPage(int channelId, int pageId) throws NodeException {
		Page localized = localizeAndPublishOverviewPage(channelId, pageId, true);
		return TransactionManager.getCurrentTransaction().getObject(com.elbedor.contentnode.object.Page.class, localized.getId());
	}

	/**
	 * Localize the file in the channel
	 * @param channelId channel id
	 * @param fileId file id
	 * @return localized file
	 * @throws NodeException
	 */
	public static File localizeFile(int channelId, int fileId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		return ContentNodeTestDataUtils.localize(t.getObject(File.class, fileId), t.getObject(Node.class, channelId));
	}

	/**
	 * Localize the image in the channel
	 * @param channelId channel id
	 * @param imageId image id
	 * @return localized image
	 * @throws NodeException
	 */
	public static ImageFile localizeImage(int channelId, int imageId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		return ContentNodeTestDataUtils.localize(t.getObject(ImageFile.class, imageId), t.getObject(Node.class, channelId));
	}

	/**
	 * Localize the folder in the channel
	 * @param channelId channel id
	 * @param folderId folder id
	 * @return localized folder
	 * @throws NodeException
	 */
	public static Folder localizeFolder(int channelId, int folderId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		return ContentNodeTestDataUtils.localize(t.getObject(Folder.class, folderId), t.getObject(Node.class, channelId));
	}

	/**
	 * Get the overview of the tag's part of the page (object model)
	 * @param page page
	 * @param tagName name of the tag
	 * @param partKeyname keyname of the overview part
	 * @return overview (stored with the page)
	 * @throws NodeException
	 */
	public static com.elbedor.contentnode.object.Overview extractOverviewFromPage(com.elbedor.contentnode.object.Page page, String tagName,
			String partKeyname) throws NodeException {
		return ContentNodeTestDataUtils.getPartType(OverviewPartType.class, page.getContentTag(tagName), partKeyname).getOverview();
	}

	/**
	 * Get the overview of the page's overview tag (REST model)
	 * @param page page
	 * @return overview
	 */
	public static Overview extractOverviewFromRestPage(Page page) {
		return getOverviewProperty(page).getOverview();
	}

	/**
	 * Get the property of the page's overview tag
	 * @param page page (REST model)
	 * @return property
	 */
	protected static Property getOverviewProperty(Page page) {
		Tag tag = page.getTags() != null ? page.getTags().get(OVERVIEW_TAG) : null;
		Assert.assertNotNull(page + " must have the tag " + OVERVIEW_TAG, tag);
		Property property = tag.getProperties().get(OVERVIEW_TAG);
		Assert.assertNotNull("Tag " + OVERVIEW_TAG + " must have the part " + OVERVIEW_TAG, property);
		return property;
	}

	/**
	 * Add entries for the objects to the overview (object model)
	 * @param overview overview
	 * @param objectIds object ids
	 * @throws NodeException
	 */
	public static void addOverviewEntriesToOverview(com.elbedor.contentnode.object.Overview overview, List<Integer> objectIds) throws NodeException {
		List<OverviewEntry> entries = overview.getOverviewEntries();
		for (Integer objectId : objectIds) {
			OverviewEntry entry = TransactionManager.getCurrentTransaction().createObject(OverviewEntry.class);
			entry.setObjectId(objectId);
			entry.setObjectOrder(entries.size() + 1);
			entries.add(entry);
		}
	}

	/**
	 * Configure the overview of the page (saved with the page)
	 * @param page page (REST model)
	 * @param listType type of the listed objects
	 * @param selectType selection type
	 * @param source template of the entries
	 * @param selectedItemIds selected objects (or folders)
	 * @return overview
	 * @throws NodeException
	 */
	public static Overview getConfiguredOverviewFromPage(Page page, Overview.ListType listType, Overview.SelectType selectType, String source,
			List<Integer> selectedItemIds) throws NodeException {
		return getConfiguredOverviewFromPage(page, listType, selectType, source, selectedItemIds, false);
	}

	/**
	 * Configure the overview of the page (saved with the page)
	 * @param page page (REST model)
	 * @param listType type of the listed objects
	 * @param selectType selection type
	 * @param source template of the entries
	 * @param selectedItemIds selected objects (or folders)
	 * @param recursive true to list objects of subfolders
	 * @return overview
	 * @throws NodeException
	 */
	public static Overview getConfiguredOverviewFromPage(Page page, Overview.ListType listType, Overview.SelectType selectType, String source,
			List<Integer> selectedItemIds, boolean recursive) throws NodeException {
		Overview overview = new Overview();
		overview.setListType(listType);
		overview.setSelectType(selectType);
		overview.setSource(source);
		overview.setSelectedItemIds(selectedItemIds);
		overview.setRecursive(recursive);
		overview.setOrderBy(Overview.OrderBy.SELF);
		overview.setOrderDirection(Overview.OrderDirection.ASC);
		overview.setMaxItems(0);
		savePage(page, overview);
		return overview;
	}

	/**
	 * Save the overview into the page
	 * @param page page (REST model)
	 * @param overview overview
	 * @throws NodeException
	 */
	protected static void savePage(Page page, Overview overview) throws NodeException {
		getOverviewProperty(page).setOverview(overview);
		PageSaveRequest request = new PageSaveRequest(page);
		request.setUnlock(true);
		assertOK(new PageResourceImpl().save(Integer.toString(page.getId()), request));
		TransactionManager.getCurrentTransaction().commit(false);
	}

	/**
	 * Sort the overview as given, save it into the page and check the rendered page in the master and in the channel
	 * @param page page (REST model)
	 * @param channelId channel id
	 * @param overview overview
	 * @param orderBy order
	 * @param orderDirection direction
	 * @param expectedMain expected output in the master
	 * @param expectedChannel expected output in the channel
	 * @throws NodeException
	 */
	public static void renderingTest(Page page, int channelId, Overview overview, Overview.OrderBy orderBy, Overview.OrderDirection orderDirection,
			String expectedMain, String expectedChannel) throws NodeException {
		overview.setOrderBy(orderBy);
		overview.setOrderDirection(orderDirection);
		savePage(page, overview);
		Integer masterNodeId = TransactionManager.getCurrentTransaction().getObject(com.elbedor.contentnode.object.Page.class, page.getId()).getFolder()
				.getNode().getId();
		Assert.assertEquals("Rendered overview in the master (" + orderBy + " " + orderDirection + ")", expectedMain, renderPage(page.getId(), masterNodeId));
		Assert.assertEquals("Rendered overview in the channel (" + orderBy + " " + orderDirection + ")", expectedChannel, renderPage(page.getId(), channelId));
	}

	/**
	 * Render the page
	 * @param pageId page id
	 * @return rendered content
	 * @throws NodeException
	 */
	public static String renderPage(Integer pageId) throws NodeException {
		return renderPage(pageId, 0);
	}

	/**
	 * Render the page in the node
	 * @param pageId page id
	 * @param nodeId node id (0 for the page's node)
	 * @return rendered content
	 * @throws NodeException
	 */
	public static String renderPage(Integer pageId, int nodeId) throws NodeException {
		PageRenderResponse response = new PageResourceImpl().render(Integer.toString(pageId), nodeId, null, false, null, LinksType.backend, false, false,
				false);
		assertOK(response);
		return response.getContent();
	}

	/**
	 * Generate the output the overviews of the tests render for the objects ("name (id)" lines)
	 * @param objects expected objects in their order
	 * @return output
	 */
	public static String generateExpectedRenderingOutput(List<ExpectedObject> objects) {
		StringBuilder output = new StringBuilder();
		for (ExpectedObject object : objects) {
			output.append(object.name).append(" (").append(object.id).append(")\n");
		}
		return output.toString();
	}

	/**
	 * Assert that the response is OK
	 * @param response response
	 */
	protected static void assertOK(GenericResponse response) {
		Assert.assertEquals("Response code (" + response.getResponseInfo().getResponseMessage() + ")", ResponseCode.OK,
				response.getResponseInfo().getResponseCode());
	}
}
