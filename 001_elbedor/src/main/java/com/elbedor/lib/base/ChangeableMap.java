package com.elbedor.lib.base;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Changeable;

import java.io.Serializable;
import java.util.Map;

/**
 * Changeable mapresolver
 */
public class ChangeableMap extends MapResolver implements Changeable,Serializable {
    
	/**
	 * Keep fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = -104924045889474655L;

	/**
	 * Creates a new instance of ChangeableMap backed by the given Map
	 */
	public ChangeableMap (Map properties) {
		super(properties);
	}

	/**
     * Set a property in the resolver.
     * @param name the name of the property
     * @param value the value of the property to set
     * @return always true
     * @throws InsufficientPrivilegesException if the user has insufficient privileges to change the object
     */
    public boolean setProperty(String name,Object value) throws InsufficientPrivilegesException {
		// No privilege check is made. The value goes straight into the backing map and the result
		// is always true.
		this.properties.put(name,value);
        return true;
    }

	/**
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put(Object key, Object value) {
		// Keys are stored as strings, so later lookups must use the string form.
		return this.properties.put(ObjectTransformer.getString(key, null), value);
	}
    
}
