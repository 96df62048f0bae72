package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeComponentRelation;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DatasourceTreeComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceTreeComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;

import java.util.List;
import java.util.Map;

/**
 * Generator class for datasource tree components (element datasourcetreecomponent of a view)
 */
public class DatasourceTreeCompGenerator extends DatasourceTreeComponentImpl implements GeneratorInterface {

	/**
	 * the form component that is generated
	 */
	private DatasourceTreeComponent datasourceTreeComponent;

	/**
	 * Create the tree component from the settings of the element
	 * @see com.elbedor.portalnode.genericmodules.object.generator.GeneratorInterface#generateFormComponent(com.elbedor.portalnode.genericmodules.object.generator.View, java.lang.String)
	 */
	public FormComponent generateFormComponent(View view, String idPrefix) throws IllegalComponentIdException {
		DatasourceTreeComponent tree = new DatasourceTreeComponent(getFormComponentName(idPrefix));

		this.datasourceTreeComponent = tree;
		if (isSetComponentClass()) {
			tree.initClassName(getComponentClass());
		}
		if (isSetLabel()) {
			tree.initLabel(getLabel());
		}
		// without own datasource the module's datasource parameter is used
		tree.initDatasourceName(isSetDatasource() ? getDatasource()
				: view.getModule().getElbedorPortletContext().getStringModuleParameter("datasource"));
		tree.setExpressionEvaluator(view.getViewExpressionEvaluator());
		tree.setParentView(view);
		tree.initRootRule(getRootRule());
		tree.initNodeRule(getNodeRule());
		tree.initIdAttribute(getIdAttribute());
		tree.initSortBy(getSortby());
		if (isSetSortorder()) {
			tree.initSortOrder(getSortorder());
		}
		if (isSetMaxlevel()) {
			tree.initMaxLevel(getMaxlevel().intValue());
		}

		// the relations are bound to the view (rules and sorting)
		List relationList = getRelations();
		DatasourceTreeComponentRelation[] relations = new DatasourceTreeComponentRelation[relationList.size()];

		for (int i = 0; i < relations.length; i++) {
			relations[i] = (DatasourceTreeComponentRelation) relationList.get(i);
			if (relations[i] instanceof DSTreeComponentRelation) {
				((DSTreeComponentRelation) relations[i]).init(view);
			}
		}
		tree.setRelations(relations);
		tree.setNodeActions(getNodeActions(), view);
		if (isSetPaging()) {
			tree.initPaging(getPaging());
		}
		if (isSetDisableFlapping() && getDisableFlapping() instanceof PBoolean) {
			((PBoolean) getDisableFlapping()).init(view);
			tree.initDisableFlapping((PBoolean) getDisableFlapping());
		}
		if (isSetHideClosedNodes() && getHideClosedNodes() instanceof PBoolean) {
			((PBoolean) getHideClosedNodes()).init(view);
			tree.initHideClosedNodes((PBoolean) getHideClosedNodes());
		}
		if (isSetVisible() && getVisible() instanceof PBoolean) {
			((PBoolean) getVisible()).init(view);
			tree.initVisible((PBoolean) getVisible());
		}
		if (isSetProperties()) {
			ComponentPropertiesType.PropertyType[] params = getProperties().getPropertyList();

			for (int i = 0; i < params.length; i++) {
				tree.initComponentProperty(params[i].getId(), params[i].getValue());
			}
		}
		return tree;
	}

	/**
	 * create the form component name of the field
	 * @param prefix
	 * @return the form component name
	 */
	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	/**
	 * The tree shows its datasource and is bound to no property of the view's object
	 * @return null
	 */
	public String getPropertyId() {
		return null;
	}

	/**
	 * @return always true
	 */
	public boolean preProcessing(ElbedorContentObject object, int action) {
		return true;
	}

	/**
	 * Nothing to do: the tree is bound to no property
	 */
	public void postProcessing(ElbedorContentObject object, int action) {
	}

	/**
	 * Nothing to fill: the tree is bound to no property
	 */
	public void fillFromObject(ElbedorContentObject object) {
	}

	/**
	 * Nothing to fill: the tree is bound to no property
	 */
	public void fillFromResolvable(Resolvable object) {
	}

	/**
	 * Nothing to fill: the tree is bound to no property
	 */
	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
	}

	/**
	 * Nothing to fill: the tree is bound to no property
	 */
	public void fillToMap(Map map) {
	}

	public void setVersionTimestamp(int versionTimestamp) {
		datasourceTreeComponent.setVersionTimestamp(versionTimestamp);
	}
}
