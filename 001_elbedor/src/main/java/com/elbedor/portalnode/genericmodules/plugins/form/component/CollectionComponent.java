package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.plugins.form.Form;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletRequest;

/**
 * Base of components holding child components by name. The fields of a child are addressed as
 * "child.field"; the children are rendered into the entry "components" of the render data.
 */
public abstract class CollectionComponent extends AbstractComponent implements ResolvableComponent {

	/**
	 * logger
	 */
	protected com.elbedor.lib.log.NodeLogger logger = com.elbedor.lib.log.NodeLogger.getNodeLogger(getClass());

	/**
	 * children by name
	 */
	private Map components = new LinkedHashMap();

	protected CollectionComponent() {
		super();
	}

	protected CollectionComponent(String id) {
		super(id);
	}

	/**
	 * Set a child
	 * @param name name of the child
	 * @param component child
	 * @return the child formerly set under the name
	 * @throws IllegalComponentIdException if the child's id is not unique in the form
	 */
	public FormComponent setComponent(String name, FormComponent component) throws IllegalComponentIdException {
		if (getForm() != null) {
			component.setForm(getForm());
		}
		return (FormComponent) components.put(name, component);
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.ResolvableComponent#getComponent(java.lang.String)
	 */
	public FormComponent getComponent(String name) {
		return (FormComponent) components.get(name);
	}

	/**
	 * Remove a child
	 * @param name name of the child
	 * @return the removed child
	 */
	public FormComponent removeComponent(String name) {
		FormComponent component = (FormComponent) components.remove(name);

		if (component != null && getForm() != null) {
			getForm().unregisterElement(component);
		}
		return component;
	}

	/**
	 * @return names of the children
	 */
	public java.util.Set getComponentNames() {
		return new java.util.LinkedHashSet(components.keySet());
	}

	/**
	 * Resolve a descendant by its dotted path
	 * @param path path, e.g. "address.city"
	 * @return component or null
	 */
	public FormComponent resolveComponent(String path) {
		if (path == null || path.length() == 0) {
			return this;
		}
		int dot = path.indexOf('.');
		FormComponent child = getComponent(dot < 0 ? path : path.substring(0, dot));

		if (dot < 0 || child == null) {
			return child;
		}
		return child instanceof CollectionComponent ? ((CollectionComponent) child).resolveComponent(path.substring(dot + 1)) : null;
	}

	/**
	 * @return information about all descendants
	 */
	public Collection getFormInfos() {
		List infos = new ArrayList();

		for (Iterator i = components.values().iterator(); i.hasNext();) {
			FormComponent child = (FormComponent) i.next();

			infos.add(child.getFormInfo());
			if (child instanceof CollectionComponent) {
				infos.addAll(((CollectionComponent) child).getFormInfos());
			}
		}
		return infos;
	}

	/**
	 * Put the component and all children into the form
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.AbstractFormElement#setForm(com.elbedor.portalnode.genericmodules.plugins.form.Form)
	 */
	public void setForm(Form form) throws IllegalComponentIdException {
		super.setForm(form);
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			((FormComponent) i.next()).setForm(form);
		}
	}

	/**
	 * @return the fields of all children as "child.field"
	 */
	public List getFieldNames() {
		List names = new ArrayList();

		for (Iterator i = components.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			for (Iterator f = ((FormComponent) entry.getValue()).getFieldNames().iterator(); f.hasNext();) {
				names.add(entry.getKey() + "." + f.next());
			}
		}
		return names;
	}

	/**
	 * Give the values of "child.field" to the child
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.AbstractFormElement#setFieldValues(java.lang.String, java.util.Vector)
	 */
	public void setFieldValues(String fieldName, Vector values) {
		int dot = fieldName.indexOf('.');
		FormComponent child = dot > 0 ? getComponent(fieldName.substring(0, dot)) : null;

		if (child != null) {
			child.setFieldValues(fieldName.substring(dot + 1), values);
		} else {
			super.setFieldValues(fieldName, values);
		}
	}

	public boolean isFocusable(String fieldName) {
		int dot = fieldName.indexOf('.');
		FormComponent child = dot > 0 ? getComponent(fieldName.substring(0, dot)) : null;

		return child != null && child.isFocusable(fieldName.substring(dot + 1));
	}

	public void focus(String fieldName) {
		clearFocus();
		int dot = fieldName.indexOf('.');
		FormComponent child = dot > 0 ? getComponent(fieldName.substring(0, dot)) : null;

		if (child != null) {
			child.focus(fieldName.substring(dot + 1));
		}
	}

	/**
	 * Focus the preferred child or the first focusable field
	 */
	public void focus() {
		String preferred = getPreferredFocusComponent();

		if (preferred != null && getComponent(preferred) instanceof CollectionComponent) {
			((CollectionComponent) getComponent(preferred)).focus();
			return;
		}
		if (preferred != null && getComponent(preferred) != null) {
			for (Iterator i = getComponent(preferred).getFieldNames().iterator(); i.hasNext();) {
				String field = preferred + "." + i.next();

				if (isFocusable(field)) {
					focus(field);
					return;
				}
			}
		}
		for (Iterator i = getFieldNames().iterator(); i.hasNext();) {
			String field = (String) i.next();

			if (isFocusable(field)) {
				focus(field);
				return;
			}
		}
	}

	/**
	 * @return name of the child to focus first (null for the first focusable one)
	 */
	protected String getPreferredFocusComponent() {
		return null;
	}

	public String getFocusedField() {
		for (Iterator i = components.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object child = entry.getValue();
			String focused = child instanceof CollectionComponent ? ((CollectionComponent) child).getFocusedField()
					: (child instanceof AbstractComponent ? ((AbstractComponent) child).getFocusedField() : null);

			if (focused != null) {
				return entry.getKey() + "." + focused;
			}
		}
		return null;
	}

	public void clearFocus() {
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			Object child = i.next();

			if (child instanceof AbstractComponent) {
				((AbstractComponent) child).clearFocus();
			}
		}
	}

	/**
	 * Check the errors of all children, then of the component
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractComponent#onCheckErrors(boolean)
	 */
	public void onCheckErrors(boolean recursionCall) {
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			((FormComponent) i.next()).onCheckErrors(true);
		}
		super.onCheckErrors(recursionCall);
	}

	public boolean isError() {
		if (super.isError()) {
			return true;
		}
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			if (((FormComponent) i.next()).isError()) {
				return true;
			}
		}
		return false;
	}

	public Collection getErrorFields() {
		List fields = new ArrayList(super.getErrorFields());

		for (Iterator i = components.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			for (Iterator f = ((FormComponent) entry.getValue()).getErrorFields().iterator(); f.hasNext();) {
				fields.add(entry.getKey() + "." + f.next());
			}
		}
		return fields;
	}

	public void clearErrors() {
		super.clearErrors();
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			((FormComponent) i.next()).clearErrors();
		}
	}

	public void reset() {
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			((FormComponent) i.next()).reset();
		}
		super.reset();
	}

	public boolean isFinished() {
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			if (!((FormComponent) i.next()).isFinished()) {
				return false;
			}
		}
		return true;
	}

	public void onLoadFinished(PortletRequest portletRequest) {
		for (Iterator i = components.values().iterator(); i.hasNext();) {
			((FormComponent) i.next()).onLoadFinished(portletRequest);
		}
		super.onLoadFinished(portletRequest);
	}

	/**
	 * Render the visible children into the entry "components"
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent#render(com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer, com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle)
	 */
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = getRenderData("collection", style);
		List rendered = new ArrayList();

		for (Iterator i = components.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			FormComponent child = (FormComponent) entry.getValue();

			if (child.isVisible()) {
				rendered.add(child.render(prefix.getPrefixer((String) entry.getKey()), style));
			}
		}
		data.put("components", rendered);
		return data;
	}
}
