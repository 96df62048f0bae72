package com.elbedor.contentnode.rest.util;

import java.util.Arrays;

import com.elbedor.contentnode.rest.model.perm.PermType;

/**
 * Pattern for changing a permission string: each position is '1' (grant), '0' (revoke) or '.' (keep the current bit)
 */
public class PermPattern {
	/**
	 * Length of permission strings
	 */
	public final static int LENGTH = 32;

	/**
	 * Pattern characters
	 */
	private final char[] pattern = new char[LENGTH];

	/**
	 * Create a pattern that keeps all bits
	 */
	public PermPattern() {
		Arrays.fill(pattern, '.');
	}

	/**
	 * Grant the permission
	 * @param type permission type
	 * @return fluent API
	 */
	public PermPattern grant(PermType type) {
		pattern[type.getBit()] = '1';
		return this;
	}

	/**
	 * Revoke the permission
	 * @param type permission type
	 * @return fluent API
	 */
	public PermPattern revoke(PermType type) {
		pattern[type.getBit()] = '0';
		return this;
	}

	/**
	 * Apply the pattern to the given permission string
	 * @param perms permission string (shorter strings are filled with '0')
	 * @return changed permission string
	 */
	public String apply(String perms) {
		return apply(perms, toString());
	}

	/**
	 * Apply a pattern to a permission string: positions of the pattern holding '0' or '1' replace the bit, all others
	 * ('.' or positions behind the end of the pattern) keep it
	 * @param perms permission string (shorter strings are filled with '0'), may be null
	 * @param pattern pattern
	 * @return changed permission string
	 */
	public static String apply(String perms, String pattern) {
		StringBuilder result = new StringBuilder(perms == null ? "" : perms);
		while (result.length() < LENGTH) {
			result.append('0');
		}
		for (int i = 0; i < Math.min(LENGTH, pattern.length()); i++) {
			char c = pattern.charAt(i);
			if (c == '0' || c == '1') {
				result.setCharAt(i, c);
			}
		}
		return result.toString();
	}

	@Override
	public String toString() {
		return new String(pattern);
	}
}
