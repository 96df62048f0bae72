/*
 * Generates a FeedbackComponent bound to the view, with the element's class when one is given. The
 * component is bound to no property, so the fill and processing hooks do nothing.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.FeedbackComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FeedbackComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;

import java.util.List;
import java.util.Map;

/**
 * Generator of the component showing the feedback of actions (element feedbackcomponent).
 */
public class FeedbackComponentGenerator extends FeedbackComponentImpl implements GeneratorInterface {

	public FormComponent generateFormComponent(View view, String prefix) throws IllegalComponentIdException {
		FeedbackComponent component = new FeedbackComponent(getFormComponentName(prefix));

		component.setView(view);
		// The field is read directly; null means the element set no class, and the component keeps
		// its default.
		if (componentClass != null) {
			component.initClassName(componentClass);
		}
		return component;
	}

	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	public String getPropertyId() {
		return null;
	}

	/**
	 * Always true, so this component never cancels a save, delete or create.
	 */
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

	/**
	 * Nothing is shown from an object, so the version is ignored.
	 */
	public void setVersionTimestamp(int versionTimestamp) {
	}
}
