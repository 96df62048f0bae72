package com.elbedor.lib.base;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.util.ClassHelper;
import java.util.AbstractList;
import java.util.List;

/**
 * A list that resolves keys: a number is an index, another key selects the element whose id
 * (property or getter "id") equals the key.
 */
public class ListResolver extends AbstractList implements Resolvable {

	private List list;

	/**
	 * @param list list
	 */
	public ListResolver(List list) {
		this.list = list;
	}

	public Object get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public Object getProperty(String key) {
		if (key.matches("\\d+")) {
			int index = Integer.parseInt(key);
			return index < list.size() ? list.get(index) : null;
		}
		for (Object element : list) {
			try {
				Object id = element instanceof Resolvable ? ((Resolvable) element).get("id") : ClassHelper.invokeGetter(element, "id");
				if (key.equals(id)) {
					return element;
				}
			} catch (Exception e) {
				// element without id
			}
		}
		return null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}
}
