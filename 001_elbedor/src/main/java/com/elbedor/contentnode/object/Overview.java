package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings of an overview (list of objects) of a tag (table ds), with its entries (table ds_obj).
 * Selection types: 1 objects in the selected folders, 2 the selected objects, 3 objects in the
 * folder given when selecting. Order kinds: 1 name, 2 creation date, 3 edit date, 4 publish date,
 * 5 file size, 6 the order of the entries, 7 priority; order way 1 ascending, 2 descending.
 */
public class Overview extends AbstractContentObject {

	/**
	 * T_TYPE of overviews
	 */
	public final static int TYPE_OVERVIEW = 10027;

	/**
	 * Entries as last returned by {@link #getOverviewEntries()}, stored by {@link #save()}
	 */
	private List<OverviewEntry> entries;

	/**
	 * True when the overview keeps the channel, in which the objects were selected (setting of its part)
	 */
	private boolean stickyChannel;

	/**
	 * Set whether the overview keeps the channel, in which the objects were selected
	 * @param stickyChannel true for a sticky channel
	 */
	public void setStickyChannel(boolean stickyChannel) {
		this.stickyChannel = stickyChannel;
	}

	/**
	 * Create the overview from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Overview(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new overview, that is not stored yet
	 */
	public Overview() {
	}

	@Override
	protected String getTableName() {
		return "ds";
	}

	/**
	 * Get the type of the listed objects
	 * @return T_TYPE
	 */
	public int getObjectType() {
		return ObjectTransformer.getInt(getField("o_type"), 0);
	}

	/**
	 * Set the type of the listed objects
	 * @param objectType T_TYPE
	 */
	public void setObjectType(int objectType) {
		setField("o_type", objectType);
	}

	/**
	 * Get the class of the listed objects
	 * @return class or null if not set
	 * @throws NodeException
	 */
	public Class<? extends NodeObject> getObjectClass() throws NodeException {
		return getObjectType() > 0 ? t().getClass(getObjectType()) : null;
	}

	/**
	 * Set the class of the listed objects
	 * @param objectClass class
	 * @throws NodeException
	 */
	public void setObjectClass(Class<? extends NodeObject> objectClass) throws NodeException {
		setObjectType(t().getTType(objectClass));
	}

	/**
	 * Get the maximum number of listed objects
	 * @return maximum, 0 for no limit
	 */
	public int getMaxObjects() {
		return ObjectTransformer.getInt(getField("max_obj"), 0);
	}

	/**
	 * Set the maximum number of listed objects
	 * @param maxObjects maximum, 0 for no limit
	 */
	public void setMaxObjects(int maxObjects) {
		setField("max_obj", maxObjects);
	}

	/**
	 * Get the selection type
	 * @return selection type
	 */
	public int getSelectionType() {
		return ObjectTransformer.getInt(getField("is_folder"), 0);
	}

	/**
	 * Set the selection type
	 * @param selectionType selection type
	 */
	public void setSelectionType(int selectionType) {
		setField("is_folder", selectionType);
	}

	/**
	 * Get the order kind
	 * @return order kind
	 */
	public int getOrderKind() {
		return ObjectTransformer.getInt(getField("orderkind"), 0);
	}

	/**
	 * Set the order kind
	 * @param orderKind order kind
	 */
	public void setOrderKind(int orderKind) {
		setField("orderkind", orderKind);
	}

	/**
	 * Get the order way
	 * @return 1 ascending, 2 descending
	 */
	public int getOrderWay() {
		return ObjectTransformer.getInt(getField("orderway"), 0);
	}

	/**
	 * Set the order way
	 * @param orderWay 1 ascending, 2 descending
	 */
	public void setOrderWay(int orderWay) {
		setField("orderway", orderWay);
	}

	/**
	 * Check whether the objects in the subfolders of selected folders are listed too
	 * @return true for recursion
	 */
	public boolean doRecursion() {
		return ObjectTransformer.getBoolean(getField("recursion"), false);
	}

	/**
	 * Set whether the objects in the subfolders of selected folders are listed too
	 * @param recursion true for recursion
	 */
	public void setRecursion(boolean recursion) {
		setField("recursion", recursion);
	}

	/**
	 * Get the entries in their order; entries added to or removed from the list are stored by {@link #save()}
	 * @return entries
	 * @throws NodeException
	 */
	public List<OverviewEntry> getOverviewEntries() throws NodeException {
		if (entries == null) {
			entries = isEmptyId(id) ? new ArrayList<OverviewEntry>() : loadObjects(OverviewEntry.class, "SELECT id FROM ds_obj WHERE ds_id = ? ORDER BY obj_order, id", id);
		}
		return entries;
	}

	/**
	 * Save the overview with its entries
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		if (isEmptyId(id) && getField("o_type") == null) {
			setObjectType(getObjectType());
		}
		boolean modified = super.save();

		if (entries != null) {
			for (OverviewEntry entry : entries) {
				for (String column : new String[] { "contenttag_id", "templatetag_id", "objtag_id" }) {
					entry.setField(column, ObjectTransformer.getInt(getField(column), 0));
				}
			}
			modified |= saveChildren(entries, "ds_obj", "ds_id");
		}
		return modified;
	}

	/**
	 * Delete the overview with its entries
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM ds_obj WHERE ds_id = ?", id);
		super.delete();
	}

	/**
	 * Get the listed objects in their order
	 * @param folder folder of the object holding the overview (listed for selection type 3)
	 * @param node node, whose channel-local objects are listed too (null for the current channel of the transaction)
	 * @return listed objects
	 * @throws NodeException
	 */
	public Collection<NodeObject> getSelectedObjects(Folder folder, Node node) throws NodeException {
		Class<? extends NodeObject> clazz = getObjectClass();
		Set<NodeObject> selected = new LinkedHashSet<NodeObject>();

		if (clazz == null) {
			return new ArrayList<NodeObject>();
		}
		switch (getSelectionType()) {
		case 1:
			for (OverviewEntry entry : getOverviewEntries()) {
				Folder selectedFolder = t().getObject(Folder.class, entry.getObjectId());

				if (selectedFolder != null) {
					addObjectsInFolder(selected, clazz, selectedFolder, stickyChannel && entry.getNodeId() > 0 ? Integer.valueOf(entry.getNodeId()) : node != null ? node.getId() : null);
				}
			}
			break;
		case 2:
			for (OverviewEntry entry : getOverviewEntries()) {
				NodeObject object = t().getObject(clazz, entry.getObjectId());

				if (object != null) {
					selected.add(object);
				}
			}
			break;
		case 3:
			if (folder != null) {
				addObjectsInFolder(selected, clazz, folder, node != null ? node.getId() : null);
			}
			break;
		default:
			break;
		}
		List<NodeObject> objects = new ArrayList<NodeObject>(selected);

		if (getOrderKind() != 6 || getSelectionType() != 2) {
			Comparator<NodeObject> comparator = Comparator.comparing(o -> orderValue(o), Comparator.nullsFirst(Comparator.naturalOrder()));

			objects.sort(getOrderWay() == 2 ? comparator.reversed() : comparator);
		}
		if (getMaxObjects() > 0 && objects.size() > getMaxObjects()) {
			objects = new ArrayList<NodeObject>(objects.subList(0, getMaxObjects()));
		}
		return objects;
	}

	/**
	 * Add the objects of the class in the folder (and in its subfolders, for recursion)
	 * @param selected set of the listed objects
	 * @param clazz class of the objects
	 * @param folder folder
	 * @param channelId channel, whose local objects are listed too (null for the current one)
	 * @throws NodeException
	 */
	protected void addObjectsInFolder(Set<NodeObject> selected, Class<? extends NodeObject> clazz, Folder folder, Integer channelId) throws NodeException {
		String column = Folder.class.isAssignableFrom(clazz) ? "mother" : "folder_id";
		Integer channel = channelId != null ? channelId : ObjectTransformer.getInteger(t().getChannel(), null);
		Collection<Integer> ids = DBUtils.select("SELECT * FROM `" + t().getTable(clazz) + "` WHERE `" + column + "` = ? ORDER BY id", st -> st.setInt(1, folder.getId()), rs -> {
			// visible objects by channel set (objects without channel set by their id): the variant of the channel replaces the master
			Map<String, Integer> found = new LinkedHashMap<String, Integer>();
			boolean channelColumn = hasColumn(rs, "channel_id");
			boolean channelSetColumn = hasColumn(rs, "channelset_id");
			boolean deletedColumn = hasColumn(rs, "deleted");

			while (rs.next()) {
				int objectChannel = channelColumn ? rs.getInt("channel_id") : 0;
				int channelSet = channelSetColumn ? rs.getInt("channelset_id") : 0;
				String key = channelSet > 0 ? "set" + channelSet : "id" + rs.getInt("id");

				if ((objectChannel == 0 && !found.containsKey(key) || channel != null && objectChannel == channel) && (!deletedColumn || rs.getInt("deleted") == 0)) {
					found.put(key, rs.getInt("id"));
				}
			}
			return found.values();
		});

		for (Integer objectId : ids) {
			NodeObject object = t().getObject(clazz, objectId);

			if (object != null && clazz.isInstance(object)) {
				selected.add(object);
			}
		}
		if (doRecursion()) {
			for (Folder child : loadObjects(Folder.class, "SELECT id FROM folder WHERE mother = ? ORDER BY id", folder.getId())) {
				addObjectsInFolder(selected, clazz, child, channelId);
			}
		}
	}

	/**
	 * Check whether the result set has the column
	 * @param rs result set
	 * @param column column
	 * @return true if it has
	 * @throws SQLException
	 */
	private static boolean hasColumn(ResultSet rs, String column) throws SQLException {
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			if (column.equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the value of the object, that the overview is ordered by
	 * @param object object
	 * @return value (String or Long) or null
	 */
	@SuppressWarnings({ "rawtypes" })
	private Comparable orderValue(NodeObject object) {
		if (!(object instanceof AbstractContentObject)) {
			return null;
		}
		AbstractContentObject o = (AbstractContentObject) object;

		switch (getOrderKind()) {
		case 1:
			return ObjectTransformer.getString(o.getField("name"), "").toLowerCase();
		case 2:
			return ObjectTransformer.getLong(o.getField("cdate"), 0);
		case 3:
			return ObjectTransformer.getLong(o.getField("edate"), 0);
		case 4:
			return ObjectTransformer.getLong(o.getField("pdate"), 0);
		case 5:
			return ObjectTransformer.getLong(o.getField("filesize"), 0);
		case 7:
			return ObjectTransformer.getLong(o.getField("priority"), 0);
		default:
			return ObjectTransformer.getLong(o.getId(), 0);
		}
	}
}
