package com.elbedor.contentnode.perm;

import com.elbedor.contentnode.rest.model.perm.PermType;

/**
 * An immutable set of permission bits
 */
public class Permissions {

	/**
	 * Bits
	 */
	private final char[] bits;

	/**
	 * Create an instance
	 * @param bits bits
	 */
	private Permissions(char[] bits) {
		this.bits = bits;
	}

	/**
	 * Get the permissions without any permission
	 * @return permissions
	 */
	public static Permissions get() {
		return new Permissions(PermHandler.EMPTY_PERM.toCharArray());
	}

	/**
	 * Get the permissions with the given permission types set in addition
	 * @param permissions permissions
	 * @param types permission types to set
	 * @return new permissions
	 */
	public static Permissions set(Permissions permissions, PermType... types) {
		char[] bits = permissions.bits.clone();

		for (PermType type : types) {
			bits[type.getBit()] = '1';
		}
		return new Permissions(bits);
	}

	/**
	 * Get the permission string of the permissions
	 * @param permissions permissions
	 * @return permission string
	 */
	public static String toString(Permissions permissions) {
		return new String(permissions.bits);
	}
}
