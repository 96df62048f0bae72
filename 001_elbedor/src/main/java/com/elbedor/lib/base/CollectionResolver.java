package com.elbedor.lib.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.elbedor.api.lib.resolving.Resolvable;

/**
 * A collection of objects that is also resolvable: the property "size" is the number of elements,
 * any other property is the list of that property of all resolvable elements.
 */
public class CollectionResolver extends ArrayList implements Resolvable {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance holding the given objects
	 * @param collection objects
	 */
	public CollectionResolver(Collection collection) {
		super(collection != null ? collection : new ArrayList());
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		if ("size".equals(key)) {
			return Integer.valueOf(size());
		}
		List values = new ArrayList();

		for (Iterator i = iterator(); i.hasNext();) {
			Object element = i.next();

			if (element instanceof Resolvable) {
				values.add(((Resolvable) element).get(key));
			}
		}
		return values;
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}
}
