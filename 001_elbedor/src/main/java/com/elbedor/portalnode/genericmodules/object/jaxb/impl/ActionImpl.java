/*
 * JAXB binding of an action element: the attributes id, class and feedback, and the child elements
 * rule, prule, parameters, onsuccess and onfailure. Every field has a getter, a setter and an
 * isSet test that is true when the field is non-null. The two nested classes have the same shape,
 * a message attribute and an actions element, and one of each can be attached for success and for
 * failure. Interface-typed fields name the class that JAXB has to create, such as the generator
 * ActionParameters for parameters and ActionSequenceInvoker for the follow-up actions.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element action: class, rules, parameters and follow-up actions.
 */
public class ActionImpl {

	@XmlAttribute(name = "id")
	protected String id;

	/**
	 * The XML attribute "class" is bound to className, since class cannot be a Java field name.
	 */
	@XmlAttribute(name = "class")
	protected String className;

	@XmlAttribute(name = "feedback")
	protected String feedback;

	/**
	 * Rule and prule are taken as the plain text of their elements; they are not parsed or checked
	 * here.
	 */
	@XmlElement(name = "rule")
	protected String rule;

	@XmlElement(name = "prule")
	protected String prule;

	/**
	 * Declared as the jaxb ActionParameters interface but unmarshalled as the generator class of
	 * the same name.
	 */
	@XmlElement(name = "parameters", type = com.elbedor.portalnode.genericmodules.object.generator.ActionParameters.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters parameters;

	/**
	 * Null when the element is absent; isSetOnsuccess and isSetOnfailure test for exactly that.
	 */
	@XmlElement(name = "onsuccess")
	protected OnsuccessTypeImpl onsuccess;

	@XmlElement(name = "onfailure")
	protected OnfailureTypeImpl onfailure;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSetId() {
		return id != null;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isSetClassName() {
		return className != null;
	}

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public boolean isSetFeedback() {
		return feedback != null;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	/**
	 * Only null counts as unset, so an empty rule element yields a set, empty rule.
	 */
	public boolean isSetRule() {
		return rule != null;
	}

	public String getPrule() {
		return prule;
	}

	public void setPrule(String prule) {
		this.prule = prule;
	}

	public boolean isSetPrule() {
		return prule != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters getParameters() {
		return parameters;
	}

	public void setParameters(com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters parameters) {
		this.parameters = parameters;
	}

	public boolean isSetParameters() {
		return parameters != null;
	}

	public OnsuccessTypeImpl getOnsuccess() {
		return onsuccess;
	}

	public void setOnsuccess(OnsuccessTypeImpl onsuccess) {
		this.onsuccess = onsuccess;
	}

	public boolean isSetOnsuccess() {
		return onsuccess != null;
	}

	public OnfailureTypeImpl getOnfailure() {
		return onfailure;
	}

	public void setOnfailure(OnfailureTypeImpl onfailure) {
		this.onfailure = onfailure;
	}

	public boolean isSetOnfailure() {
		return onfailure != null;
	}


	/**
	 * Binding of the elements onsuccess and onfailure: a message and follow-up actions.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class OnsuccessTypeImpl {
		@XmlAttribute(name = "message")
		protected String message;

		/**
		 * The actions element is unmarshalled as an ActionSequenceInvoker and exposed only through
		 * the Actions interface.
		 */
		@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
		protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public boolean isSetMessage() {
			return message != null;
		}

		public com.elbedor.portalnode.genericmodules.object.jaxb.Actions getActionContainer() {
			return actionContainer;
		}

		public void setActionContainer(com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer) {
			this.actionContainer = actionContainer;
		}

		public boolean isSetActionContainer() {
			return actionContainer != null;
		}
	}


	/**
	 * Binding of the elements onsuccess and onfailure: a message and follow-up actions.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class OnfailureTypeImpl {
		/**
		 * Same shape as OnsuccessTypeImpl, a message and follow-up actions, bound separately for
		 * the onfailure element.
		 */
		@XmlAttribute(name = "message")
		protected String message;

		@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
		protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public boolean isSetMessage() {
			return message != null;
		}

		public com.elbedor.portalnode.genericmodules.object.jaxb.Actions getActionContainer() {
			return actionContainer;
		}

		public void setActionContainer(com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer) {
			this.actionContainer = actionContainer;
		}

		public boolean isSetActionContainer() {
			return actionContainer != null;
		}
	}
}
