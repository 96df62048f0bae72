package com.elbedor.contentnode.nodecopy;

import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.cmd.dbcopy.Table;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.etc.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This class represents a database object that can be exported or imported.<br>
 * Therefore every ExportObject has a globally unique id (see GlobalId) that represents
 * the object regardless where it gets exported or imported.<br>
 * Every ExportObject also holds the table-id of the table that it belongs to and a
 * map containing the data. The keys of the maps are the db-column names and the
 * values of the map are the db objects that have been read from the db.</p>
 * 
 */
@SuppressWarnings("unchecked")
public class ExportObject implements Serializable {
    
    private static final long serialVersionUID = -462519283249376163L;
    
    /**
     * Map holding the data for this object: DB-Column -> Value
     */
    protected Map dataMap;
    
    /**
     * GlobalId of the object
     */
    protected AbstractImportExportController.GlobalId globalId;
    
    /**
     * Id of the table that the object belongs to
     */
    protected String tableId;
    
    /**
     * Flag is set true, if the object is marked as excluded
     */
    protected boolean excluded;
    
    /**
     * Create a new instance of an ExportObject.
     * The data map will be filled with all "real" data columns from the given ResultSet.
     * It is assumed, that the resultset is positioned on a valid row
     * 
     * @param table
     * @param res
     * @param globalId
     * @throws StructureCopyException
     */
    public ExportObject(Table table, ResultSet res, AbstractImportExportController.GlobalId globalId) throws StructureCopyException {
        this.excluded = false;
        
        // remember the table-id
        this.tableId = table.getId();
        
        // fill the object data
        dataMap = new HashMap();
        this.globalId = globalId;
        
        // read the data columns (all but the id column) from the ResultSet
        String[] dataColumns = table.getAllButIdColumn();
        
        try {
            if (dataColumns != null) {
                for (int i = 0; i < dataColumns.length; i++) {
                    dataMap.put(dataColumns[i], res.getObject(dataColumns[i]));
                }
            }
        } catch (SQLException e) {
            throw new StructureCopyException ("Error while reading data", e);
        }
    }
    
    /**
     * Create an ExportedObject marked as "excluded" (= not present in the db)
     * @param table
     * @param globalId
     * @throws StructureCopyException
     */
    public ExportObject(Table table, AbstractImportExportController.GlobalId globalId) throws StructureCopyException {
        this.excluded = true;
        
        // remember the table-id
        this.tableId = table.getId();
        
        // fill the object data
        dataMap = new HashMap(0);
        this.globalId = globalId;
    }
    
    /**
     * Create an ExportObject of the given table with the given data (used by the content staging export handlers)
     * @param tableId table name
     * @param dataMap data of the object: DB-Column -> Value
     * @param globalId global id
     */
    public ExportObject(String tableId, Map dataMap, AbstractImportExportController.GlobalId globalId) {
        this.tableId = tableId;
        this.dataMap = dataMap;
        this.globalId = globalId;
    }
    
    /**
     * Create an ExportObject marked as "excluded", holding only the name of the object
     * @param tableId table name
     * @param name name of the object
     * @param globalId global id
     */
    public ExportObject(String tableId, String name, AbstractImportExportController.GlobalId globalId) {
        this(tableId, new HashMap(1), globalId);
        this.excluded = true;
        dataMap.put("name", name);
    }
    
    /**
     * Get the GlobalId of the object
     * @return GlobalId
     */
    public AbstractImportExportController.GlobalId getGlobalId() {
        return globalId;
    }
    
    /**
     * @return the dataMap
     */
    public Map getDataMap() {
        return dataMap;
    }
    
    /**
     * Insert this object into the db. If inserting fails with an exception, the exception
     * is thrown. Otherwise the newly generated key is returned
     * 
     * @param version
     * @param table
     * @return new key for the inserted object
     * @throws StructureCopyException
     */
    public int insertObject(StructureCopy version, Table table) throws StructureCopyException {
        Connection conn = version.getConnection();
        PreparedStatement st = null;
        ResultSet res = null;
        
        try {
            st = conn.prepareStatement(table.getInsertCommand(), Statement.RETURN_GENERATED_KEYS);
            String[] allDataColumns = table.getAllButIdColumn();
            
            if (allDataColumns != null) {
                for (int i = 0; i < allDataColumns.length; i++) {
                    st.setObject(i + 1, dataMap.get(allDataColumns[i]));
                }
            }
            st.executeUpdate();
            res = st.getGeneratedKeys();
            if ( res.next()) {
                return res.getInt(1);
            } else {
	    		throw new StructureCopyException("Could not import object");
    		}
        } catch (SQLException e) {
            throw new StructureCopyException("Error while importing object {" + getGlobalId() + "} into table {" + table.getId() + "}", e);
        } finally {
            DB.close(res);
            DB.close(st);
        }
    }
    
    /**
     * Update the object with the given localId in the table
     * @param version
     * @param table
     * @param localId
     * @throws StructureCopyException
     */
    public void updateObject(StructureCopy version, Table table, Object localId) throws StructureCopyException {
        Connection conn = version.getConnection();
        PreparedStatement st = null;
        
        try {
            String[] allDataColumns = table.getAllButIdColumn();
            StringBuffer sql = new StringBuffer();
            
            // create the update sql
            sql.append("UPDATE ").append(table.getName()).append(" SET ");
            sql.append(StringUtils.merge(allDataColumns, ", ", "", " = ? "));
            
            sql.append("WHERE ").append(table.getIdcol()).append(" = ? ");
            
            st = conn.prepareStatement(sql.toString());
            
            // set the values
            int paramCounter = 1;
            
            for (int i = 0; i < allDataColumns.length; i++) {
                st.setObject(paramCounter ++, dataMap.get(allDataColumns[i]));
            }
            st.setObject(paramCounter ++, localId);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new StructureCopyException("Error while importing object {" + globalId + "}", e);
        } finally {
            DB.close(st);
        }
    }
    
    /**
     * Insert this object into the given table and return the key of the object.
     * @param version
     * @param table
     * @return key of the object.
     * @throws StructureCopyException
     */
    public Table.MultiReferenceKey insertCrossObject(StructureCopy version, Table table)
        throws StructureCopyException {
        Connection conn = version.getConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        
        try {
            // create a sql to select a possibly existing object in the table
            StringBuffer selectSQL = new StringBuffer();
            boolean first = true;
            
            selectSQL.append("SELECT * FROM ").append(table.getName()).append(" WHERE ");
            for (Object name : dataMap.keySet()) {
                if (first) {
                    first = false;
                } else {
                    selectSQL.append(" AND ");
                }
                
                selectSQL.append(name).append(" = ?");
            }
            st = conn.prepareStatement(selectSQL.toString());
            // set the values for the select-statement
            int paramCounter = 1;
            
            for (Object value : dataMap.values()) {
                st.setObject(paramCounter ++, value);
            }
            
            // now check the result
            rs = st.executeQuery();
            if ( !rs.next()) {
            	DB.close(rs);
            	DB.close(st);
            	st = conn.prepareStatement("INSERT INTO " + table.getName() + " (" + StringUtils.merge(dataMap.keySet().toArray(new Object[dataMap.keySet().size()]), ", ") + ") VALUES (" + StringUtils.repeat("?", dataMap.keySet().size(), ", ") + ") ");
            	// set the parameters
            	paramCounter = 1;
            	
            	for (Object value : dataMap.values()) {
                    st.setObject(paramCounter ++, value);
                }
            	
            	st.executeUpdate();
            } else {
            	DB.close(rs);
            }
            
            // get the references
            String[] crossTableId = table.getCrossTableId();
            Object[] references = new Object[crossTableId.length];
            
            for (int i = 0; i < crossTableId.length; i++) {
                references[i] = dataMap.get(crossTableId[i]);
            }
            
            return new Table.MultiReferenceKey(references);
        } catch (SQLException e) {
            throw new StructureCopyException("Error while importing object", e);
        } finally {
            DB.close(st);
        }
    }
    
    /**
     * Get the name of the table that this object belongs to.
     * @return name of the table
     */
    public String getTableName() {
        return tableId;
    }
    
    /**
     * Deserialize the object
     * 
     * @param in
     *            input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        excluded = false;
        in.defaultReadObject();
    }
}
