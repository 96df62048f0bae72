package com.elbedor.portalnode.genericmodules.plugins.form.render;

import com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractComponent;

/**
 * Render data of a component: rendered with the template named like the component type.
 */
public class ComponentRenderData extends FormRenderData {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance with the entries component, objectname, type, classname, id, label
	 * @param templateProcessor template processor
	 * @param component component
	 * @param objectName name of the component's data in the template
	 * @param componentType type (template name)
	 * @param className css class
	 * @param id id
	 */
	public ComponentRenderData(FormTemplateProcessor templateProcessor, AbstractComponent component, String objectName, String componentType,
			String className, String id) {
		super(templateProcessor, componentType);
		put("component", component);
		put("objectname", objectName);
		put("type", componentType);
		put("classname", className);
		put("id", id);
		put("label", component.getLabel());
	}
}
