/*
 * Presents a REST user as a read-only Activiti User. The id, first and last name and email come
 * from the wrapped user, with the numeric id turned into a string. The setters ignore their
 * arguments, the password is always null, and no picture is reported.
 */
package com.elbedor.contentnode.activiti.session;

import org.activiti.engine.identity.User;

public class ContentnodeUser implements User {

	private static final long serialVersionUID = -2144879968282978471L;

	private com.elbedor.contentnode.rest.model.User restUser;

	public ContentnodeUser(com.elbedor.contentnode.rest.model.User restUser) {
		this.restUser = restUser;
	}

	@Override
	public String getId() {
		return restUser.getId().toString();

	}

	@Override
	public void setId(String id) {
	}

	@Override
	public String getFirstName() {
		return restUser.getFirstName();
	}

	@Override
	public void setFirstName(String firstName) {
	}

	@Override
	public void setLastName(String lastName) {
	}

	@Override
	public String getLastName() {
		return restUser.getLastName();
	}

	@Override
	public void setEmail(String email) {
	}

	@Override
	public String getEmail() {
		return restUser.getEmail();
	}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public void setPassword(String string) {
	}

	@Override
	public boolean isPictureSet() {
		return false;
	}
}
