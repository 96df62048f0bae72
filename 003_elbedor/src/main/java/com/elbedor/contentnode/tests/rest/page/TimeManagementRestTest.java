/*
 * Checks through the REST page resource that a user may plan or clear publish and offline times
 * for a page only when the group granting the needed folder permission is not node-restricted away
 * from the page's node. Class setup builds a master node with one channel, a folder holding a
 * published page in each, an edit group with fixed folder permissions, a publish group and a user
 * in both groups. For each parameter combination, setup resets the pages' time planning, sets or
 * removes the publish group's permission, rewrites the user's group restrictions, picks the page
 * and node, and derives the expected outcome into effectivePublishPermission. Setting a time
 * without that outcome leaves the page queued; clearing without it answers with PERMISSION and
 * keeps the planned time.
 */
package com.elbedor.contentnode.tests.rest.page;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.model.request.PageOfflineRequest;
import com.elbedor.contentnode.rest.model.request.PagePublishRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.tests.assertj.GCNAssertions;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.assertj.core.api.Assertions;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests for setting/updating page time management restriction via REST
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
@RunWith(Parameterized.class)
public class TimeManagementRestTest {

	/**
	 * Node where to test
	 */
	public enum TestNode {
		/**
		 * Lists the restrictions that still let the publish group act on a page here: a master
		 * page accepts a restriction to master, no restriction, or both nodes, but not channel
		 * only.
		 */
		master(Restricted.master, Restricted.none, Restricted.both),
		channel(Restricted.channel, Restricted.none, Restricted.both);

		/**
		 * Fixed per constant by the constructor; only isSufficient reads it.
		 */
		private List<Restricted> requiredRestrictions;

		private TestNode(Restricted... requiredRestrictions) {
			this.requiredRestrictions = Arrays.asList(requiredRestrictions);
		}

		/**
		 * Called only by setup, and only when the publish group has the permission; the result
		 * becomes effectivePublishPermission.
		 */
		public boolean isSufficient(Restricted restriction) {
			return requiredRestrictions.contains(restriction);
		}
	}

	/**
	 * Node-Restriction of the user
	 */
	public enum Restricted {
		/**
		 * none leaves the restriction map empty; the other three map the publish group to one or
		 * both node ids.
		 */
		master, channel, none, both
	}

	/**
	 * Static test data
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node node;

	// Channel of node; channelPage is created in it and testNode points to it when in is channel.
	private static Node channel;

	private static Folder testFolder;

	private static Page masterPage;

	private static Page channelPage;

	// Gets a fixed permission set on the test folder once; it is never restricted to a node.
	private static UserGroup editGroup;

	// Its folder permission and node restriction are the parameters that change from run to run.
	private static UserGroup publishGroup;

	private static SystemUser testUser;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// commit the current transaction
		testContext.getContext().getTransaction().commit();

		// create test nodes
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// Created after the master node, since it is built from that node.
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));

		// create test folder and template
		testFolder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder"));
		Template template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(testFolder, "Template"));

		// create test pages
		masterPage = Trx.supply(() -> ContentNodeTestDataUtils.createPage(testFolder, template, "Master Page"));
		// Passing channel places this page in the channel, while masterPage is created in the
		// master node.
		channelPage = Trx.supply(() -> ContentNodeTestDataUtils.createPage(testFolder, template, "Channel Page", channel));

		// Publishing once here puts both pages online, which every test asserts with isOnline.
		masterPage = Builder.update(masterPage, page -> {}).unlock().publish().build();
		channelPage = Builder.update(channelPage, page -> {}).unlock().publish().build();

		// create test groups
		editGroup = Trx.supply(() -> ContentNodeTestDataUtils.createUserGroup("Edit Group", 2));
		publishGroup = Trx.supply(() -> ContentNodeTestDataUtils.createUserGroup("Publish Group", 2));

		// and test user
		testUser = Trx
				.supply(() -> ContentNodeTestDataUtils.createSystemUser("Tester", "Tester", null, "tester", "tester",
						Arrays.asList(editGroup, publishGroup)));

		// grant permissions to the edit group
		Trx.operate(() -> {
			// The edit group's permission on the test folder is set once here; the publish group's
			// is set per run in setup.
			String perm = new PermHandler.Permission(new int[] { 0, 11, 13, 12 }).toString();
			PermHandler.setPermissions(10002, testFolder.getId(), Arrays.asList(editGroup), perm);
		});
	}

	/**
	 * Parameter: target node
	 */
	@Parameterized.Parameter(0)
	public TestNode in;

	/**
	 * Parameter: whether the group provides the necessary permissions
	 */
	@Parameterized.Parameter(1)
	public boolean publishPermission;

	/**
	 * Parameter: restrictions
	 */
	@Parameterized.Parameter(2)
	public Restricted restrictedTo;

	/**
	 * Test page
	 */
	private Page testPage;

	/**
	 * Node in which the page is located
	 */
	private Node testNode;

	/**
	 * Whether the user has effective permissions to set/change publish time
	 */
	private boolean effectivePublishPermission;

	/**
	 * Future time stamp
	 */
	private int futureTimestamp;

	// Full cross product: 2 nodes × 2 permission flags × 4 restrictions gives 16 runs, each
	// running all four tests.
	@Parameterized.Parameters(name = "{index}: in {0}, publish permission {1}, restricted to {2}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		for (TestNode in : TestNode.values()) {
			for (boolean publishPermission : Arrays.asList(true, false)) {
				for (Restricted restrictedTo : Restricted.values()) {
					data.add(new Object[] { in, publishPermission, restrictedTo });
				}
			}
		}
		return data;
	}

	@Before
	public void setup() throws NodeException {
		// clear time planning of test pages and unlock them
		Trx.operate(() -> {
			// Both pages are unlocked in a transaction of their own before the builder updates
			// that follow.
			masterPage.unlock();
			channelPage.unlock();
		});
		masterPage = Builder.update(masterPage, page -> {
			// Removing the queue and both planned times lets each test start from a page that is
			// neither planned nor queued, which the assertions rely on.
			page.clearQueue();
			page.clearTimePub();
			page.clearTimeOff();
		}).unlock().build();
		channelPage = Builder.update(channelPage, page -> {
			page.clearQueue();
			page.clearTimePub();
			page.clearTimeOff();
		}).unlock().build();

		// set/remove permissions to test folder
		Trx.operate(() -> {
			String perm = null;
			if (publishPermission) {
				// With the flag the publish group gets this single permission on the test folder;
				// without it the group's permission there is emptied.
				perm = new PermHandler.Permission(new int[] { 19 }).toString();
			} else {
				perm = PermHandler.EMPTY_PERM;
			}
			PermHandler.setPermissions(10002, testFolder.getId(), Arrays.asList(publishGroup), perm);
		});

		// update node restrictions of test user
		testUser = Builder.update(testUser, user -> {
			Map<Integer, Set<Integer>> restrictionsMap = user.getGroupNodeRestrictions();

			// clear the map
			restrictionsMap.clear();

			// set restrictions only for the publish group
			switch (restrictedTo) {
			case channel:
				restrictionsMap.put(publishGroup.getId(), Collections.singleton(channel.getId()));
				break;
			case master:
				restrictionsMap.put(publishGroup.getId(), Collections.singleton(node.getId()));
				break;
			case both:
				restrictionsMap.put(publishGroup.getId(), new HashSet<>(Arrays.asList(node.getId(), channel.getId())));
				break;
			default:
				break;
			}
		}).build();

		// determine test page and test node
		switch (in) {
		case channel:
			testPage = channelPage;
			testNode = channel;
			break;
		case master:
			testPage = masterPage;
			testNode = node;
			break;
		default:
			// Both enum constants have a case, so this branch only guards against new constants.
			Assertions.fail("Unexpected value of 'in': " + in);
		}

		// determine effective permission for setting publish
		if (this.publishPermission) {
			// Example: in = channel, restrictedTo = master gives false, because channel accepts
			// only channel, none and both.
			effectivePublishPermission = in.isSufficient(restrictedTo);
		} else {
			effectivePublishPermission = false;
		}

		// prepare the timestamp
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 5);
		// Five days ahead, cut to whole seconds since the epoch to fit the int field.
		futureTimestamp = (int) (cal.getTime().getTime() / 1000);
	}

	/**
	 * Test setting planned publish time
	 */
	@Test
	public void testSetPublishAt() throws NodeException {
		// Runs as testUser, so that user's group permissions and node restrictions decide the
		// outcome.
		GenericResponse response = Trx.supply(testUser, () -> {
			PagePublishRequest request = new PagePublishRequest();
			request.setAt(futureTimestamp);
			return new PageResourceImpl().publish(Integer.toString(testPage.getId()), testNode.getId(), request);
		});
		// The call answers OK with or without permission; only the page state that follows tells
		// the two cases apart.
		ContentNodeRESTUtils.assertResponseOK(response);

		Trx.operate(() -> {
			testPage = testPage.reload();
			// Without effective permission the request is queued instead of planned, and the page
			// keeps its plain online state.
			if (effectivePublishPermission) {
				// page should be planned for publish at the given time
				GCNAssertions.assertThat(testPage).isOnline().isPlanned().isNotQueued();
			} else {
				// page should be queued (action was not effective)
				GCNAssertions.assertThat(testPage).isOnline().isNotPlanned().isQueued();
			}
		});
	}

	/**
	 * Test setting planned offline time
	 */
	@Test
	public void testSetOfflinehAt() throws NodeException {
		GenericResponse response = Trx.supply(testUser, () -> {
			PageOfflineRequest request = new PageOfflineRequest();
			request.setAt(futureTimestamp);
			// Unlike publish, takeOffline is given no node id, only the page id and the request.
			return new PageResourceImpl().takeOffline(Integer.toString(testPage.getId()), request);
		});
		ContentNodeRESTUtils.assertResponseOK(response);

		Trx.operate(() -> {
			testPage = testPage.reload();
			if (effectivePublishPermission) {
				// page should be planned for taking offline at the given time
				GCNAssertions.assertThat(testPage).isOnline().isPlanned().isNotQueued();
			} else {
				// page should be queued (action was not effective)
				GCNAssertions.assertThat(testPage).isOnline().isNotPlanned().isQueued();
			}
		});
	}

	/**
	 * Test clearing planned publish time
	 */
	@Test
	public void testClearPublishAt() throws NodeException {
		// first set the planned publish time
		testPage = Builder.update(testPage, page -> {}).unlock().publish(futureTimestamp).build();

		GenericResponse response = Trx.supply(testUser, () -> {
			PageSaveRequest request = new PageSaveRequest();
			// An empty page model is sent, so the request changes nothing but the clear flag and
			// the unlock.
			request.setPage(new com.elbedor.contentnode.rest.model.Page());
			request.setClearPublishAt(true);
			request.setUnlock(true);

			return new PageResourceImpl().save(Integer.toString(testPage.getId()), request);
		});
		// Unlike setting a time, clearing it without effective permission is refused with a
		// PERMISSION response.
		if (effectivePublishPermission) {
			ContentNodeRESTUtils.assertResponseOK(response);
		} else {
			ContentNodeRESTUtils.assertResponse(response, ResponseCode.PERMISSION);
		}

		Trx.operate(() -> {
			testPage = testPage.reload();
			if (effectivePublishPermission) {
				GCNAssertions.assertThat(testPage).isOnline().isNotPlanned().isNotQueued();
			} else {
				// The refused request leaves the planned time from the builder in place and queues
				// nothing.
				GCNAssertions.assertThat(testPage).isOnline().isPlanned().isNotQueued();
			}
		});
	}

	/**
	 * Test clearing planned offline time
	 */
	@Test
	public void testClearOfflineAt() throws NodeException {
		// first set the planned offline time
		testPage = Builder.update(testPage, page -> {}).unlock().takeOffline(futureTimestamp).build();

		GenericResponse response = Trx.supply(testUser, () -> {
			PageSaveRequest request = new PageSaveRequest();
			request.setPage(new com.elbedor.contentnode.rest.model.Page());
			request.setClearOfflineAt(true);
			request.setUnlock(true);

			return new PageResourceImpl().save(Integer.toString(testPage.getId()), request);
		});
		if (effectivePublishPermission) {
			ContentNodeRESTUtils.assertResponseOK(response);
		} else {
			// A user without effective permission gets a PERMISSION response here too.
			ContentNodeRESTUtils.assertResponse(response, ResponseCode.PERMISSION);
		}

		Trx.operate(() -> {
			testPage = testPage.reload();
			if (effectivePublishPermission) {
				GCNAssertions.assertThat(testPage).isOnline().isNotPlanned().isNotQueued();
			} else {
				// The offline time planned by the builder is still present after the refused
				// request.
				GCNAssertions.assertThat(testPage).isOnline().isPlanned().isNotQueued();
			}
		});
	}
}
