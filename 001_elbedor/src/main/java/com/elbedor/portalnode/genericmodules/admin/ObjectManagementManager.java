package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.db.SimpleResultProcessor;
import com.elbedor.lib.db.SimpleResultRow;
import com.elbedor.lib.log.NodeLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Checks and saves the definitions of object and attribute types in the table
 * contentattributetype of the content repository. An object type is defined by its attribute
 * types (column objecttype).
 */
public final class ObjectManagementManager {

	private final static Pattern ATTRIBUTE_NAME = Pattern.compile("[a-z][a-z0-9_]{0,63}", Pattern.CASE_INSENSITIVE);

	private final static NodeLogger logger = NodeLogger.getNodeLogger(ObjectManagementManager.class);

	private ObjectManagementManager() {
	}

	/**
	 * @param attribute attribute type
	 * @return true if the name is a valid attribute name (letter, then letters, digits, _)
	 */
	public static boolean isAttributeValid(ObjectAttributeBean attribute) {
		return attribute != null && attribute.getName() != null && ATTRIBUTE_NAME.matcher(attribute.getName()).matches();
	}

	/**
	 * Get the existing attribute types conflicting with the given one: mode 1 those of the same
	 * object type (or of all types) with the name but another type or multivalue, mode 2 those of
	 * other object types with the name
	 * @param handle database
	 * @param attribute attribute type
	 * @param mode 1 or 2
	 * @return names of the conflicting attribute types, null if the check failed
	 */
	public static Collection getConflictingAttributes(DBHandle handle, ObjectAttributeBean attribute, int mode) {
		SimpleResultProcessor result = new SimpleResultProcessor();

		try {
			DB.query(handle, "SELECT name, attributetype, multivalue, objecttype FROM contentattributetype WHERE name = ?", new Object[] { attribute.getName() },
					result);
		} catch (SQLException e) {
			logger.error("could not check attribute type " + attribute.getName(), e);
			return null;
		}
		List conflicting = new ArrayList();

		for (SimpleResultRow row : result) {
			int objectType = row.getInt("objecttype");
			boolean sameObjectType = objectType == 0 || objectType == attribute.getObjecttype();

			if (mode == 1 && sameObjectType && (row.getInt("attributetype") != attribute.getAttributetype() || (row.getInt("multivalue") == 1) != attribute
					.getMultivalue())) {
				conflicting.add(row.getString("name"));
			} else if (mode == 2 && !sameObjectType) {
				conflicting.add(row.getString("name"));
			}
		}
		return conflicting;
	}

	/**
	 * Get the attribute types of the object type that conflict with existing ones
	 * @param handle database
	 * @param objectType object type
	 * @return names of the conflicting attribute types, null if the check failed
	 */
	public static Collection getConflictingObjectTypes(DBHandle handle, ObjectTypeBean objectType) {
		List conflicting = new ArrayList();
		ObjectAttributeBean[] attributes = objectType.getAttributeTypes();

		for (int i = 0; i < attributes.length; i++) {
			attributes[i].setObjecttype(objectType.getType().intValue());
			Collection c = getConflictingAttributes(handle, attributes[i], 1);

			if (c == null) {
				return null;
			}
			conflicting.addAll(c);
		}
		return conflicting;
	}

	/**
	 * Save (insert or update) the attribute type
	 * @param handle database
	 * @param attribute attribute type
	 * @param overwrite true to update an existing definition
	 * @return true if saved
	 * @throws ObjectManagementException when the database cannot be written
	 */
	public static boolean saveAttributeType(DBHandle handle, ObjectAttributeBean attribute, boolean overwrite) throws ObjectManagementException {
		try {
			SimpleResultProcessor existing = new SimpleResultProcessor();

			DB.query(handle, "SELECT name FROM contentattributetype WHERE name = ? AND objecttype = ?",
					new Object[] { attribute.getName(), Integer.valueOf(attribute.getObjecttype()) }, existing);
			Object[] values = new Object[] { Integer.valueOf(attribute.getAttributetype()), Integer.valueOf(attribute.getMultivalue() ? 1 : 0),
					Integer.valueOf(attribute.getObjecttype()), Integer.valueOf(attribute.getLinkedobjecttype()), attribute.getName() };

			if (existing.size() == 0) {
				return DB.update(handle, "INSERT INTO contentattributetype (attributetype, multivalue, objecttype, linkedobjecttype, name) VALUES (?, ?, ?, ?, ?)",
						values) == 1;
			}
			return overwrite
					&& DB.update(handle,
							"UPDATE contentattributetype SET attributetype = ?, multivalue = ?, objecttype = ?, linkedobjecttype = ? WHERE name = ? AND objecttype = ?",
							new Object[] { values[0], values[1], values[2], values[3], values[4], values[2] }) == 1;
		} catch (SQLException e) {
			throw new ObjectManagementException("could not save attribute type " + attribute.getName(), e);
		}
	}

	/**
	 * Save the attribute types of the object type
	 * @param handle database
	 * @param objectType object type
	 * @return true if all were saved
	 * @throws ObjectManagementException when the database cannot be written
	 */
	public static boolean saveObjectType(DBHandle handle, ObjectTypeBean objectType) throws ObjectManagementException {
		boolean saved = true;
		ObjectAttributeBean[] attributes = objectType.getAttributeTypes();

		for (int i = 0; i < attributes.length; i++) {
			attributes[i].setObjecttype(objectType.getType().intValue());
			saved &= saveAttributeType(handle, attributes[i], true);
		}
		return saved;
	}

	/**
	 * Get the object types that have attribute types of their own (objecttype other than 0) or that their link attributes
	 * point at (linkedobjecttype), named by their number
	 * @param handle database
	 * @return object types ordered by number, with their attribute types ordered by name
	 * @throws ObjectManagementException when the database cannot be read
	 */
	public static List<ObjectTypeBean> getObjectTypes(DBHandle handle) throws ObjectManagementException {
		SimpleResultProcessor result = new SimpleResultProcessor();

		try {
			DB.query(handle,
					"SELECT name, attributetype, multivalue, objecttype, linkedobjecttype FROM contentattributetype WHERE objecttype <> ? ORDER BY objecttype, name",
					new Object[] { Integer.valueOf(0) }, result);
		} catch (SQLException e) {
			throw new ObjectManagementException("could not read the object types", e);
		}
		Map<Integer, List<ObjectAttributeBean>> attributes = new TreeMap<Integer, List<ObjectAttributeBean>>();

		for (SimpleResultRow row : result) {
			ObjectAttributeBean attribute = new ObjectAttributeBean();

			attribute.setName(row.getString("name"));
			attribute.setAttributetype(row.getInt("attributetype"));
			attribute.setMultivalue(row.getInt("multivalue") == 1);
			attribute.setObjecttype(row.getInt("objecttype"));
			attribute.setLinkedobjecttype(row.getInt("linkedobjecttype"));
			attributes.computeIfAbsent(Integer.valueOf(attribute.getObjecttype()), k -> new ArrayList<ObjectAttributeBean>()).add(attribute);
			if (attribute.getLinkedobjecttype() != 0) {
				attributes.putIfAbsent(Integer.valueOf(attribute.getLinkedobjecttype()), new ArrayList<ObjectAttributeBean>());
			}
		}
		List<ObjectTypeBean> types = new ArrayList<ObjectTypeBean>();

		for (Map.Entry<Integer, List<ObjectAttributeBean>> entry : attributes.entrySet()) {
			ObjectTypeBean type = new ObjectTypeBean();

			type.setType(entry.getKey());
			type.setName(String.valueOf(entry.getKey()));
			type.setAttributeTypes(entry.getValue().toArray(new ObjectAttributeBean[0]));
			types.add(type);
		}
		return types;
	}
}
