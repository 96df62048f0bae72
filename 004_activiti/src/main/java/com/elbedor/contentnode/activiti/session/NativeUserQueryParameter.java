package com.elbedor.contentnode.activiti.session;

/**
 * Names of the parameters of a native user query (answered by {@link ContentnodeUserManager}).
 */
public class NativeUserQueryParameter {
	/**
	 * Parameters that take a list of values (a user matches one of them)
	 */
	public static enum MultiValueParameter {
		id, firstName, lastName, email, group, groupType
	}

	/**
	 * Parameters that take a single value
	 */
	public static enum SingleValueParameter {
		firstNameLike, lastNameLike, fullNameLike, emailLike, sort, order
	}
}
