package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

/**
 * A text input (template TextComponent; entries size, multiline).
 */
public class TextComponent extends AbstractValueComponent {

	private int size = 30;

	private boolean multiline;

	/**
	 * Create an instance
	 * @param id id
	 */
	public TextComponent(String id) {
		super(id);
	}

	/**
	 * Create an instance without id
	 * @param label label
	 * @param size size of the input
	 */
	public TextComponent(I18nString label, int size) {
		super();
		initLabel(label);
		this.size = size;
	}

	/**
	 * @param multiline true for a text area
	 */
	public void initMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	/**
	 * @param size size of the input
	 */
	public void initSize(int size) {
		this.size = size;
	}

	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = super.render(prefix, style);

		data.put("size", Integer.valueOf(size));
		data.put("multiline", Boolean.valueOf(multiline));
		return data;
	}
}
