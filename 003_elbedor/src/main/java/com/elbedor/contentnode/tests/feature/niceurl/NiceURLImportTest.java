/*
 * Checks that nice URLs and alternate URLs survive an export and import round trip for pages,
 * files and images. Each test creates an object with URLs in the master node's root folder,
 * exports it, deletes it, and imports the build back into that folder with overwrite conflict
 * behavior. It then reloads the object by class and global id and asserts its URL property. Node,
 * template and folder are created once and shared by all runs, and the node is cleared after every
 * test.
 */
package com.elbedor.contentnode.tests.feature.niceurl;

import static com.elbedor.contentnode.factory.Trx.consume;
import static com.elbedor.contentnode.factory.Trx.execute;
import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static java.util.Arrays.asList;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObjectWithAlternateUrls;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for checking, that nice urls are imported correctly
 */
@GCNFeature(set = { Feature.NICE_URLS })
@RunWith(value = Parameterized.class)
public class NiceURLImportTest extends AbstractNiceURLTest {
	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * IO helper
	 */
	public ContentNodeImportExportHelper importExportHelper;

	/**
	 * Master node
	 */
	private static Node node;

	/**
	 * Master template
	 */
	private static Template template;

	/**
	 * Folder in master node
	 */
	private static Folder folder;

	/**
	 * The tested type
	 */
	@Parameter(value = 0)
	public TestedType testedType;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commits the transaction opened by the test context before the static fixtures are
		// created through Trx.supply.
		testContext.getContext().getTransaction().commit();
		node = supply(() -> createNode());
		template = supply(() -> createTemplate(node.getFolder(), "Template"));
		// The folder is the node's root folder, the same one the template is created in; every
		// tested object is created there and later imported back into it.
		folder = supply(() -> node.getFolder());
	}

	@Parameters(name = "{index}: test {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		// Only pages, files and images are run, so each test method executes three times.
		for (TestedType testedType : asList(TestedType.page, TestedType.file, TestedType.image)) {
			data.add(new Object[] { testedType });
		}
		return data;
	}

	@Before
	public void setup() throws NodeException {
		// A new helper is built before every test, while node, template and folder stay static
		// across all runs.
		importExportHelper = new ContentNodeImportExportHelper(testContext);
	}

	@After
	public void clean() throws NodeException {
		// Clears the shared node after each test so objects from one parameter run do not remain
		// for the next.
		operate(() -> ContentNodeTestDataUtils.clear(node));
	}

	/**
	 * Test, whether nice url will be imported correctly
	 * @throws NodeException
	 */
	@Test
	public void testNiceUrl() throws NodeException {
		NodeObjectWithAlternateUrls object = createObjectWithNiceUrl(testedType, folder, template, "/imported/nicely");
		// Class and global id are taken before the object is deleted; the reload after import
		// looks the object up by them, so the check depends on the import keeping the global id.
		Class<? extends NodeObject> clazz = object.getObjectInfo().getObjectClass();
		String globalID = object.getGlobalId().toString();

		// export
		BuildInformation exportBuild = execute(o -> importExportHelper.exportData("Export the Object", new Included(o)), object);

		// delete
		consume(o -> o.delete(true), object);

		// import object again
		operate(() -> importExportHelper.importData(exportBuild, false, ImportConflictBehavior.overwrite, folder));

		// Fetches the imported object in a new transaction; a null result here makes the isNotNull
		// check below fail.
		object = supply(t -> (NodeObjectWithAlternateUrls) t.getObject(clazz, globalID));

		// now check whether the object has the imported nice url
		consume(o -> {
			// hasFieldOrPropertyWithValue reads niceUrl through its getter or field, so the
			// imported object must carry exactly the path given at creation.
			assertThat(o).as("Imported object")
					.isNotNull()
					.hasFieldOrPropertyWithValue("niceUrl", "/imported/nicely");
		}, object);
	}

	/**
	 * Test, whether nice and alternate urls will be imported correctly
	 * @throws NodeException
	 */
	@Test
	public void testAlternateUrl() throws NodeException {
		NodeObjectWithAlternateUrls object = createObjectWithAlternateUrls(testedType, folder, template, "/imported/nicely", "/exported/nicely");
		// As in testNiceUrl, class and global id are kept for the lookup after the object is
		// deleted and imported.
		Class<? extends NodeObject> clazz = object.getObjectInfo().getObjectClass();
		String globalID = object.getGlobalId().toString();

		// export
		BuildInformation exportBuild = execute(o -> importExportHelper.exportData("Export the Object", new Included(o)), object);

		// delete
		consume(o -> o.delete(true), object);

		// import object again
		operate(() -> importExportHelper.importData(exportBuild, false, ImportConflictBehavior.overwrite, folder));

		object = supply(t -> (NodeObjectWithAlternateUrls) t.getObject(clazz, globalID));

		// now check whether the object has the imported nice and alternate urls
		consume(o -> {
			// The expected value is a set holding both URLs given at creation; equality of a
			// TreeSet with another Set ignores order, so only the two values must match.
			assertThat(o).as("Imported object")
					.isNotNull()
					.hasFieldOrPropertyWithValue("alternateUrls", new TreeSet<>(asList("/imported/nicely", "/exported/nicely")));
		}, object);
	}
}
