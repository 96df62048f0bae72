package com.elbedor.contentnode.cluster;

import com.elbedor.contentnode.object.NodeObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;

/**
 * Synchronizes the NodeObject caches across the cluster members.
 */
public class ClusteredNodeCache {

	/**
	 * Clustered cache topic
	 */
	private static final String CACHE_SYNC_TOPIC = "cache.sync";

	/**
	 * ClusterSync instance, to avoid messages being sent when sync is disabled.
	 */
	private static final ClusterSync sync = new ClusterSync();

	/**
	 * Listen to cache sync requests from other cluster members
	 */
	private static MessageListener<CacheSyncMessage> CACHE_SYNC_LISTENER = msg -> ClusterSupport.executeIfNotFromLocal(
		msg, m -> {
			// The publisher's own message is skipped. The handler runs inside the ClusterSync
			// transaction that clear() and dirt() check through allow(), so they stay gated while
			// it executes.
			try (ClusterSync.Trx trx = sync.get())
			{
				m.execute();
			}
		});

	/**
	 * Clear the whole cache on the other members
	 */
	public static void clear() {
		HazelcastInstance instance = ClusterSupport.get();
		// Publishes nothing when Hazelcast is not running or sync is disallowed. Every publisher
		// below follows this rule.
		if (instance != null && sync.allow()) {
			ITopic<CacheSyncMessage> cacheSyncTopic = instance.getTopic(CACHE_SYNC_TOPIC);
			cacheSyncTopic.publish(new CacheSyncMessage().setType(CacheSyncMessageType.clearall));
		}
	}

	/**
	 * Clear all cached objects of the given type on the other members
	 * @param clazz type the be cleared
	 */
	public static void clear(Class<? extends NodeObject> clazz) {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null && sync.allow()) {
			ITopic<CacheSyncMessage> cacheSyncTopic = instance.getTopic(CACHE_SYNC_TOPIC);
			cacheSyncTopic.publish(new CacheSyncMessage().setType(CacheSyncMessageType.cleartype).setClazz(clazz));
		}
	}

	/**
	 * Clear the cached object with the given type and id on the other members
	 * @param clazz type
	 * @param id id
	 */
	public static void clear(Class<? extends NodeObject> clazz, Integer id) {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null && sync.allow()) {
			ITopic<CacheSyncMessage> cacheSyncTopic = instance.getTopic(CACHE_SYNC_TOPIC);
			// Removes one object on the receivers. dirt() only marks it dirty.
			cacheSyncTopic.publish(new CacheSyncMessage().setType(CacheSyncMessageType.clearobject).setClazz(clazz).setId(id));
		}
	}

	/**
	 * Mark the cached object with the given type and id as dirty on the other members
	 * @param clazz type
	 * @param id id
	 */
	public static void dirt(Class<? extends NodeObject> clazz, Integer id) {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null && sync.allow()) {
			ITopic<CacheSyncMessage> cacheSyncTopic = instance.getTopic(CACHE_SYNC_TOPIC);
			cacheSyncTopic.publish(new CacheSyncMessage().setType(CacheSyncMessageType.dirt).setClazz(clazz).setId(id));
		}
	}

	/**
	 * Add cluster sync listener to the topic
	 */
	static void addMessageListeners() {
		HazelcastInstance instance = ClusterSupport.get();

		if (instance != null) {
			ITopic<CacheSyncMessage> cacheSyncTopic = instance.getTopic(CACHE_SYNC_TOPIC);
			// The same static listener instance is registered each time this runs with a live
			// instance.
			cacheSyncTopic.addMessageListener(CACHE_SYNC_LISTENER);
		}
	}
}
