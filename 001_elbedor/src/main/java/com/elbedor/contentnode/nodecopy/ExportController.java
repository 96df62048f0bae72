package com.elbedor.contentnode.nodecopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.cmd.dbcopy.DBObject;
import com.elbedor.lib.cmd.dbcopy.ExcludedObject;
import com.elbedor.lib.cmd.dbcopy.ReferenceDescriptor;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.cmd.dbcopy.StructureCopyInterruptedException;
import com.elbedor.lib.cmd.dbcopy.Table;
import com.elbedor.lib.db.DB;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.db.PreparedStatementHandlerImpl;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.RuntimeProfiler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The ExportController is responsible for exporting builds of bundles.
 */
public class ExportController extends AbstractImportExportController {
	
	/**
	 * current exported build
	 */
	protected BuildInformation build;
	
	/**
	 * File where the bundlebuild.xml file is buffered
	 */
	protected Writer bundleBuildFile;
	
	/**
	 * File where the containedobjects.xml file is buffered
	 */
	protected Writer containedObjectsFile;
	
	/**
	 * Stream where the serialized objects are written
	 */
	protected ObjectOutputStream binaryFile;
	
	/**
	 * Map storing the xml representations of the objects, where the table maps to a Writer
	 */
	protected Map objectFileWriters = new HashMap();
	
	/**
	 * Map of all objects
	 */
	Map allObjects;
	
	/**
	 * Flag telling whether this is a dry run (only get structure, but do not copy the data)
	 */
	protected boolean dryRun = false;

	/**
	 * Map of counters for each copied table (table to Counter)
	 */
	protected Map objectCounters = new LinkedHashMap();
	
	/**
	 * Static counter class for counting copied objects
	 */
	public static class Counter {
		/**
		 * Counted value
		 */
		protected int value = 0;

		/**
		 * Value of excluded objects
		 */
		protected int excludedValue = 0;

		/**
		 * Increase the excluded value
		 */
		public void excludedInc() {
			++excludedValue;
		}

		/**
		 * increase the counter
		 */
		public void inc() {
			++value;
		}

		/**
		 * Get the value of the counter
		 * @return counter value
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Get the value of the excluded counter
		 * @return excluded counter value
		 */
		public int getExcludedValue() {
			return excludedValue;
		}
	}
	
	/**
	 * Name of the root work phase for getting the object structure
	 */
	public static final String GETOBJECTSTRUCTURE_WORKPHASE_LABEL = "Getting objects to export";
	
	/**
	 * Name of the root work phase for copying objects
	 */
	public static final String COPYOBJECTS_WORKPHASE_LABEL = "Exporting objects";
	
	/**
	 * List of excluded object types (entries are Integers)
	 */
	protected List excludedObjectTypes = new Vector();
	
	/**
	 * List of excluded object ids (entries are strings "type.id")
	 */
	protected List excludedObjectIDs = new Vector();
	
	/**
	 * List of included object ids (entries are strings "type.id")
	 */
	protected List includedObjectIDs = new Vector();

	/**
	 * User ID of the user, that exported the build
	 */
	protected int userId;

	
	/**
	 * Export the given object into the binary file (normal tables in the first run, cross tables in the second run)
	 */
	public int copyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
		Table table = object.getSourceTable();

		// Normal tables are exported in the first run and cross tables in the second, so the
		// objects written in the first run already carry their global ids. An object of the other
		// kind returns 3 and is left for its own run.
		if (firstRun && table.isCrossTable()) {
			return 3;
		}
		if (!firstRun && !table.isCrossTable()) {
			return 3;
		}

		// An object whose id is already a GlobalId has been through this method before, because
		// the global id is set on the object below. Returning 3 keeps it from being written to the
		// binary file twice.
		if (object.getId() instanceof GlobalId) {
			if (logger.isDebugEnabled()) {
				logger.debug("Object {" + object.getId() + "} already exported, skipping.");
			}
			return 3;
		}
        
		Connection connection = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		// result stays 0 for every handled object; 3 means the object was skipped.
		int result = 0;

		RuntimeProfiler.beginMark("ImportExport.ExportController.copyObject");

		//normal table
		if (!table.isCrossTable()) {
			//increase the counter for that table
			if (object instanceof ExcludedObject) {
				getCounter(table).excludedInc();
			} else {
				getCounter(table).inc();
			}

			//write object into bundlecontainedobject
			String ttype = table.getProperty("ttype");

			if (ttype != null) {
				try {
					// Only a row for this exact object in this build is looked for, so an object
					// met several times gets a single autoadded row. Failures here are only logged
					// and the export goes on.
					st = connection.prepareStatement("SELECT id FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND obj_type = ? AND obj_id = ?");
					st.setObject(1, build.getBundle().getId());
					st.setObject(2, build.getId());
					st.setObject(3, ttype);
					st.setObject(4, object.getOriginalId());
					res = st.executeQuery();
					if (!res.next()) {
						DB.close(st);
						DB.close(res);
						st = connection.prepareStatement("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, autoadded, referrer_obj_type, referrer_obj_id, excluded) VALUES (?,?,?,?,1,0,0,?)");
						st.setObject(1, build.getBundle().getId());
						st.setObject(2, build.getId());
						st.setObject(3, ttype);
						st.setObject(4, object.getOriginalId());
						// Excluded objects still get a row, flagged as excluded, so the build
						// lists them without their data.
						st.setBoolean(5, (object instanceof ExcludedObject) ? true : false);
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
				try {
					// The global id is fetched and set on the object before anything is written.
					// References from later objects and the GlobalId check above rely on it.
					GlobalId globalId = getGlobalId(copy,
							table, object.getOriginalId(),
							build.getBundle().getGlobalPrefix());

					ExportObject exportObject;
					String nameCol;

					//update the globalId of the object and set it in the object
					object.setNewId(globalId);

					// when the object is an instance of ExcludedObject, we only put the name in.
					if (object instanceof ExcludedObject) {
						exportObject = new ExportObject(table, globalId);
						// get the "name" information of the object (if any)
						nameCol = table.getProperty("namecolumn");

						if (nameCol != null) {
							st = connection.prepareStatement("SELECT " + nameCol + " FROM " + table.getName() + " WHERE " + table.getIdcol() + " = ?");
							st.setObject(1, object.getOriginalId());
							res = st.executeQuery();	
							if (res.next()) {
								exportObject.getDataMap().put(nameCol, res.getObject(nameCol));
							}
						}
						binaryFile.writeObject(exportObject);
						// reset() clears the stream's table of written objects. Without it, every
						// ExportObject would stay referenced by the stream for the whole export,
						// and a repeated instance would be written only as a back reference.
						binaryFile.reset();
					} else {
						st = connection.prepareStatement("SELECT * FROM " + table.getName() + " WHERE " + table.getIdcol() + " = ?");
						st.setObject(1, object.getOriginalId());
						res = st.executeQuery();

						//get the data from the main table
						if (res.next()) {
							if (logger.isDebugEnabled()) {
								logger.debug("Exporting {" + globalId + "} from {" + table.getId() + "}");
							}
							exportObject = new ExportObject(table, res, globalId);

							// special handling of contentfile: we must store the binary data of the file into the binaryFile
							if ("contentfile".equals(table.getName())) {
								if (!dbFileContentInDB) {
									// The file lies under the resolved ${filepath} and is named
									// after the local id; for example, id 42 is read from
									// "42.bin". A missing file aborts the export instead of
									// writing a contentfile without data.
									File dbFile = new File(copy.resolveProperties("${filepath}"), object.getOriginalId() + ".bin");

									if (!dbFile.exists()) {
										throw new StructureCopyException("Error while exporting contentfile {" + object + "}: no dbfile found!");
									}
									FileInputStream dbFileStream = new FileInputStream(dbFile);
									ByteArrayOutputStream binData = new ByteArrayOutputStream();
									int read = 0;
									byte[] buffer = new byte[4096];
									while ((read = dbFileStream.read(buffer)) > 0) {
										binData.write(buffer, 0, read);
									}
									dbFileStream.close();
									exportObject.getDataMap().put("binarydata", binData.toByteArray());
								} else {
									PreparedStatement ps = null;
									ResultSet rs = null;

									try {
										ps = connection.prepareStatement("SELECT binarycontent FROM contentfiledata WHERE contentfile_id = ?");
										ps.setObject(1, object.getOriginalId());
										rs = ps.executeQuery();
										if (rs.first()) {
											byte[] data = rs.getBytes("binarycontent");

											exportObject.getDataMap().put("binarydata", data);
										} else {
											// A contentfile without a contentfiledata row aborts
											// the export, the same as a missing file does.
											throw new StructureCopyException("Error while exporting contentfile {" + object + "}: no data in db found!");
										}
									} finally {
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
					// Rethrown unchanged so that the generic handler below does not wrap it a
					// second time.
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
			checkInterrupted();
		} else {
			//now we deal with crossTable objects

			if (!dryRun) {				
				try {
					// Cross-table entries are counted only outside a dry run, whereas normal
					// objects are counted before the dryRun check.
					GlobalId globalId = getGlobalId(copy,
							table, object.getOriginalId(),
							build.getBundle().getGlobalPrefix());

					//update the globalId of the object and set it in the object
					object.setNewId(globalId);

					//increase the counters
					if (object instanceof ExcludedObject) {
						getCounter(table).excludedInc();
					} else {
						getCounter(table).inc();
					}

					// There is one "= ?" placeholder per cross-table id column. The key's
					// references are bound in the same order, so that order must match
					// getCrossTableId().
					st = connection.prepareStatement("SELECT * FROM " + table.getName() + " WHERE " + StringUtils.merge(table.getCrossTableId(), " AND ", "", " = ?"));
					Table.MultiReferenceKey key = (Table.MultiReferenceKey) object.getOriginalId();
					Object[] keyParts = key.getReferences();

					for (int i = 0; i < keyParts.length; i++) {
						st.setObject(i + 1, keyParts[i]);
					}
					res = st.executeQuery();
					// When the row no longer exists, nothing goes to the binary file, but the
					// object and its links are still written to the table's xml file.
					if (res.next()) {
						if (logger.isDebugEnabled()) {
							logger.debug("Exporting {" + globalId + "} from {" + table.getId() + "}");
						}
						binaryFile.writeObject(new ExportObject(table, res, globalId));
						binaryFile.reset();
					}

					// get and write the contents into the xml file for objects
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

		return result;
	}

	/**
	 * Collect the excluded and included objects of the build and get the structure of all objects to export
	 */
	public void getObjectStructure(StructureCopy copy, Map allObjects, Map mainObjects) throws StructureCopyException {

		RuntimeProfiler.beginMark("ImportExport.ExportController.getObjectStructure");

		// Only the map from the first call is kept; getLatestUdate in updateObjectLinks reads it.
		if (this.allObjects == null) {
			this.allObjects = allObjects;
		}

		//check if workphase was started yet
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
			st = connection.prepareStatement("select * from bundlecontainedobject where bundle_id = ? and bundlebuild_id = ? and excluded = 1", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setObject(1, build.getBundle().getId());
			st.setObject(2, build.getId());
			res = st.executeQuery();
			while (res.next()) {
				Object type = res.getObject("obj_type");

				int id = res.getInt("obj_id");

				// An obj_id of 0 excludes the whole object type, together with the types
				// addExcludedType cascades to. Any other id excludes just "type.id"; for example,
				// type 5 and id 42 give "5.42".
				if (id == 0) {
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

			// Scroll-insensitive so the result can be read twice via beforeFirst(). The first pass
			// fills includedObjectIDs completely before the second pass follows any references, so
			// isExcluded already sees every included id.
			st = connection.prepareStatement("select * from bundlecontainedobject where bundle_id = ? and bundlebuild_id = ? and referrer_obj_id = 0 and excluded = 0", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
			st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
			res = st.executeQuery();
			while (res.next()) {
				if (res.getBoolean("autoadded")) {
					// skip autoadded objects, because they are marked as excluded objects for the general algorithm
					continue;
				}
				Object type = res.getObject("obj_type");
				int id = res.getInt("obj_id");

				if (id == 0) {
					continue;
				}
				String fullId = type + "." + id;

				if (!includedObjectIDs.contains(fullId)) {
					includedObjectIDs.add(fullId);
				}
			}
			res.beforeFirst();
			while (res.next()) {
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
		// Objtag definitions are gathered in a list and a separate map and added only after the
		// loop, since adding to allObjects while iterating its values would break the iterator.
		List objtags = new ArrayList();
		Map excluded = new HashMap();

		try {
			Table objtagdeftable = copy.getTables().getTable("objtagdef");
			Table objproptable = copy.getTables().getTable("objprop");

			for (Iterator i = allObjects.values().iterator(); i.hasNext();) {
				DBObject obj = (DBObject) i.next();

				if (obj instanceof ExcludedObject) {
					continue;
				}
				if (!"objtag".equals(obj.getSourceTable().getId())) {
					continue;
				}
				try {
					// Finds the definition row of this objtag: same obj_type and name with obj_id
					// 0, plus its objprop if any. LIMIT 1 keeps a single match.
					st = connection.prepareStatement("SELECT objprop.id as objpropid, o2.id id, o2.obj_type obj_type FROM objtag as o1 INNER JOIN objtag as o2 ON o1.obj_type = o2.obj_type AND o1.name = o2.name AND o2.obj_id = 0 LEFT JOIN objprop ON objprop.objtag_id = o2.id WHERE o1.id = ? LIMIT 1");
					st.setObject(1, obj.getOriginalId());
					res = st.executeQuery();
					if (res.next()) {
						Object id = res.getObject("id");

						// The definition becomes an ExcludedObject only if it is not included as
						// "40.<id>" and "14.<obj_type>" is among the excluded ids. Otherwise it is
						// exported in full. Each definition is added once.
						if (!includedObjectIDs.contains("40." + id) && excludedObjectIDs.contains("14." + res.getObject("obj_type"))) {
							StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(objtagdeftable, id);

							if (!excluded.containsKey(key)) {
								ExcludedObject excludedObject = new ExcludedObject(objtagdeftable, ObjectHelper.resolveObjectName(connection, copy, objproptable, res.getInt("objpropid")));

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
			for (Iterator i = objtags.iterator(); i.hasNext();) {
				Object id = i.next();

				addObjectToStructure(copy, allObjects, connection, objtagdeftable, id);
			}
			allObjects.putAll(excluded);
		} catch (Exception e) {
			throw new StructureCopyException(e);
		}

		//put the objects into the mainObjects
		mainObjects.putAll(allObjects);

		if (objectStructureWorkPhase != null) {
			objectStructureWorkPhase.done();
			logEndOfWorkphase(objectStructureWorkPhase);
		}

		// The count covers everything in mainObjects, including entries it held before this call.
		numberOfHandledObjects = mainObjects.size();
		if (logger.isInfoEnabled()) {
			logger.info("Finished getting object structure (total of " + numberOfHandledObjects + " objects)");
		}

		RuntimeProfiler.endMark("ImportExport.ExportController.getObjectStructure");
	}

	/**
	 * Add the object given by table and id to the allObjects and write the
	 * path that is needed to find the corresponding object into the containedObjectsFile
	 * @param copy structure copy
	 * @param allObjects allObjects map
	 * @param connection db connection
	 * @param table table of the object
	 * @param id id of the object
	 * @throws StructureCopyException
	 * @throws IOException
	 */
	private void addObjectToStructure(StructureCopy copy, Map allObjects, Connection connection, Table table, Object id) throws StructureCopyException, IOException {
		StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(table, id);

		// Objects already in allObjects are skipped, so each object is listed in
		// containedobjects.xml at most once.
		if (!allObjects.containsKey(key)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found contained object {" + id + "} of table {" + table.getName() + "}");
			}
			DBObject object = table.getObjectByID(copy, connection, id, allObjects, true, null, null);

			// Nothing is written when the object is not found, or in a dry run, where
			// containedObjectsFile was never opened.
			if (object != null && !dryRun) {
				containedObjectsFile.write("	<object>\n");
				containedObjectsFile.write("		<table>" + table.getId() + "</table>\n");
				containedObjectsFile.write("		<globalid>" + getGlobalId(copy, table, object.getOriginalId(), build.getBundle().getGlobalPrefix()) + "</globalid>\n");
				containedObjectsFile.write("	</object>\n");
			}
		}
	}

	/**
	 * Get the objects from the node database
	 */
	public List getObjects(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map allObjects, String referenceName, DBObject referencedObject) throws StructureCopyException {
		return ObjectHelper.getObjectsFromNodeDB(copy, table, fromClause, restriction, params, allObjects, referenceName, referencedObject);
	}

	/**
	 * Write the object and its references into the xml file for objects of its table
	 */
	public void updateObjectLinks(StructureCopy copy, DBObject object) throws StructureCopyException {
		try {
			//	write the data to the objects xml file
			Table table = object.getSourceTable();
			Writer fileWriter = getObjectsWriter(copy, table);

			if (object instanceof ExcludedObject) {
				fileWriter.write("	<object excluded=\"true\"");
			} else {
				fileWriter.write("	<object");
			}

			if (isMainObject(object)) {
				String name = object.getName();

				if (name == null) {
					// A name is looked up only when the original id converts to a positive int.
					// Otherwise the name attribute is left out.
					int localId = ObjectTransformer.getInt(object.getOriginalId(), -1);

					if (localId > 0) {
						name = ObjectHelper.resolveObjectName(copy.getConnection(), copy, table, localId);
					}
				}
				if (name != null) {
					fileWriter.write(" name=\"");
					fileWriter.write(StringUtils.encodeWithEntities(name));
					fileWriter.write("\"");
				}
			}
			fileWriter.write(">\n");
			fileWriter.write("		<globalid>" + object.getId() + "</globalid>\n");
			if (isMainObject(object)) {
				int udate = getLatestUdate(copy, object, allObjects, 1);

				// udate is written only when it is positive.
				if (udate > 0) {
					fileWriter.write("		<udate>" + udate + "</udate>\n");
				}
			}

			fileWriter.write("		<references>\n");
			String[] referenceColumns = table.getReferenceColumns();

			for (int i = 0; i < referenceColumns.length; i++) {
				DBObject linkedObject = object.getReference(referenceColumns[i]);

				if (linkedObject != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found reference {" + referenceColumns[i] + "} from {" + object + "} to {" + linkedObject + "}");
					}

					String ttype = linkedObject.getSourceTable().getProperty("ttype");

					fileWriter.write("			<reference " + "name=\"" + referenceColumns[i] + "\" " + "table=\"" + linkedObject.getSourceTable().getId() + "\" " + "globalid=\"" + linkedObject.getId() + "\"" + (!StringUtils.isEmpty(ttype) ? " ttype=\"" + ttype + "\"" : "") + "/>\n");
				} else {
					// Without a resolved reference, only an UnsatisfiedLink stored by
					// handleUnsatisfiedLink is written, using the target's global id. Any other
					// column value produces no reference element.
					Object colValue = object.getColValue(referenceColumns[i]);

					if (colValue instanceof UnsatisfiedLink) {
						UnsatisfiedLink linkInfo = (UnsatisfiedLink) colValue;

						if (logger.isDebugEnabled()) {
							logger.debug("Found unsatisfied reference {" + referenceColumns[i] + "} from {" + object + "} to {" + linkInfo.getTargetId() + " (table " + linkInfo.getTargetTable().getName() + ")}");
						}

						String ttype = linkInfo.getTargetTable().getProperty("ttype");

						fileWriter.write("			<reference " + "name=\"" + referenceColumns[i] + "\" " + "table=\"" + linkInfo.getTargetTable().getId() + "\" " + "globalid=\"" + linkInfo.getTargetId() + "\"" + (!StringUtils.isEmpty(ttype) ? " ttype=\"" + ttype + "\"" : "") + "/>\n");
					}
				}
			}
			fileWriter.write("		</references>\n");
			fileWriter.write("	</object>\n");

			if (copyWorkPhase != null) {
				copyWorkPhase.doneWork();
			}

			checkInterrupted();
		} catch (Exception e) {
			throw new StructureCopyException("Error while writing object", e);
		}
	}

	/**
	 * Close the export files, zip them, store the status of the build and remove the temporary files
	 */
	public void finishCopy(StructureCopy copy) throws StructureCopyException {
		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			// The zip name is built first, so a bundle without a name fails before any file is
			// closed or written.
			String zipFileName = dryRun ? null : getZipFileName(copy);
			int statusCode = 0;

			// Every writer gets its closing tags and is closed before zipping, so buffered output
			// reaches the work files that zipFile reads.
			if (!dryRun) {
				//close the binary file
				binaryFile.close();

				//write the total count and end of build
				int totalCount = 0;

				// Excluded objects are not part of the total. For example, two tables with values
				// 3 and 2 give <count>5</count>, whatever their excluded values are.
				for (Iterator i = objectCounters.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();

					totalCount += ((Counter) entry.getValue()).getValue();
				}
				bundleBuildFile.write("			<count>" + totalCount + "</count>\n");
				bundleBuildFile.write("		</build>\n");
				bundleBuildFile.write("	</builds>\n");

				//write tables and object count
				bundleBuildFile.write("	<tables>\n");

				// objectCounters is a LinkedHashMap, so tables appear in the order in which they
				// were first counted.
				for (Iterator i = objectCounters.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					Table table = (Table) entry.getKey();
					Counter counter = (Counter) entry.getValue();

					bundleBuildFile.write("		<table>\n");
					bundleBuildFile.write("			<name>" + table.getId() + "</name>\n");
					if (!StringUtils.isEmpty(table.getProperty("ttype"))) {
						bundleBuildFile.write("			<ttype>" + table.getProperty("ttype") + "</ttype>\n");
					}
					bundleBuildFile.write("			<count>" + counter.getValue() + "</count>\n");
					if (counter.getExcludedValue() > 0) {
						bundleBuildFile.write("			<excludedcount>" + counter.getExcludedValue() + "</excludedcount>\n");
					}
					bundleBuildFile.write("		</table>\n");
				}
				bundleBuildFile.write("	</tables>\n");

				bundleBuildFile.write("</bundlebuild>\n");
				bundleBuildFile.close();

				//close the contained objects file
				containedObjectsFile.write("</objects>\n");
				containedObjectsFile.close();

				//close all files for the object types
				for (Iterator i = objectFileWriters.values().iterator(); i.hasNext();) {
					Writer fileWriter = (Writer) i.next();

					fileWriter.write("</objects>\n");
					fileWriter.close();
				}

				//zip the files
				File outputPath = new File(getOutputPath(copy));

				if (!outputPath.exists()) {
					outputPath.mkdirs();
				}
				File zipFile = new File(outputPath, zipFileName);
				ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

				if (logger.isInfoEnabled()) {
					logger.info("Zipping export files into " + zipFile.getAbsolutePath());
				}

				zipFile(copy, "bundlebuild.xml", zipOut);
				zipFile(copy, "containedobjects.xml", zipOut);
                
				//zip the object files of all tables
				for (Iterator i = objectFileWriters.keySet().iterator(); i.hasNext();) {
					Table table = (Table) i.next();

					zipFile(copy, table.getId() + "_objects.xml", zipOut);
				}
				zipFile(copy, "serializedjava.bin", zipOut);
				zipOut.close();

				//check if there are unsatisfied references
				st = conn.prepareStatement("SELECT count(*) missingreferences FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND referrer_obj_id != 0 AND accepted = 0");
				st.setObject(1, build.getBundle().getId());
				st.setObject(2, build.getId());
				res = st.executeQuery();
				// Missing-reference rows left unaccepted give status 1 instead of 0.
				if (res.next()) {
					if (res.getInt("missingreferences") > 0) {
						statusCode = 1;
					}
				}
				DB.close(res);
				DB.close(st);
			} else {
				// A dry run always ends with status 4 and no file name.
				statusCode = 4;
			}
			// The edit check only applies to statuses 0 and 1. A user who may not edit the bundle
			// still gets the file when contentsDiffers returns false; otherwise the status becomes
			// 5 and no file name is stored.
			if (statusCode == 0 || statusCode == 1) {
				// check it the user was allowed to edit the bundle for export
				
				if (!build.getBundle().userMayEdit(conn, userId) && build.contentsDiffers(conn)) {
					//user was not allowed, and there were changes in the bundle
					statusCode = 5;

					//do not store the export file name
					zipFileName = null;
				}
			}
			//write back the information to the database
			st = conn.prepareStatement("UPDATE bundlebuild SET filename = ?, statuscode = ? WHERE id = ?");
			// zipFileName is null for dry runs and for status 5.
			st.setObject(1, zipFileName);
			st.setInt(2, statusCode);
			st.setObject(3, build.getId());
			st.executeUpdate();

			if (!dryRun) {
				// Temporary files are removed only after the status update. If anything above
				// throws, they stay in the work path.
				String workPath = getWorkPath(copy);

				if (logger.isInfoEnabled()) {
					logger.info("Removing temporary files from {" + workPath + "}");
				}
				new File(workPath, "bundlebuild.xml").delete();
				new File(workPath, "containedobjects.xml").delete();
                
				for (Iterator i = objectFileWriters.keySet().iterator(); i.hasNext();) {
					Table table = (Table) i.next();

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
			logger.info("Finished exporting build " + build.getId() + " of bundle " + build.getBundle().getName() + " (" + build.getBundle().getId() + ")");
		}
	}

	/**
	 * Zip the given file into the zipOut
	 * @param copy structure copy
	 * @param fileName name of the file within the zipped archive
	 * @param zipOut output stream
	 * @throws IOException if zipping fails
	 */
	protected void zipFile(StructureCopy copy, String fileName, ZipOutputStream zipOut) throws IOException {
		RuntimeProfiler.beginMark("ImportExport.ExportController.zip");

		FileInputStream fileIn = new FileInputStream(new File(getWorkPath(copy), fileName));
		ZipEntry entry = new ZipEntry(fileName);

		zipOut.putNextEntry(entry);
		byte[] buffer = new byte[4096];
		int read = -1;

		while ((read = fileIn.read(buffer)) >= 0) {
			zipOut.write(buffer, 0, read);
		}
		fileIn.close();
		zipOut.closeEntry();

		RuntimeProfiler.endMark("ImportExport.ExportController.zip");
	}

	/**
	 * Create the filename for the exported zip file
	 * @param copy structure copy
	 * @return zip filename
	 * @throws StructureCopyException if the bundle has no name
	 */
	protected String getZipFileName(StructureCopy copy) throws StructureCopyException {
		String bundleName = build.getBundle().getName();

		if (bundleName != null) {
			bundleName = bundleName.trim();
		}
		if (StringUtils.isEmpty(bundleName)) {
			throw new StructureCopyException("Error while exporting build: the bundle has no name!");
		}
		// Every character outside a-z, A-Z and 0-9 becomes "_". For example, the name " My Bundle!
		// " with build 7 gives "My_Bundle__7.zip".
		return bundleName.replaceAll("[^a-zA-Z0-9]", "_") + "_" + build.getId() + ".zip";
	}

	/**
	 * Prepare the export: read the build information, clean up bundlecontainedobject and open the export files
	 */
	public void startCopy(StructureCopy copy) throws StructureCopyException {
		// The current value of dryRun serves as the default when ${dryrun} gives no boolean.
		dryRun = ObjectTransformer.getBoolean(copy.resolveProperties("${dryrun}"), dryRun);

		Connection conn = copy.getConnection();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			build = new BuildInformation(copy.getConnection(), ObjectTransformer.getInteger(copy.resolveProperties("${build}"), null));
			dbFileContentInDB = ObjectTransformer.getBoolean(copy.resolveProperties("${dbFileContentInDB}"), false);
			userId = ObjectTransformer.getInt(copy.resolveProperties("${userid}"), 0);
			if (logger.isInfoEnabled()) {
				logger.info("Start exporting build " + build.getId() + " of bundle " + build.getBundle().getName() + " (" + build.getBundle().getId() + ")" + (dryRun ? " dry run" : ""));
			}

			//start the root work phase
			if (rootWorkPhase != null) {
				rootWorkPhase.init();
				rootWorkPhase.begin();
				logBeginOfWorkphase(rootWorkPhase);
			}

			//delete invalid main objects from bundlecontainedobject
			Table[] tables = copy.getTables().getTables();

			for (int i = 0; i < tables.length; i++) {
				if (isMainTable(tables[i])) {
					// Finds rows of this main table whose obj_id no longer exists in it (LEFT JOIN
					// without a match). Rows with obj_id 0 are kept because they stand for whole
					// types.
					String sql = "SELECT distinct(bc.id) id FROM bundlecontainedobject bc LEFT JOIN " +
						tables[i].getName() + " t ON bc.obj_id = t." + tables[i].getIdcol() + " " +
						"WHERE bc.bundle_id = ? AND bc.bundlebuild_id = ? AND bc.obj_type = " + tables[i].getProperty("ttype") + " " + "AND bc.obj_id != 0 " +
						"AND t." + tables[i].getIdcol() + " IS NULL";

					st = conn.prepareStatement(sql);
					st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
					st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
					res = st.executeQuery();
					List invalidIds = new Vector();

					while (res.next()) {
						invalidIds.add(res.getString("id"));
					}
					DB.close(res);
					DB.close(st);

					if (!invalidIds.isEmpty()) {
						st = conn.prepareStatement("DELETE FROM bundlecontainedobject " +
							"WHERE bundle_id = ? AND bundlebuild_id = ? " +
							"AND id IN (" + StringUtils.merge((String[]) invalidIds.toArray(new String[invalidIds.size()]), ",") + ")");
						st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
						st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
						st.executeUpdate();
						DB.close(st);
					}
				}
			}

			//check the number of main objects
			if (objectStructureWorkPhase != null) {
				// Adds one unit of work per main object to the structure phase.
				st = conn.prepareStatement("select count(*) num from bundlecontainedobject where bundle_id = ? and bundlebuild_id = ? and referrer_obj_id = 0 and excluded = 0", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				st.setInt(1, ObjectTransformer.getInt(build.getBundle().getId(), -1));
				st.setInt(2, ObjectTransformer.getInt(build.getId(), -1));
				res = st.executeQuery();
				if (res.next()) {
					objectStructureWorkPhase.addWork(res.getInt("num"));
				}
				DB.close(res);
				DB.close(st);
			}

			//delete all entries in bundlecontainedobject that are not accepted or autoadded
			st = conn.prepareStatement("SELECT id FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND ((referrer_obj_id != 0 AND accepted = 0) OR (autoadded != 0))", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setObject(1, build.getBundle().getId());
			st.setObject(2, build.getId());
			res = st.executeQuery();

			List unacceptedIds = new ArrayList();

			while (res.next()) {
				unacceptedIds.add(new Integer(res.getInt("id")));
			}
			DBUtils.selectAndDelete("bundlecontainedobject", "SELECT id FROM bundlecontainedobject WHERE id IN", unacceptedIds, new PreparedStatementHandlerImpl(conn));

			// Files are opened only for a real run. The builds and build elements stay open here
			// and are closed in finishCopy once the counts are known.
			if (!dryRun) {
				//open the binary file
				binaryFile = new ObjectOutputStream(new FileOutputStream(new File(getWorkPath(copy), "serializedjava.bin")));

				//open the bundlebuild file and write the build information
				bundleBuildFile = new OutputStreamWriter(new FileOutputStream(new File(getWorkPath(copy), "bundlebuild.xml")), "UTF-8");
				bundleBuildFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				bundleBuildFile.write("<bundlebuild>\n");
				bundleBuildFile.write("	<bundleinfo>\n");
				bundleBuildFile.write("		<name><![CDATA[" + build.getBundle().getName() + "]]></name>\n");
				bundleBuildFile.write("		<sourcehost><![CDATA[" + copy.resolveProperties("${sourcehost}") + "]]></sourcehost>\n");
				bundleBuildFile.write("		<description><![CDATA[" + build.getBundle().getDescription() + "]]></description>\n");
				bundleBuildFile.write("		<globalid>" + build.getBundle().getGlobalId() + "</globalid>\n");
				bundleBuildFile.write("		<globalprefix>" + build.getBundle().getGlobalPrefix() + "</globalprefix>\n");
				bundleBuildFile.write("	</bundleinfo>\n");
				bundleBuildFile.write("	<builds>\n");
				bundleBuildFile.write("		<build>\n");
				bundleBuildFile.write("			<builddate>" + build.getDate() + "</builddate>\n");
				bundleBuildFile.write("			<changelog><![CDATA[" + build.getChangelog() + "]]></changelog>\n");

				//open the containedobjects file
				containedObjectsFile = new OutputStreamWriter(new FileOutputStream(new File(getWorkPath(copy), "containedobjects.xml")), "UTF-8");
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
	 * Get the output stream for writing objects of the given table.
	 * The generated writer is stored in a map of writers. If there
	 * is already a writer for the table, that one is used. If not,
	 * a new one is created.
	 * @param copy structure copy
	 * @param table table object
	 * @return output stream
	 */
	protected Writer getObjectsWriter(StructureCopy copy, Table table) throws IOException {
		Writer outWriter = null;

		// There is one writer per table, opened with the xml header on first use. finishCopy
		// appends </objects>, closes it and zips it under the same "<table id>_objects.xml" name.
		if (!objectFileWriters.containsKey(table)) {
			//table has no writer yet -> create one and put it into the map
			outWriter = new OutputStreamWriter(new FileOutputStream(new File(getWorkPath(copy), table.getId() + "_objects.xml")), "UTF-8");
			objectFileWriters.put(table, outWriter);

			//write xml header into the file
			outWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			outWriter.write("<objects>\n");
		} else {
			//table already has a writer -> get and return it
			outWriter = (Writer) objectFileWriters.get(table);
		}
		return outWriter;
	}

	/**
	 * Set the status of the build to error or interrupted
	 */
	public void handleErrors(StructureCopy copy, Exception e) throws StructureCopyException {
		if (logger.isInfoEnabled()) {
			logger.info("Handling error for export");
		}

		int statuscode = 2;

		if (e != null) {
			// Status 3 is set for an interruption, seen directly or as the immediate cause. Any
			// other exception, or null, gives 2.
			if (e instanceof StructureCopyInterruptedException || (e.getCause() instanceof StructureCopyInterruptedException)) {
				statuscode = 3;
			}
		}

		// close the export files opened in startCopy
		closeQuietly(binaryFile);
		closeQuietly(bundleBuildFile);
		closeQuietly(containedObjectsFile);
		for (Iterator i = objectFileWriters.values().iterator(); i.hasNext();) {
			closeQuietly((Writer) i.next());
		}

		setStatus(copy, statuscode);
	}

	/**
	 * Close the given stream, if any, logging errors
	 * @param c stream to close (may be null)
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				logger.error("Error while closing export file", ex);
			}
		}
	}

	/**
	 * Set the export status of the given build
	 * @param copy structure copy
	 * @param statuscode status to be set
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
	 * @param table table
	 * @return counter
	 */
	protected Counter getCounter(Table table) {
		Counter counter = null;

		// Counters are created on first use, and objectCounters keeps them in insertion order.
		if (!objectCounters.containsKey(table)) {
			counter = new Counter();
			objectCounters.put(table, counter);
		} else {
			counter = (Counter) objectCounters.get(table);
		}
		return counter;
	}

	/**
	 * Store the unsatisfied link in the object and record the missing dependency in bundlecontainedobject
	 */
	public void handleUnsatisfiedLink(StructureCopy copy, DBObject object, ReferenceDescriptor reference, Table table, Object id) throws StructureCopyException {
		// The column already holds an UnsatisfiedLink, so this link was handled before.
		if (id instanceof UnsatisfiedLink) {
			return;
		}

		//check first if the target object really exists
		if (getObjectByID(copy, table, id, null, null, false) == null) {
			//target object does not exist -> do not write information into bundlecontainedobject
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring reference {" + reference.getLinkColumn() + "} from object {" + object + "} to {" + table.getName() + "/" + id + "}: referenced object does not exist");
			}
			return;
		}

		//write the information about the unsatisfied link into the object
		object.setColValue(reference.getLinkColumn(), new UnsatisfiedLink(table, getGlobalId(copy, table, id, build.getBundle().getGlobalPrefix())));

		// The link column now holds the UnsatisfiedLink, which updateObjectLinks writes as a
		// reference carrying the target's global id.
		if (reference.getReferenceType() != 2) {
			//only references of type 2 are recorded in bundlecontainedobject
			return;
		}

		//write information about the unsatisfied reference into bundlecontainedobject
		Integer ttype = ObjectTransformer.getInteger(table.getProperty("ttype"), null);

		// Targets whose table has no ttype are not recorded.
		if (ttype != null) {
			DBObject creationCauseObject = getMainRootObject(object);

			if (creationCauseObject == null) {
				throw new StructureCopyException("Error while handling unsatisfied link to object {" + table.getProperty("ttype") + "." + id + "}: did not find a main root object!");
			}

			// The direct cause may be missing, and then cause_obj_type and cause_obj_id are stored
			// as null. cause_obj_type takes the table's "reason" property, not its ttype.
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
				st = connection.prepareStatement("SELECT id FROM bundlecontainedobject WHERE bundle_id = ? AND bundlebuild_id = ? AND obj_type = ? AND obj_id = ? AND referrer_obj_type = ? AND referrer_obj_id = ?");
				st.setObject(1, build.getBundle().getId());
				st.setObject(2, build.getId());
				st.setObject(3, ttype);
				st.setObject(4, id);
				st.setObject(5, creationCauseObject.getSourceTable().getProperty("ttype"));
				st.setObject(6, creationCauseObject.getOriginalId());
				res = st.executeQuery();

				// There is one row per target and referring main object. It is inserted with
				// accepted = 0, which makes finishCopy set status 1.
				boolean missingDepAlreadySet = res.next();

				DB.close(res);
				res = null;
				DB.close(st);
				st = null;
				if (!missingDepAlreadySet) {
					st = connection.prepareStatement("INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, referrer_obj_type, referrer_obj_id, accepted, cause_obj_type, cause_obj_id) VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?)");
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
	 * recursively search for the main root object (niceObject)
	 * that created this object.
	 * @param object
	 * @return the main root object
	 */
	protected static DBObject getMainRootObject(DBObject object) {
		// Returns the first object up the creation-cause chain, starting with the object itself,
		// whose table has a ttype. Returns null if the chain ends without one.
		if (!StringUtils.isEmpty(object.getSourceTable().getProperty("ttype"))) {
			return object;
		} else {
			DBObject parent = object.getCreationCauseObject();

			if (parent == null) {
				return null;
			}
			if (!StringUtils.isEmpty(parent.getSourceTable().getProperty("ttype"))) {
				return parent;
			} else {
				return getMainRootObject(parent);
			}
		}
	}

	/**
	 * Recursively search for the direct cause object (the obj_id that created this object)
	 * @param object object to start from
	 * @return found direct cause object
	 */
	protected static DBObject getDirectCauseObject(DBObject object) {
		// Same walk as getMainRootObject, but stops at the first table with a "reason" property.
		if (!StringUtils.isEmpty(object.getSourceTable().getProperty("reason"))) {
			return object;
		} else {
			DBObject parent = object.getCreationCauseObject();

			if (parent == null) {
				return null;
			}
			if (!StringUtils.isEmpty(parent.getSourceTable().getProperty("reason"))) {
				return parent;
			} else {
				return getDirectCauseObject(parent);
			}
		}		
	}


	/**
	 * Get the object with the given id from the node database
	 */
	public DBObject getObjectByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject, boolean checkForExclusions) throws StructureCopyException {
		if (logger.isDebugEnabled() && referenceName != null && referencingObject != null) {
			logger.debug("Following reference {" + referenceName + "} from object {" + referencingObject + "} to id {" + id + "} in table {" + table.getName() + "}");
		}
		return ObjectHelper.getObjectFromNodeDBByID(copy, table, id, referenceName, referencingObject, checkForExclusions);
	}

	/**
	 * Helper class storing information about unsatisfied links.
	 * Unsatisfied links means that in an exported object there is a
	 * reference to an object that is not yet part of the exported
	 * bundle.
	 */
	public static class UnsatisfiedLink {
		/**
		 * Table of the target object to which a link is missing.
		 */
		protected Table targetTable;

		/**
		 * Global id of the target object to which a link is missing.
		 */
		protected GlobalId targetId;

		/**
		 * Create an UnsatisfiedLink object for the object of the given table
		 * @param targetTable table
		 * @param targetId global id
		 */
		public UnsatisfiedLink(Table targetTable, GlobalId targetId) {
			this.targetTable = targetTable;
			this.targetId = targetId;
		}

		/**
		 * Get the target table
		 * @return target table
		 */
		public Table getTargetTable() {
			return targetTable;
		}
        
		/**
		 * Get the target global id
		 * @return target global id
		 */
		public GlobalId getTargetId() {
			return targetId;
		}
	}

	/**
	 * Get the root work phase label for copying objects
	 * @see com.elbedor.contentnode.nodecopy.AbstractImportExportController#getCopyObjectsWorkPhaseName()
	 */
	@Override
	protected String getCopyObjectsWorkPhaseName() {
		return COPYOBJECTS_WORKPHASE_LABEL;
	}

	/**
	 * Get the root work phase label for getting the object structure
	 * @see com.elbedor.contentnode.nodecopy.AbstractImportExportController#getGetObjectStructureWorkPhaseName()
	 */
	@Override
	protected String getGetObjectStructureWorkPhaseName() {
		return GETOBJECTSTRUCTURE_WORKPHASE_LABEL;
	}

	/**
	 * Add the object type as excluded object type, together with the object types depending on it
	 * @param type object type
	 */
	protected void addExcludedType(Integer type) {
		if (type == null) {
			return;
		}
		// The list check only avoids duplicate entries; the recursion below still runs. It ends
		// only because no case leads back to a type already on its path.
		if (!excludedObjectTypes.contains(type)) {
			excludedObjectTypes.add(type);
		}
		// Excluding a type also excludes the types listed under it, transitively. For example,
		// excluding 10010 also excludes 12, which in turn excludes 14 and 40.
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
		default:
			break;
		}
	}

	/**
	 * @see com.elbedor.contentnode.nodecopy.AbstractImportExportController#isExcluded(com.elbedor.lib.cmd.dbcopy.StructureCopy, com.elbedor.lib.cmd.dbcopy.Table, java.lang.Object)
	 */
	@Override
	public int isExcluded(StructureCopy copy, Table table, Object id) {
		// Tables without a ttype are never excluded.
		Integer type = ObjectTransformer.getInteger(table.getProperty("ttype"), null);

		if (type == null) {
			return 0;
		}
        
		String fullId = type + "." + id;

		// An explicitly included id wins over an excluded type or id. Non-zero results are 2 or 1,
		// depending on checkExcludedObjects(table).
		if (includedObjectIDs.contains(fullId)) {
			return 0;
		}
		if (excludedObjectTypes.contains(ObjectTransformer.getInteger(type, null))) {
			return checkExcludedObjects(table) ? 2 : 1;
		}
		if (excludedObjectIDs.contains(fullId)) {
			return checkExcludedObjects(table) ? 2 : 1;
		}
		return 0;
	}
}
