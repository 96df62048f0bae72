package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ActionParametersImpl;

/**
 * The parameters of an action.
 */
public class ActionParameters extends ActionParametersImpl {
}
