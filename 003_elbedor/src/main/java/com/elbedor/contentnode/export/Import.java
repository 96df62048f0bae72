package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.handler.AbstractImportExportHandler;
import com.elbedor.contentnode.export.importhandler.ImportHandler;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ImportController;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTagContainer;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.cr.CrFragment;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.lib.cmd.dbcopy.StructureCopyInterruptedException;
import com.elbedor.lib.etc.IWorkPhase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Content staging import: reads the package in the work path back through the import objects of
 * the handlers, with the references resolved against the imported and the local objects. Conflicts
 * with local objects are collected first; the import is done only without blocking conflicts.
 */
public class Import extends AbstractImportExport {

	/**
	 * Classes that may be read from the files of a package
	 */
	public final static ObjectInputFilter IMPORT_FILTER = ObjectInputFilter.Config.createFilter("java.**;com.elbedor.**;!*");

	/**
	 * Action taken on an imported object
	 */
	public enum ImportAction {
		created, replaced, unchanged, deleted, ignored
	}

	/**
	 * Folder to import into (when the package holds no folder for an object)
	 */
	protected Folder folder;

	/**
	 * Group that gets the permissions on new objects (may be null)
	 */
	protected Integer userGroupId;

	/**
	 * Conflicts found
	 */
	protected List<ImportConflict> conflicts = new ArrayList<>();

	/**
	 * Actions taken on the imported objects
	 */
	protected Map<ImportObject<?>, ImportAction> actions = new LinkedHashMap<>();

	/**
	 * Local ids of the objects created as copies, by global id of the imported object
	 */
	protected Map<GlobalId, Integer> copyIds = new LinkedHashMap<>();

	/**
	 * References postponed until all objects are imported
	 */
	protected Map<ImportObject<?>, List<Object>> postponedReferences = new LinkedHashMap<>();

	/**
	 * Messages of the import
	 */
	protected List<String> messages = new ArrayList<>();

	/**
	 * True when the object list was read
	 */
	protected boolean loaded = false;

	/**
	 * Create an import of the package in the work path
	 * @param workPath work path
	 * @param folder folder to import objects into, that have no folder in the package (may be null)
	 */
	public Import(java.io.File workPath, Folder folder) {
		super(workPath);
		this.folder = folder;
	}

	/**
	 * Id of the bundle import (for bundle imports)
	 */
	protected Integer importId;

	/**
	 * Group, whose permissions are checked by a bundle import
	 */
	protected int groupId;

	/**
	 * True for a test run of a bundle import: conflicts are recorded, nothing is changed
	 */
	protected boolean dryrun;

	/**
	 * Behaviour of a bundle import for conflicting objects
	 */
	protected ImportConflictBehavior conflictBehavior;

	/**
	 * Id of the folder, a bundle import puts the root objects into (-1 for none)
	 */
	protected int folderId = -1;

	/**
	 * Root work phase of a bundle import
	 */
	protected IWorkPhase workPhase;

	/**
	 * Create the import of a bundle build (table bundleimport): {@link #invoke()} imports the zip file of the
	 * build from the bundle path, records the objects with their actions and conflicts in the tables
	 * bundleimportobject and bundleimportconflict
	 * @param importId id of the bundle import
	 * @param groupId id of the group, whose permissions are checked (0 or less to check those of the user of the transaction)
	 * @param dryrun true for a test run
	 * @param conflictBehavior behaviour for conflicting objects
	 * @param workPhase root work phase
	 */
	public Import(Integer importId, int groupId, boolean dryrun, ImportConflictBehavior conflictBehavior, IWorkPhase workPhase) {
		this(getBundlePath(), null);
		this.importId = importId;
		this.groupId = groupId;
		this.dryrun = dryrun;
		this.conflictBehavior = conflictBehavior;
		this.workPhase = workPhase;
	}

	/**
	 * Import the bundle build
	 * @throws NodeException
	 */
	public void invoke() throws NodeException {
		if (importId == null) {
			throw new NodeException("Cannot invoke an import without a bundle import");
		}
		Properties copyProps = new Properties();

		copyProps.setProperty("import", importId.toString());
		copyProps.setProperty("userid", Integer.toString(TransactionManager.getCurrentTransaction().getUserId()));
		if (groupId > 0) {
			copyProps.setProperty("groupid", Integer.toString(groupId));
		}
		if (dryrun) {
			copyProps.setProperty("dryrun", "yes");
		}
		if (conflictBehavior != null) {
			copyProps.setProperty("conflictBehavior", conflictBehavior.name());
		}
		if (folderId > 0) {
			copyProps.setProperty("folder", Integer.toString(folderId));
		}
		runStructureCopy(new ImportController(), workPhase, copyProps);
	}

	/**
	 * Set the folder, the bundle import puts the root objects into
	 * @param folderId folder id
	 */
	public void setFolder(int folderId) {
		this.folderId = folderId;
	}

	/**
	 * Get the id of the bundle import
	 * @return import id
	 */
	public Integer getImportId() {
		return importId;
	}

	/**
	 * Get the path, the zip files of bundle builds are imported from
	 * @return bundle path
	 */
	public java.io.File getOutputPath() {
		return getBundlePath();
	}

	/**
	 * Unzip the zip file of a bundle build into the work path
	 * @param outputPath path of the zip file
	 * @param zipFileName name of the zip file
	 * @param workPath path to unzip to
	 * @param workPhase work phase (may be null)
	 * @throws NodeException
	 */
	public static void unzipFiles(java.io.File outputPath, String zipFileName, String workPath, IWorkPhase workPhase) throws NodeException {
		try {
			ImportController.unzipFiles(outputPath.getAbsolutePath(), zipFileName, workPath, workPhase);
		} catch (IOException | StructureCopyInterruptedException e) {
			throw new NodeException("Error while unzipping " + zipFileName, e);
		}
	}

	/**
	 * Read the object list of the package and create the import objects with their references
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected void load() throws NodeException {
		if (loaded) {
			return;
		}
		List<ObjectEntry> entries;

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new java.io.File(workPath, OBJECT_FILE)))) {
			in.setObjectInputFilter(IMPORT_FILTER);
			entries = (List<ObjectEntry>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new NodeException("Error while reading the package in " + workPath, e);
		}
		for (ObjectEntry entry : entries) {
			AbstractImportExportHandler<?> handler = handlersByTable.get(entry.table);

			ImportObject<?> importObject = handler != null ? handler.createImportObject() : null;

			// objects without import objects (e.g. contentsets) are only referenced
			if (importObject == null) {
				continue;
			}

			importObject.setGlobalId(entry.globalId);
			importObject.setName(entry.name);
			importObject.setUdate(entry.udate);
			importObject.setExcluded(entry.excluded);
			importObject.setDeleted(entry.deleted);
			Integer lastImport = DBUtils.select("SELECT import_time FROM staging_import WHERE uuid = ?", st -> st.setString(1, entry.globalId.toString()),
					rs -> rs.next() ? rs.getInt("import_time") : null);

			if (lastImport != null) {
				importObject.setLastImportDate(lastImport);
				importObject.setChanged(entry.udate > lastImport);
			}
			for (Reference ref : entry.references) {
				importObject.addReference(ref);
			}
			handler.addImportObject(this, importObject);
		}
		loaded = true;
	}

	/**
	 * Check all objects for conflicts with the local objects
	 * @return conflicts found
	 * @throws NodeException
	 */
	public List<ImportConflict> checkImportConflicts() throws NodeException {
		load();
		conflicts.clear();
		for (AbstractImportExportHandler<?> handler : handlersByTable.values()) {
			for (ImportObject<?> importObject : handler.getImportObjects(this)) {
				if (!importObject.isExcluded()) {
					importObject.checkImportConflicts(this);
				}
			}
		}
		return conflicts;
	}

	/**
	 * Import the package, unless there are conflicts
	 * @param copy true to import copies (new objects) instead of updating the objects with the same global ids
	 * @param overwrite true to overwrite local objects with overridable conflicts
	 * @return true if imported, false if conflicts prevented the import (see {@link #getConflicts()})
	 * @throws NodeException
	 */
	public boolean doImport(boolean copy, boolean overwrite) throws NodeException {
		for (ImportConflict conflict : checkImportConflicts()) {
			if (!overwrite || !conflict.isOverridable()) {
				return false;
			}
		}
		Transaction t = TransactionManager.getCurrentTransaction();

		for (AbstractImportExportHandler<?> handler : handlersByTable.values()) {
			if (!handler.isMainObjects()) {
				continue;
			}
			for (ImportObject<?> importObject : handler.getImportObjects(this)) {
				if (!importObject.isExcluded()) {
					importObject.doImport(this, copy);
				}
			}
		}
		resolvePostponedReferences();
		if (!copy) {
			for (ImportObject<?> importObject : actions.keySet()) {
				DBUtils.executeUpdate("REPLACE INTO staging_import (uuid, import_time) VALUES (?, ?)", importObject.getGlobalId().toString(), t.getUnixTimestamp());
			}
		}
		return true;
	}

	/**
	 * Resolve the references, that were postponed until all objects are imported
	 * @throws NodeException
	 */
	protected void resolvePostponedReferences() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		for (Map.Entry<ImportObject<?>, List<Object>> entry : postponedReferences.entrySet()) {
			NodeObject local = getReferencedObject(t.getClass(entry.getKey().getTType()), entry.getKey().getGlobalId());

			for (Object postponed : entry.getValue()) {
				if (postponed instanceof PostponedMCExclusionDisinheritingInfo && local instanceof Disinheritable) {
					PostponedMCExclusionDisinheritingInfo info = (PostponedMCExclusionDisinheritingInfo) postponed;
					Set<Node> nodes = new HashSet<>();

					for (String globalId : info.getGlobalIds()) {
						Node node = t.getObject(Node.class, globalId);

						if (node == null) {
							throw new NodeException("Error while importing " + entry.getKey() + ": node " + globalId + " not found");
						}
						nodes.add(node);
					}
					((Disinheritable<?>) local).changeMultichannellingRestrictions(info.isExcluded(), nodes, false);
				} else if (postponed instanceof PostponedValueReference && local != null) {
					resolveValueReference(local, (PostponedValueReference) postponed);
				} else if (postponed instanceof PostponedCRFragment && local != null) {
					CrFragment fragment = getReferencedObject(CrFragment.class, ((PostponedCRFragment) postponed).getFragment());

					if (fragment == null) {
						throw new NodeException("Error while importing " + entry.getKey() + ": fragment " + ((PostponedCRFragment) postponed).getFragment() + " not found");
					}
					DBUtils.executeUpdate("INSERT IGNORE INTO contentrepository_cr_fragment (contentrepository_id, cr_fragment_id) VALUES (?, ?)", local.getId(), fragment.getId());
				} else if (postponed instanceof PostponedNodeReference && local instanceof Folder) {
					PostponedNodeReference nodeReference = (PostponedNodeReference) postponed;
					Node node = ((Folder) local).getNode();

					for (Reference ref : new Reference[] { nodeReference.getDefaultFileFolder(), nodeReference.getDefaultImageFolder() }) {
						Folder defaultFolder = ref != null ? getReferencedObject(Folder.class, ref.getGlobalId()) : null;

						if (node != null && defaultFolder != null) {
							String column = ref == nodeReference.getDefaultFileFolder() ? "default_file_folder_id" : "default_image_folder_id";

							DBUtils.executeUpdate("UPDATE node SET " + column + " = ? WHERE id = ?", defaultFolder.getId(), node.getId());
						}
					}
				}
			}
		}
		postponedReferences.clear();
	}

	/**
	 * Get the import handler of the table
	 * @param table table name
	 * @return import handler
	 * @throws NodeException
	 */
	public ImportHandler getImportHandler(String table) throws NodeException {
		return getHandler(table);
	}

	/**
	 * Get the import handler of the T_TYPE
	 * @param ttype T_TYPE
	 * @return import handler
	 * @throws NodeException
	 */
	public ImportHandler getImportHandler(int ttype) throws NodeException {
		return getHandler(ttype);
	}

	/**
	 * Get the local object for the global id of an object in the package: the copy made by this
	 * import, or else the local object with the global id
	 * @param clazz class of the object
	 * @param globalId global id
	 * @return local object or null
	 * @throws NodeException
	 */
	public <T extends NodeObject> T getReferencedObject(Class<T> clazz, GlobalId globalId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer copyId = copyIds.get(globalId);

		return copyId != null ? t.getObject(clazz, copyId) : t.getObject(clazz, globalId);
	}

	/**
	 * Get the permissions of the importing user
	 * @return perm handler
	 * @throws NodeException
	 */
	public PermHandler getPermHandler() throws NodeException {
		return TransactionManager.getCurrentTransaction().getPermHandler();
	}

	/**
	 * Add a conflict
	 * @param object imported object
	 * @param localObject conflicting local object (may be null)
	 * @param reason reason
	 * @param overridable true if the import may overwrite the local object
	 * @param info additional information (may be null)
	 */
	public void addImportConflict(ImportObject<?> object, NodeObject localObject, ImportConflictReason reason, boolean overridable, String info) {
		conflicts.add(new ImportConflict(object, localObject, reason, overridable, info));
	}

	/**
	 * Get the conflicts found
	 * @return conflicts
	 */
	public List<ImportConflict> getConflicts() {
		return conflicts;
	}

	/**
	 * Get the conflicts of the object with the reason
	 * @param object imported object
	 * @param reason reason
	 * @return conflicts
	 */
	public List<ImportConflict> getImportConflicts(ImportObject<?> object, ImportConflictReason reason) {
		return conflicts.stream().filter(c -> c.getObject().equals(object) && c.getReason() == reason).collect(Collectors.toList());
	}

	/**
	 * Get the time of the last import of the object (0 if never imported)
	 * @param object imported object
	 * @return timestamp
	 */
	public int getLastImportTime(ImportObject<?> object) {
		return object.isLastImportDateSet() ? object.getLastImportDate() : 0;
	}

	/**
	 * Set the action taken on the object
	 * @param object imported object
	 * @param action action
	 * @param copyId local id of a new copy, -1 for none
	 */
	public void setImportObjectAction(ImportObject<?> object, ImportAction action, int copyId) {
		actions.put(object, action);
		if (copyId > 0) {
			copyIds.put(object.getGlobalId(), copyId);
		}
	}

	/**
	 * Get the actions taken on the imported objects
	 * @return map of imported objects to actions
	 */
	public Map<ImportObject<?>, ImportAction> getImportObjectActions() {
		return actions;
	}

	/**
	 * Postpone a reference of the object until all objects are imported
	 * @param object imported object
	 * @param reference postponed reference
	 */
	public void addPostponedReference(ImportObject<?> object, Object reference) {
		postponedReferences.computeIfAbsent(object, k -> new ArrayList<>()).add(reference);
	}

	/**
	 * Remember the local object as copy of the imported object
	 * @param localObject local object
	 * @param globalId global id of the imported object
	 */
	public void setCopyId(NodeObject localObject, GlobalId globalId) {
		if (localObject.getId() != null) {
			copyIds.put(globalId, localObject.getId());
		}
	}

	/**
	 * Remember the local id as copy of the imported object
	 * @param globalId global id of the imported object
	 * @param localId local id
	 */
	public void setCopyId(GlobalId globalId, int localId) {
		copyIds.put(globalId, localId);
	}

	/**
	 * Get the local id of the copy of the imported object
	 * @param globalId global id of the imported object
	 * @return local id or -1
	 */
	public int getCopyId(GlobalId globalId) {
		Integer id = copyIds.get(globalId);

		return id != null ? id : -1;
	}

	/**
	 * Get the folder to import objects into
	 * @return folder
	 * @throws MissingImportfolderException if the import has no folder
	 */
	public Folder getFolder() throws MissingImportfolderException {
		if (folder == null) {
			throw new MissingImportfolderException();
		}
		return folder;
	}

	/**
	 * Get the group that gets the permissions on new objects
	 * @return group id or null
	 */
	public Integer getUserGroupId() {
		return userGroupId;
	}

	/**
	 * Set the group that gets the permissions on new objects
	 * @param userGroupId group id or null
	 */
	public void setUserGroupId(Integer userGroupId) {
		this.userGroupId = userGroupId;
	}

	/**
	 * Add a message
	 * @param message message
	 */
	public void setMessage(String message) {
		messages.add(message);
	}

	/**
	 * Get the messages
	 * @return messages
	 */
	public List<String> getMessages() {
		return messages;
	}

	/**
	 * Conflict of an imported object with a local object
	 */
	public static class ImportConflict {

		private ImportObject<?> object;

		private NodeObject localObject;

		private ImportConflictReason reason;

		private boolean overridable;

		private String info;

		/**
		 * Create an instance
		 * @param object imported object
		 * @param localObject local object
		 * @param reason reason
		 * @param overridable true if overridable
		 * @param info additional information
		 */
		public ImportConflict(ImportObject<?> object, NodeObject localObject, ImportConflictReason reason, boolean overridable, String info) {
			this.object = object;
			this.localObject = localObject;
			this.reason = reason;
			this.overridable = overridable;
			this.info = info;
		}

		/**
		 * @return imported object
		 */
		public ImportObject<?> getObject() {
			return object;
		}

		/**
		 * @return local object (may be null)
		 */
		public NodeObject getLocalObject() {
			return localObject;
		}

		/**
		 * @return reason
		 */
		public ImportConflictReason getReason() {
			return reason;
		}

		/**
		 * @return true if the import may overwrite the local object
		 */
		public boolean isOverridable() {
			return overridable;
		}

		/**
		 * @return additional information
		 */
		public String getInfo() {
			return info;
		}

		@Override
		public String toString() {
			return reason + " " + object + (info != null ? " (" + info + ")" : "");
		}
	}

	/**
	 * Reference of a value to another object, postponed until the object is imported
	 */
	public static class PostponedValueReference {

		private String tagName;

		private Part part;

		private Reference value;

		private Reference node;

		private Reference info;

		/**
		 * Create an instance
		 * @param tagName name of the tag holding the value
		 * @param part part of the value
		 * @param value reference to the object the value refers to
		 * @param node reference to the node of that object (may be null)
		 * @param info reference to the tag the value refers to (may be null)
		 */
		public PostponedValueReference(String tagName, Part part, Reference value, Reference node, Reference info) {
			this.tagName = tagName;
			this.part = part;
			this.value = value;
			this.node = node;
			this.info = info;
		}
	}

	/**
	 * Set the references of the value, that the tag of the given object holds for the part
	 * @param local local main object holding the tag
	 * @param ref postponed reference
	 * @throws NodeException
	 */
	protected void resolveValueReference(NodeObject local, PostponedValueReference ref) throws NodeException {
		Tag tag = local instanceof Page ? ((Page) local).getContentTag(ref.tagName)
				: local instanceof Template ? ((Template) local).getTemplateTag(ref.tagName)
				: local instanceof ObjectTagContainer ? ((ObjectTagContainer) local).getObjectTags().get(ref.tagName.replaceFirst("^object\\.", "")) : null;

		if (tag == null) {
			throw new NodeException("Error while importing " + local + ": tag " + ref.tagName + " not found");
		}
		for (Value value : tag.getValues()) {
			if (value.getPartId() == ref.part.getId()) {
				NodeObject target = getLocalObject(ref.value);
				NodeObject node = ref.node != null ? getLocalObject(ref.node) : null;
				NodeObject info = ref.info != null ? getLocalObject(ref.info) : null;

				DBUtils.executeUpdate("UPDATE `value` SET value_ref = ?, info = ? WHERE id = ?", target != null ? target.getId() : 0, info != null ? info.getId() : 0, value.getId());
				if (node != null) {
					DBUtils.executeUpdate("UPDATE `value` SET value_text = ? WHERE id = ?", String.valueOf(node.getId()), value.getId());
				}
			}
		}
	}

	/**
	 * Get the local object, a reference of the package refers to
	 * @param ref reference
	 * @return local object or null
	 * @throws NodeException
	 */
	protected NodeObject getLocalObject(Reference ref) throws NodeException {
		AbstractImportExportHandler<?> handler = handlersByTable.get(ref.getTable());
		Class<? extends NodeObject> clazz = "node".equals(ref.getTable()) ? Node.class
				: handler != null && handler.getTType() > 0 ? TransactionManager.getCurrentTransaction().getClass(handler.getTType()) : null;

		return clazz != null ? getReferencedObject(clazz, ref.getGlobalId()) : null;
	}

	/**
	 * Link of an imported content repository to a fragment, postponed until the fragment is imported
	 */
	public static class PostponedCRFragment {

		private GlobalId fragment;

		/**
		 * Create an instance
		 * @param fragment global id of the fragment
		 */
		public PostponedCRFragment(GlobalId fragment) {
			this.fragment = fragment;
		}

		/**
		 * @return global id of the fragment
		 */
		public GlobalId getFragment() {
			return fragment;
		}
	}

	/**
	 * Default folders of an imported node, postponed until the folders are imported
	 */
	public static class PostponedNodeReference {

		private Reference defaultFileFolder;

		private Reference defaultImageFolder;

		/**
		 * Create an instance
		 * @param defaultFileFolder reference to the default folder of files (may be null)
		 * @param defaultImageFolder reference to the default folder of images (may be null)
		 */
		public PostponedNodeReference(Reference defaultFileFolder, Reference defaultImageFolder) {
			this.defaultFileFolder = defaultFileFolder;
			this.defaultImageFolder = defaultImageFolder;
		}

		/**
		 * @return reference to the default folder of files
		 */
		public Reference getDefaultFileFolder() {
			return defaultFileFolder;
		}

		/**
		 * @return reference to the default folder of images
		 */
		public Reference getDefaultImageFolder() {
			return defaultImageFolder;
		}
	}

	/**
	 * Multichannelling exclusion and disinherited nodes of an object, postponed until the nodes are imported
	 */
	public static class PostponedMCExclusionDisinheritingInfo {

		private boolean excluded;

		private String[] globalIds;

		/**
		 * Create an instance
		 * @param excluded true if the object is excluded from multichannelling
		 * @param globalIds global ids of the disinherited nodes
		 */
		public PostponedMCExclusionDisinheritingInfo(boolean excluded, String[] globalIds) {
			this.excluded = excluded;
			this.globalIds = globalIds;
		}

		/**
		 * @return true if excluded
		 */
		public boolean isExcluded() {
			return excluded;
		}

		/**
		 * @return global ids of the disinherited nodes
		 */
		public String[] getGlobalIds() {
			return globalIds;
		}
	}
}
