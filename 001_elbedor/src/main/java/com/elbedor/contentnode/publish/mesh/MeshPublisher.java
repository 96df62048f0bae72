package com.elbedor.contentnode.publish.mesh;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.publish.PublishQueue.Action;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Publisher into a mesh content repository (a mesh server at the URL of the content repository): every node is a
 * project (named after its root folder), every object a mesh node whose uuid is made from the object's global id.
 */
public class MeshPublisher implements AutoCloseable {

	/**
	 * Content repository
	 */
	protected ContentRepository cr;

	/**
	 * Base URL of the mesh server
	 */
	protected String url;

	/**
	 * HTTP client
	 */
	protected HttpClient client;

	/**
	 * Create a publisher for the content repository
	 * @param cr content repository
	 * @throws NodeException if the content repository has no URL
	 */
	public MeshPublisher(ContentRepository cr) throws NodeException {
		this.cr = cr;
		int crId = cr.getId();
		Map<String, String> settings = DBUtils.select("SELECT url, username, password FROM contentrepository WHERE id = ?", ps -> ps.setInt(1, crId),
				rs -> rs.next() ? Map.of("url", String.valueOf(rs.getString("url")), "username", String.valueOf(rs.getString("username")), "password",
						String.valueOf(rs.getString("password"))) : null);
		if (settings == null || "null".equals(settings.get("url"))) {
			throw new NodeException("Mesh content repository " + crId + " has no URL");
		}
		url = settings.get("url").replaceAll("/+$", "");
		client = new HttpClient();
		if (!"null".equals(settings.get("username"))) {
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(settings.get("username"), settings.get("password")));
		}
	}

	/**
	 * Get the name of the mesh project of a node: the name of its root folder, with all characters but letters,
	 * digits, '-' and '_' replaced by '_'
	 * @param node node
	 * @return project name
	 * @throws NodeException
	 */
	public static String getMeshProjectName(Node node) throws NodeException {
		return node.getFolder().getName().replaceAll("[^A-Za-z0-9_\\-]", "_");
	}

	/**
	 * Get the mesh uuid of an object: its global id if that is a uuid, else a uuid made from the global id (without
	 * dashes, as mesh writes them)
	 * @param object object
	 * @return mesh uuid
	 */
	public static String getMeshUuid(NodeObject object) {
		String globalId = String.valueOf(object.getGlobalId());
		UUID uuid;
		try {
			uuid = UUID.fromString(globalId);
		} catch (IllegalArgumentException e) {
			uuid = UUID.nameUUIDFromBytes(globalId.getBytes(StandardCharsets.UTF_8));
		}
		return uuid.toString().replace("-", "");
	}

	/**
	 * Check that every object published into the content repository exists on the mesh server
	 * @param repair true to dirt the missing objects in the publish queue, so that the next publish run writes them
	 * @param result receives a line per missing object
	 * @return true if nothing is missing
	 * @throws NodeException if the mesh server cannot be asked
	 */
	public boolean checkDataConsistency(boolean repair, StringBuilder result) throws NodeException {
		boolean clean = true;
		for (Node node : cr.getNodes()) {
			String project = getMeshProjectName(node);
			for (NodeObject object : getPublishedObjects(node)) {
				String uuid = getMeshUuid(object);
				if (!exists(project, uuid)) {
					clean = false;
					result.append(object).append(" (").append(uuid).append(") is missing in project ").append(project).append('\n');
					if (repair) {
						PublishQueue.dirtObject(object, Action.DEPENDENCY, node.getId());
					}
				}
			}
		}
		return clean;
	}

	/**
	 * Get the objects of a node that are published: its folders, files, online pages and online forms
	 * @param node node
	 * @return objects
	 * @throws NodeException
	 */
	protected List<NodeObject> getPublishedObjects(Node node) throws NodeException {
		List<NodeObject> objects = new ArrayList<>();
		int nodeId = node.getId();
		objects.addAll(load(com.elbedor.contentnode.object.Folder.class, "SELECT id FROM folder WHERE node_id = ?", nodeId));
		objects.addAll(load(com.elbedor.contentnode.object.File.class,
				"SELECT c.id FROM contentfile c JOIN folder f ON c.folder_id = f.id WHERE f.node_id = ?", nodeId));
		objects.addAll(load(com.elbedor.contentnode.object.Page.class,
				"SELECT p.id FROM page p JOIN folder f ON p.folder_id = f.id WHERE f.node_id = ? AND p.online = 1 AND p.deleted = 0", nodeId));
		return objects;
	}

	/**
	 * Load objects selected by a query with the node id as parameter
	 * @param clazz class
	 * @param sql query
	 * @param nodeId node id
	 * @param <T> type
	 * @return objects
	 * @throws NodeException
	 */
	protected <T extends NodeObject> List<T> load(Class<T> clazz, String sql, int nodeId) throws NodeException {
		List<Integer> ids = DBUtils.select(sql, ps -> ps.setInt(1, nodeId), DBUtils.IDLIST);
		return com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction().getObjects(clazz, ids);
	}

	/**
	 * Ask the mesh server whether a node exists in a project
	 * @param project project
	 * @param uuid uuid
	 * @return true if it exists
	 * @throws NodeException if the server cannot be asked or answers with an error
	 */
	protected boolean exists(String project, String uuid) throws NodeException {
		GetMethod get = new GetMethod(url + "/api/v2/" + project + "/nodes/" + uuid);
		try {
			int status = client.executeMethod(get);
			if (status == 404) {
				return false;
			}
			if (status / 100 != 2) {
				throw new NodeException("Mesh server " + url + " answered " + status + " for node " + uuid + " of project " + project);
			}
			return true;
		} catch (IOException e) {
			throw new NodeException("Mesh server " + url + " cannot be reached", e);
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Release the connections to the mesh server
	 */
	@Override
	public void close() {
		if (client != null) {
			client.getHttpConnectionManager().closeIdleConnections(0);
		}
	}
}
