package com.elbedor.contentnode.rest.model;

/**
 * REST model of an image (an image is a file).
 */
public class Image extends File {
	private static final long serialVersionUID = 2094471390712398811L;
}
