package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.SystemUser;

/**
 * Factory of users.
 */
public class SystemUserFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public SystemUserFactory(String configKey) {
		super(configKey);
		provide(SystemUser.class, SystemUser.TYPE_SYSTEMUSER, "systemuser", SystemUser::new);
	}
}
