package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.rest.model.request.MessageSendRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

/**
 * Messages to users of the content server (table msg)
 */
@Path("/msg")
public class MessagingResourceImpl extends AuthenticatedContentNodeResource {

	/**
	 * Send the message from the session's user to the users and to the members of the groups: one row
	 * per recipient, with the translation of the request's UI language ("de" for language 1, else "en")
	 * @param request request
	 * @return response
	 * @throws NodeException
	 */
	@POST
	@Path("/send")
	public GenericResponse send(MessageSendRequest request) throws NodeException {
		if (request == null || request.getTranslations() == null || request.getTranslations().isEmpty()) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.INVALIDDATA, "No message given"));
		}
		String text = request.getTranslations().get(ContentNodeHelper.getLanguageId() == 1 ? "de" : "en");
		if (text == null) {
			text = request.getTranslations().values().iterator().next();
		}

		Set<Integer> recipients = new TreeSet<>();
		if (request.getToUserId() != null) {
			recipients.addAll(request.getToUserId());
		}
		if (request.getToGroupId() != null) {
			for (Integer groupId : request.getToGroupId()) {
				recipients.addAll(DBUtils.select("SELECT user_id id FROM user_group WHERE usergroup_id = ?", st -> st.setInt(1, groupId), DBUtils.IDS));
			}
		}

		Transaction t = TransactionManager.getCurrentTransaction();
		for (Integer userId : recipients) {
			DBUtils.executeUpdate("INSERT INTO msg (from_user_id, to_user_id, msg, timestamp) VALUES (?, ?, ?, ?)", t.getUserId(), userId, text,
					(int) (System.currentTimeMillis() / 1000));
		}
		return new GenericResponse(null, ResponseInfo.ok("Message sent to " + recipients.size() + " users"));
	}
}
