package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.parttype.PartType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * A part of a construct. The values of tags are stored per part.
 */
public class Part extends AbstractContentObject {

	/**
	 * T_TYPE of parts
	 */
	public final static int TYPE_PART = 10025;

	private int constructId;

	private String keyword;

	private String name;

	private int partOrder;

	private boolean hidden;

	private boolean editable;

	/**
	 * Create the part from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Part(ResultSet rs) throws SQLException {
		super(rs);
		constructId = rs.getInt("construct_id");
		keyword = rs.getString("keyword");
		name = rs.getString("name");
		partOrder = rs.getInt("partorder");
		hidden = rs.getBoolean("hidden");
		editable = rs.getBoolean("editable");
	}

	@Override
	protected String getTableName() {
		return "part";
	}

	/**
	 * Create a new part, that is not stored yet
	 */
	public Part() {
	}

	/**
	 * Get the construct
	 * @return construct
	 * @throws NodeException
	 */
	public Construct getConstruct() throws NodeException {
		return t().getObject(Construct.class, getField("construct_id"));
	}

	/**
	 * Get the type of the part
	 * @return part type id
	 */
	public int getPartTypeId() {
		return ObjectTransformer.getInt(getField("type_id"), 0);
	}

	/**
	 * Set the number, that the part's type uses (e.g. the datasource id of selection types)
	 * @param infoInt number
	 */
	public void setInfoInt(int infoInt) {
		setField("info_int", infoInt);
	}

	/**
	 * Get the text, that the part's type uses (e.g. the settings of overview parts)
	 * @return text
	 */
	public String getInfoText() {
		return ObjectTransformer.getString(getField("info_text"), null);
	}

	/**
	 * Set the text, that the part's type uses
	 * @param infoText text
	 */
	public void setInfoText(String infoText) {
		setField("info_text", infoText);
	}

	/**
	 * Get the number, that the part's type uses (e.g. the datasource id of selection types)
	 * @return number
	 */
	public int getInfoInt() {
		return ObjectTransformer.getInt(getField("info_int"), 0);
	}

	/**
	 * Default value of the part, stored by {@link #save()}
	 */
	private Value defaultValue;

	/**
	 * Set the default value
	 * @param defaultValue default value
	 */
	public void setDefaultValue(Value defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Set the name in the language; the name in the default language (1, or 0 for none) is the part's name
	 * @param name name
	 * @param languageId language id
	 */
	public void setName(String name, int languageId) {
		if (languageId <= 1) {
			this.name = name;
			setField("name", name);
		}
	}

	/**
	 * Save the part with its default value (a new part of a selection type gets a new unnamed datasource)
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		if (isEmptyId(id) && Arrays.asList(29, 30, 32).contains(getPartTypeId()) && getInfoInt() == 0) {
			// a new part of a selection type gets its own (unnamed) datasource
			Datasource datasource = new Datasource();

			datasource.setName(null);
			datasource.save();
			setInfoInt(datasource.getId());
		}
		boolean modified = super.save();

		if (defaultValue != null) {
			defaultValue.setPart(this);
			modified |= defaultValue.save();
		}
		return modified;
	}

	/**
	 * Get the default value (as set, or the stored value of the part that belongs to no tag)
	 * @return default value or null
	 * @throws NodeException
	 */
	public Value getDefaultValue() throws NodeException {
		if (defaultValue == null && !isEmptyId(id)) {
			List<Value> values = loadObjects(Value.class,
					"SELECT id FROM `value` WHERE part_id = ? AND contenttag_id = 0 AND templatetag_id = 0 AND objtag_id = 0 ORDER BY id", id);

			defaultValue = values.isEmpty() ? null : values.get(0);
		}
		return defaultValue;
	}

	/**
	 * Get the type of the part for the value
	 * @param value value (may be null)
	 * @return part type
	 */
	public PartType getPartType(Value value) {
		return PartType.create(getPartTypeId(), value);
	}

	/**
	 * Set the type of the part
	 * @param partTypeId part type id
	 */
	public void setPartTypeId(int partTypeId) {
		setField("type_id", partTypeId);
	}

	/**
	 * Set the keyname
	 * @param keyname keyname
	 */
	public void setKeyname(String keyname) {
		this.keyword = keyname;
		setField("keyword", keyname);
	}

	/**
	 * Set the position of the part in its construct
	 * @param partOrder position
	 */
	public void setPartOrder(int partOrder) {
		this.partOrder = partOrder;
		setField("partorder", partOrder);
	}

	/**
	 * Set whether the part is hidden (not rendered as part of its tag)
	 * @param hidden true for hidden parts
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		setField("hidden", hidden);
	}

	/**
	 * Get the editable flag
	 * @return 1 if editable, 0 if not
	 */
	public int getEditable() {
		return editable ? 1 : 0;
	}

	/**
	 * Set the editable flag
	 * @param editable 1 (or more) if editable, 0 if not
	 */
	public void setEditable(int editable) {
		this.editable = editable > 0;
		setField("editable", editable);
	}

	/**
	 * Check whether the part must be filled
	 * @return true if required
	 */
	public boolean isRequired() {
		return ObjectTransformer.getBoolean(getField("required"), false);
	}

	/**
	 * Set whether the part must be filled
	 * @param required true if required
	 */
	public void setRequired(boolean required) {
		setField("required", required);
	}

	/**
	 * Check whether the part is hidden in the tag editor
	 * @return true if hidden in the editor
	 */
	public boolean isHideInEditor() {
		return ObjectTransformer.getBoolean(getField("hide_in_editor"), false);
	}

	/**
	 * Set whether the part is hidden in the tag editor
	 * @param hideInEditor true if hidden in the editor
	 */
	public void setHideInEditor(boolean hideInEditor) {
		setField("hide_in_editor", hideInEditor);
	}

	/**
	 * Get the url of the external editor
	 * @return url
	 */
	public String getExternalEditorUrl() {
		return ObjectTransformer.getString(getField("external_editor_url"), null);
	}

	/**
	 * Set the url of the external editor
	 * @param externalEditorUrl url
	 */
	public void setExternalEditorUrl(String externalEditorUrl) {
		setField("external_editor_url", externalEditorUrl);
	}

	/**
	 * Set the id of the markup language
	 * @param mlId markup language id
	 */
	public void setMlId(int mlId) {
		setField("ml_id", mlId);
	}

	/**
	 * Delete the part with its default value
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM `value` WHERE part_id = ? AND contenttag_id = 0 AND templatetag_id = 0 AND objtag_id = 0", id);
		super.delete();
	}

	public int getConstructId() {
		return constructId;
	}

	public String getKeyname() {
		return keyword;
	}

	public String getName() {
		return name;
	}

	public int getPartOrder() {
		return partOrder;
	}

	/**
	 * Check whether the part is rendered as part of its tag
	 * @return true for hidden parts
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Check whether the part is inline editable
	 * @return true if editable
	 */
	public boolean isEditable() {
		return editable;
	}
}
