package com.elbedor.lib.content;

import com.elbedor.lib.base.CMSUnavailableException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Attribute of a content object: its definition (name, type, multivalue) and its values, read with
 * a cursor.
 */
public class ElbedorContentAttribute {

	/**
	 * attribute name
	 */
	protected String name;

	/**
	 * attribute type
	 */
	protected int type;

	/**
	 * multivalue flag
	 */
	protected boolean multivalue;

	/**
	 * values (link attributes hold content objects)
	 */
	protected List values;

	/**
	 * cursor position
	 */
	protected int position = 0;

	/**
	 * Create an attribute
	 * @param name name
	 * @param type attribute type
	 * @param multivalue multivalue flag
	 * @param values values (may be null for definitions)
	 */
	public ElbedorContentAttribute(String name, int type, boolean multivalue, List values) {
		this.name = name;
		this.type = type;
		this.multivalue = multivalue;
		this.values = values != null ? values : new ArrayList();
	}

	/**
	 * Get the attribute name
	 * @return name
	 */
	public String getAttributeName() {
		return name;
	}

	/**
	 * Get the attribute type
	 * @return type (one of the DatatypeHelper.ATTR_TYPE_* constants)
	 */
	public int getAttributeType() {
		return type;
	}

	/**
	 * Check whether the attribute is multivalue
	 * @return true for multivalue attributes
	 */
	public boolean isMultivalue() {
		return multivalue;
	}

	/**
	 * Reset the cursor to the first value
	 */
	public void resetIterator() {
		position = 0;
	}

	/**
	 * Get the next value (as string for non-binary values; link attributes give the contentid, date attributes the seconds
	 * since the epoch)
	 * @return value or null when there are no more values
	 */
	public String getNextValue() {
		Object value = next();

		if (value instanceof ElbedorContentObject) {
			return ((ElbedorContentObject) value).getContentId();
		} else if (value instanceof Date) {
			return Long.toString(((Date) value).getTime() / 1000);
		}
		return value == null ? null : value instanceof byte[] ? new String((byte[]) value) : value.toString();
	}

	/**
	 * Get the next binary value
	 * @return value or null when there are no more values
	 */
	public byte[] getNextBinaryValue() {
		Object value = next();

		return value == null ? null : value instanceof byte[] ? (byte[]) value : value.toString().getBytes();
	}

	/**
	 * Get the next linked object
	 * @return object or null when there are no more (linked) values
	 */
	public ElbedorContentObject getNextContentObject() throws CMSUnavailableException {
		Object value = next();

		return value instanceof ElbedorContentObject ? (ElbedorContentObject) value : null;
	}

	/**
	 * Iterate over the values
	 * @return iterator
	 */
	public Iterator valueIterator() {
		return values.iterator();
	}

	/**
	 * Iterate over the linked objects
	 * @return iterator
	 */
	public Iterator objectIterator() {
		List objects = new ArrayList();

		for (Object value : values) {
			if (value instanceof ElbedorContentObject) {
				objects.add(value);
			}
		}
		return objects.iterator();
	}

	/**
	 * Get the values
	 * @return values
	 */
	public List getValues() {
		return values;
	}

	private Object next() {
		return position < values.size() ? values.get(position++) : null;
	}

	@Override
	public String toString() {
		return name + values;
	}
}
