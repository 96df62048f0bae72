package com.elbedor.contentnode.rest.model.response.cluster;

import java.io.Serializable;
import java.util.Set;

/**
 * Information about the cluster support: whether the feature is on, the cluster started and the
 * local member the master, the local member and the uuids of all members
 */
public class ClusterInfo implements Serializable {
	private static final long serialVersionUID = -8410468052893425406L;

	private boolean feature;

	private boolean started;

	private boolean master;

	private MemberInfo localMember;

	private Set<String> members;

	/**
	 * Check whether the feature is on
	 * @return true when on
	 */
	public boolean isFeature() {
		return feature;
	}

	/**
	 * Set whether the feature is on
	 * @param feature true when on
	 * @return fluent API
	 */
	public ClusterInfo setFeature(boolean feature) {
		this.feature = feature;
		return this;
	}

	/**
	 * Check whether the cluster support is started
	 * @return true when started
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Set whether the cluster support is started
	 * @param started true when started
	 * @return fluent API
	 */
	public ClusterInfo setStarted(boolean started) {
		this.started = started;
		return this;
	}

	/**
	 * Check whether the local member is the master
	 * @return true for the master
	 */
	public boolean isMaster() {
		return master;
	}

	/**
	 * Set whether the local member is the master
	 * @param master true for the master
	 * @return fluent API
	 */
	public ClusterInfo setMaster(boolean master) {
		this.master = master;
		return this;
	}

	/**
	 * Get the local member
	 * @return local member
	 */
	public MemberInfo getLocalMember() {
		return localMember;
	}

	/**
	 * Set the local member
	 * @param localMember local member
	 * @return fluent API
	 */
	public ClusterInfo setLocalMember(MemberInfo localMember) {
		this.localMember = localMember;
		return this;
	}

	/**
	 * Get the uuids of the members
	 * @return uuids
	 */
	public Set<String> getMembers() {
		return members;
	}

	/**
	 * Set the uuids of the members
	 * @param members uuids
	 * @return fluent API
	 */
	public ClusterInfo setMembers(Set<String> members) {
		this.members = members;
		return this;
	}
}
