package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

/**
 * Binding of the element buttoncomponent where it stands as a component of a view, a list or a nested form
 * (written by the view generator; read back as {@link com.elbedor.portalnode.genericmodules.object.generator.ButtonComponentGenerator}).
 */
public class AnyComponentButtoncomponentImpl extends com.elbedor.portalnode.genericmodules.object.generator.ButtonComponentGenerator {
}
