package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The part of the channel tree, in which an object is visible: the node it is stored for and those channels of it, into
 * which it is inherited.
 */
public class ChannelTreeSegment {

	/**
	 * Node the object is stored for
	 */
	protected Node startChannel;

	/**
	 * Nodes of the segment, the start channel first
	 */
	protected Set<Node> nodes = new LinkedHashSet<>();

	/**
	 * Create the segment of the object
	 * @param object object
	 * @param includeOtherVariants true to include the channels, in which another variant of the object's channel set is visible
	 * @throws NodeException if the node of the object cannot be found
	 */
	public ChannelTreeSegment(LocalizableNodeObject<?> object, boolean includeOtherVariants) throws NodeException {
		startChannel = object.getChannel() != null ? object.getChannel() : object.getOwningNode();
		if (startChannel == null) {
			throw new NodeException("The node of " + object + " cannot be found");
		}
		nodes.add(startChannel);
		for (Node channel : startChannel.getAllChannels()) {
			if (includeOtherVariants || MultichannellingFactory.isVisibleInNode(channel, object)) {
				nodes.add(channel);
			}
		}
	}

	/**
	 * Get the node the object is stored for
	 * @return node
	 */
	public Node getStartChannel() {
		return startChannel;
	}

	/**
	 * Get the nodes of the segment
	 * @return nodes, the start channel first
	 */
	public Set<Node> getAllNodes() {
		return nodes;
	}
}
