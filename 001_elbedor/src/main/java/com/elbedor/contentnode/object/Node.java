package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A node (website) of the content server with its root folder.
 */
public class Node extends AbstractContentObject {

	/**
	 * T_TYPE of nodes
	 */
	public final static int TYPE_NODE = 10001;

	/**
	 * T_TYPE of nodes as Integer
	 */
	public final static Integer TYPE_NODE_INTEGER = TYPE_NODE;

	private int folderId;

	private String host;

	private String pubDir;

	/**
	 * Create the node from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Node(ResultSet rs) throws SQLException {
		super(rs);
		folderId = rs.getInt("folder_id");
		host = rs.getString("host");
		pubDir = rs.getString("pub_dir");
		masterId = rs.getInt("master_id");
	}

	private int masterId;

	/**
	 * Check whether the node is a channel of a master node
	 * @return true for a channel
	 */
	public boolean isChannel() {
		return masterId > 0;
	}

	/**
	 * Get the master node of a channel
	 * @return master node, the node itself if it is no channel
	 * @throws NodeException
	 */
	public Node getMaster() throws NodeException {
		return masterId > 0 ? t().getObject(Node.class, masterId) : this;
	}

	@Override
	protected String getTableName() {
		return "node";
	}

	/**
	 * Get the root folder
	 * @return root folder
	 * @throws NodeException
	 */
	public Folder getFolder() throws NodeException {
		return t().getObject(Folder.class, folderId);
	}

	public String getHost() {
		return host;
	}

	public String getPubDir() {
		return pubDir;
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "host":
				return host;
			case "pub_dir":
				return pubDir;
			case "folder":
				return getFolder();
			default:
				return super.getProperty(key);
			}
		} catch (NodeException e) {
			return null;
		}
	}
}
