/*
 * Presents a REST group as a read-only Activiti Group. The id and name come from the wrapped
 * group, with the numeric id turned into a string. The type is the value given at construction,
 * and the setters ignore their arguments.
 */
package com.elbedor.contentnode.activiti.session;

import org.activiti.engine.identity.Group;

public class ContentnodeGroup implements Group {

	private static final long serialVersionUID = 7201522962283192831L;

	private com.elbedor.contentnode.rest.model.Group restGroup;

	private String type;

	public ContentnodeGroup(com.elbedor.contentnode.rest.model.Group restGroup, String type) {
		this.restGroup = restGroup;
		this.type = type;
	}

	@Override
	public String getId() {
		return restGroup.getId().toString();
	}

	@Override
	public void setId(String id) {
	}

	@Override
	public String getName() {
		return restGroup.getName();
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String string) {
	}

}
