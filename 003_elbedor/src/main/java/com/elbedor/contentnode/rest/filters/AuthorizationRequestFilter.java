/*
 * Checks the permissions that a resource class or method requires through RequiredPerm annotations
 * before the request reaches it. filter gathers the annotations from the invoked method and then
 * from its class, opens a transaction and passes each one in turn to check. check reads the
 * current transaction's permission handler, so it may only run while that transaction is open. The
 * first failed permission aborts the request with 403 Forbidden, and a NodeException aborts it
 * with 500.
 */
package com.elbedor.contentnode.rest.filters;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.Message.Type;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.lib.log.NodeLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

/**
 * Request filter for the authorization of Resource and Resource Method. This filter checks if all permissions required for the given
 * Resource or Resource Method are available.
 */
@Provider
@Authenticated
@Priority(Priorities.AUTHORIZATION)
public class AuthorizationRequestFilter implements ContainerRequestFilter {

	/**
	 * Resource Information of the resource that has been invoked.
	 */
	@Context
	ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// Method annotations are added before class annotations, so method-level permissions are
		// checked first.
		Collection<RequiredPerm> perms = new ArrayList<>();
		if (resourceInfo.getResourceMethod() != null) {
			perms.addAll(Arrays.asList(resourceInfo.getResourceMethod().getAnnotationsByType(RequiredPerm.class)));
		}
		if (resourceInfo.getResourceClass() != null) {
			perms.addAll(Arrays.asList(resourceInfo.getResourceClass().getAnnotationsByType(RequiredPerm.class)));
		}
		// Without any annotation no transaction is opened and the request passes unchanged.
		if (!perms.isEmpty()) {
			// check relies on TransactionManager.getCurrentTransaction, which needs this
			// transaction to be open.
			try (Trx trx = ContentNodeHelper.trx()) {
				for (RequiredPerm perm : perms) {
					if (!check(perm, requestContext)) {
						// check has already aborted the request, so the remaining permissions are
						// not checked.
						return;
					}
				}
			} catch (NodeException e) {
				NodeLogger.getNodeLogger(getClass()).error(e);
				requestContext.abortWith(Response.status(Status.INTERNAL_SERVER_ERROR).entity(MiscUtils.serverError()).build());
			}
		}
	}

	/**
	 * Check the given permission
	 * @param perm permission
	 * @param requestContext request context
	 * @return true when check succeeded
	 * @throws NodeException
	 */
	protected boolean check(RequiredPerm perm, ContainerRequestContext requestContext) throws NodeException {
		// A type of 0 requires nothing and always passes.
		if (perm.type() == 0) {
			return true;
		}
		Transaction t = TransactionManager.getCurrentTransaction();

		// An id of 0 is passed as null, so the bit is checked without a specific object id.
		if (!t.getPermHandler().checkPermissionBit(perm.type(), perm.id() == 0 ? null : perm.id(), perm.bit())) {
			GenericResponse response = new GenericResponse(
				new Message(Type.CRITICAL, I18NHelper.get("rest.permission.required")),
				new ResponseInfo(ResponseCode.PERMISSION, "Permission Error"));
			requestContext.abortWith(Response.status(Status.FORBIDDEN).entity(response).build());
			return false;
		}
		return true;
	}
}
