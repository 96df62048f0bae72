package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.factory.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.NamingException;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.Ignore;

/**
 * Main class for simple content node tests
 */
@Ignore("This test is using the dev6 node database. This test fails because the database is incompatible with the current database structure")
public final class SimpleContentNodePerformanceTestSuite {

	
	public static Properties performanceSettings = new Properties();
	
	/**
	 * Constructor will not be visible.
	 */
	private SimpleContentNodePerformanceTestSuite() {
	}

	/**
	 * Returns a new TestSuite over all content node tests.
	 * 
	 * @return new TestSuite over all content node tests
	 */
	public static Test suite() throws NodeException, IOException {
		System.setProperty("com.elbedor.contentnode.testmode", "true");
		ContentNodeTestUtils.setupNodeLogger();
		
		ContentNodeHelper.setLanguageId(1);

		// create test context and initialize renderer and comparator
		ContentNodeTestContext testContext = new ContentNodeTestContext();

		TestSuite suite = new TestSuite();
		
		// the folders to test
		Transaction transaction = testContext.getTransaction();
		Folder folder = transaction.getObject(Folder.class, new Integer(650));
		Folder folderNonUtf8 = transaction.getObject(Folder.class, new Integer(690));
		
		try (InputStream in = SimpleContentNodePerformanceTestSuite.class.getResourceAsStream("PerformanceTest.properties")) {
			performanceSettings.load(in);
		}
		

		// add test with the folder to the suite
		suite.addTest(new AbstractRecursiveContentNodeTest(folder, testContext, true, Integer.parseInt(performanceSettings.getProperty("nTestRuns"))));

		return suite;
	}

	public static void main(String[] args) throws NodeException, NamingException {
		

	}

}
