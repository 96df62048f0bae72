package com.elbedor.contentnode.nodecopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.Reference;
import com.elbedor.lib.cmd.dbcopy.ReferenceDescriptor;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.cmd.dbcopy.Table;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBtableType;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for import and export controllers. It sets up the structure and copy work phases, caches
 * tables per ttype, and maps local ids to global ids through the mappedglobalid table.
 */
public abstract class AbstractImportExportController extends AbstractCopyController {

	/**
	 * root workphase
	 */
	protected IWorkPhase rootWorkPhase;

	/**
	 * phase for detecting the object structure
	 */
	protected IWorkPhase objectStructureWorkPhase;

	/**
	 * phase for actual data copy
	 */
	protected IWorkPhase copyWorkPhase;
	
	/**
	 * name of workphase for get object structure
	 */
	public static final String OBJECTSTRUCTURE_PHASE = "getObjectStructure";
	
	/**
	 * name of workphase for copying the objects
	 */
	public static final String COPYOBJECTS_PHASE = "copyObjects";

	/**
	 * Name of the serialized java file
	 */
	public static final String SERIALIZEDJAVAFILE = "serializedjava.bin";

	/**
	 * bundle build file name
	 */
	public static final String BUNDLEBUILDFILE = "bundlebuild.xml";
    
    /**
     * Name of the "contained object" file
     */
    public static final String CONTAINEDOBJECTSFILE = "containedobjects.xml";
    
	/**
	 * Postfix for objects files
	 */
	public static final String OBJECTSFILEPOSTFIX = "_objects.xml";
    
    /**
     * property to store the handledaction
     */
    public static final String HANDLED_ACTION = "elbedor.handledaction";
    
	/**
	 * cache of the tables per ttype
	 */
	protected Map ttypeTables = new HashMap();
    
    /**
     * Default size of the buffer for file copy operations
     *
     */
	public static final int FILE_BUFFER = 4096;
    
    /**
     * key for the binary data
     */
    public static final String BINARYDATA_KEY = "binarydata";
    
    /**
     * Number of handled objects
     */
    protected int numberOfHandledObjects = 0;

    /**
     * Node Logger
     */
    protected NodeLogger logger = NodeLogger.getNodeLogger(this.getClass());
    
    /**
     * State if the file contents are stored in the db
     */
    protected boolean dbFileContentInDB = false;

    /**
     * gets the output path
     * @param copy
     * @return outputpath
     */
    protected String getOutputPath(StructureCopy copy) {
	// The path comes from the copy's "outpath" property placeholder.
	return copy.resolveProperties("${outpath}");
    }
	
    /**
     * gets the workpath
     * @param copy
     * @return workpath
     */
    protected String getWorkPath(StructureCopy copy) {
	// The copy argument is ignored, and the work path is always the JVM temp directory.
	return (System.getProperty("java.io.tmpdir"));
    }

    /**
     * Internal method to get the table configured for the given ttype
     * @param copy
     * @param ttype
     * @throws StructureCopyException
     */
    protected Table getTableForTType(StructureCopy copy, int ttype) throws StructureCopyException {
	// Only successful lookups are cached. An unknown ttype searches every table again and throws
	// each time. The first table with a matching ttype wins.
	Integer tTypeInteger = new Integer(ttype);
	Table table = null;

	if (!ttypeTables.containsKey(tTypeInteger)) {
	    JAXBtableType[] tables = copy.getTables().getTable();

	    for (int i = 0; i < tables.length; i++) {
		int tableTType = ObjectTransformer.getInt(((Table)tables[i]).getProperty("ttype"), -1);

		// A missing or non-numeric ttype property reads as -1 and is skipped, so a requested ttype
		// of -1 never finds a table.
		if ((tableTType != -1) &&
		    (tableTType == ttype)) {
		    table = (Table) tables[i];
		    ttypeTables.put(tTypeInteger, table);
		    break;
		}

	    }

	    if (table == null) {
		throw new StructureCopyException(
						 "Could not find a table for ttype {" + tTypeInteger + "}");
	    }
	    return table;
	} else {
	    table = (Table) ttypeTables.get(tTypeInteger);
	    return table;
	}
    }
    
    /**
     * get the value of a node
     * @param node
     * @return node value
     */
    public static String getNodeValue(Node node) {

        if(node == null) {
            return null;
        }
        
        StringBuffer value = new StringBuffer();
        NodeList childNodes = node.getChildNodes();
        int childeNodeLength = childNodes.getLength();

        for(int i = 0; i < childeNodeLength; i++) {

            // Only direct children are read. Element children have no node value and are skipped,
            // so text nested deeper is not included. A node without text children gives "" and a
            // null node gives null.
            String childNodeValue = childNodes.item(i).getNodeValue();

            if(!StringUtils.isEmpty(childNodeValue)) {
                value.append(childNodeValue);
            }

        }

        return value.toString();
    }

	/**
	 * test if the object belongs to the page class
	 * @param object
	 * @return true if the object belongs to a page, false if not
	 */
	public static boolean isPageObject(DBObject object) {

		int ttype = ObjectTransformer.getInt(object.getSourceTable().getProperty(
													 "ttype"), -1);
	    
		// Only ttype 10007 counts as a page. A missing or non-numeric ttype reads as -1 and never
		// matches.
		return ttype == Page.TYPE_PAGE;
	    
	}

	/**
	 * test if the object is a main object
	 * @param object
	 * @return true for main objects, false for subobjects
	 */
	public static boolean isMainObject(DBObject object) {
		return isMainTable(object.getSourceTable());
	}

	/**
	 * test if the object is local (i.e. not remote)
	 * @param object
	 * @return true for local objects, false for remote objects.
	 */
	public static boolean isLocalObject(DBObject object) {
		return !isRemoteObject(object);
	}

	/**
	 * Test whether a dbobject has a global id
	 * @param object
	 * @return true/false
	 */
	public static boolean hasGlobalId(DBObject object) {
	    Object originalId = object.getOriginalId();
	    Object newId = object.getNewId();
	    
	    if (originalId instanceof GlobalId)
	        return true;
	    else
	        return (newId instanceof GlobalId);
	}

	/**
	 * Test whether a dbobject has a local id
	 * @param object
	 * @return true/false
	 */
	public static boolean hasLocalId(DBObject object) {
	    Object originalId = object.getOriginalId();
	    Object newId = object.getNewId();
	    
	    // Either id counts when it is non-null and not a GlobalId. hasGlobalId checks the same two
	    // ids for the opposite case.
	    if (originalId != null && !(originalId instanceof GlobalId))
	        return true;
	    else
	        return (newId != null && !(newId instanceof GlobalId));
	}
    
    /**
     * get the handleAction that has been stored as meta property
     * @param dbObject
     * @return handleaction
     */
    protected int getObjectHandleType(DBObject dbObject) {
        // This returns -1 when no handled action was stored for the object.
        return ObjectTransformer.getInt(dbObject.getMetaProperty(HANDLED_ACTION), -1);
    }

    /**
     * Test whether the object is a remote object
     * @param object
     * @return true for remote objects, false for local objects
     */
    public static boolean isRemoteObject(DBObject object) {
        // Only the original id decides. An object with a local original id and a global new id
        // still counts as local.
        return object.getOriginalId() instanceof GlobalId; 
    }
    
	/**
	 * test if the table is a main table
	 * @param table
	 * @return true for main tables, false for subtables
	 */
	public static boolean isMainTable(Table table) {
		// main tables have the ttype property set
		return !StringUtils.isEmpty(table.getProperty("ttype"));
	}

	/**
	 * Find the main objects for the given dbobject
	 * @param copy
	 * @param object
	 * @param allObjects
	 * @return list of main objects
	 * @throws StructureCopyException
	 */
	protected List findMainParentObjects(StructureCopy copy, DBObject object, Map allObjects) throws StructureCopyException {
		// This recurses until it reaches a main object, a null, or a table without pathtoparent.
		// Results from several paths are appended without removing duplicates.
		if (object == null) {
			return Collections.EMPTY_LIST;
		}
		if (isMainObject(object)) {
			return Collections.singletonList(object);
		}

		Table table = object.getSourceTable();
		String pathToParent = table.getProperty("pathtoparent");

		if (StringUtils.isEmpty(pathToParent)) {
            return Collections.EMPTY_LIST;
        }

		List mainObjects = new Vector();
		// pathtoparent is a comma-separated list. An entry with a '.', such as "t.col", names a
		// column in table t that points at this object. An entry without a '.' names a reference
		// column of this object's own table.
		String[] properties = pathToParent.split(",");

		for (int i = 0; i < properties.length; i++) {
		    if (properties[i].indexOf('.') >= 0) {
                // this configuration defines a foreign reference
                String tableName = properties[i].substring(0, properties[i].indexOf('.')).trim();
                Table foreignTable = copy.getTables().getTable(tableName);
                if (foreignTable == null) {
                    throw new StructureCopyException("Error while finding main object for {" + object + "}: configured foreign reference {" + properties[i] + "} does not exist (table {" + tableName + "} not found)");
                }
                ReferenceDescriptor referenceDescriptor = foreignTable.getReferenceDescriptor(copy, properties[i].substring(properties[i].indexOf('.') + 1).trim());
                if (referenceDescriptor == null) {
                    throw new StructureCopyException("Error while finding main object for {" + object + "}: configured foreign reference {" + properties[i] + " does not exist in table {" + foreignTable.getId() +"}}");
                }
                
                // checkLocalObjects is false here and at the forward branch, so forward references
                // that are neither already set nor in allObjects resolve to nothing.
                List referencingObjects = getReferencingObjects(copy, object, referenceDescriptor, allObjects, false);
                
                if (referencingObjects != null) {
                    for (Iterator iterator = referencingObjects.iterator(); iterator.hasNext();) {
                        DBObject referencingObject = (DBObject) iterator.next();
                        
                        mainObjects.addAll(findMainParentObjects(copy, referencingObject, allObjects));
                    }
                }
		    } else {
    			ReferenceDescriptor referenceDescriptor = table.getReferenceDescriptor(copy, properties[i].trim());
    
    			if (referenceDescriptor == null) {
    				throw new StructureCopyException(
    						"Error while finding main object for {" + object + "}: configured reference {" + properties[i] + " does not exist in table {" + table.getId() + "}}");
    			}
    			DBObject referencedObject = getReferencedObject(copy, object, referenceDescriptor, allObjects, false, true);
    
                mainObjects.addAll(findMainParentObjects(copy, referencedObject, allObjects));
    		}
		}
		return mainObjects;
	}

    /**
     * get the referenced object. If the object has not yet been obtained, it is obtained
     * @param copy
     * @param object
     * @param referenceDescriptor
     * @param allObjects
     * @param checkLocalObjects true if local objects with the same global id shall be checked in the db
     * @param getObjectLinks 
     * @return referenced object
     * @throws StructureCopyException
     */
    protected DBObject getReferencedObject(StructureCopy copy, DBObject object, ReferenceDescriptor referenceDescriptor, Map allObjects, boolean checkLocalObjects, boolean getObjectLinks)
            throws StructureCopyException {
        // The lookup order is: the reference already set on the object, then an ObjectKey found in
        // allObjects, then the database. Only an allObjects hit is stored back with setReference.
        // A null column value gives null.
        DBObject reference = object.getReference(referenceDescriptor.getLinkColumn());
        if (reference == null) {
            // check the referenced id
            Object colValue = object.getColValue(referenceDescriptor.getLinkColumn());
            // if the referenced id is an ObjectKey, the reference object may be out from the local structures
            if (colValue instanceof StructureCopy.ObjectKey) {
                reference = (DBObject) allObjects.get(colValue);
                if (reference != null) {
                    // if found, set the reference
                    object.setReference(referenceDescriptor.getLinkColumn(), reference);
                } else if (checkLocalObjects) {
                    // obtain the object (or a matching) from the database
                    // if this is a global object, finds the already known local copy in the node db
                    StructureCopy.ObjectKey referencedObjectKey = (StructureCopy.ObjectKey) colValue;

                    // A global key is mapped to a local id through mappedglobalid. If there is no
                    // mapping, the reference stays null.
                    Object referencedObjectId = getLocalId(copy, referencedObjectKey.getTable(), getAsGlobalId(referencedObjectKey.getId()));
                    if (referencedObjectId != null) {
                        reference = ObjectHelper.getObjectFromNodeDBByID(copy, referencedObjectKey.getTable(), referencedObjectId, referenceDescriptor.getLinkColumn(), object, true);
                        // The object already exists in the node db, so its new id is the local id
                        // rather than a freshly assigned one.
                        reference.setNewId(referencedObjectId);
                    }
                }
            } else {
                // obtain the object from the database
                if (colValue != null && checkLocalObjects) {
                    Table targetTable = referenceDescriptor.getTargetTable(copy, object);

                    if (targetTable != null) {
                        reference = targetTable.getObjectByID(copy, copy.getConnection(), colValue, allObjects, true, referenceDescriptor.getLinkColumn(), object, getObjectLinks);
                    }
                }
            }
        }
        return reference;
    }
	
	/**
	 * Get referencing objects. If they have not yet been obtained, it is obtained
	 * @param copy
	 * @param object
	 * @param referenceDescriptor
	 * @param allObjects 
	 * @param checkLocalObjects 
	 * @return referencing objects
	 * @throws StructureCopyException
	 */
	protected List getReferencingObjects(StructureCopy copy, DBObject object, ReferenceDescriptor referenceDescriptor, Map allObjects, boolean checkLocalObjects) throws StructureCopyException {
		// The result is cached per descriptor on the object, including an empty list, so the
		// database is queried at most once. checkLocalObjects is not used here.
		List referencingObjects = object.getForeignReference(referenceDescriptor);

		if (referencingObjects == null) {
			referencingObjects = referenceDescriptor.getLinkingObjects(copy, copy.getConnection(), object, allObjects);
			object.setForeignReference(referenceDescriptor, referencingObjects);
		}
		return referencingObjects;
	}

	/**
	 * Resolve db references
	 * @param copy
	 * @param object
	 * @param referenceDescriptor
	 * @param foreignRef
	 * @param allObjects 
	 * @param checkLocalObjects 
	 * @return resolved objects
	 * @throws StructureCopyException
	 */
	protected List resolve(StructureCopy copy, DBObject object, ReferenceDescriptor[] referenceDescriptor, boolean[] foreignRef, Map allObjects, boolean checkLocalObjects, boolean getObjectLinks) throws StructureCopyException {
		if (referenceDescriptor == null || foreignRef == null) {
			throw new StructureCopyException("Cannot resolve with no reference given");
		}
		// Both arrays are parallel and must be the same length. At least one descriptor is
		// expected, because the private overload reads index 0 without checking.
		if (referenceDescriptor.length != foreignRef.length) {
			throw new StructureCopyException("Must give the foreignRef flag for all given references");
		}

		return resolve(copy, object, referenceDescriptor, foreignRef, allObjects, checkLocalObjects, getObjectLinks, 0);
	}

	/**
	 * Internal method for resolve
	 * @param copy
	 * @param object
	 * @param referenceDescriptor
	 * @param foreignRef
	 * @param allObjects 
	 * @param checkLocalObjects 
	 * @param refCounter
	 * @return resolved objects
	 * @throws StructureCopyException
	 */
	private List resolve(StructureCopy copy, DBObject object, ReferenceDescriptor[] referenceDescriptor, boolean[] foreignRef, Map allObjects, boolean checkLocalObjects, boolean getObjectLinks, int refCounter)
			throws StructureCopyException {
		List objects = null;

		// Each step follows one descriptor. A foreign step collects the objects that point at the
		// current object, and a forward step takes the single object the current one points at.
		// For example, with [forward A, foreign B], this returns every object linked via B to the
		// object reached via A.
		if (foreignRef[refCounter]) {
			objects = getReferencingObjects(copy, object, referenceDescriptor[refCounter], allObjects, checkLocalObjects);
		} else {
			DBObject refObject = getReferencedObject(copy, object, referenceDescriptor[refCounter], allObjects, checkLocalObjects, getObjectLinks);
			if (refObject != null) {
				objects = Collections.singletonList(refObject);
			} else {
				objects = Collections.EMPTY_LIST;
			}
		}

		refCounter++;
		// The chain stops early when a step yields nothing, and then the result is empty. After
		// the last descriptor, that step's objects are returned.
		if (refCounter < referenceDescriptor.length && !objects.isEmpty()) {
			List tempObjects = new Vector();

			for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
				DBObject obj = (DBObject) iterator.next();

				tempObjects.addAll(resolve(copy, obj, referenceDescriptor, foreignRef, allObjects, checkLocalObjects, getObjectLinks, refCounter));
			}
			objects = tempObjects;
		}
		return objects;
	}

	/**
	 * Get the local id of the global object from the node db
	 * @param copy
	 * @param globalId
	 * @return local id (or null)
	 */
	protected Object getLocalId(StructureCopy copy, Table table, GlobalId globalId) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = conn.prepareStatement("select * from mappedglobalid where globalprefix = ? and globalid = ?");
			st.setObject(1, globalId.getGlobalPrefix());
			st.setObject(2, globalId.getGlobalId());
			res = st.executeQuery();

			if (res.next()) {
                // The lookup uses prefix and id only. A hit that belongs to another table raises
                // an error rather than counting as a miss.
                if (!table.getName().equals(res.getString("tablename"))) {
                    throw new StructureCopyException(
                            "Error while handling object {" + globalId + "}: found a local copy from another table {" + res.getString("tablename") + "} - expected: {" + table.getName() + "}");
                }
				Object localid1 = res.getObject("localid");
				Object localid2 = res.getObject("localid2");

				// A localid of 0, or one that is not numeric, is treated as "no local copy" and
				// gives null.
				if (ObjectTransformer.getInt(localid1, 0) == 0){
                    return null;
                }

                // Two-column mappings come back as a MultiReferenceKey of both ids, in the same
                // order getGlobalId reads them.
                return  localid2 != null ? new Table.MultiReferenceKey(new Object[] { localid1, localid2 }) : localid1;
			} else {
				return null;
			}
		} catch (SQLException e) {
			throw new StructureCopyException("Error while handling object {" + globalId + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Global id of an object
	 */
	public static class GlobalId implements Serializable {

        private static final long serialVersionUID = -5869364562341076489L;

        /**
		 * map to unify global prefixes
		 */
		public static final Map GLOBALPREFIX = new HashMap();

		/**
		 * globalPrefix
		 */
		protected String globalPrefix;

		/**
		 * Global Id
		 */
		protected Integer globalId;

		/**
		 * Create an instance from the string representation [prefix].[id]
		 * @param globalId string representation of the global id
		 */
		public GlobalId(String globalId) {
			// Everything before the first '.' is the prefix and the rest is parsed as the integer
			// id, e.g. "abcd.42" gives prefix "abcd" and id 42. The string must contain a '.'. A
			// non-numeric id part gives a null id.
			this(globalId.substring(0, globalId.indexOf('.')), ObjectTransformer.getInteger(globalId.substring(globalId.indexOf('.') + 1), null));
		}

		/**
		 * Create an instance from the global id of a content server object
		 * @param object object
		 */
		public GlobalId(NodeObject object) {
			this(object.getGlobalId());
		}

		/**
		 * Create an instance from a global id of the object model
		 * @param globalId global id of the object model
		 */
		public GlobalId(NodeObject.GlobalId globalId) {
			this(globalId.toString());
		}

		/**
		 * Create an instance that is hashable (we need consistent prefix objects)
		 * @param globalPrefix GlobalIDPrefix
		 * @param globalId GlobalID
		 */
		public GlobalId(String globalPrefix, int globalId) {
			this(globalPrefix, new Integer(globalId));
		}

		/**
		 * Create instance
		 * @param globalPrefix
		 * @param globalId
		 */
		public GlobalId(String globalPrefix, Integer globalId) {
			// Every prefix goes through the shared map, so all instances with equal prefixes hold
			// the same String instance.
			this.globalPrefix = getUniqueGlobalPrefix(globalPrefix);
			this.globalId = globalId;
		}

		/**
		 * Get the global id
		 * @return globalid
		 */
		public Integer getGlobalId() {
			return this.globalId;
		}

		/**
		 * Get the global id prefix
		 * @return globalid prefix
		 */
		public String getGlobalPrefix() {
			return this.globalPrefix;
		}

		/**
		 * String for the global id
		 * @return String
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();

			buffer.append(this.globalPrefix).append(".").append(this.globalId);
			return buffer.toString();
		}

		/**
		 * Return if this equals another object
		 * @param obj to compare with
		 * @return true if obj equals this object
		 */
		public boolean equals(Object obj) {
			if (obj instanceof GlobalId) {
				GlobalId globalId = (GlobalId) obj;

				return globalId.getGlobalPrefix().equals(this.getGlobalPrefix()) && globalId.getGlobalId().equals(this.getGlobalId());
			} else {
				return false;
			}
		}

		/**
		 * Get the hashcode
		 * @return hashcode
		 */
		public int hashCode() {
			// Both prefix and id must be non-null for hashCode and equals. This matches equals,
			// which compares the same two fields.
			return globalId.hashCode() + globalPrefix.hashCode();
		}

		/**
		 * Internal method to get a global prefix that is unique among all Strings.
		 * All GlobalIds with the same globalPrefix get exactly the same prefix instance.
		 * @param globalPrefix
		 * @return unique object identifying the globalPrefix
		 */
		public static final String getUniqueGlobalPrefix(String globalPrefix) {
			// The static map gains one entry per distinct prefix and never drops any.
			String uniqueGlobalPrefix = (String) GLOBALPREFIX.get(globalPrefix);

			if (uniqueGlobalPrefix == null) {
				uniqueGlobalPrefix = new String(globalPrefix);
				GLOBALPREFIX.put(uniqueGlobalPrefix, uniqueGlobalPrefix);
			}
			return uniqueGlobalPrefix;
		}
	}

	/**
	 * Get the given object as global id. If the parameter is already a global id, it is casted. If it is an ObjectKey, its id is turned into a global id. If the parameter is a different object, it is assumed that it is a String representation of
	 * the global id and parsed. If the parameter is null, null is returned.
	 * @param object
	 * @return GlobalId or null
	 */
	protected GlobalId getAsGlobalId(Object object) {
		// An ObjectKey is unwrapped to its id and converted recursively. Any other non-null value
		// is parsed from its toString() in "prefix.id" form.
		if (object instanceof GlobalId) {
			return (GlobalId) object;
		} else if (object instanceof StructureCopy.ObjectKey) {
			return getAsGlobalId(((StructureCopy.ObjectKey) object).getId());
		} else {
            if (object != null) {
                return new GlobalId(object.toString());
            } else {
                return null;
            }
		}
	}
    
	public void setRootWorkPhase(IWorkPhase rootWorkPhase) {
		this.rootWorkPhase = rootWorkPhase;
		// This must be called before beginCopyObjects and finishCopyObjects, which do nothing
		// while copyWorkPhase is null.
		objectStructureWorkPhase = rootWorkPhase.createSubPhase(OBJECTSTRUCTURE_PHASE, getGetObjectStructureWorkPhaseName());
		copyWorkPhase = rootWorkPhase.createSubPhase(COPYOBJECTS_PHASE, getCopyObjectsWorkPhaseName());
		// The copy phase is weighted 3 against the object-structure phase in the root phase's
		// progress.
		copyWorkPhase.setWeight(3);
	}

	/**
	 * get the name for the object structure workphase
	 * @return workphase name
	 */
	protected abstract String getGetObjectStructureWorkPhaseName();

	/**
	 * get the name for the copy objects workphase
	 * @return workphase name
	 */
	protected abstract String getCopyObjectsWorkPhaseName();

	public void beginCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException {
		if (copyWorkPhase != null) {
			// Two units of work are planned per handled object, using the count as it stands at
			// this call. For example, 50 objects give 100 units.
			copyWorkPhase.addWork(numberOfHandledObjects * 2);
			copyWorkPhase.begin();
			logBeginOfWorkphase(copyWorkPhase);
		}
	}


	public void finishCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException {
		if (copyWorkPhase != null) {
			copyWorkPhase.done();
			logEndOfWorkphase(copyWorkPhase);
		}
	}
    
    public void postCommit(StructureCopy copy) {
        // do nothing. may be overwritten by subclasses
    }
    
	/**
	 * Get the GlobalID of a local object
	 * @param copy
	 * @param table
	 * @param localId
	 * @param globalPrefix
	 * @return global id
	 * @throws StructureCopyException
	 */
	protected static GlobalId getGlobalId(StructureCopy copy, Table table, Object localId, String globalPrefix) throws StructureCopyException {
		return getGlobalId(copy, table, localId, globalPrefix, true);
	}

	/**
	 * Get the GlobalID of a local object
	 * @param copy
	 * @param table
	 * @param localId
	 * @param globalPrefix
	 * @param create create a new global id if none is found up to here
	 * @return global id
	 * @throws StructureCopyException
	 */
	protected static GlobalId getGlobalId(StructureCopy copy,
			Table table, Object localId, String globalPrefix, boolean create) throws StructureCopyException {
		// The first two entries of a MultiReferenceKey become localid and localid2, and any
		// further entries are ignored. A key with one entry, or a plain id, is looked up with
		// "localid2 is null", so it never matches a two-column mapping row.
		Connection connection = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;
        Object loc1 = null;
        Object loc2 = null;
        
        if (localId instanceof Table.MultiReferenceKey) {
            Object[] references = ((Table.MultiReferenceKey) localId).getReferences();

            if (references.length >= 1) {
                loc1 = references[0];
            }
            if (references.length >= 2) {
                loc2 = references[1];
            }
        } else {
            loc1 = localId;
        }
        
		try {
            if (loc2 == null) {
                // we have only one reference
                st = connection.prepareStatement("select globalprefix, globalid from mappedglobalid where tablename = ? and localid = ? and localid2 is null");
                st.setString(1, table.getName());
                st.setObject(2, loc1);
            } else {
                // we have two references
                st = connection.prepareStatement("select globalprefix, globalid from mappedglobalid where tablename = ? and localid = ? and localid2 = ?");
                st.setString(1, table.getName());
                st.setObject(2, loc1);
                st.setObject(3, loc2);
            }
			res = st.executeQuery();
			GlobalId globalId = null;

			// An existing mapping keeps its stored prefix, so globalPrefix only matters when a new
			// id is created. With create false and no row, the result is null.
			if (res.next()) {
				globalId = new GlobalId(res.getString("globalprefix"), res.getInt("globalid"));
			} else if (create) {
				globalId = generateNewGlobalId(copy, globalPrefix);
                // The select's result set and statement are closed and nulled before the insert
                // reuses st, so the finally block closes only the insert statement.
                DB.close(res);
                res = null;
                DB.close(st);
                st = null;
				// insert this record into MAPPEDGLOBALID
				st = connection.prepareStatement("insert into mappedglobalid (globalprefix, globalid, localid, localid2, tablename) values (?, ?, ?, ?, ?)");
				st.setString(1, globalId.getGlobalPrefix());
				st.setObject(2, globalId.getGlobalId());
				st.setObject(3, loc1);
                st.setObject(4, loc2);
                st.setObject(5, table.getName());
				st.executeUpdate();
			}
			return globalId;
		} catch (Exception e) {
			throw new StructureCopyException("Error while getting globalId of object", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

    
    
    
    /**
     * Generate a new global id that is unused yet.
     * @param copy the Structure Copy object that is used to turn the copy process
     * @param globalPrefix prefix for the new global id.
     * @return A newly generated global id
     * @throws StructureCopyException
     */
    public static GlobalId generateNewGlobalId(StructureCopy copy,
    		String globalPrefix)
        throws StructureCopyException
    {
    	Connection connection = copy.getConnection();
    	return generateNewGlobalId(connection,globalPrefix);
    }
    
    /**
     * Generate a new global id that is unused yet.
     * @param connection A present connection instance that is used to generate
     * 					the global id
     * @param globalPrefix prefix for the new global id.
     * @return A newly generated global id
     * @throws StructureCopyException
     */
    public static GlobalId generateNewGlobalId(Connection connection,
            String globalPrefix)
        throws StructureCopyException
    {
    	Statement st = null;
        ResultSet res = null;

        try {
            // generate a new globalId
            st = connection.createStatement();
            // The integer comes from the database function generateMappedGlobalId and is combined
            // with the caller's prefix. No result row is an error.
            res = st.executeQuery("select generateMappedGlobalId()");
            if (res.next()) {
                return new GlobalId(globalPrefix, res.getInt(1));  
            } else {
                throw new StructureCopyException("Could not generate a new global id");
            }
        } catch (SQLException e) {
            throw new StructureCopyException(
                    "Error while generating a global id", e);
        } finally {
            DB.close(res);
            DB.close(st);
        }
    }
    
	/**
	 * Test whether the reference references an object in the path to the main object
	 * (p.e. the folder of a page)
	 * @param copy structure copy instance
	 * @param referenceDescriptor reference descriptor
	 * @param object object holding the reference
	 * @return true if the reference is a path to main object, false if not
	 */
	protected boolean isReferencePathToMainObject(StructureCopy copy, ReferenceDescriptor referenceDescriptor, DBObject object, boolean foreignReference) throws StructureCopyException {
		String[] pathParts = null;
		String referenceName = null;

		// The name being matched differs by direction. For a foreign reference, the plain link
		// column is looked for in the source table's pathtoparent. For a forward reference,
		// "sourceTableId.linkColumn" is looked for in the target table's pathtoparent, so a column
		// "x" of table "a" matches an entry "a.x".
		if (foreignReference) {
			Table sourceTable = referenceDescriptor.getSourceTable();
			String pathToParent = sourceTable.getProperty("pathtoparent");

			if (StringUtils.isEmpty(pathToParent)) {
				return false;
			}

			pathParts = pathToParent.split(",");
			referenceName = referenceDescriptor.getLinkColumn();
		} else {
			Table targetTable = referenceDescriptor.getTargetTable(copy, object);
			Table sourceTable = referenceDescriptor.getSourceTable();

			if (targetTable == null) {
				return false;
			}

			String pathToParent = targetTable.getProperty("pathtoparent");

			if (StringUtils.isEmpty(pathToParent)) {
				return false;
			}

			pathParts = pathToParent.split(",");
			referenceName = sourceTable.getId() + "." + referenceDescriptor.getLinkColumn();
		}

		for(int i = 0; i < pathParts.length; i++) {
			if (pathParts[i].trim().equals(referenceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the latest udate for the dbobject
	 * @param copy Open structure copy
	 * @param object dbobject to obain the latest udate for
	 * @param allObjects all objects
	 * @return latest udate for the dbobject (-1 if no udate can be obtained)
	 * @throws StructureCopyException
	 */
	protected int getLatestUdate(StructureCopy copy, DBObject object, Map allObjects, int depth) throws StructureCopyException {
		if (object == null) {
			return -1;
		}

		Connection conn = copy.getConnection();
		PreparedStatement stmt = null;
		ResultSet res = null;
		// The result is the maximum over the object's own udate and, recursively, all
		// path-to-main-object neighbours in both directions. For example, an own udate of 100 and
		// a child with 250 gives 250. If nothing is found anywhere, it stays -1.
		int udate = -1;

		try {
			// get the udate of the object itself
			stmt = conn.prepareStatement("SELECT udate FROM udate WHERE o_id = ? AND tablename = ?");

			stmt.setObject(1, object.getOriginalId());
			stmt.setObject(2, object.getSourceTable().getName());
			res = stmt.executeQuery();
			if (res.next()) {
				udate = res.getInt(1);
			}
		} catch (SQLException e) {
			throw new StructureCopyException(e);
		} finally {
			DB.close(stmt);
			DB.close(res);
		}

		// get the latest reference udate (check only those references that are "path to main object")
		if (object.getSourceTable().isSetReferences()) {
			JAXBreferenceType[] references = object.getSourceTable().getReferences().getRef();

			for (int i = 0; i < references.length; i++) {
				Reference ref = (Reference) references[i];
                ReferenceDescriptor referenceDescriptor = ref.getReferenceDescriptor(copy.getConnection());

				if (isReferencePathToMainObject(copy, referenceDescriptor, object, false)) {
					// checkLocalObjects is true here, so neighbours missing from allObjects are
					// loaded from the database. depth is only passed on, incremented; it does not
					// limit the recursion.
					int newudate = getLatestUdate(copy, getReferencedObject(copy, object, referenceDescriptor, allObjects, true, true), allObjects, depth + 1);

					if (newudate > udate) {
						udate = newudate;
					}
				}
			}
		}

		// get the latest udate from all objects that reference the given object (check only those references that are "path to main object")
		List foreignReferences = object.getSourceTable().getDeepCopyForeignReferences();

		for (Iterator i = foreignReferences.iterator(); i.hasNext();) {
			Reference ref = (Reference) i.next();
            ReferenceDescriptor referenceDescriptor = ref.getReferenceDescriptor(copy.getConnection());

			if (isReferencePathToMainObject(copy, referenceDescriptor, object, true)) {
				List objs = getReferencingObjects(copy, object, referenceDescriptor, allObjects, true);

				for (Iterator j = objs.iterator(); j.hasNext();) {
					DBObject obj = (DBObject) j.next();
					int newudate = getLatestUdate(copy, obj, allObjects, depth + 1);

					if (newudate > udate) {
						udate = newudate;
					}
				}
			}
		}
		return udate;
	}

	/**
	 * Check whether the objects in the table should be checked for excluded
	 * objects, to prevent them from being send
	 * @param table table to check
	 * @return true if the excluded objects should be checked and be excluded,
	 * false if not
	 */
	protected boolean checkExcludedObjects(Table table) {
		// A missing or unparseable "checkexcluded" property means false.
		return ObjectTransformer.getBoolean(table.getProperty("checkexcluded"),
				false);
	}
    
    /**
     * Log at begin of workphase
     * @param workPhase workphase
     */
    protected void logBeginOfWorkphase(IWorkPhase workPhase) {
        if (logger.isInfoEnabled()) {
            logger.info("begin workphase " + workPhase.getName() + " with " + workPhase.getWork()
                    + " units of work");
        }
    }

    /**
     * Log at end of workphase
     * @param workPhase workphase
     */
    protected void logEndOfWorkphase(IWorkPhase workPhase) {
        if (logger.isInfoEnabled()) {
            logger.info("end workphase " + workPhase.getName() + " with "
                    + workPhase.getDoneWork() + " of total " + workPhase.getWork()
                    + " units of work done");
        }
    }

}
