package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to nodes: the value reference holds the node id
 */
public class NodePartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public NodePartType(Value value) {
		super(value);
	}
}
