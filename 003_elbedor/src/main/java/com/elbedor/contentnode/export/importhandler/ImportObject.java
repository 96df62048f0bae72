package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Import.PostponedMCExclusionDisinheritingInfo;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.MissingImportfolderException;
import com.elbedor.contentnode.export.ObjectLockedImportException;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagContainer;
import com.elbedor.lib.db.SQLExecutor;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Object that shall be imported
 *
 * @param <T> class of the the imported object
 */
public abstract class ImportObject<T extends NodeObject> {
	/**
	 * Map of field maps
	 */
	protected static Map<Class<?>, Map<String, Field>> fieldMap = new HashMap<Class<?>, Map<String, Field>>();

	/**
	 * Get the fieldMap out of the class
	 * @param clazz class
	 * @return field map
	 */
	protected static Map<String, Field> getFieldMap(Class<?> clazz) {
		Map<String, Field> fieldMap = new HashMap<String, Field>();

		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			ImportReference importReference = field.getAnnotation(ImportReference.class);

			if (importReference != null) {
				fieldMap.put(importReference.value(), field);
			}
		}
		Class<?> superclass = clazz.getSuperclass();

		if (superclass != null) {
			fieldMap.putAll(getFieldMap(superclass));
		}
		return fieldMap;
	}

	/**
	 * Udate of the object
	 */
	protected int udate;

	/**
	 * Global ID of the object
	 */
	protected GlobalId globalId;

	/**
	 * True if the object is excluded from auto import
	 */
	protected boolean excluded = false;

	/**
	 * True for objects imported to delete them
	 */
	protected boolean deleted = false;

	/**
	 * True for objects imported as internal objects
	 */
	protected boolean internal = false;

	/**
	 * Name of the object
	 */
	protected String name;

	/**
	 * Id in bundle to import
	 */
	protected int bundleImportObjectId;

	/**
	 * LastImport date, may be <code>null</code>
	 */
	protected Integer lastImportDate;

	/**
	 * Set to true when the object needs to be imported again (because the object itself has been modified), otherwise set to false
	 */
	protected boolean changed = true;

	/**
	 * Instantiate an ImportObject
	 */
	protected ImportObject() {
		fieldMap.put(getClass(), getFieldMap(getClass()));
	}

	/**
	 * Get Udate of the object
	 * @return udate
	 */
	public int getUdate() {
		return udate;
	}

	/**
	 * Get GlobalId of the object
	 * @return globalId
	 */
	public GlobalId getGlobalId() {
		return globalId;
	}

	/**
	 * Get the id in the bundle to import
	 * @return id
	 */
	public int getBundleImportObjectId() {
		return bundleImportObjectId;
	}

	/**
	 * Get the number of objects represented by this object
	 * @param theImport import
	 * @return number of objects represented by this object
	 * @throws NodeException
	 */
	public abstract int getNumObjects(Import theImport) throws NodeException;

	/**
	 * Get the Ttype of the object
	 * @return ttype
	 */
	public abstract int getTType();

	/**
	 * Check whether the object is excluded from auto import
	 * @return true for excluded objects, false if not
	 */
	public boolean isExcluded() {
		return excluded;
	}

	/**
	 * Check whether the object is imported for deletion
	 * @return true for objects imported to delete them, false if not
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Check whether the object is imported as internal object
	 * @return true for objects imported as internal, false if not
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Get the name of the object
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the LastImport date (may return -1, if not set)
	 * @return lastImport date
	 */
	public int getLastImportDate() {
		return lastImportDate != null ? lastImportDate : -1;
	}

	/**
	 * Check whether the last import date is set
	 * @return true if the last import date is set, false for not
	 */
	public boolean isLastImportDateSet() {
		return lastImportDate != null;
	}

	/**
	 * Check whether the object is changed
	 * @return true when the object was changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Set the Udate of the object
	 * @param udate udate
	 */
	public void setUdate(int udate) {
		this.udate = udate;
	}

	/**
	 * Set globalId of the object
	 * @param globalId globalId
	 */
	public void setGlobalId(GlobalId globalId) {
		this.globalId = globalId;
	}

	/**
	 * Set whether the object is excluded from auto import
	 * @param excluded excluded flag
	 */
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	/**
	 * Set whether the object is imported for deletion
	 * @param deleted deleted flag
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Set whether the object is imported as internal object
	 * @param internal internal flag
	 */
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	/**
	 * Set the name of the object
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the id in the bundle to import
	 * @param bundleImportObjectId id
	 */
	public void setBundleImportObjectId(int bundleImportObjectId) {
		this.bundleImportObjectId = bundleImportObjectId;
	}

	/**
	 * Set the LastImport date
	 * @param date lastImport date
	 */
	public void setLastImportDate(int date) {
		lastImportDate = date;
	}

	/**
	 * Set the changed flag
	 * @param changed true when the object is changed
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Get the field with given name
	 * @param referenceName name of the field
	 * @return field
	 */
	protected Field getField(String referenceName) {
		return fieldMap.get(getClass()).get(referenceName);
	}

	/**
	 * Add given reference
	 * @param ref reference to add
	 * @throws NodeException
	 */
	public void addReference(Reference ref) throws NodeException {
		Field field = getField(ref.getName());

		if (field != null) {
			try {
				field.set(this, ref);
			} catch (Exception e) {
				throw new NodeException("Error while setting reference " + ref.getName(), e);
			}
		} else if (!ref.isOptional()) {
			throw new NodeException("Error while setting reference " + ref.getName() + ": Could not find appropriate field");
		}
	}

	/**
	 * Get the referenced object
	 * @param name ref
	 * @return pointer to object
	 * @throws NodeException
	 */
	public Reference getReference(String name) throws NodeException {
		Field field = getField(name);

		if (field == null) {
			throw new NodeException("Error while getting reference, did not find a reference called " + name);
		}
		try {
			return (Reference) field.get(this);
		} catch (Exception e) {
			throw new NodeException("Error while getting reference " + name, e);
		}
	}

	/**
	 * Check whether this object references the given one with the given ref
	 * @param object other object
	 * @param name ref
	 * @return true iff this object references the given one
	 * @throws NodeException
	 */
	public boolean references(ImportObject<? extends NodeObject> object, String name) throws NodeException {
		if (object == null) {
			return false;
		}
		Field field = getField(name);

		if (field == null) {
			throw new NodeException("Error while checking for foreign reference, did not find a reference called " + name);
		}
		try {
			Reference ref = (Reference) field.get(this);

			if (ref == null) {
				return false;
			} else {
				return object.getGlobalId().equals(ref.getGlobalId());
			}
		} catch (Exception e) {
			throw new NodeException("Error while checking for foreign reference", e);
		}
	}

	/**
	 * Get the local object that represents this entry if already imported, or null if the object does not exist yet
	 * @param clazz class of the object
	 * @return object or null if not imported yet
	 * @throws NodeException
	 */
	public T getLocalObject(Class<T> clazz) throws NodeException {
		final Transaction t = TransactionManager.getCurrentTransaction();

		String tableName = t.getTable(clazz);
		final int[] localId = new int[1];

		DBUtils.executeStatement("SELECT id FROM " + tableName + " WHERE uuid = ?", new SQLExecutor() {

			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, globalId.toString());
			}

			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					localId[0] = rs.getInt("id");
				}
			}
		});
		if (localId[0] > 0) {
			return t.getObject(clazz, localId[0]);
		}
		return null;
	}

	/**
	 * Check for conflicts that are not handled by other parts of the import
	 * @param theImport import
	 * @throws NodeException
	 */
	public void checkImportConflicts(Import theImport) throws NodeException {}

	/**
	 * Get generated import Folder
	 * @param theImport import
	 * @param defaultFolder
	 *            custom default folder to be used if no import folder is specified by refs. If null, {@link Import#getFolder()} is used instead.
	 * @return generated import folder
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	public Folder getImportFolder(Import theImport, Folder defaultFolder) throws MissingImportfolderException, NodeException {
		// subclasses that provide an import folder override this, so we return null here
		return null;
	}

	/**
	 * Get a list of the main objects that are created by the import
	 * @param theImport import
	 * @return list of imported objects
	 */
	@SuppressWarnings("unchecked")
	public abstract List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException;

	/**
	 * Get the import folder whose objects the given object would be imported into
	 * @param theImport import
	 * @param folderRef reference to the folder
	 * @param defaultFolder custom default folder to be used if no import folder is specified by folderRef. If null, {@link Import#getFolder()} is used instead.
	 * @return import folder
	 * @throws MissingImportfolderException if the import folder is missing
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected Folder getImportFolder(Import theImport, Reference folderRef, Folder defaultFolder) throws MissingImportfolderException, NodeException {
		if (folderRef == null) {
			return null;
		}
		Folder localFolder = theImport.getReferencedObject(Folder.class, folderRef.getGlobalId());
		if (localFolder != null) {
			return localFolder;
		}

		ImportObject<Folder> importedFolder = theImport.getImportHandler(folderRef.getTable()).getImportObject(theImport, Folder.class, folderRef.getGlobalId(), false);
		if (importedFolder != null && !importedFolder.isExcluded()) {
			return importedFolder.getImportFolder(theImport, defaultFolder);
		}

		if (defaultFolder != null) {
			return defaultFolder;
		}

		return theImport.getFolder();
	}

	/**
	 * Get the first object, that is imported, referenced with the given names, or null, if none of the references points to an importing object
	 * @param refs references
	 * @return first object referenced by one of the refs or null
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected ImportObject<NodeObject> getReferencedImportObject(Import theImport, boolean errorIfNull, Reference... refs) throws NodeException {
		for (Reference ref : refs) {
			if (ref != null) {
				ImportHandler importHandler = theImport.getImportHandler(ref.getTable());
				ImportObject<NodeObject> importedObject = importHandler.getImportObject(theImport, NodeObject.class, ref.getGlobalId(), false);
				if (importedObject != null) {
					return importedObject;
				}
			}
		}
		if (errorIfNull) {
			throw new NodeException("Could not find a single referenced object for " + getGlobalId());
		} else {
			return null;
		}
	}

	/**
	 * Get the map of export objects
	 * @param theImport import
	 * @param tableName name of the object table
	 * @return map of export objects
	 * @throws NodeException
	 */
	protected Map<String, Map<GlobalId, ExportObject>> getExportObjectMap(AbstractImportExport theImport, String tableName) throws NodeException {
		File binaryFile = new File(new File(theImport.getWorkPath(), tableName), getGlobalId().toString());

		if (!binaryFile.exists()) {
			throw new NodeException("Error while importing " + getGlobalId() + ", could not find binary file " + binaryFile.getAbsolutePath());
		}

		ObjectInputStream in = null;
		Map<String, Map<GlobalId, ExportObject>> objectMap = new HashMap<String, Map<GlobalId, ExportObject>>();

		try {
			in = new ObjectInputStream(new FileInputStream(binaryFile));
			in.setObjectInputFilter(Import.IMPORT_FILTER);

			try {
				while (true) {
					Object inObject = in.readUnshared();

					if (inObject instanceof ExportObject) {
						ExportObject exportObject = (ExportObject) inObject;
						Map<GlobalId, ExportObject> tableMap = objectMap.get(exportObject.getTableName());

						if (tableMap == null) {
							tableMap = new HashMap<GlobalId, ExportObject>();
							objectMap.put(exportObject.getTableName(), tableMap);
						}
						tableMap.put(new GlobalId(exportObject.getGlobalId().toString()), exportObject);
					} else {
						throw new NodeException("Error while importing " + getGlobalId() + " unexpected object found");
					}
				}
			} catch (EOFException e) {
				// okay, we are done
			}
		} catch (Exception e) {
			throw new NodeException("Error while importing " + getGlobalId(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return objectMap;
	}

	/**
	 * Do the import of the object
	 *
	 * @param theImport import
	 * @param copyObject true when this is a copy process (false means true import)
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	public void doImport(Import theImport, boolean copyObject) throws NodeException {}

	/**
	 * Get the local object to this export object
	 *
	 * @param theImport import
	 * @param objectMap map of export objects
	 * @param copyObject true when this is a copy process (false means true import)
	 *
	 * @return local object
	 * @throws NodeException
	 */
	protected T getObjectToImport(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		throw new NodeException("Implement me!");
	}

	/**
	 * Get the import objects of dicentries to the given user
	 * @param ref reference to outputuser
	 * @return list of dic entries to the given user
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected List<ImportObject<NodeObject>> getDicEntries(Import theImport, Reference ref) throws NodeException {
		if (ref == null) {
			return Collections.emptyList();
		} else if (!"outputuser".equals(ref.getTable())) {
			throw new NodeException("Error while getting dicentries, reference table " + ref.getTable() + " is wrong");
		}
		ImportHandler outputUserHandler = theImport.getImportHandler("outputuser");
		ImportHandler dicUserHandler = theImport.getImportHandler("dicuser");

		ImportObject<NodeObject> outputUser = outputUserHandler.getImportObject(theImport, NodeObject.class, ref.getGlobalId(), true);

		return dicUserHandler.getReferencingObjects(theImport, NodeObject.class, outputUser, "output_id");
	}

	/**
	 * Import object tags of a tag container
	 *
	 * @param theImport import
	 * @param objectMap map of export objects
	 * @param container new container
	 * @param copyObject true when this is a copy process (false means true import)
	 * @throws NodeException
	 */
	protected void importObjectTags(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, ObjectTagContainer container, boolean copyObject) throws NodeException {
		ImportHandler tagHandler = theImport.getImportHandler("objtag");

		Map<String, ObjectTag> objectTags = container.getObjectTags();

		objectTags.clear();

		Map<GlobalId, ExportObject> map = objectMap.get("objtag");

		if (!ObjectTransformer.isEmpty(map)) {
			for (Iterator<Map.Entry<GlobalId, ExportObject>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<GlobalId, ExportObject> entry = iterator.next();

				@SuppressWarnings("unchecked")
				ImportObject<ObjectTag> importObject = tagHandler.getImportObject(theImport, ObjectTag.class, entry.getKey(), true);

				ObjectTag importedObjectTag = importObject.getObjectToImport(theImport, objectMap, copyObject);

				objectTags.put(importedObjectTag.getName(), importedObjectTag);
			}
		}
	}

	/**
	 * Check for possible multichannelling conflicts
	 *
	 * @param clazz class of the master (null if this object is not localized)
	 *
	 * @return true if there are conflicts (which need to be resolved), false if not (means that the object can be imported)
	 *
	 * @throws NodeException
	 */
	protected boolean checkMultichannellingConflicts(Import theImport, Class<? extends NodeObject> clazz) throws NodeException {
		final Transaction t = TransactionManager.getCurrentTransaction();

		final Reference channel = getReference("channel");

		if (channel != null) {
			Node localChannel = null;

			// this is a localized object, so we check whether we can import it
			if (!t.getNodeConfig().getDefaultPreferences().isFeature(Feature.MULTICHANNELLING)) {
				theImport.addImportConflict(this, null, ImportConflictReason.mc_notsupported, false, null);
				return true;
			} else {
				// multichannelling is possible
				localChannel = t.getObject(Node.class, channel.getGlobalId());

				if (localChannel == null) {
					// local channel does not exist, check whether it is importing
					ImportHandler nodeHandler = theImport.getImportHandler("node");
					ImportObject<Node> importedNode = nodeHandler.getImportObject(theImport, Node.class, channel.getGlobalId(), false);

					if (importedNode == null) {
						theImport.addImportConflict(this, null, ImportConflictReason.channelmissing, false, null);
						return true;
					}
				}

				// if there is a master object (= another localized object)
				Reference master = getReference("master");

				if (master != null) {
					LocalizableNodeObject<? extends NodeObject> localMaster = (LocalizableNodeObject<?>) t.getObject(clazz, master.getGlobalId());

					if (localMaster == null) {
						// local master does not exist, check whether it is importing
						ImportHandler masterHandler = theImport.getImportHandler(getTType());
						ImportObject<? extends NodeObject> importedMaster = masterHandler.getImportObject(theImport, clazz, master.getGlobalId(), false);

						if (importedMaster == null) {
							theImport.addImportConflict(this, null, ImportConflictReason.mastermissing, false, null);
							return true;
						}
					} else {
						// local master exists, check whether there is already a localized copy in the same channel
						if (localChannel != null) {
							Map<Integer, Integer> channelSet = localMaster.getChannelSet();

							if (channelSet.containsKey(localChannel.getId())) {
								NodeObject object = t.getObject(clazz, channelSet.get(localChannel.getId()));

								if (object != null && !object.getGlobalId().equals(getGlobalId())) {
									theImport.addImportConflict(this, object, ImportConflictReason.channelsetvariant, true, null);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Do multichannelling Import
	 *
	 * @param theImport import
	 * @param object local object
	 *
	 * @throws NodeException
	 */
	protected void doMultichannellingImport(Import theImport, LocalizableNodeObject<? extends NodeObject> object) throws NodeException {
		Reference channel = getReference("channel");

		if (channel != null) {
			Node localChannel = theImport.getReferencedObject(Node.class, channel.getGlobalId());

			if (localChannel == null) {
				throw new NodeException("Error while importing " + getGlobalId() + ": referenced channel " + channel.getGlobalId() + " not found");
			}

			Reference master = getReference("master");

			if (master != null) {
				@SuppressWarnings("unchecked")
				LocalizableNodeObject<? extends NodeObject> localMaster = (LocalizableNodeObject<? extends NodeObject>) theImport.getReferencedObject(object.getObjectInfo().getObjectClass(), master.getGlobalId());

				if (localMaster == null) {
					throw new NodeException("Error while importing " + getGlobalId() + ": referenced master " + master.getGlobalId() + " not found");
				}

				// make sure that possibly deleted objects are also found
				try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
					// check for conflicts first
					LocalizableNodeObject<?> conflictingLocalizedCopy = (LocalizableNodeObject<?>) MultichannellingFactory.getChannelVariant(localMaster, localChannel);

					if (conflictingLocalizedCopy != null && localChannel.equals(conflictingLocalizedCopy.getChannel()) && !object.equals(conflictingLocalizedCopy)) {
						if (!conflictingLocalizedCopy.isDeleted()) {
							throw new NodeException("Error while importing " + getGlobalId() + ": there exists another localized copy " + conflictingLocalizedCopy + " in the same channel");
						} else {
							// delete the conflicting localized copy
							conflictingLocalizedCopy.delete(true);
						}
					}
				}
				object.setChannelInfo(localChannel.getId(), localMaster.getChannelSetId(), true);
			} else {
				object.setChannelInfo(localChannel.getId(), object.getChannelSetId(), true);
			}
		} else {
			if (object.isMaster() && object.getChannel() != null) {
				// reset the channel of a master object that is imported without channel reference
				object.modifyChannelId(0);
			}
		}
	}

	/**
	 * Create the local object, possibly reuse the given one.
	 * Fill in the globalId for non-copy mode (but do not save the object!)
	 *
	 * @param theImport import
	 * @param clazz class of the object to create
	 * @param origLocalObject local object that already exists (if any)
	 * @param copyObject true when this is a copy process (false means true import)
	 * @return local object
	 * @throws NodeException
	 */
	protected T createLocalObject(Import theImport, Class<T> clazz, T origLocalObject, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		T localObject = null;

		if (origLocalObject != null) {
			if (copyObject) {
				localObject = t.createObject(clazz);
			} else {
				try {
					localObject = t.getObject(clazz, origLocalObject.getId(), true);
				} catch (ReadOnlyException e) {
					throw new ObjectLockedImportException(e.getLocalizedMessage());
				}
			}
		} else {
			localObject = t.createObject(clazz);
			if (!copyObject) {
				localObject.setGlobalId(getGlobalId());
			}
		}
		if (copyObject) {
			theImport.setCopyId(localObject, globalId);
		}
		return localObject;
	}

	/**
	 * Handle the multichannelling exclusion and disinherited information of a disinheritable object
	 *
	 * @param theImport import
	 * @param object disinheritable object
	 * @param dataMap data map
	 *
	 * @throws NodeException
	 */
	protected void handleMCExclusionDisinheritingInformation(Import theImport, Disinheritable<?> object, Map<String, Object> dataMap) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		if (!object.isMaster() || !t.getNodeConfig().getDefaultPreferences().isFeature(Feature.MULTICHANNELLING)) {
			return;
		}

		if (dataMap.containsKey("mc_exclude") && dataMap.containsKey("mc_disinherit")) {
			boolean excluded = ObjectTransformer.getBoolean(dataMap.get("mc_exclude"), false);
			String[] globalIds = StringUtils.split(ObjectTransformer.getString(dataMap.get("mc_disinherit"), ""), ',');
			Set<Node> disinheritedNodes = new HashSet<Node>();
			boolean postpone = false;

			for (String globalId : globalIds) {
				Node node = t.getObject(Node.class, globalId);

				if (node == null) {
					// a disinherited node is not imported, so queue the operation
					postpone = true;
					break;
				} else {
					disinheritedNodes.add(node);
				}
			}
			if (!postpone) {
				object.changeMultichannellingRestrictions(excluded, disinheritedNodes, false);
			} else {
				theImport.addPostponedReference(this, new PostponedMCExclusionDisinheritingInfo(excluded, globalIds));
			}
		}

		if (dataMap.containsKey("disinherit_default")) {
			boolean disinheritDefault = ObjectTransformer.getBoolean(dataMap.get("disinherit_default"), false);

			object.setDisinheritDefault(disinheritDefault, false);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ImportObject<?>) {
			return globalId.equals(((ImportObject<?>) obj).globalId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return globalId.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		try {
			Transaction t = TransactionManager.getCurrentTransaction();
			Class<? extends NodeObject> importedClass = t.getClass(getTType());

			buf.append(importedClass.getSimpleName()).append(" ");
		} catch (TransactionException e) {}
		buf.append(globalId);
		return buf.toString();
	}
}
