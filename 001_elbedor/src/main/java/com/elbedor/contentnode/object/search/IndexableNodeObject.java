package com.elbedor.contentnode.object.search;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;

import java.util.Set;

/**
 * Object that is indexed by the search index
 */
public interface IndexableNodeObject extends NodeObject {
	/**
	 * Get the codes of the languages the object is indexed in
	 * @return language codes, empty for none
	 * @throws NodeException
	 */
	Set<String> getIndexLanguages() throws NodeException;
}
