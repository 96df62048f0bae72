package com.elbedor.portalnode.genericmodules.object.actions;

/**
 * Marks callable response actions whose response is a JavaScript function call.
 */
public interface FunctionCallableActionResponseAction extends CallableActionResponseAction {
}
