package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeDate;

/**
 * Stageable object that has versions and can be published and taken offline (now or planned): the content package
 * keeps its versions and its publishing state.
 */
public interface StageableVersionedNodeObject extends StageableNodeObject {
	/**
	 * Check whether the object is online
	 * @return true if online
	 */
	boolean isOnline();

	/**
	 * Check whether the object was modified since it was last published
	 * @return true if modified
	 */
	boolean isModified();

	/**
	 * Check whether the object has a planned publishing or taking offline
	 * @return true if planned
	 */
	boolean isPlanned();

	/**
	 * Get the time of the planned publishing
	 * @return time (0 if not planned)
	 */
	ContentNodeDate getTimePub();

	/**
	 * Get the versions of the object, the current version first
	 * @return versions
	 * @throws NodeException
	 */
	NodeObjectVersion[] getVersions() throws NodeException;

	/**
	 * Get the published version
	 * @return published version, null if the object is not online
	 * @throws NodeException
	 */
	default NodeObjectVersion getPublishedVersion() throws NodeException {
		for (NodeObjectVersion version : getVersions()) {
			if (version.isPublished()) {
				return version;
			}
		}
		return null;
	}

	/**
	 * Get the version that is published at the planned time: planning a publishing makes the current state a major
	 * version, so this is the newest major version that is not the published one
	 * @return planned version, null if no publishing is planned
	 * @throws NodeException
	 */
	default NodeObjectVersion getTimePubVersion() throws NodeException {
		if (getTimePub().getIntTimestamp() <= 0) {
			return null;
		}
		for (NodeObjectVersion version : getVersions()) {
			if (version.isMajor()) {
				return version.isPublished() ? null : version;
			}
		}
		return null;
	}
}
