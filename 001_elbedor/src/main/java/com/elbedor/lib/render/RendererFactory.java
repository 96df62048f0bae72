package com.elbedor.lib.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the template renderers by name (e.g. "content").
 */
public class RendererFactory {

	/**
	 * Registered renderers
	 */
	private static Map<String, TemplateRenderer> renderers = new HashMap<String, TemplateRenderer>();

	/**
	 * Register a renderer under a name, replacing one registered before
	 * @param name renderer name
	 * @param renderer renderer
	 */
	public static synchronized void registerRenderer(String name, TemplateRenderer renderer) {
		renderers.put(name, renderer);
	}

	/**
	 * Get the renderer of the given name
	 * @param name renderer name
	 * @return renderer or null if none is registered
	 */
	public static synchronized TemplateRenderer getRenderer(String name) {
		return renderers.get(name);
	}
}
