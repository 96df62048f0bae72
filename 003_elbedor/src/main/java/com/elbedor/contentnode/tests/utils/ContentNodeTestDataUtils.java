package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;

import java.io.ByteArrayInputStream;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static factory of test data: nodes, channels, folders, templates, pages and files, created
 * through the object model of the program in the current transaction. Objects are saved and the
 * transaction is committed (without closing it), so the returned objects are the stored ones.
 */
public class ContentNodeTestDataUtils {

	/**
	 * Where a node publishes into
	 */
	public enum PublishTarget {
		NONE(false, false), FILESYSTEM(true, false), CONTENTREPOSITORY(false, true), BOTH(true, true);

		/**
		 * Whether the node publishes into the file system
		 */
		private final boolean fileSystem;

		/**
		 * Whether the node publishes into a content repository
		 */
		private final boolean contentRepository;

		PublishTarget(boolean fileSystem, boolean contentRepository) {
			this.fileSystem = fileSystem;
			this.contentRepository = contentRepository;
		}

		/**
		 * Check whether the node publishes into the file system
		 * @return true for the file system
		 */
		public boolean isFileSystem() {
			return fileSystem;
		}

		/**
		 * Check whether the node publishes into a content repository
		 * @return true for a content repository
		 */
		public boolean isContentRepository() {
			return contentRepository;
		}
	}

	/**
	 * Create an object: the initializer sets its data, then it is saved
	 * @param clazz class
	 * @param init initializer
	 * @param <T> type
	 * @return stored object
	 * @throws NodeException
	 */
	public static <T extends NodeObject> T create(Class<T> clazz, Consumer<T> init) throws NodeException {
		return create(clazz, init, true);
	}

	/**
	 * Create an object: the initializer sets its data
	 * @param clazz class
	 * @param init initializer
	 * @param save true to save it (and return the stored object), false to return it unsaved
	 * @param <T> type
	 * @return object
	 * @throws NodeException
	 */
	public static <T extends NodeObject> T create(Class<T> clazz, Consumer<T> init, boolean save) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		T object = t.createObject(clazz);
		init.accept(object);
		if (!save) {
			return object;
		}
		return save(object);
	}

	/**
	 * Update an object: load it for update, let the updater change it and save it
	 * @param object object
	 * @param change updater
	 * @param <T> type
	 * @return stored object
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	public static <T extends NodeObject> T update(T object, Consumer<T> change) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		T editable = (T) t.getObject(object.getClass(), object.getId(), true);
		if (editable == null) {
			throw new NodeException(object + " does not exist");
		}
		change.accept(editable);
		return save(editable);
	}

	/**
	 * Save the object, commit the transaction (leaving it open) and reload the object
	 * @param object object
	 * @param <T> type
	 * @return stored object
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends NodeObject> T save(T object) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		if (!(object instanceof AbstractContentObject)) {
			throw new NodeException(object + " cannot be saved");
		}
		((AbstractContentObject) object).save();
		t.commit(false);
		Class<T> clazz = (Class<T>) object.getClass();
		T stored = t.getObject(clazz, object.getId(), true);
		return stored != null ? stored : object;
	}

	/**
	 * Create a node publishing nowhere with a random host name
	 * @param features features to activate for the node
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(Feature... features) throws NodeException {
		String hash = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
		Node node = createNode("host" + hash, "Node " + hash, PublishTarget.NONE);
		for (Feature feature : features) {
			DBUtils.executeUpdate("INSERT IGNORE INTO node_feature (node_id, feature) VALUES (?, ?)", node.getId(), feature.toString());
		}
		return node;
	}

	/**
	 * Create a node
	 * @param hostname host name
	 * @param name name (of the root folder)
	 * @param target publish target
	 * @param languages languages of the node
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String hostname, String name, PublishTarget target, ContentLanguage... languages) throws NodeException {
		return createNode(hostname, name, target, false, false, languages);
	}

	/**
	 * Create a node
	 * @param hostname host name
	 * @param name name (of the root folder)
	 * @param target publish target
	 * @param multichannellingCR true if the content repository is multichannelling aware (no content repository is made here)
	 * @param projectPerNode true to publish into a directory per node
	 * @param languages languages of the node
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String hostname, String name, PublishTarget target, boolean multichannellingCR, boolean projectPerNode,
			ContentLanguage... languages) throws NodeException {
		Node node = createNode(name, hostname, projectPerNode ? "/" + hostname : "/", null, false, false);
		return update(node, n -> {
			n.setPublishDisabled(!target.isFileSystem() && !target.isContentRepository());
			n.getLanguages().addAll(java.util.Arrays.asList(languages));
		});
	}

	/**
	 * Create a node
	 * @param name name (of the root folder)
	 * @param hostname host name
	 * @param publishDir publish directory of pages
	 * @param binaryDir publish directory of files (null for the same as publishDir)
	 * @param utf8 true for UTF-8 pages (the only encoding here)
	 * @param disablePublish true to disable publishing
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String name, String hostname, String publishDir, String binaryDir, boolean utf8, boolean disablePublish)
			throws NodeException {
		return createNode(name, hostname, publishDir, binaryDir, utf8, disablePublish, false);
	}

	/**
	 * Create a node
	 * @param name name (of the root folder)
	 * @param hostname host name
	 * @param publishDir publish directory of pages
	 * @param binaryDir publish directory of files (null for the same as publishDir)
	 * @param utf8 true for UTF-8 pages (the only encoding here)
	 * @param disablePublish true to disable publishing
	 * @param channel unused here (channels are made by createChannel)
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String name, String hostname, String publishDir, String binaryDir, boolean utf8, boolean disablePublish,
			boolean channel) throws NodeException {
		return createNodeOrChannel(null, name, hostname, publishDir, binaryDir, disablePublish);
	}

	/**
	 * Create a channel of the master node
	 * @param master master node
	 * @param name name
	 * @param hostname host name
	 * @param publishDir publish directory
	 * @return channel
	 * @throws NodeException
	 */
	public static Node createChannel(Node master, String name, String hostname, String publishDir) throws NodeException {
		return createChannel(master, name, hostname, publishDir, PublishTarget.NONE);
	}

	/**
	 * Create a channel of the master node
	 * @param master master node
	 * @param name name
	 * @param hostname host name
	 * @param publishDir publish directory
	 * @param target publish target
	 * @return channel
	 * @throws NodeException
	 */
	public static Node createChannel(Node master, String name, String hostname, String publishDir, PublishTarget target) throws NodeException {
		return createNodeOrChannel(master, name, hostname, publishDir, null, !target.isFileSystem() && !target.isContentRepository());
	}

	/**
	 * Create a node (with its root folder) or a channel
	 * @param master master node of a channel, null for a node
	 * @param name name of the root folder
	 * @param hostname host name
	 * @param publishDir publish directory
	 * @param binaryDir binary publish directory
	 * @param disablePublish true to disable publishing
	 * @return node
	 * @throws NodeException
	 */
	protected static Node createNodeOrChannel(Node master, String name, String hostname, String publishDir, String binaryDir, boolean disablePublish)
			throws NodeException {
		Folder root = TransactionManager.getCurrentTransaction().createObject(Folder.class);
		root.setField("name", name);
		root.setField("mother", 0);
		root.setPublishDir("/");
		return create(Node.class, node -> {
			node.setField("host", hostname);
			node.setField("pub_dir", publishDir);
			node.setField("pub_dir_bin", binaryDir != null ? binaryDir : publishDir);
			node.setPublishDisabled(disablePublish);
			if (master != null) {
				node.setField("master_id", master.getId());
			}
			node.setFolder(root);
		});
	}

	/**
	 * Create a folder
	 * @param mother mother folder
	 * @param name name (also the publish directory)
	 * @return folder
	 * @throws NodeException
	 */
	public static Folder createFolder(Folder mother, String name) throws NodeException {
		return createFolder(mother, name, null);
	}

	/**
	 * Create a folder
	 * @param mother mother folder
	 * @param name name (also the publish directory)
	 * @param channel channel the folder is created in, null for the node of the mother
	 * @return folder
	 * @throws NodeException
	 */
	public static Folder createFolder(Folder mother, String name, Node channel) throws NodeException {
		return create(Folder.class, f -> {
			f.setMotherId(mother.getId());
			f.setField("name", name);
			f.setPublishDir("/" + name);
			if (channel != null) {
				f.setField("node_id", channel.getId());
			}
		});
	}

	/**
	 * Create a template linked to the folder
	 * @param folder folder
	 * @param name name
	 * @return template
	 * @throws NodeException
	 */
	public static Template createTemplate(Folder folder, String name) throws NodeException {
		return createTemplate(folder, "Content of " + name, name);
	}

	/**
	 * Create a template linked to the folder
	 * @param folder folder
	 * @param source source
	 * @param name name
	 * @return template
	 * @throws NodeException
	 */
	public static Template createTemplate(Folder folder, String source, String name) throws NodeException {
		Template template = create(Template.class, t -> {
			t.setFolderId(folder.getId());
			t.setField("name", name);
			t.setField("ml_id", 1);
			t.setField("ustext", source);
		});
		DBUtils.executeUpdate("INSERT IGNORE INTO template_folder (template_id, folder_id) VALUES (?, ?)", template.getId(), folder.getId());
		TransactionManager.getCurrentTransaction().commit(false);
		return template;
	}

	/**
	 * Create a page
	 * @param folder folder
	 * @param template template
	 * @param name name (the file name is made from it)
	 * @return page
	 * @throws NodeException
	 */
	public static Page createPage(Folder folder, Template template, String name) throws NodeException {
		return createPage(folder, template, name, null);
	}

	/**
	 * Create a page
	 * @param folder folder
	 * @param template template
	 * @param name name (the file name is made from it)
	 * @param channel channel the page is created in (null for the master)
	 * @return page
	 * @throws NodeException
	 */
	public static Page createPage(Folder folder, Template template, String name, Node channel) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		return create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId(), true);
			p.setField("name", name);
			p.setField("filename", name.replaceAll("[^A-Za-z0-9._-]", "-") + ".html");
			p.setField("creator", t.getUserId());
			p.setField("editor", t.getUserId());
			p.setField("modified", 1);
			if (channel != null) {
				p.setField("channel_id", channel.getId());
			}
		});
	}

	/**
	 * Create a template and a page using it
	 * @param folder folder
	 * @param name name of both
	 * @return page
	 * @throws NodeException
	 */
	public static Page createTemplateAndPage(Folder folder, String name) throws NodeException {
		return createPage(folder, createTemplate(folder, name), name);
	}

	/**
	 * Create a file
	 * @param folder folder
	 * @param name file name
	 * @param data contents
	 * @return file
	 * @throws NodeException
	 */
	public static File createFile(Folder folder, String name, byte[] data) throws NodeException {
		return createFile(folder, name, data, null);
	}

	/**
	 * Create a file
	 * @param folder folder
	 * @param name file name
	 * @param data contents
	 * @param channel channel the file is created in (null for the master; files are stored without channel here)
	 * @return file
	 * @throws NodeException
	 */
	public static File createFile(Folder folder, String name, byte[] data, Node channel) throws NodeException {
		return create(File.class, f -> {
			f.setFolderId(folder.getId());
			f.setField("name", name);
			f.setFileStream(new ByteArrayInputStream(data));
		});
	}

	/**
	 * Create an image
	 * @param folder folder
	 * @param name file name
	 * @param data contents
	 * @return image
	 * @throws NodeException
	 */
	public static ImageFile createImage(Folder folder, String name, byte[] data) throws NodeException {
		return createImage(folder, name, data, null);
	}

	/**
	 * Create an image
	 * @param folder folder
	 * @param name file name
	 * @param data contents
	 * @param channel channel (null for the master)
	 * @return image
	 * @throws NodeException
	 */
	public static ImageFile createImage(Folder folder, String name, byte[] data, Node channel) throws NodeException {
		File file = createFile(folder, name, data, channel);
		return TransactionManager.getCurrentTransaction().getObject(ImageFile.class, file.getId());
	}

	/**
	 * Get the language with the code
	 * @param code language code
	 * @return language, null if none has the code
	 * @throws NodeException
	 */
	public static ContentLanguage getLanguage(String code) throws NodeException {
		Integer id = DBUtils.select("SELECT id FROM contentgroup WHERE code = ?", st -> st.setString(1, code), rs -> rs.next() ? rs.getInt("id") : null);
		return id != null ? TransactionManager.getCurrentTransaction().getObject(ContentLanguage.class, id) : null;
	}

	/**
	 * Remove the contents of the node: the pages, files and folders below its root folder
	 * @param node node
	 * @throws NodeException
	 */
	public static void clear(Node node) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder root = node.getFolder();
		clearFolder(root);
		t.commit(false);
	}

	/**
	 * Remove the contents of the folder (recursively)
	 * @param folder folder
	 * @throws NodeException
	 */
	protected static void clearFolder(Folder folder) throws NodeException {
		List<Folder> children = folder.getChildFolders();
		for (Folder child : children) {
			clearFolder(child);
			child.delete();
		}
		for (Page page : folder.getPages()) {
			page.delete();
		}
		for (File file : folder.getFiles()) {
			file.delete();
		}
	}

	/**
	 * Localize the object in the channel: a copy of the object (same data) is stored as the
	 * channel's variant of the object's channel set
	 * @param object master object
	 * @param channel channel
	 * @param <T> type
	 * @return localized copy
	 * @throws NodeException if the object cannot be stored in the channel
	 */
	@SuppressWarnings("unchecked")
	public static <T extends LocalizableNodeObject<?>> T localize(T object, Node channel) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Class<T> clazz = (Class<T>) object.getClass();
		String table = t.getTable(clazz);
		Map<String, Object> row = DBUtils.select("SELECT * FROM " + table + " WHERE id = ?", st -> st.setInt(1, object.getId()), rs -> {
			Map<String, Object> values = new HashMap<>();
			ResultSetMetaData meta = rs.getMetaData();
			if (rs.next()) {
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					values.put(meta.getColumnLabel(i), rs.getObject(i));
				}
			}
			return values;
		});
		row.remove("id");
		row.remove("uuid");
		T copy = t.createObject(clazz);
		t.setFieldData(copy, row);
		copy.setChannelInfo(channel.getId(), object.getChannelSetId(), false);
		return save(copy);
	}
}
