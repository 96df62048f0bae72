/*
 * Serves the TemplateManager's templates to Velocity. Velocity's resource name is the template's
 * internal id, the stream is the template source encoded as UTF-8, and reload checks compare the
 * template's last-modified time.
 */
package com.elbedor.portalnode.templateengine.templateprocessors;

import com.elbedor.portalnode.templateengine.Template;
import com.elbedor.portalnode.templateengine.TemplateManager;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity resource loader "elbedor": loads the templates of the {@link TemplateManager} by
 * their internal id.
 */
public class VelocityResourceLoader extends ResourceLoader {

	/**
	 * There is nothing to configure; every lookup goes through the TemplateManager singleton.
	 */
	public void init(ExtendedProperties configuration) {
	}

	private Template getTemplate(String name) throws ResourceNotFoundException {
		Template template = TemplateManager.getInstance().getTemplate(name);
		if (template == null) {
			throw new ResourceNotFoundException("template " + name + " not found");
		}
		return template;
	}

	public InputStream getResourceStream(String source) throws ResourceNotFoundException {
		try {
			return new ByteArrayInputStream(getTemplate(source).getSource().getBytes(StandardCharsets.UTF_8));
		} catch (ResourceNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a loader that cannot read the source, is reported to
			// Velocity as a missing resource.
			throw new ResourceNotFoundException("template " + source + " cannot be loaded: " + e.getMessage());
		}
	}

	public boolean isSourceModified(Resource resource) {
		// Any difference counts, not only a newer time, so a file whose timestamp moved back is
		// also reloaded.
		return getLastModified(resource) != resource.getLastModified();
	}

	public long getLastModified(Resource resource) {
		try {
			return getTemplate(resource.getName()).getLastModified();
		} catch (ResourceNotFoundException e) {
			// An unknown template reports 0.
			return 0;
		}
	}
}
