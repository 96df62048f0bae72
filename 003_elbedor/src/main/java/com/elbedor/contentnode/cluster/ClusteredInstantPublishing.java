package com.elbedor.contentnode.cluster;

import com.elbedor.contentnode.object.NodeObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;

/**
 * Informs the other cluster members about objects that were published instantly on this member
 * (topic instant.publishing): they drop the objects from their node object cache.
 */
public class ClusteredInstantPublishing {

	/**
	 * Instant publishing topic
	 */
	private static final String INSTANT_PUBLISHING_TOPIC = "instant.publishing";

	/**
	 * Listener for the topic
	 */
	private static MessageListener<CacheSyncMessage> LISTENER = msg -> ClusterSupport.executeIfNotFromLocal(msg, CacheSyncMessage::execute);

	/**
	 * Inform the other members that the object was published instantly
	 * @param clazz class of the object
	 * @param id id of the object
	 */
	public static void inform(Class<? extends NodeObject> clazz, Integer id) {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null) {
			ITopic<CacheSyncMessage> topic = instance.getTopic(INSTANT_PUBLISHING_TOPIC);
			topic.publish(new CacheSyncMessage().setType(CacheSyncMessageType.dirt).setClazz(clazz).setId(id));
		}
	}

	/**
	 * Add the listener to the topic
	 */
	static void addMessageListeners() {
		HazelcastInstance instance = ClusterSupport.get();
		if (instance != null) {
			ITopic<CacheSyncMessage> topic = instance.getTopic(INSTANT_PUBLISHING_TOPIC);
			topic.addMessageListener(LISTENER);
		}
	}
}
