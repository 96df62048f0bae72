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
@Ignore("This test currently does not work with gcn5 any more because the database structure in the dev6 database is incompatible")
public final class SimpleContentNodeTestSuite {

	private static final String CONFIG_OVERWRITES = "default_config_overwrites.properties";

	/**
	 * Constructor will not be visible.
	 */
	private SimpleContentNodeTestSuite() {
	}

	/**
	 * Returns a new TestSuite over all content node tests.
	 * 
	 * @return new TestSuite over all content node tests
	 */
	public static Test suite() throws NodeException {
		System.setProperty("com.elbedor.contentnode.testmode", "true");
		ContentNodeTestUtils.setupNodeLogger();
		
		ContentNodeHelper.setLanguageId(1);

		Properties props = new Properties();
		try (InputStream in = SimpleContentNodeTestSuite.class.getResourceAsStream(CONFIG_OVERWRITES)) {
			props.load(in);
		} catch (IOException e) {
			throw new NodeException("Could not load " + CONFIG_OVERWRITES +" file.");
		}

		// create test context and initialize renderer and comparator
		ContentNodeTestContext testContext = new ContentNodeTestContext(props);

		TestSuite suite = new TestSuite();
		
		// the folders to test
		Transaction transaction = testContext.getTransaction();
		Folder folder = transaction.getObject(Folder.class,
				new Integer(650));
		Folder folderNonUtf8 = transaction.getObject(Folder.class, new Integer(690));
		

		// add tests with the folders to the suite
		suite.addTest(new AbstractRecursiveContentNodeTest(folder,
				testContext));
		suite.addTest(new AbstractRecursiveContentNodeTest(folderNonUtf8,
				testContext));

		return suite;
	}

	public static void main(String[] args) throws NodeException, NamingException {
		

	}

}
