package com.elbedor.portalnode.portlet.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * security-role-ref of a portlet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityRoleRefType {

	@XmlElement(name = "role-name")
	protected String roleName;

	@XmlElement(name = "role-link")
	protected ValueType roleLink;

	/**
	 * @return role name used by the portlet
	 */
	public String getRoleName() {
		return roleName != null ? roleName.trim() : null;
	}

	/**
	 * @return role linked to
	 */
	public ValueType getRoleLink() {
		return roleLink;
	}
}
