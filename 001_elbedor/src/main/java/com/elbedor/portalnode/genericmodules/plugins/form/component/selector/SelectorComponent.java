/*
 * A form selector that extends CollectionComponent; its focus lookup and its render call both
 * return null, whatever prefix or style is passed in.
 */
package com.elbedor.portalnode.genericmodules.plugins.form.component.selector;

import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.component.CollectionComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

/**
 * Selector component
 */
public class SelectorComponent extends CollectionComponent {

	protected String getPreferredFocusComponent() {
		return null;
	}
	

	/**
	 * Callers get null rather than a FormRenderData, so they must check for it before use.
	 */
	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		return null;
	}
}
