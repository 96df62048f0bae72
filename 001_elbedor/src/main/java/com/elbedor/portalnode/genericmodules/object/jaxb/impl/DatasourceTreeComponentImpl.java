/*
 * Exposes the parsed settings of a datasource tree component. These cover which datasource feeds
 * it, the root and node rules that pick nodes, the relation list that links objects, the actions a
 * node offers, paging, display flags and free properties. The class itself defines only getters
 * and isSet checks, so its values come from unmarshalling. Attributes and optional elements are
 * null when absent, which the isSet checks report.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element datasourcetreecomponent: attributes id, class, label, datasource,
 * idattribute, sortby, sortorder, maxlevel; elements rootrule, noderule, relation, nodeactions,
 * paging, disableflapping, hideclosednodes, visible, properties.
 */
public class DatasourceTreeComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "class")
	protected String componentClass;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "datasource")
	protected String datasource;

	@XmlAttribute(name = "idattribute")
	protected String idAttribute;

	@XmlAttribute(name = "sortby")
	protected String sortby;

	@XmlAttribute(name = "sortorder")
	protected String sortorder;

	/**
	 * Integer, so a missing maxlevel stays null and isSetMaxlevel tells callers whether a depth
	 * limit was given.
	 */
	@XmlAttribute(name = "maxlevel")
	protected Integer maxlevel;

	@XmlElement(name = "rootrule")
	protected String rootRule;

	@XmlElement(name = "noderule")
	protected String nodeRule;

	/**
	 * Each relation element becomes a DSTreeComponentRelation in this list, which starts empty and
	 * keeps document order.
	 */
	@XmlElement(name = "relation", type = com.elbedor.portalnode.genericmodules.object.generator.DSTreeComponentRelation.class)
	protected java.util.List relations = new java.util.ArrayList();

	/**
	 * Bound to DatasourceTreeNodeActionsImpl, which carries the default action and the nodeaction
	 * list.
	 */
	@XmlElement(name = "nodeactions", type = DatasourceTreeNodeActionsImpl.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeActions nodeActions;

	/**
	 * Typed with the ComponentPaging of the form component package, not the jaxb interface that
	 * ComponentPagingImpl implements.
	 */
	@XmlElement(name = "paging")
	protected com.elbedor.portalnode.genericmodules.plugins.form.component.ComponentPaging paging;

	/**
	 * This field and the two flags after it are typed Object but bound as PBoolean; null means the
	 * element was absent.
	 */
	@XmlElement(name = "disableflapping", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object disableFlapping;

	@XmlElement(name = "hideclosednodes", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object hideClosedNodes;

	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties;

	public String getId() {
		return id;
	}

	public String getComponentClass() {
		return componentClass;
	}

	public boolean isSetComponentClass() {
		return componentClass != null;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSetLabel() {
		return label != null;
	}

	public String getDatasource() {
		return datasource;
	}

	public boolean isSetDatasource() {
		return datasource != null;
	}

	public String getIdAttribute() {
		return idAttribute;
	}

	public String getSortby() {
		return sortby;
	}

	public String getSortorder() {
		return sortorder;
	}

	public boolean isSetSortorder() {
		return sortorder != null;
	}

	public Integer getMaxlevel() {
		return maxlevel;
	}

	public boolean isSetMaxlevel() {
		return maxlevel != null;
	}

	public String getRootRule() {
		return rootRule;
	}

	public String getNodeRule() {
		return nodeRule;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public java.util.List getRelations() {
		return relations;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeActions getNodeActions() {
		return nodeActions;
	}

	public com.elbedor.portalnode.genericmodules.plugins.form.component.ComponentPaging getPaging() {
		return paging;
	}

	public boolean isSetPaging() {
		return paging != null;
	}

	public Object getDisableFlapping() {
		return disableFlapping;
	}

	public boolean isSetDisableFlapping() {
		return disableFlapping != null;
	}

	public Object getHideClosedNodes() {
		return hideClosedNodes;
	}

	public boolean isSetHideClosedNodes() {
		return hideClosedNodes != null;
	}

	public Object getVisible() {
		return visible;
	}

	public boolean isSetVisible() {
		return visible != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType getProperties() {
		return properties;
	}

	public boolean isSetProperties() {
		return properties != null;
	}
}
