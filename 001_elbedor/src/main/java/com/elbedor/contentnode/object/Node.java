package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
	 * Create a new node, that is not stored yet
	 */
	public Node() {
	}

	/**
	 * Set the content repository the node publishes into
	 * @param contentrepositoryId content repository id
	 */
	public void setContentrepositoryId(Integer contentrepositoryId) {
		setField("contentrepository_id", contentrepositoryId);
	}

	/**
	 * Set whether publishing the node is disabled
	 * @param disabled true to disable publishing
	 */
	public void setPublishDisabled(boolean disabled) {
		setField("disable_publish", disabled ? 1 : 0);
	}

	/**
	 * Root folder set by {@link #setFolder(Folder)}, saved with the node
	 */
	private Folder newFolder;

	/**
	 * Set the root folder
	 * @param folder root folder
	 */
	public void setFolder(Folder folder) {
		newFolder = folder;
		if (folder.getId() != null) {
			folderId = folder.getId();
			setField("folder_id", folderId);
		}
	}

	/**
	 * Constructs assigned to the node as last returned by {@link #getConstructs()}
	 */
	private List<Construct> constructs;

	/**
	 * Get the constructs assigned to the node; constructs added to the list are assigned by {@link #save()}
	 * @return constructs
	 * @throws NodeException
	 */
	public List<Construct> getConstructs() throws NodeException {
		constructs = isEmptyId(id) ? new ArrayList<Construct>()
				: loadObjects(Construct.class, "SELECT construct_id AS id FROM construct_node WHERE node_id = ? ORDER BY construct_id", id);
		return constructs;
	}

	/**
	 * Languages of the node as last returned by {@link #getLanguages()}
	 */
	private List<ContentLanguage> languages;

	/**
	 * Get the languages of the node in their order; languages added to the list are assigned by {@link #save()}
	 * @return languages
	 * @throws NodeException
	 */
	public List<ContentLanguage> getLanguages() throws NodeException {
		languages = isEmptyId(id) ? new ArrayList<ContentLanguage>()
				: loadObjects(ContentLanguage.class, "SELECT contentgroup_id AS id FROM node_contentgroup WHERE node_id = ? ORDER BY sortorder", id);
		return languages;
	}

	/**
	 * Save the node with its root folder, constructs and languages
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = false;

		if (newFolder != null) {
			modified = newFolder.save();
			setFolder(newFolder);
			newFolder = null;
		}
		modified |= super.save();
		// a new root folder is stored before its node: it goes into the node now
		DBUtils.executeUpdate("UPDATE folder SET node_id = ? WHERE id = ? AND node_id = 0", id, folderId);
		if (constructs != null) {
			for (Construct construct : constructs) {
				modified |= DBUtils.executeUpdate("INSERT IGNORE INTO construct_node (construct_id, node_id) VALUES (?, ?)", construct.getId(), id) > 0;
			}
		}
		if (languages != null) {
			for (int i = 0; i < languages.size(); i++) {
				modified |= DBUtils.executeUpdate("INSERT IGNORE INTO node_contentgroup (node_id, contentgroup_id, sortorder) VALUES (?, ?, ?)", id,
						languages.get(i).getId(), i + 1) > 0;
			}
		}
		return modified;
	}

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
