package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element feedbackcomponent: the place where the feedback of the actions naming it
 * (attribute feedback of an action) is shown.
 */
public class FeedbackComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "class")
	protected String componentClass;

	public String getId() {
		return id;
	}
}
