package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.object.FileSizeException;
import com.elbedor.contentnode.factory.object.FolderFactory;
import com.elbedor.contentnode.publish.FilePublisher;
import com.elbedor.contentnode.object.search.IndexableNodeObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A file in a folder. Its binary content is stored in the table contentfiledata or, when it has
 * no row there, in the file &lt;id&gt;.bin of the db file path.
 */
public class File extends AbstractContentObject implements Disinheritable<File>, ObjectTagContainer, IndexableNodeObject, NodeObjectWithAlternateUrls, StageableChanneledNodeObject<File> {

	/**
	 * T_TYPE of files
	 */
	public final static int TYPE_FILE = 10008;

	/**
	 * Create the file from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public File(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new file, that is not stored yet
	 */
	public File() {
	}

	public Map<String, ObjectTag> getObjectTags() throws NodeException {
		return loadObjectTags(TYPE_FILE);
	}

	@Override
	protected String getTableName() {
		return "contentfile";
	}

	/**
	 * Content set by {@link #setFileStream(InputStream)}, that is not saved yet
	 */
	private byte[] newContent;

	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
	}

	/**
	 * Get the filename (the name of the file)
	 * @return filename
	 */
	public String getFilename() {
		return getName();
	}

	/**
	 * Set the name
	 * @param name name
	 * @return the former name
	 */
	public String setName(String name) {
		String old = getName();

		setField("name", name);
		return old;
	}

	/**
	 * Set the mime type
	 * @param filetype mime type
	 * @return the former mime type
	 */
	public String setFiletype(String filetype) {
		String old = getFiletype();

		setField("filetype", filetype);
		return old;
	}

	/**
	 * Set whether the file is published even when nothing links to it
	 * @param forceOnline true to force it online
	 */
	public void setForceOnline(boolean forceOnline) {
		setField("force_online", forceOnline);
	}

	/**
	 * Set the folder
	 * @param folderId folder id
	 */
	public void setFolderId(Integer folderId) {
		setField("folder_id", folderId);
	}

	/**
	 * Get the folder id
	 * @return folder id
	 */
	public Integer getFolderId() {
		return ObjectTransformer.getInteger(getField("folder_id"), 0);
	}

	/**
	 * Get the node of the file (the node of its folder)
	 * @return node
	 * @throws NodeException
	 */
	public Node getNode() throws NodeException {
		Folder folder = getFolder();

		return folder != null ? folder.getNode() : null;
	}

	/**
	 * Get the node that owns the file (the node of its folder)
	 * @return node
	 * @throws NodeException
	 */
	public Node getOwningNode() throws NodeException {
		return getNode();
	}

	/**
	 * Make a copy of the file (with its content and object tags), that is not stored yet
	 * @return copy
	 * @throws NodeException
	 */
	@Override
	public File copy() throws NodeException {
		File copy = (File) super.copy();

		if (!isEmptyId(id)) {
			try (InputStream in = newContent != null ? new ByteArrayInputStream(newContent) : getFileStream()) {
				copy.setFileStream(in);
			} catch (IOException e) {
				throw new NodeException("Error while reading the content of " + this, e);
			}
		} else if (newContent != null) {
			copy.newContent = newContent;
		}
		copyObjectTags(getObjectTags(), copy.getObjectTags());
		return copy;
	}

	/**
	 * Move the (saved) file into the folder (and channel). Localized and inherited files are not moved, neither
	 * without permission to delete the file and create files in the folder.
	 * @param target target folder
	 * @param targetChannelId id of the target channel (0 for none)
	 * @return result
	 * @throws NodeException
	 */
	public OpResult move(Folder target, int targetChannelId) throws NodeException {
		OpResult check = checkMove(target, null);

		if (!check.isOK()) {
			return check;
		}
		NodeObject obstructor = FolderFactory.getObjectUsingFilename(target, getName(), this);

		if (obstructor != null) {
			return OpResult.fail("The name " + getName() + " of " + this + " is used by " + obstructor + " in " + target);
		}
		setFolderId(target.getId());
		if (targetChannelId != ObjectTransformer.getInt(getField("channel_id"), 0)) {
			modifyChannelId(targetChannelId);
		}
		save();
		return OpResult.OK;
	}

	@Override
	public File reload() throws NodeException {
		return (File) super.reload();
	}

	/**
	 * Set the binary content, stored by {@link #save()}
	 * @param in stream of the content
	 * @throws NodeException
	 */
	public void setFileStream(InputStream in) throws NodeException {
		try {
			newContent = in.readAllBytes();
		} catch (IOException e) {
			throw new NodeException("Error while reading the content of " + this, e);
		}
		setField("filesize", newContent.length);
	}

	/**
	 * Get the MD5 checksum of the content
	 * @return hex md5
	 * @throws NodeException
	 */
	public String getMd5() throws NodeException {
		try (InputStream in = newContent != null ? new ByteArrayInputStream(newContent) : getFileStream()) {
			StringBuilder hex = new StringBuilder();

			for (byte b : MessageDigest.getInstance("MD5").digest(in.readAllBytes())) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new NodeException("Error while computing the checksum of " + this, e);
		}
	}

	/**
	 * Check whether the file is published even when nothing links to it
	 * @return true if forced online
	 */
	public boolean isForceOnline() {
		return ObjectTransformer.getBoolean(getField("force_online"), false);
	}

	/**
	 * Save the file with its content and object tags
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		int maxSize = ObjectTransformer.getInt(t().getNodeConfig().getDefaultPreferences().getProperty("contentnode.global.config.max_filesize"), 0);

		if (newContent != null && maxSize > 0 && newContent.length > maxSize) {
			throw new FileSizeException("The file " + getName() + " is larger than " + maxSize + " bytes");
		}
		if (getFolder() != null && !ObjectTransformer.isEmpty(getName()) && (isEmptyId(id) || modifiedData.containsKey("name") || modifiedData.containsKey("folder_id"))) {
			makeNameUnique();
		}
		// a file without a type gets the mime type of its name
		if (getFiletype() == null && !ObjectTransformer.isEmpty(getName())) {
			setFiletype(com.elbedor.lib.util.FileUtil.getMimeTypeByExtension(getName()));
		}
		boolean modified = super.save();

		if (newContent != null) {
			DBUtils.executeUpdate("REPLACE INTO contentfiledata (contentfile_id, binarycontent) VALUES (?, ?)", id, newContent);
			newContent = null;
			modified = true;
		}
		return saveObjectTags(TYPE_FILE) || modified;
	}

	/**
	 * Make the name of the file unique under the publish path of its folder: a used name gets "_" and a number
	 * added to its first part (e.g. file_1.txt)
	 * @throws NodeException
	 */
	protected void makeNameUnique() throws NodeException {
		String name = getName();
		int dot = name.indexOf('.') > 0 ? name.indexOf('.') : name.length();

		for (int i = 1; FolderFactory.getObjectUsingFilename(getFolder(), getName(), this) != null; i++) {
			setName(name.substring(0, dot) + "_" + i + name.substring(dot));
		}
	}

	/**
	 * Get the mime type
	 * @return mime type
	 */
	public String getFiletype() {
		return ObjectTransformer.getString(getField("filetype"), null);
	}

	public int getFilesize() {
		return ObjectTransformer.getInt(getField("filesize"), 0);
	}

	/**
	 * Get the folder
	 * @return folder
	 * @throws NodeException
	 */
	public Folder getFolder() throws NodeException {
		return t().getObject(Folder.class, getFolderId());
	}

	/**
	 * Check whether the file is an image
	 * @return true for image mime types
	 */
	public boolean isImage() {
		String filetype = getFiletype();

		return filetype != null && filetype.startsWith("image/");
	}

	/**
	 * Get a stream of the binary content
	 * @return input stream
	 * @throws NodeException if the content is stored nowhere
	 */
	public InputStream getFileStream() throws NodeException {
		byte[] data = DBUtils.select("SELECT binarycontent FROM contentfiledata WHERE contentfile_id = ?", st -> st.setInt(1, id),
				rs -> rs.next() ? rs.getBytes("binarycontent") : null);

		if (data != null) {
			return new ByteArrayInputStream(data);
		}
		java.io.File dbFile = new java.io.File(FilePublisher.getDBFilePath(t().getNodeConfig().getDefaultPreferences()), id + ".bin");

		try {
			return new FileInputStream(dbFile);
		} catch (IOException e) {
			throw new NodeException("The content of file {" + id + "} is stored nowhere", e);
		}
	}

	/**
	 * Delete the file with its stored content
	 * @throws NodeException
	 */
	@Override
	protected void performDelete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM contentfiledata WHERE contentfile_id = ?", id);
		for (ObjectTag tag : getObjectTags().values()) {
			tag.delete();
		}
		super.performDelete();
	}

	@Override
	public boolean isWastebinType() {
		return true;
	}

	@Override
	public Object getProperty(String key) {
		switch (key) {
		case "name":
			return getName();
		case "type":
			return getFiletype();
		case "size":
			return getFilesize();
		default:
			return super.getProperty(key);
		}
	}

	/**
	 * Get the codes of the languages the object is indexed in
	 * @return language codes
	 */
	public Set<String> getIndexLanguages() {
		return Collections.emptySet();
	}
}
