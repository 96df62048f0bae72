package com.elbedor.contentnode.rest.filters;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.rest.client.RestClient;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.lib.log.NodeLogger;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

/**
 * Request filter for the authentication: the query parameter "sid" must name a session of the
 * table systemsession, and the cookie GCN_SESSION_SECRET must hold its secret. The session and
 * its user become the session of the thread, so that
 * {@link ContentNodeHelper#trx()} opens transactions for the user. Requests without a valid session
 * are refused with 401. The request runs in a transaction of the session's user, which is
 * committed after successful responses and rolled back otherwise.
 */
@Provider
@Authenticated
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationRequestFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * Name of the query parameter holding the session id
	 */
	public final static String SESSION_ID_PARAM = "sid";

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		ContentNodeHelper.setSession(null, null);
		String sessionId = requestContext.getUriInfo().getQueryParameters().getFirst(SESSION_ID_PARAM);
		javax.ws.rs.core.Cookie secret = requestContext.getCookies().get(RestClient.SESSION_SECRET_COOKIE_NAME);
		Integer userId = null;

		if (sessionId != null) {
			try (Trx trx = new Trx()) {
				// the cookie must hold the session's secret (null-safe: no cookie for a session without secret)
				userId = DBUtils.select("SELECT user_id FROM systemsession WHERE id = ? AND secret <=> ?", st -> {
					st.setString(1, sessionId);
					st.setString(2, secret != null ? secret.getValue() : null);
				}, rs -> rs.next() ? rs.getInt("user_id") : null);
				trx.success();
			} catch (NodeException e) {
				NodeLogger.getNodeLogger(getClass()).error("Error while checking the session", e);
				requestContext.abortWith(Response.status(Status.INTERNAL_SERVER_ERROR).entity(MiscUtils.serverError()).build());
				return;
			}
		}

		if (userId == null) {
			GenericResponse response = new GenericResponse(new Message(Message.Type.CRITICAL, "Authentication required"),
					new ResponseInfo(ResponseCode.AUTHREQUIRED, "Invalid or missing session id"));
			requestContext.abortWith(Response.status(Status.UNAUTHORIZED).entity(response).build());
			return;
		}
		ContentNodeHelper.setSession(sessionId, userId);
		try {
			// the transaction of the request, finished by the response filter
			TransactionManager.setCurrentTransaction(NodeFactory.getInstance().createTransaction(sessionId, userId, true));
		} catch (NodeException e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while starting the transaction", e);
			requestContext.abortWith(Response.status(Status.INTERNAL_SERVER_ERROR).entity(MiscUtils.serverError()).build());
		}
	}

	/**
	 * Finish a transaction that the resource left current (committed for successful responses, else
	 * rolled back) and unset the session of the thread after the request
	 */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		ContentNodeHelper.setSession(null, null);
		Transaction t = TransactionManager.getCurrentTransactionOrNull();
		if (t != null) {
			TransactionManager.setCurrentTransaction(null);
			try {
				if (t.isOpen()) {
					if (responseContext.getStatus() < 400) {
						t.commit();
					} else {
						t.rollback();
					}
				}
			} catch (NodeException e) {
				NodeLogger.getNodeLogger(getClass()).error("Error while finishing the transaction", e);
				try {
					if (t.isOpen()) {
						t.rollback();
					}
				} catch (Exception e1) {
					NodeLogger.getNodeLogger(getClass()).error("Error while rolling back the transaction", e1);
				}
				if (responseContext.getStatus() < 400) {
					responseContext.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
					responseContext.setEntity(MiscUtils.serverError());
				}
			}
		}
	}
}
