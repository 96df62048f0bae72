package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.object.OverviewPartSetting;
import com.elbedor.contentnode.object.parttype.PartType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The value of one part of a tag.
 */
public class Value extends AbstractContentObject {

	/**
	 * T_TYPE of values
	 */
	public final static int TYPE_VALUE = 10026;

	private int partId;

	private String valueText;

	/**
	 * Create the value from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Value(ResultSet rs) throws SQLException {
		super(rs);
		partId = rs.getInt("part_id");
		valueText = rs.getString("value_text");
	}

	/**
	 * Create a new value, that is not stored yet
	 */
	public Value() {
	}

	@Override
	protected String getTableName() {
		return "value";
	}

	/**
	 * Save the value (for the part as set, which may have been stored after it was set)
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		if (part != null && partId == 0 && !isEmptyId(part.getId())) {
			partId = part.getId();
			setField("part_id", partId);
		}
		boolean modified = false;

		if (overview != null) {
			// the overview belongs to the tag of the value, the value refers to it
			for (String column : new String[] { "contenttag_id", "templatetag_id", "objtag_id" }) {
				if (getField(column) != null) {
					overview.setField(column, getField(column));
				}
			}
			modified = overview.save();
			setValueRef(overview.getId());
		}
		if (datasource != null) {
			modified |= datasource.save();
			setValueRef(datasource.getId());
		}
		return super.save() || modified;
	}

	/**
	 * Datasource of the value (for datasource parts), stored with the value
	 */
	private Datasource datasource;

	/**
	 * Get the datasource of the value: the one the value refers to, or a new unnamed one with copies of
	 * the entries of the part's datasource (stored with the value)
	 * @return datasource
	 * @throws NodeException
	 */
	public Datasource getDatasource() throws NodeException {
		if (datasource == null) {
			datasource = getValueRef() > 0 ? t().getObject(Datasource.class, getValueRef()) : null;
			if (datasource == null) {
				Part valuePart = getPart();
				Datasource partDatasource = valuePart != null && valuePart.getInfoInt() > 0 ? t().getObject(Datasource.class, valuePart.getInfoInt()) : null;

				datasource = new Datasource();
				datasource.setName(null);
				if (partDatasource != null) {
					for (DatasourceEntry entry : partDatasource.getEntries()) {
						datasource.getEntries().add(entry.copy());
					}
				}
			}
		}
		return datasource;
	}

	/**
	 * Overview of the value (for overview parts), stored with the value
	 */
	private Overview overview;

	/**
	 * Get the overview of the value: the one the value refers to, or a new one (stored with the value)
	 * @return overview
	 * @throws NodeException
	 */
	public Overview getOverview() throws NodeException {
		if (overview == null) {
			overview = getValueRef() > 0 ? t().getObject(Overview.class, getValueRef()) : null;
			if (overview == null) {
				overview = new Overview();
			}
			Part valuePart = getPart();

			overview.setStickyChannel(valuePart != null && new OverviewPartSetting(valuePart).isStickyChannel());
		}
		return overview;
	}

	/**
	 * Set the overview of the value (stored with the value)
	 * @param overview overview
	 */
	public void setOverview(Overview overview) {
		this.overview = overview;
		setValueRef(overview.getId() != null ? overview.getId() : 0);
	}

	/**
	 * Set the part
	 * @param part part
	 */
	public void setPart(Part part) {
		this.part = part;
		partId = ObjectTransformer.getInt(part.getId(), 0);
		setField("part_id", partId);
	}

	/**
	 * Part as set by {@link #setPart(Part)}
	 */
	private Part part;

	/**
	 * Set the value text
	 * @param valueText value text
	 */
	public void setValueText(String valueText) {
		this.valueText = valueText;
		setField("value_text", valueText);
	}

	/**
	 * Set the id of the object the value refers to
	 * @param valueRef id
	 */
	public void setValueRef(int valueRef) {
		setField("value_ref", valueRef);
	}

	/**
	 * Get the type of the value's part
	 * @return part type
	 * @throws NodeException
	 */
	public PartType getPartType() throws NodeException {
		Part part = getPart();

		return PartType.create(part != null ? part.getPartTypeId() : 0, this);
	}

	/**
	 * Get the id of the part
	 * @return part id
	 */
	public int getPartId() {
		return partId;
	}

	/**
	 * Get the part
	 * @return part
	 * @throws NodeException
	 */
	public Part getPart() throws NodeException {
		return part != null ? part : t().getObject(Part.class, partId);
	}

	public String getValueText() {
		return valueText;
	}

	/**
	 * Get the id of the object the value refers to
	 * @return id
	 */
	public int getValueRef() {
		return ObjectTransformer.getInt(getField("value_ref"), 0);
	}

	/**
	 * Get the node, that the part's type uses (e.g. the node of a link target)
	 * @return node id
	 */
	public int getNodeId() {
		return ObjectTransformer.getInt(getField("node_id"), 0);
	}

	/**
	 * Set the node, that the part's type uses
	 * @param nodeId node id
	 */
	public void setNodeId(Integer nodeId) {
		setField("node_id", nodeId);
	}

	/**
	 * Get the number, that the part's type uses
	 * @return info
	 */
	public int getInfo() {
		return ObjectTransformer.getInt(getField("info"), 0);
	}

	/**
	 * Set the number, that the part's type uses
	 * @param info info
	 */
	public void setInfo(int info) {
		setField("info", info);
	}

	/**
	 * Make an unsaved copy of the value (for the same part)
	 * @return copy
	 */
	public Value copy() {
		Value copy = new Value();

		copy.partId = partId;
		copy.setField("part_id", partId);
		copy.setValueText(valueText);
		copy.setValueRef(getValueRef());
		copy.setInfo(getInfo());
		copy.setNodeId(getNodeId());
		return copy;
	}
}
