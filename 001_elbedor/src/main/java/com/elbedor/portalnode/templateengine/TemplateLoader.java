package com.elbedor.portalnode.templateengine;

import com.elbedor.portalnode.portal.PortalWrapper;
import java.util.Properties;

/**
 * Loads the source of templates (e.g. from files).
 */
public interface TemplateLoader {

	/**
	 * Initialize the loader
	 * @param properties parameters of the loader
	 * @param wrapper portal wrapper
	 */
	void init(Properties properties, PortalWrapper wrapper);

	/**
	 * @param template template
	 * @return source of the template
	 * @throws com.elbedor.api.portalnode.templateengine.TemplateNotFoundException if the source cannot be read
	 */
	String getTemplateSource(Template template) throws com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;

	/**
	 * @param template template
	 * @return time of the last modification of the template source
	 */
	long getLastModified(Template template);
}
