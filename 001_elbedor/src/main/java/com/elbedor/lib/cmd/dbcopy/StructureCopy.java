package com.elbedor.lib.cmd.dbcopy;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBPropertiesType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBtableType;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBPropertiesTypeImpl;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBmodificatorsTypeImpl;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBreferenceTypeImpl;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBreferencesTypeImpl;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Copies a structure of database objects, as configured in an XML file (root &lt;tables&gt; with &lt;table&gt;
 * elements, their &lt;properties&gt;, &lt;references&gt; and &lt;modificators&gt;). What copying means is decided by the
 * {@link CopyController}. The copy runs in one transaction on its own connection. The configuration is read
 * without validation.
 */
public class StructureCopy {

	private static NodeLogger logger = NodeLogger.getNodeLogger(StructureCopy.class);

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

	protected CopyController copyController;

	protected Connection connection;

	protected DBHandle dbHandle;

	protected Properties properties;

	protected Tables tables = new Tables();

	/**
	 * Create a structure copy
	 * @param configFile path of the configuration file (or name of a classpath resource)
	 * @param copyController copy controller
	 * @param url JDBC url
	 * @param driverClass JDBC driver class
	 * @param username user name
	 * @param password password
	 * @param properties copy properties, used by {@link #resolveProperties(String)}
	 * @throws StructureCopyException
	 */
	public StructureCopy(String configFile, CopyController copyController, String url, String driverClass, String username, String password,
			Properties properties) throws StructureCopyException {
		this.copyController = copyController;
		this.properties = properties;
		try {
			if (driverClass != null) {
				Class.forName(driverClass);
			}
			connection = DriverManager.getConnection(url, username, password);
			connection.setAutoCommit(false);
		} catch (Exception e) {
			throw new StructureCopyException("Error while connecting to {" + url + "}", e);
		}
		try {
			readConfiguration(configFile);
		} catch (StructureCopyException e) {
			close();
			throw e;
		}
		dbHandle = new DBHandle("structurecopy", new CopyDataSource());
	}

	/**
	 * Read the tables from the configuration file
	 * @param configFile file name or classpath resource
	 * @throws StructureCopyException
	 */
	protected void readConfiguration(String configFile) throws StructureCopyException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc;
			File file = new File(configFile);

			if (file.exists()) {
				doc = factory.newDocumentBuilder().parse(file);
			} else {
				InputStream in = StructureCopy.class.getResourceAsStream(configFile.startsWith("/") ? configFile : "/" + configFile);

				if (in == null) {
					throw new StructureCopyException("Could not find copy configuration {" + configFile + "}");
				}
				try {
					doc = factory.newDocumentBuilder().parse(in);
				} finally {
					in.close();
				}
			}
			List<Table> tableList = new ArrayList<Table>();

			for (Element tableElement : children(doc.getDocumentElement(), "table")) {
				Table table = new Table();

				table.setStructureCopy(this);
				table.setId(tableElement.getAttribute("id"));
				table.setName(attribute(tableElement, "name", table.getId()));
				table.setIdcol(attribute(tableElement, "idcol", "id"));
				if (tableElement.hasAttribute("type")) {
					table.setType(tableElement.getAttribute("type"));
				}
				if (tableElement.hasAttribute("exportable")) {
					table.setExportable(Boolean.parseBoolean(tableElement.getAttribute("exportable")));
				}
				for (Element restrict : children(tableElement, "restrict")) {
					table.setRestrict(restrict.getTextContent().trim());
				}
				for (Element propsElement : children(tableElement, "properties")) {
					List<JAXBPropertiesType.PropertyType> props = new ArrayList<JAXBPropertiesType.PropertyType>();

					for (Element propElement : children(propsElement, "property")) {
						JAXBPropertiesTypeImpl.PropertyTypeImpl prop = new JAXBPropertiesTypeImpl.PropertyTypeImpl();

						prop.setId(propElement.getAttribute("id"));
						prop.setValue(propElement.getTextContent().trim());
						props.add(prop);
					}
					JAXBPropertiesTypeImpl properties = new JAXBPropertiesTypeImpl();

					properties.setProperty(props.toArray(new JAXBPropertiesType.PropertyType[props.size()]));
					table.setProperties(properties);
				}
				for (Element refsElement : children(tableElement, "references")) {
					List<JAXBreferenceType> refs = new ArrayList<JAXBreferenceType>();

					for (Element refElement : children(refsElement, "ref")) {
						Reference ref = new Reference();

						ref.setSourceTable(table);
						ref.setCol(refElement.getAttribute("col"));
						ref.setTarget(attribute(refElement, "target", null));
						ref.setDeepcopy(attribute(refElement, "deepcopy", null));
						ref.setForeigndeepcopy(attribute(refElement, "foreigndeepcopy", null));
						ref.setImplementationClass(attribute(refElement, "class", null));
						List<JAXBreferenceType.ParameterType> params = new ArrayList<JAXBreferenceType.ParameterType>();

						for (Element paramElement : children(refElement, "parameter")) {
							JAXBreferenceTypeImpl.ParameterTypeImpl param = new JAXBreferenceTypeImpl.ParameterTypeImpl();

							param.setId(paramElement.getAttribute("id"));
							param.setValue(paramElement.getTextContent().trim());
							params.add(param);
						}
						if (!params.isEmpty()) {
							ref.setParameter(params.toArray(new JAXBreferenceType.ParameterType[params.size()]));
						}
						refs.add(ref);
					}
					JAXBreferencesTypeImpl references = new JAXBreferencesTypeImpl();

					references.setRef(refs.toArray(new JAXBreferenceType[refs.size()]));
					table.setReferences(references);
				}
				for (Element modsElement : children(tableElement, "modificators")) {
					List<String> classNames = new ArrayList<String>();

					for (Element modElement : children(modsElement, "modificator")) {
						String className = modElement.getTextContent().trim();

						classNames.add(className);
						table.addModificator((ObjectModificator) Class.forName(className).getDeclaredConstructor().newInstance());
					}
					JAXBmodificatorsTypeImpl modificators = new JAXBmodificatorsTypeImpl();

					modificators.setModificator(classNames.toArray(new String[classNames.size()]));
					table.setModificators(modificators);
				}
				tableList.add(table);
			}
			tables.setTable(tableList.toArray(new JAXBtableType[tableList.size()]));
			tables.setRoottable(attribute(doc.getDocumentElement(), "roottable", tableList.isEmpty() ? null : tableList.get(0).getId()));

			// register every reference as foreign reference of its target table
			for (Table table : tableList) {
				if (table.isSetReferences()) {
					JAXBreferenceType[] refs = table.getReferences().getRef();

					for (int i = 0; i < refs.length; i++) {
						Table target = tables.getTable(refs[i].getTarget());

						if (target == null) {
							throw new StructureCopyException("Reference {" + refs[i].getCol() + "} of table {" + table.getId() + "} points to unknown table {"
									+ refs[i].getTarget() + "}");
						}
						target.getAllForeignReferences().add(refs[i]);
					}
				}
			}
		} catch (StructureCopyException e) {
			throw e;
		} catch (Exception e) {
			throw new StructureCopyException("Error while reading copy configuration {" + configFile + "}", e);
		}
	}

	private static String attribute(Element element, String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	private static List<Element> children(Node parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	public CopyController getCopyController() {
		return copyController;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Get a DB handle whose connections are the copy's connection (closing them leaves it open)
	 * @return db handle
	 */
	public DBHandle getDbHandle() {
		return dbHandle;
	}

	public Tables getTables() {
		return tables;
	}

	/**
	 * Replace all ${name} in the string by the copy property name. A string that consists of one unset property
	 * resolves to null, unset properties within a longer string resolve to an empty string.
	 * @param string string
	 * @return resolved string
	 */
	public String resolveProperties(String string) {
		if (string == null) {
			return null;
		}
		Matcher matcher = PROPERTY.matcher(string);

		if (matcher.matches()) {
			return properties.getProperty(matcher.group(1));
		}
		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(properties.getProperty(matcher.group(1), "")));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Start the copy
	 * @throws StructureCopyException
	 */
	public void startCopy() throws StructureCopyException {
		copyController.startCopy(this);
	}

	/**
	 * Collect the objects to copy and resolve their links
	 * @param dummy unused
	 * @return map of the objects to copy (ObjectKey to DBObject)
	 * @throws StructureCopyException
	 */
	public Map getObjectStructure(boolean dummy) throws StructureCopyException {
		Map allObjects = new LinkedHashMap();
		Map mainObjects = new LinkedHashMap();

		copyController.getObjectStructure(this, allObjects, mainObjects);
		List objects = new ArrayList(allObjects.values());

		for (Iterator i = objects.iterator(); i.hasNext();) {
			DBObject object = (DBObject) i.next();

			object.getSourceTable().resolveLinks(this, allObjects, object);
		}
		logger.info("Found " + mainObjects.size() + " objects to copy");
		return mainObjects;
	}

	/**
	 * Get the number of objects to copy per table
	 * @param objectStructure objects to copy
	 * @return map of table ids to the number of objects
	 */
	public Map<String, Integer> getObjectStats(Map objectStructure) {
		Map<String, Integer> stats = new LinkedHashMap<String, Integer>();

		for (Object object : objectStructure.values()) {
			stats.merge(((DBObject) object).getSourceTable().getId(), 1, Integer::sum);
		}
		return stats;
	}

	/**
	 * Copy the objects
	 * @param objectStructure objects to copy
	 * @param dummy unused
	 * @throws StructureCopyException
	 */
	public void copyStructure(Map objectStructure, boolean dummy) throws StructureCopyException {
		copyController.beginCopyObjects(this, objectStructure);
		copyController.copyObjectStructure(this, objectStructure);
		copyController.finishCopyObjects(this, objectStructure);
	}

	/**
	 * Finish the copy, commit the transaction and close the connection
	 * @throws StructureCopyException
	 */
	public void finishCopy() throws StructureCopyException {
		copyController.finishCopy(this);
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new StructureCopyException("Error while committing the copy", e);
		}
		copyController.postCommit(this);
		close();
	}

	/**
	 * Roll back the copy, let the copy controller handle the error (in a new transaction, which is committed)
	 * and close the connection
	 * @param e error
	 * @throws StructureCopyException
	 */
	public void handleErrors(Exception e) throws StructureCopyException {
		try {
			connection.rollback();
			copyController.handleErrors(this, e);
			connection.commit();
		} catch (SQLException e1) {
			throw new StructureCopyException("Error while handling errors", e1);
		} finally {
			close();
		}
	}

	/**
	 * Close the connection
	 */
	protected void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			logger.error("Error while closing the connection", e);
		}
	}

	/**
	 * Key of an object in the maps of objects: table and id. Numeric ids are compared by value.
	 */
	public static class ObjectKey {

		protected Table table;

		protected Object id;

		protected ObjectKey(Table table, Object id) {
			this.table = table;
			this.id = id;
		}

		/**
		 * Get the key of the object
		 * @param table table
		 * @param id id
		 * @return key
		 */
		public static ObjectKey getObjectKey(Table table, Object id) {
			return new ObjectKey(table, id);
		}

		public Table getTable() {
			return table;
		}

		public Object getId() {
			return id;
		}

		static Object normalize(Object id) {
			return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
		}

		static Object[] normalize(Object[] ids) {
			Object[] result = new Object[ids.length];

			for (int i = 0; i < ids.length; i++) {
				result[i] = normalize(ids[i]);
			}
			return result;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ObjectKey)) {
				return false;
			}
			ObjectKey other = (ObjectKey) obj;
			Object n = normalize(id);

			return table == other.table && (n == null ? other.id == null : n.equals(normalize(other.id)));
		}

		public int hashCode() {
			Object n = normalize(id);

			return System.identityHashCode(table) * 31 + (n == null ? 0 : n.hashCode());
		}

		public String toString() {
			return table.getId() + "/" + id;
		}
	}

	/**
	 * Data source handing out the copy's connection; closing such a connection leaves the copy's connection open.
	 */
	protected class CopyDataSource implements DataSource {

		public Connection getConnection() throws SQLException {
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) -> {
				if ("close".equals(method.getName())) {
					return null;
				}
				try {
					return method.invoke(connection, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause();
				}
			});
		}

		public Connection getConnection(String username, String password) throws SQLException {
			return getConnection();
		}

		public PrintWriter getLogWriter() {
			return null;
		}

		public void setLogWriter(PrintWriter out) {
		}

		public void setLoginTimeout(int seconds) {
		}

		public int getLoginTimeout() {
			return 0;
		}

		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			throw new SQLException("not a wrapper");
		}

		public boolean isWrapperFor(Class<?> iface) {
			return false;
		}
	}
}
