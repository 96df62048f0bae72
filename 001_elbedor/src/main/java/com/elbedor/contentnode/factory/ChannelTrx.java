package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Node;

/**
 * Sets the channel of the current transaction until it is closed; closing restores the channel that was set before:
 * <pre>
 * try (ChannelTrx cTrx = new ChannelTrx(channel)) {
 *     ...
 * }
 * </pre>
 */
public class ChannelTrx implements AutoCloseable {

	/**
	 * The current transaction
	 */
	protected Transaction transaction;

	/**
	 * Set the channel
	 * @param channel channel, null for none
	 * @throws NodeException if there is no current transaction
	 */
	public ChannelTrx(Node channel) throws NodeException {
		this(channel != null ? channel.getId() : null);
	}

	/**
	 * Set the channel with the id
	 * @param channelId channel id, null or 0 for none
	 * @throws NodeException if there is no current transaction
	 */
	public ChannelTrx(Integer channelId) throws NodeException {
		transaction = TransactionManager.getCurrentTransaction();
		transaction.setChannelId(channelId);
	}

	@Override
	public void close() {
		transaction.resetChannel();
	}
}
