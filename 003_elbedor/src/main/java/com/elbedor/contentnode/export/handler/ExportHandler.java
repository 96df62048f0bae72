package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Export side of a handler
 */
public interface ExportHandler {

	/**
	 * Export the object with its dependencies
	 * @param export export
	 * @param object object
	 * @param included true if the object was included on purpose, false if it is a dependency
	 * @return true if the object was exported, false if it was handled before or is excluded
	 * @throws NodeException
	 */
	boolean exportObject(Export export, NodeObject object, boolean included) throws NodeException;

	/**
	 * Export an optional dependency of the main object, if it exists and is not excluded
	 * @param export export
	 * @param dependency dependency (may be null)
	 * @param mainObject main object
	 * @param referenceName name of the reference to the dependency (may be null)
	 * @throws NodeException
	 */
	void handleOptionalDependency(Export export, NodeObject dependency, NodeObject mainObject, String referenceName) throws NodeException;
}
