package com.elbedor.contentnode.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;

/**
 * Synchronizes the permission stores across the cluster members (topic perm.sync)
 */
public class ClusteredPermissionStore {

	/**
	 * Perm sync topic
	 */
	private static final String PERM_SYNC_TOPIC = "perm.sync";

	/**
	 * True when messages of other members are applied (set by {@link #init()})
	 */
	private static volatile boolean initialized = false;

	/**
	 * Listen to perm sync messages from other cluster members
	 */
	private static MessageListener<PermSyncMessage> PERM_SYNC_LISTENER = msg -> ClusterSupport.executeIfNotFromLocal(msg, m -> {
		if (initialized) {
			m.execute();
		}
	});

	/**
	 * Start applying the messages of other members
	 */
	public static void init() {
		initialized = true;
	}

	/**
	 * Send the message to the other members
	 * @param message message
	 */
	public static void publish(PermSyncMessage message) {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null) {
			ITopic<PermSyncMessage> topic = instance.getTopic(PERM_SYNC_TOPIC);
			topic.publish(message);
		}
	}

	/**
	 * Add the listener to the topic
	 */
	static void addMessageListeners() {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null) {
			ITopic<PermSyncMessage> topic = instance.getTopic(PERM_SYNC_TOPIC);
			topic.addMessageListener(PERM_SYNC_LISTENER);
			init();
		}
	}
}
