package com.elbedor.contentnode.rest.model.response.cluster;

import java.io.Serializable;

/**
 * Information about a cluster member: its uuid and name
 */
public class MemberInfo implements Serializable {
	private static final long serialVersionUID = 2740951311829440557L;

	private String uuid;

	private String name;

	/**
	 * Get the uuid
	 * @return uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Set the uuid
	 * @param uuid uuid
	 * @return fluent API
	 */
	public MemberInfo setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name
	 * @param name name
	 * @return fluent API
	 */
	public MemberInfo setName(String name) {
		this.name = name;
		return this;
	}
}
