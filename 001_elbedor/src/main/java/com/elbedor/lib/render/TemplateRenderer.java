package com.elbedor.lib.render;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Renderer of a template source in the scope of the objects pushed on the current render type.
 */
public interface TemplateRenderer {

	/**
	 * Render the template
	 * @param renderResult render result collecting messages and parameters
	 * @param template template source
	 * @return rendered content
	 * @throws NodeException
	 */
	String render(RenderResult renderResult, String template) throws NodeException;
}
