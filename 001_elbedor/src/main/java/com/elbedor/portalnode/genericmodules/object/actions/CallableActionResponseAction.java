package com.elbedor.portalnode.genericmodules.object.actions;

/**
 * Marks pluggable actions that put a {@link CallableActionResponse} as result "response": the
 * response of a callable action is built from them.
 */
public interface CallableActionResponseAction {
}
