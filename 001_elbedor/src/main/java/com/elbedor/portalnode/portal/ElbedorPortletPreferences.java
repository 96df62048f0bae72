package com.elbedor.portalnode.portal;

import com.elbedor.portalnode.portlet.PortletConfiguration;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;
import javax.servlet.http.HttpSession;

/**
 * The preferences of a module: the defaults of portlet.xml, overlaid by the values stored in
 * the HTTP session of the user.
 */
public class ElbedorPortletPreferences implements PortletPreferences {

	private static final String SESSION_PREFIX = "elbedor.preferences.";

	private HttpSession session;

	private String moduleId;

	private PortletConfiguration configuration;

	private ClassLoader classLoader;

	private boolean readOnly;

	private Map<String, String[]> values;

	/**
	 * Create the preferences of a module
	 * @param session HTTP session
	 * @param moduleId id of the module
	 * @param configuration portlet configuration (may be null)
	 * @param classLoader class loader of the portlet application
	 * @param readOnly true when the preferences cannot be changed (render phase)
	 */
	public ElbedorPortletPreferences(HttpSession session, String moduleId, PortletConfiguration configuration, ClassLoader classLoader, boolean readOnly) {
		this.session = session;
		this.moduleId = moduleId;
		this.configuration = configuration;
		this.classLoader = classLoader;
		this.readOnly = readOnly;
		Object stored = session != null ? session.getAttribute(SESSION_PREFIX + moduleId) : null;
		values = new HashMap<String, String[]>(configuration != null ? configuration.getDefaultPreferences() : Collections.<String, String[]> emptyMap());
		if (stored instanceof Map) {
			values.putAll((Map<String, String[]>) stored);
		}
	}

	/**
	 * Check whether the portlet supports the mode for the mime type
	 * @param mode portlet mode
	 * @param mimeType mime type
	 * @return true if allowed
	 */
	public boolean isPortletModeAllowed(PortletMode mode, String mimeType) {
		if (PortletMode.VIEW.equals(mode)) {
			return true;
		}
		if (configuration == null) {
			return false;
		}
		PortletMode[] modes = configuration.getSupportedPortletModes(mimeType);
		for (int i = 0; i < modes.length; i++) {
			if (modes[i].equals(mode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the preferences are read only
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @param readOnly true to make the preferences read only
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly(String key) {
		return readOnly || (configuration != null && configuration.isReadOnlyPreference(key));
	}

	public String getValue(String key, String def) {
		String[] v = values.get(key);
		return v != null && v.length > 0 ? v[0] : def;
	}

	public String[] getValues(String key, String[] def) {
		String[] v = values.get(key);
		return v != null ? v : def;
	}

	public void setValue(String key, String value) throws ReadOnlyException {
		setValues(key, new String[] { value });
	}

	public void setValues(String key, String[] newValues) throws ReadOnlyException {
		if (isReadOnly(key)) {
			throw new ReadOnlyException("preference {" + key + "} of module {" + moduleId + "} is read only");
		}
		values.put(key, newValues);
	}

	public Enumeration<String> getNames() {
		return Collections.enumeration(values.keySet());
	}

	public Map<String, String[]> getMap() {
		return Collections.unmodifiableMap(values);
	}

	public void reset(String key) throws ReadOnlyException {
		if (isReadOnly(key)) {
			throw new ReadOnlyException("preference {" + key + "} of module {" + moduleId + "} is read only");
		}
		Map<String, String[]> defaults = configuration != null ? configuration.getDefaultPreferences() : Collections.<String, String[]> emptyMap();
		if (defaults.containsKey(key)) {
			values.put(key, defaults.get(key));
		} else {
			values.remove(key);
		}
	}

	/**
	 * Store the preferences in the session of the user
	 * @see javax.portlet.PortletPreferences#store()
	 */
	public void store() throws IOException, ValidatorException {
		if (readOnly) {
			throw new IllegalStateException("preferences of module {" + moduleId + "} cannot be stored in the render phase");
		}
		if (session != null) {
			session.setAttribute(SESSION_PREFIX + moduleId, new HashMap<String, String[]>(values));
		}
	}
}
