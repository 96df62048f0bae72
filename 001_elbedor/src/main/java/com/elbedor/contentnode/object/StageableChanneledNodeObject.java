package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Stageable object that lives in the multichannelling structure: master objects, their localized copies in channels
 * and objects local to a channel are staged with their channel information (channel and channel set).
 * @param <T> type of the object
 */
public interface StageableChanneledNodeObject<T extends NodeObject> extends StageableNodeObject, LocalizableNodeObject<T> {
	/**
	 * Move the object into the folder in the given node or channel (the object becomes local to the channel)
	 * @param node node or channel
	 * @param folder folder
	 * @throws NodeException
	 */
	default void setFolder(Node node, Folder folder) throws NodeException {
		modifyChannelId(node.isChannel() ? node.getId() : 0);
		if (this instanceof Folder) {
			((Folder) this).setMotherId(folder.getId());
		} else if (this instanceof File) {
			((File) this).setFolderId(folder.getId());
		} else if (this instanceof Page) {
			((Page) this).setFolderId(folder.getId());
		} else {
			throw new NodeException("Cannot move " + this + " into a folder");
		}
	}
}
