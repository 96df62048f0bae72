package com.elbedor.contentnode.nodecopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ConstructCategory;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermissionStore;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlet.ContentProcessor;
import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.ExcludedObject;
import com.elbedor.lib.cmd.dbcopy.Reference;
import com.elbedor.lib.cmd.dbcopy.ReferenceDescriptor;
import com.elbedor.lib.cmd.dbcopy.ReferenceRestrictor;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopy.ObjectKey;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.cmd.dbcopy.StructureCopyInterruptedException;
import com.elbedor.lib.cmd.dbcopy.Table;
import com.elbedor.lib.cmd.dbcopy.Table.MultiReferenceKey;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.TableVersion;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Controller that controls the import of a PortalNode object structure into another PortalNode installation. This controller will react the following way:
 * <ul>
 * <li>The objects to import are read from the unzipped import file (object XML files and the serialized java objects)</li>
 * <li>Imported objects are checked for permissions and conflicts with local modifications</li>
 * <li>Depending on the conflict behaviour, objects are created, replaced, copied, ignored or deleted</li>
 * <li>As secondary action, the target system may dirt changed objects</li>
 * </ul>
 */
public class ImportController extends AbstractImportExportController implements ReferenceRestrictor {

	protected SQLCounter sqlCounter = new SQLCounter();

	/**
	 * Optional reference restrictor (set while constructing the object links of local objects)
	 */
	protected ReferenceRestrictor referenceRestrictor = null;

	/**
	 * Name of the meta property which stores the local udate
	 */
	public static final String UDATE_COLUMN = "elbedor.local.udate";

	/**
	 * Name of the meta property which stores a flag if the main object is modified or not
	 */
	public static final String OBJECT_UNMODIFIED = "elbedor.imported.unmodified";

	/**
	 * Name of the meta property which stores {@link MainObjectData} analysis information
	 */
	public static final String OBJECT_ANALYSIS = "elbedor.object.analysis";

	/**
	 * Name of the meta property flag which is set on {@link DBObject} objects, which were not imported (because of existing conflicts)
	 */
	public static final String SKIPPED = "elbedor.local.skipped";

	public static final String GETOBJECTSTRUCTURE_WORKPHASE_LABEL = "Getting objects to import";

	public static final String COPYOBJECTS_WORKPHASE_LABEL = "Importing objects";

	/**
	 * Stream of the serialized java objects file
	 */
	protected ObjectInputStream binaryFile;

	/**
	 * Classes that may be read from the binary file: the exported objects and the column values they hold
	 */
	protected final static ObjectInputFilter BINARY_FILE_FILTER = ObjectInputFilter.Config
			.createFilter("java.lang.*;java.util.*;java.math.*;java.sql.*;com.elbedor.contentnode.nodecopy.*;com.elbedor.lib.cmd.dbcopy.*;!*");

	/**
	 * FileReaders
	 */
	protected Map objectFileReaders = new LinkedHashMap();

	/**
	 * XML Document of the bundlebuild.xml
	 */
	protected Document bundleBuild;

	/**
	 * Flag for the dryRun
	 */
	protected boolean dryRun = false;

	/**
	 * Reader that reads the containedobjects file
	 */
	protected Reader containedObjectsFileReader;

	/**
	 * Name of the import file to work on
	 */
	protected String importFileName;

	/**
	 * id of the bundlebuild
	 */
	protected int bundleBuildId;

	/**
	 * id of the bundle
	 */
	protected int bundleId;

	/**
	 * id of the bundleimport
	 */
	protected int bundleImportId;

	/**
	 * Currently imported object read from the export file
	 */
	protected ExportObject currentImportedObject;

	/**
	 * Map containing all objects to be imported (read from the XML files)
	 */
	protected Map allObjects;
	
	/**
	 * list containing all objects, which will be removed
	 */
	protected List removedObjects = new Vector();

	private IWorkPhase unzipWorkPhase;

	private static final String UNZIP_PHASE = "unzip";

	private IWorkPhase prepareWorkPhase;

	private static final String PREPARE_PHASE = "prepare";

	private IWorkPhase namingWorkPhase;

	private static final String NAMING_PHASE = "naming";

	private IWorkPhase permissionWorkPhase;

	private static final String PERMISSION_PHASE = "permission";

	private static NodeLogger postcommitlogger = NodeLogger.getNodeLogger(ImportController.class.getName() + ".postCommit");

	private static NodeLogger finishCopyLogger = NodeLogger.getNodeLogger(ImportController.class.getName() + ".finishCopy");

	public static final int CONFLICT_IGNORE = 1;

	public static final int CONFLICT_OVERWRITE = 2;

	public static final int CONFLICT_COPY = 3;

	public static final int CONFLICT_ABORT = 4;

	/**
	 * General conflict behaviour of the import
	 */
	protected int generalConflictBehaviour = CONFLICT_IGNORE;

	/**
	 * id of the importing user
	 */
	protected int userId;

	/**
	 * Global prefix of this system
	 */
	protected String globalPrefix;

	/**
	 * List of local conflicts
	 */
	protected List localConflicts = new Vector();


	/**
	 * Content Processor
	 */
	protected ContentProcessor contentProcessor;

	/**
	 * id of the given target folder (0 if not set)
	 */
	protected Integer givenFolderId;

	/**
	 * id of the root folder of the node of the given target folder (0 if not set)
	 */
	protected Integer givenNodeFolderId;

	/**
	 * id of the node of the given target folder (0 if not set)
	 */
	protected Integer givenNodeId;

	protected PermHandler permHandler;

	protected Map conflictBehaviourMap;

	protected int groupId;

	/**
	 * Flag to mark if objects where imported or not. Will be set true in finishCopy().
	 */
	protected boolean objectsImported = false;

	public static final Integer TYPE_ADMIN_INTEGER = new Integer(1);

	public static final Integer TYPE_CONADMIN_INTEGER = new Integer(10010);

	public static final Integer TYPE_CONTENTNODE_INTEGER = new Integer(10000);

	public static final int TYPE_OBJPROPS = 12;

	public static final Integer TYPE_OBJPROPS_INTEGER = new Integer(12);

	public static final int TYPE_OBJTAGDEF = 14;

	public static final Integer TYPE_OBJTAGDEF_INTEGER = new Integer(14);

	public static final int TYPE_OBJTAGDEF_ELEMENT = 40;

	public static final Integer TYPE_OBJTAGDEF_ELEMENT_INTEGER = new Integer(40);

	public static final int TYPE_CONTENTREPOSITORIES = 10207;

	public static final Integer TYPE_CONTENTREPOSITORIES_INTEGER = new Integer(10207);

	public static final int TYPE_CONTENTREPOSITORY = 10208;

	public static final Integer TYPE_CONTENTREPOSITORY_INTEGER = new Integer(10208);

	public static final int TYPE_TAGMAP_ENTRY = 10206;

	public static final Integer TYPE_TAGMAP_ENTRY_INTEGER = new Integer(10206);

	public static final int PERMCHECK_OK = 0;

	public static final int PERMCHECK_NOPERM = 1;

	public static final int PERMCHECK_NOFOLDER = 2;

	/**
	 * Default constructor
	 */
	public ImportController() {
	}

	/**
	 * Constructor
	 * @param contentProcessor content processor
	 */
	public ImportController(ContentProcessor contentProcessor) {
		this.contentProcessor = contentProcessor;
	}

	/**
	 * Read the conflict behaviours which were set for the single conflicting objects of this import
	 * @param conn database connection
	 * @throws Exception
	 */
	protected void initConflictBehaviourMap(Connection conn) throws Exception {
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement(
					"SELECT CONCAT(bio.globalprefix, '.', bio.globalid) globalid, bic.conflict_behaviour FROM bundleimportobject bio LEFT JOIN bundleimportconflict bic ON bio.id = bic.bundleimportobject_id WHERE bio.bundleimport_id = ? AND bic.conflict_behaviour IS NOT NULL",
					ResultSet.TYPE_FORWARD_ONLY);
			st.setInt(1, bundleImportId);
			res = st.executeQuery();
			conflictBehaviourMap = new HashMap();
			while (res.next()) {
				Integer cb = ObjectTransformer.getInteger(res.getString("conflict_behaviour"), null);

				if (cb != null) {
					conflictBehaviourMap.put(res.getString("globalid"), cb);
				}
			}
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Get the conflict behaviour for the object with the given global id
	 * @param globalid global id
	 * @return conflict behaviour set for the object or the general conflict behaviour
	 */
	protected int getConflictBehaviour(String globalid) {
		if (conflictBehaviourMap.containsKey(globalid)) {
			return ObjectTransformer.getInt(conflictBehaviourMap.get(globalid), 0);
		}
		return generalConflictBehaviour;
	}

	/**
	 * Get the conflict behaviour of the main object of the given object
	 * @param copy StructureCopy
	 * @param object object
	 * @return conflict behaviour
	 */
	protected int getMainObjectConflictBehaviour(StructureCopy copy, DBObject object) {
		List parentObjects = Collections.EMPTY_LIST;

		try {
			parentObjects = findMainParentObjects(copy, object, allObjects);
		} catch (StructureCopyException e) {
			logger.error("Error while searching for MainParentObjects", e);
		}
		if (parentObjects.size() > 0) {
			if (parentObjects.size() > 1) {
				logger.warn("Found more than one main object for object {" + object.toString() + "}. Continuing anyway.");
			}
			DBObject o = (DBObject) parentObjects.get(0);

			return getConflictBehaviour(o.getOriginalId().toString());
		}
		return generalConflictBehaviour;
	}

	/**
	 * Import the given object
	 * @param copy StructureCopy
	 * @param object object to import
	 * @param firstRun true for the first run (non cross table objects), false for the second run (cross table objects)
	 * @return result of the import (0=imported / 1=overwritten / 2=deleted / 3=ignored)
	 * @throws StructureCopyException
	 */
	protected int doCopyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
		int returnValue = CONFLICT_COPY;
		Table table = object.getSourceTable();
		if (firstRun && table.isCrossTable()) {
			// Cross table objects are imported in the second run, all others in the first run
			return returnValue;
		} else if (!firstRun && !table.isCrossTable()) {
			return returnValue;
		}
		RuntimeProfiler.beginMark("ImportExport.ImportController.copyObject");
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		// check global id
		if (!(object.getOriginalId() instanceof GlobalId)) {
			throw new StructureCopyException("Error while importing object {" + object + "}, object must have a global id");
		}
		GlobalId globalId = (GlobalId) object.getOriginalId();

		int bundleImportObjectId = -1;

		if (logger.isDebugEnabled()) {
			logger.debug("Importing object {" + object.getOriginalId() + "}");
			logger.debug(sqlCounter);
		}

		/* Get MainObjectData first */
		MainObjectData importedMainObjectAnalysis = null;

		// For main objects
		// - analyze the object tree to get some values that can be checked with the current values and
		// - update the bundleimportobject table.
		if (!table.isCrossTable() && isMainObject(object)) {
			try {
				// analyze object
				importedMainObjectAnalysis = analyzeObject(copy, object);

				// update/insert into bundleimportobject
				st = conn.prepareStatement(
						"select id, action, udate, maxudate, numobjects from bundleimportobject where globalprefix = ? and globalid = ? and bundleimport_id = ?",
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				st.setObject(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				st.setInt(3, bundleImportId);
				res = st.executeQuery();
				if (!res.next()) {
					DB.close(res);
					DB.close(st);

					st = conn.prepareStatement(
							"insert into bundleimportobject (bundleimport_id, udate, globalprefix, globalid, obj_type, action, maxudate, numobjects) values (?, ?, ?, ?, ?, ?, ?, ?)",
							Statement.RETURN_GENERATED_KEYS);
					st.setInt(1, bundleImportId);
					st.setInt(2, object.getUdate());
					st.setObject(3, globalId.getGlobalPrefix());
					st.setObject(4, globalId.getGlobalId());
					st.setObject(5, table.getProperty("ttype"));
					st.setString(6, object instanceof DeletedDBObject ? "deleted" : object instanceof ExcludedObject ? "excluded" : null);
					st.setInt(7, importedMainObjectAnalysis.getMaxUdate());
					st.setInt(8, importedMainObjectAnalysis.getNumObjects());
					st.executeUpdate();

					res = st.getGeneratedKeys();
					if (res.next()) {
						bundleImportObjectId = res.getInt(1);
					}
				} else {
					bundleImportObjectId = res.getInt(1);

					if (object instanceof DeletedDBObject) {
						res.updateString("action", "deleted");
					} else if (object instanceof ExcludedObject) {
						res.updateString("action", "excluded");
					}
					res.updateInt("udate", object.getUdate());
					res.updateInt("maxudate", importedMainObjectAnalysis.getMaxUdate());
					res.updateInt("numobjects", importedMainObjectAnalysis.getNumObjects());
					res.updateRow();
				}
			} catch (SQLException e) {
				throw new StructureCopyException("Error while importing object {" + globalId + "}", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}

		// get the local existant id for this object (may not exist)
		Object localId = getLocalId(copy, table, globalId);
		if (logger.isDebugEnabled()) {
			if (object instanceof DeletedDBObject) {
				if (localId == null) {
					logger.debug("object {" + object + "} would be removed, but does not exist locally anyway.");
				} else {
					logger.debug("object {" + object + "}, which was imported onto local id {" + localId + "} will be removed.");
				}
			} else if (object instanceof ExcludedObject) {
				if (localId == null) {
					logger.debug("object {" + object + "} is excluded from import and does not exist locally.");
				} else {
					logger.debug("object {" + object + "} is excluded from import, but exists locally (id {" + localId + "}).");
				}
			} else {
				if (localId == null) {
					logger.debug("object {" + object + "} is new");
				} else {
					logger.debug("object {" + object + "} is reimported onto local id {" + localId + "}");
				}
			}
		}
		DBObject localObject = null;

		if (localId != null && object instanceof ExcludedObject) {
			// Excluded Objects get the local id.
			object.setNewId(localId);
		} else if (localId != null && isMainObject(object)) {
			// Objects which already exist are checked for conflicts and object structure modifications
			// set new id to local id since objects may consider this as imported
			object.setNewId(localId);
			// get the local object
			localObject = getObjectByID(copy, table, localId, null, null, false);
			if (localObject == null) {
				logger.error("Unable to find object from table {" + table + "} and id {" + localId + "}");
			}
			Map allObjects = new HashMap();
			if (logger.isDebugEnabled()) {
				logger.debug("Constructing object links for local object");
			}

			// Construct the object links of the local object. While this controller is set as ReferenceRestrictor,
			// only reference paths to the main object are followed.
			referenceRestrictor = this;
			table.getObjectLinks(copy, conn, allObjects, localObject, true);
			referenceRestrictor = null;

			if (logger.isDebugEnabled()) {
				logger.debug(sqlCounter);
			}

			// check for permissions
			if (!checkLocalPermission(copy, localObject, object, object instanceof DeletedDBObject)) {
				addImportConflict(copy, bundleImportObjectId, localObject, "permission", false, null);
				return CONFLICT_COPY;
			}

			// check for conflicts
			List checkedObjects = new Vector();
			List conflicts = new Vector();
			if (logger.isDebugEnabled()) {
				logger.debug("Checking conflicts for object {" + object + "}");
			}
			findConflicts(copy, object, object, -1, conflicts, checkedObjects);
			if (logger.isDebugEnabled()) {
				logger.debug(sqlCounter);
			}

			// save the conflicts
			for (Iterator iterator = conflicts.iterator(); iterator.hasNext();) {
				Conflict conflict = (Conflict) iterator.next();
				addImportConflict(copy, bundleImportObjectId, conflict.getConflictingObject(), conflict.getReason(), conflict.isRecoverable(), null);
			}
			checkedObjects.clear();
			conflicts.clear();
			if (logger.isDebugEnabled()) {
				logger.debug("Checking (local) conflicts for object {" + localObject + "}");
			}
			findConflicts(copy, localObject, localObject, getLastImportDate(copy, globalId), conflicts, checkedObjects);
			if (logger.isDebugEnabled()) {
				logger.debug(sqlCounter);
			}

			// save the conflicts from the local object
			for (Iterator iterator = conflicts.iterator(); iterator.hasNext();) {
				Conflict conflict = (Conflict) iterator.next();

				addImportConflict(copy, bundleImportObjectId, conflict.getConflictingObject(), conflict.getReason(), conflict.isRecoverable(), null);
			}

			// check the object if it is modified
			MainObjectData lastImportAnalysis = getLastImportAnalysis(copy, globalId);

			// To determine if an object structure's main object is modified or not,
			// it is checked here if the number of objects and the maximum value of udate
			// in the object structure has changed since the last import.
			if (importedMainObjectAnalysis != null && importedMainObjectAnalysis.equals(lastImportAnalysis)) {
				markObjectModified(object, false);
			}

			// check references for deleted objects (conflicts must be found here)
			if (object instanceof DeletedDBObject) {
				if (logger.isDebugEnabled()) {
					logger.debug("Checking references of object {" + object + "}, which will be removed.");
				}
				List foreignReferences = table.getAllForeignReferences();
				for (Iterator iterator = foreignReferences.iterator(); iterator.hasNext();) {
					Reference ref = (Reference) iterator.next();
					ReferenceDescriptor descriptor = ref.getReferenceDescriptor(conn);

					// Only check for foreign references to main tables!
					if (isMainTable(descriptor.getSourceTable())) {
						if (logger.isDebugEnabled()) {
							logger.debug("Getting references from {" + descriptor + "}");
						}

						List referencingObjects = getReferencingObjects(copy, localObject, descriptor, allObjects, true);

						for (Iterator referencingIterator = referencingObjects.iterator(); referencingIterator.hasNext();) {
							DBObject refLocalObject = (DBObject) referencingIterator.next();
							GlobalId globalRefId = getGlobalId(copy, refLocalObject.getSourceTable(), refLocalObject.getId(), null, false);

							// is there already an entry for the referencing object in the bundle import object
							// and is the referencing object deleted, too?
							if (globalRefId != null) {
								try {
									st = conn.prepareStatement(
											"SELECT id FROM bundleimportobject WHERE globalprefix = ? AND globalid = ? AND bundleimport_id = ? AND action = ?");
									st.setObject(1, globalRefId.getGlobalPrefix());
									st.setObject(2, globalRefId.getGlobalId());
									st.setInt(3, bundleImportId);
									st.setString(4, "deleted");
									res = st.executeQuery();
									if (res.next()) {
										if (logger.isDebugEnabled()) {
											logger.debug("Referencing object {" + refLocalObject + "} will be removed itself, so no conflict");
										}
										continue;
									}
								} catch (SQLException e) {
									throw new StructureCopyException("Error while checking conflicts for removed object {" + object + "}");
								} finally {
									DB.close(res);
									DB.close(st);
								}
							}
							if (logger.isDebugEnabled()) {
								logger.debug("Adding referencing object {" + refLocalObject + "} as conflict for deleted object {" + object + "}");
							}
							addImportConflict(copy, bundleImportObjectId, refLocalObject, "referenced", true, null);
						}
						if (logger.isDebugEnabled()) {
							logger.debug(sqlCounter);
						}
					}
				}

				// Delete all conflicts of type "referenced", which have this object as reason object
				try {
					st = conn.prepareStatement("DELETE FROM bundleimportconflict WHERE reason_obj_type = ? AND reason_obj_id = ? AND reason = ?");
					st.setInt(1, ObjectTransformer.getInt(table.getProperty("ttype"), 0));
					st.setObject(2, localId);
					st.setString(3, "referenced");
					st.executeUpdate();
				} catch (SQLException e) {
					throw new StructureCopyException("Error while checking conflicts for removed object {" + object + "}");
				} finally {
					DB.close(st);
				}

			}
		} else if (localId == null && object instanceof ExcludedObject) {
			// Excluded Objects which do not exist locally get a conflict, if excluded objects are checked for the table
			if (checkExcludedObjects(object.getSourceTable())) {
				addImportConflict(copy, bundleImportObjectId, object, "existance", false, ((ExcludedObject) object).getName());
			}
		} else if (localId == null && !(object instanceof DeletedDBObject)) {
			// object does not exist in this system, check whether the user may create it
			int checkResult = checkCreatePermission(copy, object);
			switch (checkResult) {
			case PERMCHECK_NOPERM:
				addImportConflict(copy, bundleImportObjectId, object, "permission", false, null);
				return CONFLICT_COPY;
			case PERMCHECK_NOFOLDER:
				addImportConflict(copy, bundleImportObjectId, object, "folder", true, null);
				return CONFLICT_COPY;
			case PERMCHECK_OK:
				// page objects are checked for language variants
				if (isPageObject(object)) {
					Conflict languageVariantConflict = checkPageConflictWithLanguageVariant(copy, object);

					if (languageVariantConflict != null) {
						addImportConflict(copy, bundleImportObjectId, languageVariantConflict.getConflictingObject(), languageVariantConflict.getReason(),
								languageVariantConflict.isRecoverable(), null);
					}
				}
				break;
			}
		}

		// import the object (not in a dry run, excluded objects are never imported)
		if (!dryRun) {
			if (!(object instanceof ExcludedObject)) {
			if (table.isCrossTable()) {
				if (localId != null) {
					object.setNewId(localId);
					returnValue = 1;
				} else if (!(object instanceof DeletedDBObject)) {
					try {
						boolean allReferencesSet = true;
						if (table.isSetReferences()) {
							JAXBreferenceType[] ref = table.getReferences().getRef();

							for (int i = 0; i < ref.length && allReferencesSet; i++) {
								ReferenceDescriptor referenceDescriptor = ((Reference) ref[i]).getReferenceDescriptor(conn);
								DBObject reference = getReferencedObject(copy, object, referenceDescriptor, allObjects, true, true);

								if (reference != null) {
									if (logger.isDebugEnabled()) {
										logger.debug(
												"Following reference {" + referenceDescriptor.getLinkColumn() + "} for object {" + globalId + "} to {" + reference + "}");
									}
									currentImportedObject.getDataMap().put(referenceDescriptor.getLinkColumn(), reference.getId());
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Reference {" + referenceDescriptor.getLinkColumn() + "} for object {" + globalId
												+ "} is empty, skipping cross table object.");
									}
									allReferencesSet = false;
								}
							}
						}
						if (allReferencesSet) {
							MultiReferenceKey crossKey = currentImportedObject.insertCrossObject(copy, table);
							// update mappedglobal id to local id to keep cross table and mappedglobalid table synchronized
							object.setNewId(crossKey);
							if (crossKey.getReferences().length == 2) {
								// insert or update the entry in mappedglobalid table
								try {
									st = conn.prepareStatement("SELECT * FROM mappedglobalid WHERE globalprefix = ? AND globalid = ? AND tablename = ?",
											ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
									st.setObject(1, globalId.getGlobalPrefix());
									st.setObject(2, globalId.getGlobalId());
									st.setObject(3, table.getName());
									res = st.executeQuery();
									if (res.next()) {
										res.updateObject("localid", crossKey.getReferences()[0]);
										res.updateObject("localid2", crossKey.getReferences()[1]);
										res.updateRow();
									} else {
										res.moveToInsertRow();
										res.updateObject("globalprefix", globalId.getGlobalPrefix());
										res.updateObject("globalid", globalId.getGlobalId());
										res.updateObject("localid", crossKey.getReferences()[0]);
										res.updateObject("localid2", crossKey.getReferences()[1]);
										res.updateObject("tablename", table.getName());
										res.insertRow();
									}
								} finally {
									DB.close(res);
									DB.close(st);
								}
							}
						} else {
							object.setMetaProperty(SKIPPED, Boolean.TRUE);
						}
					} catch (StructureCopyException e) {
						throw e;
					} catch (Exception e) {
						throw new StructureCopyException("Error while importing object {" + object + "} ", e);
					}

					// this object was imported new
					returnValue = 0;
				}
			} else {
				// get the conflict behaviour
				int conflictBehaviour = getMainObjectConflictBehaviour(copy, object);

				if (localId != null && object instanceof DeletedDBObject) {
					// the object was removed from the bundle, so it is deleted locally,
					// unless the main parent has a conflict and the conflict behaviour is not "overwrite"
					if (conflictBehaviour == CONFLICT_OVERWRITE || !isMainParentInConflict(copy, object)) {
						Map tempObjects = new HashMap();
						deleteLocalObjectIfNotImported(copy, localObject, tempObjects);
						returnValue = CONFLICT_OVERWRITE;
						handleObjectAfterImport(copy, object, bundleImportObjectId, CONFLICT_OVERWRITE, false, -1);
					}
				} else if (localId != null) {
					// update the object instead of creating it, depending on the conflict behaviour
					if (conflictBehaviour == CONFLICT_COPY || conflictBehaviour == CONFLICT_IGNORE || conflictBehaviour == CONFLICT_ABORT) {
						// check if a parent object has a conflict (we cannot apply this object if the parent has a conflict)
						if (isMainParentInConflict(copy, object)) {
							// the main parent has a conflict, so handle the object according to the conflict behaviour
							switch (conflictBehaviour) {
							case CONFLICT_IGNORE:
								returnValue = CONFLICT_COPY;
								object.setNewId(localId);
								object.setMetaProperty(SKIPPED, Boolean.TRUE);
								handleObjectAfterImport(copy, object, bundleImportObjectId, CONFLICT_COPY, false, -1);
								if (logger.isDebugEnabled()) {
									logger.debug("Ignored object {" + object.getOriginalId() + "} (object had a conflict)");
								}
								break;
							case CONFLICT_COPY:
								updateUserIds(table, currentImportedObject, userId, true, true, true, true);
								localId = new Integer(currentImportedObject.insertObject(copy, table));
								object.setNewId(localId);
								GlobalId newGlobalId = getGlobalId(copy, table, localId, globalPrefix);
								int copyId = 0;
								if (isMainObject(object)) {
									// As we explicitly don't want to insert the newGlobalId here,
									// we will issue a seperate insert for the "copied" action.
									try {
										st = conn.prepareStatement(
												"insert into bundleimportobject (bundleimport_id, udate, globalprefix, globalid, obj_type, action) values (?, ?, ?, ?, ?, ?)",
												Statement.RETURN_GENERATED_KEYS);
										st.setInt(1, bundleImportId);
										st.setInt(2, object.getUdate());
										st.setObject(3, newGlobalId.getGlobalPrefix());
										st.setObject(4, newGlobalId.getGlobalId());
										st.setObject(5, table.getProperty("ttype"));
										st.setString(6, "copied");
										st.executeUpdate();

										res = st.getGeneratedKeys();
										if (res.next()) {
											copyId = res.getInt(1);
										}
									} catch (SQLException e) {
										throw new StructureCopyException("Error while copying object {" + object.getOriginalId() + "}", e);
									} finally {
										DB.close(res);
										DB.close(st);
									}
								}
								handleObjectAfterImport(copy, object, bundleImportObjectId, 0, false, copyId);
								returnValue = 0;
								if (logger.isDebugEnabled()) {
									logger.debug("Copied object {" + object.getOriginalId() + "} onto {" + localId + "} (object had a conflict)");
								}
								break;
							case CONFLICT_ABORT:
								throw new StructureCopyInterruptedException("Aborting import which was started by a user who cannot resolve conflicts.");
							}
						} else {
							updateUserIds(table, currentImportedObject, userId, true, true, true, true);
							// do not import if object was not marked "modified".
							if (isObjectMarkedModified(copy, object)) {
								currentImportedObject.updateObject(copy, table, localId);
								returnValue = 1;
							} else {
								returnValue = CONFLICT_COPY;
							}
							object.setNewId(localId);
							if (isMainObject(object)) {
								// delete local objects that are not imported
								Map tempAllObjects = new HashMap();

								deleteLocalObjectIfNotImported(copy, localObject, tempAllObjects);
							}
							handleObjectAfterImport(copy, object, bundleImportObjectId, returnValue, false, -1);
							if (logger.isDebugEnabled()) {
								if (returnValue == 1) {
									logger.debug("Imported object {" + object.getOriginalId() + "} over existing {" + localId + "}");
								} else if (returnValue == CONFLICT_COPY) {
									logger.debug("Did not overwrite existing {" + localId + "} with unmodified object {" + object.getOriginalId() + "}");
								}
							}
						}
					} else {
						// overwrite the existing object
						updateUserIds(table, currentImportedObject, userId, true, true, true, true);
						currentImportedObject.updateObject(copy, table, localId);
						returnValue = 1;
						object.setNewId(localId);
						if (isMainObject(object)) {
							// delete local objects that are not imported
							Map tempAllObjects = new HashMap();

							deleteLocalObjectIfNotImported(copy, localObject, tempAllObjects);
						}
						handleObjectAfterImport(copy, object, bundleImportObjectId, 1, false, -1);
						if (logger.isDebugEnabled()) {
							logger.debug("Imported object {" + object.getOriginalId() + "} over existing {" + localId + "}");
						}
					}
				} else if (!(object instanceof DeletedDBObject)) {
					// object does not exist yet, import it

					// check if a parent object has a conflict (we cannot apply this object if the parent has a conflict)
					if (conflictBehaviour == CONFLICT_IGNORE && isMainParentInConflict(copy, object)) {
						// in Ignore-Behaviour we cannot import the object since the parent has a conflict
						returnValue = CONFLICT_COPY;
						object.setMetaProperty(SKIPPED, Boolean.TRUE);
						handleObjectAfterImport(copy, object, bundleImportObjectId, CONFLICT_COPY, false, -1);
						if (logger.isDebugEnabled()) {
							logger.debug("Ignored object {" + object.getOriginalId() + "} (object had a conflict)");
						}
					} else {
						updateUserIds(table, currentImportedObject, userId, true, true, true, true);

						Integer importedObjectId = new Integer(currentImportedObject.insertObject(copy, table));

						// update Import-Tables
						object.setNewId(importedObjectId);
						handleObjectAfterImport(copy, object, bundleImportObjectId, 0, true, -1);
						returnValue = 0;
						if (logger.isDebugEnabled()) {
							logger.debug("Imported object {" + object.getOriginalId() + "} onto {" + importedObjectId + "}");
						}
					}
				}
			}
		}
		}
		if (copyWorkPhase != null) {
			if (table.isCrossTable()) {
				copyWorkPhase.doneWork(2);
			} else {
				copyWorkPhase.doneWork();
			}
		}
		checkInterrupted();
		RuntimeProfiler.endMark("ImportExport.ImportController.copyObject");
		return returnValue;
	}

	/**
	 * Analyzes the given object recursively. Upon entering the method the DBObject "object" has to have a valid table property.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to analyze
	 * @return MainObjectData
	 * @throws StructureCopyException
	 */
	protected MainObjectData analyzeObject(StructureCopy copy, DBObject object) throws StructureCopyException {
		// First check if we have analyzed this object before
		Object storedAnalysis = object.getMetaProperty(OBJECT_ANALYSIS);
		if (storedAnalysis instanceof MainObjectData) {
			return (MainObjectData) storedAnalysis;
		}

		// Else, we analyze the object recursively
		MainObjectData mainObjectData = new MainObjectData();

		// Begin recursive analysis
		analyzeObject(copy, object, mainObjectData);

		// Now set the analysis's meta property for chaching
		object.setMetaProperty(OBJECT_ANALYSIS, mainObjectData);

		return mainObjectData;
	}

	/**
	 * Actual Implementation of the analysis of the object
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object
	 * @param mainObjectData
	 *            MainObjectData
	 * @throws StructureCopyException
	 */
	protected void analyzeObject(StructureCopy copy, DBObject object, MainObjectData mainObjectData) throws StructureCopyException {
		if (object == null) {
			return;
		}
		mainObjectData.addUdateSample(object.getUdate());
		mainObjectData.incNumObjects();

		// get table
		Table table = object.getSourceTable();

		// follow references till there are no objects left
		if (table.isSetReferences()) {
			JAXBreferenceType[] ref = table.getReferences().getRef();

			for (int i = 0; i < ref.length; i++) {
				Reference reference = (Reference) ref[i];
				ReferenceDescriptor referenceDescriptor = reference.getReferenceDescriptor(copy.getConnection());

				if (isReferencePathToMainObject(copy, referenceDescriptor, object, false)) {
					DBObject refObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);

					if (refObject != null) {
						// Recursive analysis
						analyzeObject(copy, refObject, mainObjectData);
					}
				}
			}
		}

		// get all objects from foreign references
		List foreignReferences = table.getDeepCopyForeignReferences();
		for (Iterator iterator = foreignReferences.iterator(); iterator.hasNext();) {
			Reference reference = (Reference) iterator.next();
			ReferenceDescriptor descriptor = reference.getReferenceDescriptor(copy.getConnection());

			if (isReferencePathToMainObject(copy, descriptor, object, true)) {
				List referencingObjects = getReferencingObjects(copy, object, descriptor, allObjects, false);

				if (referencingObjects != null) {
					for (Iterator iterator2 = referencingObjects.iterator(); iterator2.hasNext();) {
						DBObject refObject = (DBObject) iterator2.next();

						// Recursive analysis
						analyzeObject(copy, refObject, mainObjectData);
					}
				}
			}
		}
	}

	/**
	 * Marks the object as either modified or not.
	 * 
	 * @param object
	 *            main object of the object structure to be marked
	 * @param modified
	 *            flag
	 */
	protected void markObjectModified(DBObject object, boolean modified) {
		if (modified) {
			object.setMetaProperty(OBJECT_UNMODIFIED, null);
		} else {
			object.setMetaProperty(OBJECT_UNMODIFIED, Boolean.TRUE);
		}
	}

	/**
	 * Checks if the object is marked as modified or not.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check
	 * @return true if modified, false if not
	 * @throws StructureCopyException
	 */
	protected boolean isObjectMarkedModified(StructureCopy copy, DBObject object) throws StructureCopyException {
		// If the object is a main object itself, then this is easy:
		if (isMainObject(object)) {
			return !ObjectTransformer.getBoolean(object.getMetaProperty(OBJECT_UNMODIFIED), false);
		}

		// Other objects (e.g. content) are checked via their main parents
		return isMainParentMarkedModified(copy, object);
	}

	/**
	 * Checks if the corresponding main object of the imported object is marked modified.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check
	 * @return true for modified objects, false for unmodified objects
	 * @throws StructureCopyException
	 */
	protected boolean isMainParentMarkedModified(StructureCopy copy, DBObject object) throws StructureCopyException {
		List mainParentObjects = findMainParentObjects(copy, object, allObjects);
		boolean markedModified = false;

		// Objects without main parents are considered modified
		if (mainParentObjects.isEmpty()) {
			return true;
		}
		// As soon as we find a parent that is modified, we can stop
		for (Iterator iterator = mainParentObjects.iterator(); !markedModified && iterator.hasNext();) {
			DBObject mainParent = (DBObject) iterator.next();

			// If the main parent was not analyzed yet, assume that it was modified
			if (mainParent.getMetaProperty(OBJECT_ANALYSIS) == null) {
				logger.warn("main object {" + mainParent + "} of {" + object + "} not yet analyzed, will assume that is was modified!");
				return true;
			}

			markedModified |= isObjectMarkedModified(copy, mainParent);
		}
		return markedModified;
	}

	/**
	 * Checks if an object was imported (i.e. it will not be deleted in the target system) or not.
	 * 
	 * @param table
	 *            object's table
	 * @param globalId
	 *            object's globalId
	 * @return true if the object was imported, false of not
	 */
	protected boolean isImported(Table table, GlobalId globalId) {
		if (globalId == null) {
			return false;
		}
		ObjectKey key = ObjectKey.getObjectKey(table, globalId);

		return allObjects.containsKey(key);
	}

	/**
	 * Delete local objects in the tree, that are not imported.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param localObject
	 *            local object that has to be deleted if not imported
	 * @param allObjects
	 *            map with all imported and deleted DBObjects
	 * @throws StructureCopyException
	 */
	protected void deleteLocalObjectIfNotImported(StructureCopy copy, DBObject localObject, Map allObjects) throws StructureCopyException {
		if (localObject == null) {
			return;
		}

		// First we try to delete the objects that are referenced by this object
		deleteNotImportedSubObjects(copy, localObject, allObjects);

		// Now we delete the actual object
		Table table = localObject.getSourceTable();
		GlobalId globalId = getGlobalId(copy, table, localObject.getId(), globalPrefix, false);

		if (!isImported(table, globalId)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Deleting local object {" + localObject + "}, since it is not imported");
			}
			Connection conn = copy.getConnection();
			PreparedStatement st = null;

			try {
				StringBuffer sql = new StringBuffer();

				if ("part".equals(table.getName())) {
					// removing a part removes its value and value_nodeversion rows too
					sql.append("DELETE part, value, value_nodeversion FROM part LEFT JOIN value ON value.part_id = part.id LEFT JOIN value_nodeversion ON value_nodeversion.part_id = part.id WHERE part.");
				} else {
					sql.append("DELETE FROM ").append(table.getName()).append(" WHERE ");
				}
				if (table.isCrossTable()) {
					sql.append(StringUtils.merge(table.getCrossTableId(), " AND ", "", " = ?"));
				} else {
					sql.append(table.getIdcol()).append(" = ?");
				}
				st = conn.prepareStatement(sql.toString());

				if (table.isCrossTable()) {
					Object localId = localObject.getId();

					if (localId instanceof MultiReferenceKey) {
						MultiReferenceKey key = (MultiReferenceKey) localId;
						int paramCounter = 1;

						for (int i = 0; i < key.getReferences().length; i++) {
							st.setObject(paramCounter++, key.getReferences()[i]);
						}
					} else {
						throw new StructureCopyException("uuups");
					}
				} else {
					st.setObject(1, localObject.getId());
				}

				st.executeUpdate();
			} catch (StructureCopyException e) {
				throw e;
			} catch (SQLException e) {
				throw new StructureCopyException("Error while removing local object {" + localObject + "}", e);
			} finally {
				DB.close(st);
			}
		}
	}

	/**
	 * Traverses the whole object structure of the local object "localObject" and tries to delete all the maybe unimported objects.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param localObject
	 *            object to check for maybe unimported objects
	 * @param allObjects
	 *            all objects in a map (collects the already deleted objects)
	 * @throws StructureCopyException
	 */
	private void deleteNotImportedSubObjects(StructureCopy copy, DBObject localObject, Map allObjects) throws StructureCopyException {
		if (localObject == null) {
			return;
		}
		Table table = localObject.getSourceTable();
		Connection conn = copy.getConnection();

		// Delete not imported objects, which are referenced by this object
		if (table.isSetReferences()) {
			JAXBreferenceType[] ref = table.getReferences().getRef();

			for (int i = 0; i < ref.length; i++) {
				ReferenceDescriptor descriptor = ((Reference) ref[i]).getReferenceDescriptor(conn);

				// iff (references are referencing the main object)
				if (isReferencePathToMainObject(copy, descriptor, localObject, false)) {
					DBObject refObject = getReferencedObject(copy, localObject, descriptor, allObjects, true, true);
					deleteLocalObjectIfNotImported(copy, refObject, allObjects);
				}
			}
		}

		// Delete not imported objects, which reference this object
		List foreignReferences = table.getDeepCopyForeignReferences();
		for (Iterator iterator = foreignReferences.iterator(); iterator.hasNext();) {
			ReferenceDescriptor descriptor = ((Reference) iterator.next()).getReferenceDescriptor(conn);

			// iff (references are referencing the main object)
			if (isReferencePathToMainObject(copy, descriptor, localObject, true)) {
				List referencingObjects = getReferencingObjects(copy, localObject, descriptor, allObjects, true);

				for (Iterator iterator2 = referencingObjects.iterator(); iterator2.hasNext();) {
					DBObject refObject = (DBObject) iterator2.next();
					deleteLocalObjectIfNotImported(copy, refObject, allObjects);
				}
			}
		}
	}

	/**
	 * Checks if the main object of the imported object has a conflict. we cannot apply this object if the main parent is in conflict.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check for a conflict in the main object
	 * @return true if the object's parent main object is in conflict, false if not
	 * @throws StructureCopyException
	 */
	protected boolean isMainParentInConflict(StructureCopy copy, DBObject object) throws StructureCopyException {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking conflicts for object {" + object + "}");
		}
		boolean conflictFound = false;
		List mainParents = findMainParentObjects(copy, object, allObjects);

		for (Iterator iterator = mainParents.iterator(); iterator.hasNext() && !conflictFound;) {
			DBObject mainParentObject = (DBObject) iterator.next();

			conflictFound |= isInConflict(copy, mainParentObject);
			if (conflictFound) {
				if (logger.isDebugEnabled()) {
					if (mainParentObject == object) {
						logger.debug("object {" + object + "} is a main object and has a conflict");
					} else {
						logger.debug("main parent {" + mainParentObject + "} of {" + object + "} has a conflict");
					}
				}
			}
		}

		return conflictFound;
	}

	/**
	 * Set the action that was done while handling this object
	 * 
	 * @param object
	 *            object
	 * @param handledAction
	 *            action
	 */
	protected static void setHandledAction(DBObject object, int handledAction) {
		object.setMetaProperty("elbedor.handledaction", new Integer(handledAction));
	}

	/**
	 * Get the action that was done while handling this object
	 * 
	 * @param object
	 *            object
	 * @return handled action
	 * @throws StructureCopyException
	 */
	protected static int getHandledAction(DBObject object) throws StructureCopyException {
		return getHandledAction(object, true);
	}

	/**
	 * Get the action that was done while handling this object
	 * 
	 * @param object
	 *            object
	 * @param exceptionIfNotFound
	 *            flag to throw an exception if no handled action was set, else -1 will be returned
	 * @return handled action
	 * @throws StructureCopyException
	 */
	protected static int getHandledAction(DBObject object, boolean exceptionIfNotFound) throws StructureCopyException {
		int handledAction = ObjectTransformer.getInt(object.getMetaProperty("elbedor.handledaction"), -1);

		if (handledAction == -1 && exceptionIfNotFound) {
			throw new StructureCopyException("No handled action set for object {" + object + "}");
		}
		return handledAction;
	}

	/**
	 * Handle object after it was imported or ignored.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            import object (either a newly created one or an ignored one)
	 * @param importObjectId
	 *            The database id of the bundleImportObject
	 * @param handledAction
	 *            Action which was handled (0=import / 1=overwrite / 2=delete / 3=ignore)
	 * @param insertIntoMappedGlobalId
	 *            Parameter, which indicates if the object should be inserted into MappedGlobalId.
	 * @param copyId
	 * 			  ID of the copy created for this object. This will be <code>0</code> if no copy created.
	 * @throws StructureCopyException
	 */
	protected void handleObjectAfterImport(StructureCopy copy, DBObject object, int importObjectId, int handledAction, boolean insertIntoMappedGlobalId, int copyId)
			throws StructureCopyException {
		Table table = object.getSourceTable();
		Object importedObjectId = object.getId();
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		GlobalId globalId = (GlobalId) object.getOriginalId();

		if (copyId < 0) {
			copyId = 0;
		}

		try {
			// if the object is one of the main objects, then
			// register the action in the bundleimportobject table
			if (isMainObject(object)) {
				setHandledAction(object, handledAction);

				st = conn.prepareStatement("UPDATE bundleimportobject SET action = ?, copy_id = ? WHERE id = ?");
				String action = null;

				switch (handledAction) {
				case 0:
					action = insertIntoMappedGlobalId ? "created" : "ignored";
					break;
				case 1:
					action = "replaced";
					break;
				case 2:
					action = "deleted";
					removedObjects.add(object);
					break;
				case 3:
					action = "ignored";
					break;
				}
				st.setObject(1, action);
				st.setInt(2, copyId);
				st.setInt(3, importObjectId);
				st.executeUpdate();
				DB.close(st);

				// log the action in logcmd
				int cmdDescId = 0;

				switch (handledAction) {
				case 0:
					cmdDescId = 338;
					break;
				case 1:
					cmdDescId = 339;
					break;
				case 2:
					cmdDescId = 340;
					break;
				default:
					cmdDescId = 0;
					break;
				}
				int ttype = ObjectTransformer.getInt(table.getProperty("ttype"), 0);
				int objId = ObjectTransformer.getInt(object.getNewId(), 0);

				if (cmdDescId != 0 && ttype != 0 && objId != 0) {
					st = conn.prepareStatement("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, o_id2, info, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)");
					st.setInt(1, userId);
					st.setInt(2, cmdDescId);
					st.setInt(3, ttype);
					st.setInt(4, objId);
					st.setInt(5, 0);
					st.setString(6, "Import");
					st.setInt(7, (int) (System.currentTimeMillis() / 1000));
					st.executeUpdate();
					DB.close(st);
				}
			}

			// if the object is a binary file, then handle the file
			if (handledAction != CONFLICT_COPY && "contentfile".equals(table.getName())) {
				byte[] binData = (byte[]) currentImportedObject.getDataMap().get("binarydata");

				if (!dbFileContentInDB) {
					// store the file on the filesystem
					switch (handledAction) {
					case 0:
					case 1:
						writeDBFile(binData, importedObjectId, new File(copy.resolveProperties("${filepath}")));
						break;
					case 2:
						File binFile = new File(copy.resolveProperties("${filepath}"), importedObjectId + ".bin");

						if (binFile.exists() && !binFile.delete()) {
							throw new StructureCopyException("Error while deleting binfile {" + binFile.getAbsolutePath() + "}");
						}
						break;
					}
				} else {
					// store the binary data into contentfiledata table (depending on handledAction)
					switch (handledAction) {
					case 0:
						st = conn.prepareStatement("INSERT INTO contentfiledata (contentfile_id, binarycontent) VALUES (?, ?)");
						st.setObject(1, importedObjectId);
						st.setBytes(2, binData);
						break;
					case 1:
						st = conn.prepareStatement("UPDATE contentfiledata SET binarycontent = ? WHERE contentfile_id = ?");
						st.setBytes(1, binData);
						st.setObject(2, importedObjectId);
						break;
					case 2:
						st = conn.prepareStatement("DELETE FROM contentfiledata WHERE contentfile_id = ?");
						st.setObject(1, importedObjectId);
						break;
					}
					st.executeUpdate();
				}
			}

			// update the mapped global ids table
			if (insertIntoMappedGlobalId) {
				DB.close(res);
				DB.close(st);

				st = conn.prepareStatement("SELECT * From mappedglobalid WHERE globalprefix = ? AND globalid = ? AND tablename = ?",
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				st.setObject(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				st.setObject(3, table.getName());
				res = st.executeQuery();
				if (res.next()) {
					res.updateObject("localid", importedObjectId);
					res.updateRow();
				} else {
					res.moveToInsertRow();
					res.updateObject("globalprefix", globalId.getGlobalPrefix());
					res.updateObject("globalid", globalId.getGlobalId());
					res.updateObject("tablename", table.getName());
					res.updateObject("localid", importedObjectId);
					res.insertRow();
				}
			}

			// check for missing references
			if (handledAction == 0 && insertIntoMappedGlobalId) {
				// check if there are other objects, which reference to the object which just has been imported
				checkMissingReferences(copy, table, globalId, importedObjectId);
			}

			// set folder references in construct_node and template_folder database table
			if (handledAction == 2 && ObjectTransformer.getInt(table.getProperty("ttype"), -1) == ConstructCategory.TYPE) {
				// remove the permissions set on the removed construct category
				DB.close(st);
				st = conn.prepareStatement("DELETE FROM perm WHERE o_type = ? AND o_id = ?");
				st.setInt(1, ConstructCategory.TYPE);
				st.setObject(2, importedObjectId);
				st.executeUpdate();
			}
			if (handledAction == 0) {
				if ("construct".equals(table.getName()) && givenFolderId.intValue() != 0) {
					// insert the construct into the construct_node table (for the node of the given folder)
					try {
						st = conn.prepareStatement("INSERT INTO construct_node (construct_id, node_id) SELECT " + importedObjectId + ", node_id FROM folder WHERE id = ?");
						st.setObject(1, givenFolderId);
						st.executeUpdate();
					} finally {
						DB.close(st);
					}
				}

				if ("template".equals(table.getName()) && givenFolderId.intValue() != 0) {
					// insert the template into the template_folder table (for the given folder)
					try {
						st = conn.prepareStatement("INSERT INTO template_folder (template_id, folder_id) VALUES (?, ?)");
						st.setObject(1, importedObjectId);
						st.setObject(2, givenFolderId);
						st.executeUpdate();
					} finally {
						DB.close(st);
					}
				}
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while importing object {" + object.getOriginalId() + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Write bytes into a file and store it in the filesystem
	 * @param binData byte array of the binary data
	 * @param id id used for the filename
	 * @param path filesystem path for the file
	 * @throws StructureCopyException
	 */
	protected void writeDBFile(byte[] binData, Object id, File path) throws StructureCopyException {
		if (binData == null) {
			return;
		}
		try {
			FileOutputStream outFile = new FileOutputStream(new File(path, id + ".bin"));
			try {
				outFile.write(binData);
			} finally {
				outFile.close();
			}
		} catch (IOException e) {
			throw new StructureCopyException("Error while importing file {" + id + "}", e);
		}
	}

	public int copyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
		return doCopyObject(copy, object, firstRun);
	}

	protected Object getLocalId(StructureCopy copy, DBObject object) throws StructureCopyException {
		Object id = object.getId();

		if (id instanceof GlobalId) {
			return getLocalId(copy, object.getSourceTable(), (GlobalId) id);
		} else {
			return id;
		}
	}

	/**
	 * Find all conflicts of the local object "object" with the main object "mainObject"
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            local object to find conflicts
	 * @param mainObject
	 *            main object ("holding" tree)
	 * @param lastImportDate
	 *            Date of the last import of the object
	 * @param conflicts
	 *            List with the conflicting Conflict objects
	 * @param checkedObjects
	 *            List with the already checked objects for conflicts
	 * @return true iff there was a conflict object in the subtree (useful for recursive execution)
	 * @throws StructureCopyException
	 */
	protected boolean findConflicts(StructureCopy copy, DBObject object, DBObject mainObject, int lastImportDate, List conflicts, List checkedObjects)
			throws StructureCopyException {
		if (checkedObjects.contains(object)) {
			return false;
		}
		checkedObjects.add(object);

		// check object
		ImportConflictResult localConflict = hasLocalConflict(copy, object, mainObject, lastImportDate);

		if (localConflict.isConflict()) {
			if (isMainObject(object)) {
				// if the conflict was detected in the local main object, then add this object as conflict
				// and return false (local conflict, not found in subtree)
				conflicts.add(new Conflict(object, "modified", true));
				return false;
			} else {
				// if the conflict was detected in any local sub object, then
				// return conflict status
				return true;
			}
		}

		// get object's table
		Table table = object.getSourceTable();
		boolean subConflict = false;

		// First: follow references
		if (table.isSetReferences()) {
			JAXBreferenceType[] ref = table.getReferences().getRef();

			for (int i = 0; i < ref.length; i++) {
				Reference reference = (Reference) ref[i];
				ReferenceDescriptor referenceDescriptor = reference.getReferenceDescriptor(copy.getConnection());

				if (isReferencePathToMainObject(copy, referenceDescriptor, object, false)) {
					DBObject refObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);

					if (refObject != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Checking referenced subobject {" + refObject + "} for conflicts");
						}
						subConflict |= findConflicts(copy, refObject, mainObject, localConflict.getLastImportDate(), conflicts, checkedObjects);
					}
				}
			}
		}

		// get all objects from foreign references
		List foreignReferences = table.getDeepCopyForeignReferences();
		for (Iterator iterator = foreignReferences.iterator(); iterator.hasNext();) {
			Reference reference = (Reference) iterator.next();
			ReferenceDescriptor descriptor = reference.getReferenceDescriptor(copy.getConnection());

			// include this path only if the foreign object references the
			// main object by a "reference"-path
			if (isReferencePathToMainObject(copy, descriptor, object, true)) {
				List referencingObjects = getReferencingObjects(copy, object, descriptor, allObjects, false);

				if (referencingObjects != null) {
					Iterator iterator2 = referencingObjects.iterator();

					while (iterator2.hasNext()) {
						DBObject refObject = (DBObject) iterator2.next();

						if (logger.isDebugEnabled()) {
							logger.debug("Checking referencing subobject {" + refObject + "} for conflicts");
						}
						subConflict |= findConflicts(copy, refObject, mainObject, localConflict.getLastImportDate(), conflicts, checkedObjects);
					}
				}
			}
		}

		if (subConflict) {
			// if the conflict was detected in any subtree object,
			// then return conflict status in case it was a local subtree object
			if (isMainObject(object)) {
				// if it was the main object, add the Conflict object
				conflicts.add(new Conflict(object, "modifiedsub", true));
			} else {
				// if it was a subobject, return true, that there was a conflict in the subtree
				return true;
			}
		}

		// no conflict found: return false
		return false;
	}

	/**
	 * Check if the object is flagged as conflicting in the bundleimportprocess
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check
	 * @return true if the object has a conflict, false if not
	 * @throws StructureCopyException
	 */
	protected boolean isInConflict(StructureCopy copy, DBObject object) throws StructureCopyException {
		if (object == null) {
			return false;
		}

		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		GlobalId globalId = (GlobalId) object.getOriginalId();

		try {
			st = conn.prepareStatement(
					"select bundleimportconflict.id from bundleimportobject left join bundleimportconflict on bundleimportobject.id = bundleimportconflict.bundleimportobject_id where bundleimport_id = ? and globalprefix = ? and globalid = ? and bundleimportconflict.id is not null");
			st.setInt(1, bundleImportId);
			st.setObject(2, globalId.getGlobalPrefix());
			st.setObject(3, globalId.getGlobalId());
			res = st.executeQuery();

			return res.next();
		} catch (SQLException e) {
			throw new StructureCopyException("Error while importing object", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Check if the local (already existing) object has a conflict
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check
	 * @param lastMainImportDate
	 *            Specifies the date of the last import of the object. If no import was done before, then this will be <code>-1</code>.
	 * @return ImportConflictResult, which indicates if there is a conflict or not and the lastImportDate
	 * @throws StructureCopyException
	 */
	protected ImportConflictResult hasLocalObjectConflict(StructureCopy copy, DBObject object, int lastMainImportDate) throws StructureCopyException {
		// Cross Table Objects never have a conflict
		if (object.getSourceTable().isCrossTable()) {
			return new ImportConflictResult(false, lastMainImportDate);
		}

		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		Object localId = object.getOriginalId();
		int localDate = ObjectTransformer.getInt(object.getMetaProperty(UDATE_COLUMN), object.getUdate());

		// if the localDate is negative, then the local Date must be requested from udate table
		if (localDate < 0) {
			try {
				st = conn.prepareStatement("select udate from udate where o_id = ? and tablename = ?");
				st.setObject(1, localId);
				st.setString(2, object.getSourceTable().getName());
				res = st.executeQuery();
				if (res.next()) {
					localDate = res.getInt("udate");
					object.setMetaProperty(UDATE_COLUMN, new Integer(localDate));
				}
			} catch (SQLException e) {
				throw new StructureCopyException("Error while checking object {" + localId + "} for conflicts", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}

		// see if there is a conflict (local udate is after the last import date)
		if (localDate > lastMainImportDate) {
			return new ImportConflictResult(true, lastMainImportDate);
		}

		return new ImportConflictResult(false, lastMainImportDate);
	}

	/**
	 * Get the last import date for the imported object. If the object was not imported before, then this will return <code>-1</code>.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param globalId
	 *            globalId of the object
	 * @return int
	 * @throws StructureCopyException
	 */
	protected int getLastImportDate(StructureCopy copy, GlobalId globalId) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement(
					"select max(date) lastimportdate from bundleimportobject left join bundleimport on bundleimportobject.bundleimport_id = bundleimport.id where bundleimportobject.globalprefix = ? and bundleimportobject.globalid = ? and bundleimport_id != ? and bundleimportobject.action in (?, ?)");
			st.setObject(1, globalId.getGlobalPrefix());
			st.setObject(2, globalId.getGlobalId());
			st.setInt(3, bundleImportId);
			st.setObject(4, "created");
			st.setObject(5, "replaced");
			res = st.executeQuery();

			if (!res.next()) {
				return -1;
			}
			return res.getInt("lastimportdate");
		} catch (SQLException e) {
			throw new StructureCopyException("");
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Get the analysis that was performed during the last import of the object. If the object was not imported before, then this will return
	 * <code>null</code>.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param globalId
	 *            globalId of the object
	 * @return {@link MainObjectData}
	 * @throws StructureCopyException
	 */
	protected MainObjectData getLastImportAnalysis(StructureCopy copy, GlobalId globalId) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement(
					"select bundleimport_id, maxudate, numobjects from bundleimportobject left join bundleimport on bundleimportobject.bundleimport_id = bundleimport.id left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundlebuild.bundle_id = ? and bundleimportobject.globalprefix = ? and bundleimportobject.globalid = ? and bundleimport_id != ? and bundleimportobject.action in (?, ?) order by bundleimport.date desc limit 1");
			st.setInt(1, bundleId);
			st.setObject(2, globalId.getGlobalPrefix());
			st.setObject(3, globalId.getGlobalId());
			st.setInt(4, bundleImportId);
			st.setObject(5, "created");
			st.setObject(6, "replaced");
			res = st.executeQuery();

			if (!res.next()) {
				return null;
			}

			return new MainObjectData(res.getInt("maxudate"), res.getInt("numobjects"));

		} catch (SQLException e) {
			throw new StructureCopyException("Error while checking object '" + globalId + "' for modifications");
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Check if the already imported local object has a conflict
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check
	 * @param mainObject
	 * @param lastMainImportDate
	 *            Specifies the date of the last import of the object. If no import was done before, then this will be <code>-1</code>.
	 * @return ImportConflictResult, which indicates if there is a conflict or not and the lastImportDate
	 * @throws StructureCopyException
	 */
	protected ImportConflictResult hasImportedObjectLocalConflict(StructureCopy copy, DBObject object, DBObject mainObject, int lastMainImportDate)
			throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		GlobalId globalId = (GlobalId) object.getOriginalId();

		try {
			// Sub objects use the last import date of their main object
			int lastImportDate = -1;

			if (isMainObject(object)) {
				lastImportDate = getLastImportDate(copy, globalId);
				if (lastImportDate <= 0) {
					return new ImportConflictResult(false, -1);
				}
			} else {
				lastImportDate = lastMainImportDate;
			}

			int localUdate = ObjectTransformer.getInt(object.getMetaProperty(UDATE_COLUMN), -1);

			if (localUdate < 0) {
				st = conn.prepareStatement(
						"select udate, udate.o_id from mappedglobalid left join udate on mappedglobalid.localid = udate.o_id and mappedglobalid.tablename = udate.tablename where globalprefix = ? and globalid = ?");
				st.setObject(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				res = st.executeQuery();
				if (res.next()) {
					localUdate = res.getInt("udate");
					object.setMetaProperty(UDATE_COLUMN, new Integer(localUdate));
					int localId = res.getInt("o_id");
					if (localId > 0) {
						object.setNewId(new Integer(localId));
					}
				}
			}
			// if the localDate is -1, then the object has not existed in this system
			if (localUdate >= 0) {
				// see if there is a conflict (local udate is after the last import date)
				if (lastImportDate < localUdate) {
					if (logger.isDebugEnabled()) {
						logger.debug("Object {" + object + "} has a local conflict");
					}
					return new ImportConflictResult(true, lastImportDate);
				} else {
					return new ImportConflictResult(false, lastImportDate);
				}
			} else {
				return new ImportConflictResult(false, lastImportDate);
			}
		} catch (StructureCopyException e) {
			throw e;
		} catch (SQLException e) {
			throw new StructureCopyException("Error while checking object {" + globalId + "} for conflicts", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * check if the page conflicts with an existing page of the same contentset in the same language
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check for conflicts
	 * @return Conflict object to add to the database import table or null, if no conflict was found
	 * @throws StructureCopyException
	 */
	protected Conflict checkPageConflictWithLanguageVariant(StructureCopy copy, DBObject object) throws StructureCopyException {
		// get the contentset_id and contentgroup_id
		ReferenceDescriptor contentSetRef = object.getSourceTable().getReferenceDescriptor(copy, "contentset_id");

		if (contentSetRef == null) {
			throw new StructureCopyException("Error while checking language variant conflicts for {" + object + "}: could not find reference descriptor for contentset_id");
		}
		ReferenceDescriptor contentGroupRef = object.getSourceTable().getReferenceDescriptor(copy, "contentgroup_id");

		if (contentGroupRef == null) {
			throw new StructureCopyException("Error while checking language variant conflicts for {" + object + "}: could not find reference descriptor for contentgroup_id");
		}
		GlobalId contentSetGlobal = getAsGlobalId(object.getColValue(contentSetRef.getLinkColumn()));
		GlobalId contentGroupGlobal = getAsGlobalId(object.getColValue(contentGroupRef.getLinkColumn()));

		if (ObjectTransformer.isEmpty(contentSetGlobal) || ObjectTransformer.isEmpty(contentGroupGlobal)) {
			return null;
		}
		Object localContentSetId = getLocalId(copy, contentSetRef.getTargetTable(copy, object), contentSetGlobal);
		Object localContentGroupId = getLocalId(copy, contentGroupRef.getTargetTable(copy, object), contentGroupGlobal);

		if (localContentSetId == null || localContentGroupId == null) {
			return null;
		}

		// if a page with the same contentset and contentgroup exists, we have a conflict
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("SELECT id FROM page WHERE contentset_id = ? AND contentgroup_id = ?");
			st.setObject(1, localContentSetId);
			st.setObject(2, localContentGroupId);
			res = st.executeQuery();

			if (res.next()) {
				return new Conflict(new DBObject(object.getSourceTable(), res.getObject("id"), res, null, null, false), "languagevariant", true);
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while checking language variant conflicts for {" + object + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}

		return null;
	}

	/**
	 * Check if the object already exists and has a conflict
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            object to check
	 * @param mainObject
	 * @param lastMainImportDate
	 *            Specifies the date of the last import of the object. If no import was done before, then this will be <code>-1</code>.
	 * @return ImportConflictResult, which indicates if there is a conflict or not and the lastImportDate
	 * @throws StructureCopyException
	 */
	protected ImportConflictResult hasLocalConflict(StructureCopy copy, DBObject object, DBObject mainObject, int lastMainImportDate)
			throws StructureCopyException {
		if (object.getOriginalId() instanceof GlobalId) {
			// this object was previously imported
			return hasImportedObjectLocalConflict(copy, object, mainObject, lastMainImportDate);
		} else {
			// this object was never imported before but already existed in this system
			return hasLocalObjectConflict(copy, object, lastMainImportDate);
		}
	}

	/**
	 * Add a conflict entry into the import table.
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param bundleImportObjectId
	 *            ID in the bundleimportobject
	 * @param conflictReasonObject
	 *            conflicting object
	 * @param conflictReason
	 *            Reason of the conflict
	 * @param recoverable
	 *            if the conflict can be resolved or not
	 * @param name
	 *            name of the object as stored by the source system (may be null)
	 * @return the (new) id of the bundleimportconflicts entry
	 * @throws StructureCopyException
	 */
	protected int addImportConflict(StructureCopy copy, int bundleImportObjectId, DBObject conflictReasonObject, String conflictReason, boolean recoverable,
			String name) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			// check if the conflict reason object has already reported a conflict
			st = conn.prepareStatement("select id from bundleimportconflict where bundleimportobject_id = ? and reason_obj_type = ? and reason_obj_id = ?");
			st.setInt(1, bundleImportObjectId);
			st.setString(2, conflictReasonObject.getSourceTable().getProperty("ttype"));
			st.setObject(3, getLocalId(copy, conflictReasonObject));
			res = st.executeQuery();

			if (res.next()) {
				return res.getInt("id");
			}
			DB.close(res);
			DB.close(st);

			// no conflict has been found before, so add a new one
			st = conn.prepareStatement(
					"insert into bundleimportconflict (bundleimportobject_id, reason_obj_type, reason_obj_id, reason, recoverable, name, conflict_behaviour) values (?, ?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			st.setInt(1, bundleImportObjectId);
			st.setString(2, conflictReasonObject.getSourceTable().getProperty("ttype"));
			st.setObject(3, getLocalId(copy, conflictReasonObject));
			st.setString(4, conflictReason);
			st.setBoolean(5, recoverable);
			st.setString(6, name);

			if ("languagevariant".equals(conflictReason)) {
				st.setInt(7, CONFLICT_IGNORE);
			} else {
				st.setNull(7, Types.INTEGER);
			}
			st.executeUpdate();
			res = st.getGeneratedKeys();
			if (res.next()) {
				return res.getInt(1);
			} else {
				throw new StructureCopyException("Error while handling import conflicts, could not insert into table bundleimportconflicts");
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while storing import conflict", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	public void finishCopy(StructureCopy copy) throws StructureCopyException {
		if (!dryRun) {
			if (logger.isInfoEnabled()) {
				logger.info("Start checking uniqueness and generating page versions");
			}

			if (namingWorkPhase != null) {
				namingWorkPhase.addWork(allObjects.size());
				namingWorkPhase.begin();
			}
			for (Iterator i = allObjects.values().iterator(); i.hasNext();) {
				DBObject obj = (DBObject) i.next();

				if (obj instanceof ExcludedObject) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not checking uniqueness for " + obj + " (object was excluded)");
					}
					if (namingWorkPhase != null) {
						namingWorkPhase.doneWork();
					}
					continue;
				}

				if (!(obj.getOriginalId() instanceof GlobalId)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not checking uniqueness for " + obj + " (object was not contained in exportfile)");
					}
					if (namingWorkPhase != null) {
						namingWorkPhase.doneWork();
					}
					continue;
				}

				if (obj.getId() == obj.getOriginalId()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not checking uniqueness for " + obj + " (object was not imported)");
					}
					if (namingWorkPhase != null) {
						namingWorkPhase.doneWork();
					}
					continue;
				}

				// get the table this object belongs to
				Table table = obj.getSourceTable();

				// Checking and fixing uniqueness in names
				long start = System.currentTimeMillis();

				for (int j = 0; j < 30; j++) {
					String uniquecolumn = table.getProperty("unique" + j + "column");
					String uniquesql = table.getProperty("unique" + j + "sql");
					String uniqueregex = table.getProperty("unique" + j + "regex");
					String uniquemaxlength = table.getProperty("unique" + j + "maxlength");

					if (uniquecolumn != null && uniquesql != null) {
						assureUniqueness(copy, obj, table, uniquecolumn, uniquesql, uniqueregex, uniquemaxlength);
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Checked naming uniqueness for {" + obj + "} in " + (System.currentTimeMillis() - start) + " ms");
				}

				// create versions for pages being newly imported or modified
				if (isPageObject(obj)) {
					start = System.currentTimeMillis();

					int handledAction = getHandledAction(obj, false);

					if (handledAction == 0 || handledAction == 1) {
						createPageVersion(copy, obj);
					}

					if (logger.isDebugEnabled()) {
						logger.debug("Created page version for {" + obj + "} in " + (System.currentTimeMillis() - start) + " ms");
					}
				}

				if (namingWorkPhase != null) {
					namingWorkPhase.doneWork();
				}
			}

			// objects where imported
			objectsImported = true;

			if (logger.isInfoEnabled()) {
				logger.info("Finished checking uniqueness and generating page versions");
			}
			if (namingWorkPhase != null) {
				namingWorkPhase.done();
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("Finished import");
		}
		setImportStatus(copy, 0, !dryRun);

		// disable the sqlCounter
		Logger sqlLogger = Logger.getLogger("jdbc.sqlonly");

		sqlLogger.setLevel(Level.ERROR);
		sqlLogger.removeAppender(sqlCounter);
		logger.info(sqlCounter.toString());
		sqlCounter.reset();
	}

	/**
	 * Create a page version for the given page object
	 * @param copy
	 * @param object imported page object
	 * @throws StructureCopyException
	 */
	protected void createPageVersion(StructureCopy copy, DBObject object) throws StructureCopyException {
		PreparedStatement st = null;
		ResultSet res = null;
		Connection conn = copy.getConnection();
		Long pageId = ObjectTransformer.getLong(object.getNewId(), null);

		try {
			TableVersion pageVersion = new TableVersion(false);
			TableVersion contenttagVersion = new TableVersion(false);
			TableVersion valueVersion = new TableVersion(false);
			TableVersion dsVersion = new TableVersion(false);
			TableVersion dsObjVersion = new TableVersion(false);

			pageVersion.setHandle(copy.getDbHandle());
			pageVersion.setTable("page");
			pageVersion.setWherePart("elbedor_main.id = ?");

			contenttagVersion.setHandle(copy.getDbHandle());
			contenttagVersion.setTable("contenttag");
			contenttagVersion.setJoin("content", "id", "content_id");
			contenttagVersion.setWherePart("content.id = ?");

			valueVersion.setHandle(copy.getDbHandle());
			valueVersion.setTable("value");
			valueVersion.setJoin("contenttag", "id", "contenttag_id");
			valueVersion.setWherePart("contenttag.content_id = ?");

			dsVersion.setHandle(copy.getDbHandle());
			dsVersion.setTable("ds");
			dsVersion.setJoin("contenttag", "id", "contenttag_id");
			dsVersion.setWherePart("contenttag.content_id = ?");

			dsObjVersion.setHandle(copy.getDbHandle());
			dsObjVersion.setTable("ds_obj");
			dsObjVersion.setJoin("contenttag", "id", "contenttag_id");
			dsObjVersion.setWherePart("contenttag.content_id = ?");

			int versionTimestamp = (int) (System.currentTimeMillis() / 1000);
			String user = userId + "";

			// for all involved versions request whether these have to be saved in the corresponding version tables
			Long contentId = null;

			st = conn.prepareStatement("SELECT content_id FROM page WHERE id = ?");
			st.setLong(1, pageId);
			res = st.executeQuery();
			if (res.next()) {
				contentId = new Long(res.getLong("content_id"));
			}
			if (contentId != null) {
				boolean versionCreated = false;

				versionCreated = pageVersion.createVersion(pageId, versionTimestamp, user) || versionCreated;
				versionCreated = contenttagVersion.createVersion(contentId, versionTimestamp, user) || versionCreated;
				versionCreated = valueVersion.createVersion(contentId, versionTimestamp, user) || versionCreated;
				versionCreated = dsVersion.createVersion(contentId, versionTimestamp, user) || versionCreated;
				versionCreated = dsObjVersion.createVersion(contentId, versionTimestamp, user) || versionCreated;
				if (versionCreated) {
					// create an entry in the nodeversion table
					DB.close(res);
					DB.close(st);
					st = conn.prepareStatement("INSERT INTO nodeversion (timestamp,user_id,o_type,o_id) VALUES (?,?,?,?)");
					st.setInt(1, versionTimestamp);
					st.setInt(2, userId);
					st.setInt(3, Page.TYPE_PAGE);
					st.setObject(4, pageId);
					st.executeUpdate();
				}
			}
		} catch (NodeException e) {
			throw new StructureCopyException("Error while creating version for page {" + pageId + "}", e);
		} catch (SQLException e) {
			throw new StructureCopyException("Error while creating version for page {" + pageId + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Make sure that the value of the given column of the object is unique, by renaming the object if necessary
	 *
	 * @param copy StructureCopy
	 * @param obj object to check
	 * @param table table of the object
	 * @param uniquecolumn column which must be unique
	 * @param uniquesql sql statement selecting the conflicting entries (id column(s) and name)
	 * @param uniquenessregex regex to split the name into start, counter and end
	 * @param uniquemaxlength maximum length of the name
	 * @return true if a conflict was found and fixed
	 * @throws StructureCopyException
	 */
	private boolean assureUniqueness(StructureCopy copy, DBObject obj, Table table, String uniquecolumn, String uniquesql, String uniquenessregex,
					String uniquemaxlength) throws StructureCopyException {
		if (uniquecolumn != null && uniquesql != null) {
			int maxlength = ObjectTransformer.getInt(uniquemaxlength, 254);

			finishCopyLogger.debug("Making sure name is unique in table {" + table.getId() + " {" + uniquecolumn + "} - for object {" + obj.getId() + "}");

			Connection conn = copy.getConnection();
			PreparedStatement stmt = null;
			PreparedStatement stmt2 = null;
			ResultSet res = null;

			try {
				try {
					table = obj.getSourceTable();
					stmt = conn.prepareStatement(uniquesql);
					if (table.isCrossTable()) {
						MultiReferenceKey key = (MultiReferenceKey) obj.getId();
						Object[] refs = key.getReferences();

						for (int i = 0; i < refs.length; i++) {
							stmt.setObject(i + 1, refs[i]);
						}
					} else {
						stmt.setObject(1, obj.getId());
					}

					res = stmt.executeQuery();

					boolean foundandfixed = false;

					// loop through the existing entries
					while (!foundandfixed && res.next()) {
						Object conflictId;
						int posi = 1;
						if (table.isCrossTable()) {
							// handle the special case of cross tables. since there is no general
							// "id" column, we have to read all columns marked as cross table id
							String[] idcols = obj.getSourceTable().getCrossTableId();
							Object[] references = new Object[idcols.length];

							for (; posi <= idcols.length; ) {
								references[posi - 1] = res.getObject(posi++);
							}
							conflictId = new MultiReferenceKey(references);
						} else {
							// not a cross table, so just use the id from the resultSet
							conflictId = res.getObject(posi++);
						}
						finishCopyLogger.debug("Found {" + conflictId + "} vs. our object {" + obj.getId() + "}");

						// conflictid is not ourselfs
						if (!conflictId.equals(obj.getId())) {
							// the name is the column after the id column(s)
							String namevalue = res.getString(posi++);

							// if the namevalue is empty, then we dont need to fix anything
							if (ObjectTransformer.isEmpty(namevalue)) {
								finishCopyLogger.debug("   name value is empty - doing nothing.");
								continue;
							}

							// the regex splits the name into the groups (namestart)(counter)(end)
							if (ObjectTransformer.isEmpty(uniquenessregex)) {
								uniquenessregex = "^(.*?)([0-9]+)?()$";
							}

							finishCopyLogger.info(
									"  Found naming conflict {" + conflictId + "} vs. {" + obj.getId() + "} - in table {" + table.getId() + "} making it unique .. {" + namevalue + "} with regex {"
											+ uniquenessregex + "}");

							Pattern pattern = Pattern.compile(uniquenessregex);
							Matcher matcher = pattern.matcher(namevalue);

							if (!matcher.find()) {
								// no match
								finishCopyLogger.error("Unable to match namevalue {" + namevalue + "} to regex {" + uniquenessregex + "}");
								continue;
							}
							String prefix = matcher.group(1);
							String count = matcher.group(2);
							String postfix = matcher.group(3);

							int c = ObjectTransformer.getInt(count, 0) + 1;

							String newfilename = null;

							while (newfilename == null) {
								newfilename = prefix + c + postfix;
								if (newfilename.length() > maxlength) {
									if (prefix.length() > 1) {
										prefix = prefix.substring(0, prefix.length() - 1);
									} else {
										postfix = postfix.substring(0, postfix.length() - 1);
									}
									newfilename = null;
								}
							}
							finishCopyLogger.info("  Renaming {" + namevalue + "} to {" + newfilename + "}");
							StringBuffer buf = new StringBuffer("UPDATE ").append(table.getName()).append(" SET ")
									.append(uniquecolumn).append(" = ? WHERE ");
							List vals = new ArrayList();

							buf.append(table.generateWhereStatement(obj, vals));
							stmt2 = conn.prepareStatement(buf.toString());
							stmt2.setObject(1, newfilename);

							int stmti = 2;

							for (Iterator i = vals.iterator(); i.hasNext();) {
								stmt2.setObject(stmti++, i.next());
							}
							int r = stmt2.executeUpdate();

							DB.close(stmt2);
							finishCopyLogger.debug("  updated {" + r + "} entries with the new name.");
							foundandfixed = true;

							// call recursive to ensure that the new name doesnt exist either
							assureUniqueness(copy, obj, table, uniquecolumn, uniquesql, uniquenessregex, uniquemaxlength);
						}
					}
					return foundandfixed;
				} catch (SQLException e) {
					throw new StructureCopyException(e);
				}
			} finally {
				DB.close(stmt);
				DB.close(stmt2);
				DB.close(res);
			}
		}
		return false;
	}

	/**
	 * Update the bundleimport's statuscode
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param statusCode
	 *            new status code (0=ok / 2=failed / 3=interrupted)
	 * @param setDate
	 *            true, if the date should be set, otherwise the date will not be modified
	 * @throws StructureCopyException
	 */
	protected void setImportStatus(StructureCopy copy, int statusCode, boolean setDate) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;

		try {
			st = conn.prepareStatement(
					"UPDATE bundlebuild LEFT JOIN bundleimport ON bundlebuild.id = bundleimport.bundlebuild_id SET statuscode = ?" + (setDate ? ", bundleimport.date = unix_timestamp()" : "")
							+ " WHERE bundleimport.id = ?");
			st.setInt(1, statusCode);
			st.setInt(2, bundleImportId);
			st.executeUpdate();
		} catch (SQLException e) {
			throw new StructureCopyException("Error while finishing import", e);
		} finally {
			DB.close(st);
		}
	}

	public void getObjectStructure(StructureCopy copy, Map allObjects, Map mainObjects) throws StructureCopyException {
		RuntimeProfiler.beginMark("ImportExport.ImportController.getObjectStructure");
		this.allObjects = allObjects;
		if (objectStructureWorkPhase != null) {
			objectStructureWorkPhase.begin();
			logBeginOfWorkphase(objectStructureWorkPhase);
		}

		if (logger.isInfoEnabled()) {
			logger.info("Start getting object structure");
		}

		// Read the objects
		XMLReader xmlReader = null;

		try {
			xmlReader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities in the import files
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e1) {
			throw new StructureCopyException("Error while parsing import files", e1);
		}
		for (Iterator iterator = objectFileReaders.entrySet().iterator(); iterator.hasNext();) {
			checkInterrupted();

			Map.Entry entry = (Map.Entry) iterator.next();
			Table table = (Table) entry.getKey();
			Reader reader = (Reader) entry.getValue();
			ObjectFileParser parser;

			try {
				parser = new ObjectFileParser(copy, table, allObjects);
				xmlReader.setContentHandler(parser);
				xmlReader.setErrorHandler(parser);
				xmlReader.parse(new InputSource(reader));
			} catch (Exception e) {
				throw new StructureCopyException("Error while parsing objects from file {" + table.getId() + "_objects.xml" + "}", e);
			}
		}
		if (objectStructureWorkPhase != null) {
			objectStructureWorkPhase.done();
			logEndOfWorkphase(objectStructureWorkPhase);
		}

		// all objects that have been read from the import files are main objects
		mainObjects.putAll(allObjects);
		numberOfHandledObjects = allObjects.size();

		if (logger.isInfoEnabled()) {
			logger.info("Finished getting object structure (total of " + numberOfHandledObjects + " objects)");
		}
		RuntimeProfiler.endMark("ImportExport.ImportController.getObjectStructure");
	}

	public List getObjects(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map allObjects, String referenceName,
			DBObject referencedObject) throws StructureCopyException {
		if (referencedObject != null && !(referencedObject.getOriginalId() instanceof GlobalId)) {
			return ObjectHelper.getObjectsFromNodeDB(copy, table, fromClause, restriction, params, allObjects, referenceName, referencedObject);
		}
		return Collections.EMPTY_LIST;
	}

	public void handleErrors(StructureCopy copy, Exception e) throws StructureCopyException {
		Logger.getLogger("jdbc.sqlonly").removeAppender(sqlCounter);
		if (e instanceof StructureCopyInterruptedException) {
			setImportStatus(copy, 3, false);
		} else {
			setImportStatus(copy, 2, false);
		}
	}

	public void handleUnsatisfiedLink(StructureCopy copy, DBObject object, ReferenceDescriptor reference, Table table, Object id)
			throws StructureCopyException {
		// Do nothing here
	}

	public void startCopy(StructureCopy copy) throws StructureCopyException {
		// Initialize the sql counter
		Logger sqlLogger = Logger.getLogger("jdbc.sqlonly");

		sqlLogger.setAdditivity(false);
		sqlCounter.reset();
		sqlLogger.addAppender(sqlCounter);

		sqlLogger.setLevel(Level.INFO);
		try {
			Connection myconn = copy.getConnection();
			PreparedStatement stmt = myconn.prepareStatement("SET @isimport = true");

			try {
				stmt.execute();
			} finally {
				DB.close(stmt);
			}

			// Read some properties
			dryRun = ObjectTransformer.getBoolean(copy.resolveProperties("${dryrun}"), dryRun);
			bundleImportId = ObjectTransformer.getInt(copy.resolveProperties("${import}"), -1);
			String conflict = ObjectTransformer.getString(copy.resolveProperties("${conflictBehavior}"), "ignore");

			if ("ignore".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_IGNORE;
			} else if ("overwrite".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_OVERWRITE;
			} else if ("copy".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_COPY;
			} else if ("abort".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_ABORT;
			} else {
				conflict = "ignore";
			}

			if (!dryRun) {
				try {
					initConflictBehaviourMap(myconn);
				} catch (Exception e1) {
					throw new StructureCopyException("errror while initializing conflict behaviour map", e1);
				}
			}

			// initialize the permission handler
			userId = ObjectTransformer.getInt(copy.resolveProperties("${userid}"), 0);
			groupId = ObjectTransformer.getInt(copy.resolveProperties("${groupid}"), -1);

			permHandler = new PermHandler();
			long start = System.currentTimeMillis();

			if (groupId > 0) {
				permHandler.initForGroup(myconn, groupId);
				if (logger.isDebugEnabled()) {
					logger.debug(
							"Initialized the permission handler for group '" + groupId + "' in " + (System.currentTimeMillis() - start) + " ms");
				}
			} else {
				permHandler.initForUser(myconn, userId);
				if (logger.isDebugEnabled()) {
					logger.debug("Initialized the permission handler for user '" + userId + "' in " + (System.currentTimeMillis() - start) + " ms");
				}
			}

			globalPrefix = ObjectTransformer.getString(copy.resolveProperties("${globalPrefix}"), "");

			if (rootWorkPhase != null) {
				if (!dryRun) {
					namingWorkPhase = rootWorkPhase.createSubPhase(NAMING_PHASE, "Checking naming uniqueness");
					namingWorkPhase.setWeight(2);
					permissionWorkPhase = rootWorkPhase.createSubPhase(PERMISSION_PHASE, "Fixing Permissions");
				}
				rootWorkPhase.init();
				rootWorkPhase.begin();
				logBeginOfWorkphase(rootWorkPhase);
			}

			if (logger.isInfoEnabled()) {
				logger.info("Start import with conflict behaviour " + conflict + (dryRun ? " (dryrun)" : ""));
			}

			// Unzip the necessary files
			if (logger.isInfoEnabled()) {
				logger.info("Start unzipping import files");
			}
			unzipFiles(getOutputPath(copy), getZipFileName(copy), getWorkPath(copy), unzipWorkPhase);
			if (logger.isInfoEnabled()) {
				logger.info("Finished unzipping import files");
			}

			// Read the bundlebuild (without resolving external entities)
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			bundleBuild = documentBuilder.parse(new File(getWorkPath(copy), "bundlebuild.xml"));
			dbFileContentInDB = ObjectTransformer.getBoolean(copy.resolveProperties("${dbFileContentInDB}"), false);

			// collect the number of files, for the progress bar
			int importedObjects = 0;

			NodeList builds = bundleBuild.getElementsByTagName("build");
			if (builds.getLength() > 0) {
				Element build = (Element) builds.item(0);
				NodeList elementsByTagName = build.getElementsByTagName("count");

				if (elementsByTagName.getLength() > 0) {
					importedObjects = ObjectTransformer.getInt(elementsByTagName.item(0).getFirstChild().getNodeValue(), importedObjects);
				}
			} else {
				throw new StructureCopyException("Error while importing: Did not find a bundle information in the import file");
			}
			if (objectStructureWorkPhase != null) {
				objectStructureWorkPhase.addWork(importedObjects);
			}

			// look for table entries in the bundlebuild.xml
			NodeList tables = bundleBuild.getElementsByTagName("table");
			int tablesLength = tables.getLength();

			for (int i = 0; i < tablesLength; i++) {
				if (tables.item(i) instanceof Element) {
					Element tableNode = (Element) tables.item(i);
					NodeList childNodes = tableNode.getChildNodes();
					String tableName = null;

					for (int j = 0; j < childNodes.getLength(); j++) {
						if ("name".equals(childNodes.item(j).getNodeName())) {
							tableName = getNodeValue(childNodes.item(j)).trim();
							break;
						}
					}
					if (tableName == null) {
						throw new StructureCopyException("Found a table entry without a name");
					}
					Table table = copy.getTables().getTable(tableName);

					if (table == null) {
						throw new StructureCopyException("Could not find table {" + tableName + "} in the configuration");
					}
					Reader fileReader = new InputStreamReader(new FileInputStream(new File(getWorkPath(copy), tableName + "_objects.xml")), "UTF-8");

					objectFileReaders.put(table, fileReader);
				}
			}

			// init the containedobjects file reader
			containedObjectsFileReader = new InputStreamReader(new FileInputStream(new File(getWorkPath(copy), "containedobjects.xml")), "UTF-8");

			// init the serializedjava.bin file reader
			binaryFile = new ObjectInputStream(new FileInputStream(new File(getWorkPath(copy), "serializedjava.bin")));
			binaryFile.setObjectInputFilter(BINARY_FILE_FILTER);

			Connection conn = copy.getConnection();
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				// find the id of the bundle
				st = conn.prepareStatement(
						"select bundle_id, bundlebuild.id bundlebuild_id from bundleimport left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundleimport.id = ?");
				st.setInt(1, bundleImportId);
				res = st.executeQuery();

				if (!res.next()) {
					throw new StructureCopyException("Error while starting import: could not find bundleimport information");
				}
				bundleId = res.getInt("bundle_id");
				bundleBuildId = res.getInt("bundlebuild_id");
			} finally {
				DB.close(res);
				DB.close(st);
			}

			// check the target folder object
			try {
				st = conn.prepareStatement(
						"SELECT node_id, folder.id folder_id, node.folder_id nodefolder_id FROM folder JOIN node ON node.id = folder.node_id WHERE folder.id = ?");
				st.setInt(1, ObjectTransformer.getInt(copy.resolveProperties("${folder}"), -1));
				res = st.executeQuery();
				if (res.next()) {
					givenNodeId = new Integer(res.getInt("node_id"));
					givenFolderId = new Integer(res.getInt("folder_id"));
					givenNodeFolderId = new Integer(res.getInt("nodefolder_id"));
				} else {
					givenFolderId = new Integer(0);
					givenNodeId = new Integer(0);
					givenNodeFolderId = new Integer(0);
				}
			} finally {
				DB.close(res);
				DB.close(st);
			}

			// if the target folder was set, remove all conflicts of type "folder", which might have occurred before
			if (givenFolderId.intValue() > 0) {
				// delete all folder conflicts of the bundleimport
				try {
					st = conn.prepareStatement(
							"delete from bundleimportconflict where bundleimportobject_id in (select id from bundleimportobject where bundleimport_id = ?) and reason = ?");
					st.setInt(1, bundleImportId);
					st.setString(2, "folder");
					st.executeUpdate();
				} finally {
					DB.close(st);
				}
			}

			// delete all conflicts if the import is a dryrun
			try {
				if (dryRun) {
					st = conn.prepareStatement(
							"delete from bundleimportconflict where bundleimportobject_id in (select id from bundleimportobject where bundleimport_id = ?)");
					st.setInt(1, bundleImportId);
					st.executeUpdate();
				} else {
					// check, if all conflicts are recoverable
					st = conn.prepareStatement(
							"select count(*) c from bundleimportconflict left join bundleimportobject on bundleimportconflict.bundleimportobject_id = bundleimportobject.id where bundleimportobject.bundleimport_id = ? and bundleimportconflict.recoverable = 0");
					st.setInt(1, bundleImportId);
					res = st.executeQuery();
					if (res.next() && res.getInt("c") > 0) {
						throw new StructureCopyException("Error while starting import: unrecoverable import conflicts exist, import cannot be started");
					}
				}
			} finally {
				DB.close(res);
				DB.close(st);
			}
		} catch (StructureCopyException e) {
			throw e;
		} catch (Exception e) {
			throw new StructureCopyException("Error while starting import", e);
		}
	}

	public void updateObjectLinks(StructureCopy copy, DBObject object) throws StructureCopyException {
		// Cross table objects do not have to be updated
		if (object.getSourceTable().isCrossTable()) {
			return;
		}

		// skipped objects were not imported, so their references must not be updated.
		if (ObjectTransformer.getBoolean(object.getMetaProperty(SKIPPED), false)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Do not update references for object {" + object.getOriginalId() + "}, object was not imported.");
			}
			return;
		}

		if (!dryRun) {
			if (object.getId() instanceof GlobalId) {
				throw new StructureCopyException("Cannot update object links for object " + object + ": object is not yet imported");
			}

			Connection conn = copy.getConnection();
			StringBuffer sql = new StringBuffer();
			Table table = object.getSourceTable();

			// build the update statement
			sql.append("UPDATE ").append(table.getName()).append(" SET ");

			if (table.isSetReferences()) {
				// update the references
				boolean refFound = false;
				List refIds = new Vector();
				JAXBreferenceType[] ref = table.getReferences().getRef();

				for (int i = 0; i < ref.length; i++) {
					ReferenceDescriptor referenceDescriptor = ((Reference) ref[i]).getReferenceDescriptor(conn);
					DBObject referencedObject = object.getReference(referenceDescriptor.getLinkColumn());

					if (referencedObject != null && !(referencedObject.getId() instanceof GlobalId)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Updating reference {" + referenceDescriptor.getLinkColumn() + "} for object {" + object + "} to object {" + referencedObject + "}");
						}
						if (refFound) {
							sql.append(", ");
						} else {
							refFound = true;
						}
						sql.append(referenceDescriptor.getLinkColumn()).append(" = ?");
						refIds.add(referencedObject.getId());
					} else if (referencedObject == null && referenceDescriptor.isObjectLinked(copy, object)) {
						// object is linked to the referenced table, but has no reference
						// to an imported object

						if (refFound) {
							sql.append(", ");
						} else {
							refFound = true;
						}

						sql.append(referenceDescriptor.getLinkColumn()).append(" = ?");
						Object colValue = object.getColValue(referenceDescriptor.getLinkColumn());

						if (colValue instanceof ObjectKey) {
							referencedObject = (DBObject) allObjects.get(colValue);
						}
						if (referencedObject != null) {
							// imported object references another object (which was collected),
							// but this object itself was not imported yet
							if (referencedObject.getId() instanceof GlobalId) {
								addMissingReference(copy, object, referenceDescriptor);
								// set dummy id
								refIds.add(new Integer(0));
							} else {
								refIds.add(referencedObject.getId());
							}
						} else {
							// try to find the local object by its global id
							GlobalId refGlobalId = getAsGlobalId(object.getColValue(referenceDescriptor.getLinkColumn()));
							Table targetTable = referenceDescriptor.getTargetTable(copy, object);
							Object refLocalId = getLocalId(copy, targetTable, refGlobalId);

							if (ObjectTransformer.getInt(refLocalId, 0) > 0) {
								refIds.add(refLocalId);
							} else if ("folder".equals(targetTable.getName())
									&& ("folder".equals(table.getName()) || "page".equals(table.getName()) || "contentfile".equals(table.getName()) || "template".equals(table.getName()))) {
								refIds.add(givenFolderId);
							} else if ("node".equals(targetTable.getName()) && ("folder".equals(table.getName()) || "construct_node".equals(table.getName()))) {
								refIds.add(givenNodeId);
							} else {
								// imported object references another object, which does
								// not exist in the collection by now
								addMissingReference(copy, object, referenceDescriptor);

								// set column temporarily to 0
								refIds.add(new Integer(0));
							}
						}
					}
				}

				// update the object only if we found references to update
				sql.append(" WHERE " + table.getIdcol() + " = ?");
				if (refFound) {
					PreparedStatement st = null;

					try {
						// prepare the statement
						st = conn.prepareStatement(sql.toString());

						int paramCounter = 1;

						// Add the references (order of ids is as the order of set columns)
						for (Iterator i = refIds.iterator(); i.hasNext();) {
							Object refId = i.next();

							st.setObject(paramCounter++, refId);
						}

						// add the object id
						st.setObject(paramCounter++, object.getId());

						// execute the update statement
						st.executeUpdate();
					} catch (SQLException e) {
						throw new StructureCopyException("Error while updating references of imported object {" + object + "}", e);
					} finally {
						DB.close(st);
					}
				}
			}
		}
		if (copyWorkPhase != null) {
			copyWorkPhase.doneWork();
		}
		checkInterrupted();
	}

	/**
	 * Check if currently imported object is referenced by other objects, which are already imported. (If yes, then fix these references).
	 * @param copy StructureCopy
	 * @param table Table
	 * @param globalId globalId of the object
	 * @param importedObjectId local id of the object
	 * @throws StructureCopyException
	 */
	protected void checkMissingReferences(StructureCopy copy, Table table, GlobalId globalId, Object importedObjectId) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		PreparedStatement st1 = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement(
					"SELECT id, source_tablename, source_id, reference_name FROM missingreference WHERE target_globalprefix = ? AND target_globalid = ?",
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			st.setObject(1, globalId.getGlobalPrefix());
			st.setObject(2, globalId.getGlobalId());
			res = st.executeQuery();
			while (res.next()) {
				String tableName = res.getString(2);
				int sourceId = res.getInt(3);
				String refName = res.getString(4);

				// fix the reference (set the imported object id in the referencing object)
				st1 = conn.prepareStatement("UPDATE " + tableName + " SET " + refName + " = ? WHERE id = ?");
				st1.setObject(1, importedObjectId);
				st1.setInt(2, sourceId);
				st1.executeUpdate();

				DB.close(st1);
				res.deleteRow();
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while checking missing references for object {" + globalId + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
			DB.close(st1);
		}
	}

	/**
	 * Add a reference to an object, which does not yet exist in the target system (and will maybe be imported in the current import)
	 * @param copy StructureCopy
	 * @param sourceObject object, which references another object
	 * @param referenceDescriptor descriptor of the reference
	 * @throws StructureCopyException
	 */
	protected void addMissingReference(StructureCopy copy, DBObject sourceObject, ReferenceDescriptor referenceDescriptor) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		Object localId = sourceObject.getId();
		String referenceColumn = referenceDescriptor.getLinkColumn();
		Object refId = sourceObject.getColValue(referenceColumn);

		if (!(refId instanceof ObjectKey)) {
			throw new StructureCopyException("Error while adding missing reference {" + referenceColumn + "} for object {" + sourceObject
					+ "}: reference should contain a global id but was {" + refId + "}");
		}
		GlobalId globalRefId = getAsGlobalId(((ObjectKey) refId).getId());

		try {
			st = conn.prepareStatement(
					"SELECT id FROM missingreference WHERE source_tablename = ? AND source_id = ? AND reference_name = ?");
			st.setObject(1, sourceObject.getSourceTable().getName());
			st.setObject(2, localId);
			st.setObject(3, referenceColumn);
			res = st.executeQuery();

			if (res.next()) {
				// update reference
				int missingRefId = res.getInt("id");

				DB.close(res);
				DB.close(st);
				st = conn.prepareStatement("UPDATE missingreference SET target_globalprefix = ?, target_globalid = ? WHERE id = ?");
				st.setObject(1, globalRefId.getGlobalPrefix());
				st.setObject(2, globalRefId.getGlobalId());
				st.setInt(3, missingRefId);
				st.executeUpdate();
			} else {
				// insert missing reference
				DB.close(res);
				DB.close(st);
				st = conn.prepareStatement(
						"INSERT INTO missingreference (source_tablename, source_id, reference_name, target_globalprefix, target_globalid) VALUES (?, ?, ?, ?, ?)");
				st.setObject(1, sourceObject.getSourceTable().getName());
				st.setObject(2, localId);
				st.setObject(3, referenceColumn);
				st.setObject(4, globalRefId.getGlobalPrefix());
				st.setObject(5, globalRefId.getGlobalId());
				st.executeUpdate();
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while adding missing reference {" + referenceColumn + "} for object {" + sourceObject + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * SAX Parser to parse the object files
	 */
	public class ObjectFileParser extends DefaultHandler {

		/**
		 * Status: no globalid found
		 */
		protected final static int STATUS_NONE = 0;

		/**
		 * Status: object found
		 */
		protected final static int STATUS_OBJECT = 1;

		/**
		 * Status: global id found
		 */
		protected final static int STATUS_GLOBALID = 2;

		/**
		 * Status: udate found
		 */
		protected final static int STATUS_UDATE = 3;

		/**
		 * Parsing status
		 */
		protected int parseStatus = STATUS_NONE;

		/**
		 * Currently parsed object
		 */
		protected DBObject currentObject = null;

		/**
		 * Currently parsed global id
		 */
		protected StringBuffer currentGlobalId = new StringBuffer();

		/**
		 * Currently parsed udate
		 */
		protected StringBuffer currentUdate = new StringBuffer();

		/**
		 * Map containing all main objects
		 */
		protected Map allObjects;

		/**
		 * The current table (given from outside)
		 */
		protected Table table;

		/**
		 * Argument StructureCopy
		 */
		protected StructureCopy copy;

		/**
		 * Create new instance
		 * 
		 * @param copy
		 *            StructureCopy
		 * @param table
		 *            current table
		 * @param allObjects
		 *            map to store the found objects to
		 */
		public ObjectFileParser(StructureCopy copy, Table table, Map allObjects) {
			this.copy = copy;
			this.table = table;
			this.allObjects = allObjects;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			if ("globalid".equals(localName)) {
				parseStatus = STATUS_GLOBALID;
			} else if ("udate".equals(localName)) {
				parseStatus = STATUS_UDATE;
			} else if ("reference".equals(localName)) {
				try {
					if (currentObject != null) {
						// get the reference descriptor
						ReferenceDescriptor referenceDescriptor = table.getReferenceDescriptor(copy, attributes.getValue("name"));

						if (referenceDescriptor == null) {
							throw new SAXException(
									"Error while parsing object reference, no descriptor found for reference {" + attributes.getValue("name") + "}");
						}

						// add the reference to the object
						Table targetTable = copy.getTables().getTable(attributes.getValue("table"));
						referenceDescriptor.updateReference(currentObject, targetTable, ObjectTransformer.getInteger(attributes.getValue("ttype"), null),
								ObjectKey.getObjectKey(targetTable, new GlobalId(attributes.getValue("globalid"))));
					}
				} catch (StructureCopyException e) {
					throw new SAXException("Error while parsing object reference", e);
				}
				parseStatus = STATUS_OBJECT;
			} else if ("objects".equals(localName)) {
				parseStatus = STATUS_NONE;
			} else if ("object".equals(localName)) {
				if (ObjectTransformer.getBoolean(attributes.getValue("excluded"), false)) {
					currentObject = new ExcludedObject(table, attributes.getValue("name"));
				} else {
					currentObject = new DBObject(table, attributes.getValue("name"));
				}
				parseStatus = STATUS_OBJECT;
			} else {
				parseStatus = STATUS_OBJECT;
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if ("globalid".equals(localName)) {
				if (currentObject != null) {
					currentObject.setOriginalId(new GlobalId(currentGlobalId.toString().trim()));
				}
				currentGlobalId.delete(0, currentGlobalId.length());
				parseStatus = STATUS_OBJECT;
			} else if ("udate".equals(localName)) {
				if (currentObject != null) {
					currentObject.setUdate(ObjectTransformer.getInt(currentUdate.toString(), 0));
				}
				currentUdate.delete(0, currentUdate.length());
				parseStatus = STATUS_OBJECT;
			} else if ("object".equals(localName)) {
				if (currentObject != null) {
					ObjectKey key = ObjectKey.getObjectKey(table, currentObject.getOriginalId());
					if (objectStructureWorkPhase != null) {
						objectStructureWorkPhase.doneWork();
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Found object {" + currentObject + "} in table {" + table.getName() + "}");
					}
					allObjects.put(key, currentObject);
				}
				currentObject = null;
				parseStatus = STATUS_NONE;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (parseStatus == STATUS_GLOBALID) {
				currentGlobalId.append(ch, start, length);
			} else if (parseStatus == STATUS_UDATE) {
				currentUdate.append(ch, start, length);
			}
		}
	}

	/**
	 * SAX Parser to parse the containedobjects file
	 */
	public class ContainedObjectsFileParser extends DefaultHandler {

		/**
		 * Map for all contained objects
		 */
		protected Map containedObjects;

		/**
		 * Map for all objects
		 */
		protected Map allObjects;

		/**
		 * Current StructureCopy
		 */
		protected StructureCopy copy;

		/**
		 * Current table
		 */
		protected StringBuffer table = new StringBuffer();

		/**
		 * Current globalId
		 */
		protected StringBuffer globalId = new StringBuffer();

		/**
		 * Parsing status: None
		 */
		protected final static int STATUS_NONE = 0;

		/**
		 * Parsing status: Object
		 */
		protected final static int STATUS_OBJECT = 1;

		/**
		 * Parsing status: table
		 */
		protected final static int STATUS_TABLE = 2;

		/**
		 * Parsing status: globalid
		 */
		protected final static int STATUS_GLOBALID = 3;

		/**
		 * current status
		 */
		protected int parseStatus = STATUS_NONE;

		/**
		 * Create a new instance
		 * 
		 * @param copy
		 *            StructureCopy
		 * @param containedObjects
		 *            map of the contained objects
		 * @param allObjects
		 *            map of all objects
		 */
		public ContainedObjectsFileParser(StructureCopy copy, Map containedObjects, Map allObjects) {
			this.copy = copy;
			this.containedObjects = containedObjects;
			this.allObjects = allObjects;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			if ("object".equals(localName)) {
				parseStatus = STATUS_OBJECT;
			} else if ("table".equals(localName)) {
				parseStatus = STATUS_TABLE;
			} else if ("globalid".equals(localName)) {
				parseStatus = STATUS_GLOBALID;
			} else {
				parseStatus = STATUS_NONE;
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if ("object".equals(localName)) {
				// add the object to our collection
				parseStatus = STATUS_NONE;

				String table = this.table.toString().trim();
				GlobalId globalId = new GlobalId(this.globalId.toString().trim());
				ObjectKey key = ObjectKey.getObjectKey(copy.getTables().getTable(table), globalId);
				DBObject object = (DBObject) allObjects.get(key);

				if (object == null) {
					throw new SAXException("Found object {" + table + "/" + globalId + "} in containedobjects which was not exported!");
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Found containedobject {" + object + "}");
				}
				containedObjects.put(key, object);
				this.table.delete(0, this.table.length());
				this.globalId.delete(0, this.globalId.length());
			} else if ("table".equals(localName)) {
				parseStatus = STATUS_OBJECT;
			} else if ("globalid".equals(localName)) {
				parseStatus = STATUS_OBJECT;
			} else {
				parseStatus = STATUS_NONE;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (parseStatus == STATUS_TABLE) {
				table.append(ch, start, length);
			} else if (parseStatus == STATUS_GLOBALID) {
				globalId.append(ch, start, length);
			}
		}
	}

	/**
	 * Struct for the result of the check for conflicts. It contains the flag if there is a conflict, and the lastimportdate
	 */
	public class ImportConflictResult {
		/**
		 * Flag to show if there is a conflict (true) or not (false)
		 */
		protected boolean conflict;

		/**
		 * Date of the last import of the object
		 */
		protected int lastImportDate;

		/**
		 * Create instance
		 * 
		 * @param conflict
		 *            flag to show if there is a conflict or not
		 * @param lastImportDate
		 *            last import date (<code>-1</code> if object was not imported yet)
		 */
		public ImportConflictResult(boolean conflict, int lastImportDate) {
			this.conflict = conflict;
			this.lastImportDate = lastImportDate;
		}

		/**
		 * Get the last import date
		 * 
		 * @return last import date
		 */
		public int getLastImportDate() {
			return lastImportDate;
		}

		/**
		 * Get the flag if there is a conflict
		 * 
		 * @return true iff there is a conflict, otherwise false
		 */
		public boolean isConflict() {
			return conflict;
		}
	}

	public DBObject getObjectByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject, boolean checkForExclusions)
			throws StructureCopyException {
		if (!(id instanceof GlobalId)) {
			return ObjectHelper.getObjectFromNodeDBByID(copy, table, id, referenceName, referencingObject, checkForExclusions);
		} else {
			return null;
		}
	}

	/**
	 * Unzips the import file into the working directory
	 * 
	 * @param outPath
	 *            outputpath where the zip file is stored
	 * @param zipFileName
	 *            name of the zip file
	 * @param workPath
	 *            working directory for all temporary files
	 * @param workPhase
	 *            optional workphase (may be null)
	 * @throws IOException
	 * @throws StructureCopyInterruptedException
	 *             if processing was interrupted
	 */
	public static void unzipFiles(String outPath, String zipFileName, String workPath, IWorkPhase workPhase) throws IOException, StructureCopyInterruptedException {
		RuntimeProfiler.beginMark("ImportExport.ImportController.unzip");
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(new File(outPath, zipFileName)));
		ZipEntry entry = null;
		int read = -1;
		byte[] buffer = new byte[4096];

		if (workPhase != null) {
			int countEntries = 0;

			while (zipIn.getNextEntry() != null) {
				countEntries++;
			}
			zipIn.close();
			zipIn = new ZipInputStream(new FileInputStream(new File(outPath, zipFileName)));
			workPhase.addWork(countEntries);
			workPhase.begin();
		}
		try {
			while ((entry = zipIn.getNextEntry()) != null) {
				checkInterrupted();

				File outFile = new File(workPath, entry.getName());

				if (!outFile.getCanonicalPath().startsWith(new File(workPath).getCanonicalPath() + File.separator)) {
					throw new IOException("Entry {" + entry.getName() + "} lies outside of the work directory");
				}
				FileOutputStream fileOut = new FileOutputStream(outFile);

				try {
					while ((read = zipIn.read(buffer)) >= 0) {
						fileOut.write(buffer, 0, read);
					}
				} finally {
					fileOut.close();
					if (workPhase != null) {
						workPhase.doneWork();
					}
				}
			}
		} finally {
			zipIn.close();
			if (workPhase != null) {
				workPhase.done();
			}
		}
		RuntimeProfiler.endMark("ImportExport.ImportController.unzip");
	}

	/**
	 * Get the zip filename from the bundlebuild in the database table
	 * 
	 * @param copy
	 *            StructureCopy
	 * @return the zip filename
	 * @throws StructureCopyException
	 */
	protected String getZipFileName(StructureCopy copy) throws StructureCopyException {
		if (importFileName == null) {
			Connection conn = copy.getConnection();
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				st = conn.prepareStatement("select filename from bundleimport left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundleimport.id = ?");
				st.setInt(1, bundleImportId);
				res = st.executeQuery();

				if (!res.next()) {
					throw new StructureCopyException("Error while starting import: could not find import information in the database");
				}
				importFileName = res.getString("filename");
				if (StringUtils.isEmpty(importFileName)) {
					throw new StructureCopyException("Error while starting import: filename is empty");
				}
			} catch (SQLException e) {
				throw new StructureCopyException("Error while starting import", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}
		return importFileName;
	}

	@Override
	protected String getCopyObjectsWorkPhaseName() {
		return COPYOBJECTS_WORKPHASE_LABEL;
	}

	@Override
	protected String getGetObjectStructureWorkPhaseName() {
		return GETOBJECTSTRUCTURE_WORKPHASE_LABEL;
	}

	/**
	 * Copy the objects in the currently prepared object structure
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param objectStructure
	 *            map with the object structure
	 * @throws StructureCopyException
	 */
	@Override
	public void copyObjectStructure(StructureCopy copy, Map objectStructure) throws StructureCopyException {
		List handledObjects = new Vector();
		boolean foundCrossTableObject = false;
		Connection conn = copy.getConnection();
		ReferenceDescriptor dicUserReferenceDescriptor;
		dicUserReferenceDescriptor = copy
				.getTables()
				.getTable("dicuser")
				.getReferenceDescriptor(copy, "output_id");
		copy.getTables()
				.getTable("dicuser")
				.getReferenceDescriptor(copy, "name_id");

		ReferenceDescriptor objpropObjtagReferenceDescriptor = copy.getTables().getTable("objprop").getReferenceDescriptor(copy, "objtag_id");

		if (dicUserReferenceDescriptor == null) {
			throw new StructureCopyException("Unable to retrieve ReferenceDescriptor output_id for dicuser Table");
		}
		try {
			List searchDicEntries = new Vector();
			List searchDicEntriesData = new Vector();
			Map bundleImportObjectConflicts = new HashMap();

			// read the objects until the end of the file is reached
			for (; true;) {
				checkInterrupted();

				Object object = binaryFile.readUnshared();

				if (object instanceof ExportObject) {
					currentImportedObject = (ExportObject) object;

					// take care of the table
					Table table = copy.getTables().getTable(currentImportedObject.getTableName());

					if (table == null) {
						throw new StructureCopyException(
								"Error while importing object {" + currentImportedObject.getGlobalId() + "}: could not find table {" + currentImportedObject.getTableName() + "}");
					}

					// save the data of the object to the db
					DBObject dbObject = (DBObject) objectStructure.get(ObjectKey.getObjectKey(table, currentImportedObject.getGlobalId()));

					if (dbObject == null) {
						throw new StructureCopyException(
								"Error while importing object {" + currentImportedObject.getGlobalId() + "}: could not find reference information, bundle build is inconsistent!");
					}

					// update object links of the handled objects when the first cross table object is found
					if (!foundCrossTableObject && table.isCrossTable()) {
						foundCrossTableObject = true;
						doUpdateObjectLinks(copy, handledObjects);
					}
					table.copyObject(copy, conn, dbObject, !table.isCrossTable());

					// now, if the table supports names, set the name of the imported object as name of the bundle import conflict
					if (isMainObject(dbObject) || "objtagdef".equals(currentImportedObject.getTableName())) {
						String nameCol = table.getProperty("namecolumn");
						String nameReference = table.getProperty("namereference");

						if (null != nameCol) {
							String name = (String) currentImportedObject.getDataMap().get(nameCol);

							updateBundleimportconflictName(conn, name, bundleImportId, currentImportedObject.getGlobalId().getGlobalPrefix(),
									currentImportedObject.getGlobalId().getGlobalId());
						} else if (null != nameReference) {
							DBObject outputUser = getReferencedObject(copy, dbObject, table.getReferenceDescriptor(copy, nameReference), allObjects, false, true);

							if (outputUser != null) {
								List dicEntries = getReferencingObjects(copy, outputUser, dicUserReferenceDescriptor, allObjects, false);

								for (Iterator iterator = dicEntries.iterator(); iterator.hasNext();) {
									DBObject dicEntry = (DBObject) iterator.next();

									searchDicEntries.add(dicEntry);
									Map data = new HashMap(2);

									data.put("globalPrefix", currentImportedObject.getGlobalId().getGlobalPrefix());
									data.put("globalId", currentImportedObject.getGlobalId().getGlobalId());
									searchDicEntriesData.add(data);
								}
							}
						}
					}
					// handle objprop elements
					if ("objprop".equals(dbObject.getSourceTable().getId())) {
						DBObject objtag = getReferencedObject(copy, dbObject, objpropObjtagReferenceDescriptor, allObjects, false, true);
						Map objTagDef = new HashMap(2);

						objTagDef.put("globalPrefix", ((GlobalId) objtag.getOriginalId()).getGlobalPrefix());
						objTagDef.put("globalId", ((GlobalId) objtag.getOriginalId()).getGlobalId());

						DBObject outputUser = getReferencedObject(copy, dbObject, table.getReferenceDescriptor(copy, table.getProperty("namereference")), allObjects, false, true);

						if (outputUser != null) {
							List dicEntries = getReferencingObjects(copy, outputUser, dicUserReferenceDescriptor, allObjects, false);

							for (Iterator iterator = dicEntries.iterator(); iterator.hasNext();) {
								DBObject dicEntry = (DBObject) iterator.next();

								searchDicEntries.add(dicEntry);
								searchDicEntriesData.add(objTagDef);

							}
						} else {
							logger.warn("Error while fetching outputuser entries for objprop {" + dbObject.getId() + "}");
						}
					}
					// handle dicuser entries which contain the names of the collected objects
					if ("dicuser".equals(currentImportedObject.getTableName())) {
						Integer languageId = ObjectTransformer.getInteger(copy.resolveProperties("${language}"), new Integer(1));

						if (languageId.
								equals(currentImportedObject.getDataMap().get("language_id"))) {
							int i = searchDicEntries.indexOf(dbObject);

							if (i != -1) {
								Map data = (Map) searchDicEntriesData.get(i);

								updateBundleimportconflictName(conn, currentImportedObject.getDataMap().get("value").toString(), bundleImportId, data.get("globalPrefix").toString(),
										(Integer) data.get("globalId"));
							}
						}
					}

					// Add all objects to the handledObjects list, such that we can update
					// their references after the import is complete
					handledObjects.add(dbObject);
				} else {
					throw new StructureCopyException("Found illegal object {" + object.getClass().getName() + "}");
				}
			}
		} catch (EOFException e) {
			// update all object links if not yet done
			if (!foundCrossTableObject) {
				doUpdateObjectLinks(copy, handledObjects);
			}

			// After importing all objects, check for deleted objects (those which are in the bundleimportobject
			// table for the last import of the bundle, but not for this import)
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				// get the last bundleimport_id
				st = conn.prepareStatement(
						"select bundleimport.id from bundleimport left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundlebuild.bundle_id = ? and bundleimport.id != ? order by bundleimport.date desc limit 1");
				st.setInt(1, bundleId);
				st.setInt(2, bundleImportId);
				res = st.executeQuery();

				// if there was a last import, create the difference list, then mark all objects as "deleted" and fire deletions
				// otherwise do nothing
				if (res.next()) {
					int lastImportId = res.getInt(1);

					// map of deleted objects (key is global id)
					DB.close(res);
					DB.close(st);
					st = conn.prepareStatement(
							"select oldimport.* from bundleimportobject oldimport left join bundleimportobject thisimport on oldimport.globalprefix = thisimport.globalprefix and oldimport.globalid = thisimport.globalid and thisimport.bundleimport_id = ? and (thisimport.action != ? or thisimport.action is null) where oldimport.bundleimport_id = ? and thisimport.globalid is null and oldimport.action in (?, ?)");
					st.setInt(1, bundleImportId);
					st.setString(2, "deleted");
					st.setInt(3, lastImportId);
					st.setString(4, "created");
					st.setString(5, "replaced");
					res = st.executeQuery();
					Map toDelete = new HashMap();

					while (res.next()) {
						GlobalId globalId = new GlobalId(res.getString("globalprefix"), res.getInt("globalid"));
						String objType = res.getString("obj_type");
						Table table = copy.getTables().getTableWithProperty("ttype", objType);

						if (table != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("No longer found object {" + globalId + "} in table {" + table.getName() + "}");
							}

							DeletedDBObject dbObject = new DeletedDBObject(table);
							dbObject.setOriginalId(globalId);
							toDelete.put(globalId, dbObject);
						}
					}
					DB.close(res);
					DB.close(st);

					// collect all created global ids and use these for retaining the toDelete list
					List createdObjects = new Vector();

					st = conn.prepareStatement(
							"SELECT DISTINCT bio.globalprefix, bio.globalid FROM bundleimportobject bio WHERE bundleimport_id IN (SELECT bi.id FROM bundleimport bi LEFT JOIN bundlebuild bb ON bi.bundlebuild_id = bb.id WHERE bb.bundle_id = ?) AND action = ?");
					st.setInt(1, bundleId);
					st.setString(2, "created");
					res = st.executeQuery();
					while (res.next()) {
						createdObjects.add(new GlobalId(res.getString("globalprefix"), res.getInt("globalid")));
					}
					toDelete.keySet().retainAll(createdObjects);
					DB.close(st);

					// save all deleted objects as deleted in the database table
					st = conn.prepareStatement(
							"insert into bundleimportobject (bundleimport_id, udate, globalprefix, globalid, obj_type, action) values (?, ?, ?, ?, ?, ?)");
					for (Iterator toDeleteIterator = toDelete.values().iterator(); toDeleteIterator.hasNext();) {
						DeletedDBObject dbObject = (DeletedDBObject) toDeleteIterator.next();
						GlobalId globalId = getAsGlobalId(dbObject.getOriginalId());
						Table table = dbObject.getSourceTable();

						st.setInt(1, bundleImportId);
						st.setInt(2, 0); // Note: The deleted object has no modification date
						st.setObject(3, globalId.getGlobalPrefix());
						st.setObject(4, globalId.getGlobalId());
						st.setObject(5, table.getProperty("ttype"));
						st.setString(6, "deleted");
						st.executeUpdate();
					}
					DB.close(st);

					// handle all deleted objects
					for (Iterator deletedIterator = toDelete.values().iterator(); deletedIterator.hasNext();) {
						DeletedDBObject dbObject = (DeletedDBObject) deletedIterator.next();

						dbObject.getSourceTable().copyObject(copy, conn, dbObject, true);
					}
				}
				updateMissingBundleimportconflictNames(conn, copy);
			} catch (SQLException e1) {
				throw new StructureCopyException("Error while handling deleted objects", e1);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		} catch (StructureCopyException e) {
			throw e;
		} catch (Exception e) {
			throw new StructureCopyException("Error while importing objects", e);
		}
	}

	/** 
	 * Updates any names of bundleimportconflicts for the given bundleimport, which do not have a name yet.
	 * @param conn database connection
	 * @param copy StructureCopy
	 * @throws StructureCopyException 
	 */
	protected void updateMissingBundleimportconflictNames(Connection conn, StructureCopy copy) throws StructureCopyException {
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement(
					"SELECT bic.name, bio.bundleimport_id, bio.id, mgid.tablename, mgid.globalprefix, mgid.globalid, mgid.localid FROM bundleimportconflict bic LEFT JOIN bundleimportobject bio ON bic.bundleimportobject_id = bio.id LEFT JOIN mappedglobalid mgid ON bio.globalprefix = mgid.globalprefix AND bio.globalid = mgid.globalid WHERE (bic.name IS NULL OR bic.name = '') AND bio.bundleimport_id = ?");
			st.setInt(1, bundleImportId);
			res = st.executeQuery();
			while (res.next()) {
				String tableName = res.getString("tablename");

				if (tableName != null) {
					String name = ObjectHelper.resolveObjectName(conn, copy, res.getString("tablename"), res.getInt("localid"));

					if (name != null) {
						updateBundleimportconflictName(conn, name, bundleImportId, res.getString("globalprefix"), new Integer(res.getInt("globalid")));
					}
				}
			}
		} catch (SQLException e) {
			throw new StructureCopyException("could not update missing names", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Update the name of the bundle import conflict for the object with the given global id
	 * @param conn database connection
	 * @param name new name
	 * @param bundleimportId bundleimport ID
	 * @param globalPrefix globalprefix
	 * @param globalId globalid
	 * @throws StructureCopyException
	 */
	protected void updateBundleimportconflictName(Connection conn, String name, int bundleimportId, String globalPrefix, Integer globalId) throws StructureCopyException {
		PreparedStatement st = null;

		try {
			st = conn.prepareStatement(
					"UPDATE bundleimportconflict bic, bundleimportobject bio SET bic.name = ? WHERE bic.bundleimportobject_id = bio.id AND bio.bundleimport_id = ? AND globalprefix = ? AND globalid = ?");
			st.setObject(1, name);
			st.setInt(2, bundleimportId);
			st.setObject(3, globalPrefix);
			st.setObject(4, globalId);
			st.executeUpdate();
		} catch (SQLException e) {
			throw new StructureCopyException("could not update bundleimportconflict name {" + name + "} for globalid {" + globalPrefix + "." + globalId + "}", e);
		} finally {
			DB.close(st);
		}
	}

	/**
	 * Update the object links for all objects in the collection
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param objects
	 *            list of objects to update
	 * @throws StructureCopyException
	 */
	protected void doUpdateObjectLinks(StructureCopy copy, List objects) throws StructureCopyException {
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			DBObject object = (DBObject) iterator.next();

			updateObjectLinks(copy, object);
		}
	}

	@Override
	public void setRootWorkPhase(IWorkPhase rootWorkPhase) {
		this.rootWorkPhase = rootWorkPhase;

		unzipWorkPhase = rootWorkPhase.createSubPhase(UNZIP_PHASE, "Unzipping import files");
		unzipWorkPhase.setWeight(2);

		objectStructureWorkPhase = rootWorkPhase.createSubPhase("getObjectStructure", getGetObjectStructureWorkPhaseName());
		objectStructureWorkPhase.setWeight(2);

		prepareWorkPhase = rootWorkPhase.createSubPhase(PREPARE_PHASE, "Preparing object structure");

		copyWorkPhase = rootWorkPhase.createSubPhase("copyObjects", this.getCopyObjectsWorkPhaseName());
		copyWorkPhase.setWeight(100);
	}

	/**
	 * get the callbackurl
	 * 
	 * @param copy
	 *            StructureCopy
	 * @return the callbackurl as string or null if no callback url has been set
	 */
	protected String getCallbackUrl(StructureCopy copy) {
		return copy.resolveProperties("${callbackurl}");
	}

	@Override
	public void postCommit(StructureCopy copy) {
		super.postCommit(copy);

		// don't use the callback url if this was just a dryrun
		if (dryRun) {
			postcommitlogger.debug("we are in the dryrun - not invoking callback url.");
			return;
		}
		String urlstr = getCallbackUrl(copy);

		if (ObjectTransformer.isEmpty(urlstr)) {
			return;
		}
		postcommitlogger.info("Invoking callback url {" + urlstr + "}");
		BufferedReader reader = null;

		try {
			URL url = new URL(urlstr);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String line = null;

			if (permissionWorkPhase != null) {
				permissionWorkPhase.begin();
			}

			// the callback answers with tab separated progress information
			while ((line = reader.readLine()) != null) {
				String[] args = line.split("\t");

				postcommitlogger.debug("Got line from GCN {" + line + "}");

				if ("ADDWORK".equals(args[0])) {
					if (permissionWorkPhase != null) {
						permissionWorkPhase.addWork(Integer.parseInt(args[1]));
					}
				} else if ("DONEWORK".equals(args[0])) {
					int units = 1;

					if (args.length > 1) {
						units = ObjectTransformer.getInt(args[1], 1);
					}
					if (permissionWorkPhase != null) {
						permissionWorkPhase.doneWork(units);
					}
				} else if ("DONE".equals(args[0])) {
					if (permissionWorkPhase != null) {
						permissionWorkPhase.done();
					}
				} else if ("ERROR".equals(args[0])) {
					postcommitlogger.error("Error while invoking callback url {" + urlstr + "}: {" + line + "}");
				} else if ("DEBUG".equals(args[0])) {
					postcommitlogger.debug("received debug {" + line + "}");
				}
			}
		} catch (Exception e) {
			logger.error("Error while invoking callback url.", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.warn("Error while closing callback url stream.", e);
				}
			}
		}
		// permissions of imported objects may have changed, so the permission store is refreshed
		try {
			TransactionManager.execute(new TransactionManager.Executable() {
				public void execute() throws NodeException {
					PermissionStore.initialize(true);
				}
			});
		} catch (NodeException e) {
			logger.error("Error while refreshing the permission store", e);
		}
	}

	/**
	 * Check if the import is a dry run
	 * 
	 * @return true/false
	 */
	public boolean isDryRun() {
		return dryRun;
	}

	/**
	 * Set the current userId at all ID columns in this table
	 * 
	 * @param table
	 * @param object
	 * @param userid
	 * @param setCreator
	 * @param setEditor
	 * @param setPublihser
	 * @param reset
	 */
	protected void updateUserIds(Table table, ExportObject object, int userid, boolean setCreator, boolean setEditor, boolean setPublihser, boolean reset) {
		Map dataMap = object.getDataMap();
		String userString = String.valueOf(userid);

		if (setCreator) {
			String[] creatorColumns = StringUtils.splitString(table.getProperty("creatoridcolumns"), ",");

			for (int i = 0; i < creatorColumns.length; i++) {
				dataMap.put(creatorColumns[i], userString);
			}
		}
		if (setEditor) {
			String[] editorColumns = StringUtils.splitString(table.getProperty("editoridcolumns"), ",");

			for (int i = 0; i < editorColumns.length; i++) {
				dataMap.put(editorColumns[i], userString);
			}
		}
		if (setPublihser) {
			String[] publisherColumns = StringUtils.splitString(table.getProperty("publishercolumns"), ",");

			for (int i = 0; i < publisherColumns.length; i++) {
				dataMap.put(publisherColumns[i], userString);
			}
		}
		if (reset) {
			String[] resetColumns = StringUtils.splitString(table.getProperty("resetidcolumns"), ",");

			for (int i = 0; i < resetColumns.length; i++) {
				dataMap.put(resetColumns[i], "0");
			}
		}
	}

	public void dirtObjects() throws StructureCopyException {
		if (contentProcessor != null && !dryRun) {
			// dirt all imported objects (main objects only)
			if (!objectsImported) {
				if (logger.isDebugEnabled()) {
					logger.debug("No objects where imported (probably an error occurred), so not dirting objects");
				}
				return;
			}
			for (Iterator iterator = allObjects.values().iterator(); iterator.hasNext();) {
				DBObject object = (DBObject) iterator.next();

				// dirt only if the object was imported and is a main object
				if (object.getOriginalId() instanceof GlobalId && isMainObject(object)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Dirting imported main object {" + object + "}");
					}
					if (object instanceof ExcludedObject) {
						// Excluded objects were not imported, so no need to dirt
						if (logger.isDebugEnabled()) {
							logger.debug("Skipped dirting of excluded object {" + object + "}");
						}
					} else {
						dirtObject(object, getHandledAction(object));
					}
				}
			}
			for (Iterator iterator = removedObjects.iterator(); iterator.hasNext();) {
				DBObject object = (DBObject) iterator.next();

				if (logger.isDebugEnabled()) {
					logger.debug("Dirting removed main object {" + object + "}");
				}
				dirtObject(object, getHandledAction(object));
			}
		} else {
			if (logger.isDebugEnabled()) {
				if (contentProcessor == null) {
					logger.debug("Not dirting, no content processor set");
				} else {
					logger.debug("Not dirting in dryrun");
				}
			}
		}
	}

	/**
	 * Dirt the object
	 * 
	 * @param object
	 *            object to dirt
	 * @param handledAction
	 *            action that has been performed on the object
	 * @throws StructureCopyException
	 */
	protected void dirtObject(DBObject object, int handledAction) throws StructureCopyException {
		if (contentProcessor == null) {
			return;
		}
		String eventMask = null;

		switch (handledAction) {
		case 0:
			eventMask = "1";
			break;
		case 1:
			if ("10004".equals(object.getSourceTable().getProperty("ttype"))) {
				// object is a tag type -> send the update event with an additional event flag
				eventMask = "65538";
			} else {
				eventMask = "2";
			}
			break;
		case 2:
			eventMask = "4";
			break;
		default:
			return;
		}
		Map params = new HashMap();

		params.put("action", new String[] { "trigger" });
		params.put("objType", new String[] { object.getSourceTable().getProperty("ttype") });
		params.put("objId", new String[] { ObjectTransformer.getString(object.getId(), "0") });
		params.put("events", new String[] { eventMask });
		contentProcessor.processParams(params);
	}

	/**
	 * Check if the user has the permission to edit the given local object
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param localObject
	 *            local object
	 * @param importedObject
	 *            object with data that are modified during import. may be used to retrieve other information that is not available via localObject
	 * @param deleted
	 *            true if the object is removed
	 * @return true iff the user has the permission, otherwise false
	 * @throws StructureCopyException
	 */
	protected boolean checkLocalPermission(StructureCopy copy, DBObject localObject, DBObject importedObject, boolean deleted) throws StructureCopyException {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking object " + localObject + " for " + (deleted ? "delete" : "modify") + " permissions.");
		}
		if (!isMainObject(localObject)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Object is no main object, so permission is granted.");
			}
			return true;
		}
		boolean perm = false;
		int tType = ObjectTransformer.getInt(localObject.getSourceTable().getProperty("ttype"), 0);

		switch (tType) {
		case TYPE_OBJTAGDEF_ELEMENT:
			if (deleted) {
				// deleting is checked on the object tag definitions of the object type
				int ttype = getTTypeForObjectTagDef(copy, localObject);

				if (ttype > 0) {
					perm = checkContentAdminPermission() && permHandler.checkPermissionBit(TYPE_OBJTAGDEF_INTEGER, new Integer(ttype), 2);
				}
			} else {
				perm = checkContentAdminPermission() && permHandler.checkPermissionBit(TYPE_OBJTAGDEF_ELEMENT_INTEGER, localObject.getId(), 2);
			}
			break;
		case Node.TYPE_NODE:
			perm = permHandler.checkPermissionBit(Node.TYPE_NODE_INTEGER, localObject.getId(), deleted ? 10 : 9);
			break;
		case Folder.TYPE_FOLDER:
			perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, localObject.getId(), deleted ? 10 : 9);
			break;
		case Construct.TYPE_CONSTRUCT: {
			// get all folders using this tag
			List nodes = getTagtypeReferencedNodeFolders(copy, localObject);

			// also add folders, that occur in the imported tag (to cover tag type renaming)
			nodes.addAll(getTagtypeReferencedNodeFolders(copy, importedObject));

			// now check for permissions
			perm = checkTagtypeModifyCreatePermissions(copy, nodes);
			break;
		}
		case Template.TYPE_TEMPLATE: {

			// resolve references to folders
			ReferenceDescriptor templateRef = copy.getTables().getTable("template_folder").getReferenceDescriptor(copy, "template_id");
			ReferenceDescriptor folderRef = copy.getTables().getTable("template_folder").getReferenceDescriptorToTable(copy, "folder");
			ReferenceDescriptor folderNodeRef = copy.getTables().getTable("template_folder").getReferenceDescriptorToTable(copy, "foldernode");
			List folders = resolve(copy, localObject, new ReferenceDescriptor[] { templateRef, folderRef }, new boolean[] { true, false }, allObjects, true, false);

			folders.addAll(resolve(copy, localObject, new ReferenceDescriptor[] { templateRef, folderNodeRef }, new boolean[] { true, false }, allObjects, true, false));
			// check for permissions
			if (deleted) {
				perm = true;
				for (Iterator iterator = folders.iterator(); iterator.hasNext();) {
					DBObject folder = (DBObject) iterator.next();

					if (logger.isDebugEnabled()) {
						logger.debug(localObject + " is linked to " + folder);
					}
					perm &= permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 18);				}
			} else {
				for (Iterator iterator = folders.iterator(); iterator.hasNext() && !perm;) {
					DBObject folder = (DBObject) iterator.next();

					if (logger.isDebugEnabled()) {
						logger.debug(localObject + " is linked to " + folder);
					}
					perm |= permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 17);				}
				// no folders found, so editing the template is allowed
				if (folders.size() == 0)
					perm = true;
			}

			break;
		}
		case Page.TYPE_PAGE:
		case com.elbedor.contentnode.object.File.TYPE_FILE:
		case ImageFile.TYPE_IMAGE: {
			Object folderId = localObject.getColValue("folder_id");

			if (folderId != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("page/file/image is imported into folder " + folderId);
				}
				perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folderId, deleted ? 14 : 13);
			} else {
				logger.error("Error while checking permissions: Could not find folder for local object " + localObject);
			}
			break;
		}
		case ContentLanguage.TYPE_CONTENTLANGUAGE:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(ContentLanguage.TYPE_CONTENTLANGUAGE_INTEGER, null, 0);
			break;
		case Datasource.TYPE_DATASOURCE:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(Datasource.TYPE_DATASOURCE_INTEGER, null, 0);
			// check also for single datasources, if the datasource_perm feature is enabled
			if (NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().getFeature("datasource_perm")) {
				perm &= permHandler.checkPermissionBit(Datasource.TYPE_SINGLE_DATASOURCE_INTEGER, localObject.getId(), 0);
			}
			break;
		case ConstructCategory.TYPE:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(Construct.TYPE_CONSTRUCT_CATEGORY_INTEGER, null, 0);
			break;
		case TYPE_TAGMAP_ENTRY: {
			DBObject contentRepository = getReferencedObject(copy, localObject, localObject.getSourceTable().getReferenceDescriptor(copy, "contentrepository_id"),
					allObjects, true, false);

			if (existsAsLocalObject(contentRepository)) {
				perm = checkContentRepositoryupdatePermission(contentRepository);
			} else {
				perm = true;
			}
			break;
		}
		case TYPE_CONTENTREPOSITORY:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, localObject.getId(), 0)
					&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, localObject.getId(),
							deleted ? 3 : 2);
			break;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Permission is " + (perm ? "granted" : "denied"));
		}
		return perm;
	}

	/**
	 * Get the next mother of the folder which exists in the local system
	 * @param copy StructureCopy
	 * @param folder folder to start with
	 * @return the mother folder which exists locally
	 * @throws StructureCopyException
	 */
	protected DBObject getLocalExistingMotherfolder(StructureCopy copy, DBObject folder) throws StructureCopyException {
		if (folder == null) {
			return null;
		}
		if (!"folder".equals(folder.getSourceTable().getId())) {
			return null;
		}
		if (existsAsLocalObject(folder)) {
			return folder;
		}
		DBObject mother = getReferencedObject(copy, folder, folder.getSourceTable().getReferenceDescriptor(copy, "mother"), allObjects, true, false);

		return getLocalExistingMotherfolder(copy, mother);
	}

	/**
	 * Check if the user has the permission to create the given imported object
	 * 
	 * @param copy
	 *            StructureCopy
	 * @param object
	 *            imported object
	 * @return number indicating the status of the check (0=OK / 1=no permission / 2=folder)
	 * @throws StructureCopyException
	 */
	protected int checkCreatePermission(StructureCopy copy, DBObject object) throws StructureCopyException {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("Checking object ").append(object).append(" for ").append("create permissions.")
					.toString());
		}
		if (!isMainObject(object)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Object is no main object, so permission is granted.");
			}
			return PERMCHECK_OK;
		}
		boolean perm = false;
		boolean targetFolderOK = true;
		int tType = ObjectTransformer.getInt(object.getSourceTable().getProperty("ttype"), 0);

		switch (tType) {
		case TYPE_OBJTAGDEF_ELEMENT:
			perm = checkContentAdminPermission();
			break;
		case Node.TYPE_NODE:
			perm = permHandler.checkPermissionBit(TYPE_CONTENTNODE_INTEGER, null, 8);
			break;
		case Folder.TYPE_FOLDER: {
			DBObject mother = getReferencedObject(copy, object, object.getSourceTable().getReferenceDescriptor(copy, "mother"), allObjects, true, false);

			if (mother != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Object {" + object + "} shall be created in folder {" + mother + "}");
				}
				if (existsAsLocalObject(mother)) {
					// folder exists, check permissions
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, mother.getId(), 8);
				} else {
					// folder does not exist, so it cannot be checked ==> create is possible
					perm = true;
				}
			} else {
				if (givenFolderId.intValue() > 0) {
					// check permission for the globally given folder
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 8);
				} else {
					// target folder could not be determined
					targetFolderOK = false;
					perm = false;
				}
			}
			break;
		}
		case Construct.TYPE_CONSTRUCT: {
			List nodes = getTagtypeReferencedNodeFolders(copy, object);
			perm = checkTagtypeModifyCreatePermissions(copy, nodes);
			if (nodes.isEmpty()) {
				if (givenNodeFolderId.intValue() > 0) {
					// check permissions for the root folder of the given node
					perm &= permHandler.checkPermissionBit(Node.TYPE_NODE_INTEGER, givenNodeFolderId, 20);
				} else {
					// target folder could not be determined
					targetFolderOK = false;
					perm = false;
				}
			}
			break;
		}
		case Template.TYPE_TEMPLATE: {
			// resolve references to folders
			ReferenceDescriptor templateRef = copy.getTables().getTable("template_folder").getReferenceDescriptor(copy, "template_id");
			ReferenceDescriptor folderRef = copy.getTables().getTable("template_folder").getReferenceDescriptor(copy, "folder_id");
			List folders = resolve(copy, object, new ReferenceDescriptor[] { templateRef, folderRef }, new boolean[] { true, false }, allObjects, true, false);

			// check for permissions
			if (folders.isEmpty()) {
				if (givenFolderId.intValue() > 0) {
					// check permission for the globally given folder
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 16);
				} else {
					// target folder could not be determined
					targetFolderOK = false;
					perm = false;
				}
			} else {
				for (Iterator iterator = folders.iterator(); iterator.hasNext() && !perm;) {
					DBObject tplFolder = (DBObject) iterator.next();

					if (existsAsLocalObject(tplFolder)) {
						perm |= permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, tplFolder.getId(), 16);
					} else {
						// folder does not exist, so it cannot be checked ==> create is possible
						perm = true;
					}
				}
			}

			break;
		}
		case Page.TYPE_PAGE:
		case com.elbedor.contentnode.object.File.TYPE_FILE:
		case ImageFile.TYPE_IMAGE: {
			DBObject folder = getReferencedObject(copy, object, object.getSourceTable().getReferenceDescriptor(copy, "folder_id"), allObjects, true, false);

			if (folder != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Object {" + object + "} shall be created in folder {" + folder + "}");
				}
				if (existsAsLocalObject(folder)) {
					// folder exists, check permissions
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 12);
				} else {
					// folder does not exist
					DBObject mother = getLocalExistingMotherfolder(copy, folder);

					if (mother != null) {
						// local mother folder exists, check permission
						perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, mother.getId(), 12);
					} else {
						if (givenFolderId.intValue() > 0) {
							// check permission for the globally given folder
							perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 12);
						} else {
							// folder can not be checked ==> creation is possible
							perm = true;
						}
					}
				}
			} else {
				if (givenFolderId.intValue() > 0) {
					// check permission for the globally given folder
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 12);
				} else {
					// target folder could not be determined
					targetFolderOK = false;
					perm = false;
				}
			}
			break;
		}
		case ContentLanguage.TYPE_CONTENTLANGUAGE:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(ContentLanguage.TYPE_CONTENTLANGUAGE_INTEGER, null, 0);
			break;
		case Datasource.TYPE_DATASOURCE:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(Datasource.TYPE_DATASOURCE_INTEGER, null, 0);
			break;
		case ConstructCategory.TYPE:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(Construct.TYPE_CONSTRUCT_CATEGORY_INTEGER, null, 0);
			break;
		case TYPE_TAGMAP_ENTRY: {
			DBObject contentRepository = getReferencedObject(copy, object, object.getSourceTable().getReferenceDescriptor(copy, "contentrepository_id"), allObjects,
					true, false);

			if (existsAsLocalObject(contentRepository)) {
				perm = checkContentRepositoryupdatePermission(contentRepository);
			} else {
				perm = true;
			}
			break;
		}
		case TYPE_CONTENTREPOSITORY:
			perm = checkContentAdminPermission() && permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORIES_INTEGER, null, 0)
					&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORIES_INTEGER, null, 8);
			break;
		default:
			if (logger.isDebugEnabled()) {
				logger.debug("No handler for ttype " + tType + " implemented!");
			}
			break;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Targetfolder check " + (targetFolderOK ? "passed" : "failed") + " and Permission is " + (perm ? "granted" : "denied"));
		}
		if (!targetFolderOK) {
			return PERMCHECK_NOFOLDER;
		}
		// end of checks on target permissions
		return perm ? PERMCHECK_OK : PERMCHECK_NOPERM;
	}

	/**
	 * Get the root folders of the nodes, to which the given construct is assigned
	 * @param copy StructureCopy
	 * @param construct construct
	 * @return list of node root folders
	 * @throws StructureCopyException
	 */
	private List getTagtypeReferencedNodeFolders(StructureCopy copy, DBObject construct) throws StructureCopyException {
		ReferenceDescriptor constructRef = copy.getTables().getTable("construct_node").getReferenceDescriptor(copy, "construct_id");
		ReferenceDescriptor nodeRef = copy.getTables().getTable("construct_node").getReferenceDescriptor(copy, "node_id");
		ReferenceDescriptor rootFolderRef = copy.getTables().getTable("node").getReferenceDescriptor(copy, "folder_id");
		List nodes = resolve(copy, construct, new ReferenceDescriptor[] { constructRef, nodeRef, rootFolderRef }, new boolean[] { true, false, false },
				allObjects, true, false);

		return nodes;
	}

	private boolean checkTagtypeModifyCreatePermissions(StructureCopy copy, List nodeFolders) throws StructureCopyException {
		// check for permissions
		boolean perm = true;

		perm &= checkContentAdminPermission();
		perm &= permHandler.checkPermissionBit(Construct.TYPE_CONSTRUCTS_INTEGER, null, 0);
		for (Iterator iterator = nodeFolders.iterator(); perm && iterator.hasNext();) {
			DBObject node = (DBObject) iterator.next();
			Object originalId = node.getOriginalId();
			int handledAction = getHandledAction(node, false);

			if (handledAction == 0) {
				continue;
			}

			// resolve the local node
			if (originalId instanceof GlobalId) {
				// check if the node was imported
				if (isImported(node.getSourceTable(), (GlobalId) originalId)) {
					Object localId = getLocalId(copy, node.getSourceTable(), (GlobalId) originalId);
					if (null == localId) {
						continue;
					}
					node = getObjectByID(copy, node.getSourceTable(), localId, null, null, false);

					if (null == node) {
						// the local node could not be found, so ignore it here
						continue;
					}
				}
			}

			perm &= permHandler.checkPermissionBit(Node.TYPE_NODE_INTEGER, node.getId(), 20);
		}
		return perm;
	}

	/**
	 * @param contentRepository
	 * @return true if you may edit the contentRepository
	 */
	protected boolean checkContentRepositoryupdatePermission(DBObject contentRepository) {
		return checkContentAdminPermission() && permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORIES_INTEGER, null, 0)
				&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, contentRepository.getId(), 0)
				&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, contentRepository.getId(), 2);

	}

	/**
	 * @return true if the user has the basic "contentadmin" permissions
	 */
	protected boolean checkContentAdminPermission() {
		return permHandler.checkPermissionBit(TYPE_ADMIN_INTEGER, null, 0) && permHandler.checkPermissionBit(TYPE_CONADMIN_INTEGER, null, 0);
	}

	/**
	 * Get the ttype for the imported object tag def
	 * @param copy StructureCopy
	 * @param objTagDef object tag def
	 * @return ttype of the objects, the object tag def belongs to (-1 if not found)
	 * @throws StructureCopyException
	 */
	protected int getTTypeForObjectTagDef(StructureCopy copy, DBObject objTagDef) throws StructureCopyException {
		if (existsAsLocalObject(objTagDef)) {
			// OK, now query the ttype
			Connection conn = copy.getConnection();
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				st = conn.prepareStatement("SELECT obj_type FROM objtag WHERE id = ?");
				st.setObject(1, objTagDef.getOriginalId());
				res = st.executeQuery();
				if (res.next()) {
					return res.getInt("obj_type");
				}
			} catch (SQLException e) {
				throw new StructureCopyException("Error while getting ttype for " + objTagDef, e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}
		return -1;
	}

	/**
	 * Check if the local object exists in the system
	 * @param object imported object
	 * @return true if the object existed in the system (before, not because of this import), false if not
	 */
	public static boolean existsAsLocalObject(DBObject object) {
		if (!hasLocalId(object)) {
			return false;
		}
		if (!hasGlobalId(object)) {
			return true;
		}
		try {
			return getHandledAction(object) != 0;
		} catch (StructureCopyException e) {
			return true;
		}
	}

	/**
	 * Struct for holding the data of an import conflict
	 */
	protected class Conflict {

		/**
		 * The conflicting object
		 */
		protected DBObject conflictingObject;

		/**
		 * The reason of the conflict
		 */
		protected String reason;

		/**
		 * if this conflict can be resolved with conflict behavior
		 */
		protected boolean recoverable;

		/**
		 * Create a new instance
		 * 
		 * @param conflictingObject
		 *            conflicting object
		 * @param reason
		 *            reason of the conflict
		 * @param recoverable
		 *            flag if this conflict can be resolved
		 */
		public Conflict(DBObject conflictingObject, String reason, boolean recoverable) {
			this.conflictingObject = conflictingObject;
			this.reason = reason;
			this.recoverable = recoverable;
		}

		/**
		 * Get the conflicting object
		 * 
		 * @return conflicting object
		 */
		public DBObject getConflictingObject() {
			return conflictingObject;
		}

		/**
		 * Get the reason of the conflict
		 * 
		 * @return reason of the conflict
		 */
		public String getReason() {
			return reason;
		}

		/**
		 * Get the recoverable flag
		 * 
		 * @return true iff conflict is recoverable, otherwise false
		 */
		public boolean isRecoverable() {
			return recoverable;
		};

	};

	public boolean isReferenceRestricted(StructureCopy copy, ReferenceDescriptor referenceDescriptor, DBObject object, boolean foreignReference)
			throws StructureCopyException {
		// Only follow reference paths to the main object
		return !isReferencePathToMainObject(copy, referenceDescriptor, object, foreignReference);
	}

	@Override
	public ReferenceRestrictor getCurrentReferenceRestrictor() {
		return referenceRestrictor;
	}

	@Override
	public void beginCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException {
		if (logger.isInfoEnabled()) {
			logger.info("Begin preparing the object structur for importing");
		}

		if (prepareWorkPhase != null) {
			// add work, every object handled on
			prepareWorkPhase.addWork(allObjects.size());

			prepareWorkPhase.begin();
			logBeginOfWorkphase(prepareWorkPhase);
		}

		// Reference descriptors, for which the foreign references are always added
		List resolvedReferenceDescriptors = new Vector();

		resolvedReferenceDescriptors.add(copy.getTables().getTable("template_folder").getReferenceDescriptor(copy, "template_id"));
		resolvedReferenceDescriptors.add(copy.getTables().getTable("construct_node").getReferenceDescriptor(copy, "construct_id"));
		
		Iterator iterator = allObjects.values().iterator();

		while (iterator.hasNext()) {
			checkInterrupted();

			DBObject object = (DBObject) iterator.next();
			Table table = object.getSourceTable();

			if (table.isSetReferences()) {
				JAXBreferenceType[] ref = table.getReferences().getRef();
	
				for (int i = 0; i < ref.length; i++) {
					Reference reference = (Reference) ref[i];
					ReferenceDescriptor referenceDescriptor = reference.getReferenceDescriptor(copy.getConnection());
					DBObject refObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);
	
					if (refObject != null) {
						// now add a foreign reference if
						// a) the descriptor is one of the resolved reference descriptors
						// b) the descriptor is a valid reference path to a main object from the object
						// c) the descriptor is a valid reference path to a main object from the referenced object (as foreign reference)
						if (resolvedReferenceDescriptors.contains(referenceDescriptor)
								|| isReferencePathToMainObject(copy, referenceDescriptor, object, false)
								|| isReferencePathToMainObject(copy, referenceDescriptor, refObject, true)) {
							refObject.addForeignReference(referenceDescriptor, object);
						}
					}
				}
			}
			// one object was handled
			if (prepareWorkPhase != null) {
				prepareWorkPhase.doneWork();
			}
		}
		if (prepareWorkPhase != null) {
			prepareWorkPhase.done();
		}

		if (logger.isInfoEnabled()) {
			logger.info("Finished preparing the object structur for importing");
		}

		super.beginCopyObjects(copy, allObjects);
	}
}
