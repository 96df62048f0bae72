package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Import.ImportAction;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.MissingImportfolderException;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.AbstractPage;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Import Object implementation for a page
 */
public class PageImportObject extends ImportObject<Page> {

	/**
	 * Required when a page is imported: getObjectToImport reads its global id without a null
	 * check. getNumObjects skips it when null.
	 */
	@ImportReference("content_id")
	protected Reference content;

	@ImportReference("folder_id")
	protected Reference folder;

	@ImportReference("contentset_id")
	protected Reference contentset;

	@ImportReference("template_id")
	protected Reference template;

	@ImportReference("contentgroup_id")
	protected Reference contentgroup;

	@ImportReference("master")
	protected Reference master;

	@ImportReference("channel")
	protected Reference channel;

	/**
	 * A deleted page needs only delete permission on its local counterpart. Otherwise,
	 * multichannelling conflicts are checked first. An existing page then needs edit permission
	 * and no newer local change. A new page needs create permission, an existing import folder and
	 * no clashing language variant.
	 */
	@Override
	public void checkImportConflicts(final Import theImport) throws NodeException {
		final Transaction t = TransactionManager.getCurrentTransaction();
		Page localPage = getLocalObject(Page.class);
		if (isDeleted()) {
			// trying to delete a page: if page exists locally, we need delete permission
			if (localPage != null && !theImport.getPermHandler().canDelete(localPage)) {
				theImport.addImportConflict(this, localPage, ImportConflictReason.permission, false, localPage.getName());
			}
		} else {
			// A multichannelling conflict ends the check, so no permission or language conflicts
			// are added for the same page.
			if (checkMultichannellingConflicts(theImport, Page.class)) {
				return;
			}

			if (localPage != null) {
				// page already existing, so check for edit permission
				if (!theImport.getPermHandler().canEdit(localPage)) {
					theImport.addImportConflict(this, localPage, ImportConflictReason.permission, false, null);
				}

				// The local page was changed after this object was last imported.
				if (localPage.getEffectiveUdate() > theImport.getLastImportTime(this)) {
					theImport.addImportConflict(this, localPage, ImportConflictReason.modified, true, null);
				}
			} else {
				// page not existing, so check for create permission
				// determine page language (if it is a new multilanguage page)
				ContentLanguage pageLanguage = null;
				// Without a contentgroup reference the language stays null. Create permission is
				// then checked without a language, and the language variant check below is
				// skipped.
				Reference contentGroupRef = getReference("contentgroup_id");

				if (contentGroupRef != null) {
					pageLanguage = t.getObject(ContentLanguage.class, contentGroupRef.getGlobalId());
				}

				// check whether the import folder is set and exists in the target node (then check create permission)
				try {
					// No default folder is given, since there is no local page whose folder could
					// serve as one.
					Folder localFolder = getImportFolder(theImport, null);

					// A null folder adds no conflict here.
					if (localFolder != null && !theImport.getPermHandler().canCreate(localFolder, Page.class, pageLanguage)) {
						theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
					}
				} catch (MissingImportfolderException e) {
					theImport.addImportConflict(this, null, ImportConflictReason.folder, true, null);
				}

				// check if local system has already a page in that contentset with that language
				if (pageLanguage != null) {
					Reference contentSetRef = getReference("contentset_id");
					if (contentSetRef != null) {
						final GlobalId csGlobalId = contentSetRef.getGlobalId();

						final List<Integer> conflictingPageIds = new Vector<>();
						// Falls back to -1 if the language id cannot be read as an integer.
						final int cgId = ObjectTransformer.getInt(pageLanguage.getId(), -1);
						// Only pages not in the wastebin count here. Matches in the wastebin are
						// purged during the import by handleLanguageVariantInWastebin. The query
						// does not filter by channel.
						DBUtils.executeStatement("SELECT page.id FROM page, contentset WHERE page.contentset_id = contentset.id AND page.deleted = 0 AND contentset.uuid = ? AND page.contentgroup_id = ?", new SQLExecutor() {

							@Override
							public void prepareStatement(PreparedStatement stmt) throws SQLException {
								stmt.setString(1, csGlobalId.toString());
								stmt.setInt(2, cgId);
							}

							@Override
							public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
								while (rs.next()) {
									conflictingPageIds.add(rs.getInt("id"));
								}
							}
						});

						for (Integer pageId : conflictingPageIds) {
							Page conflictPage = t.getObject(Page.class, pageId);
							// This local variable shadows the master field.
							Reference master = getReference("master");
							if (master != null) {
								Page conflictMaster = conflictPage.getMaster();
								Page localMaster = t.getObject(Page.class, master.getGlobalId());
								// no conflict: the conflicting page is the same than the master of the page to import
								if (localMaster != null && localMaster.equals(conflictMaster)) {
									continue;
								}
							}

							theImport.addImportConflict(this, conflictPage, ImportConflictReason.languagevariant, true, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Counts this page, its content subtree, one for the contentset and each object tag subtree.
	 * Example: content counting 3, a contentset and two tags of 1 each gives 1 + 3 + 1 + 2 = 7.
	 */
	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		int num = 1;

		if (content != null) {
			num += theImport.getImportHandler("content").getImportObject(theImport, Content.class, content.getGlobalId(), true).getNumObjects(theImport);
		}

		if (contentset != null) {
			num += 1;
		}

		// object tags;
		List<ImportObject<ObjectTag>> objTags = theImport.getImportHandler("objtag").getReferencingObjects(theImport, ObjectTag.class, this, "obj_id");
		for (ImportObject<ObjectTag> objTag : objTags) {
			num += objTag.getNumObjects(theImport);
		}

		return num;
	}

	@Override
	public int getTType() {
		return Page.TYPE_PAGE;
	}

	@Override
	public Folder getImportFolder(Import theImport, Folder defaultFolder) throws MissingImportfolderException, NodeException {
		return getImportFolder(theImport, folder, defaultFolder);
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<>();
		mainObjects.add(this);
		return mainObjects;
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		if (isDeleted()) {
			Page localPage = getLocalObject(Page.class);
			if (localPage != null) {
				localPage.delete();
				// When no local page exists, a deleted page records no action at all.
				theImport.setImportObjectAction(this, ImportAction.deleted, -1);
			}
		} else {
			Map<String, Map<GlobalId, ExportObject>> exportObjectMap = getExportObjectMap(theImport, "page");
			Page page = getObjectToImport(theImport, exportObjectMap, copyObject);
			
			// Evaluated before save, which assigns an id. A page still in the wastebin counts as
			// new and is restored after saving.
			boolean isNew = AbstractPage.isEmptyId(page.getId()) || page.isDeleted();

			boolean modified;
			// The page may still be in the wastebin at this point, so deleted objects are included
			// while saving.
			try (WastebinFilter wb = new WastebinFilter(Wastebin.INCLUDE)) {
				modified = page.save();
			}

			if (page.isDeleted()) {
				page.restore();
			}

			ExportObject exportObject = exportObjectMap.get("page").get(getGlobalId());
			// Applied in order: status, then the online and modified flags, then planned times. A
			// later step can override an earlier one. Values 1, 2, 4 and 5 publish at once, 6
			// publishes at time_pub, 3 takes the page offline, and other values leave the state
			// alone.
			if (exportObject.getDataMap().containsKey("status")) {
				// if status is set, use that information
				int importedStatus = ObjectTransformer.getInt(exportObject.getDataMap().get("status"), 0);

				switch (importedStatus) {
				case 1:
				case 2:
				case 4:
				case 5:
					page.publish();
					break;

				case 6:
					int publishAt = ObjectTransformer.getInt(exportObject.getDataMap().get("time_pub"), 0);
					page.publish(publishAt, null);
					break;

				case 3:
					page.takeOffline();
					break;
				}
			}

			// get online/modified flags and publish the page
			if (exportObject.getDataMap().containsKey("online")) {
				// Online and unmodified publishes. Online but modified keeps the state set above.
				// Not online takes the page offline even if the status published it.
				if (ObjectTransformer.getBoolean(exportObject.getDataMap().get("online"), false)) {
					if (!ObjectTransformer.getBoolean(exportObject.getDataMap().get("modified"), false)) {
						page.publish();
					}
				} else {
					page.takeOffline();
				}
			}

			if (ObjectTransformer.getBoolean(exportObject.getDataMap().get("planned"), false)) {
				int publishAt = ObjectTransformer.getInt(exportObject.getDataMap().get("time_pub"), 0);
				int offlineAt = ObjectTransformer.getInt(exportObject.getDataMap().get("time_off"), 0);

				// A planned publish time is ignored for modified pages. Times of 0 or less (also
				// when missing) are ignored.
				if (publishAt > 0 && !ObjectTransformer.getBoolean(exportObject.getDataMap().get("modified"), false)) {
					page.publish(publishAt, null);
				}
				if (offlineAt > 0) {
					page.takeOffline(offlineAt);
				}
			}

			// Unlocked only after all save and publish calls.
			page.unlock();
			
			handleMCExclusionDisinheritingInformation(theImport, page, exportObject.getDataMap());

			// Created if new, otherwise replaced when save reported a change, otherwise unchanged.
			// The new local id is passed only for newly created copies, else -1.
			theImport.setImportObjectAction(this, isNew ? ImportAction.created : (modified ? ImportAction.replaced : ImportAction.unchanged),
					copyObject && isNew ? ObjectTransformer.getInt(page.getId(), -1) : -1);

			// we imported a page as copy that is the first language variant of a contentset.
			// So set it as copy id for copying further language variants
			if (copyObject && isNew && contentset != null) {
				// Read back by getObjectToImport when later variants of the same contentset are
				// copied.
				theImport.setCopyId(contentset.getGlobalId(), ObjectTransformer.getInt(page.getContentsetId(), -1));
			}
		}
	}

	/**
	 * Order: local lookup, local object, field data, folder, object tags, content, template,
	 * language, contentset, then multichannelling.
	 */
	@Override
	protected Page getObjectToImport(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		final Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("page").get(getGlobalId());

		// get the local page
		// (the wastebin filter is set, so that the page is also found if it is in the wastebin)
		Page localPage = null;
		Page origLocalPage = null;

		// Includes the wastebin, so a deleted local page is reused instead of creating another.
		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			// get the orig local page
			origLocalPage = getLocalObject(Page.class);

			// create a local one (import it)
			localPage = createLocalObject(theImport, Page.class, origLocalPage, copyObject);

		}

		Map<String, Object> dataMap = exportObject.getDataMap();
		t.setFieldData(localPage, dataMap);

		// The existing page's folder is the fallback only if the page is not in the wastebin.
		Folder localFolder = getImportFolder(theImport, getDefaultFolder(origLocalPage));
		localPage.setFolderId(localFolder.getId());

		importObjectTags(theImport, objectMap, localPage, copyObject);

		// get content to import
		ImportHandler contentHandler = theImport.getImportHandler("content");
		ImportObject<Content> importedContent = contentHandler.getImportObject(theImport, Content.class, content.getGlobalId(), true);
		// If the export holds content data, the content is imported with the page. Otherwise only
		// an existing local content is linked, and when none is found the content id stays as the
		// field data left it.
		if (objectMap.containsKey("content")) {
			Content localContent = importedContent.getObjectToImport(theImport, objectMap, copyObject);

			localPage.setContent(localContent);
		} else {
			// refrain from importing the content
			Content localContent = theImport.getReferencedObject(Content.class, importedContent.getGlobalId());
			if (localContent != null) {
				localPage.setContentId(localContent.getId());
			}
		}

		// The template is mandatory. A missing reference or local template aborts the page import.
		if (template == null) {
			throw new NodeException("Error while importing page " + (getGlobalId()) + ": no template reference set");
		}

		Template localTemplate = theImport.getReferencedObject(Template.class, template.getGlobalId());
		if (localTemplate == null) {
			throw new NodeException("Error while importing page " + (getGlobalId()) + ": template " + (template.getGlobalId()) + " not found locally");
		}
		localPage.setTemplateId(localTemplate.getId(), false);

		if (contentgroup != null) {
			ContentLanguage contentLanguage = theImport.getReferencedObject(ContentLanguage.class, contentgroup.getGlobalId());
			// An unknown language is skipped without an error.
			if (contentLanguage != null) {
				localPage.setLanguage(contentLanguage);
			}
		}

		if (contentset != null) {
			// Copy mode with an existing local page reuses the contentset of the first copied
			// variant. A copy id of 0 or less leaves the contentset untouched.
			if (copyObject && origLocalPage != null) {
				// in copy mode we reuse the contentset of the already copied language variant
				int contentSetCopyId = theImport.getCopyId(contentset.getGlobalId());

				if (contentSetCopyId > 0) {
					localPage.setContentsetId(contentSetCopyId);
				}
			} else {
				localPage.setGlobalContentsetId(contentset.getGlobalId());

				// check if there is a corresponding page in the wastebin
				// (same language, contentset and channel) and if yes, we have to delete this page
				handleLanguageVariantInWastebin(theImport, localPage);
			}
		}

		// handle multichannelling
		doMultichannellingImport(theImport, localPage);

		return localPage;
	}

	@Override
	protected boolean checkMultichannellingConflicts(Import theImport, Class<? extends NodeObject> clazz) throws NodeException {
		if (super.checkMultichannellingConflicts(theImport, clazz)) {
			return true;
		}

		Reference channel = getReference("channel");

		// if page is in a channel, but the template is not found
		// (map filter for template is applied)
		if (channel != null) {
			Transaction t = TransactionManager.getCurrentTransaction();

			// Only pages in a channel are checked. A template that is neither local nor part of
			// this import is a conflict. A template found in the import is not.
			if (template != null) {
				Template localTemplate = t.getObject(Template.class, template.getGlobalId());

				if (localTemplate == null) {
					// check whether the template is truly missing, or just filtered
					ImportHandler templateHandler = theImport.getImportHandler(Template.TYPE_TEMPLATE);
					ImportObject<Template> importedTemplate = templateHandler.getImportObject(theImport, Template.class, template.getGlobalId(), false);
					if (importedTemplate == null) {
						theImport.addImportConflict(this, null, ImportConflictReason.mc_templatemissing, false, null);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Check for language variants of this page in the wastebin with the same language, contentset and channel. Found variants (other than the page
	 * to import) are deleted permanently
	 * 
	 * @param theImport
	 *            import
	 * @param localPage
	 *            the local page (which is to be imported)
	 * @throws NodeException
	 */
	protected void handleLanguageVariantInWastebin(Import theImport, Page localPage) throws NodeException {
		// Each missing piece (language, local language, contentset) silently skips the cleanup.
		if (contentgroup == null) {
			return;
		}

		Transaction t = TransactionManager.getCurrentTransaction();

		ContentLanguage contentLanguage = theImport.getReferencedObject(ContentLanguage.class, contentgroup.getGlobalId());

		if (contentLanguage == null) {
			return;
		}

		Reference contentSetRef = getReference("contentset_id");

		if (contentSetRef == null) {
			return;
		}

		Reference channelRef = getReference("channel");
		Node channel = null;
		if (channelRef != null) {
			channel = t.getObject(Node.class, channelRef.getGlobalId());
		}

		// Without a channel, 0 is used, so only pages with channel_id 0 match.
		int channelId = channel != null ? channel.getId() : 0;
		final GlobalId csGlobalId = contentSetRef.getGlobalId();

		final List<Integer> conflictingPageIds = new Vector<>();
		final int cgId = contentLanguage.getId();

		// search for other language variants with the same contentgroup, the same contentset and the same channel, which are in the wastebin
		DBUtils.executeStatement(
				"SELECT page.id FROM page, contentset WHERE page.contentset_id = contentset.id AND contentset.uuid = ? AND page.contentgroup_id = ? AND page.deleted != 0 AND page.channel_id = ?",
				new SQLExecutor() {

					@Override
					public void prepareStatement(PreparedStatement stmt) throws SQLException {
						stmt.setString(1, csGlobalId.toString());
						stmt.setInt(2, cgId);
						stmt.setInt(3, channelId);
					}

					@Override
					public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
						while (rs.next()) {
							conflictingPageIds.add(rs.getInt("id"));
						}
					}
				});

		// delete all found pages
		if (!conflictingPageIds.isEmpty()) {
			// The found pages are deleted, so they can only be loaded with the wastebin included.
			try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
				List<Page> conflictingPages = t.getObjects(Page.class, conflictingPageIds);

				for (Page page : conflictingPages) {
					// we do not delete the page we are importing (when the page to import already exists, it has acquired a contentset and a contentgroup id
					// which has been found by the query)
					if (!page.equals(localPage))
						page.delete(true);
				}
			}
		}
	}

	/**
	 * Get the default folder, in which the page is to be imported: If the given page exists and is not deleted, its folder is returned.
	 * Otherwise, null is returned
	 * 
	 * @param origLocalPage
	 *            the local page
	 * @return default folder or null
	 * @throws NodeException
	 */
	protected Folder getDefaultFolder(Page origLocalPage) throws NodeException {
		if (origLocalPage == null) {
			return null;
		}

		if (origLocalPage.isDeleted()) {
			return null;
		}

		return origLocalPage.getFolder();
	}
}
