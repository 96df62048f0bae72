package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.rest.model.PageLanguageCode;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.datasource.SimpleHandlePool;
import com.elbedor.lib.datasource.mccr.WritableMCCRDatasource;
import com.elbedor.lib.etc.ContentMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node (website) of the content server with its root folder.
 */
public class Node extends AbstractContentObject implements StageableNodeObject {

	/**
	 * T_TYPE of nodes
	 */
	public final static int TYPE_NODE = 10001;

	/**
	 * T_TYPE of nodes as Integer
	 */
	public final static Integer TYPE_NODE_INTEGER = TYPE_NODE;

	/**
	 * T_TYPE of channels (for permissions on the root folder of a channel)
	 */
	public final static int TYPE_CHANNEL = 10003;

	/**
	 * T_TYPE of channels as Integer
	 */
	public final static Integer TYPE_CHANNEL_INTEGER = TYPE_CHANNEL;

	/**
	 * Ways to render URLs to pages and files (stored as number)
	 */
	public static enum UrlRenderWay {
		/**
		 * Links through the portal
		 */
		PORTAL(1),

		/**
		 * Static links in publish mode, dynamic ones in the other modes
		 */
		STATIC_DYNAMIC(2),

		/**
		 * Static links with the host name
		 */
		STATIC_WITH_DOMAIN(3),

		/**
		 * Static links without the host name
		 */
		STATIC_WITHOUT_DOMAIN(4);

		/**
		 * Stored value
		 */
		private int value;

		/**
		 * Create an instance
		 * @param value stored value
		 */
		UrlRenderWay(int value) {
			this.value = value;
		}

		/**
		 * Get the stored value
		 * @return value
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Get the way with the stored value
		 * @param value stored value
		 * @return way or null when the value names none
		 */
		public static UrlRenderWay fromValue(int value) {
			for (UrlRenderWay way : values()) {
				if (way.value == value) {
					return way;
				}
			}
			return null;
		}
	}

	private int folderId;

	/**
	 * Create the node from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Node(ResultSet rs) throws SQLException {
		super(rs);
		folderId = rs.getInt("folder_id");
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
		// a new root folder is stored before its node (an imported one with the node id of its source): it goes into the node now
		DBUtils.executeUpdate("UPDATE folder SET node_id = ? WHERE id = ?", id, folderId);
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
		return ObjectTransformer.getString(getField("host"), null);
	}

	public String getPubDir() {
		return ObjectTransformer.getString(getField("pub_dir"), null);
	}

	@Override
	public Object getProperty(String key) {
		try {
			switch (key) {
			case "host":
				return getHost();
			case "pub_dir":
				return getPubDir();
			case "folder":
				return getFolder();
			default:
				return super.getProperty(key);
			}
		} catch (NodeException e) {
			return null;
		}
	}

	/**
	 * Set the host name
	 * @param hostname host name
	 */
	public void setHostname(String hostname) {
		setField("host", hostname);
	}

	/**
	 * Get the host name
	 * @return host name
	 */
	public String getHostname() {
		return getHost();
	}

	/**
	 * Set the publish directory of pages
	 * @param publishDir publish directory
	 */
	public void setPublishDir(String publishDir) {
		setField("pub_dir", publishDir);
	}

	/**
	 * Get the publish directory of pages
	 * @return publish directory
	 */
	public String getPublishDir() {
		return getPubDir();
	}

	/**
	 * Set the publish directory of files
	 * @param binaryPublishDir publish directory of files
	 */
	public void setBinaryPublishDir(String binaryPublishDir) {
		setField("pub_dir_bin", binaryPublishDir);
	}

	/**
	 * Get the publish directory of files
	 * @return publish directory of files
	 */
	public String getBinaryPublishDir() {
		return ObjectTransformer.getString(getField("pub_dir_bin"), null);
	}

	/**
	 * Set whether the node is published into the file system
	 * @param publishFilesystem true to publish into the file system
	 */
	public void setPublishFilesystem(boolean publishFilesystem) {
		setField("publish_fs", publishFilesystem);
	}

	/**
	 * Check whether the node is published into the file system
	 * @return true when published into the file system
	 */
	public boolean doPublishFilesystem() {
		return ObjectTransformer.getBoolean(getField("publish_fs"), false);
	}

	/**
	 * Set whether the node is published into its content repository
	 * @param publishContentmap true to publish into the content repository
	 */
	public void setPublishContentmap(boolean publishContentmap) {
		setField("publish_contentmap", publishContentmap);
	}

	/**
	 * Check whether the node is published into its content repository
	 * @return true when published into the content repository
	 */
	public boolean doPublishContentmap() {
		return ObjectTransformer.getBoolean(getField("publish_contentmap"), false);
	}

	/**
	 * Set whether the publish paths are made of the publish directory segments of the folders
	 * @param pubDirSegment true for publish directory segments
	 */
	public void setPubDirSegment(boolean pubDirSegment) {
		setField("pub_dir_segment", pubDirSegment);
	}

	/**
	 * Check whether the publish paths are made of the publish directory segments of the folders
	 * @return true for publish directory segments
	 */
	public boolean isPubDirSegment() {
		return ObjectTransformer.getBoolean(getField("pub_dir_segment"), false);
	}

	/**
	 * Set whether the node is published in UTF-8
	 * @param utf8 true for UTF-8
	 */
	public void setUtf8(boolean utf8) {
		setField("utf8", utf8);
	}

	/**
	 * Check whether the node is published in UTF-8
	 * @return true for UTF-8
	 */
	public boolean isUtf8() {
		return ObjectTransformer.getBoolean(getField("utf8"), true);
	}

	/**
	 * Set whether the node is served via https
	 * @param https true for https
	 */
	public void setHttps(boolean https) {
		setField("https", https);
	}

	/**
	 * Check whether the node is served via https
	 * @return true for https
	 */
	public boolean isHttps() {
		return ObjectTransformer.getBoolean(getField("https"), false);
	}

	/**
	 * Set whether the extension is omitted from the file names of pages
	 * @param omitPageExtension true to omit the extension
	 */
	public void setOmitPageExtension(boolean omitPageExtension) {
		setField("omit_page_extension", omitPageExtension);
	}

	/**
	 * Check whether the extension is omitted from the file names of pages
	 * @return true when omitted
	 */
	public boolean isOmitPageExtension() {
		return ObjectTransformer.getBoolean(getField("omit_page_extension"), false);
	}

	/**
	 * Set the way URLs to pages are rendered
	 * @param urlRenderWay value of a {@link UrlRenderWay}
	 */
	public void setUrlRenderWayPages(int urlRenderWay) {
		setField("urlrenderway_pages", urlRenderWay);
	}

	/**
	 * Get the way URLs to pages are rendered
	 * @return value of a {@link UrlRenderWay}, 0 if not set
	 */
	public int getUrlRenderWayPages() {
		return ObjectTransformer.getInt(getField("urlrenderway_pages"), 0);
	}

	/**
	 * Set the way URLs to files are rendered
	 * @param urlRenderWay value of a {@link UrlRenderWay}
	 */
	public void setUrlRenderWayFiles(int urlRenderWay) {
		setField("urlrenderway_files", urlRenderWay);
	}

	/**
	 * Get the way URLs to files are rendered
	 * @return value of a {@link UrlRenderWay}, 0 if not set
	 */
	public int getUrlRenderWayFiles() {
		return ObjectTransformer.getInt(getField("urlrenderway_files"), 0);
	}

	/**
	 * Set the preview URL of the mesh content repository
	 * @param meshPreviewUrl URL
	 */
	public void setMeshPreviewUrl(String meshPreviewUrl) {
		setField("mesh_preview_url", meshPreviewUrl);
	}

	/**
	 * Get the preview URL of the mesh content repository
	 * @return URL
	 */
	public String getMeshPreviewUrl() {
		return ObjectTransformer.getString(getField("mesh_preview_url"), null);
	}

	/**
	 * Set whether the preview URL may be insecure (not https)
	 * @param insecurePreviewUrl true to allow insecure preview URLs
	 */
	public void setInsecurePreviewUrl(boolean insecurePreviewUrl) {
		setField("insecure_preview_url", insecurePreviewUrl);
	}

	/**
	 * Check whether the preview URL may be insecure
	 * @return true when allowed
	 */
	public boolean isInsecurePreviewUrl() {
		return ObjectTransformer.getBoolean(getField("insecure_preview_url"), false);
	}

	/**
	 * Get the id of the content repository the node publishes into
	 * @return content repository id, 0 for none
	 */
	public Integer getContentrepositoryId() {
		return ObjectTransformer.getInteger(getField("contentrepository_id"), 0);
	}

	/**
	 * Get the content repository the node publishes into
	 * @return content repository or null
	 * @throws NodeException
	 */
	public ContentRepository getContentRepository() throws NodeException {
		int crId = getContentrepositoryId();

		return crId > 0 ? t().getObject(ContentRepository.class, crId) : null;
	}

	/**
	 * Content maps of the content repositories by their id and connection settings
	 */
	private static Map<String, ContentMap> contentMaps = new ConcurrentHashMap<String, ContentMap>();

	/**
	 * Get the content map of the content repository the node publishes into (connected with the url, username and password
	 * of the content repository; its id is the id of the content repository)
	 * @return content map or null if the node has no content repository
	 * @throws NodeException
	 */
	public ContentMap getContentMap() throws NodeException {
		ContentRepository cr = getContentRepository();

		if (cr == null) {
			return null;
		}
		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("url", ObjectTransformer.getString(cr.getField("url"), null));
		parameters.put("username", ObjectTransformer.getString(cr.getField("username"), null));
		parameters.put("passwd", ObjectTransformer.getString(cr.getField("password"), null));
		String name = Integer.toString(cr.getId());
		boolean multichannelling = cr.isMultichannelling();

		return contentMaps.computeIfAbsent(name + multichannelling + parameters, key -> {
			SQLHandle handle = new SQLHandle(name);

			handle.init(parameters);
			if (multichannelling) {
				return new ContentMap(name, new WritableMCCRDatasource(name, new SimpleHandlePool(handle), parameters), true, handle, true);
			}
			return new ContentMap(name, new CNWriteableDatasource(name, new SimpleHandlePool(handle), parameters), true, handle, true);
		});
	}

	/**
	 * Set the default folder for uploaded files
	 * @param folder folder or null for none
	 */
	public void setDefaultFileFolder(Folder folder) {
		setDefaultFileFolderId(folder != null ? folder.getId() : null);
	}

	/**
	 * Set the id of the default folder for uploaded files
	 * @param folderId folder id, null or 0 for none
	 */
	public void setDefaultFileFolderId(Integer folderId) {
		setField("default_file_folder_id", ObjectTransformer.getInt(folderId, 0));
	}

	/**
	 * Get the id of the default folder for uploaded files
	 * @return folder id or null
	 */
	public Integer getDefaultFileFolderId() {
		int folderId = ObjectTransformer.getInt(getField("default_file_folder_id"), 0);

		return folderId > 0 ? folderId : null;
	}

	/**
	 * Get the default folder for uploaded files
	 * @return folder or null
	 * @throws NodeException
	 */
	public Folder getDefaultFileFolder() throws NodeException {
		Integer folderId = getDefaultFileFolderId();

		return folderId != null ? t().getObject(Folder.class, folderId) : null;
	}

	/**
	 * Set the default folder for uploaded images
	 * @param folder folder or null for none
	 */
	public void setDefaultImageFolder(Folder folder) {
		setDefaultImageFolderId(folder != null ? folder.getId() : null);
	}

	/**
	 * Set the id of the default folder for uploaded images
	 * @param folderId folder id, null or 0 for none
	 */
	public void setDefaultImageFolderId(Integer folderId) {
		setField("default_image_folder_id", ObjectTransformer.getInt(folderId, 0));
	}

	/**
	 * Get the id of the default folder for uploaded images
	 * @return folder id or null
	 */
	public Integer getDefaultImageFolderId() {
		int folderId = ObjectTransformer.getInt(getField("default_image_folder_id"), 0);

		return folderId > 0 ? folderId : null;
	}

	/**
	 * Get the default folder for uploaded images
	 * @return folder or null
	 * @throws NodeException
	 */
	public Folder getDefaultImageFolder() throws NodeException {
		Integer folderId = getDefaultImageFolderId();

		return folderId != null ? t().getObject(Folder.class, folderId) : null;
	}

	/**
	 * Set where the language code of pages is put into their publish path
	 * @param pageLanguageCode where the language code goes
	 */
	public void setPageLanguageCode(PageLanguageCode pageLanguageCode) {
		setField("page_language_code", pageLanguageCode != null ? pageLanguageCode.name() : null);
	}

	/**
	 * Get where the language code of pages is put into their publish path
	 * @return where the language code goes ({@link PageLanguageCode#NONE} if not set)
	 */
	public PageLanguageCode getPageLanguageCode() {
		String code = ObjectTransformer.getString(getField("page_language_code"), null);

		return code != null ? PageLanguageCode.valueOf(code) : PageLanguageCode.NONE;
	}

	/**
	 * Check whether publishing the node is disabled
	 * @return true if disabled
	 */
	public boolean isPublishDisabled() {
		return ObjectTransformer.getBoolean(getField("disable_publish"), false);
	}

	/**
	 * Set whether files are published into the file system
	 * @param publishFiles true to publish files
	 */
	public void setPublishFilesystemFiles(boolean publishFiles) {
		setField("publish_fs_files", publishFiles);
	}

	/**
	 * Check whether files are published into the file system
	 * @return true when published
	 */
	public boolean doPublishFilesystemFiles() {
		return ObjectTransformer.getBoolean(getField("publish_fs_files"), true);
	}

	/**
	 * Set whether pages are published into the file system
	 * @param publishPages true to publish pages
	 */
	public void setPublishFilesystemPages(boolean publishPages) {
		setField("publish_fs_pages", publishPages);
	}

	/**
	 * Check whether pages are published into the file system
	 * @return true when published
	 */
	public boolean doPublishFilesystemPages() {
		return ObjectTransformer.getBoolean(getField("publish_fs_pages"), true);
	}

	/**
	 * Set whether folders are published into the content repository
	 * @param publishFolders true to publish folders
	 */
	public void setPublishContentMapFolders(boolean publishFolders) {
		setField("publish_contentmap_folders", publishFolders);
	}

	/**
	 * Check whether folders are published into the content repository
	 * @return true when published
	 */
	public boolean doPublishContentMapFolders() {
		return ObjectTransformer.getBoolean(getField("publish_contentmap_folders"), true);
	}

	/**
	 * Set whether pages are published into the content repository
	 * @param publishPages true to publish pages
	 */
	public void setPublishContentMapPages(boolean publishPages) {
		setField("publish_contentmap_pages", publishPages);
	}

	/**
	 * Check whether pages are published into the content repository
	 * @return true when published
	 */
	public boolean doPublishContentMapPages() {
		return ObjectTransformer.getBoolean(getField("publish_contentmap_pages"), true);
	}

	/**
	 * Set whether files are published into the content repository
	 * @param publishFiles true to publish files
	 */
	public void setPublishContentMapFiles(boolean publishFiles) {
		setField("publish_contentmap_files", publishFiles);
	}

	/**
	 * Check whether files are published into the content repository
	 * @return true when published
	 */
	public boolean doPublishContentMapFiles() {
		return ObjectTransformer.getBoolean(getField("publish_contentmap_files"), true);
	}

	/**
	 * Assign the construct to the node (at once)
	 * @param construct construct
	 * @throws NodeException
	 */
	public void addConstruct(Construct construct) throws NodeException {
		DBUtils.executeUpdate("INSERT IGNORE INTO construct_node (construct_id, node_id) VALUES (?, ?)", construct.getId(), id);
	}

	/**
	 * Assign the object property definition to the node (at once)
	 * @param definition object property definition
	 * @throws NodeException
	 */
	public void addObjectTagDefinition(ObjectTagDefinition definition) throws NodeException {
		DBUtils.executeUpdate("INSERT IGNORE INTO objprop_node (objprop_id, node_id) VALUES (?, ?)", definition.getObjectPropId(), id);
	}

	/**
	 * Activate the feature for the node (table node_feature)
	 * @param feature feature
	 * @throws NodeException
	 */
	public void activateFeature(Feature feature) throws NodeException {
		DBUtils.executeUpdate("INSERT IGNORE INTO node_feature (node_id, feature) VALUES (?, ?)", id, feature.toString());
	}

	/**
	 * Deactivate the feature for the node
	 * @param feature feature
	 * @throws NodeException
	 */
	public void deactivateFeature(Feature feature) throws NodeException {
		DBUtils.executeUpdate("DELETE FROM node_feature WHERE node_id = ? AND feature = ?", id, feature.toString());
	}

	/**
	 * Get the features activated for the node
	 * @return features
	 * @throws NodeException
	 */
	public List<Feature> getFeatures() throws NodeException {
		List<Feature> features = new ArrayList<Feature>();

		for (String name : DBUtils.select("SELECT feature FROM node_feature WHERE node_id = ? ORDER BY feature", st -> st.setInt(1, id), rs -> {
			List<String> names = new ArrayList<String>();
			while (rs.next()) {
				names.add(rs.getString("feature"));
			}
			return names;
		})) {
			Feature feature = Feature.getByName(name);

			if (feature != null) {
				features.add(feature);
			}
		}
		return features;
	}

	/**
	 * Make the node a channel of the master node
	 * @param master master node, null to make the node a master node
	 */
	public void setMaster(Node master) {
		masterId = master != null ? master.getId() : 0;
		setField("master_id", masterId);
	}

	/**
	 * Get the master nodes of a channel: its master first, then the master's master and so on
	 * @return master nodes (empty for master nodes)
	 * @throws NodeException
	 */
	public List<Node> getMasterNodes() throws NodeException {
		List<Node> masters = new ArrayList<Node>();
		Node node = this;

		while (node.isChannel()) {
			node = t().getObject(Node.class, node.masterId);
			if (node == null || masters.contains(node)) {
				break;
			}
			masters.add(node);
		}
		return masters;
	}

	/**
	 * Check whether the node is a channel of the given node (directly or through other channels)
	 * @param master node
	 * @return true when the node is a channel of the given node
	 * @throws NodeException
	 */
	public boolean isChannelOf(Node master) throws NodeException {
		return getMasterNodes().contains(master);
	}

	/**
	 * Get the channels of the node, with their channels
	 * @return all channels
	 * @throws NodeException
	 */
	public List<Node> getAllChannels() throws NodeException {
		List<Node> channels = new ArrayList<Node>();

		for (Node channel : loadObjects(Node.class, "SELECT id FROM node WHERE master_id = ? ORDER BY id", id)) {
			channels.add(channel);
			channels.addAll(channel.getAllChannels());
		}
		return channels;
	}
}
