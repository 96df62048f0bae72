/*
 * Copies nodes, contentgroups and the ordered node-to-contentgroup assignments from the database
 * into the datasource. The constructor reads all three tables and prepares one filter per object
 * type. startSync then stores the nodes, then the contentgroups with their name and code, then
 * gives each node its list of contentgroups. Each lookup binds a ChangeableMap as "data" on the
 * shared filter, reuses the single matching object, creates a new one when nothing matches, and
 * throws when more than one matches. Nodes and contentgroups are stored before updateLanguages
 * looks them up again.
 */
package com.elbedor.contentnode.replicatenodedb;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Changeable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Note that LanguageReplicator is also used to sync simple node dependent information like
 * node and contentgroups.
 */
public class LanguageReplicator extends AbstractReplicator implements Replicator{
	
	/**
	 * These are read once in init and walked forward a single time by startSync.
	 */
	private ResultSet rsNode;
	private ResultSet rsContentGroup;
	private ResultSet rsNodeInContentgroup;
	private DatasourceFilter filterNode;
	private DatasourceFilter filterContentGroup;
	
	public LanguageReplicator (WriteableDatasource ds, Connection conn, boolean decode) throws Exception {
		super(ds,conn,decode);
		init();
	}
	
	private void init() throws Exception {
		rsNode = readSingle("SELECT * from node");
		rsContentGroup = readSingle("SELECT * from contentgroup");
		rsNodeInContentgroup = readSingle("SELECT * from node_contentgroup order by node_id, sortorder");
		// Each filter compares a candidate's nodeid or contentgroupid with the "data" object that
		// is bound just before each lookup.
		filterNode = getFilter(OBJ_TYPE_NODE, " && object.nodeid==data.nodeid");
		filterContentGroup =  getFilter(OBJ_TYPE_CONTENTGROUP, " && object.contentgroupid==data.contentgroupid");
		
		// A null means readSingle failed on that query; by this point the filters have already
		// been built.
		if (rsNode==null || rsContentGroup==null || rsNodeInContentgroup==null) {
			throw new Exception("Error reading CN Database....empty tables found!");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.replicatenodedb.Replicator#startSync()
	 */
	public void startSync() throws Exception {
		startClock();
		updateNodes();
		updateContentGroups();
		updateLanguages();
		stopClock();	
	}
	
	private void updateNodes() throws Exception {
		

		// Only nodeid is set in this pass, so nodes missing from the datasource are created and
		// existing ones are stored again without any property change.
		while (rsNode.next()) {
			Changeable node = getNodeByCNId(getCNStringValue(rsNode,"id"), filterNode);
			ds.store(Collections.singleton(node));
		}
	}
	
	private void updateContentGroups() throws Exception {
		while (rsContentGroup.next()) {
			Changeable contentgroup = getContentgroupByCNId(getCNStringValue(rsContentGroup,"id"), filterContentGroup);
			contentgroup.setProperty("name", getCNStringValue(rsContentGroup,"name"));			
			contentgroup.setProperty("code", getCNStringValue(rsContentGroup,"code"));
			ds.store(Collections.singleton(contentgroup));
		}
	}
	
	private void updateLanguages() throws Exception {
		// Maps each node_id to its contentgroups in sortorder; contentgroups points at the list of
		// the node whose rows are currently being read.
		HashMap<String, List<Changeable>> nodeContent = new HashMap<String, List<Changeable>>();
		List<Changeable> contentgroups = new ArrayList<Changeable>();
		
		while (rsNodeInContentgroup.next()) {
			String key = getCNStringValue(rsNodeInContentgroup,"node_id");
			// Relies on the query's order by node_id, which keeps one node's rows together, so a
			// key that is already present is the current node. For example, rows (1,A),(1,B),(2,C)
			// give {1:[A,B], 2:[C]}.
			if (!nodeContent.containsKey(key)) {
				contentgroups = new ArrayList<Changeable>();
				nodeContent.put(key, contentgroups);
			}
			Changeable contentgroup = getContentgroupByCNId(getCNStringValue(rsNodeInContentgroup,"contentgroup_id"), filterContentGroup);
			contentgroups.add(contentgroup);
		}
		Iterator<String> it = nodeContent.keySet().iterator();
		while (it.hasNext()) {
			String itKey = it.next();
			Changeable node = getNodeByCNId(itKey, filterNode);
			// The whole ordered list is set as one property before the node is stored.
			node.setProperty("contentgroups",nodeContent.get(itKey));
			ds.store(Collections.singleton(node));
			// Removes the entry once its node is stored; removing through the iterator keeps the
			// iteration valid.
			it.remove();
		}
	}
	
	/**
	 * Binds a map holding the id as "data" and queries through the filter. One match is returned
	 * for update. No match yields a new object with obj_type and nodeid set. More than one match
	 * throws.
	 */
	private Changeable getNodeByCNId(String id, DatasourceFilter filter) throws Exception {
		Changeable m = new ChangeableMap();
		m.setProperty("nodeid", id);
		filter.addBaseResolvable("data",m);
		Collection col = ds.getResult(filter, new String[0]);
		Changeable obj;
		
		if (col.size()==1) {
			obj = (Changeable)col.toArray()[0];
			if (logger.isDebugEnabled())
				logger.debug("Update existing node " + obj.getProperty("nodeid") + " " + obj.getProperty("contentid"));
		} else if (col.size()==0) {
			if (logger.isDebugEnabled())
				logger.debug("New Node " + id);
			Map hashMap = new HashMap();
			hashMap.put("obj_type",OBJ_TYPE_NODE);
			obj = ds.create(hashMap);
			obj.setProperty("nodeid", m.getProperty("nodeid"));			
		} else 
			throw new Exception("Duplicate node found during update...");
	
		return obj;
	}
	
	/**
	 * The same lookup as getNodeByCNId, matching on contentgroupid and creating objects of the
	 * contentgroup type.
	 */
	private Changeable getContentgroupByCNId(String id, DatasourceFilter filter) throws Exception {
		Changeable m = new ChangeableMap();
		m.setProperty("contentgroupid", id);
		filter.addBaseResolvable("data",m);
		Collection col = ds.getResult(filter, new String[0]);
		Changeable obj;
		
		if (col.size()==1) {
			obj = (Changeable)col.toArray()[0];
			if (logger.isDebugEnabled())
				logger.debug("Update existing contentgroup " + obj.getProperty("contentgroupid") + " " + obj.getProperty("contentid"));
		} else if (col.size()==0) {
			if (logger.isDebugEnabled())
				logger.debug("New Contentgroup " + id);
			Map hashMap = new HashMap();
			hashMap.put("obj_type",OBJ_TYPE_CONTENTGROUP);
			obj = ds.create(hashMap);
			obj.setProperty("contentgroupid", m.getProperty("contentgroupid"));			
		} else 
			throw new Exception("Duplicate contentgroup found during update...");

		return obj;
	}	
		
}
