package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.NestedFormComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.NestedFormComponent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generator of a form nested into a view (element nestedformcomponent): its components are
 * generated with the id of the nested form as prefix. Opened through the property "open"; with
 * visibility="open" it is open from the start.
 */
public class NestedFormComponentGenerator extends NestedFormComponentImpl implements GeneratorInterface {

	private NestedFormComponent component;

	public FormComponent generateFormComponent(View view, String prefix) throws IllegalComponentIdException {
		component = new NestedFormComponent(getFormComponentName(prefix), "open".equals(getVisibility()));
		component.setView(view);
		if (isSetLabel()) {
			component.initLabel(getLabel());
		}
		for (Iterator i = getContent().iterator(); i.hasNext();) {
			Object element = i.next();

			if (element instanceof GeneratorInterface) {
				GeneratorInterface generator = (GeneratorInterface) element;

				component.setComponent(generator.getId(), generator.generateFormComponent(view, getFormComponentName(prefix)));
			}
		}
		view.addNestedForm(this);
		return component;
	}

	/**
	 * @return the generated component
	 */
	public NestedFormComponent getComponent() {
		return component;
	}

	/**
	 * Clear all components of the nested form
	 */
	public void clearForm() {
		for (Iterator i = getContent().iterator(); i.hasNext();) {
			Object element = i.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillFromObject(null);
			}
		}
	}

	/**
	 * Put the values of the components into the map (by property id)
	 * @param map map
	 */
	public void fillMapFromForm(Map map) {
		for (Iterator i = getContent().iterator(); i.hasNext();) {
			Object element = i.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillToMap(map);
			}
		}
	}

	/**
	 * Show the properties of the resolvable in the components
	 * @param object resolvable
	 */
	public void fillFormFromResolvable(Resolvable object) {
		for (Iterator i = getContent().iterator(); i.hasNext();) {
			Object element = i.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillFromResolvable(object);
			}
		}
	}

	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	public String getPropertyId() {
		return null;
	}

	public boolean preProcessing(ElbedorContentObject object, int action) {
		return true;
	}

	public void postProcessing(ElbedorContentObject object, int action) {
	}

	public void fillFromObject(ElbedorContentObject object) {
	}

	public void fillFromResolvable(Resolvable object) {
	}

	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
	}

	public void fillToMap(Map map) {
	}

	public void setVersionTimestamp(int versionTimestamp) {
	}
}
