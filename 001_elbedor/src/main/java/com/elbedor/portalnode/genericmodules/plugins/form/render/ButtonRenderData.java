package com.elbedor.portalnode.genericmodules.plugins.form.render;

import com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton;

/**
 * Render data of a button: rendered with the template "Button".
 */
public class ButtonRenderData extends FormRenderData {
	private static final long serialVersionUID = 1L;

	/**
	 * Render data of a button outside a form (renders nothing)
	 * @param id id
	 */
	public ButtonRenderData(String id) {
		super(null, null);
		put("id", id);
	}

	/**
	 * Create an instance with the entries button, type, classname, id, enabled, visible
	 * @param templateProcessor template processor
	 * @param button button
	 * @param buttonType type of the button
	 * @param className css class
	 * @param id id
	 */
	public ButtonRenderData(FormTemplateProcessor templateProcessor, DefaultButton button, String buttonType, String className, String id) {
		super(templateProcessor, "Button");
		put("button", button);
		put("type", buttonType);
		put("classname", className);
		put("id", id);
		put("enabled", Boolean.valueOf(button.isEnabled()));
		put("visible", Boolean.valueOf(button.isVisible()));
	}
}
