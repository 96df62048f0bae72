/*
 * Serves read-only preferences from a flat key/value map, and asks the optional defaults object
 * whenever a key is absent. A list is stored as the marker value under the key, with its elements
 * under "id.0", "id.1" and so on. A map is stored as the marker, one separator character and
 * comma-separated keys, with each value under "id.key". All setters and store do nothing, and the
 * instance reports itself read-only and unmodified.
 */
package com.elbedor.lib.etc;

import com.elbedor.api.lib.etc.ObjectTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * PropertyPrefrences links a properties Map with NodePrefrences.
 *
 */
public class PropertyPreferences implements NodePreferences {

	/**
	 * Marker value that flags a key as the head of a list or map rather than a plain value.
	 */
	private final static String ARRAY_IDENTIFIER = "__GTX__ARRAY__";

	/**
	 * Properties to return
	 */
	private Map properties;

	/**
	 * Defaults to use for undefined properties
	 */
	private NodePreferences defaults;

	/**
	 * Create an instance of the PropertyPrefrences
	 * @param props Map containing the properties
	 * @param defaults defaults to use
	 */
	public PropertyPreferences(Map props, NodePreferences defaults) {
		this.properties = props;
		this.defaults = defaults;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#canModifiy(java.lang.String)
	 */
	public boolean canModifiy(String id) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#getFeature(java.lang.String)
	 */
	public boolean getFeature(String id) {
		Object prop = this.properties.get(id);

		if (prop != null) {
			// Boolean.valueOf yields true only for "true" in any case, so any other stored value
			// gives false without consulting defaults.
			return Boolean.valueOf(prop.toString()).booleanValue();
		} else {
			return (this.defaults != null) ? this.defaults.getFeature(id) : false;
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#getProperty(java.lang.String)
	 */
	public String getProperty(String id) {
		Object prop = this.properties.get(id);

		if (prop != null) {
			return prop.toString();
		} else {
			return (this.defaults != null) ? this.defaults.getProperty(id) : null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.lib.etc.NodePreferences#getProperties(java.lang.String)
	 */
	public String[] getProperties(String id) {
		Object prop = this.properties.get(id);
		if (prop != null) {
			// Matches only when the stored value is exactly the marker; other values, including
			// marker-prefixed map heads, fall to the single-element branch.
			if (ARRAY_IDENTIFIER.equals(prop)) {
				List ret = new ArrayList();

				// Stops at the first missing index, so with "id.0" and "id.1" set and "id.2"
				// absent the result has two elements; a gap cuts the list short.
				for (int i = 0; true; i++) {
					// Elements are read from this map only, never from defaults.
					Object myprop = this.properties.get(new StringBuffer(id).append('.').append(i).toString());

					if (myprop != null) {
						ret.add(myprop.toString());
					} else {
						return (String[]) ret.toArray(new String[ret.size()]);
					}
				}
			} else {
				return new String[] { prop.toString() };
			}
		} else {
			return (this.defaults != null) ? this.defaults.getProperties(id) : null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.lib.etc.NodePreferences#getPropertyMap(java.lang.String)
	 */
	public Map getPropertyMap(String id) {
		Object property = this.properties.get(id);
		String prop = ObjectTransformer.getString(property, null);
		// The length check requires at least one character after the marker and its separator; for
		// example, the marker followed by ":a,b" gives the keys a and b.
		if (prop != null && prop.startsWith(ARRAY_IDENTIFIER) && prop.length() > ARRAY_IDENTIFIER.length() + 1) {
			Map ret = new HashMap();
			String[] keys = prop.substring(ARRAY_IDENTIFIER.length() + 1).split(",");
			for (int i = 0; i < keys.length; i++) {
				// Each value goes through getProperty, so it may come from defaults, or be null if
				// neither source has it.
				ret.put(keys[i], getProperty(id + "." + keys[i]));
			}
			return ret;
		} else {
			// A present but non-marker value also lands here, so the result comes from defaults or
			// is null.
			return (this.defaults != null) ? this.defaults.getPropertyMap(id) : null;
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#isModified()
	 */
	public boolean isModified() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#isReadonly()
	 */
	public boolean isReadonly() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#getUserId()
	 */
	public int getUserId() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#store()
	 */
	public boolean store() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#setFeature(java.lang.String, boolean)
	 */
	public void setFeature(String id, boolean value) {
		// nothing to do
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodePreferences#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String id, String value) {
		// nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.lib.etc.NodePreferences#unsetFeature(java.lang.String)
	 */
	public void unsetFeature(String id) {
		// nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.lib.etc.NodePreferences#unsetProperty(java.lang.String)
	 */
	public void unsetProperty(String id) {
		// nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elbedor.lib.etc.NodePreferences#getPropertyObject(java.lang.String)
	 */
	public Object getPropertyObject(String id) {
		// Converts the stored object to a string, with null as the default.
		String propAsString = ObjectTransformer.getString(this.properties.get(id), null);
		if (propAsString != null) {
			if (propAsString.equals(ARRAY_IDENTIFIER)) {
				List ret = new Vector();

				for (int i = 0; true; i++) {
					// Recurses, so elements may come from defaults, and nested list or map heads
					// are resolved before toString is applied.
					Object myprop = getPropertyObject(new StringBuffer(id).append('.').append(i).toString());

					if (myprop != null) {
						ret.add(myprop.toString());
					} else {
						return ret;
					}
				}
			} else if (propAsString.startsWith(ARRAY_IDENTIFIER)) {
				Map ret = new HashMap();
				// Splits after skipping the marker and one separator character; there is no
				// minimum-length check here, unlike in getPropertyMap.
				String[] keys = propAsString.substring(ARRAY_IDENTIFIER.length() + 1).split(",");
				for (int i = 0; i < keys.length; i++) {
					// Values are resolved recursively, so each may be a String, a List or a Map.
					ret.put(keys[i], getPropertyObject(id + "." + keys[i]));
				}
				return ret;
			} else {
				return propAsString;
			}
		} else {
			return (this.defaults != null) ? this.defaults.getPropertyObject(id) : null;
		}
	}

}
