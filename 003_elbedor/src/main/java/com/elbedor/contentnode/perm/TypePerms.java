package com.elbedor.contentnode.perm;

/**
 * The types, on which permissions are granted to groups (by name, as the REST resources name them), with
 * their T_TYPE
 */
public enum TypePerms {
	admin(1), content(10000), node(10001), folder(10002), contentadmin(10010), pubqueue(10013), autoupdate(10036), contentstagingadmin(10050);

	/**
	 * T_TYPE
	 */
	private final int type;

	/**
	 * Create an instance
	 * @param type T_TYPE
	 */
	TypePerms(int type) {
		this.type = type;
	}

	/**
	 * Get the T_TYPE
	 * @return T_TYPE
	 */
	public int type() {
		return type;
	}
}
