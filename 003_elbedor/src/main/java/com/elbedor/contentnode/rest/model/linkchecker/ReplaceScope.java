package com.elbedor.contentnode.rest.model.linkchecker;

/**
 * Scope of replacing an external link
 */
public enum ReplaceScope {
	link, page, node, global
}
