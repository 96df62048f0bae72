package com.elbedor.contentnode.activiti.session;

import org.activiti.engine.impl.interceptor.Session;
import org.activiti.engine.impl.interceptor.SessionFactory;
import org.activiti.engine.impl.persistence.entity.UserIdentityManager;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Session factory that makes the engine answer user queries with {@link ContentnodeUserManager}
 * (registered in processEngineConfiguration.customSessionFactories).
 */
public class ContentnodeUserManagerFactory implements SessionFactory {

	@Autowired
	protected RestClientManager restClientManager;

	@Override
	public Class<?> getSessionType() {
		return UserIdentityManager.class;
	}

	@Override
	public Session openSession() {
		return new ContentnodeUserManager(restClientManager);
	}

}
