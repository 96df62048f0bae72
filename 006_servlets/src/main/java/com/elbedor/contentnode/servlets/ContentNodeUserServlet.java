package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets that work for a logged in user of the content server: the session id
 * (parameter sid) must name a session (table systemsession); the request is handled in a
 * transaction of the session's user, which is committed afterwards (rolled back on errors).
 */
public abstract class ContentNodeUserServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ContentNodeFactory factory = ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
		String sessionId = ObjectTransformer.getString(request.getParameter("sid"), null);
		Transaction t = null;

		try {
			t = factory.startTransaction(true);
			Integer userId = sessionId == null ? null
					: DBUtils.select("SELECT user_id FROM systemsession WHERE id = ?", st -> st.setString(1, sessionId),
							rs -> rs.next() ? rs.getInt("user_id") : null);

			t.rollback();
			t = null;
			if (userId == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "A valid session id (sid) is required");
				return;
			}
			t = factory.startTransaction(sessionId, userId, true);
			doGet(request, response, factory, t);
			t.commit();
			t = null;
		} catch (NodeException e) {
			logger.error("Error while handling the request", e);
			halt("Error while handling the request", response);
		} finally {
			if (t != null && t.isOpen()) {
				try {
					t.rollback();
				} catch (NodeException e) {
					logger.error("Error while rolling back", e);
				}
			}
		}
	}

	/**
	 * Handle the GET request in the transaction of the user
	 * @param request request
	 * @param response response
	 * @param factory content node factory
	 * @param t transaction
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract void doGet(HttpServletRequest request, HttpServletResponse response, ContentNodeFactory factory, Transaction t)
			throws ServletException, IOException;

	/**
	 * Stop handling the request: answer with an error (500) and the message
	 * @param message message
	 * @param response response
	 * @throws IOException
	 */
	protected void halt(String message, HttpServletResponse response) throws IOException {
		if (!response.isCommitted()) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
		}
	}
}
