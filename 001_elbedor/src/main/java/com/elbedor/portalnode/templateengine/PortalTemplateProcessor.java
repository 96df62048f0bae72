package com.elbedor.portalnode.templateengine;

import com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.portalnode.portal.Portal;
import java.util.Map;

/**
 * Template processor that can also render in the context of the whole portal.
 */
public interface PortalTemplateProcessor extends TemplateProcessor {

	String getOutputForSource(String templateSource, Portal portal);

	String getOutputForSource(String templateSource, Portal portal, boolean allowCaching);

	String getOutput(Map map, Portal portal) throws TemplateNotFoundException;

	String getOutput(Map[] maps, Portal portal) throws TemplateNotFoundException;

	String getOutput(TemplateProcessor.SpecificationItem[] mandatoryItems, TemplateProcessor.SpecificationItem[] optionalItems, Portal portal)
			throws TemplateNotFoundException;

	/**
	 * Create a specification item
	 * @param key key
	 * @param value value
	 * @return item
	 */
	TemplateProcessor.SpecificationItem getSpecificationItem(String key, String value);
}
