package com.elbedor.lib.render;

import com.elbedor.api.lib.exception.NodeException;

/**
 * An object, that renders itself with the render type of the current transaction
 */
public interface Renderable {

	/**
	 * Render the object
	 * @param renderResult render result
	 * @return rendered code
	 * @throws NodeException
	 */
	String render(RenderResult renderResult) throws NodeException;
}
