package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.util.Collections;
import java.util.Map;

/**
 * An object that may have localized copies in channels. Objects that are stored without channel
 * information are masters outside every channel: their channel set holds only themselves.
 * @param <T> class of the object
 */
public interface LocalizableNodeObject<T extends NodeObject> extends NodeObject {

	/**
	 * Get the channel of the object
	 * @return channel or null
	 * @throws NodeException
	 */
	default Node getChannel() throws NodeException {
		return null;
	}

	/**
	 * Get the master of the object
	 * @return master
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	default T getMaster() throws NodeException {
		return (T) this;
	}

	/**
	 * Check whether the object is a master
	 * @return true for masters
	 * @throws NodeException
	 */
	default boolean isMaster() throws NodeException {
		T master = getMaster();

		return master == this || equals(master);
	}

	/**
	 * Check whether the object is inherited into the current channel from its master (and not stored for the channel itself)
	 * @return true if inherited
	 * @throws NodeException
	 */
	default boolean isInherited() throws NodeException {
		return false;
	}

	/**
	 * Get the id of the channel set
	 * @return channel set id
	 */
	default Integer getChannelSetId() {
		return getId();
	}

	/**
	 * Get the ids of the objects in the channel set by channel id (0 for the master)
	 * @return channel set
	 * @throws NodeException
	 */
	default Map<Integer, Integer> getChannelSet() throws NodeException {
		Node channel = getChannel();

		return Collections.singletonMap(channel != null ? channel.getId() : 0, getId());
	}

	/**
	 * Set the channel information of the object
	 * @param channelId channel id (0 for none)
	 * @param channelSetId channel set id
	 * @param allowChange true to allow changing the channel of an existing object
	 * @throws NodeException if the object cannot be stored in the channel
	 */
	default void setChannelInfo(Integer channelId, Integer channelSetId, boolean allowChange) throws NodeException {
		if (channelId != null && channelId != 0) {
			throw new NodeException(getClass().getSimpleName() + " objects cannot be stored in channels");
		}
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

	/**
	 * Get information on the object type
	 * @return object info
	 */
	default ObjectInfo getObjectInfo() {
		return () -> getClass();
	}

	/**
	 * Information on the type of an object
	 */
	interface ObjectInfo {

		/**
		 * Get the class of the object
		 * @return class
		 */
		Class<? extends NodeObject> getObjectClass();
	}
}
