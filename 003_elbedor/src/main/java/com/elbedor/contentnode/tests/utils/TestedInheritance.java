package com.elbedor.contentnode.tests.utils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.testutils.Creator;

/**
 * Possible inheritance types of tested objects, i.e. inherited from inheritance master, localized to channel or local in channel
 */
public enum TestedInheritance {
	/**
	 * Reference to master
	 */
	inherited,

	/**
	 * Inheritance master, localized to channel
	 */
	localized,

	/**
	 * Local to channel
	 */
	local;

	/**
	 * Create the objects of the given type with the given inheritance mode on a non-inheritance-master node with the given channel
	 * @param type type of the objects
	 * @param master master node
	 * @param channel channel
	 * @return created objects. First object is the object on the master, second object is the object in the channel. If an inheritance type has position 0 in the array,
	 * the object does not exist for the type
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?>[] create(TestedType type, Node master, Node channel) throws NodeException {
		return create(type, master.getFolder(), channel);
	}

	/**
	 * Create the objects of the given type with the given inheritance mode below the given folder with the given channel
	 * @param type type of the objects
	 * @param folder folder to create the objects in
	 * @param channel channel
	 * @return created objects. First object is the object on the master, second object is the object in the channel. If an inheritance type has position 0 in the array,
	 * the object does not exist for the type
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?>[] create(TestedType type, Folder folder, Node channel) throws NodeException {
		// Slot 0 holds the master object and slot 1 the channel object. A slot that this
		// inheritance type does not fill stays null.
		LocalizableNodeObject<?>[] objects = new LocalizableNodeObject[2];
		// Only pages need a template. One template is created per call and shared by the objects
		// created here.
		Template template = type == TestedType.page ? Creator.createTemplate("Test template", "", folder) : null;
		switch (this) {
		case inherited:
			// Inherited: only the master object is created, and slot 1 stays null.
			objects[0] = type.create(folder, template);
			break;
		case localized:
			objects[0] = type.create(folder, template);
			// The master object must exist before it can be localized, so this follows the create
			// call.
			objects[1] = type.localize(objects[0], channel);
			break;
		case local:
			// Local: the object is created directly in the channel and slot 0 stays null.
			objects[1] = type.create(folder, null, template, channel);
			break;
		}
		return objects;
	}

	/**
	 * Create the published objects of the given type with the given inheritance mode on a non-inheritance-master node with the given channel
	 * @param type type of the objects
	 * @param master master node
	 * @param channel channel
	 * @return created objects. First object is the object on the master, second object is the object in the channel. If an inheritance type has position 0 in the array,
	 * the object does not exist for the type
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?>[] createPublished(TestedType type, Node master, Node channel) throws NodeException {
		return createPublished(type, master.getFolder(), channel);
	}

	/**
	 * Create the published objects of the given type with the given inheritance mode below the given folder with the given channel
	 * @param type type of the objects
	 * @param folder folder to create the objects in
	 * @param channel channel
	 * @return created objects. First object is the object on the master, second object is the object in the channel. If an inheritance type has position 0 in the array,
	 * the object does not exist for the type
	 * @throws NodeException
	 */
	public LocalizableNodeObject<?>[] createPublished(TestedType type, Folder folder, Node channel) throws NodeException {
		LocalizableNodeObject<?>[] objects = create(type, folder, channel);

		Transaction t = TransactionManager.getCurrentTransaction();
		for (int i = 0; i < objects.length; i++) {
			// instanceof is false for null, so empty slots are skipped. Only pages are published.
			if (objects[i] instanceof Page) {
				// The page is fetched again by id from the current transaction before publishing.
				t.<Page>getObject(Page.class, objects[i].getId(), true).publish();
			}
		}
		return objects;
	}

	/**
	 * Tell, whether an object of this inheritance type can have another object of the given childInheritance as a child
	 * @param childInheritance inheritance type of the child element
	 * @return true iff such a  relation is valid
	 */
	public boolean canContain(TestedInheritance childInheritance) {
		switch (this) {
		case local:
			// A local parent can only contain local children. Inherited and localized parents
			// accept any child type.
			return childInheritance == TestedInheritance.local;

		default:
			return true;
		}
	}
}
