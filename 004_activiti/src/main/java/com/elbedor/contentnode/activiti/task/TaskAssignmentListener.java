/*
 * Notifies people of a task assignment through the autowired RestClientManager: a set assignee
 * gets a direct message, and otherwise the task's candidate users and groups do. The message
 * always uses the fixed key, with the acting user's id, the task name and the task id as
 * arguments. Any failure while sending is rethrown as an ActivitiException.
 */
package com.elbedor.contentnode.activiti.task;

import com.elbedor.contentnode.activiti.session.RestClientManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.task.IdentityLink;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TaskListener that will send a message to candidate users and groups or assignee informing about assignment.
 */
public class TaskAssignmentListener implements TaskListener {
	private static final long serialVersionUID = -8253113038812899456L;

	public static final String MSG_KEY = "task.assignment.msg";

	@Autowired
	protected RestClientManager restClientManager;

	@Override
	public void notify(DelegateTask delegateTask) {
		String authUserId = Authentication.getAuthenticatedUserId();
		String assignee = delegateTask.getAssignee();
		try {
			if (!StringUtils.isEmpty(assignee)) {
				// The assignee gets no message when it matches the authenticated user ignoring
				// case, so assigning a task to yourself sends nothing.
				if (!StringUtils.equalsIgnoreCase(assignee, authUserId)) {
					restClientManager.msgToUsers(Arrays.asList(assignee), MSG_KEY, Arrays.asList(authUserId, delegateTask.getName(), delegateTask.getId()));
				}
			} else {
				List<String> groupIds = new ArrayList<>();
				List<String> userIds = new ArrayList<>();
				// One identity link can add both a user id and a group id; empty ids are skipped
				// and duplicates are kept.
				for (IdentityLink candidate : delegateTask.getCandidates()) {
					if (!StringUtils.isEmpty(candidate.getUserId())) {
						userIds.add(candidate.getUserId());
					}
					if (!StringUtils.isEmpty(candidate.getGroupId())) {
						groupIds.add(candidate.getGroupId());
					}
				}
				// This is sent even when both lists are empty, for example for a task with no
				// candidates.
				restClientManager.msg(userIds, groupIds, MSG_KEY, Arrays.asList(authUserId, delegateTask.getName(), delegateTask.getId()));
			}

		} catch (Exception e) {
			throw new ActivitiException("Error while sending message", e);
		}
	}
}
