package com.elbedor.contentnode.tests.publish;

import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;
import com.elbedor.testutils.dbunit.SimpleStringTableComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.QueryDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.xml.FlatXmlDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.junit.Assert;

/**
 * Compares the contents of a content repository (objects and their attributes) with a reference
 * content repository or with a reference file recorded before (DBUnit flat XML)
 */
public class CRComparator {

	/**
	 * Compared tables with their queries (ordered, without the volatile columns)
	 */
	protected final static String[][] TABLES = {
		{ "contentmap", "SELECT contentid, obj_id, obj_type, mother_obj_id, mother_obj_type FROM contentmap ORDER BY contentid" },
		{ "contentattribute", "SELECT contentid, name, value_text, value_int, sortorder FROM contentattribute ORDER BY contentid, name, sortorder, value_text, value_int" } };

	/**
	 * Columns compared per table
	 */
	protected final static List<List<String>> COLUMNS = Arrays.asList(
			Arrays.asList("contentid", "obj_id", "obj_type", "mother_obj_id", "mother_obj_type"),
			Arrays.asList("contentid", "name", "value_text", "value_int", "sortorder"));

	/**
	 * Compared content repository
	 */
	protected SQLUtils cr;

	/**
	 * Reference content repository (may be null)
	 */
	protected SQLUtils referenceCR;

	/**
	 * Settings of the comparison (property "exceptions": comma separated strings whose values are not compared)
	 */
	protected Properties settings;

	/**
	 * Reference file
	 */
	protected String referenceFile;

	/**
	 * Create an instance
	 * @param crProperties settings of the compared content repository
	 * @param referenceCRProperties settings of the reference content repository (may be null)
	 * @param settings settings of the comparison
	 * @param referenceFile reference file (may be empty)
	 */
	public CRComparator(Properties crProperties, Properties referenceCRProperties, Properties settings, String referenceFile) {
		this.cr = SQLUtilsFactory.getSQLUtils(crProperties);
		this.referenceCR = referenceCRProperties != null ? SQLUtilsFactory.getSQLUtils(referenceCRProperties) : null;
		this.settings = settings != null ? settings : new Properties();
		this.referenceFile = referenceFile;
	}

	/**
	 * Read the compared tables of a content repository
	 * @param utils utils of the content repository
	 * @return data set
	 * @throws Exception
	 */
	protected IDataSet read(SQLUtils utils) throws Exception {
		QueryDataSet dataSet = new QueryDataSet(new DatabaseConnection(utils.getConnection()));
		for (String[] table : TABLES) {
			dataSet.addTable(table[0], table[1]);
		}
		return dataSet;
	}

	/**
	 * Compare two data sets and fail on differences
	 * @param expected expected data set
	 * @param actual actual data set
	 * @throws Exception
	 */
	protected void compare(IDataSet expected, IDataSet actual) throws Exception {
		String exceptions = settings.getProperty("exceptions", "");
		List<String> exceptionList = exceptions.isEmpty() ? new ArrayList<>() : Arrays.asList(exceptions.split(","));
		List<String> differences = new ArrayList<>();
		for (int i = 0; i < TABLES.length; i++) {
			ITable expectedTable = expected.getTable(TABLES[i][0]);
			ITable actualTable = actual.getTable(TABLES[i][0]);
			SimpleStringTableComparator comparator = new SimpleStringTableComparator(COLUMNS.get(i), exceptionList);
			if (!comparator.compare(expectedTable, actualTable)) {
				for (String difference : comparator.getDifferences()) {
					differences.add(TABLES[i][0] + ": " + difference);
				}
			}
		}
		if (!differences.isEmpty()) {
			Assert.fail("The content repository differs from the reference:\n" + String.join("\n", differences));
		}
	}

	/**
	 * Compare the content repository with the reference content repository
	 * @throws Exception
	 */
	public void doFullCompare() throws Exception {
		Assert.assertNotNull("A reference content repository is needed", referenceCR);
		try {
			compare(read(referenceCR), read(cr));
		} finally {
			referenceCR.disconnectDatabase();
			cr.disconnectDatabase();
		}
	}

	/**
	 * Compare the content repository with the reference file, or record the reference file
	 * @param record true to record the current contents as reference
	 * @throws Exception
	 */
	public void compareWithReferenceFile(boolean record) throws Exception {
		File file = new File(referenceFile);
		if (record) {
			try (OutputStream out = new FileOutputStream(file)) {
				FlatXmlDataSet.write(read(cr), out);
			}
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			compare(new FlatXmlDataSetBuilder().setColumnSensing(true).build(in), read(cr));
		}
	}

	/**
	 * Disconnect from the databases
	 * @throws SQLUtilException
	 */
	public void disconnect() throws SQLUtilException {
		cr.disconnectDatabase();
		if (referenceCR != null) {
			referenceCR.disconnectDatabase();
		}
	}
}
