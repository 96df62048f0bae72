package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;

import java.util.List;
import java.util.Map;

/**
 * ImportObject implementation for the {@link Content} class
 */
public class ContentImportObject extends ImportObject<Content> {

	/**
	 * Reference to the node
	 */
	@ImportReference("node_id") protected Reference node;

	/**
	 * Get the number of objects imported with this object
	 * @param theImport current import
	 * @return number of object
	 * @throws NodeException
	 */
	public int getNumObjects(Import theImport) throws NodeException {
		// Count is 1 plus the counts of all content tags that reference this content through
		// content_id.
		int num = 1;

		List<ImportObject<ContentTag>> contentTags = theImport.getImportHandler("contenttag").getReferencingObjects(theImport, ContentTag.class, this, "content_id");

		for (ImportObject<ContentTag> contentTag: contentTags) {
			num += contentTag.getNumObjects(theImport);
		}
		return num;
	}

	@Override
	public int getTType() {
		return Content.TYPE_CONTENT;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// get the referencing pages and use the first one
		ImportHandler pageHandler = theImport.getImportHandler("page");
		List<ImportObject<Page>> pages = pageHandler.getReferencingObjects(theImport, Page.class, this, "content_id");

		// A content has no main object of its own; it takes the main objects of a page that
		// references it. Without such a page the import fails.
		if (pages.size() == 0) {
			throw new NodeException("Could not find a page referencing the content " + getGlobalId());
		}

		// Only the first referencing page is used, even when several pages reference this content.
		return pages.get(0).getMainObjects(theImport);

	}

	/**
	 * Get a Content filled with information from this object and the export objects.
	 * @param theImport current import
	 * @param objectMap map of export objects
	 * @param copyObject true if the object shall be copied, false if not
	 * @return the content object
	 * @throws NodeException
	 */
	protected Content getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("content").get(getGlobalId());
		Content localContent = createLocalObject(theImport, Content.class, getLocalObject(Content.class), copyObject);

		// set the data
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localContent, dataMap);

		// import content tags
		ImportHandler tagHandler = theImport.getImportHandler("contenttag");
		Map<String, ContentTag> tags = localContent.getContentTags();

		// Local tags are dropped, so the result holds only the imported tags.
		tags.clear();
		Map<NodeObject.GlobalId, ExportObject> map = objectMap.get("contenttag");

		if (!ObjectTransformer.isEmpty(map)) {
			for (Map.Entry<NodeObject.GlobalId, ExportObject> entry : map.entrySet()) {
				ImportObject<ContentTag> importObject = tagHandler.getImportObject(theImport, ContentTag.class, entry.getKey(), true);
				ContentTag tag = importObject.getObjectToImport(theImport, objectMap, copyObject);

				// Tags are keyed by name, so a later tag with the same name replaces an earlier
				// one.
				tags.put(tag.getName(), tag);
			}
		}

		return localContent;
	}
}
