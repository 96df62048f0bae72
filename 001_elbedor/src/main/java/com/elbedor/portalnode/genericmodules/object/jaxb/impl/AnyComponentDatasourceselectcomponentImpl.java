package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

/**
 * Binding of the element datasourceselectcomponent where it stands as a component of a view, a list or a nested form
 * (written by the view generator; read back as {@link com.elbedor.portalnode.genericmodules.object.generator.DSSelectCompGenerator}).
 */
public class AnyComponentDatasourceselectcomponentImpl extends com.elbedor.portalnode.genericmodules.object.generator.DSSelectCompGenerator {
}
