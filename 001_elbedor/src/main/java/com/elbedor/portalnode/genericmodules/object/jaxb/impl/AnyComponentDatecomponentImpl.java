package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

/**
 * Binding of the element datecomponent where it stands as a component of a view, a list or a nested form
 * (written by the view generator; read back as {@link com.elbedor.portalnode.genericmodules.object.generator.DateComponentGenerator}).
 */
public class AnyComponentDatecomponentImpl extends com.elbedor.portalnode.genericmodules.object.generator.DateComponentGenerator {
}
