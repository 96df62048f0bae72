package com.elbedor.contentnode.testutils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;

import java.util.ArrayList;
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
	 * @param languages languages or their codes (may be null)
	 * @return node
	 * @throws NodeException
	 */
	public static Node createNode(String name, String hostname, String pubDir, String binDir, List<?> languages) throws NodeException {
		Node node = ContentNodeTestDataUtils.createNode(name, hostname, pubDir, binDir, true, false);
		if (languages == null || languages.isEmpty()) {
			return node;
		}
		List<ContentLanguage> contentLanguages = new ArrayList<>();
		for (Object language : languages) {
			contentLanguages.add(language instanceof ContentLanguage ? (ContentLanguage) language : ContentNodeTestDataUtils.getLanguage(language.toString()));
		}
		return ContentNodeTestDataUtils.update(node, n -> n.getLanguages().addAll(contentLanguages));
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
		return createPage(name, folder, template, language, null);
	}

	/**
	 * Create a page in the channel
	 * @param name name
	 * @param folder folder
	 * @param template template
	 * @param language language (may be null)
	 * @param channel channel (null for the master)
	 * @return page
	 * @throws NodeException
	 */
	public static Page createPage(String name, Folder folder, Template template, ContentLanguage language, Node channel) throws NodeException {
		Page page = ContentNodeTestDataUtils.createPage(folder, template, name, channel);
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

	/**
	 * Create an image in the channel
	 * @param folder folder
	 * @param name name
	 * @param channel channel (may be null)
	 * @param data data (null for an empty image file)
	 * @return image
	 * @throws NodeException
	 */
	public static ImageFile createImage(Folder folder, String name, Node channel, byte[] data) throws NodeException {
		return createImage(folder, name, data, channel);
	}

	/**
	 * Create an unsaved part (stored with the construct it is added to)
	 * @param keyname keyname (also the name)
	 * @param typeId part type id
	 * @param editable 1 if editable, 0 if not
	 * @param defaultText text of the default value
	 * @return part
	 * @throws NodeException
	 */
	public static Part createTextPartUnsaved(String keyname, int typeId, int editable, String defaultText) throws NodeException {
		Part part = TransactionManager.getCurrentTransaction().createObject(Part.class);
		Value defaultValue = TransactionManager.getCurrentTransaction().createObject(Value.class);

		part.setKeyname(keyname);
		part.setName(keyname, 1);
		part.setPartTypeId(typeId);
		part.setEditable(editable);
		defaultValue.setValueText(defaultText);
		part.setDefaultValue(defaultValue);
		return part;
	}

	/**
	 * Create a construct with the parts
	 * @param keyword keyword
	 * @param iconName icon name
	 * @param name name
	 * @param parts parts (unsaved)
	 * @return construct
	 * @throws NodeException
	 */
	public static Construct createConstruct(String keyword, String iconName, String name, List<Part> parts) throws NodeException {
		Construct construct = TransactionManager.getCurrentTransaction().createObject(Construct.class);

		construct.setKeyword(keyword);
		construct.setIconName(iconName);
		construct.setName(name, 1);
		for (int i = 0; i < parts.size(); i++) {
			parts.get(i).setPartOrder(i + 1);
			construct.getParts().add(parts.get(i));
		}
		construct.save();
		return construct;
	}

	/**
	 * Create a user, member of the groups
	 * @param login login
	 * @param password password
	 * @param firstName first name
	 * @param lastName last name
	 * @param email email address
	 * @param groups groups
	 * @return user
	 * @throws NodeException
	 */
	public static SystemUser createUser(String login, String password, String firstName, String lastName, String email, List<UserGroup> groups)
			throws NodeException {
		return ContentNodeTestDataUtils.createSystemUser(firstName, lastName, email, login, password, groups);
	}

	/**
	 * Create a user group
	 * @param name name
	 * @param description description
	 * @param mother mother group
	 * @return group
	 * @throws NodeException
	 */
	public static UserGroup createUsergroup(String name, String description, UserGroup mother) throws NodeException {
		return ContentNodeTestDataUtils.create(UserGroup.class, g -> {
			g.setName(name);
			g.setDescription(description);
			g.setMotherId(mother.getId());
		});
	}
}
