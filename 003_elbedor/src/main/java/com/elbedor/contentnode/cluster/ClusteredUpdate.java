package com.elbedor.contentnode.cluster;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.etc.MaintenanceMode;
import com.elbedor.contentnode.factory.Trx;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;

/**
 * Can be used to inform all members of the cluster about an update
 */
public class ClusteredUpdate {
	/**
	 * Topic for sending update messages
	 */
	private static final String UPDATE_TOPIC = "clustered.update";

	/**
	 * Listener for the update topic
	 */
	private static MessageListener<Void> UPDATE_LISTENER = msg -> {
		// immediately give up master flag and let another member take over
		ClusterSupport.logger.info("Update in progress, giving up the master flag");
		// There is no publisher filter, so every member, including the sender, drops its flag.
		ClusterSupport.giveUpMasterFlag();
	};

	/**
	 * Add the message listeners
	 */
	static void addMessageListeners() {
		HazelcastInstance instance = ClusterSupport.get();

		if (instance != null) {
			// receive messages about giving up the master flag
			ITopic<Void> updateTopic = instance.getTopic(UPDATE_TOPIC);
			updateTopic.addMessageListener(UPDATE_LISTENER);
		}
	}
	
	/**
	 * Inform all members of the cluster about an Update in progress.
	 */
	public static void inform() {
		HazelcastInstance instance = ClusterSupport.get();

		if (instance != null) {
			// set maintenance mode to true
			try {
				// Maintenance mode is written before the topic is published. A failure here is
				// only logged, and the publish still happens.
				try (Trx trx = ContentNodeHelper.trx()) {
					MaintenanceMode.set(true, null, null);
					trx.success();
				}
			} catch (NodeException e) {
				ClusterSupport.logger.error("Error while setting maintenance mode", e);
			}

			ITopic<Void> updateTopic = instance.getTopic(UPDATE_TOPIC);
			// Receivers run UPDATE_LISTENER, not this method, so only this member sets maintenance
			// mode.
			updateTopic.publish(null);
		}
	}
}
