/*
 * Adds the settings of a datasource-fed selection to the shared form-component binding. These are
 * the datasource name, a rule element, the attributes used for the shown name and the stored
 * value, sort settings and a multivalue flag. Every value has a getter, a setter and a non-null
 * isSet check.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element datasourceselectcomponent: a selection of objects of a datasource.
 */
public class DatasourceSelectComponentImpl extends AbstractFormComponentImpl {

	@XmlAttribute(name = "datasource")
	protected String datasource;

	/**
	 * Unlike the values around it, rule is a child element, so its text sits between tags rather
	 * than in an attribute.
	 */
	@XmlElement(name = "rule")
	protected String rule;

	@XmlAttribute(name = "nameattribute")
	protected String nameAttribute;

	@XmlAttribute(name = "valueattribute")
	protected String valueAttribute;

	@XmlAttribute(name = "sortby")
	protected String sortBy;

	@XmlAttribute(name = "sortorder")
	protected String sortOrder;

	/**
	 * Boxed so a missing multivalue attribute stays null and can be told apart from an explicit
	 * false.
	 */
	@XmlAttribute(name = "multivalue")
	protected Boolean multivalue;

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public boolean isSetDatasource() {
		return datasource != null;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public boolean isSetRule() {
		return rule != null;
	}

	public String getNameAttribute() {
		return nameAttribute;
	}

	public void setNameAttribute(String nameAttribute) {
		this.nameAttribute = nameAttribute;
	}

	public boolean isSetNameAttribute() {
		return nameAttribute != null;
	}

	public String getValueAttribute() {
		return valueAttribute;
	}

	public void setValueAttribute(String valueAttribute) {
		this.valueAttribute = valueAttribute;
	}

	public boolean isSetValueAttribute() {
		return valueAttribute != null;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public boolean isSetSortBy() {
		return sortBy != null;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isSetSortOrder() {
		return sortOrder != null;
	}

	/**
	 * Reads false when the attribute is absent. Calling setMultivalue(false) keeps this false but
	 * makes isSetMultivalue true.
	 */
	public boolean isMultivalue() {
		return multivalue != null && multivalue.booleanValue();
	}

	public void setMultivalue(boolean multivalue) {
		this.multivalue = Boolean.valueOf(multivalue);
	}

	public boolean isSetMultivalue() {
		return multivalue != null;
	}
}
