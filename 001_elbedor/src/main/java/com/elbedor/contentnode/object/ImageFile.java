package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A file with the dimensions of its image (0 for files that are no images). The file factory
 * loads every file as an instance of this class.
 */
public class ImageFile extends File {

	/**
	 * T_TYPE of images
	 */
	public final static int TYPE_IMAGE = 10011;

	private int sizeX;

	private int sizeY;

	/**
	 * Create the file from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ImageFile(ResultSet rs) throws SQLException {
		super(rs);
		sizeX = rs.getInt("sizex");
		sizeY = rs.getInt("sizey");
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}
}
