package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An object that can be excluded from multichannelling (column mc_exclude: it is only visible in the node it is
 * stored for) or disinherited in channels (table disinherit, per channel set: it is not inherited into these
 * channels and their channels).
 * @param <T> class of the object
 */
public interface Disinheritable<T extends NodeObject> extends LocalizableNodeObject<T> {

	/**
	 * Check whether the object is excluded from multichannelling
	 * @return true if excluded
	 */
	default boolean isExcluded() {
		return ObjectTransformer.getBoolean(getField("mc_exclude"), false);
	}

	/**
	 * Get the channels, the object is disinherited in
	 * @return set of channels
	 * @throws NodeException
	 */
	default Set<Node> getDisinheritedChannels() throws NodeException {
		Set<Node> channels = new HashSet<>();

		if (!AbstractContentObject.isEmptyId(getId())) {
			channels.addAll(TransactionManager.getCurrentTransaction().getObjects(Node.class, MultichannellingFactory.getDisinheritedChannelIds(this)));
		}
		return channels;
	}

	/**
	 * Check whether new objects in the object (folder) are disinherited by default
	 * @return true if disinherited by default
	 */
	default boolean isDisinheritDefault() {
		return ObjectTransformer.getBoolean(getField("disinherit_default"), false);
	}

	/**
	 * Change the multichannelling restrictions of the object. The exclusion is written when the object is saved, the
	 * disinherited channels at once.
	 * @param excluded true to exclude the object from multichannelling
	 * @param disinheritedNodes channels to disinherit the object in
	 * @param recursive true to change the objects in a folder as well (they are saved)
	 * @throws NodeException
	 */
	default void changeMultichannellingRestrictions(boolean excluded, Set<Node> disinheritedNodes, boolean recursive) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		int objType = t.getTType(getClass());
		int channelSetId = getChannelSetId(true);

		setField("mc_exclude", excluded);
		DBUtils.executeUpdate("DELETE FROM disinherit WHERE obj_type = ? AND channelset_id = ?", objType, channelSetId);
		for (Node node : disinheritedNodes) {
			DBUtils.executeUpdate("INSERT INTO disinherit (obj_type, channelset_id, channel_id) VALUES (?, ?, ?)", objType, channelSetId, node.getId());
		}
		if (recursive) {
			for (Disinheritable<?> child : getDisinheritableChildren()) {
				child.changeMultichannellingRestrictions(excluded, disinheritedNodes, true);
				child.save();
			}
		}
	}

	/**
	 * Set whether new objects in the object are disinherited by default (written when the object is saved)
	 * @param disinheritDefault true to disinherit by default
	 * @param recursive true to change the folders in a folder as well (they are saved)
	 * @throws NodeException
	 */
	default void setDisinheritDefault(boolean disinheritDefault, boolean recursive) throws NodeException {
		setField("disinherit_default", disinheritDefault);
		if (recursive) {
			for (Disinheritable<?> child : getDisinheritableChildren()) {
				if (child instanceof Folder) {
					child.setDisinheritDefault(disinheritDefault, true);
					child.save();
				}
			}
		}
	}

	/**
	 * Disinherit a new object in the channels, its folder is disinherited in, if the folder disinherits new objects by default
	 * @throws NodeException
	 */
	default void inheritDisinheritDefault() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		int parentId = ObjectTransformer.getInt(getField(this instanceof Folder ? "mother" : "folder_id"), 0);
		Folder parent = parentId > 0 ? t.getObject(Folder.class, parentId, false, false) : null;

		if (parent == null || !parent.isDisinheritDefault()) {
			return;
		}
		Set<Integer> channelIds = MultichannellingFactory.getDisinheritedChannelIds(parent);

		if (!channelIds.isEmpty()) {
			int objType = t.getTType(getClass());
			int channelSetId = getChannelSetId(true);

			for (Integer channelId : channelIds) {
				DBUtils.executeUpdate("INSERT IGNORE INTO disinherit (obj_type, channelset_id, channel_id) VALUES (?, ?, ?)", objType, channelSetId, channelId);
			}
		}
	}

	/**
	 * Get the objects in a folder (for update), that can be disinherited: folders, pages, files and images
	 * @return objects, empty for objects that are no folders
	 * @throws NodeException
	 */
	default List<Disinheritable<?>> getDisinheritableChildren() throws NodeException {
		List<Disinheritable<?>> children = new ArrayList<>();

		if (this instanceof Folder) {
			Transaction t = TransactionManager.getCurrentTransaction();
			Folder folder = (Folder) this;
			List<NodeObject> objects = new ArrayList<>();

			objects.addAll(folder.getChildFolders());
			objects.addAll(folder.getPages());
			objects.addAll(folder.getFilesAndImages());
			for (NodeObject object : objects) {
				if (object instanceof Disinheritable) {
					children.add((Disinheritable<?>) t.getObject(object, true));
				}
			}
		}
		return children;
	}
}
