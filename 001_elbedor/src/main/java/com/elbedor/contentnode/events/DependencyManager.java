package com.elbedor.contentnode.events;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.publish.PublishQueue.Action;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.contentnode.servlet.ContentNodeProcessor.QueueEntry;
import com.elbedor.lib.log.NodeLogger;

/**
 * Handles the events of objects: dirts the objects themselves and the objects depending on them
 * (dependencymap) in the publish queue, processes the dirt queue, and holds the transaction of the
 * publish process of the current thread.
 */
public class DependencyManager {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(DependencyManager.class);

	/**
	 * Objects already dirted while dependency triggering is on (type.id.channel), per thread
	 */
	private static ThreadLocal<Set<String>> triggered = new ThreadLocal<>();

	/**
	 * Publish transaction of the thread
	 */
	private static ThreadLocal<Transaction> publishTransaction = new ThreadLocal<>();

	/**
	 * Switch dependency triggering on for the current thread: every object is dirted at most once
	 * until it is reset
	 */
	public static void initDependencyTriggering() {
		triggered.set(new HashSet<>());
	}

	/**
	 * Switch dependency triggering off for the current thread
	 */
	public static void resetDependencyTriggering() {
		triggered.remove();
	}

	/**
	 * Check whether dependency triggering is on for the current thread
	 * @return true if it is
	 */
	public static boolean isDependencyTriggering() {
		return triggered.get() != null;
	}

	/**
	 * Start the publish transaction of the current thread (it becomes the current transaction)
	 * @param factory factory
	 * @throws NodeException
	 */
	public static void startPublishTransaction(ContentNodeFactory factory) throws NodeException {
		publishTransaction.set(factory.startTransaction(true));
	}

	/**
	 * Commit and close the publish transaction of the current thread (if one is open)
	 * @throws IllegalStateException if the commit fails
	 */
	public static void commitPublishTransaction() {
		Transaction t = publishTransaction.get();
		publishTransaction.remove();
		if (t != null && t.isOpen()) {
			try {
				t.commit(true);
			} catch (TransactionException e) {
				throw new IllegalStateException("Could not commit the publish transaction", e);
			}
		}
	}

	/**
	 * Get the publish transaction of the thread, if one is open, else the current transaction
	 * @return transaction
	 * @throws TransactionException if there is none
	 */
	public static Transaction getPublishOrCurrentTransaction() throws TransactionException {
		Transaction t = publishTransaction.get();
		return t != null && t.isOpen() ? t : TransactionManager.getCurrentTransaction();
	}

	/**
	 * Handle an event of an object: the object is dirted (or removed) in the publish queue and the
	 * objects depending on it are dirted
	 * @param objType object type
	 * @param objId object id
	 * @param properties changed properties (for moves: the node the object was moved from)
	 * @param eventMask event mask
	 * @param channelId channel (0 for all)
	 * @throws NodeException
	 */
	public static void triggerEvent(int objType, int objId, String[] properties, int eventMask, int channelId) throws NodeException {
		if (Events.isEvent(eventMask, Events.DELETE)) {
			dirt(objType, objId, Action.DELETE, channelId, null);
		} else if (Events.isEvent(eventMask, Events.CREATE)) {
			dirt(objType, objId, Action.CREATE, channelId, null);
		} else if (Events.isEvent(eventMask, Events.MOVE)) {
			int sourceNode = properties != null && properties.length > 0 ? ObjectTransformer.getInt(properties[0], 0) : 0;
			if (sourceNode > 0) {
				dirt(objType, objId, Action.DELETE, sourceNode, null);
			}
			dirt(objType, objId, Action.MODIFY, channelId, null);
		} else if (Events.isEvent(eventMask, Events.ONLINE)) {
			boolean online = objType == Page.TYPE_PAGE && DBUtils.select("SELECT online FROM page WHERE id = ?", ps -> ps.setInt(1, objId),
					rs -> rs.next() && rs.getInt(1) == 1);
			dirt(objType, objId, online ? Action.MODIFY : Action.DELETE, channelId, null);
		} else if (Events.isEvent(eventMask, Events.UPDATE)) {
			dirt(objType, objId, Action.MODIFY, channelId, properties);
		}
		dirtDependents(objType, objId, eventMask);
	}

	/**
	 * Process the entries of the dirt queue in their order: each is handled and removed, or marked as
	 * failed if handling throws
	 * @return number of handled entries
	 * @throws NodeException
	 */
	public static int processDirtQueue() throws NodeException {
		List<QueueEntry> entries = DBUtils.select("SELECT * FROM dirtqueue WHERE failed = 0 ORDER BY id", rs -> {
			List<QueueEntry> list = new ArrayList<>();
			while (rs.next()) {
				list.add(new QueueEntry(rs));
			}
			return list;
		});
		int handled = 0;
		for (QueueEntry entry : entries) {
			try {
				handleEntry(entry);
				DBUtils.executeUpdate("DELETE FROM dirtqueue WHERE id = ?", entry.getId());
				handled++;
			} catch (NodeException | RuntimeException e) {
				logger.error("Error while handling dirt queue entry " + entry.getId(), e);
				entry.setFailed(e);
			}
		}
		return handled;
	}

	/**
	 * Handle a dirt queue entry
	 * @param entry entry
	 * @throws NodeException
	 */
	protected static void handleEntry(QueueEntry entry) throws NodeException {
		int events = entry.getEvents();
		String[] properties = entry.getProperties();
		if (Events.isEvent(events, Events.PUBLISH)) {
			// a publish run started from the dirt queue (a running publish process handles the queue itself)
			if (!Publisher.isPublishing()) {
				new Publisher(TransactionManager.getCurrentTransaction().getNodeConfig().getConfigKey(), false).publish(TransactionManager.getCurrentTransaction());
			}
		} else if (Events.isEvent(events, Events.CR_MAINTENANCE)) {
			int crId = properties.length > 0 ? ObjectTransformer.getInt(properties[0], 0) : 0;
			List<Integer> nodeIds = DBUtils.select("SELECT id FROM node WHERE contentrepository_id = ?", ps -> ps.setInt(1, crId), DBUtils.IDLIST);
			int[] ids = nodeIds.stream().mapToInt(Integer::intValue).toArray();
			PublishQueue.dirtFolders(ids, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtImagesAndFiles(ids, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtPublishedPages(ids, null, 0, 0, Action.DEPENDENCY);
		} else if (Events.isEvent(events, Events.MAINTENANCE)) {
			int[] ids = null;
			if (properties.length > 0) {
				ids = new int[properties.length];
				for (int i = 0; i < properties.length; i++) {
					ids[i] = ObjectTransformer.getInt(properties[i], 0);
				}
			}
			switch (entry.getObjType()) {
			case Folder.TYPE_FOLDER:
				PublishQueue.dirtFolders(ids, null, 0, 0, Action.DEPENDENCY);
				break;
			case File.TYPE_FILE:
			case ImageFile.TYPE_IMAGE:
				PublishQueue.dirtImagesAndFiles(ids, null, 0, 0, Action.DEPENDENCY);
				break;
			case Page.TYPE_PAGE:
				PublishQueue.dirtPublishedPages(ids, null, 0, 0, Action.DEPENDENCY);
				break;
			default:
				throw new NodeException("Maintenance of objects of type " + entry.getObjType() + " is not supported");
			}
		} else {
			triggerEvent(entry.getObjType(), entry.getObjId(), properties, events, entry.getChannelId());
		}
	}

	/**
	 * Dirt the objects depending on the object for the event
	 * @param objType object type
	 * @param objId object id
	 * @param eventMask event mask
	 * @throws NodeException
	 */
	protected static void dirtDependents(int objType, int objId, int eventMask) throws NodeException {
		List<int[]> dependents = DBUtils.select(
				"SELECT DISTINCT dep_type, dep_id FROM dependencymap WHERE mod_type = ? AND mod_id = ? AND (mod_event_type & ?) != 0 AND (ignore_events & ?) = 0",
				ps -> {
					ps.setInt(1, objType);
					ps.setInt(2, objId);
					ps.setInt(3, eventMask);
					ps.setInt(4, eventMask);
				}, rs -> {
					List<int[]> list = new ArrayList<>();
					while (rs.next()) {
						list.add(new int[] { rs.getInt(1), rs.getInt(2) });
					}
					return list;
				});
		for (int[] dependent : dependents) {
			dirt(dependent[0], dependent[1], Action.DEPENDENCY, 0, null);
		}
	}

	/**
	 * Dirt an object, at most once while dependency triggering is on
	 * @param objType object type
	 * @param objId object id
	 * @param action action
	 * @param channelId channel
	 * @param attributes attributes (null for all)
	 * @throws NodeException
	 */
	protected static void dirt(int objType, int objId, Action action, int channelId, String[] attributes) throws NodeException {
		Set<String> done = triggered.get();
		if (done != null && !done.add(objType + "." + objId + "." + channelId + "." + action)) {
			return;
		}
		PublishQueue.dirtObject(objType, objId, action, channelId, attributes);
	}
}
