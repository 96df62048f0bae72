package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.database.JDBCMalformedURLException;
import com.elbedor.testutils.database.SQLUtilException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * XML Import/Export test utilities
 *
 */
public class ImportExportTestUtils
{
    public ImportExportOperationsDB db; // This class provides some basic jdbc interaction so its easier for us to operate with db operations
    public ImportExportOperationsXML xml; // This class is reading/writing/editing the xml files and provides some utiliy for it
    public ImportExportOperationsBIN bin; // This class is reading/writing/editing the binary stream
    public ImportExportOperationsFile file; // Here are some File I/O operations used for testing
    public ImportExportOperationsPerm perm;
    public ImportExportOperations action;

	public NodeLogger logger;
	
	/**
	 * The user id expected in creator, editor and publisher columns of imported rows.
	 */
	public static final String USERID = "1";
 
	/**
	 * Creates a new Instance
	 * Initializes all needed Member Objects
	 * @throws SQLUtilException 
	 * @throws JDBCMalformedURLException 
	 */
	public ImportExportTestUtils(Properties databaseSettings, Properties generalSettings) throws JDBCMalformedURLException, SQLUtilException {
		// This sets a JVM-wide property, so every later SAX reader created through the default
		// factory uses Xerces, which must be on the classpath.
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		
		logger = NodeLogger.getNodeLogger(getClass());
		
        db = new ImportExportOperationsDB(this,databaseSettings);
        file = new ImportExportOperationsFile(this);
        // generalSettings must contain "copyconf"; a missing entry throws NullPointerException
        // here.
        xml = new ImportExportOperationsXML(this,generalSettings.get("copyconf").toString());
        bin = new ImportExportOperationsBIN(this);
        perm = new ImportExportOperationsPerm(this);
        action = new ImportExportOperations(this);
	}
	
	/**
	 * Validation check for exports.
	 * This method will perform several steps to ensure that the export
	 * was successful. All these steps will be programmed very strictly
	 * in order to verify everything that is possible.
	 * @param objectName
	 * @param objectid
	 * @return
	 */
	public boolean wasExported(String objectName, int objectid) {
		return wasExported(ImportExportOperationsFile.path, objectName, objectid);
	}

	/**
	 * Validation check for exports.
	 * This method will perform several steps to ensure that the export
	 * was successful. All these steps will be programmed very strictly
	 * in order to verify everything that is possible.
	 * @param path
	 * @param objectName
	 * @param objectid
	 * @return
	 */
	public boolean wasExported(String path, String objectName, int objectid) {
		boolean status = false;
		try{
			status = evaluateXMLFilesForGivenObject(path, objectName, objectid);
		} catch(Exception e) {
			logger.error("",e);
		}
		return status;
	}
	
	/**
	 * Extracts all globalIds from the given xml file object.
	 * @param objectFile
	 * @return
	 * @throws Exception
	 */
	private ArrayList extractGlobalIdsFromObjectFile(File objectFile) throws Exception {
		ArrayList globalIds = new ArrayList();
		// Create a builder factory
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(objectFile);
		NodeList ndList = document.getElementsByTagName("object");
		for(int e = 0; e<ndList.getLength();e++){
			// Only child positions 1 and 3 are inspected. In an indented file the even positions
			// hold whitespace text nodes, so these are the first two element children. A globalid
			// placed later is not seen.
			for(int i = 1; i<4;i+=2){
				String tmp = ndList.item(e).getChildNodes().item(i).getNodeName();
				// This accepts any element whose name starts with "globalid".
				if(tmp.indexOf("globalid")==0){
					String globalstr = ndList.item(e).getChildNodes().item(i).getFirstChild().getNodeValue();
					globalIds.add(globalstr);
				} 
			}
		}
		return globalIds;
	}
	
	
	/**
	 * Parses a given object-xml file and tries to locate a globalid row from which its tables and its corresponding
	 * localids can be extracted. After that this localid information gets dereferenced towards the database. Accordingly
	 * this is done for each globalid in the currently evaluated object file.
	 * 
	 * @param path
	 * @param tableName
	 * @param ttype
	 * @param count
	 * @param objectId
	 * @return
	 * @throws Exception
	 */
	private boolean parseObjectsXML(String path, String tableName, Integer ttype, int count, int objectId) throws Exception {
		
		File objectFile = new File(path,tableName+"_objects.xml");
		
		// Read from the xml objectfile and get all GlobalIDs
		ArrayList globalIds = extractGlobalIdsFromObjectFile(objectFile);
		Assert.assertTrue("No globalId could be extracted from object file '"+tableName+"_objects.xml",globalIds.size()!=0);
		
		// Now we can iterate through this arraylist and check each globalid separatly
		Iterator it = globalIds.iterator();
		while(it.hasNext()) {
			// Take an incoming globalid string - which was extracted from the object file - and separate its two parts
			String globalIdStr = it.next().toString();
			// A globalid has the form prefix.id, split at the first dot: "x.17" gives prefix "x"
			// and id 17. Without a dot, substring(0, -1) throws.
			int seek = globalIdStr.indexOf(".");
			String globalprefix = globalIdStr.substring(0,seek);
			int globalid = Integer.parseInt(globalIdStr.substring(seek+1));
			
			// Now we can start dereferencing the arguments in order to get the corresponding tablename and localid
			ArrayList values = db.getMappedLocalID(globalprefix, globalid);
			Assert.assertTrue("No mapped globalLocalIds could be found for the given prefix and globalid.",values.size()!=0);
			
			// Now we are able to retrieve the mapped tablename and its corresponding localid
			String mappedTableName = values.get(0).toString();
			int mappedLocalId = Integer.parseInt(values.get(1).toString());
			// Do some table matching in order to ensure that the exported object belongs to the imported mapped objecttype.
			Assert.assertEquals("The tables for the given globalid do not match!",tableName,mappedTableName);
			// Check if the retrieved localid matches the object id of the given objecttype
			if(mappedLocalId == objectId) {
				logger.info("IDs matching. Thats good.");
				// The next step is that we search for a row with exactly this id in its corresponding db table
				if(db.getValueFromTable(mappedTableName,"id",mappedLocalId)!=-1) {
					// Okay we found it. Job done.
					return true;
				} else {
					Assert.fail("Could not locate the value from table: '"+mappedTableName+"' with id: '"+mappedLocalId+"' from the database.");
				}
			}
		}
		// Assert.fail throws, so this is the result only when no mapped globalid matched.
		Assert.fail("We were looking for an object of objectType["+tableName+"] with objectId["+objectId+"] but unfortunely we could not find any mapped globalid that mapped to this object.");
		return false;
	}
	
	/**
	 * Compares exported data with a row binary content of a DB table 'contentfile'.
	 * @param expContentFile
	 * @param DBorFile
	 * @return
	 */
	public boolean compareBinaryContentFromContentfile(ExportObject expContentFile, boolean DBorFile) {
		logger.debug("\ncompareBinaryContentFromContentfile()");
        
        logger.debug("- Object from Table: "+expContentFile.getTableName());

        // Both sides of | are evaluated. Either table name admits the object, but the mapping
        // below must still name contentfile.
        if( expContentFile.getTableName().equalsIgnoreCase("contentfile") |
        	expContentFile.getTableName().equalsIgnoreCase("contentimagefile")){
        	
        	// ok, we should have binary data in map
        	int gid = expContentFile.getGlobalId().getGlobalId();
        	String gpf = expContentFile.getGlobalId().getGlobalPrefix();
        	
        	expContentFile.getDataMap().keySet().toArray();
        	
        	// The object must already be mapped. An empty result makes get(0) throw
        	// IndexOutOfBoundsException.
        	ArrayList mapped = db.getMappedLocalID(gpf, gid);
        	String tablename = mapped.get(0).toString();
        	int lid = Integer.parseInt(mapped.get(1).toString());
        	logger.debug("- contentfile_id="+lid);
        	
        	Object expData = expContentFile.getDataMap().get("binarydata");
        	
        	if(!tablename.equalsIgnoreCase("contentfile")) {
        		logger.debug("- Mapped tablename is not named as expected.");
        		return false;
        	}
        	
        	logger.debug("- This is the right object.");
        	
        	if(DBorFile){
        		// Compare with database
        		logger.debug("- Compare with database..");
        		// get the correct binarydata-field
        		Statement st = null;
        		ResultSet rs = null;
        		try{
        			st = db.sqlUtils.getConnection().createStatement();
                	rs = st.executeQuery("select binarycontent from contentfiledata where contentfile_id ="+lid);
                	
                	InputStream in1 = null;
                	if(rs.next()) {
                		
                    	in1 = rs.getBinaryStream("binarycontent");
                	}
                	
                	// The exported "binarydata" entry must be a byte array, or the cast throws
                	// ClassCastException.
                	byte[] bcdata = (byte[])expData;
            		ByteArrayInputStream bin2 = new ByteArrayInputStream (bcdata);
            		InputStream in2 = bin2;
                    
                	
                	if(!bin.compare(in1, in2)){
                		logger.error("- The binary data does not match.");
                		return false;
                	}
        		}catch(Exception e){
        			logger.error("- compareBinaryContentFromContentfile()",e);
        			return false;
        		}finally{
        			try{
        				if(rs!=null) rs.close();
        				if(st!=null) st.close();
        			}catch(Exception e){
        				logger.error("- compareBinaryContentFromContentfile()",e);
        			}
        		}
        		
        	} else {
        		logger.debug("- Compare with dbfile..");
        		// The file name is appended directly to ImportExportOperationsFile.path, which
        		// therefore must end with a separator. The expected file name is the local id plus
        		// ".bin".
        		File dbfile = new File(ImportExportOperationsFile.path+lid+".bin");
        		// check if exists
        		if(!dbfile.exists()) {
        		    logger.error("The dbfile is not exisiting: "+dbfile.toString());
        		    return false;
        		}
        		FileInputStream in1 = null;
        		try{
        			in1 = new FileInputStream ( dbfile );
        		}catch(Exception e){
        			logger.error("FileInputStream Error:",e);
        			return false;
        		}
        		
        		byte[] bcdata = (byte[])expData;
        		ByteArrayInputStream bin2 = new ByteArrayInputStream (bcdata);
        		InputStream in2 = bin2;
        		try{
        			if(!bin.compare(in1, in2)){
                		logger.error("- The binary data does not match.");
                		return false;
                	}
        		}catch(Exception e){
        			logger.error("Comparision failure",e);
        			return false;
        		}
        	}
        	
        	logger.debug("- Comparison was successful");
        	return true;
        } else {
        	logger.debug("- This is the wrong object");
        	return false;
        }
    }
	
	private boolean evaluateXMLFilesForGivenObject(String path, String tableName, int objectId) throws Exception {
		
		// First we are opening the exported bundlebuild.xml file in order to extract all given table definitions with its properties.
		Map tableBundleMap = xml.getTableDefinitionsFromBundleBuild(path);	
		Assert.assertTrue("The exported bundlebuild.xml does not contain any table definitions at all!",tableBundleMap.size()!=0);
		
		
		
		// Now the count for a given table must be checked because we must be sure to read in this xml file (maybe n+1 times) in order to ensure that we find an exported object.
		// In this context we are trying to extract the key:
		// tablename.count
		// in order to be able to do that.
		if(tableBundleMap.get(tableName+".count")==null) {
			logger.error("Count of objects for table "+tableName+" is null.");
			return false;
		}
		
		// ttype is optional
		Integer ttype = null;
		if(tableBundleMap.get(tableName+".ttype")!=null) {
			ttype = (Integer)tableBundleMap.get(tableName+".ttype");
		}
		
		// It is important to process this key in order to know how often this table is available in this file.
		int count = Integer.parseInt(((String)tableBundleMap.get(tableName+".count")));

		if(parseObjectsXML(path, tableName, ttype, count, objectId)){
			logger.debug("ObjectsXML for "+tableName+" matches with db and other xml files for the given objectType["+tableName+"] and objectID["+objectId+"] Thats very good.");
			return true;
		} else {
			Assert.fail("We were looking for objectType["+tableName+"] and objectID["+objectId+"] but we could not find them in the xml file or in the db :\\");
			return false;
		}
	}

	/**
	 * We simply read out all globalids from the binary deserialized stream and check if the appropriate globalids can be found within the matching xml files.
	 * @param obs
	 * @return
	 */
    public boolean compareExportDataWithXML(ArrayList obs) {
		
		return compareExportDataWithXML(ImportExportOperationsFile.path, obs);
	}
	
	public boolean compareExportDataWithXML(String path, ArrayList obs) {
		logger.debug("compareWithXML()");
		
		boolean status = true;
		
		for(int i=0;i<obs.size();i++) {
    		logger.debug("Comparing with object "+i+"/"+obs.size()+" from binary file.");
    		ExportObject exp = (ExportObject)obs.get(i);

    		int id = exp.getGlobalId().getGlobalId();
        	String prefix = exp.getGlobalId().getGlobalPrefix();
        	logger.debug("Global Prefix:"+prefix);
        	logger.debug("Global ID:"+id);
        	
        	try {
                // Check if this globalid is listed in the proper xml bundle object file
				Assert.assertTrue("The given object with id["+id+"] and prefix["+prefix+"] was not listet: ", isListed(path, prefix, id));
            } catch (Exception e) {
                logger.error("",e);
                status = false;
            }
    	}
		
		return status;
	}
	
    public boolean compareExportDataWithDB(ArrayList obs) throws Exception {
    	logger.debug("\ncompareWithDB()");
    	
    	boolean status = true;

    	for(int i=0;i<obs.size();i++) {
    		logger.debug("Comparing with object "+i+"/"+obs.size()+" from binary file.");
    		ExportObject exp = (ExportObject)obs.get(i);
    		
    		int id = exp.getGlobalId().getGlobalId();
        	String prefix = exp.getGlobalId().getGlobalPrefix();
        	Map dataMap = exp.getDataMap();
        	
			// Index 2 must exist, since get(2) is read below. It is null for single-key tables,
			// and then keyname2 stays null and localid2 stays -1.
			ArrayList mappedIDs = db.getMappedLocalID(prefix, id);
			
			String tablename = mappedIDs.get(0).toString();
			int localid = Integer.parseInt(mappedIDs.get(1).toString());
			int localid2 = -1;
			if(mappedIDs.get(2)!=null)
				localid2 = Integer.parseInt(mappedIDs.get(2).toString());
			
			logger.debug("- Tablename: "+tablename);
			
			String cols[] = xml.getIDCol(tablename);

                
			String keyname = "id";
			String keyname2 = null;
			
			// We have two identifiers for searching the db
			if(cols!=null){
    			logger.debug("- LID:  "+cols[0]+" = "+localid);
    			logger.debug("- LID2: "+cols[1]+" = "+localid2);
    			
    			keyname = cols[0];
    			keyname2 = cols[1];
			}
			
			
			ArrayList colnamesDB = db.getColName(db.getTableStructure(tablename));

			logger.debug("- Keys from DB: "+colnamesDB.size());

			ArrayList valuesDB = db.getValuesFromTable(tablename, keyname, localid, keyname2, localid2, colnamesDB.size());
			logger.debug("- Values from DB: "+valuesDB.size()+"\n");
			
			
			logger.debug("- Output of all keys from binaryfile..");
			Object[] keysBIN = dataMap.keySet().toArray();
			
			// check binarycontent - problem
			if(tablename.equalsIgnoreCase("contentfile")) {
			    if(!compareBinaryContentFromContentfile(exp, bin.compareBinaryContentWithDB))
			        return false;
			}
			
			if(tablename.equalsIgnoreCase("contentfile")) {
			    // remove comparison of binarydata
            	ArrayList keys = new ArrayList();
            	for(int u=0;u<keysBIN.length;u++) {
            	    if(!keysBIN[u].toString().equalsIgnoreCase("binarydata")) {
                        keys.add(keysBIN[u]);
            	    }
                }
            	keysBIN = keys.toArray();
            	
            	dataMap.remove("binarydata");
			}
			
            // List it out for testing purpose
        	for(int w=0;w<keysBIN.length;w++){
        		logger.debug("- Key from binaryfile: "+keysBIN[w]);
        	}
        	
        	// workaround... select only those keys from the db,
			// that are also available within the binary datastream
			// but don't add this extension to the binary stream
			// because this is a workaround. :\
			
			for(int r=0;r<colnamesDB.size();){
				logger.debug("- Keys from dataMap: "+keysBIN.length);
    			logger.debug("colNames: r:"+r+" - "+colnamesDB.get(r));
    			
        		boolean found = false;
    			
    			for(int u=0;u<keysBIN.length;u++) {
                    if(colnamesDB.get(r).toString().equals(keysBIN[u].toString())) {
                    	found = true;
                    	break;
                    }
                }
    			
    			// Removes keynames from database. The values will be also removed from valueArray!
    			// Accordingly any database array should only contain these keys, which were also deserialized from binary strem
    			if(!found){
    				logger.debug("Removing: "+colnamesDB.get(r).toString()+" = "+valuesDB.get(r));
    				colnamesDB.remove(r);
    				valuesDB.remove(r);
    			} else {
    				r++;
    			}
    		}
			
			
			
			// A mismatching object sets status to false; the remaining objects are still compared.
			if(!compareDataMapwithDatabase(dataMap, colnamesDB, valuesDB)) {
                logger.debug("Result: false\n\n");
				status = false;
                // Go on with the next object
                continue;
			} else {
				logger.debug("Result: true\n\n");
			}
    	}
    	
        return status;
    }
    
    private boolean compareDataMapwithDatabase(Map dataMap, ArrayList keysDB, ArrayList valuesDB) {
    	// TODO: Here are many specific hooks compiled in. 
    	
    	logger.debug("\tcompareDataMapwithDatabase()");
    	
    	logger.debug("\tdataMap.Size: "+dataMap.size());
    	logger.debug("\tkeysDB.Size: "+keysDB.size());
    	logger.debug("\tvalueDB.Size: "+valuesDB.size()+"\n");
    	
    	boolean status = true;
    	
    	// Keys are looked up by their DB column name with Map.get, so names must match exactly and
    	// counts must agree before any value is compared.
    	if(dataMap.size()!=keysDB.size()){
    		logger.debug("DataMap Contains:");
    		Object[] obj = dataMap.keySet().toArray();
    		for(int i=0;i<obj.length;i++){
    			logger.debug("D: "+i+" ["+obj[i].toString()+"]");
    		}
    		
    		logger.debug("DB Contains:");
    		for(int i=0;i<keysDB.size();i++){
    			logger.debug("D: "+i+" ["+keysDB.get(i).toString()+"]");
    		}
    		
    		return false;
    	}
    	
    	// The loop doesn't stop at the first difference, so every mismatch gets logged before
    	// false is returned.
    	for(int i=0;i<keysDB.size();i++){
    		
    		Object e = dataMap.get(keysDB.get(i).toString());

    		// If both values are null they match
    		if(e==null&&valuesDB.get(i)==null){
    			logger.debug("\tBINValue: NULL");
    			logger.debug("\tDBValue:  NULL");
    			logger.debug("\tMatch: true\n");
    		}else if(e!=null&&valuesDB.get(i)!=null){
    			logger.debug("\tBINValue: "+keysDB.get(i)+" = "+e.toString());
    			logger.debug("\tDBValue:  "+keysDB.get(i)+" = "+valuesDB.get(i).toString());
    			// Furthermore values of edate, udate and cdate should be ignored as well.
    			if(keysDB.get(i).toString().equalsIgnoreCase("edate")) {
    				logger.debug("\tMatch: Skipped\n");
        			status = true;
    			// Ignore udate
    			} else if(keysDB.get(i).toString().equalsIgnoreCase("udate")) {
    				logger.debug("\tMatch: Skipped\n");
        			status = true;
    			// Ignore cdate
    			} else if(keysDB.get(i).toString().equalsIgnoreCase("cdate")) {
    				logger.debug("\tMatch: Skipped\n");
        			status = true;
    			} else {
	    			if(!e.equals(valuesDB.get(i))){
	    				logger.debug("\tMatch: false\n");
	    				status = false;
	    			} else {
	    				logger.debug("\tMatch: true\n");
	    			}
    			}
    		} else {
    			if(e==null)
    				logger.debug("\tBINValue: NULL");
    			else
    				logger.debug("\tBINValue: "+e.toString());
    			
    			if(valuesDB.get(i)==null)
    				logger.debug("\tDBValue: NULL");
    			else
    				logger.debug("\tDBValue:  "+valuesDB.get(i).toString());
    			
    			logger.debug("\tMatch: false\n");
    			status = false;
    		}
    	}
    	
    	return status;
    }
    
    
	/**
	 * Determines, whethers the given global id is inside the exported xml objectfiles or not.
	 * @param path
	 * @param matchingPrefix
	 * @param matchingID
	 * @return This method returns true if this globlaid was found.
	 * @throws Exception
	 */
	private boolean isListed(String path, String matchingPrefix, int matchingID) throws Exception {
		// read out each tablename from bundlebuild.xml
		ArrayList tableNames = xml.getTableNamesFromBundleBuild(path);
		Iterator it = tableNames.iterator();
		while(it.hasNext()){
			String tableName = (String)it.next();
			if(parseObjectsNSearch(path, tableName, matchingPrefix, matchingID)) {
				logger.info("The object with the globalid '"+matchingPrefix+"."+matchingID+"' could be found in the "+tableName+"_objects.xml file.");
				return true;
			}
		}
		// Reached only when no table's object file lists the prefix and id. Assert.fail throws, so
		// the false below is never returned to a caller.
		Assert.fail("The object with prefix '"+matchingPrefix+"' and id '"+matchingID+"' which was serialized within export binary file could not be found in any of the xml bundle object files.");
		return false;
	}
	
	/**
	 * Parses a given filename within a specified path and searches for a given identifier ( prefix and id ) within this file.
	 * @param path
	 * @param prefix
	 * @param matchingPrefix
	 * @param matchingID
	 * @return
	 * @throws Exception
	 */
	private boolean parseObjectsNSearch(String path, String prefix, String matchingPrefix, int matchingID) throws Exception {
		
		File objectFile = new File(path,prefix+"_objects.xml");
		// Create a builder factory
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(objectFile);
		NodeList ndList = document.getElementsByTagName("object");
		for(int e = 0; e<ndList.getLength();e++){
			String globalstr = null;
			// globalid must be the first element child. If position 1 holds anything else,
			// globalstr is still null and the assertion fails before position 3 is looked at.
			for(int i = 1; i<4;i+=2){
				String tmp = ndList.item(e).getChildNodes().item(i).getNodeName();
				if(tmp.indexOf("globalid")==0){
					globalstr = ndList.item(e).getChildNodes().item(i).getFirstChild().getNodeValue();
				} 
				
				if(globalstr!=null){
					int seek = globalstr.indexOf(".");
					String globalprefix = globalstr.substring(0,seek);
					int globalid = Integer.parseInt(globalstr.substring(seek+1));
					
					// The prefix is matched as a leading substring, so matchingPrefix "AB" also
					// accepts a stored prefix "ABC". The single & evaluates both operands.
					if(globalid == matchingID & globalprefix.indexOf(matchingPrefix)==0) {
						return true;
					}
				} else {
					Assert.fail("Could not extract globalid tag from object tag of "+objectFile.getAbsolutePath());
				}
				
			}
			
		}
		return false;
	}

	/**
	 * Checks the references and other to be checked attributes
	 * @return
	 */
	public boolean validateImport() {
		logger.debug("validateImport()");
		
		ArrayList tableNames = xml.getTableNamesFromBundleBuild(ImportExportOperationsFile.path);
		Iterator it = tableNames.iterator();
		while(it.hasNext()) {
			String key = (String)it.next();
			Assert.assertTrue("Validate failed for '"+key+"'", parseObjectsXML(key));
		}
		return true;
	}
 
	private boolean parseObjectsXML(String prefix) {
		return parseObjectsXML(ImportExportOperationsFile.path, prefix);
	}
	
	private boolean compareImportData(ExportObject exp,ArrayList colNames,ArrayList references, ArrayList dbValues) {
		logger.debug(" - compareImportData(DataMap.Size="+exp.getDataMap().size()+", ColSize="+colNames.size()+", RefSize="+references.size()+", DBSize="+dbValues.size()+")");
		
		// - Before starting the comparison we must apply several validations and reductions
		// First we should reduce the set of attributes ( values in binary, keys/values in db ) to those
		// which are really set in the binary
		
		
		// - Check array boundaries for any outbounds
		if(colNames.size()!=dbValues.size()){
			logger.error("   - Database array sizes do not match!");
			return false;
		}
		
		
		// - Now the filter operations can occur.
		for(int i=0;i<colNames.size();i++){
			for(int r=0;r<references.size();r++){
				// - Remove all non-exportable references from the deserialized map because they should not be compared
				// - Make sure to check reference sizes and those value entries too ;)
				if(colNames.get(i).toString().equalsIgnoreCase(references.get(r).toString())){
					logger.debug("   - Removing Key from DataMap");
					exp.getDataMap().remove(colNames.get(i).toString());
					logger.debug("   - Removing '"+references.get(r).toString()+"' from array because it is a reference.");
					// By setting the counter to -1 we can ensure that a new cycle over the keys is starting from the beginning.
					colNames.remove(i);
					dbValues.remove(i);
					// Removing shifts later entries down by one, so the scan restarts: i becomes
					// -1 and the loop's i++ brings it back to 0. colNames and dbValues are removed
					// together to keep them index-aligned.
					i = -1;
					break;
				}
			}
		}
		
		// - Check if all entries of the data map got removed
		if(exp.getDataMap().size()==0)
			return true;
		
		// . There was something left in the map... good
		// All possibles references got removed... good
		// Its time to compare them now in the next step... :)
		
		// - Do the comparison
		for(int i=0;i<colNames.size();i++){
			Object binValue = exp.getDataMap().get(colNames.get(i));
			Object dbValue = dbValues.get(i);
			
			// . Both values can not be equal here when one value is equal to null
			if((binValue!=null&&dbValue==null)|(binValue==null&&dbValue!=null)){
                logger.debug("   - Both values do not match - null ");
                logger.debug("   - colName: "+colNames.get(i).toString());                
				return false;
			}
			
			// . Both values are null
			if(binValue==null&&dbValue==null){
				logger.debug("   - Both values do match - null ");
                logger.debug("   - colName: "+colNames.get(i).toString());
				continue;
			}
			
			// . When both values are available.. compare them as objects :\ (should test the value instead of its objecthandle reference)
			if(binValue.equals(dbValue)) {
				logger.debug("   - Both values do match");
				continue;
			}
			
			logger.debug("   - Both values do not match");
			// Ok... values dont match,
			if(colNames.get(i).toString().equalsIgnoreCase("name")){
				// if its the name we have a big problem
				if(!db.isRecordExisting(exp.getTableName(), "name", binValue.toString())) {
					logger.error("name was changed",new Exception());
					return false;
				}
			} else if(colNames.get(i).toString().equalsIgnoreCase("keyword")){
				// A keyword mismatch is tolerated if some row in the object's table already carries
				// the exported keyword.
				// templatetags...
				if(!db.isRecordExisting(exp.getTableName(), "keyword", binValue.toString())) {
					logger.error("keyword was changed",new Exception());
					return false;
				}
			}else if(colNames.get(i).toString().equalsIgnoreCase("value")){
				// dictionary
				if(exp.getTableName().equalsIgnoreCase("dicuser")) {
					if(db.isRecordExisting(exp.getTableName(), "value", binValue.toString())) {
						// we found another object with the same name so test its equal and it must differs at least in a number
						logger.debug("Record is existing");
						logger.debug("     - colName: "+colNames.get(i).toString());
						logger.debug("     - BIN: "+binValue.toString());
						logger.debug("     - DB: "+dbValue.toString());
						
						return testUniqueness(binValue.toString(), dbValue.toString());
					}
				}
			}else if(colNames.get(i).toString().equalsIgnoreCase("disable_publish")){
				if(dbValue.toString().equalsIgnoreCase("false")){
					logger.error("'disable_publish' should be set to 'false' ",new Exception());
					return false;
				}
			} else if(colNames.get(i).toString().equalsIgnoreCase("creator")) {
				// creator, editor and publisher may differ from the export only if the database
				// holds USERID.
				if(!dbValue.toString().equalsIgnoreCase(USERID)) {
					logger.error("userid is wrong!", new Exception());
					return false;
				}
			} else if(colNames.get(i).toString().equalsIgnoreCase("editor")) {
				if(!dbValue.toString().equalsIgnoreCase(USERID)) {
					logger.error("userid is wrong!", new Exception());
					return false;
				}
			} else if(colNames.get(i).toString().equalsIgnoreCase("publisher")) {
				if(!dbValue.toString().equalsIgnoreCase(USERID)) {
					logger.error("userid of publisher id wrong!", new Exception());
					return false;
				}
			} else if(colNames.get(i).toString().equalsIgnoreCase("status")) {
				// A differing status is accepted only when the database value is "1".
				if(!dbValue.toString().equalsIgnoreCase("1")) {
					logger.error("status of page is wrong!", new Exception());
					return false;
				}
			} else {
				// otherwise we break down the validation
				logger.debug("     - colName: "+colNames.get(i).toString());
				logger.debug("     - BIN: "+binValue.toString());
				logger.debug("     - DB: "+dbValue.toString());
				 
				return false;
			}
			
		}

		logger.debug("   - Returning success");
		return true;
	}
	
	private boolean testUniqueness(String valueBin, String valueDB) {
		// In Java source "\\\\." is the regex \\. followed by ".", so group 3 only matches a
		// literal backslash and at least one more character. Group 1 is lazy, so group 2 takes the
		// trailing digits: "name12" gives group 1 "name" and group 2 "12", while "name" leaves
		// group 2 null. A value with a line break does not match, and group() then throws
		// IllegalStateException.
		String regex = "^(.*?)([0-9]+)?(\\\\..+)?$";
		Pattern p = Pattern.compile(regex);
		Matcher mBin = p.matcher(valueBin);
		Matcher mDB = p.matcher(valueDB);
		mBin.matches();
		mDB.matches();

		System.out.println("Group: "+mBin.group(2));
		System.out.println("Group: "+mDB.group(2));
		
		// Without trailing digits on either side the values must be identical. Otherwise the
		// assertion throws rather than returning false.
		if(mBin.group(2)==null&&mDB.group(2)==null){
			Assert.assertEquals("The uniqueness test revealved that these values do not match.",valueBin, valueDB);
			return true;
		}
			
		// Only the DB value carries a number: "name" against "name3" passes when the stems "name"
		// agree.
		if(mBin.group(2)==null){
			int nDB = Integer.parseInt(mDB.group(2));
			
			// both names should match
			Assert.assertEquals("Both names do not match: ", mBin.group(1), mDB.group(1));
			return true;
		}
		
		int nBin = Integer.parseInt(mBin.group(2));
		int nDB = Integer.parseInt(mDB.group(2));
		
		// nBin should be lower or equal to nDB
		if(nDB>=nBin)
			return true;
		else
			return false;
	}
	
	/**
	 * Parses the object file of the given table within a specified path and validates each imported object against the database.
	 * @param path
	 * @param prefix
	 * @return This will return false if an error occured.
	 */
	private boolean parseObjectsXML(String path, String prefix) {
		logger.debug("- parseObjectsXML("+path+","+prefix+")");
		// The binary export is deserialized again for every table handed in by validateImport.
		Assert.assertTrue("Deserializion failed.",bin.deserialize());
		
		// The path is concatenated without a separator, so it must end with one. The other parsers
		// use new File(parent, child) instead.
		File objectFile = new File(path+prefix+"_objects.xml");
		try {
			// Create a builder factory
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(objectFile);
			NodeList ndList = document.getElementsByTagName("object");
			for(int e = 0; e<ndList.getLength();e++){
				// Retrieve the GlobalID attribute of our current examined object
				String globalidstrObject = null;
				
				// Holds the tablename of the mapped object.
				String tablenameObject = null;
				
				
				// Unlike the other parsers, all four leading child positions are scanned here,
				// whitespace nodes included.
				for(int i = 0; i<4;i+=1){
					String tmp = ndList.item(e).getChildNodes().item(i).getNodeName();
					if(tmp.indexOf("globalid")==0){
						globalidstrObject = ndList.item(e).getChildNodes().item(i).getFirstChild().getNodeValue();
						
						logger.debug("\n\nObject (XML) ["+prefix+"]: "+globalidstrObject);
					}
				}

				if(globalidstrObject==null){
					logger.error("GlobalIDStr of Object was not found", new Exception());
					return false;
				}
				
				// We got it, so extract the prefix and the id from it.
				int seek = globalidstrObject.indexOf(".");
				String globalprefix = globalidstrObject.substring(0,seek);
				int globalid = Integer.parseInt(globalidstrObject.substring(seek+1));
				
						
				// Before we investigate some nice tests here, we first should get the linked tablename and its corresponding id.
				ArrayList values = db.getMappedLocalID(globalprefix, globalid);
				
				// Now we dont need to have an object with this ids within db, because this object was not imported
				if(values.size()==0){
					logger.debug("- This object was not imported so we dont need to check it.");
					logger.debug("- Skipping this one.");
					continue;
				}
				
				// It was imported, so we go further
				tablenameObject = values.get(0).toString();
				int localidObject = Integer.parseInt(values.get(1).toString());
				
				logger.debug(" - Tablename Object: "+tablenameObject);
				logger.debug(" - Localid Object  : "+localidObject);

                // Before we can fetch the values from the database we must define the proper key which equals the given globalid linked localid.
                String[] keynames = xml.getIDCol(tablenameObject);
                
                // get all references
                ArrayList references = xml.getReferences(prefix, globalprefix, globalid);
                
                // - Add here the keyname and also the id key from xml (if could be found)
				String idCol[] = xml.getIDCol(tablenameObject);
				if(idCol[0]!=null)
					references.add(idCol[0]);
				if(idCol[1]!=null)
					references.add(idCol[1]);
                
				// - Add the binary handling here. 
				// Now i want to fetch the current export object from binary serialized stream
				// in order to make it comparable to its db attributes
				ExportObject exp = bin.getObject(tablenameObject, globalprefix, globalid);
                
                // Now perform several fetch operations dependent to the count of keys
				ArrayList colNames;
				ArrayList dbValues;
				if(values.get(2)!=null) {
					// Case 1 - more than one id..
					int localid2Object = Integer.parseInt(values.get(2).toString());

					logger.debug("This object is existing in target database: "+db.isRecordExisting(tablenameObject, keynames[0], localidObject, keynames[1], localid2Object));
					
					colNames = db.getColName(db.getTableStructure(tablenameObject));
					dbValues = db.getValuesFromTable(tablenameObject, keynames[0], localidObject, keynames[1], localid2Object, colNames.size());
					
					
				} else {					
					// Case 2 - only one is given

					logger.debug("This object is existing in target database: "+db.isRecordExisting(tablenameObject, keynames[0], localidObject));
					
					colNames = db.getColName(db.getTableStructure(tablenameObject));
					dbValues = db.getValuesFromTable(tablenameObject, keynames[0], localidObject, colNames.size());
					
				}
				
				
				Assert.assertTrue("Comparing of import data failed:", compareImportData(exp, colNames, references, dbValues));
				 
				// References are likewise expected at child position 1 or 3. Their entries sit at
				// odd positions between whitespace nodes.
				for(int i = 1; i<4;i+=2){
					String tmp = ndList.item(e).getChildNodes().item(i).getNodeName();
					
					if(tmp.indexOf("references")==0){
						NodeList refs = ndList.item(e).getChildNodes().item(i).getChildNodes();
						for(int r = 1; r<refs.getLength();r+=2){
							
							String refname = refs.item(r).getAttributes().getNamedItem("name").getNodeValue();
							String reftablename = refs.item(r).getAttributes().getNamedItem("table").getNodeValue();
							String globalidstr = refs.item(r).getAttributes().getNamedItem("globalid").getNodeValue();
								
							logger.debug("- Reference:\n  - name = "+refname);
							logger.debug("  - tablename = "+reftablename);
							
							// We got it, so extract the prefix and the id from it.
							int seekb = globalidstr.indexOf(".");
							String globalprefixb = globalidstr.substring(0,seekb);
							int globalidb = Integer.parseInt(globalidstr.substring(seekb+1));
							
							logger.debug("  - globalprefix = "+globalprefixb);
							logger.debug("  - globalid = "+globalidb);
							
			
					
							// Map the gobalid to a localid, this gives us an arraylist with 
	                        // Index 0 = tablename, Index 1 = id, Index 2 = id2
							ArrayList localid = db.getMappedLocalID(globalprefixb, globalidb);

				
							if(localid.size()==0) {
								logger.debug("- This reference was not imported so we do not need to check this one.");
								logger.debug("- Skipping this one.");
							} else {
								logger.debug("  - tablename = "+localid.get(0)+"  localid = "+localid.get(1));
								// Search for an record with an attribute id that matches our current id of the reference which belongs to the current object 
				
								if(db.isRecordExisting(tablenameObject, refname, Integer.parseInt(localid.get(1).toString()), null, -1)) {
									// we found a record for this object that points to a valid reference, therefore validation was successful
									logger.debug("  - Reference record of current object existing : true");
								} else {
									// report failure
									Assert.fail("  - Reference record of current object existing : false");
								}
							}
						}
					}
				}
			}
			// Since we have processed all nodes without error, we return true. 
			return true;

		} catch (Exception e) {
			logger.error("Error: ",e);
		}
		// If something unexpected occured, the catch block logs the error. 
		return false;
	}

}
