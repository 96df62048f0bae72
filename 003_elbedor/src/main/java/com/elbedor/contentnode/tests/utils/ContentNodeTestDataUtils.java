package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.LongHTMLPartType;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.object.parttype.VelocityPartType;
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
	 * Create an object: the initializer sets its data (in a transaction of its own, if none is current)
	 * @param clazz class
	 * @param init initializer
	 * @param save true to save it (and return the stored object), false to return it unsaved
	 * @param <T> type
	 * @return object
	 * @throws NodeException
	 */
	public static <T extends NodeObject> T create(Class<T> clazz, Consumer<T> init, boolean save) throws NodeException {
		if (TransactionManager.getCurrentTransactionOrNull() == null) {
			return Trx.supply(() -> create(clazz, init, save));
		}
		Transaction t = TransactionManager.getCurrentTransaction();
		T object = t.createObject(clazz);
		init.accept(object);
		if (!save) {
			return object;
		}
		return save(object);
	}

	/**
	 * Update an object: load it for update, let the updater change it and save it (in a transaction of its own, if none is current)
	 * @param object object
	 * @param change updater
	 * @param <T> type
	 * @return stored object
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	public static <T extends NodeObject> T update(T object, Consumer<T> change) throws NodeException {
		if (TransactionManager.getCurrentTransactionOrNull() == null) {
			return Trx.supply(() -> update(object, change));
		}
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
		String suffix = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
		Node node = createNode("host" + suffix, "Node " + suffix, PublishTarget.NONE);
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
	 * @param multichannellingCR true if the content repository (made for a node publishing into one) is multichannelling aware
	 * @param projectPerNode true to publish into a directory per node
	 * @param languages languages of the node
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String hostname, String name, PublishTarget target, boolean multichannellingCR, boolean projectPerNode,
			ContentLanguage... languages) throws NodeException {
		Node node = createNode(name, hostname, projectPerNode ? "/" + hostname : "/", null, false, false);
		ContentRepository cr = target.isContentRepository() ? createLocalContentRepository(name + " CR", multichannellingCR) : null;
		return update(node, n -> {
			setPublishTarget(n, target);
			if (cr != null) {
				n.setContentrepositoryId(cr.getId());
			}
			n.getLanguages().addAll(java.util.Arrays.asList(languages));
		});
	}

	/**
	 * URL of the content repository database of the tests (system property contentrepository.db.url overrides)
	 */
	public final static String DEFAULT_CR_URL = "jdbc:mysql://localhost:3306/portal_cr?useUnicode=true&characterEncoding=UTF-8&sslMode=DISABLED";

	/**
	 * Create a content repository in the content repository database of the tests
	 * @param name name
	 * @param multichannelling true for a multichannelling aware repository
	 * @return content repository
	 * @throws NodeException
	 */
	public static ContentRepository createLocalContentRepository(String name, boolean multichannelling) throws NodeException {
		ContentRepository cr = createContentRepository(name, multichannelling, false, System.getProperty("contentrepository.db.url", DEFAULT_CR_URL));
		return update(cr, c -> {
			c.setField("dbtype", "mysql");
			c.setField("username", System.getProperty("contentrepository.db.login", "node"));
			c.setField("password", System.getProperty("contentrepository.db.pw", "node"));
		});
	}

	/**
	 * Set where the node publishes into
	 * @param node editable node
	 * @param target publish target
	 */
	protected static void setPublishTarget(Node node, PublishTarget target) {
		node.setPublishDisabled(!target.isFileSystem() && !target.isContentRepository());
		node.setPublishFilesystem(target.isFileSystem());
		node.setPublishContentmap(target.isContentRepository());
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
		Node channel = createNodeOrChannel(master, name, hostname, publishDir, null, !target.isFileSystem() && !target.isContentRepository());
		Integer crId = master.getContentrepositoryId();
		return update(channel, c -> {
			setPublishTarget(c, target);
			if (target.isContentRepository() && crId != null && crId > 0) {
				c.setContentrepositoryId(crId);
			}
		});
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
		root.setName(name);
		root.setField("mother", 0);
		root.setPublishDir("/");
		Node created = create(Node.class, node -> {
			node.setHostname(hostname);
			node.setPublishDir(publishDir);
			node.setBinaryPublishDir(binaryDir != null ? binaryDir : publishDir);
			node.setPublishDisabled(disablePublish);
			if (master != null) {
				node.setMaster(master);
			}
			node.setFolder(root);
		});
		if (master != null) {
			// the root folder of a channel is the localized copy of the master's root folder
			update(created.getFolder(), f -> f.setChannelInfo(created.getId(), master.getFolder().getChannelSetId(), true));
		}
		return created;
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
			f.setName(name);
			f.setPublishDir("/" + name);
			if (channel != null) {
				f.setField("node_id", channel.getId());
				f.setChannelInfo(channel.getId(), null);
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
		return create(Template.class, t -> {
			t.setFolderId(folder.getId());
			t.setName(name);
			t.setMlId(1);
			t.setSource(source);
			t.addFolder(folder);
		});
	}

	/**
	 * Create a page
	 * @param folder folder
	 * @param template template
	 * @param name name (the page gets its file name from it when saved)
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
	 * @param name name (the page gets its file name from it when saved)
	 * @param channel channel the page is created in (null for the master)
	 * @return page
	 * @throws NodeException
	 */
	public static Page createPage(Folder folder, Template template, String name, Node channel) throws NodeException {
		return create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId(), true);
			p.setName(name);
			if (channel != null) {
				p.setChannelInfo(channel.getId(), null);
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
	 * @param channel channel the file is created in (null for the master)
	 * @return file
	 * @throws NodeException
	 */
	public static File createFile(Folder folder, String name, byte[] data, Node channel) throws NodeException {
		return create(File.class, f -> {
			f.setFolderId(folder.getId());
			f.setName(name);
			f.setFileStream(new ByteArrayInputStream(data));
			if (channel != null) {
				f.setChannelInfo(channel.getId(), null);
			}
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

	/**
	 * Localize the file in the channel
	 * @param channel channel
	 * @param master master file
	 * @return localized copy
	 * @throws NodeException
	 */
	public static File localizeFile(Node channel, File master) throws NodeException {
		return localize(master, channel);
	}

	/**
	 * Localize the folder in the channel
	 * @param channel channel
	 * @param master master folder
	 * @return localized copy
	 * @throws NodeException
	 */
	public static Folder localizeFolder(Node channel, Folder master) throws NodeException {
		return localize(master, channel);
	}

	/**
	 * Localize the image in the channel
	 * @param channel channel
	 * @param master master image
	 * @return localized copy
	 * @throws NodeException
	 */
	public static ImageFile localizeImage(Node channel, ImageFile master) throws NodeException {
		return localize(master, channel);
	}

	/**
	 * Localize the page in the channel
	 * @param channel channel
	 * @param master master page
	 * @return localized copy
	 * @throws NodeException
	 */
	public static Page localizePage(Node channel, Page master) throws NodeException {
		return localize(master, channel);
	}

	/**
	 * Unlock the template (remove the lock of the current user)
	 * @param template template
	 * @return the unlocked template
	 * @throws NodeException
	 */
	public static Template unlock(Template template) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template editable = t.getObject(Template.class, template.getId(), true);
		editable.unlock();
		t.commit(false);
		return t.getObject(Template.class, template.getId());
	}

	/**
	 * Create a template in the channel, linked to the folder
	 * @param folder folder
	 * @param name name
	 * @param channel channel (null for the master)
	 * @return template
	 * @throws NodeException
	 */
	public static Template createTemplate(Folder folder, String name, Node channel) throws NodeException {
		Template template = createTemplate(folder, name);
		if (channel == null) {
			return template;
		}
		return update(template, t -> t.setField("channel_id", channel.getId()));
	}

	/**
	 * Create a template with tags, linked to the folder
	 * @param folder folder
	 * @param source source
	 * @param name name
	 * @param tags unsaved template tags (see {@link #createTemplateTag(int, String, boolean, boolean)})
	 * @return template
	 * @throws NodeException
	 */
	public static Template createTemplate(Folder folder, String source, String name, TemplateTag... tags) throws NodeException {
		Template template = createTemplate(folder, source, name);
		if (tags.length == 0) {
			return template;
		}
		return update(template, t -> {
			for (TemplateTag tag : tags) {
				t.getTags().put(tag.getName(), tag);
			}
		});
	}

	/**
	 * Create an (unsaved) template tag
	 * @param constructId construct id
	 * @param name tag name
	 * @param pub true if the tag is editable in pages
	 * @param mandatory true if the tag must be filled
	 * @return template tag
	 * @throws NodeException
	 */
	public static TemplateTag createTemplateTag(int constructId, String name, boolean pub, boolean mandatory) throws NodeException {
		return create(TemplateTag.class, tag -> {
			tag.setConstructId(constructId);
			tag.setName(name);
			tag.setEnabled(true);
			tag.setPublic(pub);
			tag.setMandatory(mandatory);
		}, false);
	}

	/**
	 * Create a form
	 * @param folder folder
	 * @param name name
	 * @return form
	 * @throws NodeException
	 */
	public static Form createForm(Folder folder, String name) throws NodeException {
		return create(Form.class, f -> {
			f.setFolderId(folder.getId());
			f.setName(name);
		});
	}

	/**
	 * Get the id of the part type class (the id new parts of the class get)
	 * @param clazz part type class
	 * @return part type id
	 * @throws NodeException if the class belongs to no id
	 */
	public static int getPartTypeId(Class<? extends PartType> clazz) throws NodeException {
		try {
			return PartType.getTypeId(clazz);
		} catch (IllegalArgumentException e) {
			throw new NodeException("No part type id for " + clazz.getName(), e);
		}
	}

	/**
	 * Create a construct with one editable part of the part type (with an empty default value), assigned to the node
	 * @param node node
	 * @param partType part type class
	 * @param keyword construct keyword (also the name)
	 * @param partKeyword part keyword (also the name)
	 * @return construct id
	 * @throws NodeException
	 */
	public static int createConstruct(Node node, Class<? extends PartType> partType, String keyword, String partKeyword) throws NodeException {
		int typeId = getPartTypeId(partType);
		Construct construct = create(Construct.class, c -> {
			c.setKeyword(keyword);
			c.setName(keyword, 1);
			c.setIconName("stop.gif");
			c.setMlId(0);
			Part part = TransactionManager.getCurrentTransaction().createObject(Part.class);
			part.setKeyname(partKeyword);
			part.setName(partKeyword, 1);
			part.setPartTypeId(typeId);
			part.setEditable(1);
			part.setPartOrder(1);
			part.setDefaultValue(TransactionManager.getCurrentTransaction().createObject(Value.class));
			c.getParts().add(part);
			if (node != null) {
				c.getNodes().add(node);
			}
		});
		return construct.getId();
	}

	/**
	 * Get the part type of the tag's value of the part
	 * @param clazz expected part type class
	 * @param tag tag
	 * @param partKeyname keyname of the part
	 * @param <T> part type
	 * @return part type
	 * @throws NodeException if the tag has no such value or the type differs
	 */
	public static <T extends PartType> T getPartType(Class<T> clazz, Tag tag, String partKeyname) throws NodeException {
		if (tag == null) {
			throw new NodeException("No tag given");
		}
		Value value = tag.getValues().getByKeyname(partKeyname);
		if (value == null) {
			throw new NodeException(tag + " has no value of part " + partKeyname);
		}
		return cast(clazz, value.getPartType());
	}

	/**
	 * Get the part type of the construct's part (with the part's default value)
	 * @param clazz expected part type class
	 * @param construct construct
	 * @param partKeyname keyname of the part
	 * @param <T> part type
	 * @return part type
	 * @throws NodeException if the construct has no such part or the type differs
	 */
	public static <T extends PartType> T getPartType(Class<T> clazz, Construct construct, String partKeyname) throws NodeException {
		for (Part part : construct.getParts()) {
			if (partKeyname.equals(part.getKeyname())) {
				return cast(clazz, part.getPartType(part.getDefaultValue()));
			}
		}
		throw new NodeException(construct + " has no part " + partKeyname);
	}

	/**
	 * Cast the part type
	 * @param clazz expected class
	 * @param partType part type
	 * @param <T> part type
	 * @return part type
	 * @throws NodeException if the type differs
	 */
	protected static <T extends PartType> T cast(Class<T> clazz, PartType partType) throws NodeException {
		if (!clazz.isInstance(partType)) {
			throw new NodeException("Part type is " + (partType != null ? partType.getClass().getName() : null) + ", not " + clazz.getName());
		}
		return clazz.cast(partType);
	}

	/**
	 * Create an object property definition (object tag of no object) with its objprop row
	 * @param objType T_TYPE of the objects getting the property
	 * @param constructId construct id
	 * @param keyword keyword (name without "object.")
	 * @param name shown name
	 * @return definition
	 * @throws NodeException
	 */
	public static ObjectTagDefinition createObjectPropertyDefinition(int objType, int constructId, String keyword, String name) throws NodeException {
		return createObjectTagDefinition(keyword, objType, constructId);
	}

	/**
	 * Create an object property definition, restricted to the nodes (none for all)
	 * @param keyword keyword (name without "object.")
	 * @param objType T_TYPE of the objects getting the property
	 * @param constructId construct id
	 * @param nodes nodes the definition is restricted to
	 * @return definition
	 * @throws NodeException
	 */
	public static ObjectTagDefinition createObjectTagDefinition(String keyword, int objType, int constructId, Node... nodes) throws NodeException {
		String tagName = keyword.startsWith("object.") ? keyword : "object." + keyword;
		ObjectTagDefinition def = create(ObjectTagDefinition.class, d -> {
			d.setField("obj_type", objType);
			d.setField("obj_id", 0);
			d.setField("construct_id", constructId);
			d.setField("name", tagName);
			d.setField("enabled", 1);
		});
		int objPropId = def.getObjectPropId();
		for (Node node : nodes) {
			DBUtils.executeUpdate("INSERT IGNORE INTO objprop_node (objprop_id, node_id) VALUES (?, ?)", objPropId, node.getId());
		}
		TransactionManager.getCurrentTransaction().commit(false);
		return TransactionManager.getCurrentTransaction().getObject(ObjectTagDefinition.class, def.getId());
	}

	/**
	 * Create a content repository
	 * @param name name
	 * @param multichannelling true for a multichannelling aware repository
	 * @param instantPublishing true for instant publishing
	 * @param url url of the repository
	 * @return content repository
	 * @throws NodeException
	 */
	public static ContentRepository createContentRepository(String name, boolean multichannelling, boolean instantPublishing, String url) throws NodeException {
		return create(ContentRepository.class, cr -> {
			cr.setName(name);
			cr.setMultichannelling(multichannelling);
			cr.setInstantPublishing(instantPublishing);
			cr.setField("url", url);
		});
	}

	/**
	 * Add a tagmap entry to the content repository
	 * @param cr content repository
	 * @param objType T_TYPE of the objects
	 * @param attributeType attribute type id
	 * @param tagname tag name (the source of the value)
	 * @param mapname attribute name
	 * @param category category (may be null)
	 * @param multivalue true for multivalue
	 * @param optimized true for optimized
	 * @param filesystem true for attributes stored in the file system
	 * @param targetType T_TYPE of linked objects
	 * @param foreignlinkAttribute attribute of foreign links (may be null)
	 * @param foreignlinkAttributeRule rule of foreign links (may be null)
	 * @throws NodeException
	 */
	public static void addTagmapEntry(ContentRepository cr, int objType, int attributeType, String tagname, String mapname, String category,
			boolean multivalue, boolean optimized, boolean filesystem, int targetType, String foreignlinkAttribute, String foreignlinkAttributeRule)
			throws NodeException {
		create(TagmapEntry.class, e -> {
			e.setField("contentrepository_id", cr.getId());
			e.setObject(objType);
			e.setAttributeTypeId(attributeType);
			e.setTagname(tagname);
			e.setMapname(mapname);
			e.setCategory(category);
			e.setMultivalue(multivalue);
			e.setOptimized(optimized);
			e.setFilesystem(filesystem);
			e.setTargetType(targetType);
			e.setForeignlinkAttribute(foreignlinkAttribute);
			e.setForeignlinkAttributeRule(foreignlinkAttributeRule);
		});
	}

	/**
	 * Add a tagmap entry for folders, pages and files to the content repository
	 * @param cr content repository
	 * @param attributeType attribute type id
	 * @param tagname tag name
	 * @param mapname attribute name
	 * @param category category (may be null)
	 * @param multivalue true for multivalue
	 * @param optimized true for optimized
	 * @param filesystem true for attributes stored in the file system
	 * @param targetType T_TYPE of linked objects
	 * @param foreignlinkAttribute attribute of foreign links (may be null)
	 * @param foreignlinkAttributeRule rule of foreign links (may be null)
	 * @throws NodeException
	 */
	public static void addTagmapEntryAllTypes(ContentRepository cr, int attributeType, String tagname, String mapname, String category,
			boolean multivalue, boolean optimized, boolean filesystem, int targetType, String foreignlinkAttribute, String foreignlinkAttributeRule)
			throws NodeException {
		for (int objType : new int[] { Folder.TYPE_FOLDER, Page.TYPE_PAGE, File.TYPE_FILE }) {
			addTagmapEntry(cr, objType, attributeType, tagname, mapname, category, multivalue, optimized, filesystem, targetType, foreignlinkAttribute,
					foreignlinkAttributeRule);
		}
	}

	/**
	 * Create a user group
	 * @param name name
	 * @param motherId id of the mother group
	 * @return group
	 * @throws NodeException
	 */
	public static UserGroup createUserGroup(String name, int motherId) throws NodeException {
		return create(UserGroup.class, g -> {
			g.setName(name);
			g.setDescription(name);
			g.setMotherId(motherId);
		});
	}

	/**
	 * Create a user, member of the groups
	 * @param firstName first name
	 * @param lastName last name
	 * @param email email address (may be null)
	 * @param login login
	 * @param password password (stored as its MD5 hash)
	 * @param groups groups
	 * @return user
	 * @throws NodeException
	 */
	public static SystemUser createSystemUser(String firstName, String lastName, String email, String login, String password, List<UserGroup> groups)
			throws NodeException {
		SystemUser user = create(SystemUser.class, u -> {
			u.setField("firstname", firstName);
			u.setField("lastname", lastName);
			u.setField("email", email);
			u.setField("login", login);
			u.setField("active", 1);
		});
		DBUtils.executeUpdate("UPDATE systemuser SET password = MD5(?) WHERE id = ?", password, user.getId());
		for (UserGroup group : groups) {
			DBUtils.executeUpdate("INSERT IGNORE INTO user_group (user_id, usergroup_id) VALUES (?, ?)", user.getId(), group.getId());
		}
		TransactionManager.getCurrentTransaction().commit(false);
		return TransactionManager.getCurrentTransaction().getObject(SystemUser.class, user.getId());
	}

	/**
	 * Fill the overview of the tag's part (stored when the object of the tag is saved)
	 * @param tag tag
	 * @param partKeyname keyname of the overview part
	 * @param template template of the overview entries
	 * @param objClass class of the listed objects
	 * @param selectionType selection type (1 objects in the selected folders, 2 the selected objects, 3 objects in the current folder)
	 * @param orderKind order kind
	 * @param orderWay order way (1 ascending, 2 descending)
	 * @param maxObjects maximum number of listed objects (0 for all)
	 * @param recursive true to list objects of subfolders
	 * @param objects selected objects (or folders)
	 * @throws NodeException
	 */
	public static void fillOverview(Tag tag, String partKeyname, String template, Class<? extends NodeObject> objClass, int selectionType, int orderKind,
			int orderWay, int maxObjects, boolean recursive, List<? extends NodeObject> objects) throws NodeException {
		OverviewPartType partType = getPartType(OverviewPartType.class, tag, partKeyname);
		tag.getValues().getByKeyname(partKeyname).setValueText(template);
		Overview overview = partType.getOverview();
		overview.setObjectClass(objClass);
		overview.setSelectionType(selectionType);
		overview.setOrderKind(orderKind);
		overview.setOrderWay(orderWay);
		overview.setMaxObjects(maxObjects);
		overview.setRecursion(recursive);
		List<OverviewEntry> entries = overview.getOverviewEntries();
		entries.clear();
		int order = 1;
		for (NodeObject object : objects) {
			OverviewEntry entry = TransactionManager.getCurrentTransaction().createObject(OverviewEntry.class);
			entry.setObjectId(object.getId());
			entry.setObjectOrder(order++);
			entries.add(entry);
		}
		partType.setOverview(overview);
	}

	/**
	 * Create a velocity construct: a part with the velocity template ("template") and the velocity part ("vtl")
	 * @param node node the construct is assigned to
	 * @param keyword keyword
	 * @param name name
	 * @return construct id
	 * @throws NodeException
	 */
	public static int createVelocityConstruct(Node node, String keyword, String name) throws NodeException {
		int templateTypeId = getPartTypeId(LongHTMLPartType.class);
		int velocityTypeId = getPartTypeId(VelocityPartType.class);
		Construct construct = create(Construct.class, c -> {
			c.setKeyword(keyword);
			c.setName(name, 1);
			c.setIconName("stop.gif");
			Part templatePart = TransactionManager.getCurrentTransaction().createObject(Part.class);
			templatePart.setKeyname("template");
			templatePart.setName("template", 1);
			templatePart.setPartTypeId(templateTypeId);
			templatePart.setEditable(1);
			templatePart.setHidden(true);
			templatePart.setPartOrder(1);
			c.getParts().add(templatePart);
			Part velocityPart = TransactionManager.getCurrentTransaction().createObject(Part.class);
			velocityPart.setKeyname("vtl");
			velocityPart.setName("vtl", 1);
			velocityPart.setPartTypeId(velocityTypeId);
			velocityPart.setEditable(0);
			velocityPart.setPartOrder(2);
			c.getParts().add(velocityPart);
			c.getNodes().add(node);
		});
		return construct.getId();
	}
}
