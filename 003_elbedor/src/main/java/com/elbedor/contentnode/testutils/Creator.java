package com.elbedor.contentnode.testutils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;

import java.util.List;

/**
 * Older static factory of test data (argument order of the older tests), creating the objects
 * through the object model in the current transaction
 */
public class Creator {

	/**
	 * Create a language
	 * @param name name
	 * @param code code
	 * @return language
	 * @throws NodeException
	 */
	public static ContentLanguage createLanguage(String name, String code) throws NodeException {
		int id = DBUtils.executeInsert("INSERT INTO contentgroup (name, code) VALUES (?, ?)", new Object[] { name, code }).get(0);
		TransactionManager.getCurrentTransaction().commit(false);
		return TransactionManager.getCurrentTransaction().getObject(ContentLanguage.class, id);
	}

	/**
	 * Create a node
	 * @param name name (of the root folder)
	 * @param hostname host name
	 * @param pubDir publish directory
	 * @param binDir publish directory of files (null for pubDir)
	 * @param languages languages (may be null)
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String name, String hostname, String pubDir, String binDir, List<ContentLanguage> languages) throws NodeException {
		Node node = ContentNodeTestDataUtils.createNode(name, hostname, pubDir, binDir, true, false);
		if (languages == null || languages.isEmpty()) {
			return node;
		}
		return ContentNodeTestDataUtils.update(node, n -> n.getLanguages().addAll(languages));
	}

	/**
	 * Create a folder
	 * @param mother mother folder
	 * @param name name
	 * @param pubDir publish directory
	 * @return folder
	 * @throws NodeException
	 */
	public static Folder createFolder(Folder mother, String name, String pubDir) throws NodeException {
		return createFolder(mother, name, pubDir, null);
	}

	/**
	 * Create a folder
	 * @param mother mother folder
	 * @param name name
	 * @param pubDir publish directory
	 * @param channel channel (null for the mother's node)
	 * @return folder
	 * @throws NodeException
	 */
	public static Folder createFolder(Folder mother, String name, String pubDir, Node channel) throws NodeException {
		Folder folder = ContentNodeTestDataUtils.createFolder(mother, name, channel);
		return ContentNodeTestDataUtils.update(folder, f -> f.setPublishDir(pubDir));
	}

	/**
	 * Create a page
	 * @param name name
	 * @param folder folder
	 * @param template template
	 * @return page
	 * @throws NodeException
	 */
	public static Page createPage(String name, Folder folder, Template template) throws NodeException {
		return createPage(name, folder, template, null);
	}

	/**
	 * Create a page
	 * @param name name
	 * @param folder folder
	 * @param template template
	 * @param language language (may be null)
	 * @return page
	 * @throws NodeException
	 */
	public static Page createPage(String name, Folder folder, Template template, ContentLanguage language) throws NodeException {
		Page page = ContentNodeTestDataUtils.createPage(folder, template, name);
		if (language == null) {
			return page;
		}
		return ContentNodeTestDataUtils.update(page, p -> p.setLanguage(language));
	}

	/**
	 * Create a template
	 * @param name name
	 * @param source source
	 * @param folder folder
	 * @return template
	 * @throws NodeException
	 */
	public static Template createTemplate(String name, String source, Folder folder) throws NodeException {
		return ContentNodeTestDataUtils.createTemplate(folder, source, name);
	}

	/**
	 * Create a file
	 * @param folder folder
	 * @param name name
	 * @param data data
	 * @param channel channel (may be null)
	 * @return file
	 * @throws NodeException
	 */
	public static File createFile(Folder folder, String name, byte[] data, Node channel) throws NodeException {
		return ContentNodeTestDataUtils.createFile(folder, name, data, channel);
	}

	/**
	 * Create an image
	 * @param folder folder
	 * @param name name
	 * @param data data (null for an empty image file)
	 * @return image
	 * @throws NodeException
	 */
	public static ImageFile createImage(Folder folder, String name, byte[] data) throws NodeException {
		return createImage(folder, name, data, null);
	}

	/**
	 * Create an image
	 * @param folder folder
	 * @param name name
	 * @param data data (null for an empty image file)
	 * @param channel channel (may be null)
	 * @return image
	 * @throws NodeException
	 */
	public static ImageFile createImage(Folder folder, String name, byte[] data, Node channel) throws NodeException {
		return ContentNodeTestDataUtils.createImage(folder, name, data != null ? data : new byte[0], channel);
	}
}
