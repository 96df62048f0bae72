/*
 * Renders by passing the name "otherpart" to the inherited resolveToString and returning its
 * result unchanged; any NodeException raised while resolving propagates to the caller.
 */
package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.contentnode.parttype.AbstractExtensiblePartType;
import com.elbedor.api.lib.exception.NodeException;

/**
 * Part type that uses {@link AbstractExtensiblePartType#resolveToString(String)} to resolve "otherpart".
 */
public class ExtensiblePartTypeResolveAbstractTest extends AbstractExtensiblePartType {

	@Override
	public String render() throws NodeException {
		String content = resolveToString("otherpart");
		
		return content;
	}

}
