package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An entry of the tagmap of a content repository: an object property mapped to an attribute
 */
public class TagmapEntry extends AbstractContentObject {

	/**
	 * T_TYPE of tagmap entries
	 */
	public final static int TYPE = 10206;

	/**
	 * Types of the attributes with their stored ids
	 */
	public enum AttributeType {
		text(1), link(2), integer(3), longtext(5), binary(6), foreignlink(7), longinteger(8), doubleprecision(9), date(10), micronode(11);

		/**
		 * Stored id of the type
		 */
		private final int type;

		AttributeType(int type) {
			this.type = type;
		}

		/**
		 * Get the stored id of the type
		 * @return type id
		 */
		public int getType() {
			return type;
		}
	}

	/**
	 * Create the tagmap entry from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public TagmapEntry(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new tagmap entry, that is not stored yet
	 */
	public TagmapEntry() {
	}

	@Override
	protected String getTableName() {
		return "tagmap";
	}

	/**
	 * Get the tag name (the property that is mapped)
	 * @return tag name
	 */
	public String getTagname() {
		return ObjectTransformer.getString(getField("tagname"), null);
	}

	/**
	 * Set the tag name (the property that is mapped)
	 * @param tagname tag name
	 */
	public void setTagname(String tagname) {
		setField("tagname", tagname);
	}

	/**
	 * Get the map name (the attribute)
	 * @return map name
	 */
	public String getMapname() {
		return ObjectTransformer.getString(getField("mapname"), null);
	}

	/**
	 * Set the map name (the attribute)
	 * @param mapname map name
	 */
	public void setMapname(String mapname) {
		setField("mapname", mapname);
	}

	/**
	 * Get the type of the objects the entry is for
	 * @return T_TYPE
	 */
	public int getObject() {
		return ObjectTransformer.getInt(getField("object"), 0);
	}

	/**
	 * Set the type of the objects the entry is for
	 * @param object T_TYPE
	 */
	public void setObject(int object) {
		setField("object", object);
	}

	/**
	 * Get the attribute type id
	 * @return attribute type id
	 */
	public int getAttributeTypeId() {
		return ObjectTransformer.getInt(getField("attributetype"), 0);
	}

	/**
	 * Set the attribute type id
	 * @param attributeTypeId attribute type id
	 */
	public void setAttributeTypeId(int attributeTypeId) {
		setField("attributetype", attributeTypeId);
	}

	/**
	 * Get the type of the linked objects (for link attributes)
	 * @return T_TYPE
	 */
	public int getTargetType() {
		return ObjectTransformer.getInt(getField("targettype"), 0);
	}

	/**
	 * Set the type of the linked objects (for link attributes)
	 * @param targetType T_TYPE
	 */
	public void setTargetType(int targetType) {
		setField("targettype", targetType);
	}

	/**
	 * Check whether the attribute is optimized
	 * @return true if optimized
	 */
	public boolean isOptimized() {
		return ObjectTransformer.getBoolean(getField("optimized"), false);
	}

	/**
	 * Set whether the attribute is optimized
	 * @param optimized true if optimized
	 */
	public void setOptimized(boolean optimized) {
		setField("optimized", optimized);
	}

	/**
	 * Check whether the attribute has multiple values
	 * @return true for multivalue
	 */
	public boolean isMultivalue() {
		return ObjectTransformer.getBoolean(getField("multivalue"), false);
	}

	/**
	 * Set whether the attribute has multiple values
	 * @param multivalue true for multivalue
	 */
	public void setMultivalue(boolean multivalue) {
		setField("multivalue", multivalue);
	}

	/**
	 * Check whether the attribute values are stored in the filesystem
	 * @return true for filesystem attributes
	 */
	public boolean isFilesystem() {
		return ObjectTransformer.getBoolean(getField("filesystem"), false);
	}

	/**
	 * Set whether the attribute values are stored in the filesystem
	 * @param filesystem true for filesystem attributes
	 */
	public void setFilesystem(boolean filesystem) {
		setField("filesystem", filesystem);
	}

	/**
	 * Get the attribute of the foreign objects, that links back (for foreign link attributes)
	 * @return attribute name
	 */
	public String getForeignlinkAttribute() {
		return ObjectTransformer.getString(getField("foreignlinkattribute"), null);
	}

	/**
	 * Set the attribute of the foreign objects, that links back
	 * @param foreignlinkAttribute attribute name
	 */
	public void setForeignlinkAttribute(String foreignlinkAttribute) {
		setField("foreignlinkattribute", foreignlinkAttribute);
	}

	/**
	 * Get the rule, that filters the foreign objects
	 * @return rule
	 */
	public String getForeignlinkAttributeRule() {
		return ObjectTransformer.getString(getField("foreignlinkattributerule"), null);
	}

	/**
	 * Set the rule, that filters the foreign objects
	 * @param foreignlinkAttributeRule rule
	 */
	public void setForeignlinkAttributeRule(String foreignlinkAttributeRule) {
		setField("foreignlinkattributerule", foreignlinkAttributeRule);
	}

	/**
	 * Get the category
	 * @return category
	 */
	public String getCategory() {
		return ObjectTransformer.getString(getField("category"), null);
	}

	/**
	 * Set the category
	 * @param category category
	 */
	public void setCategory(String category) {
		setField("category", category);
	}

	/**
	 * Check whether the entry is static
	 * @return true if static
	 */
	public boolean isStatic() {
		return ObjectTransformer.getBoolean(getField("static"), false);
	}

	/**
	 * Check whether the attribute is the segment field
	 * @return true for the segment field
	 */
	public boolean isSegmentfield() {
		return ObjectTransformer.getBoolean(getField("segmentfield"), false);
	}

	/**
	 * Check whether the attribute is the display field
	 * @return true for the display field
	 */
	public boolean isDisplayfield() {
		return ObjectTransformer.getBoolean(getField("displayfield"), false);
	}

	/**
	 * Check whether the attribute is the url field
	 * @return true for the url field
	 */
	public boolean isUrlfield() {
		return ObjectTransformer.getBoolean(getField("urlfield"), false);
	}
}
