/*
 * Holds the fields JAXB binds from one portlet element of portlet.xml, with nested classes for
 * init params, supports, preferences, info and event references. Because the class is transient to
 * JAXB, its fields are mapped into the XML type of a subclass. List fields start as empty vectors,
 * so callers iterating them need no null check, while single elements such as info, preferences
 * and expiration cache are null when absent. Equality combines the portlet name with the trimmed
 * class, and the hash uses only the name.
 */
package com.elbedor.portalnode.portlet.jaxb;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

/**
 * One portlet of portlet.xml.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public class PortletType {

	/**
	 * init-param of a portlet
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class InitParam {
		@XmlElement
		public String name;

		@XmlElement
		public String value;
	}

	/**
	 * supports element: mime type and portlet modes
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Supports {
		/**
		 * PortletConfiguration treats a null mime type as "*", which matches every requested type.
		 */
		@XmlElement(name = "mime-type")
		public String mimeType;

		@XmlElement(name = "portlet-mode")
		public List<String> portletMode = new Vector<String>();
	}

	/**
	 * one preference
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Preference {
		@XmlElement
		public String name;

		/**
		 * Each value element adds one entry, so a preference can carry several values in document
		 * order.
		 */
		@XmlElement
		public List<String> value = new Vector<String>();

		/**
		 * Null when the element is missing; only Boolean.TRUE makes a preference read only.
		 */
		@XmlElement(name = "read-only")
		public Boolean readOnly;
	}

	/**
	 * portlet-preferences element
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Preferences {
		@XmlElement
		public List<Preference> preference = new Vector<Preference>();
	}

	/**
	 * portlet-info element
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Info {
		@XmlElement
		public String title;

		@XmlElement(name = "short-title")
		public String shortTitle;

		@XmlElement
		public String keywords;
	}

	/**
	 * reference to an event (qname or name)
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EventReference {
		/**
		 * When qname is set it takes precedence, and otherwise name is combined with the
		 * application's default namespace.
		 */
		@XmlElement
		public QName qname;

		@XmlElement
		public String name;
	}

	/**
	 * Both equality and hashing read the name through getValue.
	 */
	@XmlElement(name = "portlet-name")
	protected ValueType portletName;

	@XmlElement(name = "display-name")
	protected String displayName;

	@XmlElement(name = "portlet-class")
	protected String portletClass;

	@XmlElement(name = "init-param")
	protected List<InitParam> initParam = new Vector<InitParam>();

	@XmlElement(name = "expiration-cache")
	protected ExpirationCacheType expirationCache;

	@XmlElement(name = "supports")
	protected List<Supports> supports = new Vector<Supports>();

	@XmlElement(name = "supported-locale")
	protected List<String> supportedLocale = new Vector<String>();

	@XmlElement(name = "resource-bundle")
	protected String resourceBundle;

	@XmlElement(name = "portlet-info")
	protected Info portletInfo;

	@XmlElement(name = "portlet-preferences")
	protected Preferences portletPreferences;

	@XmlElement(name = "security-role-ref")
	protected List<SecurityRoleRefType> securityRoleRef = new Vector<SecurityRoleRefType>();

	@XmlElement(name = "supported-processing-event")
	protected List<EventReference> supportedProcessingEvent = new Vector<EventReference>();

	@XmlElement(name = "supported-publishing-event")
	protected List<EventReference> supportedPublishingEvent = new Vector<EventReference>();

	/**
	 * Identifiers may carry surrounding whitespace; callers trim them before resolving names.
	 */
	@XmlElement(name = "supported-public-render-parameter")
	protected List<String> supportedPublicRenderParameter = new Vector<String>();

	/**
	 * @return name of the portlet
	 */
	public ValueType getPortletName() {
		return portletName;
	}

	/**
	 * @return class of the portlet
	 */
	public String getPortletClass() {
		// Trimmed so that whitespace in the XML does not affect equality or class lookup.
		return portletClass != null ? portletClass.trim() : null;
	}

	/**
	 * @return expiration cache setting (or null)
	 */
	public ExpirationCacheType getExpirationCache() {
		return expirationCache;
	}

	/**
	 * @return security role references
	 */
	public List<SecurityRoleRefType> getSecurityRoleRef() {
		return securityRoleRef;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof PortletType)) {
			return false;
		}
		PortletType other = (PortletType) obj;
		String name = portletName != null ? portletName.getValue() : null;
		String otherName = other.portletName != null ? other.portletName.getValue() : null;
		// Two portlets without a name are equal whatever their classes; with a name, the classes
		// are compared after trimming and null mapped to "null", so " com.X " equals "com.X".
		return name != null ? name.equals(otherName) && String.valueOf(getPortletClass()).equals(String.valueOf(other.getPortletClass()))
				: otherName == null;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses only the name, which keeps equal objects on equal hashes; a missing name hashes to
		// 0.
		return portletName != null && portletName.getValue() != null ? portletName.getValue().hashCode() : 0;
	}
}
