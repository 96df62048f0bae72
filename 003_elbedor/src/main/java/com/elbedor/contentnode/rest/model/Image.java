package com.elbedor.contentnode.rest.model;

/**
 * REST model of an image: a file with dimensions.
 */
public class Image extends File {
	private static final long serialVersionUID = 3301044837L;

	private int sizeX;

	private int sizeY;

	/**
	 * Get the width in pixels
	 * @return width in pixels
	 */
	public int getSizeX() {
		return sizeX;
	}

	/**
	 * Set the width in pixels
	 * @param sizeX width in pixels
	 */
	public void setSizeX(int sizeX) {
		this.sizeX = sizeX;
	}

	/**
	 * Get the height in pixels
	 * @return height in pixels
	 */
	public int getSizeY() {
		return sizeY;
	}

	/**
	 * Set the height in pixels
	 * @param sizeY height in pixels
	 */
	public void setSizeY(int sizeY) {
		this.sizeY = sizeY;
	}
}
