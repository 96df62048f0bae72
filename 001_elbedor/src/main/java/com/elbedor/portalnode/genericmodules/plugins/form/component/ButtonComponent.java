package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.plugins.form.Form;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.button.Button;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;


/**
 * A component holding buttons (fields "name.v"); the buttons are registered with the form, which
 * processes their submits. Rendered into the entry buttons.
 */
public class ButtonComponent extends AbstractComponent {

	private Map buttons = new LinkedHashMap();

	/**
	 * Create an instance without buttons
	 */
	public ButtonComponent() {
		super();
	}

	/**
	 * Create an instance with one button (name "b")
	 * @param button button
	 */
	public ButtonComponent(Button button) {
		super();
		buttons.put("b", button);
	}

	/**
	 * Create an instance with id
	 * @param id id
	 */
	public ButtonComponent(String id) {
		super(id);
	}

	/**
	 * Set a button
	 * @param name name
	 * @param button button
	 * @throws IllegalComponentIdException
	 */
	public void setButton(String name, Button button) throws IllegalComponentIdException {
		if (getForm() != null) {
			button.setForm(getForm());
		}
		buttons.put(name, button);
	}

	/**
	 * @param name name
	 * @return button or null
	 */
	public Button getButton(String name) {
		return (Button) buttons.get(name);
	}

	public void setForm(Form form) throws IllegalComponentIdException {
		super.setForm(form);
		for (Iterator i = buttons.values().iterator(); i.hasNext();) {
			((Button) i.next()).setForm(form);
		}
	}

	public List getFieldNames() {
		List names = new ArrayList();

		for (Iterator i = buttons.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			for (Iterator f = ((Button) entry.getValue()).getFieldNames().iterator(); f.hasNext();) {
				names.add(entry.getKey() + "." + f.next());
			}
		}
		return names;
	}

	public void setFieldValues(String fieldName, Vector values) {
		int dot = fieldName.indexOf('.');
		Button button = dot > 0 ? getButton(fieldName.substring(0, dot)) : null;

		if (button != null) {
			button.setFieldValues(fieldName.substring(dot + 1), values);
		}
	}

	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = getRenderData("buttons", style);
		List rendered = new ArrayList();

		for (Iterator i = buttons.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Button button = (Button) entry.getValue();

			if (button.isVisible()) {
				rendered.add(button.render(prefix.getPrefixer((String) entry.getKey()), style));
			}
		}
		data.put("buttons", rendered);
		return data;
	}
}
