package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A tag of a template.
 */
public class TemplateTag extends Tag {

	/**
	 * T_TYPE of these tags
	 */
	public final static int TYPE = 10112;

	/**
	 * Create a new tag, that is not stored yet
	 */
	public TemplateTag() {
	}

	/**
	 * Create the tag from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public TemplateTag(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Set the template
	 * @param templateId template id
	 */
	public void setTemplateId(Integer templateId) {
		setField("template_id", templateId);
	}

	/**
	 * Get the template id
	 * @return template id
	 */
	public int getTemplateId() {
		return ObjectTransformer.getInt(getField("template_id"), 0);
	}

	/**
	 * Check whether the tag is public (editable in the pages)
	 * @return true if public
	 */
	public boolean isPublic() {
		return ObjectTransformer.getBoolean(getField("pub"), false);
	}

	/**
	 * Set whether the tag is public (editable in the pages)
	 * @param pub true if public
	 */
	public void setPublic(boolean pub) {
		setField("pub", pub);
	}

	/**
	 * Check whether the tag must be filled in the pages
	 * @return true if mandatory
	 */
	public boolean isMandatory() {
		return ObjectTransformer.getBoolean(getField("mandatory"), false);
	}

	/**
	 * Set whether the tag must be filled in the pages
	 * @param mandatory true if mandatory
	 */
	public void setMandatory(boolean mandatory) {
		setField("mandatory", mandatory);
	}

	/**
	 * Make an unsaved copy of the tag with copies of its values (for the same template, unless changed)
	 * @return copy
	 * @throws NodeException
	 */
	public TemplateTag copy() throws NodeException {
		TemplateTag copy = new TemplateTag();

		copyValuesTo(copy);
		copy.setTemplateId(getTemplateId());
		copy.setPublic(isPublic());
		copy.setMandatory(isMandatory());
		return copy;
	}

	@Override
	protected String getTableName() {
		return "templatetag";
	}

	@Override
	protected String getValueColumn() {
		return "templatetag_id";
	}
}
