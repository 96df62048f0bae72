/*
 * Parameterized JUnit test checking whether deleting published objects removes them from the
 * content repository under instant publishing. It runs once with instant delete disabled and once
 * with it enabled. setUpOnce turns on instant content-repository publishing, and setUp restores
 * the snapshot and opens a transaction before each run. testInstantDelete sets the disable flag,
 * creates a node and content, publishes, and confirms the objects are in the repository. It then
 * deletes them and expects them to remain only when instant delete is disabled.
 */
package com.elbedor.contentnode.tests.publish;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class InstantPublishingDeleteTest extends AbstractInstantPublishingTestSandboxTest {
	private boolean disableInstantDelete;

	/**
	 * Create instance for the given parameter
	 * @param disableInstantDelete true for instant delete disabled, false if not
	 */
	public InstantPublishingDeleteTest(boolean disableInstantDelete) {
		this.disableInstantDelete = disableInstantDelete;
	}

	@Test
	public void testInstantDelete() throws Exception {
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature("disable_instant_delete", disableInstantDelete);

		Node n = createNode("test", "test", true, false);
		// In the disabled run the node is fetched again with getObject, and DISABLE_INSTANT_DELETE
		// is activated and saved on the node itself, in addition to the default-preference flag.
		if (disableInstantDelete) {
			n = testContext.getContext().getTransaction().getObject(Node.class, n.getId(), true);
			n.activateFeature(Feature.DISABLE_INSTANT_DELETE);
			n.save();
		}

		testContext.getContext().startTransaction();
		// Publishes the node before any folder, file or page exists; the page is later published
		// on its own with page.publish().
		testContext.publish(false);

		Folder folder = createFolder(n.getFolder(), "test");
		File file = createFile(n.getFolder(), "testfile", new byte[] { 1, 2, 3, 4, 5 });
		Template template = createTemplate(folder);
		Page page = createPage(folder, template, "testpage");

		page.publish();

		// The presence checks read through a fresh transaction, not the one that created and
		// published the objects.
		testContext.getContext().startTransaction();
		assertInContentrepository(n, file, true);
		assertInContentrepository(n, folder, true);
		assertInContentrepository(n, page, true);

		file.delete();
		page.delete();
		folder.delete();

		testContext.getContext().startTransaction();
		// Expected presence equals the parameter: with instant delete disabled the deleted objects
		// stay in the repository, otherwise they are gone.
		assertInContentrepository(n, file, disableInstantDelete);
		assertInContentrepository(n, folder, disableInstantDelete);
		assertInContentrepository(n, page, disableInstantDelete);
	}

	@Parameterized.Parameters
	public static Collection<Object[]> parameters() {
		// Two runs: true first, then false.
		return Arrays.asList(new Object[][] { new Object[] { true }, new Object[] { false } });
	}

	@BeforeClass
	public static void setUpOnce() throws Exception {
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature("instant_cr_publishing", true);
	}

	@Before
	public void setUp() throws Exception {
		// Restoring the snapshot keeps one run's node and content from carrying over into the
		// other run.
		restoreSnapshot();
		testContext.getContext().startTransaction();
	}
}
