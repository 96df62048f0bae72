/*
 * Plugs ContentnodeGroupManager into the Activiti engine as the GroupIdentityManager session. Each
 * opened session is a new manager sharing the RestClientManager that Spring injects into this
 * factory.
 */
package com.elbedor.contentnode.activiti.session;

import org.activiti.engine.impl.interceptor.Session;
import org.activiti.engine.impl.interceptor.SessionFactory;
import org.activiti.engine.impl.persistence.entity.GroupIdentityManager;
import org.springframework.beans.factory.annotation.Autowired;

public class ContentnodeGroupManagerFactory implements SessionFactory {

	@Autowired
	protected RestClientManager restClientManager;

	@Override
	public Class<?> getSessionType() {
		return GroupIdentityManager.class;
	}

	@Override
	public Session openSession() {
		return new ContentnodeGroupManager(restClientManager);
	}

}
