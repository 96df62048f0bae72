package com.elbedor.contentnode.publish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;

/**
 * Queue of the objects that the publish process must handle: each dirted object with the action that dirted it,
 * the node (channel) it is dirted for and the attributes that changed (none for all).
 */
public class PublishQueue {

	/**
	 * Actions that dirt an object
	 */
	public enum Action {
		CREATE, MODIFY, DELETE, DEPENDENCY
	}

	/**
	 * Dirt an object in the current transaction: put it into the publish queue
	 * @param objType object type
	 * @param objId object id
	 * @param action action that dirted the object
	 * @param channelId channel for which the object is dirted (0 for all)
	 * @return ids of the queue entries written
	 * @throws NodeException
	 */
	public static List<Integer> dirtObject(int objType, int objId, Action action, int channelId) throws NodeException {
		return dirtObject(objType, objId, action, channelId, (String[]) null);
	}

	/**
	 * Dirt an object for some of its attributes
	 * @param objType object type
	 * @param objId object id
	 * @param action action that dirted the object
	 * @param channelId channel for which the object is dirted (0 for all)
	 * @param attributes changed attributes (null or empty for all)
	 * @return ids of the queue entries written
	 * @throws NodeException
	 */
	public static List<Integer> dirtObject(int objType, int objId, Action action, int channelId, String... attributes) throws NodeException {
		String attr = attributes == null || attributes.length == 0 ? null : String.join(",", attributes);
		return DBUtils.executeInsert("INSERT INTO publishqueue (obj_type, obj_id, action, channel_id, timestamp, attributes) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { objType, objId, action.name(), channelId, TransactionManager.getCurrentTransaction().getUnixTimestamp(), attr });
	}

	/**
	 * Dirt an object, unless it is never published (pages of templates with a markup language of a feature, like the
	 * e-mail templates of forms)
	 * @param object object
	 * @param action action
	 * @param channelId channel for which the object is dirted (0 for all)
	 * @return ids of the queue entries written (empty if the object is not dirted)
	 * @throws NodeException
	 */
	public static List<Integer> dirtObject(NodeObject object, Action action, int channelId) throws NodeException {
		int objType = getObjType(object.getClass());
		if (objType == Page.TYPE_PAGE && !isPublishable(object.getId())) {
			return new ArrayList<>();
		}
		return dirtObject(objType, object.getId(), action, channelId);
	}

	/**
	 * Dirt the folders of nodes
	 * @param nodeIds node ids (null for all nodes)
	 * @param attributes changed attributes (null for all)
	 * @param start only objects changed at or after this timestamp (0 or less for no limit)
	 * @param end only objects changed at or before this timestamp (0 or less for no limit)
	 * @param action action
	 * @throws NodeException
	 */
	public static void dirtFolders(int[] nodeIds, String[] attributes, int start, int end, Action action) throws NodeException {
		dirtAll(Folder.TYPE_FOLDER, "SELECT f.id, f.node_id FROM folder f WHERE 1 = 1", nodeIds, attributes, start, end, action);
	}

	/**
	 * Dirt the files and images of nodes
	 * @param nodeIds node ids (null for all nodes)
	 * @param attributes changed attributes (null for all)
	 * @param start only objects changed at or after this timestamp (0 or less for no limit)
	 * @param end only objects changed at or before this timestamp (0 or less for no limit)
	 * @param action action
	 * @throws NodeException
	 */
	public static void dirtImagesAndFiles(int[] nodeIds, String[] attributes, int start, int end, Action action) throws NodeException {
		dirtAll(File.TYPE_FILE, "SELECT f.id, fo.node_id FROM contentfile f JOIN folder fo ON f.folder_id = fo.id WHERE 1 = 1", nodeIds,
				attributes, start, end, action);
	}

	/**
	 * Dirt the published (online) pages of nodes, except the pages that are never published
	 * @param nodeIds node ids (null for all nodes)
	 * @param attributes changed attributes (null for all)
	 * @param start only objects changed at or after this timestamp (0 or less for no limit)
	 * @param end only objects changed at or before this timestamp (0 or less for no limit)
	 * @param action action
	 * @throws NodeException
	 */
	public static void dirtPublishedPages(int[] nodeIds, String[] attributes, int start, int end, Action action) throws NodeException {
		dirtAll(Page.TYPE_PAGE, "SELECT f.id, fo.node_id FROM page f JOIN folder fo ON f.folder_id = fo.id"
				+ " LEFT JOIN template t ON f.template_id = t.id LEFT JOIN ml ON t.ml_id = ml.id"
				+ " WHERE f.online = 1 AND f.deleted = 0 AND (ml.feature IS NULL OR ml.feature = '')", nodeIds, attributes, start, end, action);
	}

	/**
	 * Delay (or undelay) the dirted objects of a type: delayed objects are left out of publish runs
	 * @param nodeIds node ids (null for all)
	 * @param delay true to delay, false to undelay
	 * @param objType object type
	 * @param objIds object ids (null for all)
	 * @param start only entries dirted at or after this timestamp (0 or less for no limit)
	 * @param end only entries dirted at or before this timestamp (0 or less for no limit)
	 * @throws NodeException
	 */
	public static void delayDirtedObjects(int[] nodeIds, boolean delay, int objType, Collection<Integer> objIds, int start, int end)
			throws NodeException {
		List<Object> params = new ArrayList<>();
		params.add(delay ? 1 : 0);
		String where = entryCondition(nodeIds, objType, objIds, start, end, params);
		DBUtils.executeUpdate("UPDATE publishqueue SET delay = ? WHERE " + where, params.toArray());
	}

	/**
	 * Remove the dirted objects of a type from the queue
	 * @param nodeIds node ids (null for all)
	 * @param objType object type
	 * @param objIds object ids (null for all)
	 * @param start only entries dirted at or after this timestamp (0 or less for no limit)
	 * @param end only entries dirted at or before this timestamp (0 or less for no limit)
	 * @throws NodeException
	 */
	public static void undirtObjects(int[] nodeIds, int objType, Collection<Integer> objIds, int start, int end) throws NodeException {
		List<Object> params = new ArrayList<>();
		String where = entryCondition(nodeIds, objType, objIds, start, end, params);
		DBUtils.executeUpdate("DELETE FROM publishqueue WHERE " + where, params.toArray());
	}

	/**
	 * Get the ids of the objects dirted (not removed) in the queue
	 * @param clazz object class
	 * @param delayed true for the delayed objects, false for the others
	 * @param node node (null for all)
	 * @param actions actions (none for all but DELETE)
	 * @return object ids
	 * @throws NodeException
	 */
	public static List<Integer> getDirtedObjectIds(Class<? extends NodeObject> clazz, boolean delayed, Node node, Action... actions)
			throws NodeException {
		return new ArrayList<>(getDirtedObjectIdsWithAttributes(clazz, delayed, node, actions).keySet());
	}

	/**
	 * Get the ids of the objects dirted (not removed) in the queue with the dirted attributes (empty set for all)
	 * @param clazz object class
	 * @param delayed true for the delayed objects, false for the others
	 * @param node node (null for all)
	 * @param actions actions (none for all but DELETE)
	 * @return map of object ids to dirted attributes
	 * @throws NodeException
	 */
	public static Map<Integer, Set<String>> getDirtedObjectIdsWithAttributes(Class<? extends NodeObject> clazz, boolean delayed, Node node,
			Action... actions) throws NodeException {
		List<Action> wanted = actions == null || actions.length == 0 ? Arrays.asList(Action.CREATE, Action.MODIFY, Action.DEPENDENCY)
				: Arrays.asList(actions);
		return readEntries(clazz, delayed, node, wanted);
	}

	/**
	 * Get the ids of the objects that were removed (dirted with DELETE)
	 * @param clazz object class
	 * @param delayed true for the delayed objects, false for the others
	 * @param node node (null for all)
	 * @return object ids
	 * @throws NodeException
	 */
	public static List<Integer> getRemovedObjectIds(Class<? extends NodeObject> clazz, boolean delayed, Node node) throws NodeException {
		return new ArrayList<>(readEntries(clazz, delayed, node, Arrays.asList(Action.DELETE)).keySet());
	}

	/**
	 * Remove the (not delayed) entries of an object handled for a node (entries for the node and for all channels);
	 * files and images count as one type
	 * @param objType object type
	 * @param objId object id
	 * @param nodeId node id
	 * @throws NodeException
	 */
	public static void removeEntries(int objType, int objId, int nodeId) throws NodeException {
		boolean file = objType == File.TYPE_FILE || objType == ImageFile.TYPE_IMAGE;
		DBUtils.executeUpdate("DELETE FROM publishqueue WHERE obj_type IN (?, ?) AND obj_id = ? AND (channel_id = ? OR channel_id = 0) AND delay = 0",
				file ? File.TYPE_FILE : objType, file ? ImageFile.TYPE_IMAGE : objType, objId, nodeId);
	}

	/**
	 * Get the object type of a class
	 * @param clazz class
	 * @return object type
	 * @throws NodeException for classes that are not published
	 */
	public static int getObjType(Class<?> clazz) throws NodeException {
		if (Page.class.isAssignableFrom(clazz)) {
			return Page.TYPE_PAGE;
		} else if (Folder.class.isAssignableFrom(clazz)) {
			return Folder.TYPE_FOLDER;
		} else if (ImageFile.class.isAssignableFrom(clazz)) {
			return ImageFile.TYPE_IMAGE;
		} else if (File.class.isAssignableFrom(clazz)) {
			return File.TYPE_FILE;
		} else if (Form.class.isAssignableFrom(clazz)) {
			return Form.TYPE_FORM;
		} else if (Node.class.isAssignableFrom(clazz)) {
			return Node.TYPE_NODE;
		}
		throw new NodeException("Objects of " + clazz.getName() + " are not published");
	}

	/**
	 * Check whether a page is published at all (its template has no markup language of a feature)
	 * @param pageId page id
	 * @return true if published
	 * @throws NodeException
	 */
	protected static boolean isPublishable(int pageId) throws NodeException {
		String feature = DBUtils.select("SELECT ml.feature FROM page p JOIN template t ON p.template_id = t.id JOIN ml ON t.ml_id = ml.id WHERE p.id = ?",
				ps -> ps.setInt(1, pageId), rs -> rs.next() ? rs.getString(1) : null);
		return feature == null || feature.isEmpty();
	}

	/**
	 * Dirt all objects the query selects (id, node_id)
	 * @param objType object type
	 * @param sql query (with a WHERE clause the conditions are appended to)
	 * @param nodeIds node ids (null for all)
	 * @param attributes attributes (null for all)
	 * @param start start of the udate range (0 or less for no limit)
	 * @param end end of the udate range (0 or less for no limit)
	 * @param action action
	 * @throws NodeException
	 */
	protected static void dirtAll(int objType, String sql, int[] nodeIds, String[] attributes, int start, int end, Action action) throws NodeException {
		List<Object> params = new ArrayList<>();
		StringBuilder query = new StringBuilder(sql);
		if (nodeIds != null) {
			query.append(" AND ").append(objType == Folder.TYPE_FOLDER ? "f" : "fo").append(".node_id IN (").append(placeholders(nodeIds.length)).append(")");
			for (int id : nodeIds) {
				params.add(id);
			}
		}
		if (start > 0) {
			query.append(" AND f.udate >= ?");
			params.add(start);
		}
		if (end > 0) {
			query.append(" AND f.udate <= ?");
			params.add(end);
		}
		List<int[]> objects = DBUtils.select(query.toString(), ps -> {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
		}, rs -> {
			List<int[]> rows = new ArrayList<>();
			while (rs.next()) {
				rows.add(new int[] { rs.getInt(1), rs.getInt(2) });
			}
			return rows;
		});
		for (int[] object : objects) {
			dirtObject(objType, object[0], action, object[1], attributes);
		}
	}

	/**
	 * Make the condition selecting queue entries
	 * @param nodeIds node ids (null for all)
	 * @param objType object type
	 * @param objIds object ids (null for all)
	 * @param start start of the timestamp range (0 or less for no limit)
	 * @param end end of the timestamp range (0 or less for no limit)
	 * @param params list to add the parameters to
	 * @return condition
	 */
	protected static String entryCondition(int[] nodeIds, int objType, Collection<Integer> objIds, int start, int end, List<Object> params) {
		StringBuilder where = new StringBuilder("obj_type = ?");
		params.add(objType);
		if (nodeIds != null) {
			where.append(" AND channel_id IN (").append(placeholders(nodeIds.length)).append(")");
			for (int id : nodeIds) {
				params.add(id);
			}
		}
		if (objIds != null) {
			where.append(objIds.isEmpty() ? " AND 1 = 0" : " AND obj_id IN (" + placeholders(objIds.size()) + ")");
			params.addAll(objIds);
		}
		if (start > 0) {
			where.append(" AND timestamp >= ?");
			params.add(start);
		}
		if (end > 0) {
			where.append(" AND timestamp <= ?");
			params.add(end);
		}
		return where.toString();
	}

	/**
	 * Read the entries of a type
	 * @param clazz object class
	 * @param delayed delayed or not
	 * @param node node (null for all): entries for the node or for all channels (0) of objects in the node
	 * @param actions actions
	 * @return map of object ids to attributes (empty set when all attributes are dirted)
	 * @throws NodeException
	 */
	protected static Map<Integer, Set<String>> readEntries(Class<? extends NodeObject> clazz, boolean delayed, Node node, List<Action> actions)
			throws NodeException {
		int objType = getObjType(clazz);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT obj_id, attributes FROM publishqueue WHERE obj_type ");
		if (objType == File.TYPE_FILE || objType == ImageFile.TYPE_IMAGE) {
			sql.append("IN (?, ?)");
			params.add(File.TYPE_FILE);
			params.add(ImageFile.TYPE_IMAGE);
		} else {
			sql.append("= ?");
			params.add(objType);
		}
		sql.append(" AND delay = ? AND action IN (").append(placeholders(actions.size())).append(")");
		params.add(delayed ? 1 : 0);
		for (Action action : actions) {
			params.add(action.name());
		}
		if (node != null) {
			String owned = ownedBy(objType);
			sql.append(" AND (channel_id = ?");
			params.add(node.getId());
			if (owned != null) {
				sql.append(" OR (channel_id = 0 AND obj_id IN (").append(owned).append("))");
				params.add(node.getId());
			}
			sql.append(")");
		}
		sql.append(" ORDER BY id");
		return DBUtils.select(sql.toString(), ps -> {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
		}, rs -> {
			Map<Integer, Set<String>> entries = new LinkedHashMap<>();
			Set<Integer> allDirted = new HashSet<>();
			while (rs.next()) {
				String attributes = rs.getString("attributes");
				int objId = rs.getInt("obj_id");
				Set<String> attrs = entries.computeIfAbsent(objId, id -> new HashSet<>());
				if (attributes != null && !attributes.isEmpty()) {
					attrs.addAll(Arrays.asList(attributes.split(",")));
				} else {
					allDirted.add(objId);
				}
			}
			for (Integer objId : allDirted) {
				entries.get(objId).clear();
			}
			return entries;
		});
	}

	/**
	 * Get the query selecting the ids of objects of a type in a node (one parameter: node id)
	 * @param objType object type
	 * @return query or null
	 */
	protected static String ownedBy(int objType) {
		switch (objType) {
		case Folder.TYPE_FOLDER:
			return "SELECT id FROM folder WHERE node_id = ?";
		case Page.TYPE_PAGE:
			return "SELECT p.id FROM page p JOIN folder f ON p.folder_id = f.id WHERE f.node_id = ?";
		case File.TYPE_FILE:
		case ImageFile.TYPE_IMAGE:
			return "SELECT c.id FROM contentfile c JOIN folder f ON c.folder_id = f.id WHERE f.node_id = ?";
		case Form.TYPE_FORM:
			return "SELECT o.id FROM form o JOIN folder f ON o.folder_id = f.id WHERE f.node_id = ?";
		default:
			return null;
		}
	}

	/**
	 * Make a list of placeholders
	 * @param count number
	 * @return "?, ?, ..."
	 */
	protected static String placeholders(int count) {
		return String.join(", ", java.util.Collections.nCopies(count, "?"));
	}
}
