/*
 * Mirrors the CN tables node, contentgroup and node_contentgroup into the writeable datasource.
 * The constructor reads all three tables into result sets and prepares one reusable filter per
 * object type. startSync then makes three passes: nodes, then contentgroups, then each node's list
 * of contentgroups. Each row is matched by its CN id to an existing datasource object through a
 * filter, or a new object is created, and each object is stored on its own. The result sets are
 * only read forward and never rewound, so a second startSync on the same instance finds them
 * already exhausted.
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
 * this class reads the CN tables node, contentgroup, node_contentgroup and
 * inserts or updates
 * informations in the currently used elbedor datasource
 *
 */
public class LanguageReplicator extends AbstractReplicator implements Replicator {

	/**
	 * Cursors over the full CN tables, opened once in init and consumed by the update passes.
	 */
	private ResultSet rsNode;
	private ResultSet rsContentGroup;
	private ResultSet rsNodeInContentgroup;
	
	/**
	 * Filters reused for every lookup; each call to getNodeByCNId or getContentgroupByCNId binds
	 * the id being sought as their data resolvable.
	 */
	private DatasourceFilter filterNode;
	private DatasourceFilter filterContentGroup;


	public LanguageReplicator(WriteableDatasource ds, Connection conn, boolean decode) throws Exception {
		super(ds, conn, decode);
		init();
	}

	private void init() throws Exception {
		rsNode = readSingle("SELECT * from node");
		rsContentGroup = readSingle("SELECT * from contentgroup");
		rsNodeInContentgroup = readSingle("SELECT * from node_contentgroup order by node_id, sortorder");
		
		// generic Filters
		this.filterNode = getFilter("1012", " && object.nodeid==data.nodeid");
		// Each filter expression compares the stored object's id attribute with the data
		// resolvable bound per lookup; 1012 and 1013 are the same obj_type values given to newly
		// created nodes and contentgroups.
		this.filterContentGroup = getFilter("1013", " && object.contentgroupid==data.contentgroupid");
		
		
		// A null result set leaves a pass with nothing to read, so construction fails here rather
		// than later in startSync.
		if(!(rsNode != null &&
				rsContentGroup != null &&
				rsNodeInContentgroup != null)) {
			throw new Exception("Error reading CN Database....empty tables found!");
		}

	}


	public void startSync() throws Exception {
		startClock();

		// updateLanguages runs last because it resolves nodes and contentgroups by CN id, and the
		// first two passes have already stored them.
		updateNodes();
		updateContentGroups();
		updateLanguages();

		stopClock();
	}


	/**
	 * adapt elbedor db to cn nodes
	 *
	 * @throws Exception
	 */
	private void updateNodes() throws Exception {
		Changeable node = null;
		// Only nodeid is set on a node; none of the row's other columns are copied.
		while(rsNode.next()) {
			node = getNodeByCNId(getCNStringValue(rsNode, "id"), this.filterNode);
			this.ds.store(Collections.singleton(node));
		}
	}

	/**
	 * adapt contentgroups
	 * @throws Exception
	 */
	private void updateContentGroups() throws Exception {
		Changeable contentgroup = null;
		while(rsContentGroup.next()) {
			contentgroup = getContentgroupByCNId(getCNStringValue(rsContentGroup, "id"), this.filterContentGroup);
			contentgroup.setProperty("name", getCNStringValue(rsContentGroup, "name"));
			contentgroup.setProperty("code", getCNStringValue(rsContentGroup, "code"));
			this.ds.store(Collections.singleton(contentgroup));
		}
	}
	
	/**
	 * update nodes with their languages
	 * @throws Exception
	 */
	private void updateLanguages() throws Exception {
		// Maps each CN node_id to its contentgroup objects, kept in sortorder.
		Map<String, List<Changeable>> nodeContent = new HashMap<String, List<Changeable>>();
		List<Changeable> contentgroups = new ArrayList<Changeable>();
		
		while(rsNodeInContentgroup.next()) {
			String key = getCNStringValue(rsNodeInContentgroup, "node_id");

			// The query orders by node_id, so the rows of one node are contiguous and the current
			// list stays the one for this key until the id changes; e.g. rows (1,a),(1,b),(2,c)
			// build {1:[a,b], 2:[c]}.
			if(!nodeContent.containsKey(key)) {
				contentgroups = new ArrayList<Changeable>();
				nodeContent.put(key, contentgroups);
			}
			
			// A contentgroup id with no stored match yields a newly created object that this
			// method does not store.
			Changeable contentgroup = getContentgroupByCNId(getCNStringValue(rsNodeInContentgroup, "contentgroup_id"), this.filterContentGroup);
			
			contentgroups.add(contentgroup);
		}
		
		// update node tables with their languages
		Changeable node;
		Iterator<String> it = nodeContent.keySet().iterator();
		while(it.hasNext()) {
			String itKey = it.next();
			node = getNodeByCNId(itKey, this.filterNode);
			node.setProperty("contentgroups", nodeContent.get(itKey));
			this.ds.store(Collections.singleton(node));
			// Removing each entry after it is stored leaves nodeContent empty when the loop ends.
			it.remove();
		}
		
	}

	/**
	 * reads the node from elbedor db via id using a filter
	 * and creates a new changeable if node is not
	 * already existing
	 *
	 * @param id
	 * @return down casted node
	 * @throws Exception
	 */
	private Changeable getNodeByCNId(String id, DatasourceFilter filter) throws Exception {
		// Probe object carrying only the id; bound below as the filter's data resolvable, it makes
		// object.nodeid==data.nodeid select the matching node.
		Changeable m = new ChangeableMap();
		m.setProperty("nodeid", id);

		Changeable obj;

		filter.addBaseResolvable("data", m);

		Collection col = this.ds.getResult(filter, new String[0]);
		// Exactly one match is reused for update, no match creates a new obj_type 1012 object
		// carrying the CN id, and more than one aborts the whole sync.
		if(col.size() == 1) {
			obj = (Changeable) col.toArray()[0];
			if(logger.isDebugEnabled()) {
				logger.debug("Update existing node "
						+ obj.getProperty("nodeid")
						+ " "
						+ obj.getProperty("contentid"));
			}
		} else if(col.size() == 0) {
			if(logger.isDebugEnabled()) {
				logger.debug("New Node " + id);
			}

			Map hashMap = new HashMap();
			hashMap.put("obj_type", "1012");
			obj = (Changeable) this.ds.create(hashMap);

			obj.setProperty("nodeid", m.getProperty("nodeid"));
		} else {
			throw new Exception("Duplicate node found during update...");
		}

		return obj;
	}
	
	/**
	 * reads the contentgroup from elbedor db via id using a filter
	 * and creates a new changeable if contentgroup is not
	 * already existing
	 *
	 * @param id
	 * @return casted contentgroup
	 * @throws Exception
	 */
	private Changeable getContentgroupByCNId(String id, DatasourceFilter filter) throws Exception {
		// Same lookup scheme as getNodeByCNId, keyed on contentgroupid: one match is reused, none
		// creates an obj_type 1013 object, and several throw.
		Changeable m = new ChangeableMap();
		m.setProperty("contentgroupid", id);

		Changeable obj;

		filter.addBaseResolvable("data", m);

		Collection col = this.ds.getResult(filter, new String[0]);
		if(col.size() == 1) {
			obj = (Changeable) col.toArray()[0];
			if(logger.isDebugEnabled()) {
				logger.debug("Update existing contentgroup "
						+ obj.getProperty("contentgroupid")
						+ " "
						+ obj.getProperty("contentid"));
			}


		} else if(col.size() == 0) {
			if(logger.isDebugEnabled()) {
				logger.debug("New Contentgroup " + id);
			}

			Map hashMap = new HashMap();
			hashMap.put("obj_type", "1013");
			obj = (Changeable) this.ds.create(hashMap);

			obj.setProperty("contentgroupid", m.getProperty("contentgroupid"));
		} else {
			throw new Exception("Duplicate contentgroup found during update...");
		}

		return obj;
	}
}
