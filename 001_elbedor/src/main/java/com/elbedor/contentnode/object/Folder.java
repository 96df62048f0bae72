package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A folder of a node.
 */
public class Folder extends AbstractContentObject {

	/**
	 * T_TYPE of folders
	 */
	public final static int TYPE_FOLDER = 10002;

	/**
	 * T_TYPE of folders as Integer
	 */
	public final static Integer TYPE_FOLDER_INTEGER = TYPE_FOLDER;

	private String name;

	private int motherId;

	private int nodeId;

	private String pubDir;

	/**
	 * Create the folder from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Folder(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		motherId = rs.getInt("mother");
		nodeId = rs.getInt("node_id");
		pubDir = rs.getString("pub_dir");
	}

	@Override
	protected String getTableName() {
		return "folder";
	}

	public String getName() {
		return name;
	}

	public String getPublishDir() {
		return pubDir;
	}

	/**
	 * Get the mother folder
	 * @return mother folder or null for a root folder
	 * @throws NodeException
	 */
	public Folder getMother() throws NodeException {
		return motherId > 0 ? t().getObject(Folder.class, motherId) : null;
	}

	/**
	 * Get the node of the folder
	 * @return node
	 * @throws NodeException
	 */
	public Node getNode() throws NodeException {
		return t().getObject(Node.class, nodeId);
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "name":
				return name;
			case "pub_dir":
				return pubDir;
			case "mother":
				return getMother();
			case "node":
				return getNode();
			default:
				return super.getProperty(key);
			}
		} catch (NodeException e) {
			return null;
		}
	}
}
