package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A content repository, into which nodes publish, with the tagmap entries mapping object properties to its attributes
 */
public class ContentRepository extends AbstractContentObject {

	/**
	 * T_TYPE of content repositories
	 */
	public final static int TYPE = 10208;

	/**
	 * Create the content repository from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ContentRepository(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new content repository, that is not stored yet
	 */
	public ContentRepository() {
	}

	@Override
	protected String getTableName() {
		return "contentrepository";
	}

	/**
	 * Tagmap entries as last returned by {@link #getEntries()}, stored by {@link #save(Integer)}
	 */
	private List<TagmapEntry> entries;

	/**
	 * Get the entries; entries added to or removed from the list are stored by {@link #save(Integer)}
	 * @return entries
	 * @throws NodeException
	 */
	public List<TagmapEntry> getEntries() throws NodeException {
		entries = isEmptyId(id) ? new ArrayList<TagmapEntry>() : loadObjects(TagmapEntry.class, "SELECT id FROM tagmap WHERE contentrepository_id = ? ORDER BY id", id);
		return entries;
	}

	/**
	 * Save the object with its entries; a new object gets all permissions for the group
	 * @param groupId group to grant the permissions on a new object to, null for none
	 * @return true if anything was written
	 * @throws NodeException
	 */
	public boolean save(Integer groupId) throws NodeException {
		boolean isNew = isEmptyId(id);
		boolean modified = super.save();

		if (entries != null) {
			modified |= saveChildren(entries, "tagmap", "contentrepository_id");
		}
		if (isNew && groupId != null) {
			DBUtils.executeUpdate("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)", groupId, TYPE, id, "11111111111111111111");
		}
		return modified;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return (String) getField("name");
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		setField("name", name);
	}

	/**
	 * Get the base path of the filesystem attributes
	 * @return base path
	 */
	public String getBasepath() {
		return ObjectTransformer.getString(getField("basepath"), null);
	}

	/**
	 * Set the base path of the filesystem attributes
	 * @param basepath base path
	 */
	public void setBasepath(String basepath) {
		setField("basepath", basepath);
	}

	/**
	 * Check whether objects are published into the content repository when they are changed
	 * @return true for instant publishing
	 */
	public boolean isInstantPublishing() {
		return ObjectTransformer.getBoolean(getField("instant_publishing"), false);
	}

	/**
	 * Set whether objects are published into the content repository when they are changed
	 * @param instantPublishing true for instant publishing
	 */
	public void setInstantPublishing(boolean instantPublishing) {
		setField("instant_publishing", instantPublishing);
	}

	/**
	 * Check whether language information is published
	 * @return true if published
	 */
	public boolean isLanguageInformation() {
		return ObjectTransformer.getBoolean(getField("language_information"), false);
	}

	/**
	 * Set whether language information is published
	 * @param languageInformation true to publish it
	 */
	public void setLanguageInformation(boolean languageInformation) {
		setField("language_information", languageInformation);
	}

	/**
	 * Check whether permission information is published
	 * @return true if published
	 */
	public boolean isPermissionInformation() {
		return ObjectTransformer.getBoolean(getField("permission_information"), false);
	}

	/**
	 * Set whether permission information is published
	 * @param permissionInformation true to publish it
	 */
	public void setPermissionInformation(boolean permissionInformation) {
		setField("permission_information", permissionInformation);
	}

	/**
	 * Get the property that holds the permission information
	 * @return property name
	 */
	public String getPermissionProperty() {
		return ObjectTransformer.getString(getField("permission_property"), null);
	}

	/**
	 * Set the property that holds the permission information
	 * @param permissionProperty property name
	 */
	public void setPermissionProperty(String permissionProperty) {
		setField("permission_property", permissionProperty);
	}

	/**
	 * Check whether the content repository holds the objects of the channels (multichannelling)
	 * @return true for multichannelling
	 */
	public boolean isMultichannelling() {
		return ObjectTransformer.getBoolean(getField("multichannelling"), false);
	}

	/**
	 * Set whether the content repository holds the objects of the channels (multichannelling)
	 * @param multichannelling true for multichannelling
	 */
	public void setMultichannelling(boolean multichannelling) {
		setField("multichannelling", multichannelling);
	}

	/**
	 * Get the type of the content repository
	 * @return type (cr when unset)
	 */
	public ContentRepositoryModel.Type getCrType() {
		String type = ObjectTransformer.getString(getField("crtype"), null);

		return type != null ? ContentRepositoryModel.Type.valueOf(type) : ContentRepositoryModel.Type.cr;
	}

	/**
	 * Set the type of the content repository
	 * @param crType type
	 */
	public void setCrType(ContentRepositoryModel.Type crType) {
		setField("crtype", crType != null ? crType.name() : null);
	}

	/**
	 * Get the entry with the map name
	 * @param mapname map name
	 * @return entry or null
	 * @throws NodeException
	 */
	public TagmapEntry getEntryByMapName(String mapname) throws NodeException {
		for (TagmapEntry entry : entries != null ? entries : getEntries()) {
			if (mapname != null && mapname.equals(entry.getMapname())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Add an entry (stored by {@link #save(Integer)})
	 * @param tagname tag name (property)
	 * @param mapname map name (attribute)
	 * @param object type of the objects
	 * @param targetType type of the linked objects (for link attributes)
	 * @param attributeType attribute type
	 * @param multivalue true for multivalue attributes
	 * @param isStatic true for static entries
	 * @param segmentfield true for the segment field
	 * @param displayfield true for the display field
	 * @param urlfield true for the url field
	 * @return the new entry
	 * @throws NodeException
	 */
	public TagmapEntry addEntry(String tagname, String mapname, int object, int targetType, TagmapEntry.AttributeType attributeType, boolean multivalue,
			boolean isStatic, boolean segmentfield, boolean displayfield, boolean urlfield) throws NodeException {
		if (entries == null) {
			getEntries();
		}
		TagmapEntry entry = new TagmapEntry();

		entry.setTagname(tagname);
		entry.setMapname(mapname);
		entry.setObject(object);
		entry.setTargetType(targetType);
		entry.setAttributeTypeId(attributeType.getType());
		entry.setMultivalue(multivalue);
		entry.setField("static", isStatic);
		entry.setField("segmentfield", segmentfield);
		entry.setField("displayfield", displayfield);
		entry.setField("urlfield", urlfield);
		entries.add(entry);
		return entry;
	}

	/**
	 * Save the object with its entries
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		return entries != null ? save(null) : super.save();
	}

	@Override
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM tagmap WHERE contentrepository_id = ?", id);
		super.delete();
	}

	/**
	 * Get the nodes publishing into the content repository
	 * @return nodes
	 * @throws NodeException
	 */
	public List<Node> getNodes() throws NodeException {
		return loadObjects(Node.class, "SELECT id FROM node WHERE contentrepository_id = ? ORDER BY id", id);
	}
}
