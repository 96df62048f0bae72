package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

/**
 * Binding of the element listcomponent where it stands as a component of a view, a list or a nested form.
 */
public class AnyComponentListcomponentImpl extends ListComponentImpl {
}
