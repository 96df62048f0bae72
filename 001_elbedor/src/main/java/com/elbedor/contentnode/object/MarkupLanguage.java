package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Markup language of a template (e.g. HTML), with its file extension and content type.
 */
public class MarkupLanguage extends AbstractContentObject {

	/**
	 * T_TYPE of markup languages
	 */
	public final static int TYPE_ML = 10201;

	private String name;

	private String extension;

	private String contentType;

	/**
	 * Create the markup language from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public MarkupLanguage(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		extension = rs.getString("ext");
		contentType = rs.getString("contenttype");
	}

	@Override
	protected String getTableName() {
		return "ml";
	}

	public String getName() {
		return name;
	}

	public String getExtension() {
		return extension;
	}

	public String getContentType() {
		return contentType;
	}
}
