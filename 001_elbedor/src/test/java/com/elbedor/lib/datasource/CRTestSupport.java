package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.WriteableDatasource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support: a content repository datasource on the database portal_cr (url from the system
 * property cr.url), with the tables created from the shipped schema.
 */
public class CRTestSupport {

	/**
	 * Create the factory of a writeable content repository datasource and create the tables
	 * @return factory
	 * @throws Exception
	 */
	public static DatasourceFactory createFactory() throws Exception {
		SQLHandle handle = new SQLHandle("test_cr");
		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("url", System.getProperty("cr.url", "jdbc:mysql://localhost:3306/portal_cr"));
		parameters.put("username", System.getProperty("cr.user", "node"));
		parameters.put("passwd", System.getProperty("cr.password", "node"));
		handle.init(parameters);
		String schema;

		try (InputStream in = CRTestSupport.class.getResourceAsStream("/db/contentrepository.sql")) {
			schema = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
					: new String(Files.readAllBytes(Paths.get("001_elbedor/src/main/resources/db/contentrepository.sql")), StandardCharsets.UTF_8);
		}
		try (Connection c = handle.getDBHandle().getConnection(); Statement st = c.createStatement()) {
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
		return new DatasourceFactory("test_cr", CNWriteableDatasource.class.getName(), new SimpleHandlePool(handle), new HashMap());
	}

	/**
	 * Delete the objects of the given type and the attribute definitions starting with t_
	 * @param ds datasource
	 * @param objectType object type
	 * @throws Exception
	 */
	public static void cleanup(WriteableDatasource ds, int objectType) throws Exception {
		try (Connection c = ((CNDatasource) ds).getHandle().getDBHandle().getConnection();
				PreparedStatement attrs = c.prepareStatement("DELETE FROM contentattribute WHERE contentid LIKE ?");
				PreparedStatement map = c.prepareStatement("DELETE FROM contentmap WHERE obj_type = ?");
				PreparedStatement types = c.prepareStatement("DELETE FROM contentattributetype WHERE name LIKE 't\\_%'")) {
			attrs.setString(1, objectType + ".%");
			attrs.executeUpdate();
			map.setInt(1, objectType);
			map.executeUpdate();
			types.executeUpdate();
		}
		com.elbedor.lib.content.DatatypeHelper.clear();
	}
}
