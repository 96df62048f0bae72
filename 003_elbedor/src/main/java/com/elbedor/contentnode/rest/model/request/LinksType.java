package com.elbedor.contentnode.rest.model.request;

/**
 * Way of rendering links to objects
 */
public enum LinksType {
	backend, frontend
}
