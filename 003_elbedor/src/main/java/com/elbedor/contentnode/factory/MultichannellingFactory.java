package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Access to the objects of a channel set
 */
public class MultichannellingFactory {

	/**
	 * Get the variant of the object in the channel
	 * @param object object
	 * @param channel channel
	 * @return variant of the object in the channel or null
	 * @throws NodeException
	 */
	public static NodeObject getChannelVariant(LocalizableNodeObject<?> object, Node channel) throws NodeException {
		Integer id = object.getChannelSet().get(channel.getId());

		return id != null ? TransactionManager.getCurrentTransaction().getObject(object.getObjectInfo().getObjectClass(), id) : null;
	}
}
