package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A language of content (table contentgroup).
 */
public class ContentLanguage extends AbstractContentObject {

	/**
	 * T_TYPE of content languages
	 */
	public final static int TYPE_CONTENTLANGUAGE = 10023;

	/**
	 * T_TYPE of content languages as Integer
	 */
	public final static Integer TYPE_CONTENTLANGUAGE_INTEGER = TYPE_CONTENTLANGUAGE;

	private String name;

	private String code;

	/**
	 * Create the language from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ContentLanguage(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		code = rs.getString("code");
	}

	@Override
	protected String getTableName() {
		return "contentgroup";
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	@Override
	public Object getProperty(String key) {
		if ("name".equals(key)) {
			return name;
		} else if ("code".equals(key)) {
			return code;
		}
		return super.getProperty(key);
	}
}
