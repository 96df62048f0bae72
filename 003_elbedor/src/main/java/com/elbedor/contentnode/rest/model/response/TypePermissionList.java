package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.perm.TypePermissions;

/**
 * List of types or instances with the permissions of a group
 */
public class TypePermissionList extends AbstractListResponse<TypePermissions> {
	private static final long serialVersionUID = 168974356L;
}
