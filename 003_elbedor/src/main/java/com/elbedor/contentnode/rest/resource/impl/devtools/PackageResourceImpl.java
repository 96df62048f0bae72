/*
 * Adds a template to a devtools package through an HTTP PUT, only when the DEVTOOLS feature is on.
 * The package is looked up by name, then the template is loaded from the current transaction by
 * the path value, and finally the template is synchronized into the package. If either lookup
 * finds nothing, a NOTFOUND response is returned before the package is changed.
 */
package com.elbedor.contentnode.rest.resource.impl.devtools;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.devtools.PackageSynchronizer;
import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.filters.RequiredFeature;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.resource.devtools.PackageResource;
import com.elbedor.contentnode.rest.resource.impl.AuthenticatedContentNodeResource;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * Packages of the devtools
 */
@RequiredFeature(Feature.DEVTOOLS)
@Path("/devtools/packages")
public class PackageResourceImpl extends AuthenticatedContentNodeResource implements PackageResource {

	@Override
	@PUT
	@Path("/{name}/templates/{template}")
	public GenericResponse addTemplate(@PathParam("name") String name, @PathParam("template") String template) throws NodeException {
		// A null synchronizer means no package of this name exists, so it is checked first and the
		// template is not loaded needlessly.
		PackageSynchronizer synchronizer = Synchronizer.getPackage(name);
		if (synchronizer == null) {
			return response(ResponseCode.NOTFOUND, "Package " + name + " does not exist");
		}
		Template object = getTransaction().getObject(Template.class, template);
		if (object == null) {
			return response(ResponseCode.NOTFOUND, "Template " + template + " does not exist");
		}
		// Only reached when both the package and the template exist; the success message repeats
		// the names exactly as given in the path.
		synchronizer.synchronize(object, true);
		return new GenericResponse(null, ResponseInfo.ok("Added template " + template + " to package " + name));
	}
}
