/*
 * Binds one relation of a datasource tree: the linking attribute, its reverse, the mother object
 * type, sort settings and an optional rule element. The values are read-only here and null when
 * absent, which the isSet checks report.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element relation of a datasource tree (attributes attribute, reverseattribute,
 * motherobjecttype, sortby, sortorder, element rule).
 */
public class DatasourceTreeComponentRelationImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeComponentRelation {

	/**
	 * The only value here without an isSet check; callers get null when the attribute is missing.
	 */
	@XmlAttribute(name = "attribute")
	protected String attribute;

	@XmlAttribute(name = "reverseattribute")
	protected String reverseAttribute;

	@XmlAttribute(name = "motherobjecttype")
	protected String motherObjectType;

	@XmlAttribute(name = "sortby")
	protected String sortby;

	@XmlAttribute(name = "sortorder")
	protected String sortorder;

	/**
	 * rule is a child element, while every other value here is an attribute.
	 */
	@XmlElement(name = "rule")
	protected String rule;

	public String getAttribute() {
		return attribute;
	}

	public String getReverseAttribute() {
		return reverseAttribute;
	}

	public boolean isSetReverseAttribute() {
		return reverseAttribute != null;
	}

	public String getMotherObjectType() {
		return motherObjectType;
	}

	public boolean isSetMotherObjectType() {
		return motherObjectType != null;
	}

	public String getSortby() {
		return sortby;
	}

	public boolean isSetSortby() {
		return sortby != null;
	}

	public String getSortorder() {
		return sortorder;
	}

	public boolean isSetSortorder() {
		return sortorder != null;
	}

	public String getRule() {
		return rule;
	}

	public boolean isSetRule() {
		return rule != null;
	}
}
