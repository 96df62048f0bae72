package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

/**
 * Binding of the element labelcomponent: a text (i18n key, attribute label) shown in a view, generated as a list
 * without components.
 */
public class AnyComponentLabelcomponentImpl extends com.elbedor.portalnode.genericmodules.object.generator.ListComponentGenerator {
}
