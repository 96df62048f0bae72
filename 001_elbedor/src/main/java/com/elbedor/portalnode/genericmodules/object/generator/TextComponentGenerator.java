/*
 * Generates a text input named from the prefix and this element, set up from label, class, size,
 * multiline, the visible, enabled and optional settings and the properties, and then moves its
 * value between the component and content objects, resolvables or maps under the property id. The
 * property id is the property attribute, or the id when no property is set. Every fill method uses
 * the component built by generateFormComponent, so that method must run first.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType.PropertyType;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.TextComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.TextComponent;

import java.util.List;
import java.util.Map;

/**
 * Generator of text inputs (element textcomponent) editing the attribute named by property (or
 * id).
 */
public class TextComponentGenerator extends TextComponentImpl implements GeneratorInterface {

	/**
	 * Null until generateFormComponent runs; the fill methods dereference it without a check.
	 */
	private TextComponent component;

	/**
	 * @see com.elbedor.portalnode.genericmodules.object.generator.GeneratorInterface#generateFormComponent(com.elbedor.portalnode.genericmodules.object.generator.View, java.lang.String)
	 */
	public FormComponent generateFormComponent(View view, String prefix) throws IllegalComponentIdException {
		component = new TextComponent(getFormComponentName(prefix));
		component.setView(view);
		if (isSetLabel()) {
			component.initLabel(getLabel());
		}
		if (isSetComponentClass()) {
			component.initClassName(getComponentClass());
		}
		if (isSetSize()) {
			// The bound Integer size is unboxed, and the call is only made when a size is set.
			component.initSize(getSize().intValue());
		}
		component.initMultiline(isMultiline());
		// Visible, enabled and optional are only applied when the bound value is a PBoolean; each
		// is given the view before it is handed to the component.
		if (getVisible() instanceof PBoolean) {
			((PBoolean) getVisible()).init(view);
			component.initVisible((PBoolean) getVisible());
		}
		if (getEnabled() instanceof PBoolean) {
			((PBoolean) getEnabled()).init(view);
			component.initEnabled((PBoolean) getEnabled());
		}
		if (getOptional() instanceof PBoolean) {
			((PBoolean) getOptional()).init(view);
			component.initOptional((PBoolean) getOptional());
		}
		if (isSetProperties()) {
			PropertyType[] properties = getProperties().getPropertyList();

			// Properties are passed to the component in array order, one id and value pair at a
			// time.
			for (int i = 0; i < properties.length; i++) {
				component.initComponentProperty(properties[i].getId(), properties[i].getValue());
			}
		}
		view.setFirstComponent(component);
		return component;
	}

	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	public String getPropertyId() {
		// The property attribute wins over id: with id="name" and property="title" the attribute
		// "title" is read and written; with neither set the result is null.
		return isSetProperty() ? getProperty() : getId();
	}

	public boolean preProcessing(ElbedorContentObject object, int action) {
		return true;
	}

	public void postProcessing(ElbedorContentObject object, int action) {
	}

	public void fillFromObject(ElbedorContentObject object) {
		// A content object is also a Resolvable, so it takes the same path; null clears the input.
		fillFromResolvable(object);
	}

	public void fillFromResolvable(Resolvable object) {
		// Null clears the input, and otherwise the property's value becomes the default; old
		// errors are cleared in both cases.
		if (object == null) {
			component.clear();
		} else {
			component.setDefaultValue(object.get(getPropertyId()));
		}
		component.clearErrors();
	}

	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
		// Without an object or a property id nothing is written and the list stays unchanged.
		if (object == null || getPropertyId() == null) {
			return;
		}
		try {
			object.setAttribute(getPropertyId(), component.getResultValue());
			// The list is shared by all components, so each name is added at most once.
			if (!writtenAttributes.contains(getPropertyId())) {
				writtenAttributes.add(getPropertyId());
			}
		} catch (Exception e) {
			// A failing setAttribute is not rethrown but shown as an error on the component under
			// the key "v", with the exception's message.
			component.setError("v", "cannot set attribute " + getPropertyId() + ": " + e.getMessage());
		}
	}

	public void fillToMap(Map map) {
		// Without a property id nothing is put into the map.
		if (getPropertyId() != null) {
			map.put(getPropertyId(), component.getResultValue());
		}
	}

	public void setVersionTimestamp(int versionTimestamp) {
	}
}
