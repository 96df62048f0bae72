package com.elbedor.contentnode.testutils;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Structure of nodes and channels for multichannelling tests: a master with a channel, a
 * subchannel and a side channel, and a second master with a channel
 */
public class ChannelStructure {

	/**
	 * Nodes of the structure
	 */
	public enum Channel {
		MASTER, CHANNEL, SUBCHANNEL, SIDECHANNEL, OTHERMASTER, OTHERCHANNEL, NONE;

		/**
		 * Channels of the main tree
		 */
		public static final List<Channel> mainTree = Arrays.asList(MASTER, CHANNEL, SUBCHANNEL, SIDECHANNEL);

		/**
		 * Channels of the other tree
		 */
		public static final List<Channel> otherTree = Arrays.asList(OTHERMASTER, OTHERCHANNEL);

		/**
		 * Check whether this is a master node
		 * @return true for a master
		 */
		public boolean isMaster() {
			return this == MASTER || this == OTHERMASTER;
		}

		/**
		 * Check whether this belongs to the main tree
		 * @return true for the main tree
		 */
		public boolean isMainTree() {
			return mainTree.contains(this);
		}

		/**
		 * Check whether this belongs to the other tree
		 * @return true for the other tree
		 */
		public boolean isOtherTree() {
			return otherTree.contains(this);
		}

		/**
		 * Check whether this is a (direct or indirect) channel of the given node
		 * @param master node
		 * @return true if this is a channel of it
		 */
		public boolean channelOf(Channel master) {
			switch (master) {
			case MASTER:
				return this == CHANNEL || this == SUBCHANNEL || this == SIDECHANNEL;
			case CHANNEL:
				return this == SUBCHANNEL;
			case OTHERMASTER:
				return this == OTHERCHANNEL;
			default:
				return false;
			}
		}
	}

	/**
	 * The nodes
	 */
	protected Map<Channel, Node> nodes = new EnumMap<>(Channel.class);

	/**
	 * Create the structure (nodes without languages)
	 * @throws NodeException
	 */
	public ChannelStructure() throws NodeException {
		this(new ContentLanguage[0]);
	}

	/**
	 * Create the structure with masters of the languages (in the current transaction, or in a transaction of its
	 * own if none is current)
	 * @param languages languages of the masters
	 * @throws NodeException
	 */
	public ChannelStructure(ContentLanguage... languages) throws NodeException {
		if (TransactionManager.getCurrentTransactionOrNull() != null) {
			create(languages);
			return;
		}
		try (Trx trx = new Trx()) {
			create(languages);
			trx.success();
		}
	}

	/**
	 * Create the nodes in the current transaction (committed without closing it)
	 * @param languages languages of the masters
	 * @throws NodeException
	 */
	protected void create(ContentLanguage... languages) throws NodeException {
		Node master = ContentNodeTestDataUtils.createNode("master", "Master", PublishTarget.NONE, languages);
		nodes.put(Channel.MASTER, master);
		Node channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "channel", "/");
		nodes.put(Channel.CHANNEL, channel);
		nodes.put(Channel.SUBCHANNEL, ContentNodeTestDataUtils.createChannel(channel, "Subchannel", "subchannel", "/"));
		nodes.put(Channel.SIDECHANNEL, ContentNodeTestDataUtils.createChannel(master, "Sidechannel", "sidechannel", "/"));
		Node otherMaster = ContentNodeTestDataUtils.createNode("othermaster", "Other Master", PublishTarget.NONE, languages);
		nodes.put(Channel.OTHERMASTER, otherMaster);
		nodes.put(Channel.OTHERCHANNEL, ContentNodeTestDataUtils.createChannel(otherMaster, "Other Channel", "otherchannel", "/"));
	}

	/**
	 * Get the node
	 * @param channel which node
	 * @return node (null for NONE)
	 */
	public Node getNode(Channel channel) {
		return nodes.get(channel);
	}

	/**
	 * Load the nodes again (in a new transaction)
	 * @throws NodeException
	 */
	public void reloadObjects() throws NodeException {
		for (Map.Entry<Channel, Node> entry : nodes.entrySet()) {
			Integer id = entry.getValue().getId();
			entry.setValue(Trx.supply(t -> t.getObject(Node.class, id)));
		}
	}
}
