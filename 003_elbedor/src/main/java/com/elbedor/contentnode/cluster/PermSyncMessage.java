package com.elbedor.contentnode.cluster;

import java.io.Serializable;

/**
 * Message of the perm sync topic, which is applied to the permission store of the receiving member
 */
public class PermSyncMessage implements Serializable {
	private static final long serialVersionUID = -2006004457311911087L;

	private PermSyncMessageType type;

	private int groupId;

	private int roleId;

	private int objectType;

	private int objectId;

	/**
	 * Set the type
	 * @param type type
	 * @return fluent API
	 */
	public PermSyncMessage setType(PermSyncMessageType type) {
		this.type = type;
		return this;
	}

	/**
	 * Set the group id
	 * @param groupId group id
	 * @return fluent API
	 */
	public PermSyncMessage setGroupId(int groupId) {
		this.groupId = groupId;
		return this;
	}

	/**
	 * Set the role id
	 * @param roleId role id
	 * @return fluent API
	 */
	public PermSyncMessage setRoleId(int roleId) {
		this.roleId = roleId;
		return this;
	}

	/**
	 * Set the object
	 * @param objectType object type
	 * @param objectId object id
	 * @return fluent API
	 */
	public PermSyncMessage setObject(int objectType, int objectId) {
		this.objectType = objectType;
		this.objectId = objectId;
		return this;
	}

	/**
	 * Get the group id
	 * @return group id
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * Get the role id
	 * @return role id
	 */
	public int getRoleId() {
		return roleId;
	}

	/**
	 * Get the object type
	 * @return object type
	 */
	public int getObjectType() {
		return objectType;
	}

	/**
	 * Get the object id
	 * @return object id
	 */
	public int getObjectId() {
		return objectId;
	}

	/**
	 * Apply the message to the local permission store
	 */
	public void execute() {
		type.execute(this);
	}

	@Override
	public String toString() {
		return String.format("%s group %d role %d object %d.%d", type, groupId, roleId, objectType, objectId);
	}
}
