package com.elbedor.portalnode.genericmodules.admin;

import java.io.Serializable;

/**
 * Definition of an attribute type of the content repository: name, type (1 text, 2 link, 3
 * integer, 10 date, ...), multivalue, object type (0 for all) and the type of linked objects.
 */
public class ObjectAttributeBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private int attributetype;

	private boolean multivalue;

	private int objecttype;

	private int linkedobjecttype;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAttributetype() {
		return attributetype;
	}

	public void setAttributetype(int attributetype) {
		this.attributetype = attributetype;
	}

	public boolean getMultivalue() {
		return multivalue;
	}

	public void setMultivalue(boolean multivalue) {
		this.multivalue = multivalue;
	}

	public int getObjecttype() {
		return objecttype;
	}

	public void setObjecttype(int objecttype) {
		this.objecttype = objecttype;
	}

	public int getLinkedobjecttype() {
		return linkedobjecttype;
	}

	public void setLinkedobjecttype(int linkedobjecttype) {
		this.linkedobjecttype = linkedobjecttype;
	}

	public String toString() {
		return name;
	}
}
