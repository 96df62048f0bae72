package com.elbedor.contentnode.tests.publish;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertPublishCR;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObjectVersion;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The Testcase aims to test the publish procedure with different time options.
 *
 */
@RunWith(Parameterized.class)
public class TimeManagementTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node node;
	private static Node channel;
	private static Template template;

	@Parameter(0)
	public boolean multithreaded;

	@Parameter(1)
	public boolean publishCache;

	@Parameters(name = "{index}: multithreaded publishing {0}, publish_cache: {1}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		// Publish cache is only varied together with multithreaded publishing. This gives three
		// runs: (true, true), (true, false) and (false, false).
		for (boolean multithreaded: Arrays.asList(true, false)) {
			if (multithreaded) {
				for (boolean publishCache: Arrays.asList(true, false)) {
					data.add(new Object[] { multithreaded, publishCache });
				}
			} else {
				data.add(new Object[] { multithreaded, false });
			}
		}
		return data;
	}

	@BeforeClass
	public static void setUpOnce() throws NodeException {
		testContext.getContext().getTransaction().commit();
		Trx.operate(() -> {
			// This disables publishing for every node that exists at this point. The node and
			// channel are created after this update, and setUp decides before each test which of
			// them is published.
			DBUtils.update("UPDATE node SET disable_publish = ?", 1);
		});
		NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTICHANNELLING, true);
		NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().setFeature(Feature.TAG_IMAGE_RESIZER, false);

		node = Trx.supply(() -> createNode("hostname", "Node Name", PublishTarget.CONTENTREPOSITORY));
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/", PublishTarget.CONTENTREPOSITORY));
		template = Trx.supply(() -> createTemplate(node.getFolder(), "Template"));
	}

	@Before
	public void setUp() throws NodeException {
		// These features are set from the run's parameters before each test, so every test runs
		// under each combination returned by data().
		NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTITHREADED_PUBLISHING, multithreaded);
		NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().setFeature(Feature.PUBLISH_CACHE, publishCache);
		// Both flags are reset before every test because testInChannelWithMasterDisabled swaps
		// which of the two is published. The static fields take the returned objects so later
		// updates start from the stored state.
		node = Trx.supply(() -> update(node, upd -> upd.setPublishDisabled(false)));
		channel = Trx.supply(() -> update(channel, upd -> upd.setPublishDisabled(true)));
	}

	/**
	 * A new page, which is published in the future, shall be published after it's publish time is reached
	 * @throws Exception
	 */
	@Test
	public void testPageGoOnline() throws Exception {
		int createTime = 1;
		int timeStart = 4;

		// firstPublish (2) lies before timeStart (4) and secondPublish (5) after it. So only the
		// second run may bring the page online.
		int firstPublish = 2;
		int firstPublishCheck = 3;

		int secondPublish = 5;
		int secondPublishCheck = 6;

		// create the page in version 1.0 and schedule it for publishing at timeStart
		Page page = Trx.supply(t -> {
			// The transaction timestamp is in milliseconds, while publish times, version dates and
			// the publishtimestamp in the repository are compared in seconds. So createTime 1
			// becomes 1000 here, and version 1.0 is expected with date 1.
			t.setTimestamp(createTime * 1000);
			return update(createPage(node.getFolder(), template, "Page"), upd -> upd.publish(timeStart, null));
		});

		// ensure page has only version 1.0
		try (Trx trx = new Trx()) {
			// Scheduling the publish adds no version, so only 1.0 exists right after creation.
			assertThat(page).as("Test page").hasVersions(new NodeObjectVersion().setNumber("1.0").setDate(createTime).setCurrent(true));

			trx.success();
		}

		// now and then try to reach the publish start date
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// check that page is still offline and not modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(firstPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Test page")
				.isOffline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.0").setDate(createTime).setCurrent(true));

			// At the first check the page must not be in the node's content repository at all.
			assertPublishCR(page, node, false);

			trx.success();
		}

		// try to reach the publish start date again
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that page is now online and not modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(secondPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Tested page")
				.isOnline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.0").setDate(createTime).setCurrent(true).setPublished(true));

			assertPublishCR(page, node, true, res -> {
				// The page goes online in the publish run at secondPublish (5), not at its
				// scheduled time timeStart (4). So the repository holds the time of that run, not
				// the scheduled time.
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(secondPublish);
			});

			trx.success();
		}
	}

	/**
	 * A new page, which is scheduled for publishing and modified afterwards, shall be published with the scheduled version after the publish time is reached
	 * @throws Exception
	 */
	@Test
	public void testEditedPageGoOnline() throws Exception {
		int createTime = 1;
		int timeStart = 5;

		int updateTime = 2;

		// firstPublish (3) lies before timeStart (5) and secondPublish (6) after it. The edit at
		// updateTime (2) happens before both runs.
		int firstPublish = 3;
		int firstPublishCheck = 4;

		int secondPublish = 6;
		int secondPublishCheck = 7;

		// create the page in version 1.0 and schedule it for publishing at timeStart
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			return update(createPage(node.getFolder(), template, "Page"), upd -> upd.publish(timeStart, null));
		});

		// remember the page name
		String originalName = Trx.execute(p -> p.getName(), page);

		// edit the page to create version 1.1
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(updateTime * 1000);

			Page update = trx.getTransaction().getObject(page, true);
			update.setName("Modified" + update.getName());
			update.save();

			page = page.reload();

			trx.success();
		}

		// remember the page name
		String updatedName = Trx.execute(p -> p.getName(), page);
		// The names must differ, or the name check against the repository could not tell version
		// 1.0 from version 1.1.
		assertThat(updatedName).as("Updated Name").isNotEqualTo(originalName);

		// ensure page is offline and modified in version 1.1
		try (Trx trx = new Trx()) {
			assertThat(page).as("Tested page")
				.isOffline().isModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.1").setDate(updateTime).setCurrent(true),
					new NodeObjectVersion().setNumber("1.0").setDate(createTime));

			trx.success();
		}

		// try to reach the publish start date
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// check that page is still offline and modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(firstPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Test page").isOffline().isModified();

			assertPublishCR(page, node, false);

			trx.success();
		}

		// try to reach the publish start date again
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that page is now online and modified and published data are version 1.0 (with the original name)
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(secondPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Test page").isOnline().isModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.1").setDate(updateTime).setCurrent(true),
					new NodeObjectVersion().setNumber("1.0").setDate(createTime).setPublished(true));

			assertPublishCR(page, node, true, res -> {
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(secondPublish);
				// The repository must hold the name of version 1.0, the version that was current
				// when publishing was scheduled, even though version 1.1 is current now.
				assertThat(res.get("name")).as("Published name").isEqualTo(originalName);
			});

			trx.success();
		}
	}

	/**
	 * A existing and published page, which is taken offline in the future, shall be taken offline after the publish time is reached
	 * @throws Exception
	 */
	@Test
	public void testPageGoOffline() throws Exception {
		int createTime = 1;
		int timeEnd = 4;

		int firstPublish = 2;
		int firstPublishCheck = 3;

		int secondPublish = 5;
		int secondPublishCheck = 6;

		// create the page in version 1.0, publish immediately and schedule taking it offline at timeEnd
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			return update(createPage(node.getFolder(), template, "Page"), upd -> {
				upd.publish();
				// timeEnd (4) lies between firstPublish (2) and secondPublish (5). So the first
				// run must leave the page online and only the second takes it offline.
				upd.takeOffline(timeEnd);
			});
		});

		// publish the page
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// ensure the page is still online and not modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(firstPublishCheck * 1000);
			page = page.reload();

			assertThat(page).as("Test page").isOnline().isNotModified();

			assertPublishCR(page, node, true, res -> {
				// publish() without a time publishes at once, at the transaction time createTime
				// (1). The repository therefore keeps 1, not firstPublish (2).
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(createTime);
			});

			trx.success();
		}

		// publish after the offline time is reached
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that the page is now offline
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(secondPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Test page")
				.isOffline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.0").setDate(createTime).setCurrent(true).setPublished(true));

			assertPublishCR(page, node, false);

			trx.success();
		}
	}

	/**
	 * An existing and published page, which is edited and taken offline in the future, shall be take offline after the publish time is reached
	 * @throws Exception
	 */
	@Test
	public void testEditedPageGoOffline() throws Exception {
		int createTime = 1;
		int timeEnd = 5;

		int updateTime = 2;

		int firstPublish = 3;
		int firstPublishCheck = 4;

		int secondPublish = 6;
		int secondPublishCheck = 7;

		// create the page in version 1.0, publish it immediately and schedule taking it offline at timeEnd
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			return update(createPage(node.getFolder(), template, "Page"), upd -> {
				upd.publish();
				// timeEnd (5) lies between firstPublish (3) and secondPublish (6). The edit at
				// updateTime (2) must not stop the scheduled offline time from being applied.
				upd.takeOffline(timeEnd);
			});
		});

		// now create the page in version 1.1
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(updateTime * 1000);

			Page update = trx.getTransaction().getObject(page, true);
			update.setName("Modified" + update.getName());
			update.save();

			page = page.reload();
			trx.success();
		}

		// publish the page at the first publish time
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// check that page is still online and modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(firstPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Test page").isOnline().isModified();

			assertPublishCR(page, node, true, res -> {
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(createTime);
			});

			trx.success();
		}

		// publish the page at the second publish time
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that the page is now offline and modified in version 1.1
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(secondPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Test page").isOffline().isModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.1").setDate(updateTime).setCurrent(true),
					new NodeObjectVersion().setNumber("1.0").setDate(createTime).setPublished(true));

			// Taking the page offline leaves version 1.1 current and unpublished, with 1.0 still
			// marked as the published version.
			assertPublishCR(page, node, false);

			trx.success();
		}
	}

	/**
	 * An existing and published page shall be republished in the future including the latest data
	 * @throws Exception
	 */
	@Test
	public void testRepublishPage() throws Exception {
		int createTime = 1;
		int firstPublish = 2;
		int updateTime = 3;
		int timeStart = 5;
		// secondPublish (4) falls before timeStart (5) and thirdPublish (6) after it. So only the
		// third run may publish version 2.0.
		int secondPublish = 4;
		int thirdPublish = 6;

		// create the page in version 1.0 and publish it
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			Page p = createPage(node.getFolder(), template, "Page");
			return update(p, upd -> upd.publish());
		});

		// remember the page name
		String originalName = Trx.execute(p -> p.getName(), page);

		// publish the page
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// now edit the page create version 2.0 and schedule it for future publish
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(updateTime * 1000);

			Page update = trx.getTransaction().getObject(page, true);
			update.setName("Republished" + update.getName());
			update.save();
			// Scheduling the edited page makes it version 2.0, not 1.1. The check below asserts
			// the page then counts as not modified.
			update.publish(timeStart, null);
			page = page.reload();
			trx.success();
		}

		// remember the page name
		String republishedName = Trx.execute(p -> p.getName(), page);

		// publish at the second time
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that the page is still online and not modified and published data are version 1.0
		try (Trx trx = new Trx()) {
			page = page.reload();

			assertThat(page).as("Test page").isOnline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("2.0").setDate(updateTime).setCurrent(true),
						new NodeObjectVersion().setNumber("1.0").setDate(createTime).setPublished(true));

			assertPublishCR(page, node, true, res -> {
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(createTime);
				assertThat(res.get("name")).as("Published name").isEqualTo(originalName);
			});

			trx.success();
		}

		// publish at the third publish time
		try (Trx trx = new Trx()) {
			testContext.publish(thirdPublish);

			trx.success();
		}

		// check that the page is still online and not modified and published data are version 2.0
		try (Trx trx = new Trx()) {
			page = page.reload();

			assertThat(page).as("Test page").isOnline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("2.0").setDate(updateTime).setCurrent(true).setPublished(true),
					new NodeObjectVersion().setNumber("1.0").setDate(createTime));

			assertPublishCR(page, node, true, res -> {
				// The repository now holds the time of the third run and the name of version 2.0.
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(thirdPublish);
				assertThat(res.get("name")).as("Published name").isEqualTo(republishedName);
			});

			trx.success();
		}
	}

	/**
	 * An existing and published page, which is scheduled for republishing and edited afterwards, shall be republished in the future with the data of the scheduled version
	 * @throws Exception
	 */
	@Test
	public void testRepublishEditedPage() throws Exception {
		int createTime = 1;
		int firstPublish = 2;
		int firstUpdate = 3;
		int timeStart = 6;
		// The names are not in time order: firstUpdate 3, secondUpdate 4, secondPublish 5,
		// timeStart 6, thirdPublish 7. Only the last run is past the scheduled time.
		int secondUpdate = 4;
		int secondPublish = 5;
		int thirdPublish = 7;

		// create the page in version 1.0 and publish it
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			Page p = createPage(node.getFolder(), template, "Page");
			return update(p, upd -> upd.publish());
		});

		// remember the page name
		String originalName = Trx.execute(p -> p.getName(), page);

		// publish the page
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// now edit the page create version 2.0 and schedule it for future publish
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(firstUpdate * 1000);

			Page update = trx.getTransaction().getObject(page, true);
			update.setName("Republished" + update.getName());
			update.save();
			update.publish(timeStart, null);
			page = page.reload();
			trx.success();
		}

		// remember the page name
		String republishedName = Trx.execute(p -> p.getName(), page);

		// now edit the page create version 2.1
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(secondUpdate * 1000);

			Page update = trx.getTransaction().getObject(page, true);
			update.setName("Modified" + update.getName());
			// This save after scheduling makes version 2.1, and the page counts as modified. The
			// run at thirdPublish must still publish 2.0, the scheduled version, and not 2.1.
			update.save();
			page = page.reload();
			trx.success();
		}

		// publish at the second time
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that the page is still online and modified and published data are version 1.0
		try (Trx trx = new Trx()) {
			page = page.reload();

			assertThat(page).as("Test page").isOnline().isModified()
				.hasVersions(new NodeObjectVersion().setNumber("2.1").setDate(secondUpdate).setCurrent(true),
					new NodeObjectVersion().setNumber("2.0").setDate(firstUpdate),
							new NodeObjectVersion().setNumber("1.0").setDate(createTime).setPublished(true));

			assertPublishCR(page, node, true, res -> {
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(createTime);
				// Before timeStart is reached, the repository must still show version 1.0 with its
				// original publish time, despite both edits.
				assertThat(res.get("name")).as("Published name").isEqualTo(originalName);
			});

			trx.success();
		}

		// publish at the third publish time
		try (Trx trx = new Trx()) {
			testContext.publish(thirdPublish);

			trx.success();
		}

		// check that the page is still online and modified and published data are version 2.0
		try (Trx trx = new Trx()) {
			page = page.reload();

			assertThat(page).as("Test page").isOnline().isModified()
				.hasVersions(new NodeObjectVersion().setNumber("2.1").setDate(secondUpdate).setCurrent(true),
					new NodeObjectVersion().setNumber("2.0").setDate(firstUpdate).setPublished(true),
					new NodeObjectVersion().setNumber("1.0").setDate(createTime));

			assertPublishCR(page, node, true, res -> {
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(thirdPublish);
				assertThat(res.get("name")).as("Published name").isEqualTo(republishedName);
			});

			trx.success();
		}
	}

	/**
	 * A new page, which is scheduled for publishing while the master node is disabled,
	 * shall be published in the channel at the scheduled time and not before.
	 *
	 * @throws Exception
	 */
	@Test
	public void testInChannelWithMasterDisabled() throws Exception {
		int createTime = 1;
		int timeStart = 4;

		int firstPublish = 2;
		int firstPublishCheck = 3;

		int secondPublish = 5;
		int secondPublishCheck = 6;
		// make sure master is disabled and channel is enabled
		node = Trx.supply(() -> update(node, upd -> upd.setPublishDisabled(true)));
		channel = Trx.supply(() -> update(channel, upd -> upd.setPublishDisabled(false)));

		// create the page in version 1.0 and set online at publish time
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			return update(createPage(node.getFolder(), template, "Page"), upd -> upd.publish(timeStart, null));
		});
		// now and then try to reach the publish start date
		try (Trx trx = new Trx()) {
			testContext.publish(firstPublish);

			trx.success();
		}

		// check that page is still offline in channel and not modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(firstPublishCheck * 1000);

			page = page.reload();
			assertThat(page).as("Tested page")
				.isOffline().isNotModified();

			// The check goes against the channel, since the master node does not publish in this
			// test.
			assertPublishCR(page, channel, false);

			trx.success();
		}

		// try to reach the publish start date again
		try (Trx trx = new Trx()) {
			testContext.publish(secondPublish);

			trx.success();
		}

		// check that page is now online in channel and not modified
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(secondPublishCheck * 1000);

			page = page.reload();

			assertThat(page).as("Tested page")
				.isOnline().isNotModified();
			assertPublishCR(page, channel, true, res -> {
				assertThat(res.get("publishtimestamp")).as("Publish timestamp").isEqualTo(secondPublish);
			});

			trx.success();
		}
	}

	/**
	 * Clearing the scheduled publish time shall leave the page offline and not create a new version
	 * @throws Exception
	 */
	@Test
	public void testClearTimePub() throws Exception {
		int createTime = 1;
		int updateTime = 2;
		int timeStart = 4;
		// create the page in version 1.0 and set online at publish time
		Page page = Trx.supply(t -> {
			t.setTimestamp(createTime * 1000);
			return update(createPage(node.getFolder(), template, "Page"), upd -> upd.publish(timeStart, null));
		});

		// ensure page is offline and not modified in version 1.0
		try (Trx trx = new Trx()) {
			assertThat(page).as("Test page")
				.isOffline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.0").setDate(createTime).setCurrent(true));

			trx.success();
		}

		// now remove publish timestamp
		try (Trx trx = new Trx()) {
			trx.getTransaction().setTimestamp(updateTime * 1000);

			Page update = trx.getTransaction().getObject(page, true);
			// This clears the schedule without a save. The checks below expect the page to stay
			// offline and to remain at version 1.0.
			update.clearTimePub();
			page = page.reload();
			trx.success();
		}

		// ensure page is still offline and not modified in version 1.0
		try (Trx trx = new Trx()) {
			assertThat(page).as("Test page")
				.isOffline().isNotModified()
				.hasVersions(new NodeObjectVersion().setNumber("1.0").setDate(createTime).setCurrent(true));

			trx.success();
		}

	}
}
