package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler.ObjectPermission;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.ModelBuilder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Access to pages for the REST resources, and the pages of the content server
 */
@Path("/page")
public class PageResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Load the page, which the user must be allowed to view
	 * @param id page id
	 * @return response with the page (NOTFOUND when it does not exist)
	 * @throws NodeException
	 */
	@GET
	@Path("/load/{id}")
	public PageLoadResponse load(@PathParam("id") String id) throws NodeException {
		PageLoadResponse response = new PageLoadResponse();
		try {
			response.setPage(ModelBuilder.getPage(getPage(ObjectTransformer.getInteger(id, null), ObjectPermission.view)));
			response.setResponseInfo(ResponseInfo.ok("Loaded page " + id));
		} catch (EntityNotFoundException e) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, e.getMessage()));
		}
		return response;
	}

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
