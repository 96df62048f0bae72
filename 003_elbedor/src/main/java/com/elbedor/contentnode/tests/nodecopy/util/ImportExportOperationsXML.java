/*
 * Reads XML from an export bundle and from the copy configuration. It gets reference names for one
 * object from a table's _objects.xml file, table names and counts from bundlebuild.xml, and id
 * column names from the copy configuration. Each method builds its own DOM parser with external
 * entities switched off. It then walks child nodes by index, stepping over the whitespace text
 * nodes that sit between elements in indented XML. getIDCol rethrows parse errors as
 * RuntimeException; the other methods log them and return whatever was collected, often empty.
 */
package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.infrastructure.EnvironmentException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML operations on import and export bundles
 */
public class ImportExportOperationsXML {
	
	/**
	 * Path to the file containing the specification of the files and columns to be exported
	 */
	public String pathtocopyconf;

	public ImportExportTestUtils utils;
	
  /**
   * Logger
   */
  public Logger logger = NodeLogger.getLogger(getClass());

  /**
   * Constructs a new ImportExportOperationsXML
   */
  public ImportExportOperationsXML(ImportExportTestUtils utils, String pathtocopyconfile){
  	pathtocopyconf=pathtocopyconfile;
  	this.utils=utils;
  }

  /**
   * Get the names of the references from a node in the xml containing all references of a table
   * @param refs The <references> node
   * @return An array with all reference names
   */
  private ArrayList getReferncesFromObjectNode(NodeList refs){

  	logger.debug("getReferncesFromObjectNode(() - extracting references from nodelist.");
  	
  	ArrayList refnames = new ArrayList();
  	
  	// Starting at 1 and stepping by 2 visits only the odd positions, which hold the element
  	// children when whitespace text nodes alternate with them. For example, five child nodes
  	// (text, ref, text, ref, text) yield two names. Each visited node needs a name attribute.
  	for (int r=1; r<refs.getLength();r+=2){
  		String refname = refs.item(r).getAttributes().getNamedItem("name").getNodeValue();
  		logger.debug("   - Adding reference: "+refname);
  		refnames.add(refname);
  	}
  	
  	return refnames;  	
  }  
  
  /**
   * Returns all references of an element. If no references can be found, this function returns an empty array.
   * @param tablename
   * @param globalprefix
   * @param globalID
   * @return
   */
  public ArrayList getReferences(String tablename, String globalprefix, int globalID){

  	logger.debug(" - getRefernces("+tablename+", "+globalprefix+", "+globalID+")");

		ImportExportOperationsFile file = utils.file;
		// For tablename "page" this reads page_objects.xml from the static
		// ImportExportOperationsFile.path directory.
		File fl = new File(ImportExportOperationsFile.path, tablename + "_objects.xml");

		// parse
		org.w3c.dom.Document doc;
		try {
			DocumentBuilderFactory dbf = 
			              DocumentBuilderFactory.newInstance();
			// Switching off external general and parameter entities keeps the parser from
			// resolving entity references outside the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(fl);
	
			// extract root element
			NodeList ndList = doc.getElementsByTagName("object");

			int m;
			NodeList refs = null;
			String globalstr = new String();

			for(m = 0; m < ndList.getLength(); m++) {
				// Both are reset for each object element, so a globalid from one object never
				// pairs with references from another.
				refs = null;
				globalstr = new String();
								
				logger.debug("ChildNodes: "+ndList.item(m).getChildNodes().getLength());
				
				for(int n=1; n < ndList.item(m).getChildNodes().getLength(); n+=2 ){
										
					String tmp = ndList.item(m).getChildNodes().item(n).getNodeName();
					
					logger.debug("NodeName: "+tmp);
					
					// indexOf == 0 is a starts-with test, so any child name beginning with
					// "globalid" matches.
					if(tmp.indexOf("globalid") == 0){
						globalstr = ndList.item(m).getChildNodes().item(n).getFirstChild().getNodeValue();
					}else if(tmp.indexOf("references") == 0){
						refs = ndList.item(m).getChildNodes().item(n).getChildNodes();
					}
					// Checked after every child, so a match is found as soon as both the globalid
					// and the references are seen, in either order. The comparison ignores case:
					// prefix "A" with id 7 matches "a.7".
					if(globalstr.equalsIgnoreCase(globalprefix+"."+globalID) && refs!=null){
						return getReferncesFromObjectNode(refs);
					}
				}
			}
		} catch (Exception e) {			
			// Any parse or navigation error is logged and the method falls through to return an
			// empty list.
			logger.error("getIDCol()", e);
		}

  	logger.debug("   - No references were found");

  	return new ArrayList();

  }
  
  public ArrayList getTableNamesFromBundleBuild(String path){
  	
  	ArrayList tableNames = new ArrayList();

    String filename = "bundlebuild.xml";
    File fl = new File(path, filename);
  	
    try {
	    // parse the file
	    org.w3c.dom.Document doc;
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(fl);
	    
	    // extract root element
	    NodeList ndList = doc.getElementsByTagName("table");
	    // extract tables in the node list
	    for (int m = 0; m < ndList.getLength(); m++) {
				String name = null;
				// The extra n++ makes n take the values 1, 3 and 5, so only the first three
				// element children of each table are inspected; missing positions are skipped.
				for (int n = 1; n < 6; n++) {
					Node prop = ndList.item(m).getChildNodes().item(n);
	  			if (prop == null) {
	  				continue;
	  			}
					String tmp = prop.getNodeName();
					if (tmp.indexOf("name") == 0) {
						name = ndList.item(m).getChildNodes().item(n).getFirstChild().getNodeValue();
					}
					n++;
				}
				// A table without a name child is logged and left out, and the loop continues with
				// the next table.
				if (name != null) {
					tableNames.add(name);
				} else {
					logger.error("Error while parsing bundle build tables definition. Table name was null.", new Exception());
				}
			}
  	} catch (Exception e) {
  		logger.error("Error while parsing bundle build file:", e);
  	}
	  return tableNames;
  }
  
  
  /**
   * Keys are built as name plus suffix: a table "page" with count "3" and ttype 2 gives
   * "page.count" mapped to the String "3" and "page.ttype" mapped to the Integer 2.
   */
  public Map getTableDefinitionsFromBundleBuild(String path){

    Map map = new HashMap();
      String filename = "bundlebuild.xml";
      File fl = new File(path, filename);
    	
      try {
	    // parse the file
	    org.w3c.dom.Document doc;
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(fl);
		    
		    // extract root element
		    NodeList ndList = doc.getElementsByTagName("table");
		    
		    
		    // extract tables in the node list
		    for (int m = 0; m < ndList.getLength(); m++) {
		    	
		  	  String name = null;
		  	  String count= null;
		  	  Integer ttype = null;
		  	  
		  	  
		  	  for(int n=1; n < 6;n++) {
		  		  
		  		Node prop = ndList.item(m).getChildNodes().item(n);
		  		if(prop == null) continue;
		  		
		  		
		  		String tmp = prop.getNodeName();
		  		if(tmp.indexOf("name") == 0){
		  			name = ndList.item(m).getChildNodes().item(n).getFirstChild().getNodeValue();
		  		} else if (tmp.indexOf("count") == 0){
		  			count = ndList.item(m).getChildNodes().item(n).getFirstChild().getNodeValue();
		  		} else if (tmp.indexOf("ttype") == 0){
		  			// A non-numeric ttype throws inside the try, which ends the whole parse and
		  			// returns the entries collected so far.
		  			ttype = new Integer(Integer.parseInt(ndList.item(m).getChildNodes().item(n).getFirstChild().getNodeValue()));
		  		} else {		  		
		  			// An unexpected child name is only logged; the loop keeps reading the
		  			// remaining positions.
		  			logger.error("Error while parsing bundle build tables definition.", new Exception());
		  		}
		  		n++;
		  	  }
		  	  // An entry is stored only when both name and count are present; ttype is optional.
		  	  if(name != null && count != null){
		  		if(ttype != null){
		  			map.put(name+".ttype", ttype);
		  		}
		  		map.put(name+".count", count);
		  	  } else {
		  		logger.error("Error while parsing bundle build tables definition. Some values were null.", new Exception());
		  	  }
		    }
      } catch(Exception e){
			logger.error("Error while parsing bundle build file:", e);
      }

  	return map;
  }
  
  // Returns the names of the ID Columns for a table
	public String[] getIDCol(String tablename) throws EnvironmentException {
		
		logger.debug("getIDCol("+tablename+")");

		// Defaults to two nulls, which are returned when no table has the requested name.
		String[] idCol = new String[2];
		idCol[0]=null;
		idCol[1]=null;
	
		
		File fl = ContentNodeTestUtils.getCopyConfiguration();
		// parse
		org.w3c.dom.Document doc;

		try {
			DocumentBuilderFactory dbf = 
			              DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(fl);
			
			// extract root element
			NodeList ndList = doc.getElementsByTagName("table");
			int m; int n;
			
			Node current;
			NamedNodeMap attr;
		
			for(m = 0; m < ndList.getLength(); m++) {
				
				current= ndList.item(m);
				attr=current.getAttributes();
				
				// Every table element must have a name attribute; a missing one throws and is
				// rethrown as RuntimeException.
				if(attr.getNamedItem("name").getNodeValue().equals(tablename)){
					
					boolean modificator = false;
					
					for (n=1; n<current.getChildNodes().getLength();n+=2){
						if (current.getChildNodes().item(n).getNodeName().equalsIgnoreCase("modificators")){
							modificator=true;
							logger.debug("Modificator existing..");
							break;
						}
					}
					
					// A modificators child takes precedence over any type attribute and gives
					// {"id", null}.
					if (modificator){
						idCol[0]="id";
						return idCol;
					}		

					Node type = attr.getNamedItem("type");
					
					if (type!= null){
											
						// For a cross table, idcol "a_id,b_id" splits into {"a_id", "b_id"}, and
						// the array length follows the number of commas. A cross table without
						// idcol, or any other type value, keeps both nulls; a table with no type
						// attribute gets "id".
						if (attr.getNamedItem("type").getNodeValue().equals("cross")){
										
							Node idcol = attr.getNamedItem("idcol");
				
							if(idcol!=null){
								String cols=idcol.getNodeValue();
								idCol = cols.split(",");							
							}
							
						} 
					} else {
						idCol[0]="id";
					}
						
					// Only the first table with a matching name is used.
					break;
				}
			}
		} catch (Exception e) {			
			logger.error("getIDCol()", e);
			// Unlike the bundle readers, failures here reach the caller as an unchecked exception.
			throw new RuntimeException("getIDCol()", e);
		}
		
		return idCol;
	}

	
}
