/*
 * Part type whose render always returns the fixed text "Hello World" without reading any part
 * data.
 */
package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.contentnode.parttype.AbstractExtensiblePartType;
import com.elbedor.api.lib.exception.NodeException;

public class HelloWorldPartType extends AbstractExtensiblePartType {

	@Override
	public String render() throws NodeException {
		return "Hello World";
	}
}
