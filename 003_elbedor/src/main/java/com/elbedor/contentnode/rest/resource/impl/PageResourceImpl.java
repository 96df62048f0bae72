package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;

/**
 * Access to pages for the REST resources
 */
public class PageResourceImpl {

	/**
	 * Get the page with the id, checking the permission of the user on the page's folder
	 * @param id page id
	 * @param perm required permission
	 * @return page
	 * @throws NodeException when the page does not exist (404) or the permission is missing
	 */
	public static Page getPage(Integer id, ObjectPermission perm) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = id == null ? null : t.getObject(Page.class, id);
		if (page == null) {
			throw new EntityNotFoundException(I18NHelper.get("page.notfound", String.valueOf(id)));
		}
		Folder folder = page.getFolder();
		if (folder == null || !t.getPermHandler().checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), perm.getPageBit())) {
			throw new InsufficientPrivilegesException(I18NHelper.get("page.nopermission", String.valueOf(id)));
		}
		return page;
	}
}
