package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A template: the source that pages are rendered from, with its markup language and its tags.
 */
public class Template extends AbstractContentObject {

	/**
	 * T_TYPE of templates
	 */
	public final static int TYPE_TEMPLATE = 10006;

	private String name;

	private int mlId;

	private String source;

	/**
	 * Create the template from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Template(ResultSet rs) throws SQLException {
		super(rs);
		name = rs.getString("name");
		mlId = rs.getInt("ml_id");
		source = rs.getString("ustext");
	}

	@Override
	protected String getTableName() {
		return "template";
	}

	public String getName() {
		return name;
	}

	/**
	 * Get the template source
	 * @return source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Get the markup language
	 * @return markup language
	 * @throws NodeException
	 */
	public MarkupLanguage getMarkupLanguage() throws NodeException {
		return t().getObject(MarkupLanguage.class, mlId);
	}

	/**
	 * Get the template tag with the given name
	 * @param tagName tag name
	 * @return template tag or null
	 * @throws NodeException
	 */
	public TemplateTag getTemplateTag(String tagName) throws NodeException {
		List<TemplateTag> tags = loadObjects(TemplateTag.class, "SELECT id FROM templatetag WHERE template_id = " + id + " AND name = ?", tagName);

		return tags.isEmpty() ? null : tags.get(0);
	}

	@Override
	public Object getProperty(String key) {
		return "name".equals(key) ? name : super.getProperty(key);
	}
}
