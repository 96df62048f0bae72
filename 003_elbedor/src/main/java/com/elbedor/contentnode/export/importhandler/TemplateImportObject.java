package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.MissingImportfolderException;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.AbstractTemplate;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.model.response.TagStatusResponse;
import com.elbedor.contentnode.rest.resource.impl.TemplateResourceImpl;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Import handling for templates. It counts the template with its tags, checks conflicts, and
 * writes the template with its tags, folder assignments and multichannelling data.
 */
public class TemplateImportObject extends ImportObject<Template> {
	@ImportReference("folder_id")
	protected Reference folder;

	@ImportReference("templategroup_id")
	protected Reference templategroup;

	@ImportReference("master")
	protected Reference master;

	@ImportReference("channel")
	protected Reference channel;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// This counts the template itself. Each referencing templatetag and objtag adds its own
		// count, which includes its values and overviews. For example, two templatetags with three
		// values each and no objtags give 1 + 2 × 4 = 9.
		int num = 1;

		List<ImportObject<TemplateTag>> templateTags = theImport.getImportHandler("templatetag")
				.getReferencingObjects(theImport, TemplateTag.class, this, "template_id");

		for (ImportObject<TemplateTag> templateTag : templateTags) {
			num += templateTag.getNumObjects(theImport);
		}

		List<ImportObject<ObjectTag>> objTags = theImport.getImportHandler("objtag").getReferencingObjects(theImport,
				ObjectTag.class, this, "obj_id");

		for (ImportObject<ObjectTag> objTag : objTags) {
			num += objTag.getNumObjects(theImport);
		}
		return num;
	}

	@Override
	public int getTType() {
		return Template.TYPE_TEMPLATE;
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		Template localTemplate = getLocalObject(Template.class);

		if (isDeleted()) {
			if (localTemplate != null) {
				if (!theImport.getPermHandler().canDelete(localTemplate)) {
					theImport.addImportConflict(this, localTemplate, ImportConflictReason.permission, false,
							localTemplate.getName());
				} else {
					ImportHandler pageHandler = theImport.getImportHandler("page");

					// Pages in the wastebin are included, so a template still used by a wastebin
					// page also gets a conflict, unless the import deletes that page as well.
					try (WastebinFilter wb = Wastebin.INCLUDE.set()) {
						// check the pages using the template that will be deleted:
						// if we find an existing page that was not deleted, record a
						// conflict
						List<Page> pages = localTemplate.getPages();
						for (Page page : pages) {
							ImportObject<Page> importedPage = pageHandler.getImportObject(theImport, Page.class,
									page.getGlobalId(), false);
							// A page only stops blocking the deletion if the import deletes it
							// too. The first page that is not in the import, or is imported but
							// kept, records one referenced conflict and ends the loop.
							if (importedPage != null && importedPage.isDeleted()) {
								// the page is deleted by the import as well: we can continue
								continue;
							} else {
								theImport.addImportConflict(this, localTemplate, ImportConflictReason.referenced, true,
										localTemplate.getName());
								break;
							}
						}
					}
				}
			}

			// exit here, since for deleted objects there can't be any more
			// checks
			return;
		} else if (isExcluded()) {
			// An excluded template is not imported, so it must already exist locally; otherwise an
			// existance conflict is recorded.
			if (localTemplate == null) {
				theImport.addImportConflict(this, null, ImportConflictReason.existance, false, null);
			}

			// exit here, since for excluded objects there can't be any more
			// checks
			return;
		}

		// If multichannelling conflicts were recorded, the permission and modification checks
		// below are skipped.
		if (checkMultichannellingConflicts(theImport, Template.class)) {
			return;
		}

		if (localTemplate != null) {
			if (!theImport.getPermHandler().canEdit(localTemplate)) {
				theImport.addImportConflict(this, localTemplate, ImportConflictReason.permission, false, null);
			}

			// Local changes made after the last import of this object are reported as modified, in
			// addition to any permission conflict.
			if (localTemplate.getEffectiveUdate() > theImport.getLastImportTime(this)) {
				// record with ConflictReason "modified"
				theImport.addImportConflict(this, localTemplate, ImportConflictReason.modified, true, null);
			}
		} else if (master != null) {
			Transaction t = TransactionManager.getCurrentTransaction();
			Template localMaster = t.getObject(Template.class, master.getGlobalId());

			if (localMaster != null && !theImport.getPermHandler().canEdit(localMaster)) {
				theImport.addImportConflict(this, localMaster, ImportConflictReason.permission, false, null);
			}
		} else {
			// check, whether we have the permission to create the template in
			// the aimed folders. We have to check all folders. It is possible
			// to create and update the template, if we can create the template
			// in any of them
			try {
				PermHandler permHandler = theImport.getPermHandler();
				List<Folder> importFolders = getImportFolders(theImport);
				for (Folder folder : importFolders) {
					if (permHandler.canCreate(folder, Template.class, null)) {
						// One folder with create permission is enough, so no conflict is recorded.
						return;
					}
				}

				// none of the import folders can be used to create the import
				theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
			} catch (MissingImportfolderException e) {
				// Thrown only when no template_folder entry of this template could be resolved.
				theImport.addImportConflict(this, null, ImportConflictReason.folder, true, null);
			}
		}
	}

	/**
	 * Get a list of folders, where this template would be imported in
	 * @return list of folders, empty if this is not the master
	 * @throws MissingImportfolderException
	 * @throws NodeException
	 */
	public List<Folder> getImportFolders(Import theImport) throws MissingImportfolderException, NodeException {
		// Only the master carries folder assignments. Localized templates get an empty list and
		// never throw MissingImportfolderException.
		if (!isMaster()) {
			return Collections.emptyList();
		}

		List<Folder> importFolders = new Vector<Folder>();

		ImportHandler templateFolderHandler = theImport.getImportHandler("template_folder");
		boolean foundImportFolder = false;
		List<ImportObject<NodeObject>> templateFolders = templateFolderHandler.getReferencingObjects(theImport,
				NodeObject.class, this, "template_id");

		for (ImportObject<NodeObject> templateFolder : templateFolders) {
			Reference folderReference = templateFolder.getReference("folder_id");
			if (folderReference != null) {
				try {
					// A folder reference that cannot be resolved is skipped, and its exception is
					// swallowed, so the remaining references still count.
					Folder folder = getImportFolder(theImport, folderReference, null);

					// This is set even when the resolved folder is null. In that case an empty
					// list is returned instead of throwing.
					foundImportFolder = true;

					if (folder != null && !importFolders.contains(folder)) {
						importFolders.add(folder);
					}
				} catch (MissingImportfolderException e) {}
			}
		}

		// Throws only if no reference resolved at all, which includes the case of no
		// template_folder entries.
		if (importFolders.isEmpty() && !foundImportFolder) {
			throw new MissingImportfolderException();
		} else {
			return importFolders;
		}
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<ImportObject<? extends NodeObject>>();

		// A template is its own only main object. Template tags and values delegate to it.
		mainObjects.add(this);
		return mainObjects;
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {

		if (isDeleted()) {
			// A referenced conflict from checkImportConflicts means pages still use the template.
			// Deletion is then skipped and the object is reported as ignored.
			if (theImport.getImportConflicts(this, ImportConflictReason.referenced).isEmpty()) {
				Template localTemplate = getLocalObject(Template.class);

				if (localTemplate != null) {
					localTemplate.delete();
					theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
				}
			} else {
				// object has not been deleted, because of referencing pages
				theImport.setImportObjectAction(this, Import.ImportAction.ignored, -1);
			}
		} else {
			Template template = getObjectToImport(theImport, getExportObjectMap(theImport, "template"), copyObject);
			// This is read before save(), so it reflects whether the template had an ID before
			// this import.
			boolean isNew = AbstractTemplate.isEmptyId(template.getId());
			boolean modified = template.save();
			template.unlock();

			// check for out of sync templates
			if (modified) {
				// The tag status is only checked after a real change. Any tag with outOfSync > 0
				// adds one warning naming the template, e.g. "Main (42)".
				TagStatusResponse tagStatus = TemplateResourceImpl.getTagStatus(template, null, null, null);

				if (tagStatus.getItems() != null) {
					boolean hasOutOfSync = tagStatus.getItems().stream().filter(entry -> entry.getOutOfSync() > 0)
							.findFirst().isPresent();

					if (hasOutOfSync) {
						I18nString i18n = new CNI18nString("import.warning.template.sync");
						i18n.setParameter("0", String.format("%s (%d)", template.getName(), template.getId()));

						theImport.setMessage(i18n.toString());
					}
				}
			}

			// The result is created for a new template, replaced if save() changed something, and
			// unchanged otherwise. A new ID is passed only for a newly created copy; otherwise -1.
			theImport.setImportObjectAction(this,
					isNew ? Import.ImportAction.created : modified ? Import.ImportAction.replaced
							: Import.ImportAction.unchanged,
					copyObject && isNew ? ObjectTransformer.getInt(template.getId(), -1) : -1);
		}
	}

	@Override
	protected Template getObjectToImport(Import theImport,
			Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("template").get(getGlobalId());
		Template origLocalTemplate = getLocalObject(Template.class);
		Template localTemplate = createLocalObject(theImport, Template.class, origLocalTemplate, copyObject);
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localTemplate, dataMap);

		// When copying onto an existing local template, that template keeps its own templategroup.
		if (templategroup != null && (!copyObject || origLocalTemplate == null)) {
			localTemplate.setGlobalTemplategroupId(templategroup.getGlobalId());
		}

		importObjectTags(theImport, objectMap, localTemplate, copyObject);

		// add the templatetags
		ImportHandler tagHandler = theImport.getImportHandler("templatetag");
		Map<String, TemplateTag> tags = localTemplate.getTags();

		// Tags are rebuilt from every entry of the exported templatetag map, keyed by tag name.
		// Local tags not in the export are dropped, and a later entry with the same name replaces
		// an earlier one.
		tags.clear();

		Map<NodeObject.GlobalId, ExportObject> map = objectMap.get("templatetag");

		if (!ObjectTransformer.isEmpty(map)) {
			for (Map.Entry<NodeObject.GlobalId, ExportObject> entry : map.entrySet()) {
				ImportObject<TemplateTag> importObject = tagHandler.getImportObject(theImport, TemplateTag.class,
						entry.getKey(), true);
				TemplateTag tag = importObject.getObjectToImport(theImport, objectMap, copyObject);

				tags.put(tag.getName(), tag);
			}
		}

		// If the folder reference cannot be resolved, the folder ID is left as it is.
		if (folder != null) {
			Folder localFolder = theImport.getReferencedObject(Folder.class, folder.getGlobalId());

			if (localFolder != null) {
				localTemplate.setFolderId(localFolder.getId());
			}
		}

		List<Folder> currentFolders = localTemplate.getFolders();

		if (copyObject && origLocalTemplate != null) {
			// when copying, keep all folders of the original local template
			List<Folder> folders = origLocalTemplate.getFolders();

			for (Folder folder : folders) {
				if (!currentFolders.contains(folder)) {
					currentFolders.add(folder);
				}
			}
		}

		// assign the import folder
		try {
			// Import folders are only added, never removed, so existing assignments are kept.
			List<Folder> importFolders = getImportFolders(theImport);
			for (Folder importFolder : importFolders) {
				if (!currentFolders.contains(importFolder)) {
					currentFolders.add(importFolder);
				}
			}
		} catch (MissingImportfolderException e) {
			// if there are no folders already, we rethrow the
			// MissingImportfolderException
			if (currentFolders.isEmpty()) {
				throw e;
			}
		}
		doMultichannellingImport(theImport, localTemplate);
		return localTemplate;
	}
	
	/**
	 * Return true if it is the master (no reference to another template). false if it is a localized version
	 * @return true for the master, false for a localized version
	 */
	protected boolean isMaster() {
		return master == null;
	}
}
