package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.portalnode.genericmodules.object.jaxb.Link;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.LinkListImpl;

import java.util.Iterator;

/**
 * The links of a list column (element links): the first link whose rule matches is used.
 */
public class LinkListGenerator extends LinkListImpl {

	/**
	 * @param view the view of the list
	 */
	public void init(View view) {
		for (Iterator i = getLink().iterator(); i.hasNext();) {
			((LinkGenerator) i.next()).init(view);
		}
	}

	/**
	 * @param object row object
	 * @return the first link matching the object, null if none
	 */
	public Link getActiveLink(Resolvable object) {
		for (Iterator i = getLink().iterator(); i.hasNext();) {
			LinkGenerator link = (LinkGenerator) i.next();

			if (link.matches(object)) {
				return link;
			}
		}
		return null;
	}
}
