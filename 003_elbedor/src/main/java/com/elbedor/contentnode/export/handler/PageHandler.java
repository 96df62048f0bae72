/*
 * Exports a page together with the objects it depends on, and supplies the page-specific parts of
 * importing. exportObject writes the page's object-file record with its references and its data
 * map from getExportObject. It writes the page's contentset once, then exports the content,
 * template, language, language variants and object tags through their own handlers. The export
 * object's handled-object lists and current-main-object stack are shared across these calls, and
 * each push must be matched by a pop. On import, pages become PageImportObject instances, which
 * are ordered by MasterComparator.
 */
package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.ChannelExportObject;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.export.importhandler.PageImportObject;
import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Export Handler for the {@link Page} class
 */
public class PageHandler extends AbstractImportExportHandler<PageImportObject> {
	/**
	 * Create instance of the handler
	 */
	public PageHandler() {
		super("page", Page.TYPE_PAGE, true);
	}

	@Override
	public boolean exportObject(Export export, NodeObject object, boolean included) throws NodeException {
		Export.checkInterrupted();
		if (logger.isDebugEnabled()) {
			logger.debug("Exporting " + (included ? "included" : "auto-included") + " " + object);
		}

		// do not export nodeobjects more than once
		if (!doHandleOnce(export, object)) {
			// Returning here when the page was already handled also ends the recursion over
			// language variants, since each variant lists the others as its variants.
			return false;
		}

		Page page = (Page) object;

		// check whether exclusions prevent exporting the object
		if (!included && export.isExcluded(page)) {
			return false;
		}

		// Every dependency exported below runs with this page as the current main object. The
		// early returns above happen before this push, so they need no pop.
		export.pushCurrentMainObject(object);

		insertIntoBundleContainedObject(export, page);

		if (!export.isDryrun()) {
			// A contentset id that cannot be read as an int becomes -1 here.
			int contentSetId = ObjectTransformer.getInt(page.getContentsetId(), -1);
			NodeObject.GlobalId contentSet = NodeObject.GlobalId.getGlobalId("contentset", contentSetId);
			Reference masterRef = null;
			Reference channelRef = null;

			// Only channel pages get master and channel references. A page that is its own master
			// gets only the channel reference, and non-channel pages pass nulls in both slots.
			if (page.getChannel() != null) {
				Page master = page.getMaster();

				if (!page.equals(master)) {
					masterRef = Reference.create(export, "master", master);
				}
				channelRef = Reference.create(export, "channel", page.getChannel());
			}
			export.writeToObjectFile(getTableId(), page.getName(), page.getGlobalId(), page.getEffectiveUdate(), new Reference[] {
					Reference.create("content_id", "content", page.getContent()),
					Reference.create(export, "folder_id", page.getFolder()),
					Reference.create("contentset_id", "contentset", contentSet),
					Reference.create("template_id", "template", page.getTemplate()),
					Reference.create("contentgroup_id", "contentgroup", page.getLanguage()), masterRef, channelRef});

			// write the export object
			export.writeExportObject(getExportObject(export, object), false);

			// if there is a contentset, write it as dependency
			if (contentSet != null) {
				// Contentset ids are tracked in the export's handled list, so a set shared by
				// several pages is written once. For example, if pages 1 and 2 share contentset 7,
				// page 1 adds 7 and writes it, and page 2 finds 7 and skips it.
				List<Integer> handledObjects = export.getHandledObjects("contentset");

				if (!handledObjects.contains(contentSetId)) {
					// insert into handled objects
					handledObjects.add(contentSetId);

					// data for contentset (we will only write the id into the data map)
					Map<String, Object> dataMap = new HashMap<String, Object>(1);

					// The contentset record needs no real data, so the map holds a single
					// placeholder entry.
					dataMap.put("nada", 0);

					// write the content set into import file
					export.writeToObjectFile("contentset", null, contentSet, -1);
					export.writeExportObject(new ExportObject("contentset", dataMap, new AbstractImportExportController.GlobalId(contentSet)), false);
				}
			}
		}

		ExportHandler exportHandler = null;

		// export content
		exportHandler = export.getExportHandler(Content.TYPE_CONTENT);
		// Content and template are exported with included=false, so their exclusion checks still
		// apply.
		exportHandler.exportObject(export, page.getContent(), false);

		// export template
		exportHandler = export.getExportHandler(Template.TYPE_TEMPLATE);
		exportHandler.exportObject(export, page.getTemplate(), false);

		// export language (optional dependency)
		if (!export.isExcluded(ContentLanguage.TYPE_CONTENTLANGUAGE)) {
			exportHandler = export.getExportHandler(ContentLanguage.TYPE_CONTENTLANGUAGE);
			// The language is handed over as an optional dependency of this page, and only when
			// languages are not excluded as a type.
			exportHandler.handleOptionalDependency(export, page.getLanguage(), page, null);
		}

		// export (which means store the content node objects in our export) all relative pages
		if (!export.isExcluded(Page.TYPE_PAGE)) {
			List<Page> languageVariants = page.getLanguageVariants(false);

			for (Page langVariant : languageVariants) {
				// Variants are exported as auto-included, so exclusions can drop them.
				exportObject(export, langVariant, false);
			}
		}

		// export object tags
		exportHandler = export.getExportHandler(ObjectTag.TYPE);

		Map<String, ? extends Tag> objTags = page.getObjectTags();

		for (Tag objTag: objTags.values()) {
			exportHandler.exportObject(export, objTag, false);
		}
		// This pops the page pushed before the dependency exports, which restores the caller's
		// main object.
		export.popCurrentMainObject();

		return true;
	}

	@Override
	public ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException {
		assertClass(object);

		Page page = (Page) object;
		Map<String, Object> dataMap = new HashMap<String, Object>();

		dataMap.put("name", page.getName());
		dataMap.put("description", page.getDescription());
		dataMap.put("filename", page.getFilename());
		dataMap.put("priority", page.getPriority());
		dataMap.put("content_id", getId(page.getContent()));
		dataMap.put("template_id", getId(page.getTemplate()));
		dataMap.put("folder_id", getId(page.getFolder()));
		// Creator, editor and publisher ids and the creation, edit and publish dates are written
		// as 0 instead of the page's values.
		dataMap.put("creator", 0);
		dataMap.put("cdate", 0);
		dataMap.put("editor", 0);
		dataMap.put("edate", 0);
		dataMap.put("pdate", 0);
		dataMap.put("publisher", 0);
		dataMap.put("time_pub", page.getTimePub().getTimestamp());
		dataMap.put("time_off", page.getTimeOff().getTimestamp());

		dataMap.put("contentgroup_id", getId(page.getLanguage()));
		dataMap.put("contentset_id", page.getContentsetId());
		// The delay flag is written as 1 or 0, while online, planned and modified are written as
		// booleans.
		dataMap.put("delay_publish", page.isPublishDelayed() ? 1 : 0);
		dataMap.put("online", page.isOnline());
		dataMap.put("planned", page.isPlanned());
		dataMap.put("modified", page.isModified());
		dataMap.put("custom_cdate", page.getCustomCDate().getIntTimestamp());
		dataMap.put("custom_edate", page.getCustomEDate().getIntTimestamp());

		addMCExclusionDisinheritingInformation(page, dataMap);

		// Channel pages are wrapped in ChannelExportObject so the same data map is marked as
		// channel data.
		if (page.getChannel() != null) {
			return new ChannelExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
		} else {
			return new ExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
		}
	}

	@Override
	public ImportObject<Page> createImportObject() {
		return new PageImportObject();
	}

	@Override
	protected void sortImportObjects(Import theImport, List<ImportObject<? extends NodeObject>> importObjects) throws NodeException {
		// Import objects are reordered by MasterComparator before the import processes them.
		Collections.sort(importObjects, new MasterComparator());
	}
}
