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

	/**
	 * Register the renderers configured in the preferences: the property map contentnode.renderers names the
	 * renderer classes (with a constructor without arguments) by renderer name
	 * @param preferences preferences
	 * @throws IllegalArgumentException if a configured class is no renderer or cannot be made
	 */
	public static synchronized void initRenderers(com.elbedor.lib.etc.NodePreferences preferences) {
		Map<?, ?> configured = preferences.getPropertyMap("contentnode.renderers");
		if (configured == null) {
			return;
		}
		for (Map.Entry<?, ?> entry : configured.entrySet()) {
			try {
				Object renderer = Class.forName(String.valueOf(entry.getValue())).getConstructor().newInstance();
				renderers.put(String.valueOf(entry.getKey()), (TemplateRenderer) renderer);
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalArgumentException("Could not make renderer {" + entry.getKey() + "} of class {" + entry.getValue() + "}", e);
			}
		}
	}
}
