package com.elbedor.portalnode.templateparser;

import com.elbedor.portalnode.portal.ElbedorRenderRequest;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import java.io.IOException;
import javax.portlet.PortletException;

/**
 * A part of the layout template that renders a module.
 */
public interface Renderable {

	/**
	 * Render
	 * @param request render request
	 * @param response render response
	 * @throws PortletException
	 * @throws IOException
	 */
	void render(ElbedorRenderRequest request, ElbedorRenderResponse response) throws PortletException, IOException;
}
