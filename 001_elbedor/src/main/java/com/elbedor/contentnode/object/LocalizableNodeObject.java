package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object that may have localized copies in channels. The channel information is stored in the columns of the
 * object's table: channel_id (the channel the object is stored for, 0 for the master node), channelset_id (shared by
 * the master and its localized copies) and is_master. Local objects of a channel are masters stored for the channel.
 * @param <T> class of the object
 */
public interface LocalizableNodeObject<T extends NodeObject> extends NodeObject {

	/**
	 * Columns that are not pushed to the master by {@link #pushToMaster(Node)}
	 */
	List<String> NOT_PUSHED = Arrays.asList("id", "uuid", "channel_id", "channelset_id", "is_master", "mc_exclude", "disinherit_default", "content_id",
			"cdate", "creator", "udate");

	/**
	 * Get a column value of the object (as set, or else as stored)
	 * @param column column
	 * @return value or null
	 */
	Object getField(String column);

	/**
	 * Set a column value of the object, written when the object is saved
	 * @param column column
	 * @param value value
	 */
	void setField(String column, Object value);

	/**
	 * Save the object
	 * @return true if anything was written
	 * @throws NodeException
	 */
	boolean save() throws NodeException;

	/**
	 * Get the name of the object
	 * @return name
	 */
	String getName();

	/**
	 * Set the name of the object
	 * @param name name
	 * @return the name before
	 * @throws NodeException if the object cannot be changed
	 */
	String setName(String name) throws NodeException;

	/**
	 * Make a copy of the object, that is not stored yet (a master of a new channel set)
	 * @return copy
	 * @throws NodeException
	 */
	NodeObject copy() throws NodeException;

	/**
	 * Get the id of the channel the object is stored for
	 * @return channel id, 0 for the master node
	 */
	default int getChannelId() {
		return ObjectTransformer.getInt(getField("channel_id"), 0);
	}

	/**
	 * Get the channel of the object
	 * @return channel or null for objects of the master node
	 * @throws NodeException
	 */
	default Node getChannel() throws NodeException {
		int channelId = getChannelId();

		return channelId > 0 ? TransactionManager.getCurrentTransaction().getObject(Node.class, channelId) : null;
	}

	/**
	 * Get the node, the object belongs to: the node of its folder (of the first folder, it is linked to)
	 * @return node or null
	 * @throws NodeException
	 */
	default Node getOwningNode() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer folderId = ObjectTransformer.getInteger(getField("folder_id"), null);

		if (ObjectTransformer.getInt(folderId, 0) == 0 && !AbstractContentObject.isEmptyId(getId())) {
			folderId = DBUtils.select("SELECT folder_id FROM template_folder WHERE template_id = ? ORDER BY folder_id", st -> st.setInt(1, getId()),
					DBUtils.firstInt("folder_id"));
		}
		Folder folder = folderId != null ? t.getObject(Folder.class, folderId, false, false) : null;

		return folder != null ? folder.getOwningNode() : null;
	}

	/**
	 * Get the master of the object
	 * @return master (the object itself for masters)
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	default T getMaster() throws NodeException {
		if (isMaster()) {
			return (T) this;
		}
		Transaction t = TransactionManager.getCurrentTransaction();
		Integer masterId = DBUtils.select("SELECT id FROM `" + t.getTable(getClass()) + "` WHERE channelset_id = ? AND is_master = 1",
				st -> st.setInt(1, getChannelSetId()), DBUtils.firstInt("id"));

		return masterId != 0 ? (T) t.getObject(getClass(), masterId, false, false) : (T) this;
	}

	/**
	 * Check whether the object is a master (a localized copy is not)
	 * @return true for masters
	 * @throws NodeException
	 */
	default boolean isMaster() throws NodeException {
		return ObjectTransformer.getBoolean(getField("is_master"), true);
	}

	/**
	 * Check whether the object is inherited into the channel of the current transaction from a master node (and not stored for the
	 * channel itself)
	 * @return true if inherited
	 * @throws NodeException
	 */
	default boolean isInherited() throws NodeException {
		int channelId = ObjectTransformer.getInt(TransactionManager.getCurrentTransaction().getChannel(), 0);

		return channelId != 0 && channelId != getChannelId();
	}

	/**
	 * Get the id of the channel set. A stored object, that has none yet, gets a new one.
	 * @return channel set id, null for new objects without channel set
	 * @throws NodeException
	 */
	default Integer getChannelSetId() throws NodeException {
		return getChannelSetId(!AbstractContentObject.isEmptyId(getId()));
	}

	/**
	 * Get the id of the channel set
	 * @param generate true to give the object a new channel set, if it has none yet
	 * @return channel set id, null if the object has none (and none was generated)
	 * @throws NodeException
	 */
	default Integer getChannelSetId(boolean generate) throws NodeException {
		int channelSetId = ObjectTransformer.getInt(getField("channelset_id"), 0);

		if (channelSetId == 0 && generate) {
			channelSetId = DBUtils.executeInsert("INSERT INTO channelset () VALUES ()", new Object[0]).get(0);
			if (!AbstractContentObject.isEmptyId(getId())) {
				DBUtils.executeUpdate("UPDATE `" + TransactionManager.getCurrentTransaction().getTable(getClass()) + "` SET channelset_id = ? WHERE id = ?",
						channelSetId, getId());
			}
			setField("channelset_id", channelSetId);
		}
		return channelSetId != 0 ? channelSetId : null;
	}

	/**
	 * Get the ids of the objects in the channel set (not deleted) by the id of the channel they are stored for (0 for the master node)
	 * @return channel set
	 * @throws NodeException
	 */
	default Map<Integer, Integer> getChannelSet() throws NodeException {
		Integer channelSetId = getChannelSetId(false);

		if (channelSetId == null) {
			return Collections.singletonMap(getChannelId(), getId());
		}
		return DBUtils.select("SELECT * FROM `" + TransactionManager.getCurrentTransaction().getTable(getClass()) + "` WHERE channelset_id = ?",
				st -> st.setInt(1, channelSetId), rs -> {
					Map<Integer, Integer> channelSet = new HashMap<>();
					ResultSetMetaData meta = rs.getMetaData();
					boolean hasDeleted = false;

					for (int i = 1; i <= meta.getColumnCount(); i++) {
						hasDeleted |= "deleted".equalsIgnoreCase(meta.getColumnLabel(i));
					}
					while (rs.next()) {
						if (!hasDeleted || rs.getInt("deleted") == 0) {
							channelSet.put(rs.getInt("channel_id"), rs.getInt("id"));
						}
					}
					return channelSet;
				});
	}

	/**
	 * Set the channel information of the object. The object is a localized copy, if the channel set has a master already,
	 * else it is the master.
	 * @param channelId channel id (null or 0 for the master node)
	 * @param channelSetId channel set id, null for a new channel set
	 * @param allowChange true to allow changing the channel of a stored object
	 * @throws NodeException if the channel of a stored object would change without allowChange
	 */
	default void setChannelInfo(Integer channelId, Integer channelSetId, boolean allowChange) throws NodeException {
		int newChannelId = ObjectTransformer.getInt(channelId, 0);

		if (!allowChange && !AbstractContentObject.isEmptyId(getId()) && newChannelId != getChannelId()) {
			throw new NodeException("The channel of " + this + " cannot be changed");
		}
		int newChannelSetId = ObjectTransformer.getInt(channelSetId, 0);

		if (newChannelSetId == 0) {
			setField("channelset_id", null);
			newChannelSetId = getChannelSetId(true);
		}
		int setId = newChannelSetId;
		Integer otherMaster = DBUtils.select("SELECT id FROM `" + TransactionManager.getCurrentTransaction().getTable(getClass())
				+ "` WHERE channelset_id = ? AND is_master = 1 AND id <> ?", st -> {
					st.setInt(1, setId);
					st.setInt(2, ObjectTransformer.getInt(getId(), 0));
				}, DBUtils.firstInt("id"));

		setField("channel_id", newChannelId);
		setField("channelset_id", newChannelSetId);
		setField("is_master", otherMaster == 0);
	}

	/**
	 * Set the channel information of a new object
	 * @param channelId channel id (null or 0 for the master node)
	 * @param channelSetId channel set id (as number or string), null for a new channel set
	 * @throws NodeException
	 */
	default void setChannelInfo(Integer channelId, Object channelSetId) throws NodeException {
		setChannelInfo(channelId, ObjectTransformer.getInteger(channelSetId, null), false);
	}

	/**
	 * Move the object into another channel
	 * @param channelId channel id (0 for none)
	 * @throws NodeException
	 */
	default void modifyChannelId(int channelId) throws NodeException {
		setChannelInfo(channelId, getChannelSetId(), true);
	}

	/**
	 * Get the variant of the object, that is visible in the channel
	 * @param channel channel
	 * @return variant or null if none is visible
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	default T getChannelVariant(Node channel) throws NodeException {
		return MultichannellingFactory.getChannelVariant(this, channel);
	}

	/**
	 * Push the object to the master node: a local object is moved into the master node, the values of a localized copy are
	 * written into the variant of the master node (the localized copy stays).
	 * @param master master node (or channel) to push to
	 * @throws NodeException if the master node has no variant of the object
	 */
	default void pushToMaster(Node master) throws NodeException {
		int targetChannelId = master.isChannel() ? master.getId() : 0;
		Transaction t = TransactionManager.getCurrentTransaction();

		if (isMaster()) {
			setChannelInfo(targetChannelId, getChannelSetId(), true);
			save();
			return;
		}
		NodeObject targetObject = MultichannellingFactory.getChannelVariant(this, master, true);

		if (!(targetObject instanceof LocalizableNodeObject) || targetObject.getId().equals(getId())) {
			throw new NodeException("Cannot push " + this + " to " + master + ": there is no variant in the master");
		}
		LocalizableNodeObject<?> target = (LocalizableNodeObject<?>) targetObject;
		Map<String, Object> row = DBUtils.select("SELECT * FROM `" + t.getTable(getClass()) + "` WHERE id = ?", st -> st.setInt(1, getId()), rs -> {
			Map<String, Object> values = new HashMap<>();
			ResultSetMetaData meta = rs.getMetaData();

			if (rs.next()) {
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					values.put(meta.getColumnLabel(i), rs.getObject(i));
				}
			}
			return values;
		});

		for (Map.Entry<String, Object> entry : row.entrySet()) {
			if (!NOT_PUSHED.contains(entry.getKey())) {
				target.setField(entry.getKey(), entry.getValue());
			}
		}
		target.save();
	}

	/**
	 * Check whether the object is in the wastebin
	 * @return true if deleted
	 */
	boolean isDeleted();

	/**
	 * Delete the object
	 * @param force true to delete it at once (instead of putting it into the wastebin)
	 * @throws NodeException
	 */
	void delete(boolean force) throws NodeException;
}
