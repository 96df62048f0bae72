package com.elbedor.contentnode.rest.resource.devtools;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.rest.model.response.GenericResponse;

/**
 * Resource for the packages of the devtools
 */
public interface PackageResource {
	/**
	 * Add the template to the package (its files are written into the package directory)
	 * @param name package name
	 * @param template template id or global id
	 * @return response
	 * @throws NodeException
	 */
	GenericResponse addTemplate(String name, String template) throws NodeException;
}
