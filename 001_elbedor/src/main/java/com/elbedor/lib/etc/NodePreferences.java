package com.elbedor.lib.etc;

import com.elbedor.contentnode.etc.Feature;

import java.util.Map;

/**
 * Preferences of a node configuration: named properties (single values, lists and maps) and
 * boolean features.
 */
public interface NodePreferences {

	/**
	 * Check whether the property with the given id may be modified
	 * @param id property id
	 * @return true if it may be modified
	 */
	boolean canModifiy(String id);

	/**
	 * Get the value of a feature
	 * @param id feature name
	 * @return true if the feature is on
	 */
	boolean getFeature(String id);

	/**
	 * Get the value of a feature
	 * @param feature feature
	 * @return true if the feature is on
	 */
	default boolean isFeature(Feature feature) {
		return getFeature(feature.name().toLowerCase());
	}

	/**
	 * Get a single property
	 * @param id property id
	 * @return value or null
	 */
	String getProperty(String id);

	/**
	 * Get a property as list of values
	 * @param id property id
	 * @return values or null
	 */
	String[] getProperties(String id);

	/**
	 * Get a property as map
	 * @param id property id
	 * @return map or null
	 */
	Map getPropertyMap(String id);

	/**
	 * Get a property as object (String, List or Map)
	 * @param id property id
	 * @return value or null
	 */
	Object getPropertyObject(String id);

	/**
	 * Check whether the preferences were modified
	 * @return true if modified
	 */
	boolean isModified();

	/**
	 * Check whether the preferences are read only
	 * @return true if read only
	 */
	boolean isReadonly();

	/**
	 * Get the id of the user these preferences belong to
	 * @return user id, 0 for the defaults
	 */
	int getUserId();

	/**
	 * Store the preferences
	 * @return true if stored
	 */
	boolean store();

	/**
	 * Set a feature
	 * @param id feature name
	 * @param value feature value
	 */
	void setFeature(String id, boolean value);

	/**
	 * Set a feature
	 * @param feature feature
	 * @param value feature value
	 */
	default void setFeature(Feature feature, boolean value) {
		setFeature(feature.toString(), value);
	}

	/**
	 * Set a property
	 * @param id property id
	 * @param value property value
	 */
	void setProperty(String id, String value);

	/**
	 * Remove a feature
	 * @param id feature name
	 */
	void unsetFeature(String id);

	/**
	 * Remove a property
	 * @param id property id
	 */
	void unsetProperty(String id);
}
