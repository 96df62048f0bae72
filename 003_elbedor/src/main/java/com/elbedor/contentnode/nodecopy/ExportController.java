package com.elbedor.contentnode.nodecopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.db.PreparedStatementHandlerImpl;
import com.elbedor.contentnode.dbcopy.DBObject;
import com.elbedor.contentnode.dbcopy.ExcludedObject;
import com.elbedor.contentnode.dbcopy.ReferenceDescriptor;
import com.elbedor.contentnode.dbcopy.StructureCopy;
import com.elbedor.contentnode.dbcopy.StructureCopyException;
import com.elbedor.contentnode.dbcopy.StructureCopyInterruptedException;
import com.elbedor.contentnode.dbcopy.Table;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.RuntimeProfiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class exports node objects into a java serialized file and xml files, one for each node object type (table).<br>
 * This controller will handle all necessary things, like getting the object, substituting node ids with global ids and putting
 * the objects into output files.<br>
 * One output file will be written for the contained objects (all objects that directly belong to the exported build) and one output file
 * for each object type (table). All written files will be put into a zip file with the name <bundle name>_<build id>.zip<br>
 * The structure of a object file is as follows:<br>
 * <code>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
 * &lt;objects&gt;<br>
 * &nbsp;&nbsp;&lt;object name="<name>" (for root objects)&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;globalid&gt;<globalid&gt;&ltglobalid/&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;references&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;reference name="<referencecolumn>" table="&lttable&gt" globalid="&ltglobalid&gt" ttype="&lt;ttype&gt;" /&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;...<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/references&gt;<br>
 * &nbsp;&nbsp;&lt;/object&gt;<br>
 * &nbsp;&nbsp;...<br>
 * &lt;/objects&gt;
 * </code>
 */
public class ExportController extends AbstractImportExportController {
    /**
     * Main serialized file writer
     */
    protected ObjectOutputStream binaryFile;

    /**
     * Writer for the bundlebuild.xml file
     */
    protected Writer bundleBuildFile;

    /**
     * Writer for the containedobjects.xml file
     */
    protected Writer containedObjectsFile;

    /**
     * Writers for the object files
     */
    protected Map<Table, Writer> objectFileWriters = new HashMap<>();

    /**
     * Map from tables to exported objects (counters)
     */
    protected Map<Table, Counter> objectCounters = new LinkedHashMap<>();

    /**
     * The build information/properties
     */
    protected BuildInformation build;

    /**
     * All objects
     */
    Map<StructureCopy.ObjectKey, DBObject> allObjects;

    /**
     * Flag for dry run (default false)
     */
    protected boolean dryRun = false;

    /**
     * Getting object structure phase name
     */
    public static final String GETOBJECTSTRUCTURE_WORKPHASE_LABEL = "Getting objects to export";

    /**
     * Copying objects phase name
     */
    public static final String COPYOBJECTS_WORKPHASE_LABEL = "Exporting objects";

    /**
     * A List of all types of objects that will be excluded
     */
    protected List<Integer> excludedObjectTypes = new Vector<Integer>();

    /**
     * A List of all ids of objects that will be excluded, the id-strings are composed of type.id
     */
    protected List<String> excludedObjectIDs = new Vector<String>();

    /**
     * A List of all ids of objects that will be included, the id-strings are composed of type.id
     */
    protected List<String> includedObjectIDs = new Vector<String>();

    /**
     * User that tries to export the build
     */
    protected int userId;

    /**
     * Exports one object: it sets the global id, writes the serialized data and keeps
     * bundlecontainedobject in step. Non-cross-table objects are handled only in the first run and
     * cross-table entries only in the second. Every non-cross-table object has therefore passed
     * the first run before any cross-table entry is written. Returning 3 skips the object in the
     * current run; 0 means it was handled.
     */
    @Override
    public int copyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
        Table table = object.getSourceTable();

        // skip the table (if they should be taken care of on the end of first run or at first at the end of second run)
        if (firstRun && table.isCrossTable()) {
            return 3;
        } else if (!firstRun && !table.isCrossTable()) {
            return 3;
        } else if (object.getId() instanceof GlobalId) {
            if (logger.isDebugEnabled()) {
                logger.debug("Object {" + object.getId() + "} already exported, skipping.");
            }
            return 3;
        }

        Connection connection = copy.getConnection();
        PreparedStatement st = null;
        ResultSet res = null;

        RuntimeProfiler.beginMark("ImportExport.ExportController.copyObject");

        // The counter is raised before the dryRun check, so dry runs still count non-cross-table
        // objects. Cross-table entries are counted only when their data is written.
        if (!table.isCrossTable()) {
            if (object instanceof ExcludedObject) {
                getCounter(table).excludedInc();
            } else {
                getCounter(table).inc();
            }

            // first step: if this is a root object, we have to check whether
            // the object is already contained in the build (and otherwise add it as autoadded)
            String ttype = table.getProperty("ttype");

            // Only tables with a ttype hold root objects. A root object missing from
            // bundlecontainedobject for this build gets a row with autoadded = 1, referrer 0 and
            // the excluded flag of the object. An SQLException in this step is only logged, and
            // the export goes on.
            if (ttype != null) {
                try {
                    // check whether object exists
                    st = connection.prepareStatement(
                            "SELECT id FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND obj_type = ? AND obj_id = ?");
                    st.setObject(1, build.getBundle().getId());
                    st.setObject(2, build.getId());
                    st.setObject(3, ttype);
                    st.setObject(4, object.getOriginalId());
                    res = st.executeQuery();

                    if (!res.next()) {
                        DB.close(st);
                        DB.close(res);

                        st = connection.prepareStatement(
                                "INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, autoadded, referrer_obj_type, referrer_obj_id, excluded) VALUES (?,?,?,?,1,0,0,?)");
                        st.setObject(1, build.getBundle().getId());
                        st.setObject(2, build.getId());
                        st.setObject(3, ttype);
                        st.setObject(4, object.getOriginalId());
                        st.setBoolean(5, object instanceof ExcludedObject);
                        st.executeUpdate();
                    }
                } catch (SQLException e) {
                    logger.error("Error while writing object into bundlecontainedobject.", e);
                } finally {
                    DB.close(res);
                    DB.close(st);
                }
            }

            if (!dryRun) {
                // second step: copying object data into bundle
                try {
                    GlobalId globalId = getGlobalId(copy, table, object.getOriginalId(), build.getBundle().getGlobalPrefix());

                    object.setNewId(globalId);
                    if (object instanceof ExcludedObject) {
                        // An excluded object is written as a placeholder that carries only its
                        // global id and, if the table has a namecolumn, its name.
                        ExportObject exportObject = new ExportObject(table, globalId);

                        // get the name column data
                        String nameCol = table.getProperty("namecolumn");

                        if (nameCol != null) {
                            // The column and table names come from table properties and go into
                            // the SQL text directly.
                            st = connection.prepareStatement("SELECT " + nameCol + " FROM " + table.getName() + " WHERE " + table.getIdcol() + " = ?");
                            st.setObject(1, object.getOriginalId());
                            res = st.executeQuery();

                            if (res.next()) {
                                exportObject.getDataMap().put(nameCol, res.getObject(nameCol));
                            }
                        }

                        binaryFile.writeObject(exportObject);
                        // Resetting after each write clears the stream's table of already written
                        // objects. Memory therefore does not grow with the number of exported
                        // objects, and a later write of the same instance is serialized in full
                        // instead of as a back-reference.
                        binaryFile.reset();
                    } else {
                        st = connection.prepareStatement("SELECT * FROM " + table.getName() + " WHERE " + table.getIdcol() + " = ?");
                        st.setObject(1, object.getOriginalId());
                        res = st.executeQuery();

                        if (res.next()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Exporting {" + globalId + "} from {" + table.getId() + "}");
                            }
                            ExportObject exportObject = new ExportObject(table, res, globalId);

                            // For contentfile rows the binary content is stored in the data map as
                            // "binarydata". It is read from the filesystem or from
                            // contentfiledata, depending on dbFileContentInDB.
                            if ("contentfile".equals(table.getName())) {
                                if (!dbFileContentInDB) {
                                    // get the file from the fileystem
                                    File dbFile = new File(copy.resolveProperties("${filepath}"), object.getOriginalId() + ".bin");

                                    if (!dbFile.exists()) {
                                        throw new StructureCopyException("Error while exporting contentfile {" + object + "}: no dbfile found!");
                                    } else {
                                        FileInputStream dbFileStream = new FileInputStream(dbFile);
                                        ByteArrayOutputStream binData = new ByteArrayOutputStream();

                                        int read = 0;
                                        byte[] buffer = new byte[4096];

                                        while ((read = dbFileStream.read(buffer)) > 0) {
                                            binData.write(buffer, 0, read);
                                        }
                                        dbFileStream.close();
                                        exportObject.getDataMap().put("binarydata", binData.toByteArray());
                                    }
                                } else {
                                    // get the file from db
                                    PreparedStatement ps = null;
                                    ResultSet rs = null;

                                    try {
                                        ps = connection.prepareStatement("SELECT binarycontent FROM contentfiledata WHERE contentfile_id = ?");
                                        ps.setObject(1, object.getOriginalId());
                                        rs = ps.executeQuery();

                                        // A missing contentfiledata row fails the whole export as
                                        // well.
                                        if (rs.first()) {
                                            byte[] data = rs.getBytes("binarycontent");

                                            exportObject.getDataMap().put("binarydata", data);
                                        } else {
                                            throw new StructureCopyException("Error while exporting contentfile {" + object + "}: no data in db found!");
                                        }
                                    } finally {
                                        // closing resultset and prepared statement
                                        DB.close(rs);
                                        DB.close(ps);
                                    }
                                }
                            }

                            binaryFile.writeObject(exportObject);
                            binaryFile.reset();
                        }
                    }
                } catch (StructureCopyException e) {
                    throw e;
                } catch (Exception e) {
                    throw new StructureCopyException("Error while copying object {" + object + "}", e);
                } finally {
                    DB.close(res);
                    DB.close(st);
                }
            }

            if (copyWorkPhase != null) {
                copyWorkPhase.doneWork();
            }

            // This is checked once per object, so an interrupt stops the export between two
            // objects.
            checkInterrupted();
        } else {
            if (!dryRun) {
                try {
                    GlobalId globalId = getGlobalId(copy, table, object.getOriginalId(), build.getBundle().getGlobalPrefix());

                    object.setNewId(globalId);
                    if (object instanceof ExcludedObject) {
                        getCounter(table).excludedInc();
                    } else {
                        getCounter(table).inc();
                    }

                    // Parameters are bound by position in the order of the MultiReferenceKey
                    // references, so that order has to match the order of getCrossTableId.
                    st = connection
                            .prepareStatement("SELECT * FROM " + table.getName() + " WHERE " + StringUtils.merge(table.getCrossTableId(), " AND ", "", " = ?"));
                    Object[] keyParts = ((Table.MultiReferenceKey) object.getOriginalId()).getReferences();

                    for (int i = 0; i < keyParts.length; i++) {
                        st.setObject(i + 1, keyParts[i]);
                    }
                    res = st.executeQuery();

                    if (res.next()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Exporting {" + globalId + "} from {" + table.getId() + "}");
                        }
                        binaryFile.writeObject(new ExportObject(table, res, globalId));
                    }
                    // Cross-table entries are written to their object file here, right after their
                    // serialized data.
                    updateObjectLinks(copy, object);
                } catch (Exception e) {
                    throw new StructureCopyException("Error while copying crosstable entry {" + object + "}", e);
                } finally {
                    DB.close(res);
                    DB.close(st);
                }
            }

            if (copyWorkPhase != null) {
                copyWorkPhase.doneWork();
            }

            checkInterrupted();
        }

        RuntimeProfiler.endMark("ImportExport.ExportController.copyObject");
        return 0;
    }

    /**
     * This implementation of get objectstructure has to do some additional work:<br>
     * All objects that should be exported are already in the database (table bundlecontainedobject).<br>
     * First the excluded and included objects are collected. Then for each included row (same bundle_id, bundlebuild_id,
     * referrer_obj_id = 0 and excluded = 0) in bundlecontainedobject the corresponding object is added to the structure and
     * written into the contained objects file.<br>
     * Finally the object tag definitions of all exported object tags are added to the structure.
     */
    @Override
    public void getObjectStructure(StructureCopy copy, Map<StructureCopy.ObjectKey, DBObject> allObjects, Map<StructureCopy.ObjectKey, DBObject> mainObjects)
            throws StructureCopyException {
        RuntimeProfiler.beginMark("ImportExport.ExportController.getObjectStructure");

        // Only the map from the first call is kept. updateObjectLinks passes it on to
        // getLatestUdate.
        if (this.allObjects == null) {
            this.allObjects = allObjects;
        }

        if (objectStructureWorkPhase != null) {
            objectStructureWorkPhase.begin();
            logBeginOfWorkphase(objectStructureWorkPhase);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Start getting object structure");
        }

        Connection connection = copy.getConnection();
        PreparedStatement st = null;
        ResultSet res = null;

        try {
            // first get all objects that are excluded
            st = connection.prepareStatement("select * from bundlecontainedobject where bundle_id = ? and bundlebuild_id = ? and excluded = 1",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setObject(1, build.getBundle().getId());
            st.setObject(2, build.getId());
            res = st.executeQuery();
            while (res.next()) {
                Object type = res.getObject("obj_type");
                int id = res.getInt("obj_id");

                // addExcludedType also excludes the types that depend on the given one. An
                // obj_type that does not convert to an integer is ignored there.
                if (id == 0) {
                    // obj_id 0 excludes the whole type
                    addExcludedType(ObjectTransformer.getInteger(type, null));
                } else {
                    String fullId = type + "." + id;

                    if (!excludedObjectIDs.contains(fullId)) {
                        excludedObjectIDs.add(fullId);
                    }
                }
            }

            DB.close(res);
            DB.close(st);

            // Then get the included objects, since they override excluded types
            st = connection.prepareStatement(
                    "select * from bundlecontainedobject where bundle_id = ? and bundlebuild_id = ? and referrer_obj_id = 0 and excluded = 0",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
            st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
            res = st.executeQuery();

            // Autoadded rows are not recorded as explicit inclusions, so they never override an
            // excluded type in isExcluded.
            while (res.next()) {
                // skip autoadded objects
                if (res.getBoolean("autoadded")) {
                    continue;
                }

                Object type = res.getObject("obj_type");
                int id = res.getInt("obj_id");

                if (id != 0) {
                    String fullId = type + "." + id;

                    if (!includedObjectIDs.contains(fullId)) {
                        includedObjectIDs.add(fullId);
                    }
                }
            }
            // The statement was opened TYPE_SCROLL_INSENSITIVE so the same rows can be read a
            // second time here. This second pass does not skip autoadded rows. Every row of the
            // query goes into the structure, while includedObjectIDs holds only the rows that were
            // not autoadded.
            res.beforeFirst();

            while (res.next()) {
                // get the table for the ttype
                Table table = getTableForTType(copy, res.getInt("obj_type"));
                Object id = res.getObject("obj_id");

                addObjectToStructure(copy, allObjects, connection, table, id);

                if (objectStructureWorkPhase != null) {
                    objectStructureWorkPhase.doneWork();
                }

                checkInterrupted();
            }
        } catch (Exception e) {
            throw new StructureCopyException(e);
        } finally {
            DB.close(res);
            DB.close(st);
        }

        // now we make sure that all object tag definitions (object tags) are contained in the bundle
        List<Object> objtags = new ArrayList<>();
        Map<StructureCopy.ObjectKey, DBObject> excluded = new HashMap<>();

        try {
            Table objtagdeftable = copy.getTables().getTable("objtagdef");
            Table objproptable = copy.getTables().getTable("objprop");

            for (DBObject obj : allObjects.values()) {
                if (obj instanceof ExcludedObject) {
                    continue;
                }

                // if the object is an obj-tag
                if ("objtag".equals(obj.getSourceTable().getId())) {
                    // For each exported objtag, the query finds the objtag with the same obj_type
                    // and name and obj_id 0, together with the objprop pointing at it. LIMIT 1
                    // means only the first such row is used.
                    try {
                        // get the id of the default obj tag
                        st = connection.prepareStatement(
                                "SELECT objprop.id as objpropid, o2.id id, o2.obj_type obj_type FROM objtag as o1 INNER JOIN objtag as o2 ON o1.obj_type = o2.obj_type AND o1.name = o2.name AND o2.obj_id = 0 LEFT JOIN objprop ON objprop.objtag_id = o2.id WHERE o1.id = ? LIMIT 1");
                        st.setObject(1, obj.getOriginalId());
                        res = st.executeQuery();

                        if (res.next()) {
                            Object id = res.getObject("id");

                            // The definition becomes an ExcludedObject placeholder when "40.<id>"
                            // is not explicitly included and "14.<obj_type>" is in
                            // excludedObjectIDs. Otherwise its id is queued and added as a normal
                            // object below. excludedObjectTypes is not consulted here.
                            if (!includedObjectIDs.contains("40." + id) && excludedObjectIDs.contains("14." + res.getObject("obj_type"))) {
                                StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(objtagdeftable, id);

                                if (!excluded.containsKey(key)) {
                                    ExcludedObject excludedObject = new ExcludedObject(objtagdeftable,
                                            ObjectHelper.resolveObjectName(connection, copy, objproptable, res.getInt("objpropid")));

                                    excludedObject.setOriginalId(id);
                                    excluded.put(key, excludedObject);
                                }
                            } else {
                                if (!objtags.contains(id)) {
                                    objtags.add(id);
                                }
                            }
                        }
                    } finally {
                        DB.close(res);
                        DB.close(st);
                    }
                }
            }

            // now add the tag definitions to the structure
            for (Object id : objtags) {
                addObjectToStructure(copy, allObjects, connection, objtagdeftable, id);
            }

            // The placeholders are added after the queued definitions. putAll replaces any entry
            // already stored under the same key.
            allObjects.putAll(excluded);
        } catch (Exception e) {
            throw new StructureCopyException(e);
        }
        // mainObjects receives everything in allObjects at this point, including the excluded
        // placeholders, and its size becomes numberOfHandledObjects.
        mainObjects.putAll(allObjects);
        if (objectStructureWorkPhase != null) {
            objectStructureWorkPhase.done();
            logEndOfWorkphase(objectStructureWorkPhase);
        }
        numberOfHandledObjects = mainObjects.size();
        if (logger.isInfoEnabled()) {
            logger.info("Finished getting object structure (total of " + numberOfHandledObjects + " objects)");
        }
        RuntimeProfiler.endMark("ImportExport.ExportController.getObjectStructure");
    }

    /**
     * Add the object with the given table and id to the structure
     * @param copy structure copy object
     * @param allObjects map to add the DBObject to
     * @param connection db connection
     * @param table table of the object
     * @param id id of the object to add
     * @throws StructureCopyException
     * @throws IOException
     */
    private void addObjectToStructure(StructureCopy copy, Map<StructureCopy.ObjectKey, DBObject> allObjects, Connection connection, Table table, Object id)
            throws StructureCopyException, IOException {
        StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(table, id);

        if (!allObjects.containsKey(key)) {
            // object is not in list of objects so far, so write it into the containedObjectsFile
            if (logger.isDebugEnabled()) {
                logger.debug("Found contained object {" + id + "} of table {" + table.getName() + "}");
            }

            // add the object to the list of main objects
            DBObject object = table.getObjectByID(copy, connection, id, allObjects, true, null, null);

            // startCopy opens containedObjectsFile only outside dry runs, so the dryRun check also
            // keeps this from writing to a null writer. Objects for which getObjectByID returns
            // null are left out of the file.
            if (object != null && !dryRun) {
                containedObjectsFile.write("\t<object>\n");
                containedObjectsFile.write("\t\t<table>" + table.getId() + "</table>\n");
                containedObjectsFile
                        .write("\t\t<globalid>" + getGlobalId(copy, table, object.getOriginalId(), build.getBundle().getGlobalPrefix()) + "</globalid>\n");
                containedObjectsFile.write("\t</object>\n");
            }
        }
    }

    /**
     * Collect the objects from the node database.
     */
    @Override
    public List<DBObject> getObjects(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map<StructureCopy.ObjectKey, DBObject> allObjects,
            String referenceName, DBObject referencedObject) throws StructureCopyException {
        return ObjectHelper.getObjectsFromNodeDB(copy, table, fromClause, restriction, params, allObjects, referenceName, referencedObject);
    }

    /**
     * The difference for this implementation is that here we write references unconditionally (but in case of excluded objects we set the "excluded" flag).
     */
    @Override
    public void updateObjectLinks(StructureCopy copy, DBObject object) throws StructureCopyException {
        try {
            Table table = object.getSourceTable();
            Writer fileWriter = getObjectsWriter(copy, table);

            if (object instanceof ExcludedObject) {
                fileWriter.write("\t<object excluded=\"true\"");
            } else {
                fileWriter.write("\t<object");
            }
            if (isMainObject(object)) {
                String name = object.getName();

                // A main object without a name gets one from the database, but only when its
                // original id converts to a positive int. Other ids give -1 and the object stays
                // unnamed.
                if (name == null) {
                    int localId = ObjectTransformer.getInt(object.getOriginalId(), -1);

                    if (localId > 0) {
                        name = ObjectHelper.resolveObjectName(copy.getConnection(), copy, table, localId);
                    }
                }
                if (name != null) {
                    fileWriter.write(" name=\"");
                    // Only the name is entity-encoded. The reference attributes below are written
                    // as they are.
                    fileWriter.write(StringUtils.encodeWithEntities(name));
                    fileWriter.write("\"");
                }
            }
            fileWriter.write(">\n");
            fileWriter.write("\t\t<globalid>" + object.getId() + "</globalid>\n");
            if (isMainObject(object)) {
                // The udate element is written only for a positive value.
                int udate = getLatestUdate(copy, object, allObjects, 1);
                if (udate > 0) {
                    fileWriter.write("\t\t<udate>" + udate + "</udate>\n");
                }
            }
            fileWriter.write("\t\t<references>\n");
            String[] referenceColumns = table.getReferenceColumns();

            // A reference element is written for each column that points to an exported object or
            // holds an UnsatisfiedLink. Any other column is left out.
            for (int i = 0; i < referenceColumns.length; i++) {
                DBObject linkedObject = object.getReference(referenceColumns[i]);
                if (linkedObject != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found reference {" + referenceColumns[i] + "} from {" + object + "} to {" + linkedObject + "}");
                    }

                    String ttype = linkedObject.getSourceTable().getProperty("ttype");

                    fileWriter.write("\t\t\t<reference name=\"" + referenceColumns[i] + "\" table=\"" + linkedObject.getSourceTable().getId() + "\" globalid=\""
                            + linkedObject.getId() + "\"" + (!StringUtils.isEmpty(ttype) ? " ttype=\"" + ttype + "\"" : "") + "/>\n");
                } else {
                    Object colValue = object.getColValue(referenceColumns[i]);

                    if (colValue instanceof UnsatisfiedLink) {
                        UnsatisfiedLink linkInfo = (UnsatisfiedLink) colValue;

                        if (logger.isDebugEnabled()) {
                            logger.debug("Found unsatisfied reference {" + referenceColumns[i] + "} from {" + object + "} to {" + linkInfo.getTargetId() + " (table "
                                    + linkInfo.getTargetTable().getName() + ")}");
                        }

                        String ttype = linkInfo.getTargetTable().getProperty("ttype");

                        fileWriter.write("\t\t\t<reference name=\"" + referenceColumns[i] + "\" table=\"" + linkInfo.getTargetTable().getId() + "\" globalid=\""
                                + linkInfo.getTargetId() + "\"" + (!StringUtils.isEmpty(ttype) ? " ttype=\"" + ttype + "\"" : "") + "/>\n");
                    }
                }
            }
            fileWriter.write("\t\t</references>\n");
            fileWriter.write("\t</object>\n");

            if (copyWorkPhase != null) {
                copyWorkPhase.doneWork();
            }

            checkInterrupted();
        } catch (Exception e) {
            throw new StructureCopyException("Error while writing object", e);
        }
    }

    @Override
    public void finishCopy(StructureCopy copy) throws StructureCopyException {
        Connection conn = copy.getConnection();
        PreparedStatement st = null;
        ResultSet res = null;

        try {
            String zipFileName = dryRun ? null : getZipFileName(copy);
            int statusCode = 0;

            // binaryFile and all XML writers are closed before zipping, because zipFile reads the
            // finished files back from the work path.
            if (!dryRun) {
                // flush and close the java serialized file
                binaryFile.close();

                // Output for bundle information
                int totalCount = 0;

                // The build count sums exported objects only; excluded counts appear per table
                // below. Tables appear in the order of their first getCounter call, because
                // objectCounters is a LinkedHashMap.
                for (Map.Entry<Table, Counter> entry : objectCounters.entrySet()) {
                    totalCount += entry.getValue().getValue();
                }
                // These lines close the build and builds elements that startCopy left open.
                bundleBuildFile.write("\t\t\t<count>" + totalCount + "</count>\n");
                bundleBuildFile.write("\t\t</build>\n");
                bundleBuildFile.write("\t</builds>\n");
                bundleBuildFile.write("\t<tables>\n");

                // Write statistics to XML
                for (Map.Entry<Table, Counter> entry : objectCounters.entrySet()) {
                    Table table = entry.getKey();
                    Counter counter = entry.getValue();

                    bundleBuildFile.write("\t\t<table>\n");
                    bundleBuildFile.write("\t\t\t<name>" + table.getId() + "</name>\n");
                    if (!StringUtils.isEmpty(table.getProperty("ttype"))) {
                        bundleBuildFile.write("\t\t\t<ttype>" + table.getProperty("ttype") + "</ttype>\n");
                    }
                    bundleBuildFile.write("\t\t\t<count>" + counter.getValue() + "</count>\n");
                    if (counter.getExcludedValue() > 0) {
                        bundleBuildFile.write("\t\t\t<excludedcount>" + counter.getExcludedValue() + "</excludedcount>\n");
                    }
                    bundleBuildFile.write("\t\t</table>\n");
                }

                bundleBuildFile.write("\t</tables>\n");
                bundleBuildFile.write("</bundlebuild>\n");
                bundleBuildFile.close();

                // write the file footers
                containedObjectsFile.write("</objects>\n");
                containedObjectsFile.close();

                for (Writer fileWriter : objectFileWriters.values()) {
                    fileWriter.write("</objects>\n");
                    fileWriter.close();
                }

                // create a zip file.
                File outputPath = new File(getOutputPath(copy));

                if (!outputPath.exists()) {
                    outputPath.mkdirs();
                }

                File zipFile = new File(outputPath, zipFileName);
                ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

                if (logger.isInfoEnabled()) {
                    logger.info("Zipping export files into " + zipFile.getAbsolutePath());
                }
                // we always put the structure and java serialized data file in the zip
                zipFile(copy, "bundlebuild.xml", zipOut);
                zipFile(copy, "containedobjects.xml", zipOut);

                for (Table table : objectFileWriters.keySet()) {
                    zipFile(copy, table.getId() + "_objects.xml", zipOut);
                }
                zipFile(copy, "serializedjava.bin", zipOut);
                zipOut.close();

                // query for missing links
                st = conn.prepareStatement(
                        "SELECT count(*) missingreferences FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND referrer_obj_id != 0 AND accepted = 0");
                st.setObject(1, build.getBundle().getId());
                st.setObject(2, build.getId());
                res = st.executeQuery();

                if (res.next() && res.getInt("missingreferences") > 0) {
                    statusCode = 1;
                }
                DB.close(res);
                DB.close(st);
            } else {
                // A dry run writes no files and records status 4 with a null file name.
                statusCode = 4;
            }

            // Status 5 replaces 0 or 1 only when the user may not edit the bundle and the build
            // contents differ. The file name stored for the build is then null, while the zip
            // already written stays in the output path.
            if ((statusCode == 0 || statusCode == 1)
                    && !build.getBundle().userMayEdit(conn, userId) && build.contentsDiffers(conn)) {
                statusCode = 5;
                zipFileName = null;
            }

            st = conn.prepareStatement("UPDATE bundlebuild SET filename = ?, statuscode = ? WHERE id = ?");
            st.setObject(1, zipFileName);
            st.setInt(2, statusCode);
            st.setObject(3, build.getId());
            st.executeUpdate();

            // Temporary files are removed only after the status is stored. A failed File.delete is
            // ignored, and the zip in the output path is kept.
            if (!dryRun) {
                String workPath = getWorkPath(copy);
                if (logger.isInfoEnabled()) {
                    logger.info("Removing temporary files from {" + workPath + "}");
                }

                new File(workPath, "bundlebuild.xml").delete();
                new File(workPath, "containedobjects.xml").delete();

                for (Table table : objectFileWriters.keySet()) {
                    new File(workPath, table.getId() + "_objects.xml").delete();
                }
                new File(workPath, "serializedjava.bin").delete();
            }
        } catch (Exception e) {
            throw new StructureCopyException(e);
        } finally {
            DB.close(res);
            DB.close(st);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Finished exporting build " + build.getId() + " of bundle " + build.getBundle().getName() + " ("
                    + build.getBundle().getId() + ")");
        }
    }

    /**
     * Add the given file into the given zip stream
     * @param copy structure copy object
     * @param fileName name of the file to zip
     * @param zipOut zip stream (will not be closed)
     * @throws IOException
     */
    protected void zipFile(StructureCopy copy, String fileName, ZipOutputStream zipOut) throws IOException {
        RuntimeProfiler.beginMark("ImportExport.ExportController.zip");

        FileInputStream fileIn = new FileInputStream(new File(getWorkPath(copy), fileName));
        ZipEntry entry = new ZipEntry(fileName);

        zipOut.putNextEntry(entry);

        byte[] buffer = new byte[4096];
        int read = -1;

        // read returns -1 at end of file. The entry name is the bare file name, so all files sit
        // at the zip root. The zip stream stays open for the next entry.
        while ((read = fileIn.read(buffer)) >= 0) {
            zipOut.write(buffer, 0, read);
        }
        fileIn.close();
        zipOut.closeEntry();

        RuntimeProfiler.endMark("ImportExport.ExportController.zip");
    }

    /**
     * Get the name of the zip file.<br>
     * This method returns getBundle().getName()_getBuild().getId().zip, with all non alphanumeric characters of the bundle name replaced by underscores
     * @param copy structure copy object
     * @return name of the zip file
     * @throws StructureCopyException
     */
    protected String getZipFileName(StructureCopy copy) throws StructureCopyException {
        // Example: bundle " My Bundle-1 " with build 7 gives "My_Bundle_1_7.zip". Every character
        // outside ASCII letters and digits becomes an underscore. A null or blank name fails the
        // export.
        String bundleName = build.getBundle().getName();

        if (bundleName != null) {
            bundleName = bundleName.trim();
        }
        if (StringUtils.isEmpty(bundleName)) {
            throw new StructureCopyException("Error while exporting build: the bundle has no name!");
        }
        return bundleName.replaceAll("[^a-zA-Z0-9]", "_") + "_" + build.getId() + ".zip";
    }

    @Override
    public void startCopy(StructureCopy copy) throws StructureCopyException {
        // The ${dryrun} property overrides the field. If it does not convert to a boolean, the
        // current value stays.
        dryRun = ObjectTransformer.getBoolean(copy.resolveProperties("${dryrun}"), dryRun);

        Connection conn = copy.getConnection();
        PreparedStatement st = null;
        ResultSet res = null;

        try {
            // loading the build data
            build = new BuildInformation(copy.getConnection(), ObjectTransformer.getInteger(copy.resolveProperties("${build}"), null));

            dbFileContentInDB = ObjectTransformer.getBoolean(copy.resolveProperties("${dbFileContentInDB}"), false);
            userId = ObjectTransformer.getInt(copy.resolveProperties("${userid}"), 0);
            if (logger.isInfoEnabled()) {
                logger.info("Start exporting build " + build.getId() + " of bundle " + build.getBundle().getName() + " ("
                        + build.getBundle().getId() + ")" + (dryRun ? " dry run" : ""));
            }
            if (rootWorkPhase != null) {
                rootWorkPhase.init();
                rootWorkPhase.begin();
                logBeginOfWorkphase(rootWorkPhase);
            }

            // at first, we have to check for main object who does not have an object in the source table
            // and delete them
            Table[] tables = copy.getTables().getTables();

            for (int i = 0; i < tables.length; i++) {
                if (isMainTable(tables[i])) {
                    // Rows whose obj_id has no matching row left in the main table are deleted
                    // first. obj_id 0 is kept, because such a row excludes a whole type. The ttype
                    // value is put directly into the SQL text.
                    String sql = "SELECT distinct(bc.id) id FROM bundlecontainedobject bc LEFT JOIN " + tables[i].getName() + " t ON bc.obj_id = t."
                            + tables[i].getIdcol() + " WHERE bc.bundle_id = ? AND bc.bundlebuild_id = ? AND bc.obj_type = " + tables[i].getProperty("ttype")
                            + " AND bc.obj_id != 0 AND t." + tables[i].getIdcol() + " IS NULL";

                    st = conn.prepareStatement(sql);
                    st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
                    st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
                    res = st.executeQuery();

                    List<String> invalidIds = new Vector<String>();

                    while (res.next()) {
                        invalidIds.add(res.getString("id"));
                    }
                    DB.close(res);
                    DB.close(st);
                    // The ids were read from the id column just above and are merged into the IN
                    // list as text.
                    if (!invalidIds.isEmpty()) {
                        st = conn.prepareStatement("DELETE FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND id IN ("
                                + StringUtils.merge(invalidIds.toArray(new String[invalidIds.size()]), ",") + ")");
                        st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
                        st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
                        st.executeUpdate();
                        DB.close(st);
                    }
                }
            }

            // The work count uses the same filter as the included-row query in getObjectStructure,
            // so progress follows that second pass.
            if (objectStructureWorkPhase != null) {
                st = conn.prepareStatement(
                        "select count(*) num from bundlecontainedobject where bundle_id = ? and bundlebuild_id = ? and referrer_obj_id = 0 and excluded = 0",
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
                st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
                res = st.executeQuery();
                if (res.next()) {
                    objectStructureWorkPhase.addWork(res.getInt("num"));
                }
                DB.close(res);
                DB.close(st);
            }

            // get all references that are not accepted and all autoadded objects
            st = conn.prepareStatement(
                    "SELECT id FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND ((referrer_obj_id != 0 AND accepted = 0) OR (autoadded != 0))",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setObject(1, build.getBundle().getId());
            st.setObject(2, build.getId());
            res = st.executeQuery();
            List<Integer> unacceptedIds = new ArrayList<Integer>();

            while (res.next()) {
                unacceptedIds.add(res.getInt("id"));
            }
            // Unaccepted references and autoadded rows left by an earlier run are removed before
            // anything is exported. copyObject and handleUnsatisfiedLink insert them again for
            // this run, so afterwards these rows describe only the current object set.
            DBUtils.selectAndDelete("bundlecontainedobject", "SELECT id FROM bundlecontainedobject WHERE id IN", unacceptedIds, new PreparedStatementHandlerImpl(conn));

            if (!dryRun) {
                // Output files are opened only outside dry runs. bundlebuild.xml is left inside an
                // open build element that finishCopy completes. Free-text values are wrapped in
                // CDATA.
                binaryFile = new ObjectOutputStream(new FileOutputStream(new File(getWorkPath(copy), "serializedjava.bin")));
                bundleBuildFile = new OutputStreamWriter(new FileOutputStream(new File(getWorkPath(copy), "bundlebuild.xml")), "UTF-8");

                // write the bundle.xml file header
                bundleBuildFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                bundleBuildFile.write("<bundlebuild>\n");
                bundleBuildFile.write("\t<bundleinfo>\n");
                bundleBuildFile.write("\t\t<name><![CDATA[" + build.getBundle().getName() + "]]></name>\n");
                bundleBuildFile.write("\t\t<sourcehost><![CDATA[" + copy.resolveProperties("${sourcehost}") + "]]></sourcehost>\n");
                bundleBuildFile.write("\t\t<description><![CDATA[" + build.getBundle().getDescription() + "]]></description>\n");
                bundleBuildFile.write("\t\t<globalid>" + build.getBundle().getGlobalId() + "</globalid>\n");
                bundleBuildFile.write("\t\t<globalprefix>" + build.getBundle().getGlobalPrefix() + "</globalprefix>\n");
                bundleBuildFile.write("\t</bundleinfo>\n");
                bundleBuildFile.write("\t<builds>\n");
                bundleBuildFile.write("\t\t<build>\n");
                bundleBuildFile.write("\t\t\t<builddate>" + build.getDate() + "</builddate>\n");
                bundleBuildFile.write("\t\t\t<changelog><![CDATA[" + build.getChangelog() + "]]></changelog>\n");

                containedObjectsFile = new OutputStreamWriter(new FileOutputStream(new File(getWorkPath(copy), "containedobjects.xml")));

                // write the containedobjects.xml file header
                containedObjectsFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                containedObjectsFile.write("<objects>\n");
            }
        } catch (Exception e) {
            throw new StructureCopyException(e);
        } finally {
            DB.close(res);
            DB.close(st);
        }
    }

    /**
     * Get a ObjectFileWriter for a given table (if there is none, it will be created)
     * @param copy structure copy object
     * @param table table to get the handler for
     * @return the ObjectFileWriter
     * @throws IOException
     */
    protected Writer getObjectsWriter(StructureCopy copy, Table table) throws IOException {
        // Each table gets one writer, created with the XML header on first use. finishCopy writes
        // the closing tag and zips the file.
        Writer outWriter = null;

        if (!objectFileWriters.containsKey(table)) {
            outWriter = new OutputStreamWriter(new FileOutputStream(new File(getWorkPath(copy), table.getId() + "_objects.xml")), "UTF-8");
            objectFileWriters.put(table, outWriter);

            // write header
            outWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            outWriter.write("<objects>\n");
        } else {
            outWriter = objectFileWriters.get(table);
        }
        return outWriter;
    }

    @Override
    public void handleErrors(StructureCopy copy, Exception e) throws StructureCopyException {
        if (logger.isInfoEnabled()) {
            logger.info("Handling error for export");
        }

        int statuscode = 2;

        // A null exception gives status 2. An interrupt, thrown directly or as the cause, gives 3.
        if (e != null && (e instanceof StructureCopyInterruptedException || e.getCause() instanceof StructureCopyInterruptedException)) {
            statuscode = 3;
        }

        setStatus(copy, statuscode);
    }

    /**
     * Set the status of the build in the database
     * @param copy structure copy object
     * @param statuscode new status code
     * @throws StructureCopyException
     */
    protected void setStatus(StructureCopy copy, int statuscode) throws StructureCopyException {
        Connection conn = copy.getConnection();
        PreparedStatement st = null;

        try {
            st = conn.prepareStatement("UPDATE bundlebuild SET statuscode = ? WHERE id = ?");
            st.setInt(1, statuscode);
            st.setObject(2, build.getId());
            st.executeUpdate();
        } catch (SQLException e1) {
            throw new StructureCopyException("Error while handling errors", e1);
        } finally {
            DB.close(st);
        }
    }

    /**
     * Get the counter for the given table
     * @param table table to get the counter for
     * @return counter for the table
     */
    protected Counter getCounter(Table table) {
        Counter counter = null;

        // Counters are created on first use, and this insertion order fixes the order of tables in
        // bundlebuild.xml.
        if (!objectCounters.containsKey(table)) {
            counter = new Counter();
            objectCounters.put(table, counter);
        } else {
            counter = objectCounters.get(table);
        }
        return counter;
    }

    /**
     * Records a reference to an object that is not part of the export. A column that already holds
     * an UnsatisfiedLink, or a target that does not exist at all, leaves the object unchanged.
     * Otherwise the column gets an UnsatisfiedLink, which updateObjectLinks writes as a reference
     * with the target's global id. For reference type 2 to a table with a ttype, a
     * bundlecontainedobject row is added as well.
     */
    @Override
    public void handleUnsatisfiedLink(StructureCopy copy, DBObject object, ReferenceDescriptor reference, Table table, Object id) throws StructureCopyException {
        // do not handle links that are already marked as unsatisfied link
        if (id instanceof UnsatisfiedLink) {
            return;
        }

        // check whether the object with the given id exists at all
        if (getObjectByID(copy, table, id, null, null, false) == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Ignoring reference {" + reference.getLinkColumn() + "} from object {" + object + "} to {" + table.getName() + "/" + id
                        + "}: referenced object does not exist");
            }
            return;
        }

        // set the unsatisfied link in the column of the object
        object.setColValue(reference.getLinkColumn(), new UnsatisfiedLink(table, getGlobalId(copy, table, id, build.getBundle().getGlobalPrefix())));

        // only handle simple links
        if (reference.getReferenceType() != 2) {
            return;
        }

        // if the id is a root object id, we need an entry in bundlecontainedobject
        // find the root object for the table
        Integer ttype = ObjectTransformer.getInteger(table.getProperty("ttype"), null);

        // Only tables with a ttype get a bundlecontainedobject row. If no main root object is
        // found along the creation cause chain, the export fails. cause_obj_type receives the
        // "reason" property of the direct cause table, not its ttype. Both cause columns stay null
        // when no object in the chain has a reason.
        if (ttype != null) {
            DBObject creationCauseObject = getMainRootObject(object);

            if (creationCauseObject == null) {
                throw new StructureCopyException(
                        "Error while handling unsatisfied link to object {" + table.getProperty("ttype") + "." + id + "}: did not find a main root object!");
            }

            // find the direct cause for the missing rootobj, so we can offer the right reason for the user
            DBObject directCauseObject = getDirectCauseObject(object);
            Object directCauseId = null;
            Object directCauseTType = null;

            if (directCauseObject != null) {
                directCauseId = directCauseObject.getOriginalId();
                directCauseTType = directCauseObject.getSourceTable().getProperty("reason");
            }

            Connection connection = copy.getConnection();
            PreparedStatement st = null;
            ResultSet res = null;

            try {
                // check whether there is already an entry for this object in bundlecontainedobject
                st = connection.prepareStatement(
                        "SELECT id FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND obj_type = ? AND obj_id = ? AND referrer_obj_type = ? AND referrer_obj_id = ?");
                st.setObject(1, build.getBundle().getId());
                st.setObject(2, build.getId());
                st.setObject(3, ttype);
                st.setObject(4, id);
                st.setObject(5, creationCauseObject.getSourceTable().getProperty("ttype"));
                st.setObject(6, creationCauseObject.getOriginalId());
                res = st.executeQuery();

                boolean missingDepAlreadySet = res.next();

                // Both are set to null so the finally block does not close them a second time.
                DB.close(res);
                res = null;
                DB.close(st);
                st = null;

                // The new row has accepted = 0, so finishCopy counts it as a missing reference and
                // sets status code 1. The lookup above keeps at most one row per target object and
                // main root object.
                if (!missingDepAlreadySet) {
                    // add an entry for the dependency
                    st = connection.prepareStatement(
                            "INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, referrer_obj_type, referrer_obj_id, accepted, cause_obj_type, cause_obj_id) VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?)");
                    st.setObject(1, build.getBundle().getId());
                    st.setObject(2, build.getId());
                    st.setObject(3, ttype);
                    st.setObject(4, id);
                    st.setObject(5, creationCauseObject.getSourceTable().getProperty("ttype"));
                    st.setObject(6, creationCauseObject.getOriginalId());
                    st.setObject(7, directCauseTType);
                    st.setObject(8, directCauseId);
                    st.executeUpdate();
                }
            } catch (SQLException e) {
                throw new StructureCopyException("Error while handling unsatisfied link", e);
            } finally {
                DB.close(st);
            }
        }
    }

    /**
     * get the next node object down the call stack that is a main object
     * @param object current object
     * @return the next main object down the call stack
     */
    protected static DBObject getMainRootObject(DBObject object) {
        // Walks the creation cause chain up to the first table with a non-empty ttype. Returns the
        // object itself when its own table has one, and null when the chain ends first.
        if (!StringUtils.isEmpty(object.getSourceTable().getProperty("ttype"))) {
            return object;
        }

        // get the cause object for the object
        DBObject parent = object.getCreationCauseObject();

        if (parent == null) {
            return null;
        } else if (!StringUtils.isEmpty(parent.getSourceTable().getProperty("ttype"))) {
            return parent;
        } else {
            return getMainRootObject(parent);
        }
    }

    /**
     * get the next node object down the call stack that (can) has a reason set
     * @param object current object
     * @return the next object down the call stack
     */
    protected static DBObject getDirectCauseObject(DBObject object) {
        // The same walk as getMainRootObject, looking for a non-empty "reason" property instead of
        // ttype.
        if (!StringUtils.isEmpty(object.getSourceTable().getProperty("reason"))) {
            return object;
        }

        // get the cause object for the object
        DBObject parent = object.getCreationCauseObject();

        if (parent == null) {
            return null;
        } else if (!StringUtils.isEmpty(parent.getSourceTable().getProperty("reason"))) {
            return parent;
        } else {
            return getDirectCauseObject(parent);
        }
    }

    /**
     * This helper class bundles a value and an excluded value, so both can be stored in an entry of {@link ExportController#objectCounters}
     */
    public static class Counter {
        /**
         * Number of exported objects
         */
        protected int value = 0;

        /**
         * Number of excluded objects
         */
        protected int excludedValue = 0;

        /**
         * Increment the excluded value by 1
         */
        public void excludedInc() {
            excludedValue++;
        }

        /**
         * Increment the value by 1
         */
        public void inc() {
            value++;
        }

        /**
         * Get the {@link #value}
         * @return value
         */
        public int getValue() {
            return value;
        }

        /**
         * Get the {@link #excludedValue}
         * @return excluded value
         */
        public int getExcludedValue() {
            return excludedValue;
        }
    }

    /**
     * Get the object with the given id from the node database.<br>
     * Exclusions are checked if checkForExclusions is set.
     */
    @Override
    public DBObject getObjectByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject, boolean checkForExclusions)
            throws StructureCopyException {
        if (logger.isDebugEnabled() && referenceName != null && referencingObject != null) {
            logger.debug("Following reference {" + referenceName + "} from object {" + referencingObject + "} to id {" + id + "} in table {" + table.getName() + "}");
        }
        return ObjectHelper.getObjectFromNodeDBByID(copy, table, id, referenceName, referencingObject, checkForExclusions);
    }

    /**
     * Marker for a reference to an object that is not contained in the export, holding the
     * target table and target global id.
     */
    public static class UnsatisfiedLink {
        /**
         * The target table
         */
        protected Table targetTable;

        /**
         * The target global id
         */
        protected GlobalId targetId;

        /**
         * Create a new instance with the given target
         * @param targetTable target table
         * @param targetId target global id
         */
        public UnsatisfiedLink(Table targetTable, GlobalId targetId) {
            this.targetTable = targetTable;
            this.targetId = targetId;
        }

        /**
         * Get the {@link #targetTable}
         * @return target table
         */
        public Table getTargetTable() {
            return targetTable;
        }

        /**
         * Get the {@link #targetId}
         * @return target global id
         */
        public GlobalId getTargetId() {
            return targetId;
        }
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
     * Add the given type to the list of excluded {@link ExportController#excludedObjectTypes types}.<br>
     * If certain object types are added as excluded object types, others will be automatically be added as well.<br>
     * This method sets the dependencies
     * @param type type to add
     */
    protected void addExcludedType(Integer type) {
        // A null type comes from an obj_type that does not convert to an integer.
        if (type == null) {
            return;
        }

        if (!excludedObjectTypes.contains(type)) {
            excludedObjectTypes.add(type);
        }

        // Each type also excludes the types listed for it, recursively; 10010 adds 12, which in
        // turn adds 14 and 40. The contains check only prevents duplicate list entries;
        // dependencies are walked again on every call. The recursion ends because no listed type
        // leads back to itself.
        switch (type.intValue()) {
        case 12:
            addExcludedType(new Integer(14));
            addExcludedType(new Integer(40));
            break;
        case 10003:
            addExcludedType(new Integer(10004));
            break;
        case 10010:
            addExcludedType(new Integer(12));
            addExcludedType(new Integer(10003));
            addExcludedType(new Integer(10024));
            addExcludedType(new Integer(10023));
            addExcludedType(new Integer(10207));
            addExcludedType(new Integer(100010002));
            addExcludedType(new Integer(100010006));
            addExcludedType(new Integer(100010007));
            addExcludedType(new Integer(100010008));
            addExcludedType(new Integer(100010011));
            break;
        case 10207:
            addExcludedType(new Integer(10208));
            break;
        case 100010002:
            addExcludedType(new Integer(10002));
            break;
        case 100010006:
            addExcludedType(new Integer(10006));
            break;
        case 100010007:
            addExcludedType(new Integer(10007));
            break;
        case 100010008:
            addExcludedType(new Integer(10008));
            break;
        case 100010011:
            addExcludedType(new Integer(10011));
            break;
        }
    }

    /**
     * Returns 0 when the object is not excluded, otherwise 1 or 2 depending on
     * checkExcludedObjects. Tables without a ttype are never excluded. An explicit inclusion wins
     * over both type and id exclusion. Ids are compared as "<ttype>.<id>", so ttype 10007 and id
     * 15 give "10007.15".
     */
    @Override
    public int isExcluded(StructureCopy copy, Table table, Object id) {
        Integer type = ObjectTransformer.getInteger(table.getProperty("ttype"), null);

        if (type == null) {
            return 0;
        }

        String fullId = type + "." + id;

        if (includedObjectIDs.contains(fullId)) {
            return 0;
        } else if (excludedObjectTypes.contains(ObjectTransformer.getInteger(type, null))) {
            return checkExcludedObjects(table) ? 2 : 1;
        } else {
            if (excludedObjectIDs.contains(fullId)) {
                return checkExcludedObjects(table) ? 2 : 1;
            } else {
                return 0;
            }
        }
    }
}
