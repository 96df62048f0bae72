/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call unchanged to the wrapped
 * iterator.
 */
package com.elbedor.lib.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeration over an iterator.
 */
public class IteratorEnumeration implements Enumeration {

	private Iterator iterator;

	/**
	 * @param iterator iterator
	 */
	public IteratorEnumeration(Iterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	/**
	 * Past the end, the iterator's own exception propagates.
	 */
	public Object nextElement() {
		return iterator.next();
	}
}
