package com.elbedor.contentnode.nodecopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.dbcopy.DBObject;
import com.elbedor.contentnode.dbcopy.ExcludedObject;
import com.elbedor.contentnode.dbcopy.Reference;
import com.elbedor.contentnode.dbcopy.ReferenceDescriptor;
import com.elbedor.contentnode.dbcopy.ReferenceRestrictor;
import com.elbedor.contentnode.dbcopy.StructureCopy;
import com.elbedor.contentnode.dbcopy.StructureCopy.ObjectKey;
import com.elbedor.contentnode.dbcopy.StructureCopyException;
import com.elbedor.contentnode.dbcopy.StructureCopyInterruptedException;
import com.elbedor.contentnode.dbcopy.Table;
import com.elbedor.contentnode.dbcopy.Table.MultiReferenceKey;
import com.elbedor.contentnode.dbcopy.jaxb.JAXBreferenceType;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermissionStore;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlet.ContentProcessor;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;

import java.io.BufferedReader;
import java.io.Closeable;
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
import java.util.Map.Entry;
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
 * Controller for importing objects from a contentnode export
 * 
 * <h3>Import Data</h3>
 * The import retrieves its information from the database and from the import properties:
 * <ul>
 * <li>The file to be imported is identified by the field <code>filename</code> of the
 * <code>bundlebuild</code> record, which is referenced by the <code>bundleimport</code> record.</li>
 * <li>The property <code>import</code> contains the id of the <code>bundleimport</code> record,
 * the property <code>userid</code> the id of the user who started the import.</li>
 * </ul>
 * 
 * <h3>Import Conflicts</h3>
 * Import conflicts are written to the database table
 * <code>bundleimportconflict</code> together with the corresponding
 * <code>bundleimportobject</code> registered in the database table
 * <code>bundleimportobject</code>. How conflicting objects are handled depends on the
 * conflict behaviour (ignore, overwrite, copy or abort). An import cannot be started
 * while unrecoverable conflicts exist.
 * 
 * <h3>Dry Run</h3>
 * An import can also be performed as <i>dry run</i>. This means only import
 * conflicts will be checked. No objects will be imported. If the property
 * <code>dryrun</code> is set, the dry run will be performed.
 */
public class ImportController extends AbstractImportExportController implements ReferenceRestrictor {
	protected SQLCounter sqlCounter = new SQLCounter();

	protected ReferenceRestrictor referenceRestrictor = null;
	
	public static final String UDATE_COLUMN = "elbedor.local.udate";

	public static final String OBJECT_UNMODIFIED = "elbedor.imported.unmodified";

	public static final String OBJECT_ANALYSIS = "elbedor.object.analysis";

	public static final String SKIPPED = "elbedor.local.skipped";

	public static final String GETOBJECTSTRUCTURE_WORKPHASE_LABEL = "Getting objects to import";

	public static final String COPYOBJECTS_WORKPHASE_LABEL = "Importing objects";

	/**
	 * Stream to read objects from
	 */
	protected ObjectInputStream binaryFile;

	/**
	 * Classes that may be read from the binary file: the exported objects and the column values they hold
	 */
	protected final static ObjectInputFilter BINARY_FILE_FILTER = ObjectInputFilter.Config
			.createFilter("java.lang.*;java.util.*;java.math.*;java.sql.*;com.elbedor.contentnode.nodecopy.*;com.elbedor.lib.cmd.dbcopy.*;!*");

	/**
	 * Readers for the files with information about the objects to import,
	 * one file per table.
	 */
	protected Map<Table, Reader> objectFileReaders = new LinkedHashMap<Table, Reader>();

	/**
	 * Description of the bundle build. This will be initialized in
	 * {@link ImportController#startCopy(StructureCopy)}
	 */
	protected Document bundleBuild;

	/**
	 * If set, do only check for import conflicts, no objects will be imported.
	 */
	protected boolean dryRun = false;

	/**
	 * Reader to read xml data from containedobjects.xml
	 */
	protected Reader containedObjectsFileReader;

	/**
	 * filename to import from
	 */
	protected String importFileName;

	/**
	 * Id of the bundlebuild
	 */
	protected int bundleBuildId;

	/**
	 * Id of the bundle
	 */
	protected int bundleId;

	/**
	 * Id of the import
	 */
	protected int bundleImportId;

	/**
	 * Imported object which is currently processed
	 */
	protected ExportObject currentImportedObject;

	/**
	 * Map (of type ObjectKey -> DBObject) containing all referenced objects
	 */
	protected Map<StructureCopy.ObjectKey, DBObject> allObjects;

	/**
	 * List of DBObjects (of bundleimportobjects) which have been removed,
	 * i.e. they have the handledAction set to deleted
	 */
	protected List<DBObject> removedObjects = new Vector<DBObject>();

	/**
	 * Workphase for unzipping the import file
	 */
	private IWorkPhase unzipWorkPhase;

	/**
	 * Name of the unzip phase
	 */
	private static final String UNZIP_PHASE = "unzip";

	/**
	 * Workphase for preparing the import
	 */
	private IWorkPhase prepareWorkPhase;

	/**
	 * Name of the prepare phase
	 */
	private static final String PREPARE_PHASE = "prepare";

	/**
	 * Workphase for naming/uniqueness check
	 */
	private IWorkPhase namingWorkPhase;

	/**
	 * Name for the naming phase
	 */
	private static final String NAMING_PHASE = "naming";

	/**
	 * Workphase for permissions fixing
	 */
	private IWorkPhase permissionWorkPhase;

	/**
	 * Name for the permission phase
	 */
	private static final String PERMISSION_PHASE = "permission";

	/**
	 * Logger for everything in {@link #postCommit(StructureCopy)}.
	 */
	private static NodeLogger postcommitlogger = NodeLogger.getNodeLogger(ImportController.class.getName() + ".postCommit");

	/**
	 * Logger for everything in {@link #finishCopy(StructureCopy)}.
	 */
	private static NodeLogger finishCopyLogger = NodeLogger.getNodeLogger(ImportController.class.getName() + ".finishCopy");
    
	/**
	 * Import conflicts for bundleimportconflicts: ignore conflicts
	 */
	public final static int CONFLICT_IGNORE = 1;
    
	/**
	 * Import conflicts for bundleimportconflicts: overwrite objects
	 */
	public final static int CONFLICT_OVERWRITE = 2;
    
	/**
	 * Import conflicts for bundleimportconflicts: copy conflicting objects
	 */
	public final static int CONFLICT_COPY = 3;   
    
	/**
	 * Import conflicts for bundleimportconflicts: abort the importing process
	 */
	public final static int CONFLICT_ABORT = 4;
    
	/**
	 * General conflict behaviour. One of
	 * {@link #CONFLICT_IGNORE}
	 * {@link #CONFLICT_OVERWRITE}
	 * {@link #CONFLICT_COPY}
	 * {@link #CONFLICT_ABORT}
	 */
	protected int generalConflictBehaviour = CONFLICT_IGNORE;

	/**
	 * ID of the user who starts the import
	 */
	protected int userId;

	/**
	 * Global prefix used for the global ids of copied objects
	 */
	protected String globalPrefix;

	/**
	 * List of objects having local conflicts
	 */
	protected List<DBObject> localConflicts = new Vector<DBObject>();

	/**
	 * Contentprocessor for dirting imported content
	 */
	protected ContentProcessor contentProcessor;

	/**
	 * Id of the folder to import all objects into.
	 * This will be set in {@link #startCopy(StructureCopy)} and be used in {@link #updateObjectLinks(StructureCopy, DBObject)}
	 */
	protected Integer givenFolderId;

	/**
	 * Id of the node folder to import all objects into.
	 * This will be set in {@link #startCopy(StructureCopy)}
	 */
	protected Integer givenNodeFolderId;

	/**
	 * Id of the node to import all objects into.
	 * This will be set in {@link #startCopy(StructureCopy)} and be used in {@link #updateObjectLinks(StructureCopy, DBObject)}
	 */
	protected Integer givenNodeId;

	/**
	 * Handler for checking permissions
	 */
	protected PermHandler permHandler;

	/**
	 * Map containing the conflict behaviour for globalIds. Initialized in {@link #startCopy(StructureCopy)} (unless in dry run)
	 */
	protected Map<String, Integer> conflictBehaviourMap;

	/**
	 * Group ID for the import group (-1 if not set)
	 */
	protected int groupId;
    
	/**
	 * Flag to mark when objects where successfully imported and the finish
	 * import code is then executed.
	 * {@link #dirtObjects()} only dirts objects in such case
	 */
	protected boolean objectsImported = false;

	/**
	 * ObjectType as Integer object
	 */
	public final static Integer TYPE_ADMIN_INTEGER = new Integer(1);

	/**
	 * ObjectType as Integer object
	 */
	public final static Integer TYPE_CONADMIN_INTEGER = new Integer(10010);

	/**
	 * ObjectType as Integer object
	 */
	public final static Integer TYPE_CONTENTNODE_INTEGER = new Integer(10000);

	/**
	 * OBJTPROPS
	 */
	public final static int TYPE_OBJPROPS = 12;

	/**
	 * OBJPROPS as Integer object.
	 */
	public final static Integer TYPE_OBJPROPS_INTEGER = new Integer(12);

	/**
	 * OBJTAGDEF
	 */
	public final static int TYPE_OBJTAGDEF = 14;

	/**
	 * OBJTAGDEF as Integer object.
	 */
	public final static Integer TYPE_OBJTAGDEF_INTEGER = new Integer(14);

	/**
	 * Every Object Tag definition
	 */
	public final static int TYPE_OBJTAGDEF_ELEMENT = 40;

	/**
	 * OBJTAGDEF_ELEMENT as Integer object
	 */
	public final static Integer TYPE_OBJTAGDEF_ELEMENT_INTEGER = new Integer(40);

	/**
	 * CONTENTREPOSITORIES
	 */
	public final static int TYPE_CONTENTREPOSITORIES = 10207;

	/**
	 * CONTENTREPOSITORIES as Integer object.
	 */
	public final static Integer TYPE_CONTENTREPOSITORIES_INTEGER = new Integer(10207);

	/**
	 * CONTENTREPOSITORY
	 */
	public final static int TYPE_CONTENTREPOSITORY = 10208;

	/**
	 * CONTENTREPOSITORY as Integer object.
	 */
	public final static Integer TYPE_CONTENTREPOSITORY_INTEGER = new Integer(10208);

	/**
	 * TAGMAP_ENTRY
	 */
	public final static int TYPE_TAGMAP_ENTRY = 10206;

	/**
	 * TAGMAP_ENTRY as Integer object.
	 */
	public final static Integer TYPE_TAGMAP_ENTRY_INTEGER = new Integer(10206);

	public static final int PERMCHECK_OK = 0;
	public static final int PERMCHECK_NOPERM = 1;
	public static final int PERMCHECK_NOFOLDER = 2;

	/**
	 * Empty constructor
	 */
	public ImportController() {}

	/**
	 * Constructor for import controller with contentProcessor set
	 * @param contentProcessor content processor for dirting objects
	 */
	public ImportController(ContentProcessor contentProcessor) {
		this.contentProcessor = contentProcessor;
	}

	protected void initConflictBehaviourMap(Connection conn) throws Exception {
		PreparedStatement st = null;
		ResultSet res = null;

		st = conn.prepareStatement("SELECT CONCAT(bio.globalprefix, '.', bio.globalid) globalid, bic.conflict_behaviour FROM bundleimportobject bio LEFT JOIN bundleimportconflict bic ON bio.id = bic.bundleimportobject_id WHERE bio.bundleimport_id = ? AND bic.conflict_behaviour IS NOT NULL", ResultSet.TYPE_FORWARD_ONLY);

		st.setInt(1, bundleImportId);
		res = st.executeQuery();
		conflictBehaviourMap = new HashMap<String, Integer>();
		while(res.next()) {
			Integer cb = ObjectTransformer.getInteger(res.getString("conflict_behaviour"), null);
			if(cb != null) {
				conflictBehaviourMap.put(res.getString("globalid"), cb);
			}
		}
		DB.close(res);
		DB.close(st);
	}

	protected int getConflictBehaviour(String globalid) {
		if(conflictBehaviourMap.containsKey(globalid)) {
			return ObjectTransformer.getInt(conflictBehaviourMap.get(globalid), 0);
		} else {
			return generalConflictBehaviour;
		}
	}

	protected int getMainObjectConflictBehaviour(StructureCopy copy, DBObject object) {
		List<DBObject> parentObjects = Collections.emptyList();

		try {
			parentObjects = findMainParentObjects(copy, object, allObjects);
		} catch(StructureCopyException e) {
			logger.error("Error while searching for MainParentObjects", e);
		}

		if(parentObjects.size() > 0) {
			if(parentObjects.size() > 1) {
				logger.warn("Found more than one main object for object {" + object.toString() + "}. Continuing anyway.");
			}
			DBObject o = parentObjects.get(0);
			return getConflictBehaviour(o.getOriginalId().toString());
		} else {
			return generalConflictBehaviour;
		}
	}

	/**
	 * Import the given object: register main objects, detect local conflicts
	 * and permission problems, and create, update or delete the local object
	 * @param copy copy instance
	 * @param object object to import
	 * @param firstRun true for the first run (import non-cross table objects), false for the second run (import cross-table objects)
	 * @return 0 if the object was created, 1 if an existing object was replaced, 2 if the object was deleted, 3 if nothing was done
	 * @exception StructureCopyException thrown when an import error occurred 
	 */
	protected int doCopyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
		int returnValue = 3;
		Table table = object.getSourceTable();

		if(firstRun && table.isCrossTable()) {
			// first run -> do not import cross tables
			return returnValue;
		} else if(!firstRun && !table.isCrossTable()) {
			// second run -> do not import non-cross tables
			return returnValue;
		}

		RuntimeProfiler.beginMark("ImportExport.ImportController.copyObject");

		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		if(!(object.getOriginalId() instanceof GlobalId)) {
			throw new StructureCopyException("Error while importing object {" + object + "}, object must have a global id");
		}
		GlobalId globalId = (GlobalId)object.getOriginalId();
		int bundleImportObjectId = -1;
		if(logger.isDebugEnabled()) {
			logger.debug("Importing object {" + object.getOriginalId() + "}");

			logger.debug(sqlCounter);
		}

		MainObjectData importedMainObjectAnalysis = null;
		// if the object is a main object (i.e. not a sub-object), it has to be registered in the table bundleimportobject
		if(!table.isCrossTable() && isMainObject(object)) {
			try {
				importedMainObjectAnalysis = analyzeObject(copy, object);

				// only register main objects during the non-cross-table run
				st = conn.prepareStatement("select id, action, udate, maxudate, numobjects from bundleimportobject where globalprefix = ? and globalid = ? and bundleimport_id = ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

				st.setObject(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				st.setInt(3, bundleImportId);
				res = st.executeQuery();

				if(!res.next()) {
					DB.close(res);
					DB.close(st);
					st = conn.prepareStatement("insert into bundleimportobject (bundleimport_id, udate, globalprefix, globalid, obj_type, action, maxudate, numobjects) values (?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

					st.setInt(1, bundleImportId);
					st.setInt(2, object.getUdate());
					st.setObject(3, globalId.getGlobalPrefix());
					st.setObject(4, globalId.getGlobalId());
					st.setObject(5, table.getProperty("ttype"));
					st.setString(6, (object instanceof DeletedDBObject ? "deleted" : (object instanceof ExcludedObject ? "excluded" : null)));
					st.setInt(7, importedMainObjectAnalysis.getMaxUdate());
					st.setInt(8, importedMainObjectAnalysis.getNumObjects());
					st.executeUpdate();
					res = st.getGeneratedKeys();
					if(res.next()) {
						bundleImportObjectId = res.getInt(1);
					}
				} else {
					bundleImportObjectId = res.getInt(1);
					// update action (if necessary)
					if(object instanceof DeletedDBObject) {
						res.updateString("action", "deleted");
					} else if (object instanceof ExcludedObject) {
						res.updateString("action", "excluded");
					}
					// update udate
					res.updateInt("udate", object.getUdate());

					// remember imported main object analysis
					res.updateInt("maxudate", importedMainObjectAnalysis.getMaxUdate());
					res.updateInt("numobjects", importedMainObjectAnalysis.getNumObjects());

					res.updateRow();
				}
			} catch(SQLException e) {
				throw new StructureCopyException("Error while importing object {" + globalId + "}", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}

		Object localId = getLocalId(copy, table, globalId);

		if(logger.isDebugEnabled()) {
			if(object instanceof DeletedDBObject) {
				if(localId == null) {
					logger.debug("object {" + object + "} would be removed, but does not exist locally anyway.");
				} else {
					logger.debug("object {" + object + "}, which was imported onto local id {" + localId + "} will be removed.");
				}
			} else if (object instanceof ExcludedObject) {
				if(localId == null) {
					logger.debug("object {" + object + "} is excluded from import and does not exist locally.");
				} else {
					logger.debug("object {" + object + "} is excluded from import, but exists locally (id {" + localId + "}).");
				}
			} else {
				if(localId == null) {
					logger.debug("object {" + object + "} is new");
				} else {
					logger.debug("object {" + object + "} is reimported onto local id {" + localId + "}");
				}
			}
		}

		DBObject localObject = null;
		//we have an excluded object that existed locally.
		//mark it as imported, so that its ID is referenced and references to it stay intact.
		if (localId != null && object instanceof ExcludedObject) {
			object.setNewId(localId);
		} else if (localId != null && isMainObject(object)) {
			// if the object already exists locally and it is a main object, we have to analyze the imported object and detect local conflicts/modifications
			object.setNewId(localId);

			// get the local object
			localObject = getObjectByID(copy, table, localId, null, null, false);

			if(localObject == null) {
				// something is wrong
				logger.error("Unable to find object from table {" + table + "} and id {" + localId + "}");
			}

			Map<ObjectKey, DBObject> allObjects = new HashMap<ObjectKey, DBObject>();
			if(logger.isDebugEnabled()) {
				logger.debug("Constructing object links for local object");
			}
			referenceRestrictor = this;
			table.getObjectLinks(copy, conn, allObjects, localObject, true);
			referenceRestrictor = null;
			if(logger.isDebugEnabled()) {
				logger.debug(sqlCounter);
			}

			// check permissions
			if (!checkLocalPermission(copy, localObject, object, object instanceof DeletedDBObject)) {
				addImportConflict(copy, bundleImportObjectId, localObject, "permission", false, null);
				return 3;
			}

			// check conflicts
			List<DBObject> checkedObjects = new Vector<DBObject>();
			List<Conflict> conflicts = new Vector<Conflict>();

			if(logger.isDebugEnabled()) {
				logger.debug("Checking conflicts for object {" + object + "}");
			}
			findConflicts(copy, object, object, -1, conflicts, checkedObjects);
			if(logger.isDebugEnabled()) {
				logger.debug(sqlCounter);
			}

			for(Conflict conflict: conflicts) {
				addImportConflict(copy, bundleImportObjectId, conflict.getConflictingObject(), conflict.getReason(), conflict.isRecoverable(), null);
			}

			checkedObjects.clear();
			conflicts.clear();

			if(logger.isDebugEnabled()) {
				logger.debug("Checking (local) conflicts for object {" + localObject + "}");
			}
			findConflicts(copy, localObject, localObject, getLastImportDate(copy, globalId), conflicts, checkedObjects);
			if(logger.isDebugEnabled()) {
				logger.debug(sqlCounter);
			}

			for(Conflict conflict: conflicts) {
				addImportConflict(copy, bundleImportObjectId, conflict.getConflictingObject(), conflict.getReason(), conflict.isRecoverable(), null);
			}

			MainObjectData lastImportAnalysis = getLastImportAnalysis(copy, globalId);
			if(importedMainObjectAnalysis != null && importedMainObjectAnalysis.equals(lastImportAnalysis)) {
				// the exported main object seems to be unmodified, mark it to not update it later
				markObjectModified(object, false);
			}

			if(object instanceof DeletedDBObject) {
				if(logger.isDebugEnabled()) {
					logger.debug("Checking references of object {" + object + "}, which will be removed.");
				}

				// For all objects who are referencing the object which will be removed,
				// add a conflict: the referencing object has to be removed by another import or local codes.
				List<Reference> foreignReferences = table.getAllForeignReferences();

				for (Reference ref: foreignReferences) {
					ReferenceDescriptor descriptor = ref.getReferenceDescriptor(conn);
					if(isMainTable(descriptor.getSourceTable())) {
						if(logger.isDebugEnabled()) {
							logger.debug("Getting references from {" + descriptor + "}");
						}
						List<DBObject> referencingObjects = getReferencingObjects(copy, localObject, descriptor, allObjects, true);
						for (DBObject refLocalObject : referencingObjects) {
							// check, if the referencing object is deleted itself
							// if this is the case, this is no conflict to be handled in the GUI
							GlobalId globalRefId = getGlobalId(copy, refLocalObject.getSourceTable(), refLocalObject.getId(), null, false);
							if(globalRefId != null) {
								try {
									st = conn.prepareStatement("SELECT id FROM bundleimportobject WHERE globalprefix = ? AND globalid = ? AND bundleimport_id = ? AND action = ?");

									st.setObject(1, globalRefId.getGlobalPrefix());
									st.setObject(2, globalRefId.getGlobalId());
									st.setInt(3, bundleImportId);
									st.setString(4, "deleted");
									res = st.executeQuery();

									if(res.next()) {
										// the referencing object itself is to be deleted, so we can accept this
										if(logger.isDebugEnabled()) {
											logger.debug("Referencing object {" + refLocalObject + "} will be removed itself, so no conflict");
										}
										continue;
									}
								} catch(SQLException e) {
									throw new StructureCopyException("Error while checking conflicts for removed object {" + object + "}");
								} finally {
									DB.close(res);
									DB.close(st);
								}
							}
							if(logger.isDebugEnabled()) {
								logger.debug("Adding referencing object {" + refLocalObject + "} as conflict for deleted object {" + object + "}");
							}
							addImportConflict(copy, bundleImportObjectId, refLocalObject, "referenced", true, null);
						}
						if(logger.isDebugEnabled()) {
							logger.debug(sqlCounter);
						}
					}
				}
				// all conflicts, for which the object to be deleted is the reason can be removed, since this conflict has been resolved
				try {
					st = conn.prepareStatement("DELETE FROM bundleimportconflict WHERE reason_obj_type = ? AND reason_obj_id = ? AND reason = ?");
					st.setInt(1, ObjectTransformer.getInt(table.getProperty("ttype"), 0));
					st.setObject(2, localId);
					st.setString(3, "referenced");
					st.executeUpdate();
				} catch(SQLException e) {
					throw new StructureCopyException("Error while checking conflicts for removed object {" + object + "}");
				} finally {
					DB.close(st);
				}
			}
		} else if(localId == null && object instanceof ExcludedObject) {
			// non-existing excluded object -> check if the excluded object has
			// a sub-reference, this will be treated as a conflict
			if(checkExcludedObjects(object.getSourceTable())) {
				// Add a new conflict: object generates a conflict, since it
				// does not exist but there are objects depending on it.
				addImportConflict(copy, bundleImportObjectId, object, "existance", false,
						((ExcludedObject) object).getName());
			}
		} else if(localId == null && !(object instanceof DeletedDBObject)) {
			// the object does not exist locally and ist to be created

			// check permissions
			int checkResult = checkCreatePermission(copy, object);
			switch (checkResult) {
				case PERMCHECK_NOPERM: // permission error
					addImportConflict(copy, bundleImportObjectId, object, "permission", false, null);
					return 3;
	
				case PERMCHECK_NOFOLDER: // folder error
					addImportConflict(copy, bundleImportObjectId, object, "folder", true, null);
					return 3;
	
				default:
					// check for page-specific conflicts
					if (isPageObject(object)) {
						Conflict languageVariantConflict = checkPageConflictWithLanguageVariant(copy, object);
						if (languageVariantConflict != null) {
							addImportConflict(copy, bundleImportObjectId, languageVariantConflict.getConflictingObject(),
									languageVariantConflict.getReason(), languageVariantConflict.isRecoverable(), null);
						}
					} 
					break;
			}
		}

		if(!dryRun && !(object instanceof ExcludedObject)) {
			// do the import 
			if(table.isCrossTable()) {
				// cross table
				if(localId != null) {
					// deep scan has already reimported necessary cross table information -> do nothing
					object.setNewId(localId);
					returnValue = 1;
				} else if(!(object instanceof DeletedDBObject)){
					try {
						// new cross table data, insert it
						boolean allReferencesSet = true;

						if(table.isSetReferences()) {
							JAXBreferenceType[] ref = table.getReferences().getRef();

							for(int i=0; i<ref.length && allReferencesSet; i++) {
								ReferenceDescriptor referenceDescriptor = ((Reference)ref[i]).getReferenceDescriptor(conn);
								DBObject reference = getReferencedObject(copy, object, referenceDescriptor, allObjects, true, true);
								if(reference != null) {
									if(logger.isDebugEnabled()) {
										logger.debug("Following reference {" + referenceDescriptor.getLinkColumn() + "} for object {" + globalId + "} to {" + reference + "}");
									}
									currentImportedObject.getDataMap().put(referenceDescriptor.getLinkColumn(), reference.getId());
								} else {
									if(logger.isDebugEnabled()) {
										logger.debug("Reference {" + referenceDescriptor.getLinkColumn() + "} for object {" + globalId + "} is empty, skipping cross table object.");
									}
									allReferencesSet = false;
								}
							}
						}
						if(allReferencesSet) {
							Table.MultiReferenceKey crossKey = currentImportedObject.insertCrossObject(copy, table);
							object.setNewId(crossKey);

							if(crossKey.getReferences().length == 2){
								// add objects to mappedglobalid
								try {
									st = conn.prepareStatement("SELECT * FROM mappedglobalid WHERE globalprefix = ? AND globalid = ? AND tablename = ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
									st.setObject(1, globalId.getGlobalPrefix());
									st.setObject(2, globalId.getGlobalId());
									st.setObject(3, table.getName());
									res = st.executeQuery();
									if(res.next()) {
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
							// skip this object, since not all referenced objects are available
							object.setMetaProperty(SKIPPED, Boolean.TRUE);
						}
					} catch(StructureCopyException e) {
						throw e;
					} catch(Exception e) {
						throw new StructureCopyException("Error while importing object {" + object + "} ", e);
					}

					returnValue = 0;
				}
			} else {
				// main object
				int conflictBehaviour = getMainObjectConflictBehaviour(copy, object);

				if(localId != null && object instanceof DeletedDBObject) {
					if(conflictBehaviour == CONFLICT_OVERWRITE || !isMainParentInConflict(copy, object)) {
						Map<ObjectKey, DBObject> tempObjects = new HashMap<ObjectKey, DBObject>();
						// local object should be deleted
						deleteLocalObjectIfNotImported(copy, localObject, tempObjects);
						returnValue = 2;
						handleObjectAfterImport(copy, object, bundleImportObjectId, 2, false, -1);
					}
				} else if(localId != null) {
					// existing main object
					if(conflictBehaviour != CONFLICT_COPY && conflictBehaviour != CONFLICT_IGNORE && conflictBehaviour != CONFLICT_ABORT) {
						// overwrite the local object
						updateUserIds(table, currentImportedObject, userId, true, true, true, true);
						currentImportedObject.updateObject(copy, table, localId);
						returnValue = 1;
						object.setNewId(localId);

						// make sure all subobjects of an object which is to be
						// overwritten will be removed/overwritten
						if(isMainObject(object)) {
							Map<ObjectKey, DBObject> tempAllObjects = new HashMap<ObjectKey, DBObject>();
							deleteLocalObjectIfNotImported(copy, localObject, tempAllObjects);
						}

						handleObjectAfterImport(copy, object, bundleImportObjectId, 1, false, -1);
						if(logger.isDebugEnabled()) {
							logger.debug("Imported object {" + object.getOriginalId() + "} over existing {" + localId + "}");
						}
					} else if(isMainParentInConflict(copy, object)) {
						// we should not overwrite or delete something
						switch (conflictBehaviour) {
							case CONFLICT_IGNORE:
								// handle ignored objects
								returnValue = 3;
								object.setNewId(localId);
								object.setMetaProperty(SKIPPED, Boolean.TRUE);
								handleObjectAfterImport(copy, object, bundleImportObjectId, 3, false, -1);
								if(logger.isDebugEnabled()) {
									logger.debug("Ignored object {" + object.getOriginalId() + "} (object had a conflict)");
								}
								break;

							case CONFLICT_COPY:
								// create a copy of the object
								updateUserIds(table, currentImportedObject, userId, true, true, true, true);
								localId = new Integer(currentImportedObject.insertObject(copy, table));
								object.setNewId(localId);
								int copyId = 0;

								// register the object with the newly imported globalId
								GlobalId newGlobalId = getGlobalId(copy, table, localId, globalPrefix);
								if(isMainObject(object)) {
									try {
										st = conn.prepareStatement("insert into bundleimportobject (bundleimport_id, udate, globalprefix, globalid, obj_type, action) values (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

										st.setInt(1, bundleImportId);
										st.setInt(2, object.getUdate());
										st.setObject(3, newGlobalId.getGlobalPrefix());
										st.setObject(4, newGlobalId.getGlobalId());
										st.setObject(5, table.getProperty("ttype"));
										st.setString(6, "copied");
										st.executeUpdate();
										res = st.getGeneratedKeys();
										if(res.next()) {
											copyId = res.getInt(1);
										}
									} catch (SQLException e) {
										throw new StructureCopyException("Error while copying object {" + object.getOriginalId() + "}", e);
									} finally {
										DB.close(res);
										DB.close(st);
									}
								}

								// mark object as copied
								handleObjectAfterImport(copy, object, bundleImportObjectId, 0, false, copyId);
								returnValue = 0;
								if(logger.isDebugEnabled()) {
									logger.debug("Copied object {" + object.getOriginalId() + "} onto {" + localId + "} (object had a conflict)");
								}
								break;

							case CONFLICT_ABORT:
								throw new StructureCopyInterruptedException("Aborting import which was started by a user who cannot resolve conflicts.");

							default:
								break;
						}
					} else {
						// no conflict: only update the local object, if the imported object was modified
						updateUserIds(table, currentImportedObject, userId, true, true, true, true);
						if(isObjectMarkedModified(copy, object)) {
							currentImportedObject.updateObject(copy, table, localId);
							returnValue = 1;
						} else {
							returnValue = 3;
						}
						object.setNewId(localId);

						// make sure all subobjects of an object which is to be
						// overwritten will be removed/overwritten
						if(isMainObject(object)) {
							Map<ObjectKey, DBObject> tempAllObjects = new HashMap<ObjectKey, DBObject>();
							deleteLocalObjectIfNotImported(copy, localObject, tempAllObjects);
						}

						handleObjectAfterImport(copy, object, bundleImportObjectId, returnValue, false, -1);
						if(logger.isDebugEnabled()) {
							if(returnValue == 1) {
								logger.debug("Imported object {" + object.getOriginalId() + "} over existing {" + localId + "}");
							} else if(returnValue == 3) {
								logger.debug("Did not overwrite existing {" + localId + "} with unmodified object {" + object.getOriginalId() + "}");
							}
						}
					}
				} else if(!(object instanceof DeletedDBObject)) {
					// non existing main object

					if(conflictBehaviour == CONFLICT_IGNORE && isMainParentInConflict(copy, object)) {
						// handle ignored objects
						returnValue = 3;
						object.setMetaProperty(SKIPPED, Boolean.TRUE);
						handleObjectAfterImport(copy, object, bundleImportObjectId, 3, false, -1);
						if(logger.isDebugEnabled()) {
							logger.debug("Ignored object {" + object.getOriginalId() + "} (object had a conflict)");
						}
					} else {
						// create new object
						updateUserIds(table, currentImportedObject, userId, true, true, true, true);
						Integer importedObjectId = new Integer(currentImportedObject.insertObject(copy, table));
						object.setNewId(importedObjectId);
						handleObjectAfterImport(copy, object, bundleImportObjectId, 0, true, -1);
						returnValue = 0;
						if(logger.isDebugEnabled()) {
							logger.debug("Imported object {" + object.getOriginalId() + "} onto {" + importedObjectId + "}");
						}
					}
				}
			}
		}

		if(copyWorkPhase != null) {
			if(table.isCrossTable()) {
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
	 * Do an analysis of the given object (including all structural sub-objects)
	 * @param object object to analyze
	 * @return the analysis of the object
	 * @throws StructureCopyException
	 */
	protected MainObjectData analyzeObject(StructureCopy copy, DBObject object) throws StructureCopyException {
		Object storedAnalysis = object.getMetaProperty(OBJECT_ANALYSIS);

		if(storedAnalysis instanceof MainObjectData) {
			// analysis already done
			return (MainObjectData)storedAnalysis;
		}

		// start new analysis
		MainObjectData mainObjectData = new MainObjectData();
		analyzeObject(copy, object, mainObjectData);
		object.setMetaProperty(OBJECT_ANALYSIS, mainObjectData);

		return mainObjectData;
	}

	/**
	 * Do an analysis of the given object (including all structural sub-objects)
	 * and store the analysis result in the given object
	 * @param object object to analyze
	 * @param mainObjectData analysis object for storing the analysis data
	 * @throws StructureCopyException
	 */
	protected void analyzeObject(StructureCopy copy, DBObject object, MainObjectData mainObjectData) throws StructureCopyException {
		if(object == null) {
			return;
		}

		mainObjectData.addUdateSample(object.getUdate());
		mainObjectData.incNumObjects();
		Table table = object.getSourceTable();

		if(table.isSetReferences()) {
			JAXBreferenceType[] ref = table.getReferences().getRef();

			for(int i=0; i<ref.length; i++) {
				Reference reference = (Reference)ref[i];
				ReferenceDescriptor referenceDescriptor = reference.getReferenceDescriptor(copy.getConnection());

				if(isReferencePathToMainObject(copy, referenceDescriptor, object, false)) {
					DBObject refObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);
					if(refObject != null) {
						analyzeObject(copy, refObject, mainObjectData);
					}
				}
			}
		}

		List<Reference> foreignReferences = table.getDeepCopyForeignReferences();
		for(Reference reference: foreignReferences) {
			ReferenceDescriptor descriptor = reference.getReferenceDescriptor(copy.getConnection());
			if(isReferencePathToMainObject(copy, descriptor, object, true)) {
				List<DBObject> referencingObjects = getReferencingObjects(copy, object, descriptor, allObjects, false);
				if(referencingObjects != null) {
					for(DBObject refObject: referencingObjects) {
						analyzeObject(copy, refObject, mainObjectData);
					}
				}
			}
		}
	}

	/**
	 * Mark the given object as modified (true) or unmodified (false)
	 * @param object object to mark
	 * @param modified true for modified objects, false for unmodified ones
	 */
	protected void markObjectModified(DBObject object, boolean modified) {
		if(modified) {
			object.setMetaProperty(OBJECT_UNMODIFIED, null);
		} else {
			object.setMetaProperty(OBJECT_UNMODIFIED, Boolean.TRUE);
		}
	}

	/**
	 * Is the given object marked modified (i.e. it could not be determined that
	 * the object has not been modified, based on the analysis data)
	 * @param copy copy instance
	 * @param object object to check
	 * @return true if the object is marked modified, false if not
	 * @throws StructureCopyException
	 */
	protected boolean isObjectMarkedModified(StructureCopy copy, DBObject object) throws StructureCopyException {
		if(isMainObject(object)) {
			return !ObjectTransformer.getBoolean(object.getMetaProperty(OBJECT_UNMODIFIED), false);
		} else {
			return isMainParentMarkedModified(copy, object);
		}
	}

	/**
	 * Check, if any of the main parents of the given object is marked modified.
	 * 
	 * @param copy
	 * @param object
	 * @return
	 * @throws StructureCopyException
	 */
	protected boolean isMainParentMarkedModified(StructureCopy copy, DBObject object) throws StructureCopyException {
		List<DBObject> mainParentObjects = findMainParentObjects(copy, object, allObjects);
		boolean markedModified = false;

		if(mainParentObjects.isEmpty()) {
			// found no main parents?! lets just say it is modified to be on the safe side
			return true;
		}

		for(Iterator<DBObject> iterator = mainParentObjects.iterator(); !markedModified && iterator.hasNext();) {
			DBObject mainParent = iterator.next();

			if(mainParent.getMetaProperty(OBJECT_ANALYSIS) == null) {
				logger.warn("main object {" + mainParent + "} of {" + object + "} not yet analyzed, will assume that is was modified!");

				return true;
			} else {
				markedModified |= isObjectMarkedModified(copy, mainParent);
			}
		}

		return markedModified;
	}

	/**
	 * Check, if an object with given globalid {@link GlobalId} has
	 * been imported
	 * @param table table of the object
	 * @param globalId globalId to check
	 * @return true when an object with the given global id was imported
	 */
	protected boolean isImported(Table table, GlobalId globalId) {
		if(globalId == null) {
			// without a global id, the object cannot be imported
			return false;
		}

		ObjectKey key = ObjectKey.getObjectKey(table, globalId);
		return allObjects.containsKey(key);
	}

	/**
	 * Do a deep scan through all objects below and including the given object
	 * and delete all local objects, which are not imported
	 * @param copy copy instance
	 * @param localObject local object to fix
	 * @param allObjects map of all known objects
	 * @exception StructureCopyException
	 */
	protected void deleteLocalObjectIfNotImported(StructureCopy copy, DBObject localObject, Map<ObjectKey, DBObject> allObjects) throws StructureCopyException {
		if(localObject == null) {
			return;
		}

		// delete sub objects
		deleteNotImportedSubObjects(copy, localObject, allObjects);

		Table table = localObject.getSourceTable();
		GlobalId globalId = getGlobalId(copy, table, localObject.getId(), globalPrefix, false);

		// if the globalId is no longer contained in the imported objects, we can really delete the local object
		if(!isImported(table, globalId)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Deleting local object {" + localObject + "}, since it is not imported");
			}
			Connection conn = copy.getConnection();
			PreparedStatement st = null;

			try {
				// exception for part: remove the corresponding entries from
				// value and value_nodeversion
				String sql;

				if("part".equals(table.getName())) {
					sql = "DELETE part, value, value_nodeversion FROM part LEFT JOIN value on value.part_id = part.id LEFT JOIN value_nodeversion on value_nodeversion.part_id = part.id WHERE part.id = ?";
				} else {
					StringBuilder builder = new StringBuilder();
					builder.append("DELETE FROM ").append(table.getName()).append(" WHERE ");

					if(table.isCrossTable()) {
						builder.append(StringUtils.merge(table.getCrossTableId(), " AND ", "", " = ?"));
					} else {
						builder.append(table.getIdcol()).append(" = ?");
					}

					sql = builder.toString();
				}

				st = conn.prepareStatement(sql);

				if(table.isCrossTable()) {
					Object localId = localObject.getId();
					if(localId instanceof MultiReferenceKey) {
						MultiReferenceKey key = (MultiReferenceKey)localId;
						int paramCounter = 1;
						for(int i=0; i<key.getReferences().length; i++) {
							st.setObject(paramCounter ++, key.getReferences()[i]);
						}
					} else {
						throw new StructureCopyException("uuups");
					}
				} else {
					st.setObject(1, localObject.getId());
				}
				st.executeUpdate();
			} catch(StructureCopyException e) {
				throw e;
			} catch (SQLException e) {
				throw new StructureCopyException("Error while removing local object {" + localObject + "}", e);
			} finally {
				DB.close(st);
			}
		}
	}

	/**
	 * Do a deep scan through all sub objects of the given object and delete
	 * the local objects, which are not imported
	 * 
	 * @param copy
	 * @param localObject
	 * @param allObjects
	 * @throws StructureCopyException
	 */
	private void deleteNotImportedSubObjects(StructureCopy copy, DBObject localObject, Map<ObjectKey, DBObject> allObjects) throws StructureCopyException {
		if(localObject == null) {
			return;
		}

		Table table = localObject.getSourceTable();
		Connection conn = copy.getConnection();

		if(table.isSetReferences()) {
			JAXBreferenceType[] ref = table.getReferences().getRef();

			for(int i=0; i<ref.length; i++) {
				ReferenceDescriptor descriptor = ((Reference)ref[i]).getReferenceDescriptor(conn);
				if(isReferencePathToMainObject(copy, descriptor, localObject, false)) {
					DBObject refObject = getReferencedObject(copy, localObject, descriptor, allObjects, true, true);
					deleteLocalObjectIfNotImported(copy, refObject, allObjects);
				}
			}
		}

		List<Reference> foreignReferences = table.getDeepCopyForeignReferences();
		for(Reference ref: foreignReferences) {
			ReferenceDescriptor descriptor = ref.getReferenceDescriptor(conn);
			if(isReferencePathToMainObject(copy, descriptor, localObject, true)) {
				List<DBObject> referencingObjects = getReferencingObjects(copy, localObject, descriptor, allObjects, true);
				for(DBObject refObject: referencingObjects) {
					deleteLocalObjectIfNotImported(copy, refObject, allObjects);
				}
			}
		}
	}

	/**
	 * Check, if the main parent of the given object is in conflict
	 * @param copy copy instance
	 * @param object check this object against conflicts
	 * @return true when the main parent is in conflict, false if not
	 */
	protected boolean isMainParentInConflict(StructureCopy copy, DBObject object) throws StructureCopyException {
		if(logger.isDebugEnabled()) {
			logger.debug("Checking conflicts for object {" + object + "}");
		}
		boolean conflictFound = false;
		List<DBObject> mainParents = findMainParentObjects(copy, object, allObjects);
		for(Iterator<DBObject> iterator = mainParents.iterator(); iterator.hasNext() && !conflictFound; ) {
			DBObject mainParentObject = iterator.next();

			conflictFound |= isInConflict(copy, mainParentObject);
			if(conflictFound) {
				if(logger.isDebugEnabled()) {
					if(mainParentObject == object) {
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
	 * Marks the given object with the given handled action
	 * 
	 * @param object object to mark
	 * @param handledAction action to set on the object
	 */
	protected static void setHandledAction(DBObject object, int handledAction) {
		object.setMetaProperty("elbedor.handledaction", new Integer(handledAction));
	}

	/**
	 * Get the handledAction from the given object. will throw an exception. Use
	 * the other method if you want to check, if the handledaction was set.
	 * 
	 * @param object
	 *            object to extract from
	 * @return handled action
	 * @throws StructureCopyException
	 *             when no handled action is set on the object
	 */
	protected static int getHandledAction(DBObject object) throws StructureCopyException {
		return getHandledAction(object, true);
	}

	/**
	 * Extract the handledAction of the given object. Depending on exceptions
	 * flag, an exception will be thrown when the handledAction was not set
	 * before.
	 * 
	 * @param object
	 *            object to extract from
	 * @param exceptionIfNotFound
	 *            if set to true, then an exception will be thrown when the
	 *            handledAction has not ben set
	 * @return the handledAction, might be -1 when not set.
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
	 * Handle the given object after the object was imported, overwriting
	 * another object or skipped
	 * @param copy copy instance
	 * @param object handled object
	 * @param importObjectId id of the entry in <code>bundleimportobject</code> for the given object
	 * @param handledAction what happened with the object? (0 if it was imported, 1 if it overwrote the local version, 2 if it was deleted, 3 if it was ignored)
	 * @param insertIntoMappedGlobalId if <code>true</code>, create an entry in <code>mappedglobalid</code>
	 * @param copyId if action is copy, insert the id here, otherwise <=0
	 * @exception StructureCopyException thrown when an error occurred
	 */
	protected void handleObjectAfterImport(StructureCopy copy, DBObject object, int importObjectId, int handledAction, boolean insertIntoMappedGlobalId, int copyId) throws StructureCopyException {
		Table table = object.getSourceTable();
		Object importedObjectId = object.getId();
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		GlobalId globalId = (GlobalId)object.getOriginalId();

		if (copyId < 0) {
			copyId = 0;
		}

		try {
			// update bundleimportobject record
			if(isMainObject(object)) {
				// only main objects are registered in bundleimportobject
				setHandledAction(object, handledAction);

				st = conn.prepareStatement("UPDATE bundleimportobject SET action = ?, copy_id = ? WHERE id = ?");

				String action = null;
				switch(handledAction) {
					case 0:
						action = (insertIntoMappedGlobalId ? "created" : "ignored"); 
						break;
					case 1:
						action = "replaced";
						break;
					case 2:
						action = "deleted";
						// remember removed objects for dirting
						removedObjects.add(object);
						break;
					case 3:
						action = "ignored";
						break;
					default:
						break;
				}
				st.setObject(1, action);
				st.setInt(2, copyId);
				st.setInt(3, importObjectId);
				st.executeUpdate();
				DB.close(st);

				// write logcmd entries
				int cmdDescId = 0;
				switch(handledAction) {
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
				}
				int ttype = ObjectTransformer.getInt(table.getProperty("ttype"), 0);
				int objId = ObjectTransformer.getInt(object.getNewId(), 0);
				if(cmdDescId != 0 && ttype != 0 && objId != 0) {
					st = conn.prepareStatement("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, o_id2, info, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)");
					st.setInt(1, userId);
					st.setInt(2, cmdDescId);
					st.setInt(3, ttype);
					st.setInt(4, objId);
					st.setInt(5, 0);
					st.setString(6, "Import");
					st.setInt(7, (int)(System.currentTimeMillis() / 1000));
					st.executeUpdate();
					DB.close(st);
				}
			}
			// add bindata for (imported) contentfiles
			if(handledAction != 3 && "contentfile".equals(table.getName())) {
				byte [] binData = (byte[])currentImportedObject.getDataMap().get("binarydata");

				if(!dbFileContentInDB) {
					switch(handledAction) {
						case 0:
						case 1:
							writeDBFile(binData, importedObjectId, new File(copy.resolveProperties("${filepath}")));
							break;
						case 2:
							File binFile = new File(copy.resolveProperties("${filepath}"), importedObjectId + ".bin");
							if(binFile.exists()) {
								if(!binFile.delete()) {
									throw new StructureCopyException("Error while deleting binfile {" + binFile.getAbsolutePath() + "}");
								}
							}
							break;
						default:
							break;
					}
				} else {
					switch(handledAction) {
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
						default:
							break;
					}

					st.executeUpdate();
				}
			}

			if(insertIntoMappedGlobalId) {
				DB.close(res);
				DB.close(st);

				// add objects to mappedglobalid
				st = conn.prepareStatement("SELECT * From mappedglobalid WHERE globalprefix = ? AND globalid = ? AND tablename = ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

				st.setObject(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				st.setObject(3, table.getName());
				res = st.executeQuery();
				if(res.next()) {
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

			if(handledAction == 0 && insertIntoMappedGlobalId) {
				checkMissingReferences(copy, table, globalId, importedObjectId);
			}

			if(handledAction == 0) {
				// set node id for imported constructs
				if("construct".equals(table.getName()) && givenFolderId != 0) {
					try {
						st = conn.prepareStatement("INSERT INTO construct_node (construct_id, node_id) SELECT " + importedObjectId + ", node_id FROM folder WHERE id = ?");
						st.setObject(1, givenFolderId);
						st.executeUpdate(); 
					} finally {
						DB.close(st);
					}
				}

				// set folder for imported templates
				if("template".equals(table.getName()) && givenFolderId != 0) {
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

			if (handledAction == 2) {
				// cleanup permissions of removed objects
				int objType = ObjectTransformer.getInt(object.getSourceTable().getProperty("ttype"), -1);

				switch (objType) {
				case 10203:
					// remove permissions set on the object
					DBUtils.executeUpdate("DELETE FROM perm WHERE o_type = ? AND o_id = ?", new Object[] {
							10203, importedObjectId });
					break;

				default:
					break;
				}
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while importing object {" + object.getOriginalId() + "}", e);
		} catch (NodeException e) {
			throw new StructureCopyException("Error while importing object {" + object.getOriginalId() + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Write the binary data to file
	 * @param binData binary data to write
	 * @param id id (of a contentfile) assigned to the data
	 * @param path path to write the data to (resulting in a filename <code>id.bin</code>) 
	 * @exception StructureCopyException thrown when an error occurred 
	 */
	protected void writeDBFile(byte[] binData, Object id, File path) throws StructureCopyException {
		if(binData == null) {
			return;
		}
		try {
		FileOutputStream outFile = new FileOutputStream(new File(path, id + ".bin"));
		outFile.write(binData);
		outFile.close();
		} catch(IOException e) {
			throw new StructureCopyException("Error while importing file {" + id + "}", e);
		}
	}

	/**
	 * Import the given object.
	 * @param copy copy instance
	 * @param object object to import
	 * @param firstRun true for the first run (non-cross tables), false for the second run (cross tables)
	 * @return result of {@link #doCopyObject(StructureCopy, DBObject, boolean)}
	 * @exception StructureCopyException thrown when an import error occurred
	 */
	@Override
	public int copyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
		return doCopyObject(copy, object, firstRun);
	}

	/**
	 * Get the local id of the given object, which is identified in either the
	 * local database (imported onto existing objects) or in the table mappedglobalid (newly imported objects
	 * @param copy copyinstance
	 * @param object object to get the id for
	 * @return id of the local object
	 * @exception StructureCopyException
	 */
	protected Object getLocalId(StructureCopy copy, DBObject object) throws StructureCopyException {
		Object id = object.getId();
		if(id instanceof GlobalId) {
			// get the local id from the mappedglobalid table
			return getLocalId(copy, object.getSourceTable(), (GlobalId)id);
		} else {
			// the object already exists, its id needs no translation
			return id;
		}
	}

	/**
	 * Check the given object and all its sub objects for local conflicts.
	 * 
	 * @param copy
	 *            copy instance
	 * @param object
	 *            current object
	 * @param mainObject
	 *            the main object from where this is resolved
	 * @param lastImportDate
	 *            Date when this object was last imported
	 * @param conflicts list of detected conflicts, found conflicts are added to this list
	 * @param checkedObjects list of all objects checked already
	 * @return true if a sub object (which is no main object) has a conflict, false if not
	 * @throws StructureCopyException
	 */
	protected boolean findConflicts(StructureCopy copy, DBObject object, DBObject mainObject, int lastImportDate, List<Conflict> conflicts, List<DBObject> checkedObjects) throws StructureCopyException {
		if (checkedObjects.contains(object)) {
			return false;
		}

		checkedObjects.add(object);

		ImportConflictResult localConflict = hasLocalConflict(copy, object, mainObject, lastImportDate);
                
		if(localConflict.isConflict()){
			// there is a conflict, we cannot continue down the depth tree
			if(isMainObject(object)) {
				// we reached a main object: mark it as conflicting
				conflicts.add(new Conflict(object, "modified", true));

				return false;
			} else {
				// let the calling object know about the conflict
				return true;
			}
		} else {
			// iterate all referenced/referencing objects and traverse down there to detect further conflicts 
			Table table = object.getSourceTable();
			boolean subConflict = false;

			if(table.isSetReferences()) {
				JAXBreferenceType[] ref = table.getReferences().getRef();

				for(int i=0; i<ref.length; i++) {
					Reference reference = (Reference)ref[i];
					ReferenceDescriptor referenceDescriptor = reference.getReferenceDescriptor(copy.getConnection());

					if(isReferencePathToMainObject(copy, referenceDescriptor, object, false)) {
						DBObject refObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);
						if(refObject != null) {
							if(logger.isDebugEnabled()) {
								logger.debug("Checking referenced subobject {" + refObject + "} for conflicts");
							}
							subConflict |= findConflicts(copy, refObject, mainObject, localConflict.getLastImportDate(), conflicts, checkedObjects);
						}
					}
				}
			}

			List<Reference> foreignReferences = table.getDeepCopyForeignReferences();
			for(Reference reference: foreignReferences) {
				ReferenceDescriptor descriptor = reference.getReferenceDescriptor(copy.getConnection());
				if(isReferencePathToMainObject(copy, descriptor, object, true)) {
					List<DBObject> referencingObjects = getReferencingObjects(copy, object, descriptor, allObjects, false);

					if(referencingObjects != null) {
						for(DBObject refObject: referencingObjects) {
							if(logger.isDebugEnabled()) {
								logger.debug("Checking referencing subobject {" + refObject + "} for conflicts");
							}
							subConflict |= findConflicts(copy, refObject, mainObject, localConflict.getLastImportDate(), conflicts, checkedObjects);
						}
					}
				}
			}

			if(subConflict) {
				if(isMainObject(object)) {
					// this is a main object, mark it
					conflicts.add(new Conflict(object, "modifiedsub", true));

					return false;
				} else {
					// we have a sub object, so let the calling object know about the conflict
					return true;
				}
			}
		}

		// no conflict was found for the current object
                return false;
	}

	/**
	 * Check, if the object is in conflict
	 * @param copy copy instance
	 * @param object object to check
	 * @return true for conflicting, false if not
	 * @exception StructureCopyException
	 */
	protected boolean isInConflict(StructureCopy copy, DBObject object) throws StructureCopyException {
		if(object == null) {
			return false;
		}
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		GlobalId globalId = (GlobalId)object.getOriginalId();

		try {
			// check, if the object is the source of a conflict
			st = conn.prepareStatement("select bundleimportconflict.id from bundleimportobject left join bundleimportconflict on bundleimportobject.id = bundleimportconflict.bundleimportobject_id where bundleimport_id = ? and globalprefix = ? and globalid = ? and bundleimportconflict.id is not null");
			st.setInt(1, bundleImportId);
			st.setObject(2, globalId.getGlobalPrefix());
			st.setObject(3, globalId.getGlobalId());
			res = st.executeQuery();

			return res.next();
		} catch(SQLException e) {
			throw new StructureCopyException("Error while importing object",e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	protected ImportConflictResult hasLocalObjectConflict(StructureCopy copy, DBObject object, int lastMainImportDate) throws StructureCopyException {
		if(object.getSourceTable().isCrossTable()) {
			return new ImportConflictResult(false, lastMainImportDate);
		}

		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		Object localId = object.getOriginalId();
		int localDate = ObjectTransformer.getInt(object.getMetaProperty(UDATE_COLUMN), object.getUdate());

		if(localDate < 0) {
			// we have not internal udate information -> fetch udate information from udate table
			try {
				st = conn.prepareStatement("select udate from udate where o_id = ? and tablename = ?");
				st.setObject(1, localId);
				st.setString(2, object.getSourceTable().getName());
				res = st.executeQuery();
				if(res.next()) {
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

		if(localDate > lastMainImportDate) {
			// local date is newer than last import date of the main object -> the object was modified locally
			return new ImportConflictResult(true, lastMainImportDate);
		}

		// everything fine
		return new ImportConflictResult(false, lastMainImportDate);
	}

	/**
	 * Get the timestamp of the last successful import for the object with given
	 * globalid
	 * 
	 * @param copy
	 *            copy instance
	 * @param globalId
	 *            globalid of the object
	 * @return timestamp of the last successful import
	 * @exception StructureCopyException
	 *                thrown when an error occurred
	 */
	protected int getLastImportDate(StructureCopy copy, GlobalId globalId) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("select max(date) lastimportdate from bundleimportobject left join bundleimport on bundleimportobject.bundleimport_id = bundleimport.id where bundleimportobject.globalprefix = ? and bundleimportobject.globalid = ? and bundleimport_id != ? and bundleimportobject.action in (?, ?)");

			st.setObject(1, globalId.getGlobalPrefix());
			st.setObject(2, globalId.getGlobalId());
			st.setInt(3, bundleImportId);
			st.setObject(4, "created");
			st.setObject(5, "replaced");
			res = st.executeQuery();
			if(res.next()) {
				return res.getInt("lastimportdate");
			} else {
				return -1;
			}
		} catch(SQLException e) {
			throw new StructureCopyException("");
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Get the analysis of the last import of the main object with given globalid
	 * @param copy copy instance
	 * @param globalId globalid of the object
	 * @return analysis of the last import (or null if the object was not imported before)
	 * @exception StructureCopyException thrown when an error occurred
	 */
	protected MainObjectData getLastImportAnalysis(StructureCopy copy, GlobalId globalId) throws StructureCopyException {
		Connection conn = copy.getConnection();

		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("select bundleimport_id, maxudate, numobjects from bundleimportobject left join bundleimport on bundleimportobject.bundleimport_id = bundleimport.id left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundlebuild.bundle_id = ? and bundleimportobject.globalprefix = ? and bundleimportobject.globalid = ? and bundleimport_id != ? and bundleimportobject.action in (?, ?) order by bundleimport.date desc limit 1");

			st.setInt(1, bundleId);
			st.setObject(2, globalId.getGlobalPrefix());
			st.setObject(3, globalId.getGlobalId());
			st.setInt(4, bundleImportId);
			st.setObject(5, "created");
			st.setObject(6, "replaced");
			res = st.executeQuery();
			if(res.next()) {
				return new MainObjectData(res.getInt("maxudate"), res.getInt("numobjects"));
			} else {
				return null;
			}
		} catch(SQLException e) {
			throw new StructureCopyException("Error while checking object '" + globalId + "' for modifications");
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Checks whether this imported object has local modifications
	 * 
	 * @param copy
	 *            copy instance
	 * @param object
	 *            imported object to check for conflicts
	 * @param lastMainImportDate
	 *            date of the last successful import of the main object
	 *            (used for objects which are no main objects)
	 * @return result of the check, containing the conflict flag and the
	 *         date of the last import
	 * @throws StructureCopyException
	 *             thrown when an error occurred
	 */
	protected ImportConflictResult hasImportedObjectLocalConflict(StructureCopy copy, DBObject object, DBObject mainObject, int lastMainImportDate) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		GlobalId globalId = (GlobalId)object.getOriginalId();

		try {
			int lastImportDate = -1;

			// this is an imported object, get the last import date from bundleimportobject for this object
			if(isMainObject(object)) {
				lastImportDate = getLastImportDate(copy, globalId);

				if(lastImportDate <= 0) {
					// no import date found -> we can not have a local conflict
					return new ImportConflictResult(false, -1);
				}
			} else {
				// use the last import date of the main object
				lastImportDate = lastMainImportDate;
			}

			int localUdate = ObjectTransformer.getInt(object.getMetaProperty(UDATE_COLUMN), -1);

			if(localUdate < 0) {
				// we have not internal udate information -> fetch udate information from udate table
				st = conn.prepareStatement("select udate, udate.o_id from mappedglobalid left join udate on mappedglobalid.localid = udate.o_id and mappedglobalid.tablename = udate.tablename where globalprefix = ? and globalid = ?");
				st.setObject(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				res = st.executeQuery();
				if(res.next()) {
					localUdate = res.getInt("udate");

					object.setMetaProperty(UDATE_COLUMN, new Integer(localUdate));

					int localId = res.getInt("o_id");
					if(localId > 0) {
						object.setNewId(new Integer(localId));
					}
				}
			}

			if(localUdate >= 0) {
				if(lastImportDate < localUdate) {
					// local date is newer than last import -> we have a conflict
					if(logger.isDebugEnabled()) {
						logger.debug("Object {" + object + "} has a local conflict");
					}
					return new ImportConflictResult(true, lastImportDate);
				} else {
					// import date is newer than the local modification happened -> no conflict
					return new ImportConflictResult(false, lastImportDate);
				}
			} else {
				// object could not be found locally -> no conflict
				return new ImportConflictResult(false, lastImportDate);
			}
		} catch(StructureCopyException e) {
			throw e;
		} catch(SQLException e) {
			throw new StructureCopyException("Error while checking object {" + globalId + "} for conflicts", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Checks, whether the given page object conflicts with a language variant of itself. A language variant of a page is another page with the same contentset and the same contentgroup.
	 * 
	 * @param copy
	 * @param object
	 * @return conflict or null if no conflict
	 * @throws StructureCopyException
	 */
	protected Conflict checkPageConflictWithLanguageVariant(StructureCopy copy, DBObject object) throws StructureCopyException {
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
			// if contentset or contentgroup id are empty, we cannot conflict with language variants
			return null;
		}

		Object localContentSetId = getLocalId(copy, contentSetRef.getTargetTable(copy, object), contentSetGlobal);
		Object localContentGroupId = getLocalId(copy, contentGroupRef.getTargetTable(copy, object), contentGroupGlobal);
		
		if (localContentSetId != null && localContentGroupId != null) {
			Connection conn = copy.getConnection();
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				st = conn.prepareStatement("SELECT id FROM page WHERE contentset_id = ? AND contentgroup_id = ?");
				st.setObject(1, localContentSetId);
				st.setObject(2, localContentGroupId);
				res = st.executeQuery();
				if (res.next()) {
					// we found a page with the same contentset and contentgroup id
					return new Conflict(new DBObject(object.getSourceTable(), res.getObject("id"), res, null, null, false),
							"languagevariant", true);
				}
			} catch (SQLException e) {
				throw new StructureCopyException("Error while checking language variant conflicts for {" + object + "}", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}

		return null;
	}

	/**
	 * Check the given object for a local conflict
	 * 
	 * @param copy
	 *            copy instance
	 * @param object
	 *            import object to check
	 * @param mainObject
	 *            the mainobject to which the current object is related
	 * @param lastMainImportDate
	 *            date of the last successful import
	 * @return result of the check, containing the conflict flag and the
	 *         date of the last import
	 * @throws StructureCopyException
	 *             thrown when an error occurred
	 */
	protected ImportConflictResult hasLocalConflict(StructureCopy copy, DBObject object, DBObject mainObject, int lastMainImportDate) throws StructureCopyException {
		if(object.getOriginalId() instanceof GlobalId) {
			return hasImportedObjectLocalConflict(copy, object, mainObject, lastMainImportDate);
		} else {
			return hasLocalObjectConflict(copy, object, lastMainImportDate);
		}
	}

	/**
	 * Adds an import conflict
	 * @param copy copy instance
	 * @param bundleImportObjectId id of the entry in the <code>bundleimportobject</code> table
	 * @param conflictReasonObject object where the conflict occured
	 * @param conflictReason reason of the conflict
	 * @param recoverable true for recoverable conflicts, false for unrecoverable ones
	 * @param name name of the object
	 * @return id of the new entry in <code>bundleimportconflict</code>
	 * @exception StructureCopyException thrown when an error occurred
	 */
	protected int addImportConflict(StructureCopy copy, int bundleImportObjectId, DBObject conflictReasonObject, String conflictReason, boolean recoverable, String name) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			// check for redundant conflicts
			st = conn.prepareStatement("select id from bundleimportconflict where bundleimportobject_id = ? and reason_obj_type = ? and reason_obj_id = ?");
			st.setInt(1, bundleImportObjectId);
			st.setString(2,conflictReasonObject.getSourceTable().getProperty("ttype"));
			st.setObject(3, getLocalId(copy, conflictReasonObject));
			res = st.executeQuery();
			if(res.next()) {
				return res.getInt("id");
			}
			DB.close(res);
			DB.close(st);

			// create new import conflict
			st = conn.prepareStatement("insert into bundleimportconflict (bundleimportobject_id, reason_obj_type, reason_obj_id, reason, recoverable, name, conflict_behaviour) values (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

			st.setInt(1, bundleImportObjectId);
			st.setString(2,conflictReasonObject.getSourceTable().getProperty("ttype"));
			st.setObject(3, getLocalId(copy, conflictReasonObject));
			st.setString(4, conflictReason);
			st.setBoolean(5, recoverable);
			st.setString(6, name);
			if("languagevariant".equals(conflictReason)) {
				st.setInt(7, CONFLICT_IGNORE);
			} else {
				st.setNull(7, Types.INTEGER);
			}

			st.executeUpdate();
			res = st.getGeneratedKeys();

			if(res.next()) {
				return res.getInt(1);
			}

			throw new StructureCopyException("Error while handling import conflicts, could not insert into table bundleimportconflicts");
		} catch(SQLException e) {
			throw new StructureCopyException("Error while storing import conflict", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	@Override
	public void finishCopy(StructureCopy copy) throws StructureCopyException {
		if(!dryRun) {
			if(logger.isInfoEnabled()) {
				logger.info("Start checking uniqueness and generating page versions");
			}

			// fix names in case of uniqueness conflicts
			if (namingWorkPhase != null) {
				namingWorkPhase.addWork(allObjects.size());
				namingWorkPhase.begin();
			}

			for (Iterator<DBObject> objectIterator = allObjects.values().iterator(); objectIterator.hasNext();) {
				DBObject obj = objectIterator.next();

				if (obj instanceof ExcludedObject) {
					if(logger.isDebugEnabled()) {
						logger.debug("Not checking uniqueness for " + obj + " (object was excluded)");
					}
					if(namingWorkPhase != null) {
						namingWorkPhase.doneWork();
					}
					continue;
				}

				if (!(obj.getOriginalId() instanceof GlobalId)) {
					if(logger.isDebugEnabled()) {
						logger.debug("Not checking uniqueness for " + obj + " (object was not contained in exportfile)");
					}
					if(namingWorkPhase != null) {
						namingWorkPhase.doneWork();
					}
					continue;
				}

				if (obj.getId() == obj.getOriginalId()) {
					if(logger.isDebugEnabled()) {
						logger.debug("Not checking uniqueness for " + obj + " (object was not imported)");
					}
					if(namingWorkPhase != null) {
						namingWorkPhase.doneWork();
					}
					continue;
				}

				Table table = obj.getSourceTable();

				long start = System.currentTimeMillis();

				// for all uniqueness options, check for conflicts
				for(int j=0; j<30; j++) {
					String uniquecolumn = table.getProperty("unique" + j + "column");
					String uniquesql = table.getProperty("unique" + j + "sql");
					String uniqueregex = table.getProperty("unique" + j + "regex");
					String uniquemaxlength = table.getProperty("unique" + j + "maxlength");
					if(uniquecolumn != null && uniquesql != null) {
						assureUniqueness(copy, obj, table, uniquecolumn, uniquesql, uniqueregex, uniquemaxlength);
					}
				}

				if(logger.isDebugEnabled()) {
					logger.debug("Checked naming uniqueness for {" + obj + "} in " + (System.currentTimeMillis() - start) + " ms");
				}

				// Version objects
				if(isPageObject(obj)) {
					start = System.currentTimeMillis();
					int handledAction = getHandledAction(obj, false);
					if(handledAction == 0 || handledAction == 1) {
						createPageVersion(copy, obj);
					}
					if(logger.isDebugEnabled()) {
						logger.debug("Created page version for {" + obj + "} in " + (System.currentTimeMillis() - start) + " ms");
					}
				}

				if(namingWorkPhase != null) {
					namingWorkPhase.doneWork();
				}
			}

			// mark objects imported, every object has been processed without error
			objectsImported = true;

			if(logger.isInfoEnabled()) {
				logger.info("Finished checking uniqueness and generating page versions");
			}
			if(namingWorkPhase != null) {
				namingWorkPhase.done();
			}
		}

		if(logger.isInfoEnabled()) {
			logger.info("Finished import");
		}
		setImportStatus(copy, 0, !dryRun);

		Logger sqlLogger = Logger.getLogger("jdbc.sqlonly");
		sqlLogger.setLevel(Level.ERROR);
		sqlLogger.removeAppender(sqlCounter);
		closeImportFiles();

		logger.info(sqlCounter.toString());
		sqlCounter.reset();
	}

	/**
	 * Assure the uniqueness of the given object name, issuing the column, sql, regex, and maxlength definitions
	 * @param copy copy instance
	 * @param obj object to process
	 * @param table table of the object
	 * @param uniquecolumn column where the uniqueness has to be assured
	 * @param uniquesql sql query for duplicate check
	 * @param uniquenessregex regex for extracting the name
	 * @param uniquemaxlength max length of the name
	 * @return flag to mark success
	 * @exception StructureCopyException thrown when an error occurred
	 */
	private boolean assureUniqueness(StructureCopy copy, DBObject obj, Table table, String uniquecolumn, String uniquesql, String uniquenessregex, String uniquemaxlength) throws StructureCopyException {
		if(uniquecolumn != null && uniquesql != null) {
			int maxlength = ObjectTransformer.getInt(uniquemaxlength, 254);
			finishCopyLogger.debug("Making sure name is unique in table {" + table.getId() + " {" + uniquecolumn + "} - for object {" + obj.getId() + "}");

			Connection conn = copy.getConnection();
			PreparedStatement stmt = null;
			PreparedStatement stmt2 = null;
			ResultSet res = null;

			try {
				table = obj.getSourceTable();
				stmt = conn.prepareStatement(uniquesql);

				// fill in the id part of the sql query
				if(table.isCrossTable()) {
					Table.MultiReferenceKey key = (MultiReferenceKey)obj.getId();
					Object [] refs = key.getReferences();
					for(int i=0; i<refs.length; i++) {
						stmt.setObject(i+1, refs[i]);
					}
				} else {
					stmt.setObject(1, obj.getId());
				}
				res = stmt.executeQuery();

				boolean foundandfixed = false;

				// check for uniqueness conflicts
				while(!foundandfixed && res.next()) {
					// get object id
					int posi = 1;
					Object conflictId;
					if(table.isCrossTable()) {
						String [] idcols = obj.getSourceTable().getCrossTableId();
						Object [] references = new Object[idcols.length];
						while(posi <= idcols.length ) {
							references[posi - 1] = res.getObject(posi ++);
						}
						conflictId = new Table.MultiReferenceKey(references);
					} else {
						conflictId = res.getObject(posi ++);
					}
					if(finishCopyLogger.isDebugEnabled()) {
						finishCopyLogger.debug("Found {" +  conflictId + "} vs. our object {" + obj.getId() + "}");
					}

					if(!conflictId.equals(obj.getId())) {
						String namevalue = res.getString(posi ++);
						if(ObjectTransformer.isEmpty(namevalue)) {
							finishCopyLogger.debug("   name value is empty - doing nothing.");
							continue;
						}

						if(ObjectTransformer.isEmpty(uniquenessregex)) {
							uniquenessregex = "^(.*?)([0-9]+)?()$";
						}
						finishCopyLogger.info("  Found naming conflict {" + conflictId + "} vs. {" + obj.getId() + "} - in table {" + table.getId() + "} making it unique .. {" + namevalue + "} with regex {" + uniquenessregex + "}");

						Pattern pattern = Pattern.compile(uniquenessregex);
						Matcher matcher = pattern.matcher(namevalue);

						if(matcher.find()) {
							String prefix = matcher.group(1);
							String count = matcher.group(2);
							String postfix = matcher.group(3);
							int c = ObjectTransformer.getInt(count, 0) + 1;
							String newfilename = null;

							while(newfilename == null) {
								newfilename = prefix + c + postfix;

								if(newfilename.length() > maxlength) {
									if (prefix.length() > 1) {
										prefix = prefix.substring(0, prefix.length() - 1);
									} else {
										// use only postfix: cut of an additional character
										postfix = postfix.substring(0, postfix.length() - 1);
									}

									newfilename = null;
								}
							}

							finishCopyLogger.info("  Renaming {" + namevalue + "} to {" + newfilename + "}");

							StringBuffer buf = new StringBuffer("UPDATE ").append(table.getName()).append(" SET ").append(uniquecolumn).append(" = ? WHERE ");

							List<Object> vals = new ArrayList<Object>();
							buf.append(table.generateWhereStatement(obj, vals));

							stmt2 = conn.prepareStatement(buf.toString());

							stmt2.setObject(1, newfilename);
							int stmti = 2;
							for(Object v: vals) {
								stmt2.setObject(stmti++, v);
							}
							int r = stmt2.executeUpdate();
							DB.close(stmt2);

							finishCopyLogger.debug("  updated {" + r + "} entries with the new name.");
							foundandfixed = true;

							assureUniqueness(copy, obj, table, uniquecolumn, uniquesql, uniquenessregex, uniquemaxlength);
						} else {
							finishCopyLogger.error("Unable to match namevalue {" + namevalue + "} to regex {" + uniquenessregex + "}");
						}
					}
				}

				return foundandfixed;
			} catch(SQLException e) {
				throw new StructureCopyException(e);
			} finally {
				DB.close(stmt);
				DB.close(stmt2);
				DB.close(res);
			}
		} else {
			return false;
		}
	}

	protected void setImportStatus(StructureCopy copy, int statusCode, boolean setDate) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;

		try {
			st = conn.prepareStatement("UPDATE bundlebuild LEFT JOIN bundleimport ON bundlebuild.id = bundleimport.bundlebuild_id SET statuscode = ?" + (setDate ? ", bundleimport.date = unix_timestamp()" : "") + " WHERE bundleimport.id = ?");

			st.setInt(1, statusCode);
			st.setInt(2, bundleImportId);

			st.executeUpdate();
		} catch(SQLException e) {
			throw new StructureCopyException("Error while finishing import", e);
		} finally {
			DB.close(st);
		}
	}

	@Override
	public void getObjectStructure(StructureCopy copy, Map<ObjectKey, DBObject> allObjects, Map<ObjectKey, DBObject> mainObjects) throws StructureCopyException {
		RuntimeProfiler.beginMark("ImportExport.ImportController.getObjectStructure");
		this.allObjects = allObjects;

		if(objectStructureWorkPhase != null) {
			objectStructureWorkPhase.begin();
			logBeginOfWorkphase(objectStructureWorkPhase);
		}

		if(logger.isInfoEnabled()) {
			logger.info("Start getting object structure");
		}

		XMLReader xmlReader = null;
		try {
			xmlReader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities in the import files
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e1) {
			throw new StructureCopyException("Error while parsing import files", e1);
		}

		Iterator<Entry<Table, Reader>> iterator = objectFileReaders.entrySet().iterator();

		while(iterator.hasNext()) {
			checkInterrupted();

			Entry<Table, Reader> entry = iterator.next();
			Table table = entry.getKey();
			Reader reader = entry.getValue();

			try {
				ObjectFileParser parser = new ObjectFileParser(copy, table, allObjects);

				xmlReader.setContentHandler(parser);
				xmlReader.setErrorHandler(parser);
				xmlReader.parse(new InputSource(reader));
			} catch(Exception e) {
				throw new StructureCopyException("Error while parsing objects from file {" + table.getId() + "_objects.xml" + "}", e);
			}
		}

		if(objectStructureWorkPhase != null) {
			objectStructureWorkPhase.done();
			logEndOfWorkphase(objectStructureWorkPhase);
		}

		mainObjects.putAll(allObjects);

		numberOfHandledObjects = allObjects.size();
		if(logger.isInfoEnabled()) {
			logger.info("Finished getting object structure (total of " + numberOfHandledObjects + " objects)");
		}

		RuntimeProfiler.endMark("ImportExport.ImportController.getObjectStructure");
	}

	@Override
	public List<DBObject> getObjects(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map<ObjectKey, DBObject> allObjects, String referenceName, DBObject referencedObject) throws StructureCopyException {
		if(referencedObject != null && !(referencedObject.getOriginalId() instanceof GlobalId)) {
			// objects referencing local objects are fetched from the database
			return ObjectHelper.getObjectsFromNodeDB(copy, table, fromClause, restriction, params, allObjects, referenceName, referencedObject);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void handleErrors(StructureCopy copy, Exception e) throws StructureCopyException {
		Logger.getLogger("jdbc.sqlonly").removeAppender(sqlCounter);
		closeImportFiles();
		if(e instanceof StructureCopyInterruptedException) {
			setImportStatus(copy, 3, false);
		} else {
			setImportStatus(copy, 2, false);
		}
	}

	/**
	 * Close the files opened for the import
	 */
	private void closeImportFiles() {
		for(Reader reader: objectFileReaders.values()) {
			closeQuietly(reader);
		}
		closeQuietly(containedObjectsFileReader);
		closeQuietly(binaryFile);
	}

	/**
	 * Close the given closeable, ignoring errors
	 * @param closeable closeable to close (may be null)
	 */
	private static void closeQuietly(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(IOException e) {
				// ignored
			}
		}
	}

	@Override
	public void handleUnsatisfiedLink(StructureCopy copy, DBObject object, ReferenceDescriptor reference, Table table, Object id) throws StructureCopyException {
		// unsatisfied links are ignored during the import
	}

	@Override
	public void startCopy(StructureCopy copy) throws StructureCopyException {
		// count the sql statements issued during the import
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

			dryRun = ObjectTransformer.getBoolean(copy.resolveProperties("${dryrun}"), dryRun);
			bundleImportId = ObjectTransformer.getInt(copy.resolveProperties("${import}"), -1);

			String conflict = ObjectTransformer.getString(copy.resolveProperties("${conflictBehavior}"), "ignore");
			if("ignore".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_IGNORE;
			} else if("overwrite".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_OVERWRITE;
			} else if("copy".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_COPY;
			} else if("abort".equals(conflict)) {
				generalConflictBehaviour = CONFLICT_ABORT;
			} else {
				conflict = "ignore";
			}

			if(!dryRun) {
				try {
					initConflictBehaviourMap(myconn);
				} catch(Exception e1) {
					logger.error("errror while initializing conflict behaviour map", e1);
				}
			}

			userId = ObjectTransformer.getInt(copy.resolveProperties("${userid}"), 0);
			groupId = ObjectTransformer.getInt(copy.resolveProperties("${groupid}"), -1);

			// initialize the permission handler for the group (if given) or the user
			permHandler = new PermHandler();
			long start = System.currentTimeMillis();
			if(groupId > 0) {
				permHandler.initForGroup(myconn, groupId);
				if(logger.isDebugEnabled()) {
					logger.debug("Initialized the permission handler for group '" + groupId + "' in " + (System.currentTimeMillis() - start) + " ms");
				}
			} else {
				permHandler.initForUser(myconn, userId);
				if(logger.isDebugEnabled()) {
					logger.debug("Initialized the permission handler for user '" + userId + "' in " + (System.currentTimeMillis() - start) + " ms");
				}
			}

			globalPrefix = ObjectTransformer.getString(copy.resolveProperties("${globalPrefix}"), "");

			if(rootWorkPhase != null) {
				if(!dryRun) {
					namingWorkPhase = rootWorkPhase.createSubPhase(NAMING_PHASE, "Checking naming uniqueness");
					namingWorkPhase.setWeight(2);
					permissionWorkPhase = rootWorkPhase.createSubPhase(PERMISSION_PHASE, "Fixing Permissions");
				}
				rootWorkPhase.init();
				rootWorkPhase.begin();
				logBeginOfWorkphase(rootWorkPhase);
			}

			if(logger.isInfoEnabled()) {
				logger.info("Start import with conflict behaviour " + conflict + (dryRun ? " (dryrun)" : ""));
			}

			if(logger.isInfoEnabled()) {
				logger.info("Start unzipping import files");
			}
			unzipFiles(getOutputPath(copy), getZipFileName(copy), getWorkPath(copy), unzipWorkPhase);
			if(logger.isInfoEnabled()) {
				logger.info("Finished unzipping import files");
			}

			// read the bundle build description, without resolving external entities
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setXIncludeAware(false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			bundleBuild = documentBuilder.parse(new File(getWorkPath(copy), "bundlebuild.xml"));

			dbFileContentInDB = ObjectTransformer.getBoolean(copy.resolveProperties("${dbFileContentInDB}"), false);

			int importedObjects = 0;
			NodeList builds = bundleBuild.getElementsByTagName("build");
			if(builds.getLength() <= 0) {
				throw new StructureCopyException("Error while importing: Did not find a bundle information in the import file");
			}
			Element build = (Element)builds.item(0);
			NodeList elementsByTagName = build.getElementsByTagName("count");
			if(elementsByTagName.getLength() > 0) {
				importedObjects = ObjectTransformer.getInt(elementsByTagName.item(0).getFirstChild().getNodeValue(), importedObjects);
			}

			if(objectStructureWorkPhase != null) {
				objectStructureWorkPhase.addWork(importedObjects);
			}

			// open the object files of all tables contained in the bundle
			NodeList tables = bundleBuild.getElementsByTagName("table");
			int tablesLength = tables.getLength();
			for(int i=0; i<tablesLength; i++) {
				if(tables.item(i) instanceof Element) {
					Element tableNode = (Element)tables.item(i);
					NodeList childNodes = tableNode.getChildNodes();
					String tableName = null;
					for(int j=0; j<childNodes.getLength(); j++) {
						if("name".equals(childNodes.item(j).getNodeName())) {
							tableName = getNodeValue(childNodes.item(j)).trim();
							break;
						}
					}

					if(tableName == null) {
						throw new StructureCopyException("Found a table entry without a name");
					}

					Table table = copy.getTables().getTable(tableName);
					if(table == null) {
						throw new StructureCopyException("Could not find table {" + tableName + "} in the configuration");
					}

					Reader fileReader = new InputStreamReader(new FileInputStream(new File(getWorkPath(copy), tableName + "_objects.xml")), "UTF-8");
					objectFileReaders.put(table, fileReader);
				}
			}

			containedObjectsFileReader = new InputStreamReader(new FileInputStream(new File(getWorkPath(copy), "containedobjects.xml")), "UTF-8");
			binaryFile = new ObjectInputStream(new FileInputStream(new File(getWorkPath(copy), "serializedjava.bin")));
			binaryFile.setObjectInputFilter(BINARY_FILE_FILTER);

			Connection conn = copy.getConnection();
			PreparedStatement st = null;
			ResultSet res = null;

			// get bundle and bundlebuild of the import
			try {
				st = conn.prepareStatement("select bundle_id, bundlebuild.id bundlebuild_id from bundleimport left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundleimport.id = ?");
				st.setInt(1, bundleImportId);
				res = st.executeQuery();

				if(!res.next()) {
					throw new StructureCopyException("Error while starting import: could not find bundleimport information");
				}
				bundleId = res.getInt("bundle_id");
				bundleBuildId = res.getInt("bundlebuild_id");
			} finally {
				DB.close(res);
				DB.close(st);
			}

			// get the folder (and node) to import into
			try {
				st = conn.prepareStatement("SELECT node_id, folder.id folder_id, node.folder_id nodefolder_id FROM folder JOIN node ON node.id = folder.node_id WHERE folder.id = ?");
				st.setInt(1, ObjectTransformer.getInt(copy.resolveProperties("${folder}"), -1));
				res = st.executeQuery();

				if(res.next()) {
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

			// when a folder is given, the folder conflicts are resolved
			if(givenFolderId.intValue() > 0) {
				try {
					st = conn.prepareStatement("delete from bundleimportconflict where bundleimportobject_id in (select id from bundleimportobject where bundleimport_id = ?) and reason = ?");
					st.setInt(1, bundleImportId);
					st.setString(2, "folder");
					st.executeUpdate();
				} finally {
					DB.close(st);
				}
			}

			try {
				if(dryRun) {
					// conflicts are detected again in the dry run
					st = conn.prepareStatement("delete from bundleimportconflict where bundleimportobject_id in (select id from bundleimportobject where bundleimport_id = ?)");
					st.setInt(1, bundleImportId);
					st.executeUpdate();
				} else {
					st = conn.prepareStatement("select count(*) c from bundleimportconflict left join bundleimportobject on bundleimportconflict.bundleimportobject_id = bundleimportobject.id where bundleimportobject.bundleimport_id = ? and bundleimportconflict.recoverable = 0");
					st.setInt(1, bundleImportId);
					res = st.executeQuery();

					if(res.next() && res.getInt("c") > 0) {
						throw new StructureCopyException("Error while starting import: unrecoverable import conflicts exist, import cannot be started");
					}
				}
			} finally {
				DB.close(res);
				DB.close(st);
			}
		} catch(StructureCopyException e) {
			throw e;
		} catch(Exception e) {
			throw new StructureCopyException("Error while starting import", e);
		}
	}

	@Override
	public void updateObjectLinks(StructureCopy copy, DBObject object) throws StructureCopyException {
		if(object.getSourceTable().isCrossTable()) {
			return;
		}

		if(ObjectTransformer.getBoolean(object.getMetaProperty(SKIPPED), false)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Do not update references for object {" + object.getOriginalId() + "}, object was not imported.");
			}
			return;
		}

		if(!dryRun) {
			if(object.getId() instanceof GlobalId) {
				throw new StructureCopyException("Cannot update object links for object " + object + ": object is not yet imported");
			}

			Connection conn = copy.getConnection();
			StringBuffer sql = new StringBuffer();
			Table table = object.getSourceTable();

			sql.append("UPDATE ").append(table.getName()).append(" SET ");

			if(table.isSetReferences()) {
				boolean refFound = false;
				List<Object> refIds = new Vector<Object>();
				JAXBreferenceType[] ref = table.getReferences().getRef();

				for(int i=0; i<ref.length; i++) {
					ReferenceDescriptor referenceDescriptor = ((Reference)ref[i]).getReferenceDescriptor(conn);
					DBObject referencedObject = object.getReference(referenceDescriptor.getLinkColumn());

					if(referencedObject != null && !(referencedObject.getId() instanceof GlobalId)) {
						// the referenced object has a local id
						if(logger.isDebugEnabled()) {
							logger.debug("Updating reference {" + referenceDescriptor.getLinkColumn() + "} for object {" + object + "} to object {" + referencedObject + "}");
						}
						if(refFound) {
							sql.append(", ");
						} else {
							refFound = true;
						}
						sql.append(referenceDescriptor.getLinkColumn()).append(" = ?");
						refIds.add(referencedObject.getId());
					} else if(referencedObject == null && referenceDescriptor.isObjectLinked(copy, object)) {
						if(refFound) {
							sql.append(", ");
						} else {
							refFound = true;
						}
						sql.append(referenceDescriptor.getLinkColumn()).append(" = ?");

						Object colValue = object.getColValue(referenceDescriptor.getLinkColumn());
						if(colValue instanceof ObjectKey) {
							referencedObject = allObjects.get(colValue);
						}

						if(referencedObject != null) {
							if(referencedObject.getId() instanceof GlobalId) {
								// referenced object not (yet) imported
								addMissingReference(copy, object, referenceDescriptor);
								refIds.add(new Integer(0));
							} else {
								refIds.add(referencedObject.getId());
							}
						} else {
							GlobalId refGlobalId = getAsGlobalId(object.getColValue(referenceDescriptor.getLinkColumn()));
							Table targetTable = referenceDescriptor.getTargetTable(copy, object);
							Object refLocalId = getLocalId(copy, targetTable, refGlobalId);

							if(ObjectTransformer.getInt(refLocalId, 0) > 0) {
								refIds.add(refLocalId);
							} else if("folder".equals(targetTable.getName()) && ("folder".equals(table.getName()) || "page".equals(table.getName())
									|| "contentfile".equals(table.getName()) || "template".equals(table.getName()))) {
								// use the folder given for the import
								refIds.add(givenFolderId);
							} else if("node".equals(targetTable.getName()) && ("folder".equals(table.getName()) || "construct_node".equals(table.getName()))) {
								// use the node given for the import
								refIds.add(givenNodeId);
							} else {
								addMissingReference(copy, object, referenceDescriptor);
								refIds.add(new Integer(0));
							}
						}
					}
				}

				sql.append(" WHERE " + table.getIdcol() + " = ?");

				if(refFound) {
					PreparedStatement st = null;

					try {
						st = conn.prepareStatement(sql.toString());
						int paramCounter = 1;
						for(Object refId: refIds) {
							st.setObject(paramCounter++, refId);
						}
						st.setObject(paramCounter++, object.getId());
						st.executeUpdate();
					} catch(SQLException e) {
						throw new StructureCopyException("Error while updating references of imported object {" + object + "}", e);
					} finally {
						DB.close(st);
					}
				}
			}
		}

		if(copyWorkPhase != null) {
			copyWorkPhase.doneWork();
		}

		checkInterrupted();
	}

	/**
	 * Set references to the newly imported object, which were registered as missing before
	 * @param copy copy instance
	 * @param table table of the imported object
	 * @param globalId global id of the imported object
	 * @param importedObjectId local id of the imported object
	 * @throws StructureCopyException
	 */
	protected void checkMissingReferences(StructureCopy copy, Table table, GlobalId globalId, Object importedObjectId) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		PreparedStatement st1 = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("SELECT id, source_tablename, source_id, reference_name FROM missingreference WHERE target_globalprefix = ? AND target_globalid = ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			st.setObject(1, globalId.getGlobalPrefix());
			st.setObject(2, globalId.getGlobalId());
			res = st.executeQuery();

			while(res.next()) {
				String tableName = res.getString(2);
				int sourceId = res.getInt(3);
				String refName = res.getString(4);

				st1 = conn.prepareStatement("UPDATE " + tableName + " SET " + refName + " = ? WHERE id = ?");
				st1.setObject(1, importedObjectId);
				st1.setInt(2, sourceId);
				st1.executeUpdate();
				DB.close(st1);

				// the reference is no longer missing
				res.deleteRow();
			}
		} catch(SQLException e) {
			throw new StructureCopyException("Error while checking missing references for object {" + globalId + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
			DB.close(st1);
		}
	}

	/**
	 * Register a reference of the given object, which cannot be set yet, since the referenced object is not imported
	 * @param copy copy instance
	 * @param sourceObject object holding the reference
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

		if(!(refId instanceof ObjectKey)) {
			throw new StructureCopyException("Error while adding missing reference {" + referenceColumn + "} for object {" + sourceObject + "}: reference should contain a global id but was {" + refId + "}");
		}
		GlobalId globalRefId = getAsGlobalId(((ObjectKey)refId).getId());

		try {
			st = conn.prepareStatement("SELECT id FROM missingreference WHERE source_tablename = ? AND source_id = ? AND reference_name = ?");
			st.setObject(1, sourceObject.getSourceTable().getName());
			st.setObject(2, localId);
			st.setObject(3, referenceColumn);
			res = st.executeQuery();

			if(res.next()) {
				// update the existing entry
				int missingRefId = res.getInt("id");
				DB.close(res);
				DB.close(st);

				st = conn.prepareStatement("UPDATE missingreference SET target_globalprefix = ?, target_globalid = ? WHERE id = ?");
				st.setObject(1, globalRefId.getGlobalPrefix());
				st.setObject(2, globalRefId.getGlobalId());
				st.setInt(3, missingRefId);
				st.executeUpdate();
			} else {
				DB.close(res);
				DB.close(st);

				st = conn.prepareStatement("INSERT INTO missingreference (source_tablename, source_id, reference_name, target_globalprefix, target_globalid) VALUES (?, ?, ?, ?, ?)");
				st.setObject(1, sourceObject.getSourceTable().getName());
				st.setObject(2, localId);
				st.setObject(3, referenceColumn);
				st.setObject(4, globalRefId.getGlobalPrefix());
				st.setObject(5, globalRefId.getGlobalId());
				st.executeUpdate();
			}
		} catch(SQLException e) {
			throw new StructureCopyException("Error while adding missing reference {" + referenceColumn + "} for object {" + sourceObject + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * ContentHandler for parsing the xml files with object information
	 */
	public class ObjectFileParser extends DefaultHandler {
		/**
		 * Empty status
		 */
		protected final static int STATUS_NONE = 0;

		/**
		 * Parsing information about an object
		 */
		protected final static int STATUS_OBJECT = 1;

		/**
		 * Parsing the globalid of the current object
		 */
		protected final static int STATUS_GLOBALID = 2;

		/**
		 * Parsing the udate of the current object
		 */
		protected final static int STATUS_UDATE = 3;

		/**
		 * Current parsing status
		 */
		protected int parseStatus = STATUS_NONE;

		/**
		 * Object which is currently created
		 */
		protected DBObject currentObject = null;

		/**
		 * Buffer for storing the globalid
		 */
		protected StringBuffer currentGlobalId = new StringBuffer();

		/**
		 * Buffer for storing the udate
		 */
		protected StringBuffer currentUdate = new StringBuffer();

		/**
		 * all possible objects
		 */
		protected Map<ObjectKey, DBObject> allObjects;

		/**
		 * current table
		 */
		protected Table table;

		/**
		 * copy instance
		 */
		protected StructureCopy copy;

		/**
		 * Create an instance for parsing information about a given table
		 * @param copy copy instance
		 * @param table table to parse the file for
		 * @param allObjects map, where imported objects will be stored
		 */
		public ObjectFileParser(StructureCopy copy, Table table, Map<ObjectKey, DBObject> allObjects) {
			this.copy = copy;
			this.table = table;
			this.allObjects = allObjects;
		}

		/**
		 * Called when an xml element starts
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			if("globalid".equals(localName)) {
				// parsing (and remembering) the globalid
				parseStatus = STATUS_GLOBALID;
			} else if("udate".equals(localName)) {
				// parsing (and remembering) the udate
				parseStatus = STATUS_UDATE;
			} else if ("reference".equals(localName)) {
				// parsing a reference of an object
				if(currentObject != null) {
					try {
						ReferenceDescriptor referenceDescriptor = table.getReferenceDescriptor(copy, attributes.getValue("name"));
						if(referenceDescriptor == null) {
							throw new SAXException("Error while parsing object reference, no descriptor found for reference {" + attributes.getValue("name") + "}");
						}
						Table targetTable = copy.getTables().getTable(attributes.getValue("table"));
						referenceDescriptor.updateReference(currentObject, targetTable, ObjectTransformer.getInteger(attributes.getValue("ttype"), null),
								ObjectKey.getObjectKey(targetTable, new GlobalId(attributes.getValue("globalid"))));
					} catch(StructureCopyException e) {
						throw new SAXException("Error while parsing object reference", e);
					}
				}
				parseStatus = STATUS_OBJECT;
			} else if("objects".equals(localName)) {
				// beginning of objects
				parseStatus = STATUS_NONE;
			} else if("object".equals(localName)) {
				// beginning of single object definition
				if (ObjectTransformer.getBoolean(attributes.getValue("excluded"), false)) {
					currentObject = new ExcludedObject(table, attributes.getValue("name"));
				} else {
					currentObject = new DBObject(table, attributes.getValue("name"));
				}
				parseStatus = STATUS_OBJECT;
			} else {
				// beginning of anything else
				parseStatus = STATUS_OBJECT;
			}
		}

		/**
		 * Called when an xml element ends
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if("globalid".equals(localName)) {
				// store the globalid we found
				if(currentObject != null) {
					currentObject.setOriginalId(new GlobalId(currentGlobalId.toString().trim()));
				}
				currentGlobalId.delete(0, currentGlobalId.length());
				parseStatus = STATUS_OBJECT;
			} else if("udate".equals(localName)) {
				// store the udate we found
				if(currentObject != null) {
					currentObject.setUdate(ObjectTransformer.getInt(currentUdate.toString(), 0));
				}
				currentUdate.delete(0, currentUdate.length());
				parseStatus = STATUS_OBJECT;
			} else if("object".equals(localName)) {
				// store the objects we found
				if(currentObject != null) {
					ObjectKey key = ObjectKey.getObjectKey(table, currentObject.getOriginalId());
					if(objectStructureWorkPhase != null) {
						objectStructureWorkPhase.doneWork();
					}
					if(logger.isDebugEnabled()) {
						logger.debug("Found object {" + currentObject + "} in table {" + table.getName() + "}");
					}
					allObjects.put(key, currentObject);
				}
				currentObject = null;
				parseStatus = STATUS_NONE;
			}
		}

		/**
		 * Called for text data
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if(parseStatus == STATUS_GLOBALID) {
				// append data for the globalid
				currentGlobalId.append(ch, start, length);
			} else if(parseStatus == STATUS_UDATE) {
				// append data for the udate
				currentUdate.append(ch, start, length);
			}
		}
	}

	public class ContainedObjectsFileParser extends DefaultHandler {
		protected Map<ObjectKey, DBObject> containedObjects;

		protected Map<ObjectKey, DBObject> allObjects;

		protected StructureCopy copy;

		protected StringBuffer table = new StringBuffer();

		protected StringBuffer globalId = new StringBuffer();

		protected final static int STATUS_NONE = 0;

		protected final static int STATUS_OBJECT = 1;

		protected final static int STATUS_TABLE = 2;

		protected final static int STATUS_GLOBALID = 3;

		protected int parseStatus = STATUS_NONE;

		public ContainedObjectsFileParser(StructureCopy copy, Map<ObjectKey, DBObject> containedObjects, Map<ObjectKey, DBObject> allObjects) {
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
				parseStatus = STATUS_NONE;
				String table = this.table.toString().trim();
				GlobalId globalId = new GlobalId(this.globalId.toString().trim());
				ObjectKey key = ObjectKey.getObjectKey(copy.getTables().getTable(table), globalId);
				DBObject object = allObjects.get(key);
				if (object == null) {
					throw new SAXException("Found object {" + table + "/" + globalId + "} in containedobjects which was not exported!");
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Found containedobject {" + object + "}");
					}
					containedObjects.put(key, object);
				}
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
			} else if(parseStatus == STATUS_GLOBALID) {
				globalId.append(ch, start, length);
			}
		}
	}

	/**
	 * Class representing the result of a check o an object for local conflicts
	 */
	public class ImportConflictResult {
		/**
		 * flag for the presence of a conflict
		 */
		protected boolean conflict;

		/**
		 * date of the last import
		 */
		protected int lastImportDate;

		/**
		 * Create instance of the ImportConflictResult object
		 * @param conflict conflictflag
		 * @param lastImportDate date of the last import (or -1 if not applicable)
		 */
		public ImportConflictResult(boolean conflict, int lastImportDate) {
			this.conflict = conflict;
			this.lastImportDate = lastImportDate;
		}

		/**
		 * Get the date of the last import
		 * @return the date of the last import (or -1 if not applicable)
		 */
		public int getLastImportDate() {
			return this.lastImportDate;
		}

		/**
		 * Is there a conflict (i.e. the object was modified locally)
		 * @return true if there is a conflict, false if not
		 */
		public boolean isConflict() {
			return conflict;
		}
	}

	@Override
	public DBObject getObjectByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject, boolean checkForExclusions) throws StructureCopyException {
		if(id instanceof GlobalId) {
			return null;
		} else {
			return ObjectHelper.getObjectFromNodeDBByID(copy, table, id, referenceName, referencingObject, checkForExclusions);
		}
	}

	/**
	 * Unzips a given Zipfile to the work path
	 * @param outPath path of the zip file
	 * @param zipFileName name of the zip file to unzip
	 * @param workPath path where the unzipped files are created
	 * @param workPhase an IWorkPhase implementation monitoring the progress
	 * @exception IOException thrown if unexpected I/O error occur
	 * @exception StructureCopyInterruptedException thrown when an import should be aborted 
	 */
	public static void unzipFiles(String outPath, String zipFileName, String workPath, IWorkPhase workPhase) throws IOException, StructureCopyInterruptedException {
		RuntimeProfiler.beginMark("ImportExport.ImportController.unzip");

		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(new File(outPath, zipFileName)));
		ZipEntry entry = null;
		int read = -1;
		byte[] buffer = new byte[4096];

		if(workPhase != null) {
			// search for entries, so the number of entries can be given to the
			// workphase
			int countEntries = 0;

			while(zipIn.getNextEntry() != null) {
				countEntries ++;
			}
			zipIn.close();

			// reopen the zip file
			zipIn = new ZipInputStream(new FileInputStream(new File(outPath, zipFileName)));

			// communicate the number of entries to the workphase
			workPhase.addWork(countEntries);
			workPhase.begin();
		}

		try {
			// write contents of the zipfile to the output dir
			while((entry = zipIn.getNextEntry()) != null) {
				checkInterrupted();

				File outFile = new File(workPath, entry.getName());
				if(!outFile.getCanonicalPath().startsWith(new File(workPath).getCanonicalPath() + File.separator)) {
					throw new IOException("Entry {" + entry.getName() + "} lies outside of the work path");
				}
				FileOutputStream fileOut = new FileOutputStream(outFile);

				try {
					while((read = zipIn.read(buffer)) >= 0) {
						fileOut.write(buffer, 0, read);
					}
				} finally {
					fileOut.close();
					if(workPhase != null) {
						workPhase.doneWork();
					}
				}
			}
		} finally {
			zipIn.close();
			if(workPhase != null) {
				workPhase.done();
			}
		}

		RuntimeProfiler.endMark("ImportExport.ImportController.unzip");
	}

	/** 
	 * Get the filename of the file to import from
	 * @param copy copy instance (where a database connection will be retrieved)
	 * @return filename of the file to import from
	 * @exception StructureCopyException thrown when by errors during information retrieval
	 */
	protected String getZipFileName(StructureCopy copy) throws StructureCopyException {
		if(importFileName == null) {
			Connection conn = copy.getConnection();
			PreparedStatement st = null;
			ResultSet res = null;

			try {
				st = conn.prepareStatement("select filename from bundleimport left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundleimport.id = ?");
				st.setInt(1, bundleImportId);
				res = st.executeQuery();

				if(res.next()) {
					importFileName = res.getString("filename");
					if(StringUtils.isEmpty(importFileName)) {
						throw new StructureCopyException("Error while starting import: filename is empty");
					}
				} else {
					throw new StructureCopyException("Error while starting import: could not find import information in the database");
				}
			} catch(SQLException e) {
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
	 * Copy the given objectStructure
	 * @param copy
	 *            copy instance
	 * @param objectStructure
	 *            the list of objects to copy (usually main objects)
	 * @exception StructureCopyException
	 *                thrown when an import error occurred
	 */
	@Override
	public void copyObjectStructure(StructureCopy copy, Map<ObjectKey, DBObject> objectStructure) throws StructureCopyException {
		List<DBObject> handledObjects = new Vector<DBObject>();
		boolean foundCrossTableObject = false;
		Connection conn = copy.getConnection();

		ReferenceDescriptor dicUserReferenceDescriptor = copy.getTables().getTable("dicuser").getReferenceDescriptor(copy,
				"output_id");
		ReferenceDescriptor objpropObjtagReferenceDescriptor = copy.getTables().getTable("objprop").getReferenceDescriptor(copy,
				"objtag_id");
		if (dicUserReferenceDescriptor == null) {
			throw new StructureCopyException("Unable to retrieve ReferenceDescriptor output_id for dicuser Table");
		}

		try {
			List<DBObject> searchDicEntries = new Vector<DBObject>();
			List<Map<String, Object>> searchDicEntriesData = new Vector<Map<String, Object>>();

			while(true) {
				checkInterrupted();

				Object object = binaryFile.readUnshared();

				if(object instanceof ExportObject) {
					currentImportedObject = (ExportObject)object;
					Table table = copy.getTables().getTable(currentImportedObject.getTableName());

					if(table == null) {
						throw new StructureCopyException("Error while importing object {" + currentImportedObject.getGlobalId() + "}: could not find table {" + currentImportedObject.getTableName() + "}");
					}

					DBObject dbObject = objectStructure.get(ObjectKey.getObjectKey(table, currentImportedObject.getGlobalId()));
					if(dbObject == null) {
						throw new StructureCopyException("Error while importing object {" + currentImportedObject.getGlobalId() + "}: could not find reference information, bundle build is inconsistent!");
					}

					// if the first cross table object is to be imported, do the links update
					if(!foundCrossTableObject && table.isCrossTable()) {
						// all non-cross-table objects are imported now, we can update the object links of the imported objects
						foundCrossTableObject = true;

						doUpdateObjectLinks(copy, handledObjects);
					}

					table.copyObject(copy, conn, dbObject, !table.isCrossTable());

					if (isMainObject(dbObject) || "objtagdef".equals(currentImportedObject.getTableName())) {
						String nameCol = table.getProperty("namecolumn");
						String nameReference = table.getProperty("namereference");

						if (null != nameCol) {
							String name = (String) currentImportedObject.getDataMap().get(nameCol);
							updateBundleimportconflictName(conn, name, bundleImportId, currentImportedObject.getGlobalId().getGlobalPrefix(),
									currentImportedObject.getGlobalId().getGlobalId());
						} else if (null != nameReference) {
							DBObject outputUser = getReferencedObject(copy, dbObject,
									table.getReferenceDescriptor(copy, nameReference), allObjects, false, true);

							if (outputUser != null) {
								List<DBObject> dicEntries = getReferencingObjects(copy, outputUser,
										dicUserReferenceDescriptor, allObjects, false);
								for (DBObject dicEntry : dicEntries) {
									searchDicEntries.add(dicEntry);
									Map<String, Object> data = new HashMap<String, Object>(2);
									data.put("globalPrefix", currentImportedObject.getGlobalId().getGlobalPrefix());
									data.put("globalId", currentImportedObject.getGlobalId().getGlobalId());
									searchDicEntriesData.add(data);
								}
							}
						}
					}

					if ("objprop".equals(dbObject.getSourceTable().getId())) {
						DBObject objtag = getReferencedObject(copy, dbObject, objpropObjtagReferenceDescriptor,
								allObjects, false, true);
						Map<String, Object> objTagDef = new HashMap<String, Object>(2);

						objTagDef.put("globalPrefix", ((GlobalId) objtag.getOriginalId()).getGlobalPrefix());
						objTagDef.put("globalId", ((GlobalId) objtag.getOriginalId()).getGlobalId());

						DBObject outputUser = getReferencedObject(copy, dbObject,
								table.getReferenceDescriptor(copy, table.getProperty("namereference")), allObjects, false,
								true);
						if (outputUser != null) {
							List<DBObject> dicEntries = getReferencingObjects(copy, outputUser,
									dicUserReferenceDescriptor, allObjects, false);
							for (DBObject dicEntry : dicEntries) {
								searchDicEntries.add(dicEntry);
								searchDicEntriesData.add(objTagDef);
							}
						} else {
							logger.warn("Error while fetching outputuser entries for objprop {" + dbObject.getId()
									+ "}");
						}
					}

					if ("dicuser".equals(currentImportedObject.getTableName())) {
						Integer languageId = ObjectTransformer.getInteger(copy.resolveProperties("${language}"), new Integer(
								1));
						if (languageId.equals(currentImportedObject.getDataMap().get("language_id"))) {
							int i = searchDicEntries.indexOf(dbObject);
							if (i != -1) {
								Map<String, Object> data = searchDicEntriesData.get(i);

								updateBundleimportconflictName(conn, currentImportedObject.getDataMap().get("value").toString(), bundleImportId,
										data.get("globalPrefix").toString(), data.get("globalId").toString());
							}
						}
					}

					// remember the handled object
					handledObjects.add(dbObject);
				} else {
					throw new StructureCopyException("Found illegal object {" + object.getClass().getName() + "}");
				}
			}
		} catch(EOFException e) {
			// end of file, this is the end
			if(!foundCrossTableObject) {
				// we had no cross table objects -> update object links here
				doUpdateObjectLinks(copy, handledObjects);
			}

			PreparedStatement st = null;
			ResultSet res = null;

			try {
				// find the id of the last import
				st = conn.prepareStatement("select bundleimport.id from bundleimport left join bundlebuild on bundleimport.bundlebuild_id = bundlebuild.id where bundlebuild.bundle_id = ? and bundleimport.id != ? order by bundleimport.date desc limit 1");
				st.setInt(1, bundleId);
				st.setInt(2, bundleImportId);
				res = st.executeQuery();

				if(res.next()) {
					// now find objects which are no longer contained and delete them
					int lastImportId = res.getInt(1);
					DB.close(res);
					DB.close(st);

					st = conn.prepareStatement("select oldimport.* from bundleimportobject oldimport left join bundleimportobject thisimport on oldimport.globalprefix = thisimport.globalprefix and oldimport.globalid = thisimport.globalid and thisimport.bundleimport_id = ? and (thisimport.action != ? or thisimport.action is null) where oldimport.bundleimport_id = ? and thisimport.globalid is null and oldimport.action in (?, ?)");
					st.setInt(1, bundleImportId);
					st.setString(2, "deleted");
					st.setInt(3, lastImportId);
					st.setString(4, "created");
					st.setString(5, "replaced");
					res = st.executeQuery();
					Map<GlobalId, DeletedDBObject> toDelete = new HashMap<GlobalId, DeletedDBObject>();

					while(res.next()) {
						GlobalId globalId = new GlobalId(res.getString("globalprefix"), res.getString("globalid"));
						String objType = res.getString("obj_type");

						Table table = copy.getTables().getTableWithProperty("ttype", objType);
						if(table != null) {
							if(logger.isDebugEnabled()) {
								logger.debug("No longer found object {" + globalId + "} in table {" + table.getName() + "}");
							}
							DeletedDBObject dbObject = new DeletedDBObject(table);
							dbObject.setOriginalId(globalId);
							toDelete.put(globalId, dbObject);
						}
					}
					DB.close(res);
					DB.close(st);

					// only delete objects, which were created by an import of this bundle
					List<GlobalId> createdObjects = new Vector<GlobalId>();

					st = conn.prepareStatement("SELECT DISTINCT bio.globalprefix, bio.globalid FROM bundleimportobject bio WHERE bundleimport_id IN (SELECT bi.id FROM bundleimport bi LEFT JOIN bundlebuild bb ON bi.bundlebuild_id = bb.id WHERE bb.bundle_id = ?) AND action = ?");

					st.setInt(1, bundleId);
					st.setString(2, "created");
					res = st.executeQuery();

					while(res.next()) {
						createdObjects.add(new GlobalId(res.getString("globalprefix"), res.getString("globalid")));
					}

					toDelete.keySet().retainAll(createdObjects);
					DB.close(st);

					// now insert deleted objects into bundleimportobject
					st = conn.prepareStatement("insert into bundleimportobject (bundleimport_id, udate, globalprefix, globalid, obj_type, action) values (?, ?, ?, ?, ?, ?)");
					for(DeletedDBObject dbObject: toDelete.values()) {
						GlobalId globalId = getAsGlobalId(dbObject.getOriginalId());
						Table table = dbObject.getSourceTable();

						st.setInt(1, bundleImportId);
						st.setInt(2, 0);
						st.setObject(3, globalId.getGlobalPrefix());
						st.setObject(4, globalId.getGlobalId());
						st.setObject(5, table.getProperty("ttype"));
						st.setString(6, "deleted");
						st.executeUpdate();
					}
					DB.close(st);

					// finally delete the objects
					for(DeletedDBObject dbObject: toDelete.values()) {
						dbObject.getSourceTable().copyObject(copy, conn, dbObject, true);
					}
				}

				updateMissingBundleimportconflictNames(conn, copy);
			} catch(SQLException e1) {
				throw new StructureCopyException("Error while handling deleted objects", e1);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		} catch(StructureCopyException e) {
			throw e;
		} catch(Exception e) {
			throw new StructureCopyException("Error while importing objects", e);
		}
	}

	/**
	 * Update the names of bundleimportconflicts when the name is missing
	 * 
	 * @param conn
	 * @param copy
	 * @throws StructureCopyException
	 */
	protected void updateMissingBundleimportconflictNames(Connection conn, StructureCopy copy) throws StructureCopyException {
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn
					.prepareStatement("SELECT bic.name, bio.bundleimport_id, bio.id, mgid.tablename, mgid.globalprefix, mgid.globalid, mgid.localid FROM bundleimportconflict bic LEFT JOIN bundleimportobject bio ON bic.bundleimportobject_id = bio.id LEFT JOIN mappedglobalid mgid ON bio.globalprefix = mgid.globalprefix AND bio.globalid = mgid.globalid WHERE (bic.name IS NULL OR bic.name = '') AND bio.bundleimport_id = ?");
			st.setInt(1, bundleImportId);

			res = st.executeQuery();
			while (res.next()) {
				String tableName = res.getString("tablename");
				if (null != tableName) {
					String name = ObjectHelper.resolveObjectName(conn, copy, res.getString("tablename"), res
							.getInt("localid"));

					if (null != name) {
						updateBundleimportconflictName(conn, name, bundleImportId, res.getString("globalprefix"), res
								.getString("globalid"));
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
	 * Update the name of a bundleimportconflict with bundleimportobject of given globalid
	 * @param conn
	 * @param name
	 * @param bundleimportId
	 * @param globalPrefix
	 * @param globalId
	 * @throws StructureCopyException
	 */
	protected void updateBundleimportconflictName(Connection conn, String name, int bundleimportId, String globalPrefix, String globalId)
			throws StructureCopyException {
		PreparedStatement st = null;

		try {
			st = conn.prepareStatement("UPDATE bundleimportconflict bic, bundleimportobject bio SET bic.name = ? WHERE bic.bundleimportobject_id = bio.id AND bio.bundleimport_id = ? AND globalprefix = ? AND globalid = ?");

			st.setObject(1, name);
			st.setInt(2, bundleimportId);
			st.setObject(3, globalPrefix);
			st.setObject(4, globalId);
			st.executeUpdate();
		} catch (SQLException e) {
			throw new StructureCopyException("could not update bundleimportconflict name {" + name + "} for globalid {" + globalPrefix
					+ "." + globalId + "}", e);
		} finally {
			DB.close(st);
		}
	}

	/**
	 * Update references for an object list
	 * @param copy copy instance
	 * @param objects list of objects for which the references should be updated
	 * @exception StructureCopyException thrown when an error occurred
	 */
	protected void doUpdateObjectLinks(StructureCopy copy, List<DBObject> objects) throws StructureCopyException {
		for(DBObject object: objects) {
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
		copyWorkPhase = rootWorkPhase.createSubPhase("copyObjects", getCopyObjectsWorkPhaseName());
		copyWorkPhase.setWeight(100);
	}

	/**
	 * Get the url for this bundle, which is to be invoked after the import
	 * @param copy copy instance
	 * @return url to be invoked, may be <code>null</code> or empty to not invoke an url
	 */
	protected String getCallbackUrl(StructureCopy copy) {
		return copy.resolveProperties("${callbackurl}");
	}

	@Override
	public void postCommit(StructureCopy copy) {
		super.postCommit(copy);

		if(dryRun) {
			postcommitlogger.debug("we are in the dryrun - not invoking callback url.");
			return;
		}

		String urlstr = getCallbackUrl(copy);

		if(ObjectTransformer.isEmpty(urlstr)) {
			return;
		}

		postcommitlogger.info("Invoking callback url {" + urlstr + "}");

		BufferedReader reader = null;
		try {
			URL url = new URL(urlstr);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String line = null;

			if(permissionWorkPhase != null) {
				permissionWorkPhase.begin();
			}

			while((line = reader.readLine()) != null) {
				String [] args = line.split("\t");

				postcommitlogger.debug("Got line from GCN {" + line + "}");
				if("ADDWORK".equals(args[0])) {
					if(permissionWorkPhase != null) {
						permissionWorkPhase.addWork(Integer.parseInt(args[1]));
					}
				} else if("DONEWORK".equals(args[0])) {
					int units = 1;
					if(args.length > 1) {
						units = ObjectTransformer.getInt(args[1], 1);
					}
					if(permissionWorkPhase != null) {
						permissionWorkPhase.doneWork(units);
					}
				} else if("DONE".equals(args[0])) {
					if(permissionWorkPhase != null) {
						permissionWorkPhase.done();
					}
				} else if("ERROR".equals(args[0])) {
					postcommitlogger.error("Error while invoking callback url {" + urlstr + "}: {" + line + "}");
				} else if("DEBUG".equals(args[0])) {
					postcommitlogger.debug("received debug {" + line + "}");
				}
			}
		} catch(Exception e) {
			logger.error("Error while invoking callback url.", e);
		} finally {
			closeQuietly(reader);
		}

		// refresh the permission store
		try {
			TransactionManager.execute(new TransactionManager.Executable() {
				@Override
				public void execute() throws NodeException {
					PermissionStore.initialize(true);
				}
			});
		} catch (NodeException e) {
			logger.error("Error while refreshing the permission store");
		}
	}

	public boolean isDryRun() {
		return dryRun;
	}

	/**
	 * Update user ids in the given object
	 * @param table table of the object
	 * @param object object (actually a map) in which the ids will be updated
	 * @param userid user id (set, if applicable) 
	 * @param setCreator set, if creator columns shall be set
	 * @param setEditor set, if editor columns shall be set
	 * @param setPublihser set, if publisher columns shall be set
	 * @param reset set, if the reset columns shall be set to 0
	 */
	protected void updateUserIds(Table table, ExportObject object, int userid, boolean setCreator, boolean setEditor, boolean setPublihser, boolean reset) {
		Map<String, Object> dataMap = object.getDataMap();
		String userString = String.valueOf(userid);

		if(setCreator) {
			String [] creatorColumns = StringUtils.splitString(table.getProperty("creatoridcolumns"), ",");
			for(int i=0; i<creatorColumns.length; i++) {
				dataMap.put(creatorColumns[i], userString);
			}
		}

		if(setEditor) {
			String [] editorColumns = StringUtils.splitString(table.getProperty("editoridcolumns"), ",");
			for(int i=0; i<editorColumns.length; i++) {
				dataMap.put(editorColumns[i], userString);
			}
		}

		if(setPublihser) {
			String [] publisherColumns = StringUtils.splitString(table.getProperty("publishercolumns"), ",");
			for(int i=0; i<publisherColumns.length; i++) {
				dataMap.put(publisherColumns[i], userString);
			}
		}

		if(reset) {
			String [] resetColumns = StringUtils.splitString(table.getProperty("resetidcolumns"), ",");
			for(int i=0; i<resetColumns.length; i++) {
				dataMap.put(resetColumns[i], "0");
			}
		}
	}

	/**
	 * Dirt all imported objects
	 * @exception StructureCopyException thrown when an error occurred
	 */
	public void dirtObjects() throws StructureCopyException {
		if(contentProcessor == null || dryRun) {
			if(logger.isDebugEnabled()) {
				if(contentProcessor == null) {
					logger.debug("Not dirting, no content processor set");
				} else {
					logger.debug("Not dirting in dryrun");
				}
			}
			return;
		} else if (!objectsImported) {
			if(logger.isDebugEnabled()) {
				logger.debug("No objects where imported (probably an error occurred), so not dirting objects");
			}
			return;
		}

		for(DBObject object: allObjects.values()) {
			if(object.getOriginalId() instanceof GlobalId && isMainObject(object)) {
				if(logger.isDebugEnabled()) {
					logger.debug("Dirting imported main object {" + object + "}");
				}
				if (object instanceof ExcludedObject) {
					if(logger.isDebugEnabled()) {
						logger.debug("Skipped dirting of excluded object {" + object + "}");
					}
					continue;
				}

				dirtObject(object, getHandledAction(object));
			}
		}

		for(DBObject object: removedObjects) {
			if(logger.isDebugEnabled()) {
				logger.debug("Dirting removed main object {" + object + "}");
			}
			dirtObject(object, getHandledAction(object));
		}
	}

	/**
	 * Dirt the given object as it was imported/updated/deleted
	 * @param object object to be dirted
	 * @param handledAction action done with this object
	 * @exception StructureCopyException thrown when the dirt event could not be fired
	 */
	protected void dirtObject(DBObject object, int handledAction) throws StructureCopyException {
		if(contentProcessor == null) {
			return;
		}

		String eventMask = null;

		switch (handledAction) {
			case 0: // imported as new object
				eventMask = "131073";
				break;
	
			case 1: // updated object
				if ("10004".equals(object.getSourceTable().getProperty("ttype"))) {
					// constructs get an additional event
					eventMask = "65538";
				} else {
					eventMask = "2";
				}
				break;
	
			case 2: // removed object
				eventMask = "4";
				break;
	
			default: // ignored object
				return;
		}

		Map<String, String[]> params = new HashMap<String, String[]>();

		params.put("action", new String[]{"trigger"});
		params.put("objType", new String[]{object.getSourceTable().getProperty("ttype")});
		params.put("objId", new String[]{ObjectTransformer.getString(object.getId(), "0")});
		params.put("events", new String[]{eventMask});

		contentProcessor.processParams(params);
	}

	/**
	 * Check, if the user has local permissions for importing the given object
	 * @param copy copy instance
	 * @param localObject the local object which is to be overwritten/deleted
	 * @param importedObject the imported object
	 * @param deleted true if the local object is to be deleted, false if not
	 * @return true if permissions are granted, false if not
	 * @exception StructureCopyException thrown on errors
	 */
	protected boolean checkLocalPermission(StructureCopy copy, DBObject localObject,
			DBObject importedObject, boolean deleted) throws StructureCopyException {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking object " + localObject + " for "
					+ (deleted ? "delete" : "modify") + " permissions.");
		}

		if (!isMainObject(localObject)) {
			// we are only interested in main objects
			if (logger.isDebugEnabled()) {
				logger.debug("Object is no main object, so permission is granted.");
			}
			return true;
		}

		boolean perm = false;
		int tType = ObjectTransformer
				.getInt(localObject.getSourceTable().getProperty("ttype"), 0);

		switch (tType) {
		case TYPE_OBJTAGDEF_ELEMENT:
			if (deleted) {
				// check the permission for the object type of the object tag
				int ttype = getTTypeForObjectTagDef(copy, localObject);
				if (ttype > 0) {
					perm = checkContentAdminPermission()
							&& permHandler.checkPermissionBit(TYPE_OBJTAGDEF_INTEGER, new Integer(ttype), 2);
				}
			} else {
				perm = checkContentAdminPermission()
						&& permHandler.checkPermissionBit(TYPE_OBJTAGDEF_ELEMENT_INTEGER,
								localObject.getId(), 2);
			}
			break;
		case 10001:
			// node
			perm = permHandler.checkPermissionBit(Node.TYPE_NODE_INTEGER,
					localObject.getId(), deleted ? 10 : 9);
			break;
		case 10002:
			// folder
			perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER,
					localObject.getId(), deleted ? 10 : 9);
			break;
		case 10004: {
			// construct: check the nodes linked to the local and the imported construct
			List<DBObject> nodes = getTagtypeReferencedNodeFolders(copy, localObject);
			nodes.addAll(getTagtypeReferencedNodeFolders(copy, importedObject));
			perm = checkTagtypeModifyCreatePermissions(copy, nodes);
			break;
		}
		case 10006: {
			// template: get all local folders linked to this template and check
			// permission on these
			ReferenceDescriptor templateRef = copy.getTables().getTable(
					"template_folder").getReferenceDescriptor(copy, "template_id");
			ReferenceDescriptor folderRef = copy.getTables().getTable("template_folder")
					.getReferenceDescriptorToTable(copy, "folder");
			ReferenceDescriptor folderNodeRef = copy.getTables().getTable("template_folder")
					.getReferenceDescriptorToTable(copy, "foldernode");
			List<DBObject> folders = resolve(copy, localObject, new ReferenceDescriptor[] {
					templateRef, folderRef }, new boolean[] { true, false }, allObjects, true, false);
			folders.addAll(resolve(copy, localObject, new ReferenceDescriptor[] { templateRef, folderNodeRef },
					new boolean[] { true, false }, allObjects, true, false));

			if (deleted) {
				// for being allowed to delete the template, permission on 
				// all linked folders is required
				perm = true;
				for (DBObject folder : folders) {
					if (logger.isDebugEnabled()) {
						logger.debug(localObject + " is linked to " + folder);
					}
					perm &= permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 18);
				}
			} else {
				// for modifying a template, permission to at least one
				// of the linked folders is sufficient
				for (DBObject folder : folders) {
					if (logger.isDebugEnabled()) {
						logger.debug(localObject + " is linked to " + folder);
					}
					perm |= permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 17);
				}

				// if the template is not linked to any existing folder, we can
				// safely overwrite it
				if (folders.size() == 0) {
					perm = true;
				}
			}
			break;
		}
		case 10007:
		case 10008:
		case 10011: {
			// page, file, image: check permissions on the folder where the object is stored
			Object folderId = localObject.getColValue("folder_id");
			if (folderId != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("page/file/image is imported into folder " + folderId);
				}
				perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folderId, deleted ? 14 : 13);
			} else {
				logger.error("Error while checking permissions: Could not find folder for local object "
						+ localObject);
			}
			break;
		}
		case 10023:
			// content language: user needs to have admin and conadmin
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(ContentLanguage.TYPE_CONTENTLANGUAGE_INTEGER, null, 0);
			break;
		case 10024:
			// datasource: user needs to have admin and conadmin
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(Datasource.TYPE_DATASOURCE_INTEGER, null, 0);
			if (NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().getFeature("datasource_perm")) {
				perm &= permHandler.checkPermissionBit(Datasource.TYPE_SINGLE_DATASOURCE_INTEGER, localObject.getId(), 0);
			}
			break;
		case 10203:
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(Integer.valueOf(10211), null, 0);
			break;
		case TYPE_TAGMAP_ENTRY: {
			// if a contentrepository object is referenced, a contentrepository modification is done and you need permissions for this
			DBObject contentRepository = getReferencedObject(copy, localObject,
					localObject.getSourceTable().getReferenceDescriptor(copy, "contentrepository_id"), allObjects, true, false);

			if(existsAsLocalObject(contentRepository)) {
				// only do checks, when the contentrepository to reference exists
				perm = checkContentRepositoryupdatePermission(contentRepository);
			} else {
				// the contentrepository is created by the import, its permissions are checked separately
				perm = true;
			}
			break;
		}
		case TYPE_CONTENTREPOSITORY:
			// user needs admin and conadmin permission and permission on the contentrepository
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, localObject.getId(), 0)
					&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, localObject.getId(),
							deleted ? 3 : 2);
			break;
		default:
			break;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Permission is " + (perm ? "granted" : "denied"));
		}
		return perm;
	}

	/**
	 * Get the nearest mother folder (or the folder itself), which exists locally
	 * @param copy
	 * @param folder
	 * @return the local existing folder or null if none found
	 * @throws StructureCopyException
	 */
	protected DBObject getLocalExistingMotherfolder(StructureCopy copy, DBObject folder) throws StructureCopyException {
		if (folder == null) {
			return null;
		}
		if (!"folder".equals(folder.getSourceTable().getId())) {
			// we want a folder - this one is no folder
			return null;
		}
		if (existsAsLocalObject(folder)) {
			return folder;
		}

		DBObject mother = getReferencedObject(copy, folder,
				folder.getSourceTable().getReferenceDescriptor(copy, "mother"), allObjects, true, false);
		return getLocalExistingMotherfolder(copy, mother);
	}

	/**
	 * Check for create permissions of this object
	 * @param copy copy instance
	 * @param object object which is to be created
	 * @return {@link #PERMCHECK_OK} if permissions are granted, {@link #PERMCHECK_NOPERM} if not, {@link #PERMCHECK_NOFOLDER} if no target folder was found
	 * @exception StructureCopyException thrown on usage errors
	 */
	protected int checkCreatePermission(StructureCopy copy, DBObject object) throws StructureCopyException {
		if(logger.isDebugEnabled()) {
			logger.debug(
					new StringBuilder().append("Checking object ").append(object).append(" for ")
							.append("create permissions.").toString());
		}

		if(!isMainObject(object)) {
			// we are only interested in main objects
			if(logger.isDebugEnabled()) {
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
		case 10001:
			// node
			perm = permHandler.checkPermissionBit(TYPE_CONTENTNODE_INTEGER, null, 8);
			break;
		case 10002: {
			// folder: check the permission on the mother folder
			DBObject mother = getReferencedObject(copy, object, object
					.getSourceTable().getReferenceDescriptor(copy, "mother"), allObjects, true, false);
			if (mother != null) {
				if(logger.isDebugEnabled()) {
					logger.debug("Object {" + object + "} shall be created in folder {" + mother + "}");
				}
				if(existsAsLocalObject(mother)) {
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, mother.getId(), 8);
				} else {
					// the mother folder is created by the import
					perm = true;
				}
			} else {
				if (givenFolderId > 0) {
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 8);
				} else {
					targetFolderOK = false;
					perm = false;
				}
			}
			break;
		}
		case 10004: {
			// construct: check permissions on the linked nodes.
			// if none exist -> check for permission on the node of the given folder
			List<DBObject> nodes = getTagtypeReferencedNodeFolders(copy, object);
			perm = checkTagtypeModifyCreatePermissions(copy, nodes);
			if (nodes.isEmpty()) {
				if(givenNodeFolderId > 0) {
					perm &= permHandler.checkPermissionBit(Node.TYPE_NODE_INTEGER, givenNodeFolderId, 20);
				} else {
					targetFolderOK = false;
					perm = false;
				}
			}
			break;
		}
		case 10006: {
			// template: get all folders linked to this template and check
			// permission on these.
			ReferenceDescriptor templateRef = copy.getTables().getTable(
					"template_folder").getReferenceDescriptor(copy, "template_id");
			ReferenceDescriptor folderRef = copy.getTables().getTable("template_folder")
					.getReferenceDescriptor(copy, "folder_id");
			List<DBObject> folders = resolve(copy, object, new ReferenceDescriptor[] {
					templateRef, folderRef }, new boolean[] { true, false }, allObjects, true, false);

			if(folders.isEmpty()){
				if (givenFolderId > 0) {
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 16);
				} else {
					targetFolderOK = false;
					perm = false;
				}
			} else {
				for(DBObject tplFolder: folders) {
					if(existsAsLocalObject(tplFolder)) {
						perm |= permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, tplFolder.getId(), 16);
					} else {
						perm = true;
					}
				}
			}
			break;
		}
		case 10007:
		case 10008:
		case 10011: {
			// page, file, image: get the folder and check create perms.
			DBObject folder = getReferencedObject(copy, object, object
					.getSourceTable().getReferenceDescriptor(copy, "folder_id"), allObjects, true, false);
			if (folder != null) {
				if(logger.isDebugEnabled()) {
					logger.debug("Object {" + object + "} shall be created in folder {" + folder + "}");
				}
				if(existsAsLocalObject(folder)) {
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, folder.getId(), 12);
				} else {
					DBObject mother = getLocalExistingMotherfolder(copy, folder);

					if(mother != null) {
						// there is a local mother, use it for the permission check
						perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, mother.getId(), 12);
					} else {
						// no local mother found, so use the folder given for the import
						if (givenFolderId > 0) {
							perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 12);
						} else {
							perm = true;
						}
					}
				}
			} else {
				if (givenFolderId > 0) {
					perm = permHandler.checkPermissionBit(Folder.TYPE_FOLDER_INTEGER, givenFolderId, 12);
				} else {
					targetFolderOK = false;
					perm = false;
				}
			}
			break;
		}
		case 10023:
			// content language: user needs to have admin and conadmin background permission
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(ContentLanguage.TYPE_CONTENTLANGUAGE_INTEGER, null, 0);
			break;
		case 10024:
			// datasource: user needs to have admin and conadmin background permission
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(Datasource.TYPE_DATASOURCE_INTEGER, null, 0);
			break;
		case 10203:
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(Integer.valueOf(10211), null, 0);
			break;
		case TYPE_TAGMAP_ENTRY: {
			// if a contentrepository object is referenced, a contentrepository modification is done and you need permissions for this
			DBObject contentRepository = getReferencedObject(copy, object,
					object.getSourceTable().getReferenceDescriptor(copy, "contentrepository_id"), allObjects, true, false);

			if(existsAsLocalObject(contentRepository)) {
				// only do checks, when the contentrepository to reference exists
				perm = checkContentRepositoryupdatePermission(contentRepository);
			} else {
				// the contentrepository is created by the import, its permissions are checked separately
				perm = true;
			}
			break;
		}
		case TYPE_CONTENTREPOSITORY:
			// user needs to have admin and conadmin permission and contentrepository create permissions
			perm = checkContentAdminPermission()
					&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORIES_INTEGER, null, 0)
					&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORIES_INTEGER, null, 8);
			break;
		default:
			if(logger.isDebugEnabled()) {
				logger.debug("No handler for ttype " + tType + " implemented!");
			}
			break;
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Targetfolder check " + (targetFolderOK ? "passed" : "failed") + " and Permission is " + (perm ? "granted" : "denied"));
		}
		if (!targetFolderOK) {
			return PERMCHECK_NOFOLDER;
		}
		return perm ? PERMCHECK_OK : PERMCHECK_NOPERM;
	}

	/**
	 * Get all node folders which are referenced by the given object through the N:M
	 * mapping table <code>construct_node</code>. If the constructs is not linked to
	 * nodes (which is perfectly valid) return an empty list.
	 * 
	 * @param copy
	 *            copy instance
	 * @param construct
	 *            object which links to nodes
	 * @return list of node folders linked to the object. Empty, if the object is not
	 *         related to a node.
	 * @throws StructureCopyException
	 */
	private List<DBObject> getTagtypeReferencedNodeFolders(StructureCopy copy, DBObject construct) throws StructureCopyException {
		ReferenceDescriptor constructRef = copy.getTables().getTable("construct_node").getReferenceDescriptor(copy, "construct_id");
		ReferenceDescriptor nodeRef = copy.getTables().getTable("construct_node")
				.getReferenceDescriptor(copy, "node_id");
		ReferenceDescriptor rootFolderRef = copy.getTables().getTable("node").getReferenceDescriptor(copy, "folder_id");
		// get all nodes the construct is assigned to
		List<DBObject> nodes = resolve(copy, construct, new ReferenceDescriptor[] { constructRef, nodeRef, rootFolderRef },
				new boolean[] { true, false, false }, allObjects, true, false);
		return nodes;
	}

	/**
	 * Helper method to check for modify/create permissions for constructs:
	 * content admin permission, construct permission and permission on all
	 * given node folders, which are not created by the import
	 * 
	 * @param copy
	 *            copy instance
	 * @param nodeFolders
	 *            list of node folders linked to the construct
	 * @return true for permission granted, false for permission denied
	 * @throws StructureCopyException
	 */
	private boolean checkTagtypeModifyCreatePermissions(StructureCopy copy, List<DBObject> nodeFolders)
			throws StructureCopyException {
		boolean perm = true;

		// check at least to the administrative permissions
		perm &= checkContentAdminPermission();

		perm &= permHandler.checkPermissionBit(Construct.TYPE_CONSTRUCTS_INTEGER, null, 0);

		Iterator<DBObject> iterator = nodeFolders.iterator();
		while (perm && iterator.hasNext()) {
			DBObject node = iterator.next();

			// get the handledAction, but do not throw an exception if no handledAction has been set
			int handledAction = getHandledAction(node, false);
			if (handledAction == 0) {
				// do not check permissions for created nodes
			} else {
				Object originalId = node.getOriginalId();
				if(originalId instanceof GlobalId && isImported(node.getSourceTable(), (GlobalId)originalId)) {
					// change node to the local object the node has been imported onto so be able to check the local permissions
					Object localId = getLocalId(copy, node.getSourceTable(), (GlobalId)originalId);

					if(null == localId) {
						// the node linked has not been imported yet, so do not check permissions
						continue;
					}

					// get the node from the database
					node = getObjectByID(copy, node.getSourceTable(), localId, null, null, false);

					if(null == node) {
						continue;
					}
				}

				// check the permission on the node
				perm &= permHandler.checkPermissionBit(
						Node.TYPE_NODE_INTEGER, node.getId(), 20);
			}
		}

		return perm;
	}

	/**
	 * Convenience method for checking the permissions for updating a
	 * Contentrepository.
	 * 
	 * @param contentRepository
	 *            object to check the permissions to modify it.
	 * @return true for permission granted, false for denied.
	 */
	protected boolean checkContentRepositoryupdatePermission(DBObject contentRepository) {
		return checkContentAdminPermission()
				&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORIES_INTEGER, null, 0)
				&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, contentRepository.getId(), 0)
				&& permHandler.checkPermissionBit(TYPE_CONTENTREPOSITORY_INTEGER, contentRepository.getId(), 2);
	}

	/**
	 * Convenience method for checking the permissions for the content admin.
	 * 
	 * @return true for granted admin permission, false for denied permission.
	 */
	protected boolean checkContentAdminPermission() {
		return permHandler.checkPermissionBit(TYPE_ADMIN_INTEGER, null, 0)
				&& permHandler.checkPermissionBit(TYPE_CONADMIN_INTEGER, null, 0);
	}

	/**
	 * Get the TType for Object tags, which are generated from this object tag definition
	 * @param copy copy instance
	 * @param objTagDef the objecttagdefinition
	 * @return the ttype the object tag generated from this objecttagdef would have (-1 if not found)
	 * @throws StructureCopyException
	 */
	protected int getTTypeForObjectTagDef(StructureCopy copy, DBObject objTagDef) throws StructureCopyException {
		if(existsAsLocalObject(objTagDef)){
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
			} catch(SQLException e) {
				throw new StructureCopyException("Error while getting ttype for " + objTagDef, e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}
		return -1;
	}

	/**
	 * Check if the given DBObject exists as a local object, which means it is a local object or an imported object which was not created by the import.
	 * @param object
	 * @return true/false if the object exists locally
	 */
	public static boolean existsAsLocalObject(DBObject object) {
		if (!hasLocalId(object)) {
			// no local id exists for the object
			return false;
		}
		if (!hasGlobalId(object)) {
			// no globalid exists for the object ->  it is a local object
			return true;
		}

		try {
			return getHandledAction(object) != 0;
		} catch (StructureCopyException e) {
			// we have an import object but no handled action set
			return true;
		}
	}

	/**
	 * Class representing a conflict with the object having the conflict as well as the the reason
	 */
	protected class Conflict {
		/**
		 * object where the conflict was found
		 */
		protected DBObject conflictingObject;

		/**
		 * reason for the conflict
		 */
		protected String reason;

		/**
		 * true if the conflict was recoverable
		 */
		protected boolean recoverable;

		/**
		 * Create instance of a conflict object
		 * @param conflictingObject object where the conflict was found
		 * @param reason reason for the conflict
		 * @param recoverable true for recoverable conflict, false for an unrecoverable one
		 */
		public Conflict(DBObject conflictingObject, String reason, boolean recoverable) {
			this.conflictingObject = conflictingObject;
			this.reason = reason;
			this.recoverable = recoverable;
		}

		/**
		 * Get the conflicting object
		 * @return conflicting object
		 */
		public DBObject getConflictingObject() {
			return conflictingObject;
		}

		/**
		 * Get the reason for the conflict
		 * @return conflict reason
		 */
		public String getReason() {
			return reason;
		}

		/**
		 * Is the conflict recoverable?
		 * @return true for recoverable, false for unrecoverable
		 */
		public boolean isRecoverable() {
			return recoverable;
		}
	}

	/**
	 * A reference is restricted, when it is no reference path to a main object
	 * @see com.elbedor.contentnode.dbcopy.ReferenceRestrictor#isReferenceRestricted(com.elbedor.contentnode.dbcopy.StructureCopy, com.elbedor.contentnode.dbcopy.ReferenceDescriptor, com.elbedor.contentnode.dbcopy.DBObject, boolean)
	 */
	@Override
	public boolean isReferenceRestricted(StructureCopy copy, ReferenceDescriptor referenceDescriptor, DBObject object, boolean foreignReference) throws StructureCopyException {
		return !isReferencePathToMainObject(copy, referenceDescriptor, object, foreignReference);
	}

	@Override
	public ReferenceRestrictor getCurrentReferenceRestrictor() {
		return referenceRestrictor;
	}

	/**
	 * Constructs the foreign references between the imported objects before
	 * the objects are copied
	 */
	@Override
	public void beginCopyObjects(StructureCopy copy, Map<ObjectKey, DBObject> allObjects) throws StructureCopyException {
		if(logger.isInfoEnabled()) {
			logger.info("Begin preparing the object structur for importing");
		}

		if(prepareWorkPhase != null) {
			prepareWorkPhase.addWork(allObjects.size());
			prepareWorkPhase.begin();

			logBeginOfWorkphase(prepareWorkPhase);
		}

		List<ReferenceDescriptor> resolvedReferenceDescriptors = new Vector<ReferenceDescriptor>();
		// the linked folder information are already handled by the import code
		resolvedReferenceDescriptors.add(copy.getTables().getTable("template_folder").getReferenceDescriptor(copy, "template_id"));
		resolvedReferenceDescriptors.add(copy.getTables().getTable("construct_node").getReferenceDescriptor(copy, "construct_id"));

		// now we loop over all imported objects and construct the foreign references for all imported objects
		for(DBObject object: allObjects.values()) {
			checkInterrupted();

			// loop over all reference types
			Table table = object.getSourceTable();

			if(table.isSetReferences()) {
				JAXBreferenceType[] ref = table.getReferences().getRef();

				for(int i=0; i<ref.length; i++) {
					Reference reference = (Reference)ref[i];
					ReferenceDescriptor referenceDescriptor = reference.getReferenceDescriptor(copy.getConnection());
					DBObject refObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);
					if(refObject != null && (resolvedReferenceDescriptors.contains(referenceDescriptor) || isReferencePathToMainObject(copy, referenceDescriptor, object, false) || isReferencePathToMainObject(copy, referenceDescriptor, refObject, true))) {
						// we found a foreign reference
						refObject.addForeignReference(referenceDescriptor, object);
					}
				}
			}

			if(prepareWorkPhase != null) {
				prepareWorkPhase.doneWork();
			}
		}

		if(prepareWorkPhase != null) {
			prepareWorkPhase.done();
		}

		if(logger.isInfoEnabled()) {
			logger.info("Finished preparing the object structur for importing");
		}
		super.beginCopyObjects(copy, allObjects);
	}
}
