package com.elbedor.contentnode.tests.nodecopy.util;

/**
 * Permission bits of a group on an object (a row of the table perm): the bits are stored as a string of
 * '0' and '1', bit 0 first.
 */
public class GCNPermission {

	/**
	 * Number of permission bits
	 */
	public final static int BITS = 32;

	/**
	 * Group id
	 */
	protected int usergroupId;

	/**
	 * Object type
	 */
	protected int objectType;

	/**
	 * Object id
	 */
	protected int objectId;

	/**
	 * Permission bits
	 */
	protected char[] bits = new char[BITS];

	/**
	 * Create an instance without permissions
	 * @param usergroupId group id
	 * @param objectType object type
	 * @param objectId object id
	 */
	public GCNPermission(int usergroupId, int objectType, int objectId) {
		this.usergroupId = usergroupId;
		this.objectType = objectType;
		this.objectId = objectId;
		java.util.Arrays.fill(bits, '0');
	}

	/**
	 * Create an instance with the stored permission bits
	 * @param usergroupId group id
	 * @param objectType object type
	 * @param objectId object id
	 * @param perm permission bits
	 */
	public GCNPermission(int usergroupId, int objectType, int objectId, String perm) {
		this(usergroupId, objectType, objectId);
		mergeBits(perm);
	}

	/**
	 * Set or unset a permission bit
	 * @param bit bit index
	 * @param granted true to grant
	 */
	public void setPermission(int bit, boolean granted) {
		bits[bit] = granted ? '1' : '0';
	}

	/**
	 * Check a permission bit
	 * @param bit bit index
	 * @return true if granted
	 */
	public boolean checkPermission(int bit) {
		return bits[bit] == '1';
	}

	/**
	 * Grant all permission bits
	 */
	public void grantAll() {
		java.util.Arrays.fill(bits, '1');
	}

	/**
	 * Add the granted bits of the given permission bits
	 * @param perm permission bits (may be null)
	 */
	public void mergeBits(String perm) {
		if (perm == null) {
			return;
		}
		for (int i = 0; i < Math.min(perm.length(), BITS); i++) {
			if (perm.charAt(i) == '1') {
				bits[i] = '1';
			}
		}
	}

	/**
	 * Get the group id
	 * @return group id
	 */
	public int getUsergroupId() {
		return usergroupId;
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
	 * Get the permission bits
	 * @return permission bits
	 */
	@Override
	public String toString() {
		return new String(bits);
	}
}
