package com.elbedor.contentnode.object;

import com.elbedor.contentnode.object.search.IndexableNodeObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A form in a folder, available in several languages (column languages: comma separated codes).
 */
public class Form extends AbstractContentObject implements IndexableNodeObject {

	/**
	 * T_TYPE of forms
	 */
	public final static int TYPE_FORM = 10050;

	private String name;

	private int folderId;

	private String languages;

	/**
	 * Create the form from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Form(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		folderId = rs.getInt("folder_id");
		languages = rs.getString("languages");
	}

	@Override
	protected String getTableName() {
		return "form";
	}

	public String getName() {
		return name;
	}

	public int getFolderId() {
		return folderId;
	}

	public Set<String> getIndexLanguages() {
		Set<String> codes = new LinkedHashSet<>();
		if (languages != null) {
			Arrays.stream(languages.split(",")).map(String::trim).filter(code -> !code.isEmpty()).forEach(codes::add);
		}
		return codes;
	}
}
