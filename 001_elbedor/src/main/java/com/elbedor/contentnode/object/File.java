package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.object.FileSizeException;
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
import java.util.Set;

/**
 * A file in a folder. Its binary content is stored in the table contentfiledata or, when it has
 * no row there, in the file &lt;id&gt;.bin of the db file path.
 */
public class File extends ContentFile implements IndexableNodeObject {

	/**
	 * T_TYPE of files
	 */
	public final static int TYPE_FILE = 10008;

	private String name;

	private String filetype;

	private int filesize;

	private int folderId;

	/**
	 * Create the file from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public File(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		filetype = rs.getString("filetype");
		filesize = rs.getInt("filesize");
		folderId = rs.getInt("folder_id");
	}

	/**
	 * Create a new file, that is not stored yet
	 */
	public File() {
	}

	/**
	 * Content set by {@link #setFileStream(InputStream)}, that is not saved yet
	 */
	private byte[] newContent;

	public String getName() {
		return name;
	}

	/**
	 * Set the folder
	 * @param folderId folder id
	 */
	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
		setField("folder_id", folderId);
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
		filesize = newContent.length;
		setField("filesize", filesize);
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
			throw new FileSizeException("The file " + name + " is larger than " + maxSize + " bytes");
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
	 * Get the mime type
	 * @return mime type
	 */
	public String getFiletype() {
		return filetype;
	}

	public int getFilesize() {
		return filesize;
	}

	/**
	 * Get the folder
	 * @return folder
	 * @throws NodeException
	 */
	public Folder getFolder() throws NodeException {
		return t().getObject(Folder.class, folderId);
	}

	/**
	 * Check whether the file is an image
	 * @return true for image mime types
	 */
	public boolean isImage() {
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
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM contentfiledata WHERE contentfile_id = ?", id);
		super.delete();
	}

	@Override
	public Object getProperty(String key) {
		switch (key) {
		case "name":
			return name;
		case "type":
			return filetype;
		case "size":
			return filesize;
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
