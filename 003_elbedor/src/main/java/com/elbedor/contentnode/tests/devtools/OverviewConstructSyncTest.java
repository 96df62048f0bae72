package com.elbedor.contentnode.tests.devtools;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.devtools.PackageSynchronizer;
import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.OverviewPartSetting;
import com.elbedor.contentnode.factory.object.OverviewPartSetting.ObjectType;
import com.elbedor.contentnode.factory.object.OverviewPartSetting.SelectionType;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Tests for synchronization of objects related to Overviews (constructs with overview parts, overview part settings, overview attributes)
 */
@RunWith(Parameterized.class)
@GCNFeature(set = {Feature.DEVTOOLS, Feature.MULTICHANNELLING})
public class OverviewConstructSyncTest {

	/** Name of the test package */
	public final static String PACKAGE_NAME = "testpackage";

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/** Test node */
	private static Node node;

	/** Package synchronizer context (test rule) */
	@Rule
	public PackageSynchronizerContext syncContext = new PackageSynchronizerContext();

	@Parameter(0)
	public boolean newConstruct;

	// Every test runs twice: once with the construct deleted after the sync, once with it changed.
	@Parameters(name = "{index}: new {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		for (boolean newConstruct : Arrays.asList(true, false)) {
			data.add(new Object[] { newConstruct });
		}
		return data;
	}

	/** Package synchronizer */
	private PackageSynchronizer pack;

	/** Construct instance */
	private Construct construct;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Any transaction still open from the test context is committed, so the node is created
		// and committed in its own transaction.
		Transaction t = testContext.getContext().getTransaction();

		if (t != null) {
			t.commit();
		}
		node = Trx.supply(() -> {
			return ContentNodeTestDataUtils.createNode();
		});
	}

	@Before
	public void setup() throws NodeException {
		Synchronizer.addPackage(PACKAGE_NAME);
		// The tests call synchronize and syncAllFromFilesystem themselves.
		Synchronizer.disable();
		pack = Synchronizer.getPackage(PACKAGE_NAME);
		assertThat(pack).as("package synchronizer").isNotNull();
	}

	@After
	public void teardown() throws NodeException {
		// The construct may already be gone if a test failed after deleting it, so the null check
		// follows the reload.
		if (construct != null) {
			Trx.operate(() -> {
				Transaction t = TransactionManager.getCurrentTransaction();
				construct = t.getObject(construct, true);
				if (construct != null) {
					construct.delete(true);
				}
			});
			construct = null;
		}
		// The package is removed after each test, so every run starts with an empty package.
		Synchronizer.removePackage(PACKAGE_NAME);
	}

	/**
	 * Test restricted object types
	 * @throws NodeException
	 */
	@Test
	public void testRestrictedObjectTypes() throws NodeException {
		// Init and update use different values, so the check passes only if the package content
		// wins over the changed or deleted construct.
		syncTestSetting(setting -> {
			setting.getRestrictedObjectTypes().add(ObjectType.page);
		}, setting -> {
			setting.getRestrictedObjectTypes().clear();
			setting.getRestrictedObjectTypes().add(ObjectType.file);
			setting.getRestrictedObjectTypes().add(ObjectType.image);
		}, setting -> {
			assertThat(setting.getRestrictedObjectTypes()).as("Restricted object types").containsOnly(ObjectType.page);
		});
	}

	/**
	 * Test restricted selection types
	 * @throws NodeException
	 */
	@Test
	public void testRestrictedSelectionTypes() throws NodeException {
		syncTestSetting(setting -> {
			setting.getRestrictedSelectionTypes().clear();
			setting.getRestrictedSelectionTypes().add(SelectionType.single);
			setting.getRestrictedSelectionTypes().add(SelectionType.parent);
		}, setting -> {
			setting.getRestrictedSelectionTypes().clear();
			setting.getRestrictedSelectionTypes().add(SelectionType.folder);
		}, setting -> {
			assertThat(setting.getRestrictedSelectionTypes()).as("Restricted selection types").containsOnly(SelectionType.single,
					SelectionType.parent);
		});
	}

	/**
	 * Test hide sort option
	 * @throws NodeException
	 */
	@Test
	public void testHideSortOption() throws NodeException {
		syncTestSetting(setting -> {
			setting.setHideSortOption(true);
		}, setting -> {
			setting.setHideSortOption(false);
		}, setting -> {
			assertThat(setting.isHideSortOption()).as("Hide sort option").isTrue();
		});
	}

	/**
	 * Test sticky channel option
	 * @throws NodeException
	 */
	@Test
	public void testStickyChannel() throws NodeException {
		syncTestSetting(setting -> {
			setting.setStickyChannel(true);
		}, setting -> {
			setting.setStickyChannel(false);
		}, setting -> {
			assertThat(setting.isStickyChannel()).as("Sticky channel").isTrue();
		});
	}

	/**
	 * Test template attribute
	 * @throws NodeException
	 */
	@Test
	public void testTemplate() throws NodeException {
		syncTestValue(value -> {
			value.setValueText("initial template");
		}, value -> {
			value.setValueText("changed template");
		}, value -> {
			assertThat(value.getValueText()).as("template").isEqualTo("initial template");
		});
	}

	/**
	 * Test the changeable flag
	 * @throws NodeException
	 */
	@Test
	public void testChangeableFlag() throws NodeException {
		syncTestValue(value -> {
			value.setInfo(1);
		}, value -> {
			value.setInfo(0);
		}, value -> {
			assertThat(value.getInfo()).as("changeable flag").isEqualTo(1);
		});
	}

	/**
	 * Perform the test of the given part (or part setting)
	 * @param init init action for the part
	 * @param update update action for the part
	 * @param check check action for the part
	 * @throws NodeException
	 */
	protected void syncTestPart(Consumer<Part> init, Consumer<Part> update, Consumer<Part> check) throws NodeException {
		construct = Trx.supply(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			return t.getObject(Construct.class, ContentNodeTestDataUtils.createConstruct(node, OverviewPartType.class, "overview", "ds"));
		});
		// Captured before the delete or update because the construct is looked up again by this
		// global id after syncing from the filesystem, when it may be a recreated object.
		GlobalId globalId = construct.getGlobalId();

		construct = Trx.supply(() -> {
			return ContentNodeTestDataUtils.update(construct, c -> {
				init.accept(c.getParts().get(0));
			});
		});

		// Writes the construct, with the init values, into the package before it is deleted or
		// changed.
		Trx.operate(() -> pack.synchronize(construct, true));

		// With newConstruct the construct is deleted, so syncing from the filesystem must recreate
		// it; otherwise it is changed, so the sync must overwrite the change. In both runs the
		// check expects the values set by init.
		if (newConstruct) {
			// if this is a new construct for the package synchronizing, we need to delete it now
			Trx.operate(() -> {
				Transaction t = TransactionManager.getCurrentTransaction();
				t.getObject(construct, true).delete(true);
			});
		} else {
			construct = Trx.supply(() -> {
				return ContentNodeTestDataUtils.update(construct, c -> {
					update.accept(c.getParts().get(0));
				});
			});
		}

		// Exactly one construct must come from the package, since this construct is the only one
		// synchronized into it.
		assertThat(Trx.supply(() -> pack.syncAllFromFilesystem(Construct.class))).as("number of synchronized constructs").isEqualTo(1);

		// Reloaded by global id rather than reused, because the old instance may belong to the
		// deleted construct.
		construct = Trx.supply(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			return t.getObject(Construct.class, globalId);
		});

		// Reading the parts of the construct happens inside a transaction.
		Trx.operate(() -> {
			assertThat(construct).as("Synchronized construct").isNotNull();
			check.accept(construct.getParts().get(0));
		});
	}

	/**
	 * Perform the test for the given part setting
	 * @param init init action for the part setting
	 * @param update update action for the part setting
	 * @param check check action for the part setting
	 * @throws NodeException
	 */
	protected void syncTestSetting(Consumer<OverviewPartSetting> init, Consumer<OverviewPartSetting> update, Consumer<OverviewPartSetting> check)
			throws NodeException {
		syncTestPart(part -> {
			OverviewPartSetting setting = new OverviewPartSetting(part);
			init.accept(setting);
			setting.setTo(part);
		}, part -> {
			OverviewPartSetting setting = new OverviewPartSetting(part);
			update.accept(setting);
			setting.setTo(part);
		}, part -> {
			OverviewPartSetting setting = new OverviewPartSetting(part);
			check.accept(setting);
		});
	}

	/**
	 * Perform the test for the default value of the part
	 * @param init init action for the value
	 * @param update update action for the value
	 * @param check check action for the value
	 * @throws NodeException
	 */
	protected void syncTestValue(Consumer<Value> init, Consumer<Value> update, Consumer<Value> check) throws NodeException {
		syncTestPart(part -> init.accept(part.getDefaultValue()), part -> update.accept(part.getDefaultValue()),
				part -> check.accept(part.getDefaultValue()));
	}
}
