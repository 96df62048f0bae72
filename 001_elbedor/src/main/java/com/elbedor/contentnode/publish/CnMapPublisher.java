package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.etc.ContentMap;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes the objects of the nodes into their content repositories (contentmap): for every object the attributes
 * of the tagmap entries of its type are written (for multichannelling content repositories into the channel of the
 * node); removed objects are removed.
 */
public class CnMapPublisher {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(CnMapPublisher.class);

	/**
	 * Node configuration
	 */
	protected NodeConfig config;

	/**
	 * Render result
	 */
	protected RenderResult renderResult;

	/**
	 * Folder tasks to publish (null to publish the dirted folders)
	 */
	protected List folderTasks;

	/**
	 * File tasks to publish (null to publish the dirted files)
	 */
	protected List fileTasks;

	/**
	 * Datasources per content repository id
	 */
	protected Map<Integer, WritableDatasourceHolder> datasources = new HashMap<>();

	/**
	 * Datasources per content map id (for tasks with a content map)
	 */
	protected Map<String, WritableDatasourceHolder> contentMaps = new HashMap<>();

	/**
	 * Publish queue entries handled (obj_type, obj_id, node id), removed on commit
	 */
	protected List<int[]> handled = new ArrayList<>();

	/**
	 * Work phase
	 */
	protected IWorkPhase workPhase;

	/**
	 * Create an instance publishing the dirted objects
	 * @param config node configuration
	 */
	public CnMapPublisher(NodeConfig config) {
		this(config, (RenderResult) null);
	}

	/**
	 * Create an instance publishing the dirted objects
	 * @param config node configuration
	 * @param renderResult render result (may be null, see {@link #init(RenderResult)})
	 */
	public CnMapPublisher(NodeConfig config, RenderResult renderResult) {
		this.config = config;
		this.renderResult = renderResult;
	}

	/**
	 * Create an instance publishing the objects of the given tasks
	 * @param config node configuration
	 * @param folderTasks folder tasks ({@link PublishObjectTask})
	 * @param fileTasks file tasks ({@link PublishObjectTask})
	 */
	public CnMapPublisher(NodeConfig config, List folderTasks, List fileTasks) {
		this(config, (RenderResult) null);
		this.folderTasks = folderTasks;
		this.fileTasks = fileTasks;
	}

	/**
	 * Prepare publishing with a new render result
	 */
	public void init() {
		init(null);
	}

	/**
	 * Prepare publishing
	 * @param renderResult render result (null to keep the one given before, or make a new one)
	 */
	public void init(RenderResult renderResult) {
		if (renderResult != null) {
			this.renderResult = renderResult;
		} else if (this.renderResult == null) {
			this.renderResult = new RenderResult();
		}
		datasources.clear();
		handled.clear();
	}

	/**
	 * Create the work phase of the publisher
	 */
	public void initializeWorkPhases() {
		workPhase = new CNWorkPhase(null, "cnmap", "Publish into the content repositories");
		workPhase.init();
	}

	/**
	 * Get the render result
	 * @return render result
	 */
	public RenderResult getRenderResult() {
		return renderResult;
	}

	/**
	 * Define the attribute types of the tagmap entries in the content repositories
	 * @param contentRepositoryIds content repository ids (null for all of publishing nodes)
	 * @param objTypes object types (null for all)
	 * @throws NodeException
	 */
	public void syncObjectTypes(Collection<Integer> contentRepositoryIds, Collection<Integer> objTypes) throws NodeException {
		Collection<Integer> crIds = contentRepositoryIds != null ? contentRepositoryIds
				: DBUtils.select("SELECT DISTINCT contentrepository_id FROM node WHERE publish_contentmap = 1 AND contentrepository_id > 0", DBUtils.IDLIST);
		for (Integer crId : crIds) {
			WritableDatasourceHolder ds = getDatasource(crId);
			for (Map<String, Object> entry : getTagmap(crId)) {
				int objType = ObjectTransformer.getInt(entry.get("object"), 0);
				int attributeType = ObjectTransformer.getInt(entry.get("attributetype"), 0);
				if (attributeType <= 0 || (objTypes != null && !objTypes.contains(objType))) {
					continue;
				}
				try {
					ds.datasource.defineAttributeType((String) entry.get("mapname"), attributeType, ObjectTransformer.getBoolean(entry.get("multivalue"), false),
							objType);
				} catch (DatasourceException e) {
					throw new NodeException("Could not define the attribute types of content repository " + crId, e);
				}
			}
		}
	}

	/**
	 * Publish the folders and files (the dirted ones, or those of the tasks) of the nodes publishing into a content
	 * repository
	 * @param nodeIds node ids (null for all)
	 * @throws NodeException
	 */
	public void publishObjects(Collection<Integer> nodeIds) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		if (folderTasks != null || fileTasks != null) {
			for (List tasks : new List[] { folderTasks, fileTasks }) {
				if (tasks != null) {
					for (Object task : tasks) {
						PublishObjectTask publishTask = (PublishObjectTask) task;
						for (Object o : publishTask.getObjects()) {
							NodeObject object = (NodeObject) o;
							Node node = publishTask.getNode() != null ? publishTask.getNode() : getNode(object);
							if (publishTask.getContentMap() != null) {
								publishObject(node, object, null, getDatasource(publishTask.getContentMap()), getTagmap(ObjectTransformer.getInt(getContentRepositoryId(node), 0)));
							} else {
								publishObject(node, object, null);
							}
						}
					}
				}
			}
			return;
		}
		for (Node node : getPublishingNodes(t, nodeIds)) {
			for (Class<? extends NodeObject> clazz : Arrays.asList(Folder.class, File.class)) {
				for (Integer id : PublishQueue.getDirtedObjectIds(clazz, false, node)) {
					NodeObject object = t.getObject(clazz, id);
					if (object != null) {
						publishObject(node, object, null);
						handled.add(new int[] { PublishQueue.getObjType(object.getClass()), id, node.getId() });
					}
				}
				for (Integer id : PublishQueue.getRemovedObjectIds(clazz, false, node)) {
					int objType = PublishQueue.getObjType(clazz);
					removeObject(node, objType, id);
					handled.add(new int[] { objType, id, node.getId() });
				}
			}
			if (workPhase != null) {
				workPhase.doneWork();
			}
		}
	}

	/**
	 * Write an object of a node into the node's content repository (nothing if the node publishes into none)
	 * @param node node
	 * @param object object
	 * @param content rendered content of pages (null for other objects)
	 * @return true if written
	 * @throws NodeException
	 */
	public boolean publishObject(Node node, NodeObject object, String content) throws NodeException {
		Integer crId = getContentRepositoryId(node);
		if (crId == null) {
			return false;
		}
		publishObject(node, object, content, getDatasource(crId), getTagmap(crId));
		return true;
	}

	/**
	 * Write an object of a node into a content repository
	 * @param node node
	 * @param object object
	 * @param content rendered content of pages (null for other objects)
	 * @param ds datasource of the content repository
	 * @param tagmap tagmap entries
	 * @throws NodeException
	 */
	protected void publishObject(Node node, NodeObject object, String content, WritableDatasourceHolder ds, List<Map<String, Object>> tagmap)
			throws NodeException {
		String crId = ds.name;
		int objType = PublishQueue.getObjType(object.getClass());
		if (objType == ImageFile.TYPE_IMAGE) {
			objType = File.TYPE_FILE;
		}
		Map<String, Object> attributes = new LinkedHashMap<>();
		List<String> optimized = new ArrayList<>();
		for (Map<String, Object> entry : tagmap) {
			if (ObjectTransformer.getInt(entry.get("object"), 0) != objType) {
				continue;
			}
			String mapname = (String) entry.get("mapname");
			String tagname = ObjectTransformer.getString(entry.get("tagname"), mapname);
			Object value = getValue(object, tagname, content);
			if (value != null) {
				attributes.put(mapname, value);
				if (ObjectTransformer.getBoolean(entry.get("optimized"), false)) {
					optimized.add(mapname);
				}
			}
		}
		Folder mother = object instanceof Folder ? ((Folder) object).getMother() : object instanceof Page ? ((Page) object).getFolder()
				: object instanceof File ? ((File) object).getFolder() : null;
		if (ds.permissionInformation) {
			Folder folder = object instanceof Folder ? (Folder) object : mother;
			if (folder != null) {
				int folderId = folder.getId();
				List<Integer> groups = DBUtils.select("SELECT usergroup_id FROM perm WHERE o_type = ? AND o_id = ? AND perm LIKE '1%' ORDER BY usergroup_id",
						ps -> {
							ps.setInt(1, Folder.TYPE_FOLDER);
							ps.setInt(2, folderId);
						}, DBUtils.IDLIST);
				for (String name : object instanceof Folder ? ContentMap.FOLDER_PERMISSION_ATTRIBUTES : ContentMap.PAGE_PERMISSION_ATTRIBUTES) {
					try {
						ds.datasource.defineAttributeType(name, com.elbedor.lib.content.DatatypeHelper.ATTR_TYPE_INTEGER, true, 0);
					} catch (DatasourceException e) {
						throw new NodeException("Could not define attribute " + name + " in content repository " + crId, e);
					}
					attributes.put(name, groups);
				}
			}
		}
		try {
			synchronized (ds) {
				ds.datasource.setChannel(ds.multichannelling ? node.getId() : 0);
				ds.datasource.writeObject(objType, object.getId(),
						object instanceof LocalizableNodeObject ? ObjectTransformer.getInt(((LocalizableNodeObject<?>) object).getChannelSetId(), 0) : 0,
						mother != null ? Folder.TYPE_FOLDER + "." + mother.getId() : null, attributes, optimized);
			}
		} catch (DatasourceException e) {
			renderResult.error(CnMapPublisher.class, "Could not publish " + object + " into content repository " + crId, e);
			throw new NodeException("Could not publish " + object + " into content repository " + crId, e);
		}
	}

	/**
	 * Get the datasource writing into a content map (objects are written without channel)
	 * @param contentMap content map
	 * @return datasource
	 */
	protected WritableDatasourceHolder getDatasource(ContentMap contentMap) {
		return contentMaps.computeIfAbsent(contentMap.getId(), id -> new WritableDatasourceHolder(id,
				new com.elbedor.lib.datasource.mccr.WritableMCCRDatasource(id, new com.elbedor.lib.datasource.SimpleHandlePool(contentMap.getSQLHandle()),
						new HashMap<>()), false, false));
	}

	/**
	 * Remove an object of a node from the node's content repository
	 * @param node node
	 * @param objType object type
	 * @param objId object id
	 * @throws NodeException
	 */
	public void removeObject(Node node, int objType, int objId) throws NodeException {
		Integer crId = getContentRepositoryId(node);
		if (crId == null) {
			return;
		}
		WritableDatasourceHolder ds = getDatasource(crId);
		try {
			synchronized (ds) {
				ds.datasource.setChannel(ds.multichannelling ? node.getId() : 0);
				ds.datasource.removeObject((objType == ImageFile.TYPE_IMAGE ? File.TYPE_FILE : objType) + "." + objId);
			}
		} catch (DatasourceException e) {
			throw new NodeException("Could not remove " + objType + "." + objId + " from content repository " + crId, e);
		}
	}

	/**
	 * Remove the handled entries from the publish queue (errors are added to the render result)
	 */
	public void commit() {
		try {
			for (int[] entry : handled) {
				PublishQueue.removeEntries(entry[0], entry[1], entry[2]);
			}
			handled.clear();
			if (workPhase != null) {
				workPhase.done();
			}
		} catch (NodeException e) {
			logger.error("Could not remove the published objects from the publish queue", e);
			renderResult.error(CnMapPublisher.class, "Could not remove the published objects from the publish queue", e);
		}
	}

	/**
	 * Store the time of the last update of the content repositories (nodesetup "lastmapupdate")
	 */
	public void setLastMapUpdate() {
		try {
			DBUtils.executeUpdate("REPLACE INTO nodesetup (name, intvalue) VALUES (?, ?)", "lastmapupdate",
					TransactionManager.getCurrentTransaction().getUnixTimestamp());
		} catch (NodeException e) {
			logger.error("Could not store the time of the last content repository update", e);
			renderResult.error(CnMapPublisher.class, "Could not store the time of the last content repository update", e);
		}
	}

	/**
	 * Get the nodes that publish into a content repository
	 * @param t transaction
	 * @param nodeIds node ids (null for all)
	 * @return nodes
	 * @throws NodeException
	 */
	protected List<Node> getPublishingNodes(Transaction t, Collection<Integer> nodeIds) throws NodeException {
		List<Integer> ids = DBUtils.select("SELECT id FROM node WHERE publish_contentmap = 1 AND disable_publish = 0 ORDER BY id", DBUtils.IDLIST);
		if (nodeIds != null) {
			ids.retainAll(nodeIds);
		}
		return t.getObjects(Node.class, ids);
	}

	/**
	 * Get the id of the content repository a node publishes into (of its master for channels)
	 * @param node node
	 * @return content repository id or null
	 * @throws NodeException
	 */
	protected Integer getContentRepositoryId(Node node) throws NodeException {
		if (node == null) {
			return null;
		}
		int nodeId = node.getId();
		Integer crId = DBUtils.select("SELECT contentrepository_id, master_id FROM node WHERE id = ? AND publish_contentmap = 1", ps -> ps.setInt(1, nodeId),
				rs -> rs.next() ? (rs.getInt(1) > 0 ? Integer.valueOf(rs.getInt(1)) : Integer.valueOf(-rs.getInt(2))) : null);
		if (crId != null && crId < 0) {
			// a channel publishes into the content repository of its master
			return getContentRepositoryId(TransactionManager.getCurrentTransaction().getObject(Node.class, -crId));
		}
		return crId == null || crId == 0 ? null : crId;
	}

	/**
	 * Get the node of an object
	 * @param object object
	 * @return node or null
	 * @throws NodeException
	 */
	protected Node getNode(NodeObject object) throws NodeException {
		if (object instanceof Folder) {
			return ((Folder) object).getNode();
		} else if (object instanceof File) {
			return ((File) object).getNode();
		} else if (object instanceof Page) {
			return ((Page) object).getFolder().getNode();
		}
		return null;
	}

	/**
	 * Get the datasource of a content repository
	 * @param crId content repository id
	 * @return datasource
	 * @throws NodeException if the content repository has no database
	 */
	protected WritableDatasourceHolder getDatasource(int crId) throws NodeException {
		WritableDatasourceHolder holder = datasources.get(crId);
		if (holder == null) {
			Map<String, String> handle = DBUtils.select(
					"SELECT url, username, password, multichannelling, permission_information FROM contentrepository WHERE id = ?",
					ps -> ps.setInt(1, crId), rs -> {
						if (!rs.next()) {
							return null;
						}
						Map<String, String> settings = new HashMap<>();
						settings.put("type", "jdbc");
						settings.put("url", rs.getString("url"));
						settings.put("driverClass", "com.mysql.cj.jdbc.Driver");
						settings.put("username", rs.getString("username"));
						settings.put("passwd", rs.getString("password"));
						settings.put("multichannelling", Boolean.toString(rs.getInt("multichannelling") != 0));
						settings.put("permission_information", Boolean.toString(rs.getInt("permission_information") != 0));
						return settings;
					});
			if (handle == null || handle.get("url") == null) {
				throw new NodeException("Content repository " + crId + " has no database");
			}
			boolean multichannelling = Boolean.parseBoolean(handle.remove("multichannelling"));
			boolean permissionInformation = Boolean.parseBoolean(handle.remove("permission_information"));
			holder = new WritableDatasourceHolder(Integer.toString(crId),
					(com.elbedor.lib.datasource.mccr.WritableMCCRDatasource) PortalConnectorFactory.createMultichannellingDatasource(handle, new HashMap<>(handle)),
					multichannelling, permissionInformation);
			datasources.put(crId, holder);
		}
		return holder;
	}

	/**
	 * Get the tagmap entries of a content repository
	 * @param crId content repository id
	 * @return entries (columns of tagmap)
	 * @throws NodeException
	 */
	protected List<Map<String, Object>> getTagmap(int crId) throws NodeException {
		return DBUtils.select("SELECT * FROM tagmap WHERE contentrepository_id = ? ORDER BY id", ps -> ps.setInt(1, crId), rs -> {
			List<Map<String, Object>> entries = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> entry = new HashMap<>();
				for (String column : new String[] { "tagname", "mapname", "object", "attributetype", "multivalue", "optimized" }) {
					entry.put(column, rs.getObject(column));
				}
				entries.add(entry);
			}
			return entries;
		});
	}

	/**
	 * Get the value of a tagname for an object: "content" is the rendered content of pages, "binarycontent" the data
	 * of files; other tagnames are property paths (an object type prefix like "page." is left out)
	 * @param object object
	 * @param tagname tagname
	 * @param content rendered content (may be null)
	 * @return value (objects as contentid links) or null
	 * @throws NodeException
	 */
	protected Object getValue(NodeObject object, String tagname, String content) throws NodeException {
		if ("content".equals(tagname)) {
			return content;
		}
		if ("binarycontent".equals(tagname) && object instanceof File) {
			try (InputStream in = ((File) object).getFileStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				if (in == null) {
					return null;
				}
				in.transferTo(out);
				return out.toByteArray();
			} catch (IOException e) {
				throw new NodeException("Could not read the data of " + object, e);
			}
		}
		String[] path = tagname.split("\\.");
		int start = path.length > 1 && Arrays.asList("page", "folder", "file", "image", "node", "object").contains(path[0]) ? 1 : 0;
		Object value = object;
		for (int i = start; i < path.length && value != null; i++) {
			value = value instanceof Resolvable ? ((Resolvable) value).get(path[i]) : null;
		}
		if (value instanceof NodeObject) {
			NodeObject linked = (NodeObject) value;
			return PublishQueue.getObjType(linked.getClass()) + "." + linked.getId();
		}
		return value;
	}

	/**
	 * Datasource of a content repository with its multichannelling flag
	 */
	protected static class WritableDatasourceHolder {

		/**
		 * Name of the content repository (id or content map id)
		 */
		protected String name;

		/**
		 * Datasource
		 */
		protected com.elbedor.lib.datasource.mccr.WritableMCCRDatasource datasource;

		/**
		 * True for multichannelling content repositories
		 */
		protected boolean multichannelling;

		/**
		 * True for content repositories holding permission information
		 */
		protected boolean permissionInformation;

		/**
		 * Create an instance
		 * @param name name of the content repository
		 * @param datasource datasource
		 * @param multichannelling multichannelling flag
		 * @param permissionInformation permission information flag
		 */
		protected WritableDatasourceHolder(String name, com.elbedor.lib.datasource.mccr.WritableMCCRDatasource datasource, boolean multichannelling,
				boolean permissionInformation) {
			this.name = name;
			this.datasource = datasource;
			this.multichannelling = multichannelling;
			this.permissionInformation = permissionInformation;
		}
	}

	/**
	 * Task to publish objects of a node into a content map
	 */
	public static class PublishObjectTask {

		/**
		 * Content map
		 */
		protected ContentMap contentMap;

		/**
		 * Node (null for the node of each object)
		 */
		protected Node node;

		/**
		 * Objects
		 */
		protected List objects;

		/**
		 * Timestamp of the objects (-1 for now)
		 */
		protected int timestamp;

		/**
		 * Create a task
		 * @param contentMap content map
		 * @param node node (null for the node of each object)
		 * @param objects objects
		 * @param timestamp timestamp (-1 for now)
		 */
		public PublishObjectTask(ContentMap contentMap, Node node, List objects, int timestamp) {
			this.contentMap = contentMap;
			this.node = node;
			this.objects = objects;
			this.timestamp = timestamp;
		}

		/**
		 * Get the content map
		 * @return content map
		 */
		public ContentMap getContentMap() {
			return contentMap;
		}

		/**
		 * Get the node
		 * @return node
		 */
		public Node getNode() {
			return node;
		}

		/**
		 * Get the objects
		 * @return objects
		 */
		public List getObjects() {
			return objects;
		}

		/**
		 * Get the timestamp
		 * @return timestamp
		 */
		public int getTimestamp() {
			return timestamp;
		}
	}
}
