package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Actions callable from JavaScript (element callableactions).
 */
public interface ViewNodesCallableactions {
}
