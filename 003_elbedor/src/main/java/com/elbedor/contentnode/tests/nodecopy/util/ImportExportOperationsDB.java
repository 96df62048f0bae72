package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.database.JDBCMalformedURLException;
import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ImportExportOperationsDB{

	public ImportExportTestUtils utils;
	public SQLUtils sqlUtils;
	
	
	public static NodeLogger logger = NodeLogger.getNodeLogger(ImportExportOperationsDB.class);
	
	
	ImportExportOperationsDB(ImportExportTestUtils ref, Properties dbSettings)throws JDBCMalformedURLException, SQLUtilException{
		this.sqlUtils = SQLUtilsFactory.getSQLUtils(dbSettings);
		this.utils = ref;

	}
	
	
	
	public ArrayList evaluateSQLStmt(String[] statements) throws SQLUtilException {
		ArrayList results = new ArrayList();
		// Blank statements are skipped, so the result list can be shorter than the input. Each
		// entry is the affected-row count as a string.
		for(int i =0; i< statements.length;i++) {
			String query = statements[i];
			if(query.trim().length() != 0) {
				results.add(""+this.sqlUtils.executeQueryManipulation(query));				
			}
		}
		return results;
	}
	
	/**
	 * Creates the basic system user
	 * @throws SQLUtilException 
	 */
	public void createSystemUser() throws SQLUtilException{
		String sql = "INSERT INTO `systemuser` VALUES (1,'.Node','Elbedor','system','8644041142447d4e98caf669516bd9da','',13181,1,0,0,1,0,'',0,NULL);";
		// This statement and the later ones in the helper methods go through utils.db.sqlUtils,
		// not this.sqlUtils, so they act on the database held by that reference. Both rows use id
		// 1. If id 1 already exists in either table, the insert fails and throws.
		utils.db.sqlUtils.executeQueryManipulation(sql);
		
		 sql = "INSERT INTO `usergroup` VALUES (1,'system',0,0,0,0,0,'') ";
			 // This runs only if the systemuser insert did not throw.
			 utils.db.sqlUtils.executeQueryManipulation(sql);
	}
	
	
	
	
	public void createNode(int nodeId, int rootFolderId) throws SQLUtilException{
		String sqlCreateNode = "";
		
		if(!isNodeExisting(nodeId)){
			// The node points at folder rootFolderId+1, which is a top-level folder (mother 0).
			// Folder rootFolderId hangs below it. For example, rootFolderId 10 gives
			// node.folder_id 11, folder 11 with mother 0, and folder 10 with mother 11. Each
			// insert is guarded by its own existence check, so repeated calls only add the rows
			// still missing.
			sqlCreateNode = "insert into node (id,folder_id,pub_dir,host) values ("+nodeId+","+(rootFolderId+1)+",'/Content.Node','www.bla.bla')";
			utils.db.sqlUtils.executeQueryManipulation(sqlCreateNode);
			
		}
	
		if(!isFolderExisting(rootFolderId+1)){
			sqlCreateNode = "insert into folder (id,mother,name,type_id,pub_dir,node_id) values (" +
					""+(rootFolderId+1)+",0,'Node',10001,'/'," + nodeId + ")";
			utils.db.sqlUtils.executeQueryManipulation(sqlCreateNode);
		}
		
		if(!isFolderExisting(rootFolderId)){
			sqlCreateNode = "insert into folder (id,mother,name,type_id,pub_dir,node_id) values (" +
					""+rootFolderId+","+(rootFolderId+1)+",'Node',10002,'/NodeFolder'," + nodeId + ")";
			utils.db.sqlUtils.executeQueryManipulation(sqlCreateNode);
		}
		
		
	}
	
	
	
	
	/**
	 * Retrieves the number of items in table.
	 * @return the number of items, 0 if no result, -1 on error
	 */
	public int getRecordCountFromTable(String tableName) {
		int val = -1;
		  java.sql.Statement stmt = null;
		try {
			stmt = this.sqlUtils.getConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery("SELECT count(*) FROM "+tableName);
			
			if ( !rs.next() ) return 0;
			
			val = Integer.parseInt(rs.getString(1));
		} catch (Exception e) {
			logger.error("getBundleImportConflictCount()",e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch(SQLException e) {}
			}
		}
		return val;
	}
	
	/**
	 * Checks if the construct category exists.
	 * @param constructCategoryId
	 * @return
	 */
	public boolean isConstructCategoryExisting(int constructCategoryId) {
		return isRecordExisting("construct_category", "id", constructCategoryId);
	}
	
	/**
	 * CHecks if the construct exists in the database.
	 * @param constructId
	 * @return
	 */
	public boolean isConstructExisting(int constructId) {
		return isRecordExisting("construct", "id", constructId);
	}
	
	/**
	 * CHecks if the contentgroup exists in the database.
	 * @param contentgroupId
	 * @return
	 */
	public boolean isContentgroupExisting(int contentgroupId) {
			return isRecordExisting("contentgroup", "id", contentgroupId);
	}
	
	/**
	 * CHecks if the objecttag exists in the database.
	 * @param objTagId
	 * @return
	 */
	public boolean isObjTagDefExisting(int objTagId) {
		// Only rows with obj_id 0 count as a match.
		return isRecordExisting("objtag", "id", objTagId, "obj_id", 0);
	}
	
	/**
	 * CHecks if the datasource exists in the database.
	 * @param dsId
	 * @return
	 */
	public boolean isDatasourceExisting(int dsId) {
		return isRecordExisting("datasource", "id", dsId);
	}
	
	/**
	 * Checks if the contentfile exists in the database.
	 * @param fileId
	 * @return
	 */
	public boolean isContentFileExisting(int fileId) {
		return isRecordExisting("contentfile", "id", fileId);
	}
	
	
	/**
	 * Checks if the template exists.
	 * @param templateId
	 * @return
	 */
	public boolean isTemplateExisting(int templateId) {
		return isRecordExisting("template", "id", templateId);
	}
	
	
	
	/**
	 * Checks if the page does exist in the database.
	 * @param pageId
	 * @return
	 */
	public boolean isPageExisting(int pageId) {
		return isRecordExisting("page", "id", pageId);
	}
	
	public boolean isFolderExisting(int folderId) {
		return isRecordExisting("folder", "id", folderId);
	}
	
	public boolean isNodeExisting(int nodeId) {
		return isRecordExisting("node", "id", nodeId);
	}
	
	/**
	 * This changes the individual conflict behaviour of an import.
	 * @param importConflictId
	 * @param individualConflictBehaviour
	 * @throws SQLUtilException
	 */
	public void setIndividualConflictBehaviour(int importConflictId, int individualConflictBehaviour) throws SQLUtilException {
		String sql = "update bundleimportconflict set conflict_behaviour = "+individualConflictBehaviour+" " +
				"where id = "+importConflictId;
		utils.db.sqlUtils.executeQueryManipulation(sql);
	}
	
	
	/**
	 * This truncates the bundleimport, bundle and bundlebuild tables.
	 * @return
	 */
	public boolean truncateDatabaseBundleInformations() {
		try {
			// The first failing TRUNCATE stops the sequence. Tables after it stay filled, and the
			// method returns false.
			utils.db.sqlUtils.executeQueryManipulation("TRUNCATE `bundleimport`");
			utils.db.sqlUtils.executeQueryManipulation("TRUNCATE `bundle`");
			utils.db.sqlUtils.executeQueryManipulation("TRUNCATE `bundlebuild`");
			
			
		} catch (SQLUtilException e) {
			logger.error("Error while truncating tables: ",e);
			return false;
		}
		return true;
	}
	
	/**
	 * This truncates all the bundle tables containing infos from the Import-Bundles.
	 * @return
	 */
	public boolean truncateDatabaseImportBundles() {
		try {
			this.sqlUtils.executeQueryManipulation("TRUNCATE `bundleimport`");
			this.sqlUtils.executeQueryManipulation("TRUNCATE `bundleimportconflict`");
			this.sqlUtils.executeQueryManipulation("TRUNCATE `bundleimportobject`");
			
			
			
		} catch (SQLUtilException e) {
			logger.error("Error while truncating tables: ",e);
			return false;
		}
		return true;
	}
	
	/**
	 * This truncates the bundle tables and the global id mapping tables.
	 * @return
	 */
	public boolean truncateDatabaseBundles() {
		try {
			this.sqlUtils.executeQueryManipulation("TRUNCATE `bundle`");
			this.sqlUtils.executeQueryManipulation("TRUNCATE `bundlebuild`");
			this.sqlUtils.executeQueryManipulation("TRUNCATE `bundlecontainedobject`");
			this.sqlUtils.executeQueryManipulation("TRUNCATE `mappedglobalid`");
			this.sqlUtils.executeQueryManipulation("TRUNCATE `mappedglobalidsequence`");
			
			
			
		} catch (SQLUtilException e) {
			logger.error("Error while truncating tables: ",e);
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * This truncates all of the test database's tables.
	 */
	public boolean truncateDatabase() {
		return truncateDatabase(this.sqlUtils.getTestDatabase().getDBName());
	}

	
	
	/**
	 * This truncates all of the given database's tables. 
	 * Tables that fail to truncate (e.g. because of foreign key 
	 * relations) are retried after other tables were truncated.
	 */
	public boolean truncateDatabase(String databaseName) {
		logger.info("truncating all tables of '"+databaseName+"'");
		String table = new String();
		try {
			
			
			
			// This switches the connection's current database. On an SQLException the catch block
			// switches back to the test database, and the method still returns true if that switch
			// succeeds.
			this.sqlUtils.executeQuery("use "+databaseName); // use the given database
			ArrayList tables = new ArrayList();

			ResultSet rs = this.sqlUtils.executeQuery("show tables");
			while(rs.next()) {
				tables.add(rs.getString(1));
			}
			
			// if we have some foreign key relations this 
			// make problems. So we will do it like this:
			// 		- Truncate all of the tables
			// 		- If we get an exception don't remove it from the array
			//	        which count's the tables to truncate.
			int nRow = 0;
			// Tables that fail to truncate stay in the list and the cursor moves past them. After
			// every success the cursor goes back to index 0, so earlier failures are retried once
			// the tables referencing them are empty. The loop ends when the list is empty or when a
			// full pass over the remaining tables truncates nothing.
			while(tables.size() != 0) {
				table = (String)tables.get(nRow);
				logger.debug("truncating: '"+table+"'");
				
				try {
					this.sqlUtils.executeQueryManipulation("truncate "+table);
				} catch (SQLUtilException ex) {
					// Error code 1451 is logged as the expected foreign key case. Every other
					// failure is logged as an error but still left in the list for a later retry.
					if(ex.getErrorCode() == 1451) { // foreign key constraint
						logger.error("Minor error which will be dealed with while truncating table '"+table+"' database '"+this.sqlUtils.getTestDatabase().getDBName()+"':"+ex.getMessage());
					} else {
						logger.error("Error while truncating table '"+table+"' database '"+this.sqlUtils.getTestDatabase().getDBName()+"':"+ex.getMessage());
					}
					
					nRow ++;
					if(nRow >= tables.size()) break; // none of the remaining tables could be truncated
					continue;
				}
				tables.remove(nRow);
				nRow = 0; // everything that is deleted, will put the cursor to the beginning.
			}
			
			// select the test database again
			this.sqlUtils.executeQuery("use "+this.sqlUtils.getTestDatabase().getDBName());
			if(tables.size() != 0) {
				logger.error("Could not truncate all tables of '"+databaseName+"'");
				return false;
			}
			
		} catch (SQLException e) {
			logger.error("Error while truncating",e);
			
			// fall back to the test database
			try {
				this.sqlUtils.executeQuery("use "+this.sqlUtils.getTestDatabase().getDBName());
			} catch (SQLException ex) {
				logger.error("Error while selecting database: "+this.sqlUtils.getTestDatabase().getDBName(),ex);
				return false;
			}
		}
		logger.info("All tables truncated.");
		return true;
	}
	
	/**
	 * Changes/Updates a specific object.
	 * 
	 * @param tablename
	 * @param keyname
	 * @param keyvalue
	 * @return true if it does update a record.
	 */
	public boolean updateRecord(String tablename, String targetKeyname, Object targetValue, String keyname, int keyvalue) {
		String sql= "update "+tablename+" set "+targetKeyname+" = ? where "+keyname+" = "+keyvalue+";";
		
		// Only targetValue is bound as a parameter. keyvalue is inlined into the statement. An
		// error (-1) and zero affected rows both give false.
		if (executePreparedStatement(sql, targetValue) >= 1) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Executes an update which use's the given object as 
	 * first parameter (you'll have one "?" in your "sql" argument).
	 * 
	 */
	public int executePreparedStatement(String sql, Object object) {
		
		java.sql.PreparedStatement pstmt = null;
		try {
			pstmt = this.sqlUtils.getConnection().prepareStatement(sql);
			// sql must contain exactly one "?" placeholder. The return value is the update count,
			// or -1 on any error.
			pstmt.setObject(1, object);
			
			return pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error("executePreparedStatement()",e);
			return -1;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {}
			}
		}
	} 
	
	/**
	 * This deletes a record. 
	 * @param tablename
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean deleteRecord(String tablename, String key, int value) {
		String sql = "delete from "+tablename+" where "+key+" ="+value+";";
		try {
			// false covers both "nothing matched" and a failure. Only the log tells them apart.
			if(this.sqlUtils.executeQueryManipulation(sql) <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (SQLUtilException e) {
			logger.error("Error while deliting record:",e);
			return false;
		}
		
	}
	
	
	/**
	 * This method compares the multicolumns record of a source database with
	 * a record in the target database. All values from the target record, which
	 * differ from the source database will be replaced. 
	 * 
	 * @param utilsreference
	 * @param table
	 * @param keyname
	 * @param keyvalue
	 * @return
	 */
	public boolean restoreRecord(ImportExportTestUtils utilsreference, String table, String keyname, int keyvalue) {
	
		try {
			String sql = "select * from " + table +" where "+keyname+" = "+keyvalue+";";
			ResultSet referenceRS = utilsreference.db.sqlUtils.executeQuery(sql);
			ResultSet targetRS = this.sqlUtils.executeQuery(sql);
			
			try {
				// loop through reference record
				while(true) {
					if(!referenceRS.next())
						break;
					
					if(!targetRS.next())
						break;
					
					// so we have both. referenceRelationship and targetRelationshipset lined up.
					for(int r =1;;r++) {
						try {
							if(referenceRS.getObject(r) == null ? targetRS.getObject(r) != null : !referenceRS.getObject(r).equals(targetRS.getObject(r))) {
								// if this does not match we'll update it
								logger.debug("One element in record does not match the reference. We'll restore it.");
								
								try {
									logger.debug("Setting reference value: "+referenceRS.getObject(r));
									// This needs an updatable target result set. If the update is
									// refused, the method returns false at once, and later columns
									// and rows are not restored.
									targetRS.updateObject(r,referenceRS.getObject(r));
									targetRS.updateRow();
								} catch (Exception e) {
									logger.error("Update failed",e);
									return false;
								}
							}
							
						} catch (Exception e) {
							break;
						}
					}
				}
				
				return true;
				
				
			} catch (Exception e) {
				logger.error("restoreRecord()",e);
				return false;
			}
			
		} catch (SQLException e) {
			logger.error("Error while sending query:",e);
		}
		return false;
	}
	
	
	
	/**
	 * This loads the binarydata of the contentfile with the given id and stores it into a 
	 * file in the given directory which is identified by it's id.
	 * @param contentfileid
	 * @param directory
	 * @return false if anything coult not be saved or saved file already exists
	 */
	public boolean saveBinaryContentFromDB(int contentfileid, java.io.File directory) {
	
		if((!directory.exists()) | (!directory.isDirectory())) {
			logger.error("path does not exists or it is not a directory.");
			logger.error("'"+directory.toString()+"'");
			return false;
		}
		
		// create the name of the output file
		
		java.io.File newFile = new java.io.File(directory.toString()+"/"+contentfileid+".bin");
		
		if(newFile.exists()) {
			logger.error("Output file already exists.");
			return false;
		}
		
		logger.debug("I'll try to save the content to: '"+newFile+"'");
		
		try {
			java.sql.Statement st = this.sqlUtils.getConnection().createStatement();
			java.sql.ResultSet rs = st.executeQuery("select binarycontent from contentfiledata where contentfile_id ="+contentfileid);
			
			// If no contentfiledata row exists, no file is written but the method still returns
			// true.
			if (rs.next()) {
				
				java.io.InputStream is = rs.getBinaryStream("binarycontent");
				java.io.FileOutputStream fos =new java.io.FileOutputStream(newFile);
				byte[] buff=new byte[8192];
				int len;
				// The copy runs in 8192-byte chunks and stops at the first read that returns no
				// bytes.
				while(0 < (len=is.read(buff)))
				fos.write(buff,0,len);
				fos.close();
				
				is.close();
			}
			
			rs.close();
			st.close();

			
		} catch (Exception e) {
			logger.error("saveBinaryContentFromDB()",e);
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Use this method if necessary to manipulate some file in 
	 * the database manually. Replaces the binarycontent of the
	 * contentfile with the content of the given file.
	 * 
	 * @param dbfile
	 * @param contentfileid
	 * @return
	 */
	public boolean alterBinaryContentFromDBFile(java.io.File dbfile, int contentfileid) {
		java.io.FileInputStream fis = null;
		java.sql.PreparedStatement pstmt = null;
		
		// Only existence is checked. The file's length is passed to the driver as the stream
		// length.
		if(!dbfile.exists()) {
			logger.error("File '"+dbfile+"' is not existing.");
			return false;
		}
		
		try {
			fis = new java.io.FileInputStream(dbfile);
			pstmt = this.sqlUtils.getConnection().prepareStatement("update contentfiledata set binarycontent = ? where contentfile_id = "+contentfileid);
			 
			 pstmt.setBinaryStream(1, (java.io.InputStream)fis, (int)dbfile.length());
			 pstmt.executeUpdate();
			 pstmt.close(); 
		} catch (Exception e) {
			logger.error("alterBinaryContentFromDBFile()",e);
			return false;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch(SQLException e) {}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch(java.io.IOException e) {}
			}
		}
		return true;
	}
	
	
	/**
	 * This retrieves the structure of a table from the database. This is a general 
	 * method and can be put in the Utility class.
	 * @param tablename
	 * @return
	 */
	public String getTableStructure(String tablename) {
		String result=null;
		
		java.sql.Statement stmt;
		try {
			stmt = this.sqlUtils.getConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE "+tablename+";");
			
			while ( rs.next() ) {
				// Column 2 of SHOW CREATE TABLE holds the statement. Line breaks and tabs are
				// removed so that getColName can split it by commas. The method returns null when
				// no row comes back or on error.
				result = rs.getString(2);
				result = result.replaceAll("[\n\r\t]", "");
			}
			stmt.close();
			
		} catch (Exception e) {
			logger.error("getTableStructure()",e);
		}
		return result;
	}
	
	/************************************************************************************
	 * IMPORT INFO METHODS
	 ************************************************************************************/
	
	/**
	 * Adds a bundleentry to the database.
	 * This is mainly used to simulate a previous import.
	 * @param bundleId
	 * @param imported
	 * @param importFolderId
	 * @param infos
	 * @throws SQLUtilException
	 */
	public void addBundle(int bundleId,boolean imported, int importFolderId,java.util.Map infos) throws SQLUtilException{
		// retrieve the informations from the map.
		
		String bundleGlobalprefix = infos.get("globalprefix").toString();
		String bundleGlobalID = infos.get("globalid").toString();
		String bundleName = infos.get("name").toString();
		String bundleDescription = infos.get("description").toString();
		
		String sql ="INSERT INTO `bundle` VALUES\n" +
				"("+bundleId+",'"+bundleGlobalprefix+"',"+bundleGlobalID+",'"+bundleName+"'," +
				"'"+bundleDescription+"',0,"+(imported ? 1 : 0)+",0,0,0,0," +
				"0,0,"+importFolderId+",'','',-1)";
	
		this.sqlUtils.executeQueryManipulation(sql);
	}
	
	public void addBundleBuild(int bundleBuildId, int bundleId, String zipname) throws SQLUtilException{
		String sql="INSERT INTO `bundlebuild` VALUES\n" +
				"("+bundleBuildId+","+bundleId+",'Nix',0,'"+zipname+"',0)";
		this.sqlUtils.executeQueryManipulation(sql);
	}
	
	public void addBundleImport(int bundleImportId, int bundleBuildId) throws SQLUtilException{
		String sql ="INSERT INTO `bundleimport` VALUES\n" +
				"("+bundleImportId+",0,0,"+bundleBuildId+",-1)";
		this.sqlUtils.executeQueryManipulation(sql);
	}
	
	public void addImportInfo(Map infos, String zipname, int bundleId,int bundleBuildId, int bundleImportId, boolean isImported, int importFolderId) throws SQLUtilException{
		// The ids link the rows: bundleimport refers to bundleBuildId and bundlebuild refers to
		// bundleId. The first failing insert throws, and the remaining inserts are not run.
		addBundle		   (bundleId, isImported, importFolderId, infos);
		addBundleImport    (bundleImportId, bundleBuildId);
		addBundleBuild	   (bundleBuildId, bundleId, zipname);
	}
	
	/**
	 * Retrieve the column name froma  SHOW CREATE TABLE query.
	 * @param tableStructure
	 * @return
	 */
	public ArrayList getColName(String tableStructure) {
		ArrayList result = new ArrayList();
		
		int e = tableStructure.indexOf("(");
		tableStructure = tableStructure.substring(e+1);
		
		StringTokenizer tokenizer = new StringTokenizer(tableStructure,",");
		
		while(tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();

			// Each comma-separated token is expected to hold two characters before the opening
			// backtick, as in the indented column lines of SHOW CREATE TABLE once
			// getTableStructure has stripped the line breaks. For example, "  `name` varchar(32)"
			// yields "name". Key lines and the parts of types split at inner commas do not start
			// that way and are skipped. A token shorter than three characters makes charAt throw.
			char fc = line.charAt(2);
			if (fc == '`') {
				int n = line.indexOf("`",3);
				result.add(line.substring(3,n));
			}
		}
		return result;
	}
	
	
	
	
	/************************************************************************************
	 * GENERAL INFO METHODS
	 ************************************************************************************/
	
	
	
	
	/**
	 * Checks if the given table contains a specific key with a value.
	 * This is the basic method, which will be used by other informational methods
	 * as well.
	 * 
	 * @param table
	 * @param keyname
	 * @param value
	 * @return
	 */
	public boolean isRecordExisting(String table, String keyname, Object value) {
		// value must not be null. It is dereferenced here, outside the try block, so a null raises
		// a NullPointerException instead of returning false.
		logger.debug("isRecordExsisting(table="+table+", keyname="+keyname+", value="+value.toString()+")");
		
		try {
			PreparedStatement stmt;
			String strm ="SELECT * FROM "+table+" where "+keyname+" = ?;";
			stmt = this.sqlUtils.getConnection().prepareStatement(strm);
			// The value is always bound as a string, whatever its type.
			stmt.setString(1, value.toString());
			java.sql.ResultSet rs = stmt.executeQuery();
			boolean found = rs.first();
			stmt.close();
			return found;
		} catch (Exception e) {
			logger.error("containsBundleContainedObjects()",e);
			return false;
		}
	}
	
	
	/**
	 * Helper method for table comparison.
	 * Checks if the table has a record, where one specific colum holds a defined value .
	 * e.g. Is the bundleimportconflict_XY existing, where the foreigner_bundleimport_id = X.
	 * @param table
	 * @param keyname
	 * @param value
	 * @return
	 */
	public boolean isRecordExisting(String table, String keyname, int value) {
		return isRecordExisting(table, keyname, value, null, -1);
	}
	
	
	/**
	 * Checks if the record with keyname1 == value1 AND keyname2 == value2 do exist.
	 * @param table
	 * @param keyname
	 * @param value
	 * @param keyname2
	 * @param value2
	 * @return
	 */
	public boolean isRecordExisting(String table, String keyname, int value, String keyname2, int value2) {
		logger.debug("isRecordExisting(table="+table+", keyname="+keyname+", value="+value+", keyname2="+keyname2+", value2="+value2+")");
		
		try {
			Statement stmt = this.sqlUtils.getConnection().createStatement();
			String strm="";
			
			// A null keyname2 selects the single-key form, and value2 is then ignored. The int
			// overload relies on this by passing null and -1.
			if(keyname2 == null) {
				strm ="SELECT * FROM "+table+" where "+keyname+" = "+value+";";
			} else{
				strm ="SELECT * FROM "+table+" where "+keyname+" = "+value+" AND "+keyname2+" = "+value2+";";
			}
			
			ResultSet rs = stmt.executeQuery(strm);
			boolean found = rs.first();
			stmt.close();
			return found;
		} catch (Exception e) { 
			logger.error("containsBundleContainedObjects()",e);
			return false;
		}
	}
	
	
	
	
	
	
	public boolean containsBundleContainedObjects(int bundleid, int objecttyp, int objectid) {
		try {
			java.sql.Statement stmt = this.sqlUtils.getConnection().createStatement();
			String strm ="SELECT * FROM bundlecontainedobject where bundle_id = "+bundleid+" AND obj_type = "+objecttyp+" AND obj_id = "+objectid+";";
			
			java.sql.ResultSet rs = stmt.executeQuery(strm);
			boolean found = rs.first();
			stmt.close();
			return found;
		} catch (Exception e) {
			logger.error("containsBundleContainedObjects()",e);
			return false;
		}
	}
	
	
	
	/**
	 * Sends a query to the database and maps the result set
	 * to a java.util.Map or throws an exception if there was any 
	 * database error.
	 * <br>
	 * 
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public Map getValues(String sql) throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		Map values = new HashMap();
		
		try {
			stmt = this.sqlUtils.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			
			// get the first row
			if (rs.next() == false) {
				// Zero rows is an error. More than one row is only logged: the returned map still
				// holds the first row. The new Exception is passed only so the log carries a stack
				// trace.
				throw new SQLException("Query " + sql + " did not return any columns");	
			}
			
			// get all columns from it.
			ResultSetMetaData metaData = rs.getMetaData();
			
			for (int col = 1; col <= metaData.getColumnCount(); col++) {
				// Keys are column labels. If two columns share a label, the later one overwrites
				// the earlier one.
				values.put(metaData.getColumnLabel(col), rs.getObject(col));
			}
			
			// just for testing purposes (if the import does work).
			// we know that for the import we must have only one row. 
			// so throw an error if we found more than one row.
			if (rs.next() == true) {
				logger.error("Failure while fetching record from database - statement " + sql + " returned more than one result. Check query or database.", new Exception());
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch(SQLException e) {}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch(SQLException e) {}
			}
		}
		return values;
	}
	
	
	/**
	 * This retrieves the values from a table which contains specific Key and 
	 * a value from a column. 
	 * @param table table name
	 * @param keyname this element must be unique identifier within the table
	 * @param localid this identifies the object in the database (in combination with keyname).
	 * @param nCol the number of columns which must be transfered to this ArrayList!
	 * @return the values, empty if nothing found or on any exception
	 * 
	 */
	public ArrayList getValuesFromTable(String table, String keyname, int localid, int nCol) {
		return getValuesFromTable(table,keyname,localid,null,-1,nCol);
	}
	
	
	
	
	/**
	 * 
	 * @param table
	 * @param keyname
	 * @param localid
	 * @param keyname2
	 * @param localid2
	 * @param nCol
	 * @return
	 */
	public ArrayList getValuesFromTable(String table, String keyname,int localid,String keyname2,int localid2,int nCol) {
		logger.debug("- Fetching "+nCol+" Cols from table: '"+table+"' for: "+keyname+" and "+keyname2);
		ResultSet rs = null;
		
		ArrayList values = new ArrayList();
		
		try {
			Statement stmt = this.sqlUtils.getConnection().createStatement();
			
			String param1 = keyname+" = "+localid;
			String param2 = keyname2+" = "+localid2;
			
			
			if(keyname2!= null) {
				String ststr = "SELECT * FROM "+table+" where "+param1+" AND "+param2+";";
				rs = stmt.executeQuery(ststr);
			}else{
				String ststr = "SELECT * FROM "+table+" where "+param1+";";
				rs = stmt.executeQuery(ststr);
			}
			
		
			
		 
			int o = 0;
			// The values of all matching rows are appended to one flat list, nCol per row. For
			// example, nCol 3 and two matching rows give 6 entries. Only the second and later rows
			// trigger the error log.
			while(rs.next()) {
				if (o>0) logger.error("Failure while fetching record from database - statement returned more than one result. Check query or database.", new Exception());
				for(int i=1; i<=nCol; i++) {
					values.add(rs.getObject(i));
				}
				o++;
			}
			stmt.close();
			
		} catch (Exception e) {
			logger.error("getValuesFromTable()",e);
		}
		return values;
	}
	
	
	/**
	 * This retrieves a the resultset for the column
	 * @param table
	 * @param keyname The name of the column we will search for
	 * @param localid We need this value to get back the search item.
	 * @return
	 */
	public ResultSet getResultSetFromTable(String table,String keyname, int localid) {
		try {
			Statement stmt = this.sqlUtils.getConnection().createStatement();
			String ststr = "SELECT * FROM "+table+" where "+keyname+" = "+localid+";";
			ResultSet rs = stmt.executeQuery(ststr);
			// When a result set is returned, it is already positioned on the first matching row.
			// Callers must read from it before calling next(), or they skip that row.
			if(!rs.next()) return null;
			return rs;
		} catch (Exception e) {
			logger.error("",e);
			return null;
		}
	}
	
	
	
	public String getValueFromTableColumn(String table, String targetColumn,String whereKeyname, int whereValue) {
		return getValueFromTableColumn(table, targetColumn, whereKeyname, ""+whereValue);
	}
	
	public String getValueFromTableColumn(String table, String targetColumn,String whereKeyname, String whereValue) {
		// whereValue is inserted as written, so string values must already carry their quotes. For
		// example, ("page","name","id","5") queries "SELECT name FROM page where id = 5".
		return getValueFromTableColumn(table, targetColumn, whereKeyname+" = "+whereValue);
	}
	
	public String getValueFromTableColumn(String table, String targetColumn,String whereClause) {
		try {
			Statement stmt = this.sqlUtils.getConnection().createStatement();
			
			// A null or blank clause selects from the whole table, and the value comes from
			// whichever row is returned first.
			if(whereClause == null || whereClause.trim().length() == 0) {
				whereClause = "";
			} else {
				whereClause=" where "+whereClause;
			}
			
			String ststr = "SELECT "+ targetColumn +" FROM "+table+whereClause;
			
			
			ResultSet rs = stmt.executeQuery(ststr);
			
			if(!rs.next()) return null;
			
			String value = rs.getString(1);
			stmt.close();
			return value;
			
		} catch (Exception e) {
			logger.error("",e);
			return null;
		}
	}
	
	public int getValueFromTable(String table, String keyname,int localid) {
		try {
			Statement stmt = this.sqlUtils.getConnection().createStatement();
			String ststr = "SELECT * FROM "+table+" where "+keyname+" = "+localid+";";
			ResultSet rs = stmt.executeQuery(ststr);
			
			// The first column of the first matching row is parsed as an int. The method returns
			// -1 when nothing matches, when the value is not numeric, or on any error.
			if(!rs.next()) return -1;
			
			int value = Integer.parseInt(rs.getString(1));
			stmt.close();
			return value;
			
		} catch (Exception e) {
			logger.error("",e);
			return -1;
		}
	}
	
	
	/**
	 * Retrieves the number of records in the bundleimportconflict table with the given reason.
	 * @param reason
	 * @return -1 on error
	 */
	public int getBundleImportConflictCountByReason(String reason) {
		int val = -1;
		PreparedStatement stmt;
		try {
			stmt = this.sqlUtils.getConnection().prepareStatement("SELECT count(*) FROM bundleimportconflict where reason = ? ORDER BY id");
			stmt.setString(1, reason);
			java.sql.ResultSet rs = stmt.executeQuery();
			
			
			// An aggregate count always yields one row, so this branch is not expected to run. A
			// result of -1 comes only from a failure.
			if ( !rs.next() ) return 0;
			
			val = Integer.parseInt(rs.getString(1));
			stmt.close();
			
		} catch (Exception e) {
			logger.error("getBundleImportConflictCount()",e);
		}
		return val;
	}
	
	public int getBundleImportConflictCountByObjType(int objectType) {
		int val = -1;
		java.sql.Statement stmt;
		try {
			stmt = this.sqlUtils.getConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery("SELECT count(*) FROM bundleimportconflict where reason_obj_type = "+objectType+" ORDER BY id");
			
			
			if ( !rs.next() ) return 0;
			
			val = Integer.parseInt(rs.getString(1));
			stmt.close();
			
		} catch (Exception e) {
			logger.error("getBundleImportConflictCount()",e);
		}
		return val;
	}
	
	
	/**
	 *Retrieves the number of records in the bundleimportconflict table
	 * @return -1 on error
	 */
	public int getBundleImportConflictCount() {
		int val = -1;
		java.sql.Statement stmt;
		try {
			stmt = this.sqlUtils.getConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery("SELECT count(*) FROM bundleimportconflict ORDER BY id;");
			
			
			if ( !rs.next() ) return 0;
			
			val = Integer.parseInt(rs.getString(1));
			stmt.close();
			
		} catch (Exception e) {
			logger.error("getBundleImportConflictCount()",e);
		}
		return val;
	}
	
	/**
	 * gets the highest entry from tablle bundlecontainedobject
	 */
	public int getBundleContainedObjectCount() {
		try {
			java.sql.Statement stmt;
			stmt = this.sqlUtils.getConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM bundlecontainedobject ORDER BY id DESC LIMIT 0 , 1;");
			
			if ( !rs.next() ) return -1;
			
			
			// This reads column 1 of the row with the largest id. The result is the highest id
			// only if id is the first column. An empty table gives -1.
			int val = Integer.parseInt(rs.getString(1));
			logger.debug("Size: "+val);
			stmt.close();
			
			return val;
		} catch (Exception e) {
			logger.error("",e);
			return -1;
		}
	}
	
	
	/**
	 * 
	 * @param globalprefix
	 * @param globalid
	 * @return
	 */
	public ArrayList getMappedLocalID(String globalprefix, int globalid) {
		/*
		- globalprefix char(16)
		- globalid      int(10)
		- localid	    int(10)
		- localid2	    int(10)
		- tablename	 	varchar(32)
		*/
		
		logger.debug("getMappedLocalID("+globalprefix+", "+globalid+")");
		String tablename=null;
		String localid = null;
		String localid2 = null;
		ArrayList values = new ArrayList();
		
		try {
			// globalprefix is bound as a parameter, while globalid is inlined. The list is empty
			// when nothing matches or on error.
			String sql = "SELECT * FROM mappedglobalid where globalprefix = ? AND globalid = "+globalid+";";
			PreparedStatement stmt = this.sqlUtils.getConnection().prepareStatement(sql);
			stmt.setString(1, globalprefix);
			
			ResultSet rs = stmt.executeQuery();
			
			// Every matching row adds three entries in the fixed order tablename, localid,
			// localid2. For example, two mapping rows give a list of 6.
			while(rs.next()) {
				localid = rs.getString(rs.findColumn("localid"));
				localid2 = rs.getString(rs.findColumn("localid2"));
				tablename = rs.getString(rs.findColumn("tablename"));
				logger.debug(" - Tablename "+tablename+", localid: "+localid+", localid2: "+localid2);
				values.add(tablename);
				values.add(localid);
				values.add(localid2);
			}
			stmt.close();
			return values;
		} catch (Exception e) {
			logger.error("",e);
			return values;
		}
	}
	
	
	
	
	
	
}
