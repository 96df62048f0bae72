package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

/**
 * Binding of the element textareacomponent: a multi-line text input (generated as multi-line
 * {@link com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator text component}).
 */
public class AnyComponentTextareacomponentImpl extends com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator {

	public boolean isMultiline() {
		return true;
	}
}
