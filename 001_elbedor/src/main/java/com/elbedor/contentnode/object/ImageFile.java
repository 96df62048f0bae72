package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A file with the dimensions of its image (0 for files that are no images). The file factory
 * loads every file as an instance of this class.
 */
public class ImageFile extends ContentFile {

	/**
	 * T_TYPE of images
	 */
	public final static int TYPE_IMAGE = 10011;

	/**
	 * Create a new image, that is not stored yet
	 */
	public ImageFile() {
	}

	/**
	 * Create the file from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ImageFile(ResultSet rs) throws SQLException {
		super(rs);
	}

	public int getSizeX() {
		return ObjectTransformer.getInt(getField("sizex"), 0);
	}

	public int getSizeY() {
		return ObjectTransformer.getInt(getField("sizey"), 0);
	}

	@Override
	public ImageFile copy() throws NodeException {
		return (ImageFile) super.copy();
	}

	@Override
	public ImageFile reload() throws NodeException {
		return (ImageFile) super.reload();
	}

	@Override
	public Integer getTType() {
		return isImage() ? TYPE_IMAGE : TYPE_FILE;
	}

	/**
	 * Get the horizontal resolution
	 * @return dpi
	 */
	public int getDpiX() {
		return ObjectTransformer.getInt(getField("dpix"), 0);
	}

	/**
	 * Get the vertical resolution
	 * @return dpi
	 */
	public int getDpiY() {
		return ObjectTransformer.getInt(getField("dpiy"), 0);
	}

	/**
	 * Get the horizontal position of the focal point (0..1)
	 * @return focal point x
	 */
	public float getFpX() {
		Object value = getField("fpx");

		return value instanceof Number ? ((Number) value).floatValue() : 0.5f;
	}

	/**
	 * Get the vertical position of the focal point (0..1)
	 * @return focal point y
	 */
	public float getFpY() {
		Object value = getField("fpy");

		return value instanceof Number ? ((Number) value).floatValue() : 0.5f;
	}
}
