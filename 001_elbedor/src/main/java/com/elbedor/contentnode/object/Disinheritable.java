package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.util.Collections;
import java.util.Set;

/**
 * An object that can be excluded from multichannelling or disinherited in channels. Objects that
 * are stored without this information are inherited into every channel.
 * @param <T> class of the object
 */
public interface Disinheritable<T extends NodeObject> extends LocalizableNodeObject<T> {

	/**
	 * Check whether the object is excluded from multichannelling
	 * @return true if excluded
	 */
	default boolean isExcluded() {
		return false;
	}

	/**
	 * Get the channels, the object is disinherited in
	 * @return set of channels
	 * @throws NodeException
	 */
	default Set<Node> getDisinheritedChannels() throws NodeException {
		return Collections.emptySet();
	}

	/**
	 * Check whether new objects in the object (folder) are disinherited by default
	 * @return true if disinherited by default
	 */
	default boolean isDisinheritDefault() {
		return false;
	}

	/**
	 * Change the multichannelling restrictions of the object
	 * @param excluded true to exclude the object from multichannelling
	 * @param disinheritedNodes channels to disinherit the object in
	 * @param recursive true to change the contained objects as well
	 * @throws NodeException if the object cannot be restricted
	 */
	default void changeMultichannellingRestrictions(boolean excluded, Set<Node> disinheritedNodes, boolean recursive) throws NodeException {
		if (excluded || !disinheritedNodes.isEmpty()) {
			throw new NodeException(getClass().getSimpleName() + " objects cannot be excluded from channels");
		}
	}

	/**
	 * Set whether new objects in the object are disinherited by default
	 * @param disinheritDefault true to disinherit by default
	 * @param recursive true to change the contained objects as well
	 * @throws NodeException if the setting is not supported
	 */
	default void setDisinheritDefault(boolean disinheritDefault, boolean recursive) throws NodeException {
		if (disinheritDefault) {
			throw new NodeException(getClass().getSimpleName() + " objects cannot be disinherited by default");
		}
	}
}
