package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the objects of a channel set. The objects of a channel set are the master and its localized copies
 * (column channelset_id); the column channel_id names the channel an object is stored for (0 for the master node).
 * In a channel, the variant of the channel itself is visible, else the variant of its nearest master node, as long
 * as that variant is neither excluded from multichannelling nor disinherited in the channels in between.
 */
public class MultichannellingFactory {

	/**
	 * Get the variant of the object, that is visible in the channel
	 * @param object object
	 * @param channel channel (or master node)
	 * @return variant of the object visible in the channel or null if none is visible
	 * @throws NodeException
	 */
	public static <T extends NodeObject> T getChannelVariant(LocalizableNodeObject<T> object, Node channel) throws NodeException {
		return getChannelVariant(object, channel, false);
	}

	/**
	 * Get the variant of the object, that is visible in the channel
	 * @param object object
	 * @param channel channel (or master node)
	 * @param forUpdate true to get an instance to change
	 * @return variant or null if none is visible
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	public static <T extends NodeObject> T getChannelVariant(LocalizableNodeObject<T> object, Node channel, boolean forUpdate) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Map<Integer, Integer> channelSet = object.getChannelSet();
		List<Integer> chain = getChannelChain(channel);

		for (int i = 0; i < chain.size(); i++) {
			Integer variantId = channelSet.get(chain.get(i));

			if (variantId == null) {
				continue;
			}
			NodeObject variant = t.getObject(object.getClass(), variantId, forUpdate, false);

			if (variant == null) {
				continue;
			}
			if (i > 0 && !isInherited((LocalizableNodeObject<?>) variant, chain.subList(0, i))) {
				return null;
			}
			return (T) variant;
		}
		return null;
	}

	/**
	 * Check whether the object is visible in the node: it is the variant of its channel set, that is visible there, and
	 * it belongs to the tree of the node
	 * @param node node or channel
	 * @param object object
	 * @return true if visible
	 * @throws NodeException
	 */
	public static boolean isVisibleInNode(Node node, LocalizableNodeObject<?> object) throws NodeException {
		NodeObject variant = getChannelVariant(object, node);

		if (variant == null || !variant.getId().equals(object.getId())) {
			return false;
		}
		// objects of the master node are visible in the nodes of its tree only
		Node owningNode = object.getChannelId() == 0 ? object.getOwningNode() : null;

		return owningNode == null || node.equals(owningNode) || node.getMasterNodes().contains(owningNode);
	}

	/**
	 * Get the objects in a folder, as visible in the channel of the transaction (or else the channel of the folder, or else its
	 * node): the objects in any variant of the folder are got in their variant visible there, once for each channel set (objects in
	 * the wastebin as they are)
	 * @param folder folder
	 * @param clazz class of the objects
	 * @param sql query of the ids of the objects with "%s" for the placeholders of the folder ids
	 * @return objects in the order of the query
	 * @throws NodeException
	 */
	public static <T extends NodeObject> List<T> getChildren(Folder folder, Class<T> clazz, String sql) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		List<T> children = new ArrayList<>();

		if (folder.getId() == null) {
			return children;
		}
		Collection<Integer> folderIds = folder.getChannelSet().values();

		if (folderIds.isEmpty()) {
			folderIds = Collections.singleton(folder.getId());
		}
		Collection<Integer> parentIds = folderIds;
		List<Integer> ids = DBUtils.select(String.format(sql, String.join(", ", Collections.nCopies(parentIds.size(), "?"))), st -> {
			int i = 1;
			for (Integer id : parentIds) {
				st.setInt(i++, id);
			}
		}, DBUtils.IDLIST);
		Node node = t.getChannel() != null ? t.getObject(Node.class, t.getChannel()) : folder.getChannel() != null ? folder.getChannel() : folder.getOwningNode();
		Set<Integer> added = new HashSet<>();

		for (Integer id : ids) {
			T child = t.getObject(clazz, id, false, false);

			// objects in the wastebin are left as they are
			if (node != null && child instanceof LocalizableNodeObject && !((LocalizableNodeObject<?>) child).isDeleted()) {
				child = getChannelVariant((LocalizableNodeObject<T>) child, node);
				if (child == null || !isVisibleInNode(node, (LocalizableNodeObject<?>) child)) {
					continue;
				}
			}
			if (child != null && added.add(child.getId())) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Get the ids of the channel and its master nodes, the channel first, ending with 0 for the master node, that is no channel
	 * (its objects are stored with channel id 0)
	 * @param channel channel or master node, null for none
	 * @return list of channel ids
	 * @throws NodeException
	 */
	public static List<Integer> getChannelChain(Node channel) throws NodeException {
		List<Integer> chain = new ArrayList<>();

		if (channel != null && channel.isChannel()) {
			chain.add(channel.getId());
			for (Node master : channel.getMasterNodes()) {
				if (master.isChannel()) {
					chain.add(master.getId());
				}
			}
		}
		chain.add(0);
		return chain;
	}

	/**
	 * Check whether the variant is inherited into the channels (it is not excluded and not disinherited in any of them)
	 * @param variant variant
	 * @param channelIds ids of the channels
	 * @return true if inherited
	 * @throws NodeException
	 */
	public static boolean isInherited(LocalizableNodeObject<?> variant, List<Integer> channelIds) throws NodeException {
		if (ObjectTransformer.getBoolean(variant.getField("mc_exclude"), false)) {
			return false;
		}
		Set<Integer> disinherited = getDisinheritedChannelIds(variant);

		for (Integer channelId : channelIds) {
			if (disinherited.contains(channelId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the ids of the channels, the channel set of the object is disinherited in
	 * @param object object
	 * @return set of channel ids
	 * @throws NodeException
	 */
	public static Set<Integer> getDisinheritedChannelIds(LocalizableNodeObject<?> object) throws NodeException {
		int objType = TransactionManager.getCurrentTransaction().getTType(object.getClass());
		Integer channelSetId = object.getChannelSetId(false);

		if (channelSetId == null) {
			return new HashSet<>();
		}
		return DBUtils.select("SELECT channel_id id FROM disinherit WHERE obj_type = ? AND channelset_id = ?", st -> {
			st.setInt(1, objType);
			st.setInt(2, channelSetId);
		}, DBUtils.IDS);
	}
}
