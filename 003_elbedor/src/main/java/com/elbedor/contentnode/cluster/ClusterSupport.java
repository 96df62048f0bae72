package com.elbedor.contentnode.cluster;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.rest.model.response.cluster.ClusterInfo;
import com.elbedor.contentnode.rest.model.response.cluster.MemberInfo;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Core component to utilize the cluster capabilities
 */
public final class ClusterSupport {

	/**
	 * Name of both the cluster-wide election lock and the member boolean attribute that marks the
	 * master.
	 */
	private static final String MASTER = "master";

	private final static String REQUEST_MASTER_TOPIC = "request.master";

	/**
	 * Every member gets the publish, including the sender. The sender sets its own flag and all
	 * others clear theirs, so at most the requester keeps the flag.
	 */
	private static MessageListener<Void> REQUEST_MASTER_LISTENER = msg -> {
		// if the request was sent by another member, the own flag has to be removed
		executeIfNotFromLocal(msg, m -> {
			giveUpMasterFlag();
		});

		// if the request was sent by the own member, the flag has to be set
		executeIfFromLocal(msg, m -> {
			HazelcastInstance instance = get();
			if (instance != null) {
				Member localMember = instance.getCluster().getLocalMember();
				localMember.setBooleanAttribute(MASTER, true);
			}
		});
	};

	private static ILock masterLock;

	private static HazelcastInstance instance;

	/**
	 * True between the MERGING and MERGED lifecycle events. While it is set, isMaster() returns
	 * false on this member.
	 */
	private static volatile boolean merging = false;

	static NodeLogger logger = NodeLogger.getNodeLogger(ClusterSupport.class);

	/**
	 * Initialize or deinitialize hazelcast support
	 * @throws NodeException
	 */
	public static void init() throws NodeException {
		if (NodeConfigRuntimeConfiguration.isFeature(Feature.CLUSTER)) {
			start();
		} else {
			stop();
		}
	}

	/**
	 * Start hazelcast
	 * @throws NodeException
	 */
	public static void start() throws NodeException {
		// Only the first call creates an instance. Later calls do nothing until stop() clears it.
		if (instance == null) {
			instance = Hazelcast.newHazelcastInstance();
			// masterLock must be assigned before electMaster(), which locks it. Listeners are
			// added only after the first election.
			masterLock = instance.getLock(MASTER);
			electMaster();
			addMessageListeners();
		}
	}

	/**
	 * Stop hazelcast
	 */
	public static void stop() {
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}

	/**
	 * Get information about the current cluster support status
	 * @return cluster information
	 */
	public static ClusterInfo getInfo() {
		HazelcastInstance instance = get();
		ClusterInfo info = new ClusterInfo()
			.setFeature(NodeConfigRuntimeConfiguration.isFeature(Feature.CLUSTER))
			.setMaster(isMaster())
			.setStarted(instance != null);

		if (instance != null) {
			Cluster cluster = instance.getCluster();
			info
				.setLocalMember(new MemberInfo().setUuid(cluster.getLocalMember().getUuid()).setName(instance.getName()))
				.setMembers(cluster.getMembers().stream().map(m -> m.getUuid()).collect(Collectors.toSet()));
		}

		return info;
	}

	/**
	 * Check whether this member is the master.
	 * During cluster split-merge this always returns false.
	 * @return true when this member is the master, false if not
	 */
	public static boolean isMaster() {
		HazelcastInstance instance = get();
		if (instance != null) {
			if (merging) {
				return false;
			} else {
				return isMaster(instance.getCluster().getLocalMember());
			}
		} else {
			// Without Hazelcast this member counts as master, so master-only work runs locally.
			return true;
		}
	}

	/**
	 * Set the own member as master
	 */
	public static void setMaster() {
		// Also returns here when Hazelcast is not running, because isMaster() is then true.
		if (isMaster()) {
			return;
		}

		HazelcastInstance instance = get();
		if (instance != null) {
			ITopic<Void> requestMasterTopic = instance.getTopic(REQUEST_MASTER_TOPIC);
			requestMasterTopic.publish(null);
		}
	}

	/**
	 * Acquire the clustered lock with the given name
	 * @param key key
	 * @throws InterruptedException
	 */
	public static void acquireLock(String key) throws InterruptedException {
		ILock lock = getLock(key);
		// When Hazelcast is not running, this returns at once and no lock is held.
		if (lock != null) {
			lock.lockInterruptibly();
		}
	}

	/**
	 * Acquire the clustered lock with the given name and timeout
	 * @param key key
	 * @param time the maximum time to wait for the lock
	 * @param unit the time unit of the time argument
	 * @throws NodeException
	 * @throws InterruptedException
	 */
	public static void acquireLock(String key, long time, TimeUnit unit) throws NodeException, InterruptedException {
		ILock lock = getLock(key);
		if (lock != null) {
			if (!lock.tryLock(time, unit)) {
				// On timeout the lock is not held, so the caller must not release it.
				throw new NodeException(String.format("Timeout of %d %s reached when trying to acquire lock %s", time, unit.name(), key));
			}
		}
	}

	/**
	 * Release the clustered lock with the given name
	 * @param key key
	 */
	public static void releaseLock(String key) {
		ILock lock = getLock(key);
		if (lock != null) {
			lock.unlock();
		}
	}

	/**
	 * Execute the given callable on the master node
	 * @param callable callable
	 * @return result of the callable execution
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public static <T> T callOnMaster(Callable<T> callable) throws InterruptedException, Exception {
		try {
			// when this is the master, we can already do everything locally
			if (isMaster()) {
				return callable.call();
			}

			HazelcastInstance instance = get();
			if (instance == null) {
				return callable.call();
			}

			// otherwise, the callable is submitted as task on the executor service to be processed on the master
			try {
				// The selector sends the task only to members whose master attribute is set. get()
				// waits without a timeout.
				return instance.getExecutorService("default").submit(callable, ClusterSupport::isMaster).get();
			} catch (ExecutionException e) {
				// Unwrap so callers see the callable's own exception. Throwables that are not
				// Exceptions stay wrapped.
				if (e.getCause() instanceof Exception) {
					throw (Exception) e.getCause();
				} else {
					throw e;
				}
			}
		} catch (ClusterWebApplicationException e) {
			throw e.transform();
		}
	}

	/**
	 * Execute the given callable on all members and return the result on this member
	 * @param callable callable
	 * @return result of the callable execution on this member
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public static <T> T callOnAllMembers(Callable<T> callable) throws InterruptedException, Exception {
		try {
			HazelcastInstance instance = get();
			if (instance == null) {
				return callable.call();
			}

			try {
				// The task runs on every member, but only the local member's future is awaited.
				// Results and failures from other members are ignored.
				return instance.getExecutorService("default").submitToAllMembers(callable).get(instance.getCluster().getLocalMember()).get();
			} catch (ExecutionException e) {
				if (e.getCause() instanceof Exception) {
					throw (Exception) e.getCause();
				} else {
					throw e;
				}
			}
		} catch (ClusterWebApplicationException e) {
			throw e.transform();
		}
	}

	/**
	 * Execute the given runnable on all other members
	 * @param runnable runnable
	 */
	public static void executeOnOtherMembers(Runnable runnable) {
		HazelcastInstance instance = get();
		if (instance != null) {
			try {
				// Runs on non-local members only and returns without waiting. Rejections are
				// swallowed, so nothing reaches the caller.
				instance.getExecutorService("default").executeOnMembers(runnable, m -> !m.localMember());
			} catch (RejectedExecutionException e) {
				// ignore rejected executions
			}
		}
	}

	/**
	 * Returns the clustered lock with the given name when hazelcast is running
	 * @param key key
	 * @return clustered lock or null when hazelcast is not running
	 */
	private static ILock getLock(String key) {
		HazelcastInstance instance = get();
		if (instance != null) {
			return instance.getLock(key);
		}
		return null;
	}

	/**
	 * If the given message was not sent from the local member, the given handler is executed
	 * @param msg message
	 * @param handler handler to be executed with the message object when the message was not sent from the local member
	 */
	static <T> void executeIfNotFromLocal(Message<T> msg, Consumer<T> handler) {
		Member publishingMember = msg.getPublishingMember();
		// Messages without a publishing member are ignored by both helpers.
		if (publishingMember != null && !publishingMember.localMember()) {
			handler.accept(msg.getMessageObject());
		}
	}

	/**
	 * If the given message was sent from the local member, the given handler is executed
	 * @param msg message
	 * @param handler handler to be executed with the message object when the message was sent from the local member
	 */
	static <T> void executeIfFromLocal(Message<T> msg, Consumer<T> handler) {
		Member publishingMember = msg.getPublishingMember();
		if (publishingMember != null && publishingMember.localMember()) {
			handler.accept(msg.getMessageObject());
		}
	}

	/**
	 * Get the Hazelcast instance.
	 * @return hazelcast instance or null
	 */
	static HazelcastInstance get() {
		return instance;
	}

	/**
	 * Give up the master flag from the local member
	 */
	static void giveUpMasterFlag() {
		HazelcastInstance instance = get();
		if (instance != null) {
			Member localMember = instance.getCluster().getLocalMember();
			// The attribute is written only when this member actually holds the flag.
			if (isMaster(localMember)) {
				localMember.setBooleanAttribute(MASTER, false);
			}
		}
	}

	/**
	 * Add messages listeners to the topics
	 */
	private static void addMessageListeners() {
		HazelcastInstance instance = get();
		if (instance != null) {
			instance.getCluster().addMembershipListener(new MembershipListener() {
				@Override
				public void memberRemoved(MembershipEvent membershipEvent) {
					logger.info(String.format("Removed %s", membershipEvent.getMember().getUuid()));
					// Re-elect only when the departed member held the flag.
					if (isMaster(membershipEvent.getMember())) {
						electMaster();
					}
				}

				@Override
				public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {

				}

				@Override
				public void memberAdded(MembershipEvent membershipEvent) {
					logger.info(String.format("Added %s", membershipEvent.getMember().getUuid()));
				}
			});

			instance.getLifecycleService().addLifecycleListener(event -> {
				logger.info(String.format("Lifecycle state changed to %s", event.getState()));

				switch (event.getState()) {
				case MERGING:
					merging = true;
					break;

				case MERGED:
					merging = false;
					// After a merge, each former part may bring its own master. Election removes
					// the duplicate flag from this member.
					electMaster();

					// when the cluster was merged, perform a full node cache clearance
					try {
						NodeFactory.getInstance().clear();
					} catch (NodeException e) {
						logger.error("Error while clearing node cache", e);
					}

					// after a cluster merge, issue a permstore init
					new PermSyncMessage().setType(PermSyncMessageType.init).execute();
					// and only then initialize the perm store clustered listeners again
					ClusteredPermissionStore.init();
					break;
				}
			});

			// handle requests for setting the current member as master
			ITopic<Void> requestMasterTopic = instance.getTopic(REQUEST_MASTER_TOPIC);
			requestMasterTopic.addMessageListener(REQUEST_MASTER_LISTENER);

			ClusteredUpdate.addMessageListeners();
			ClusteredNodeCache.addMessageListeners();
			ClusteredPermissionStore.addMessageListeners();
			ClusteredInstantPublishing.addMessageListeners();
		}
	}

	/**
	 * Elect the master node.
	 * When no master can be found, the local node elects itself as master.
	 * When multiple masters are found, the local node gives up its master flag.
	 */
	private static void electMaster() {
		HazelcastInstance instance = get();

		if (instance != null) {
			Cluster cluster = instance.getCluster();

			logger.info("Locking for master election");
			// The cluster-wide lock serializes elections, so two members cannot both see no master
			// and both flag themselves.
			masterLock.lock();
			try {
				logger.info("Locked for master election");
				if (cluster.getMembers().stream().filter(m -> isMaster(m)).findFirst().isPresent()) {
					// when a cluster node was elected as master, do nothing
					if (cluster.getMembers().stream().filter(m -> isMaster(m)).count() > 1) {
						// however, if there are multiple masters, remove the master flag...
						logger.info("Detected multiple masters in the cluster, giving up the master flag");
						// Only the local flag can be changed. If this member is not master, this
						// does nothing.
						giveUpMasterFlag();
					}
				} else {
					// when no cluster node is elected as master, try to elect myself
					cluster.getLocalMember().setBooleanAttribute(MASTER, true);
					logger.info("Cluster node was elected as new master");
				}
			} finally {
				masterLock.unlock();
				logger.info("Unlocked after master election");
			}
		}
	}

	/**
	 * Check whether the given member is a master
	 * @param member member
	 * @return true for master
	 */
	private static boolean isMaster(Member member) {
		// A missing attribute (null) counts as not master.
		return Boolean.TRUE == member.getBooleanAttribute(MASTER);
	}
}
