package com.elbedor.lib.datasource;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.DatasourceInfo;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Writeable datasource over the content repository: creates, inserts, updates and deletes objects
 * (rows of contentmap) with their attributes (rows of contentattribute). Attributes that are not
 * defined in contentattributetype yet are defined with the type of their first value.
 */
public class CNWriteableDatasource extends CNDatasource implements WriteableDatasource {

	/**
	 * Create a datasource
	 * @param id datasource id
	 * @param pool handle pool (of {@link SQLHandle}s)
	 * @param parameters datasource parameters
	 */
	public CNWriteableDatasource(String id, HandlePool pool, Map parameters) {
		super(id, pool, parameters);
	}

	public Changeable create(Map objectParameters) throws DatasourceException {
		DBHandle handle = getDBHandle();
		String contentId = ObjectTransformer.getString(objectParameters.get("contentid"), null);
		ElbedorContentObject object = null;

		try {
			if (!ElbedorContentFactory.isTemporary(contentId)) {
				object = ElbedorContentFactory.createContentObject(contentId, handle);
			}
		} catch (CMSUnavailableException | NodeIllegalArgumentException e) {
			throw new DatasourceException("Could not read object {" + contentId + "}", e);
		}
		if (object == null) {
			int objectType = ObjectTransformer.getInt(objectParameters.get("obj_type"), 0);

			if (objectType <= 0) {
				throw new DatasourceException("Cannot create an object without obj_type");
			}
			object = new ElbedorContentObject(ElbedorContentFactory.createTemporaryContentId(objectType), handle);
		}
		for (Iterator i = objectParameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();

			if (!"contentid".equals(name) && !"obj_type".equals(name) && !"obj_id".equals(name)) {
				object.setProperty(name, entry.getValue());
			}
		}
		return object;
	}

	public DatasourceInfo insert(Collection objects) throws DatasourceException {
		return write(objects, 1);
	}

	public DatasourceInfo update(Collection objects) throws DatasourceException {
		return write(objects, 2);
	}

	/**
	 * Update the objects changed by the user. The repository keeps no versions, so the objects are
	 * updated like with {@link #update(Collection)}.
	 * @param objects objects
	 * @param user user
	 * @return info
	 * @throws DatasourceException
	 */
	public DatasourceInfo update(Collection objects, ElbedorUser user) throws DatasourceException {
		return update(objects);
	}

	public DatasourceInfo store(Collection objects) throws DatasourceException {
		return write(objects, 0);
	}

	public DatasourceInfo delete(Collection objects) throws DatasourceException {
		int count = 0;

		try (Connection c = getDBHandle().getConnection()) {
			c.setAutoCommit(false);
			try (PreparedStatement attrs = c.prepareStatement("DELETE FROM contentattribute WHERE contentid = ?");
					PreparedStatement map = c.prepareStatement("DELETE FROM contentmap WHERE contentid = ?")) {
				for (Iterator i = objects.iterator(); i.hasNext();) {
					Object o = i.next();
					String contentId = o instanceof Resolvable ? ObjectTransformer.getString(((Resolvable) o).get("contentid"), null)
							: ObjectTransformer.getString(o, null);

					if (ElbedorContentFactory.isTemporary(contentId)) {
						continue;
					}
					attrs.setString(1, contentId);
					attrs.executeUpdate();
					map.setString(1, contentId);
					count += map.executeUpdate();
				}
				c.commit();
			} catch (SQLException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DatasourceException("Error while deleting objects from datasource {" + id + "}", e);
		}
		return new DefaultDatasourceInfo(count);
	}

	/**
	 * Clear the query cache. Queries are not cached (each one goes to the database), so nothing is
	 * to be cleared.
	 */
	public void clearQueryCache() {}

	/**
	 * Write the objects in one transaction
	 * @param objects objects
	 * @param mode 1 insert, 2 update, 0 insert new and update existing objects
	 * @return info
	 * @throws DatasourceException
	 */
	protected DatasourceInfo write(Collection objects, int mode) throws DatasourceException {
		int count = 0;
		Map<ElbedorContentObject, String> originalIds = new IdentityHashMap<>();

		try (Connection c = getDBHandle().getConnection()) {
			c.setAutoCommit(false);
			try {
				for (Iterator i = objects.iterator(); i.hasNext();) {
					Object o = i.next();
					ElbedorContentObject object = o instanceof ResolvableElbedorContentObject ? ((ResolvableElbedorContentObject) o).getContentobject()
							: o instanceof ElbedorContentObject ? (ElbedorContentObject) o : null;

					if (object == null) {
						throw new DatasourceException("Object {" + o + "} was not created by a content repository datasource");
					}
					boolean isNew = ElbedorContentFactory.isTemporary(object.getContentId());

					if (mode == 1 && !isNew) {
						throw new DatasourceException("Object {" + object + "} cannot be inserted, it exists");
					}
					if (mode == 2 && isNew) {
						throw new DatasourceException("Object {" + object + "} cannot be updated, it was not inserted");
					}
					rememberContentIds(object, originalIds);
					count += writeObject(c, object);
				}
				c.commit();
			} catch (SQLException | DatasourceException e) {
				for (Map.Entry<ElbedorContentObject, String> entry : originalIds.entrySet()) {
					entry.getKey().setContentId(entry.getValue());
				}
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DatasourceException("Error while writing objects to datasource {" + id + "}", e);
		}
		return new DefaultDatasourceInfo(count);
	}

	/**
	 * Insert or update the object (and the new objects it links to)
	 * @param c connection
	 * @param object object
	 * @return number of written contentmap rows
	 * @throws SQLException
	 */
	protected int writeObject(Connection c, ElbedorContentObject object) throws SQLException {
		int count = 0;

		for (ElbedorContentObject linked : object.getNewLinkedObjects()) {
			count += writeObject(c, linked);
		}
		int now = (int) (System.currentTimeMillis() / 1000);

		if (ElbedorContentFactory.isTemporary(object.getContentId())) {
			int objId;

			try (PreparedStatement st = c.prepareStatement("SELECT COALESCE(MAX(obj_id), 0) + 1 FROM contentmap WHERE obj_type = ? FOR UPDATE")) {
				st.setInt(1, object.getObjectType());
				try (ResultSet rs = st.executeQuery()) {
					rs.next();
					objId = rs.getInt(1);
				}
			}
			object.setContentId(object.getObjectType() + "." + objId);
			try (PreparedStatement st = c.prepareStatement(
					"INSERT INTO contentmap (contentid, obj_id, obj_type, mother_obj_id, mother_obj_type, motherid, updatetimestamp) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
				st.setString(1, object.getContentId());
				st.setInt(2, objId);
				st.setInt(3, object.getObjectType());
				setMother(st, 4, object);
				st.setInt(7, now);
				count += st.executeUpdate();
			}
		} else {
			try (PreparedStatement st = c.prepareStatement(
					"UPDATE contentmap SET mother_obj_id = ?, mother_obj_type = ?, motherid = ?, updatetimestamp = ? WHERE contentid = ?")) {
				setMother(st, 1, object);
				st.setInt(4, now);
				st.setString(5, object.getContentId());
				count += st.executeUpdate();
			}
		}
		object.writeAttributes(c);
		return count;
	}

	/**
	 * Remember the temporary content ids of the object and the new objects it links to
	 */
	private void rememberContentIds(ElbedorContentObject object, Map<ElbedorContentObject, String> originalIds) {
		if (ElbedorContentFactory.isTemporary(object.getContentId())) {
			originalIds.putIfAbsent(object, object.getContentId());
		}
		for (ElbedorContentObject linked : object.getNewLinkedObjects()) {
			rememberContentIds(linked, originalIds);
		}
	}

	/**
	 * Set the mother columns (mother_obj_id, mother_obj_type, motherid) as parameters
	 */
	private void setMother(PreparedStatement st, int index, ElbedorContentObject object) throws SQLException {
		st.setInt(index, ObjectTransformer.getInt(object.getMapValue("mother_obj_id"), 0));
		st.setInt(index + 1, ObjectTransformer.getInt(object.getMapValue("mother_obj_type"), 0));
		st.setString(index + 2, ObjectTransformer.getString(object.getMapValue("motherid"), null));
	}
}
