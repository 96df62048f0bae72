package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;

/**
 * Factory of folders and nodes.
 */
public class FolderFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public FolderFactory(String configKey) {
		super(configKey);
		provide(Folder.class, Folder.TYPE_FOLDER, "folder", Folder::new);
		provide(Node.class, Node.TYPE_NODE, "node", Node::new);
	}
}
