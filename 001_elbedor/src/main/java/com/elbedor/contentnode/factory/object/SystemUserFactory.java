package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;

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
		provide(UserGroup.class, UserGroup.TYPE_USERGROUP, "usergroup", UserGroup::new);
	}
}
