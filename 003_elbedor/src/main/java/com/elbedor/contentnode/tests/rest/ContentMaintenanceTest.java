/*
 * Tests the admin content maintenance REST endpoints against an application that restContext
 * starts in Jetty. They check that dirting, delaying, republishing delayed objects and marking as
 * published affect only the nodes the test user can see, and that the dirt queue can be listed,
 * summarised, filtered, deleted from and redone. setupOnce builds two nodes with one channel each
 * and fills each master with four folders, pages, files and forms at spaced creation timestamps,
 * recording ids per node and per channel in static maps. Each test starts from queues emptied by
 * setup, triggers one request through a permission helper, waits for the dirt queue worker when
 * the action is processed in the background, and then reads the tables directly.
 */
package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createForm;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createSystemUser;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createUserGroup;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertDirtedObjects;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertRequiredPermissions;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermHandler.Permission;
import com.elbedor.contentnode.perm.PermissionStore;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.publish.PublishQueue.Action;
import com.elbedor.contentnode.publish.PublishQueueStats;
import com.elbedor.contentnode.rest.model.ContentMaintenanceAction;
import com.elbedor.contentnode.rest.model.ContentMaintenanceType;
import com.elbedor.contentnode.rest.model.DirtQueueEntry;
import com.elbedor.contentnode.rest.model.DirtQueueSummaryEntry;
import com.elbedor.contentnode.rest.model.request.ContentMaintenanceActionRequest;
import com.elbedor.contentnode.rest.model.response.DirtQueueEntryList;
import com.elbedor.contentnode.rest.model.response.DirtQueueSummaryResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.NodeSettingsResponse;
import com.elbedor.contentnode.rest.model.response.PublishQueueCounts;
import com.elbedor.contentnode.rest.model.response.PublishQueueResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.admin.ObjectCount;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.RESTAppContext;
import com.elbedor.contentnode.testutils.RESTAppContext.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

/**
 * Test cases for the REST API content maintenance resource
 */
@GCNFeature(set = {Feature.MULTICHANNELLING, Feature.PUBLISH_CACHE, Feature.FORMS})
public class ContentMaintenanceTest {
	// Database context shared by all tests; as the outer rule of chain it is set up before the
	// REST application and torn down after it.
	private static DBTestContext testContext = new DBTestContext();
	// Starts the REST application in Jetty; every WebTarget handed to the request lambdas comes
	// from this context via the permission helpers.
	private static RESTAppContext restContext = new RESTAppContext(Type.jetty);

	// RuleChain makes testContext wrap restContext, so the database exists before the REST
	// application starts and is still there while it shuts down.
	@ClassRule
	public static RuleChain chain = RuleChain.outerRule(testContext).around(restContext);

	// Group of the "tester" user that is handed to assertRequiredPermissions, which runs each
	// request once with and once without the listed permissions.
	private static UserGroup group;
	// Second group of the same user; after setupOnce its only permission entry is the one set on
	// the root folder of nodeWithPermission, which is what separates the "with" nodes from the
	// "without" nodes in every assertion.
	private static UserGroup groupWithNodePermissions;
	// The two masters and their channels. Only channelWithPermission publishes into a content
	// repository, and the expected results treat the "with" pair as visible and the "without" pair
	// as invisible.
	private static Node nodeWithPermission;
	private static Node nodeWithoutPermission;
	private static Node channelWithPermission;
	private static Node channelWithoutPermission;
	// Content repository id of channelWithPermission; testDirtContentRepository sends it to
	// restrict dirting to nodes that publish into it.
	private static Integer crId;

	// Ids of all four nodes in fixed order. Tests pass it to PublishQueue calls to fill the queue
	// for every node, so any difference after a REST action comes from the permission filtering.
	private static int[] nodeIds;

	// Folder ids keyed by node or channel id. Each entry holds the node's root folder plus the
	// four created folders, giving the 5 folders the assertions expect, and a channel's set
	// repeats its master's created folder ids.
	private static Map<Integer, Set<Integer>> folderIds = new HashMap<>();

	// File ids keyed by node or channel id, four per entry; a channel's set holds the same ids as
	// its master's.
	private static Map<Integer, Set<Integer>> fileIds = new HashMap<>();

	// Page ids keyed by node or channel id, four published pages per entry, shared between a
	// master and its channel.
	private static Map<Integer, Set<Integer>> pageIds = new HashMap<>();

	// Form ids keyed by node or channel id, four published forms per entry, shared between a
	// master and its channel.
	private static Map<Integer, Set<Integer>> formIds = new HashMap<>();

	// Builds the fixture once for the class. Each Trx call runs its own transaction, so objects
	// are committed before the REST application reads them.
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// commit the current transaction
		testContext.getContext().getTransaction().commit();

		// create a usergroup
		group = Trx.supply(() -> createUserGroup("TestGroup", 2));

		// create a second usergroup that will receive node visibility permissions in some nodes
		groupWithNodePermissions = Trx.supply(() -> createUserGroup("Group with Node permissions", 2));

		// create a user in the group
		Trx.supply(() -> createSystemUser("Tester", "Tester", null, "tester", "tester", Arrays.asList(group, groupWithNodePermissions)));

		// create the nodes with channels
		nodeWithPermission = Trx.supply(() -> createNode(Feature.FORMS));
		// Created with PublishTarget.CONTENTREPOSITORY so that this channel has a content
		// repository id, unlike channelWithoutPermission.
		channelWithPermission = Trx.supply(() -> createChannel(nodeWithPermission, "Channel", "channel", "/", PublishTarget.CONTENTREPOSITORY));
		// Read inside a transaction because the node object is loaded through the
		// transaction-bound factory.
		crId = Trx.supply(() -> channelWithPermission.getContentrepositoryId());
		// One template in nodeWithPermission's root folder serves the pages of both masters.
		Template template = Trx.supply(() -> createTemplate(nodeWithPermission.getFolder(), "Template"));

		// Second master, the one the test user gets no permission for.
		nodeWithoutPermission = Trx.supply(() -> createNode(Feature.FORMS));
		// Created without a publish target, so testDirtContentRepository must leave this channel
		// untouched.
		channelWithoutPermission = Trx.supply(() -> createChannel(nodeWithoutPermission, "Channel2", "channel2", "/"));

		// fill nodes
		nodeIds = Trx.supply(() -> new int[] {nodeWithPermission.getId(), channelWithPermission.getId(), nodeWithoutPermission.getId(), channelWithoutPermission.getId()});

		// Adds each node's root folder to its own set first; with the four created folders this
		// gives 5 folders per node and channel.
		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission, nodeWithoutPermission, channelWithoutPermission)) {
				folderIds.computeIfAbsent(node.getId(), id -> new HashSet<>()).add(node.getFolder().getId());
			}
		});

		// Objects are created only in the two masters; the loop records each id for the master and
		// for its channel.
		for (Node node : Arrays.asList(nodeWithPermission, nodeWithoutPermission)) {
			final int nodeId = node.getId();
			// Maps each master to its channel so the same ids are stored under both keys.
			final int channelId = node.equals(nodeWithPermission) ? channelWithPermission.getId() : channelWithoutPermission.getId(); 
			// Mutable holder so the lambdas can advance the timestamp. getAndAdd returns the old
			// value, so the four objects get transaction timestamps 10000, 20000, 30000 and 40000.
			final AtomicLong cDate = new AtomicLong(10000);

			for (String name : Arrays.asList("Folder1", "Folder2", "Folder3", "Folder4")) {
				// One transaction per object so each one gets its own timestamp as creation date.
				Trx.operate(t -> {
					// Must be set before the object is created, since the creation date is taken
					// from the transaction timestamp.
					t.setTimestamp(cDate.getAndAdd(10000));
					Integer folderId = createFolder(node.getFolder(), name).getId();
					folderIds.computeIfAbsent(nodeId, id -> new HashSet<>()).add(folderId);
					folderIds.computeIfAbsent(channelId, id -> new HashSet<>()).add(folderId);
				});
			}

			// Reset so pages get the same 10000 to 40000 spread as folders; the date-range tests
			// expect equal counts per type.
			cDate.set(10000);
			for (String name : Arrays.asList("Page1", "Page2", "Page3", "Page4")) {
				Trx.operate(t -> {
					t.setTimestamp(cDate.getAndAdd(10000));
					// Pages are published, which testListPublishQueue needs because it dirts
					// through dirtPublishedPages and expects 4 pages per node.
					Integer pageId = update(createPage(node.getFolder(), template, name), Page::publish).getId();
					pageIds.computeIfAbsent(nodeId, id -> new HashSet<>()).add(pageId);
					pageIds.computeIfAbsent(channelId, id -> new HashSet<>()).add(pageId);
				});
			}

			// Same timestamp spread for files as for folders and pages.
			cDate.set(10000);
			for (String name : Arrays.asList("file1.txt", "file2.txt", "file3.txt", "file4.txt")) {
				Trx.operate(t -> {
					t.setTimestamp(cDate.getAndAdd(10000));
					// Small fixed contents; only the ids and creation dates matter to the tests.
					Integer fileId = createFile(node.getFolder(), name, "file contents".getBytes()).getId();
					fileIds.computeIfAbsent(nodeId, id -> new HashSet<>()).add(fileId);
					fileIds.computeIfAbsent(channelId, id -> new HashSet<>()).add(fileId);
				});
			}

			// Same timestamp spread for forms.
			cDate.set(10000);
			for (String name : Arrays.asList("form1.txt", "form2.txt", "form3.txt", "form4.txt")) {
				Trx.operate(t -> {
					t.setTimestamp(cDate.getAndAdd(10000));
					Form form = createForm(node.getFolder(), name);
					Integer formId = form.getId();
					// Published inside the creating transaction; testDirtTypes expects 4 dirted
					// forms in nodeWithPermission.
					form.publish();
					formIds.computeIfAbsent(nodeId, id -> new HashSet<>()).add(formId);
					formIds.computeIfAbsent(channelId, id -> new HashSet<>()).add(formId);
				});
			}
		}

		// setup permissions
		// make sure there are no permissions in the group object visibility
		Trx.operate(() -> DBUtils.executeUpdate("DELETE FROM perm WHERE usergroup_id = ?", groupWithNodePermissions.getId()));

		// make sure the permissions are refreshed
		Trx.operate(() -> PermissionStore.getInstance().refreshGroupLocal(groupWithNodePermissions.getId()));

		// give permissions in some node
		Trx.operate(() -> PermHandler.setPermissions(10001, nodeWithPermission.getFolder().getId(), Arrays.asList(groupWithNodePermissions), new Permission(new int[] {0}).toString()));
	}

	// Runs before each test so that every count starts from empty queues. Leftovers from earlier
	// tests would otherwise change the results, as would entries created while setupOnce published
	// pages and forms.
	@Before
	public void setup() throws NodeException {
		// empty dirt queue and publish queue
		Trx.operate(() -> {
			DBUtils.update("DELETE FROM dirtqueue");
			DBUtils.update("DELETE FROM publishqueue");
		});
	}

	@Test
	public void testListPublishQueue() throws NodeException {
		// dirt objects in the node
		Trx.operate(() -> {
			// Fills the publish queue with DEPENDENCY entries for every node directly, with no
			// REST call and no permission check.
			PublishQueue.dirtFolders(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtImagesAndFiles(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtPublishedPages(nodeIds, null, 0, 0, Action.DEPENDENCY);
		});

		// Refreshes the cached statistics so the REST response reflects the rows just written.
		PublishQueueStats.get().refresh();

		// list publish queue, without permissions and with permissions
		PublishQueueResponse response = testWithPermissions(target -> target.path("admin").path("content").path("publishqueue").request().get(PublishQueueResponse.class));

		// Only the permitted master and channel appear: 5 folders (root plus four), 4 files and 4
		// pages each. Forms were not dirted, and the other two nodes are filtered out.
		assertThat(response.getNodes())
			.containsOnly(
				entry(nodeWithPermission.getId(), new PublishQueueCounts()
					.setFiles(new ObjectCount().setToPublish(4))
					.setFolders(new ObjectCount().setToPublish(5))
					.setPages(new ObjectCount().setToPublish(4))),
				entry(channelWithPermission.getId(), new PublishQueueCounts()
					.setFiles(new ObjectCount().setToPublish(4))
					.setFolders(new ObjectCount().setToPublish(5))
					.setPages(new ObjectCount().setToPublish(4))));
	}

	// Dirting without filters covers every visible node and leaves the others untouched.
	@Test
	public void testDirtAll() throws NodeException {
		// dirt all objects
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest().setAction(ContentMaintenanceAction.dirt);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		// Dirting is handed to the dirt queue worker, so the assertions must wait until it has
		// finished.
		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// 5 folders counts the root folder and the four created ones.
				assertDirtedObjects(Folder.class, node, 5);
				assertDirtedObjects(Page.class, node, 4);
				assertDirtedObjects(File.class, node, 4);
			}

			// No permission, so nothing is dirted even though the request named no nodes.
			for (Node node : Arrays.asList(nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
			}
		});
	}

	// Requests two nodes, one permitted and one not, to show that the node list is intersected
	// with the visible nodes.
	@Test
	public void testDirtNodes() throws NodeException {
		// dirt all objects in selected nodes
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setNodes(new HashSet<>(Arrays.asList(nodeWithPermission.getId(), channelWithoutPermission.getId())));
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			// Only the requested and permitted master is dirted; its channel was not requested.
			for (Node node : Arrays.asList(nodeWithPermission)) {
				assertDirtedObjects(Folder.class, node, 5);
				assertDirtedObjects(Page.class, node, 4);
				assertDirtedObjects(File.class, node, 4);
			}

			// channelWithPermission was not in the request and channelWithoutPermission is not
			// permitted, so all three stay clean.
			for (Node node : Arrays.asList(channelWithPermission, nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
			}
		});
	}

	// Start 20 and end 30 select creation dates 20 and 30 of the four at 10, 20, 30 and 40, the
	// values that the transaction timestamps 10000 to 40000 yield as the counts show. That makes 2
	// per type, with both bounds inclusive.
	@Test
	public void testDirtCDate() throws NodeException {
		// dirt all objects created within the given start and end
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setStart(20)
					.setEnd(30);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// The root folder's creation date lies outside 20..30, so folders also count 2
				// here.
				assertDirtedObjects(Folder.class, node, 2);
				assertDirtedObjects(Page.class, node, 2);
				assertDirtedObjects(File.class, node, 2);
			}

			for (Node node : Arrays.asList(nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
			}
		});
	}

	// Only a start bound: the objects at 20, 30 and 40 match.
	@Test
	public void testDirtCDateStart() throws NodeException {
		// dirt all objects created after the given start
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setStart(20);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// 4 folders rather than 3 because the root folder was created after the timed
				// sequence, so its date is after start.
				assertDirtedObjects(Folder.class, node, 4);
				assertDirtedObjects(Page.class, node, 3);
				assertDirtedObjects(File.class, node, 3);
			}

			for (Node node : Arrays.asList(nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
			}
		});
	}

	// Only an end bound: the objects at 10, 20 and 30 match.
	@Test
	public void testDirtCDateEnd() throws NodeException {
		// dirt all objects created before the given end
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setEnd(30);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// The root folder is not counted here because its creation date lies after the end
				// of 30, leaving 3 folders like the other types.
				assertDirtedObjects(Folder.class, node, 3);
				assertDirtedObjects(Page.class, node, 3);
				assertDirtedObjects(File.class, node, 3);
			}

			for (Node node : Arrays.asList(nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
			}
		});
	}

	// Folders are left out of the type list, so none may be dirted.
	@Test
	public void testDirtTypes() throws NodeException {
		// dirt all objects of selected types
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setTypes(new HashSet<>(Arrays.asList(ContentMaintenanceType.file, ContentMaintenanceType.page, ContentMaintenanceType.form)));
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 4);
				assertDirtedObjects(File.class, node, 4);
			}

			// Forms are dirted only in the master that holds them; the channel gets no form
			// entries.
			assertDirtedObjects(Form.class, nodeWithPermission, 4);
			assertDirtedObjects(Form.class, channelWithPermission, 0);

			for (Node node : Arrays.asList(nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
				assertDirtedObjects(Form.class, node, 0);
			}
		});
	}

	// Attributes make the dirt entries record which properties changed instead of a plain dirt.
	@Test
	public void testDirtAttributes() throws NodeException {
		// dirt all objects with explicit attributes
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setAttributes(new HashSet<>(Arrays.asList("name", "description")));
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// Every folder of the node or channel, root included, must be dirted with exactly
				// the attribute set {name, description}; entries() builds the expected pairs from
				// the id maps.
				assertThat(PublishQueue.getDirtedObjectIdsWithAttributes(Folder.class, false, node))
					.containsOnly(entries(folderIds.get(node.getId()), "name", "description"));

				assertThat(PublishQueue.getDirtedObjectIdsWithAttributes(File.class, false, node))
					.containsOnly(entries(fileIds.get(node.getId()), "name", "description"));

				assertThat(PublishQueue.getDirtedObjectIdsWithAttributes(Page.class, false, node))
					.containsOnly(entries(pageIds.get(node.getId()), "name", "description"));
			}
		});
	}

	// Without clearPublishCache the dirt is recorded as DEPENDENCY actions, so MODIFY counts must
	// stay 0.
	@Test
	public void testDirtNoPublishCache() throws NodeException {
		// dirt all objects, without clearing the publish cache
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest().setAction(ContentMaintenanceAction.dirt);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// The expected 5, 4 and 4 per object type equal the per-node totals from
				// setupOnce.
				assertThat(getPublishQueueCount(node.getId(), 10002, Action.DEPENDENCY)).isEqualTo(5);
				assertThat(getPublishQueueCount(node.getId(), 10008, Action.DEPENDENCY)).isEqualTo(4);
				assertThat(getPublishQueueCount(node.getId(), 10007, Action.DEPENDENCY)).isEqualTo(4);

				assertThat(getPublishQueueCount(node.getId(), 10002, Action.MODIFY)).isEqualTo(0);
				assertThat(getPublishQueueCount(node.getId(), 10008, Action.MODIFY)).isEqualTo(0);
				assertThat(getPublishQueueCount(node.getId(), 10007, Action.MODIFY)).isEqualTo(0);
			}
		});
	}

	// With clearPublishCache the same objects are queued as MODIFY actions instead of DEPENDENCY.
	@Test
	public void testDirtPublishCache() throws NodeException {
		// dirt all objects, clear publish cache
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest().setAction(ContentMaintenanceAction.dirt)
					.setClearPublishCache(true);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(nodeWithPermission, channelWithPermission)) {
				// DEPENDENCY rows must be gone completely, not merely added to.
				assertThat(getPublishQueueCount(node.getId(), 10002, Action.DEPENDENCY)).isEqualTo(0);
				assertThat(getPublishQueueCount(node.getId(), 10008, Action.DEPENDENCY)).isEqualTo(0);
				assertThat(getPublishQueueCount(node.getId(), 10007, Action.DEPENDENCY)).isEqualTo(0);

				assertThat(getPublishQueueCount(node.getId(), 10002, Action.MODIFY)).isEqualTo(5);
				assertThat(getPublishQueueCount(node.getId(), 10008, Action.MODIFY)).isEqualTo(4);
				assertThat(getPublishQueueCount(node.getId(), 10007, Action.MODIFY)).isEqualTo(4);
			}
		});
	}

	// Only channelWithPermission publishes into crId, so only it may be dirted, even though its
	// master is permitted too.
	@Test
	public void testDirtContentRepository() throws NodeException {
		// dirt all objects published into the selected contentrepository
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest()
					.setAction(ContentMaintenanceAction.dirt)
					.setContentRepositories(Collections.singleton(crId));
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			for (Node node : Arrays.asList(channelWithPermission)) {
				assertDirtedObjects(Folder.class, node, 5);
				assertDirtedObjects(Page.class, node, 4);
				assertDirtedObjects(File.class, node, 4);
			}

			// nodeWithPermission is permitted but writes to no content repository, so the filter
			// excludes it.
			for (Node node : Arrays.asList(nodeWithPermission, nodeWithoutPermission, channelWithoutPermission)) {
				assertDirtedObjects(Folder.class, node, 0);
				assertDirtedObjects(Page.class, node, 0);
				assertDirtedObjects(File.class, node, 0);
			}
		});
	}

	// The queue is filled for all four nodes first so that delaying can be checked against nodes
	// the user cannot see.
	@Test
	public void testDelayAll() throws NodeException {
		// dirt all objects so they appear in the publish queue
		Trx.operate(() -> {
			PublishQueue.dirtFolders(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtImagesAndFiles(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtPublishedPages(nodeIds, null, 0, 0, Action.DEPENDENCY);
		});

		// delay all objects in the publishqueue
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest().setAction(ContentMaintenanceAction.delay);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		// Delay is set only on rows of the permitted master and channel; the other two keep delay
		// false with unchanged counts.
		Trx.operate(() -> {
			assertThat(getPublishQueueCounts()).containsOnly(
				new PublishQueueCount().setNodeId(nodeWithPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(true),
				new PublishQueueCount().setNodeId(nodeWithPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(nodeWithPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(channelWithPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(true),
				new PublishQueueCount().setNodeId(channelWithPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(channelWithPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(false));
		});
	}

	// All rows of all four nodes are first delayed directly, with no permission check.
	@Test
	public void testRepublishDelayed() throws NodeException {
		// dirt all objects so they appear in the publish queue
		Trx.operate(() -> {
			PublishQueue.dirtFolders(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtImagesAndFiles(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtPublishedPages(nodeIds, null, 0, 0, Action.DEPENDENCY);
		});

		// delay all objects in the publishqueue
		Trx.operate(() -> {
			// Delays every queued object of one type in all four nodes; the three calls cover the
			// three types dirted above.
			PublishQueue.delayDirtedObjects(nodeIds, true, 10002, null, 0, 0);
			PublishQueue.delayDirtedObjects(nodeIds, true, 10008, null, 0, 0);
			PublishQueue.delayDirtedObjects(nodeIds, true, 10007, null, 0, 0);
		});

		// republish the delayed objects
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest().setAction(ContentMaintenanceAction.publishDelayed);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		// publishDelayed clears delay only for the permitted nodes; the others stay delayed with
		// the same counts.
		Trx.operate(() -> {
			assertThat(getPublishQueueCounts()).containsOnly(
				new PublishQueueCount().setNodeId(nodeWithPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(true),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(true),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(true),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(true));
		});
	}

	// Marking as published removes the queue rows, so the permitted nodes must disappear from the
	// grouped counts entirely.
	@Test
	public void testMarkPublished() throws NodeException {
		// dirt all objects so they appear in the publish queue
		Trx.operate(() -> {
			PublishQueue.dirtFolders(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtImagesAndFiles(nodeIds, null, 0, 0, Action.DEPENDENCY);
			PublishQueue.dirtPublishedPages(nodeIds, null, 0, 0, Action.DEPENDENCY);
		});

		// mark all dirted objects as published
		testWithPermissions(target -> {
			ContentMaintenanceActionRequest request = new ContentMaintenanceActionRequest().setAction(ContentMaintenanceAction.markPublished);
			return target.path("admin").path("content").path("publishqueue").request().post(Entity.json(request), GenericResponse.class);
		});

		Trx.operate(() -> testContext.waitForDirtqueueWorker());

		Trx.operate(() -> {
			// Only the unpermitted nodes remain, with their full counts and no delay.
			assertThat(getPublishQueueCounts()).containsOnly(
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(nodeWithoutPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10002).setAction(Action.DEPENDENCY).setCount(5).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10007).setAction(Action.DEPENDENCY).setCount(4).setDelay(false),
				new PublishQueueCount().setNodeId(channelWithoutPermission.getId()).setObjType(10008).setAction(Action.DEPENDENCY).setCount(4).setDelay(false));
		});
	}

	// Stores eight entries directly in the dirt queue; the first constructor argument becomes the
	// timestamp, as testDirtQueue shows.
	@Test
	public void testDirtQueueSummary() throws NodeException {
		// create dirtqueue entries from all worker types
		Trx.operate(() -> {
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			new ContentNodeProcessor.QueueEntry(10, 15, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(11, 38, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(12, 4711, 10002, 2, null, 0, null).store(factory);
			// Entries 13 and 14 share the same parameters, but 14 is marked failed.
			new ContentNodeProcessor.QueueEntry(13, -1, -1, 16384, new String[0], 0, null).store(factory);
			// setFailed is called after store so the failed flag and reason belong to the stored
			// row.
			new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).setFailed(new Exception());
			new ContentNodeProcessor.QueueEntry(15, 0, 10007, 128, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(16, 0, 10008, 128, null, 0, null).store(factory);
			// The single-argument constructor gives an entry with object type and id -1 that the
			// listing labels "Publizierung".
			new ContentNodeProcessor.QueueEntry(17) .store(factory);
		});

		DirtQueueSummaryResponse response = testWithPermissions(target -> target.path("admin").path("content").path("dirtqueue").path("summary").request().get(DirtQueueSummaryResponse.class));

		// containsExactly checks label order too. The second label counts 1 although two entries
		// carry it, so the summary leaves out the failed entry 14.
		assertThat(response.getItems()).as("Summary entries").containsExactly(
			new DirtQueueSummaryEntry().setLabel("Abh\u00e4ngigkeitsberechnung").setCount(3),
			new DirtQueueSummaryEntry().setLabel("ContentRepository Wartungsaktion").setCount(1),
			new DirtQueueSummaryEntry().setLabel("Wartungsaktion").setCount(2),
			new DirtQueueSummaryEntry().setLabel("Publizierung").setCount(1));
	}

	@Test
	public void testDirtQueue() throws NodeException {
		// The stack trace of this exception is the expected fail reason, so the entry must be
		// failed with this same exception object.
		Exception exception = new Exception();
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		String failReason = writer.toString();
		// Only the first id is kept; the assertion counts up from it, which assumes the eight
		// stored entries get consecutive ids.
		int firstEntryId = Trx.supply(() -> {
			// create dirtqueue entries from all worker types
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			int id = new ContentNodeProcessor.QueueEntry(10, 15, 10002, 2, null, 0, null).store(factory).getId();
			new ContentNodeProcessor.QueueEntry(11, 38, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(12, 4711, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(13, -1, -1, 16384, new String[0], 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).setFailed(exception);
			new ContentNodeProcessor.QueueEntry(15, 0, 10007, 128, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(16, 0, 10008, 128, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(17) .store(factory);
			return id;
		});

		// Unfiltered listing returns failed and non-failed entries alike.
		DirtQueueEntryList response = testWithPermissions(target -> target.path("admin").path("content").path("dirtqueue").request().get(DirtQueueEntryList.class));

		// Entries are expected in insertion order; firstEntryId++ yields each id in turn, and only
		// entry 14 carries failed true and the stack trace.
		assertThat(response.getItems()).as("Dirt queue entries").containsExactly(
			new DirtQueueEntry().setId(firstEntryId++).setObjType(10002).setObjId(15).setTimestamp(10).setLabel("Abh\u00e4ngigkeitsberechnung").setFailed(false),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(10002).setObjId(38).setTimestamp(11).setLabel("Abh\u00e4ngigkeitsberechnung").setFailed(false),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(10002).setObjId(4711).setTimestamp(12).setLabel("Abh\u00e4ngigkeitsberechnung").setFailed(false),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(-1).setObjId(-1).setTimestamp(13).setLabel("ContentRepository Wartungsaktion").setFailed(false),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(-1).setObjId(-1).setTimestamp(14).setLabel("ContentRepository Wartungsaktion").setFailed(true).setFailReason(failReason),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(10007).setObjId(0).setTimestamp(15).setLabel("Wartungsaktion").setFailed(false),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(10008).setObjId(0).setTimestamp(16).setLabel("Wartungsaktion").setFailed(false),
			new DirtQueueEntry().setId(firstEntryId++).setObjType(-1).setObjId(-1).setTimestamp(17).setLabel("Publizierung").setFailed(false));
	}

	@Test
	public void testDirtQueueFailed() throws NodeException {
		Exception exception = new Exception();
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		String failReason = writer.toString();
		// Returns the id of the one failed entry, the only one the filtered listing may return.
		int failedEntryId = Trx.supply(() -> {
			// create dirtqueue entries from all worker types
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			new ContentNodeProcessor.QueueEntry(10, 15, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(11, 38, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(12, 4711, 10002, 2, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(13, -1, -1, 16384, new String[0], 0, null).store(factory);
			int id = new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).setFailed(exception).getId();
			new ContentNodeProcessor.QueueEntry(15, 0, 10007, 128, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(16, 0, 10008, 128, null, 0, null).store(factory);
			new ContentNodeProcessor.QueueEntry(17) .store(factory);
			return id;
		});

		// failed=true restricts the listing to failed entries.
		DirtQueueEntryList response = testWithPermissions(target -> target.path("admin").path("content").path("dirtqueue").queryParam("failed", "true").request().get(DirtQueueEntryList.class));

		assertThat(response.getItems()).as("Dirt queue entries").containsExactly(
			new DirtQueueEntry().setId(failedEntryId).setObjType(-1).setObjId(-1).setTimestamp(14).setLabel("ContentRepository Wartungsaktion").setFailed(true).setFailReason(failReason));
	}

	// Deleting needs the extra permission that testWithUpdatePermissions adds.
	@Test
	public void testDeleteFailed() throws NodeException {
		// create a failed entry in the dirtqueue
		int failedEntryId = Trx.supply(() -> {
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			// Only failed entries may be deleted, so this one is marked failed before the request.
			int id = new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).setFailed(new Exception()).getId();
			return id;
		});

		// delete this entry
		testWithUpdatePermissions(target -> {
			GenericResponse response = target.path("admin").path("content").path("dirtqueue").path(Integer.toString(failedEntryId)).request().delete(GenericResponse.class);
			// A null body is replaced by an OK response so the helper always receives a
			// GenericResponse.
			if (response == null) {
				response = new GenericResponse(null, ResponseInfo.ok(""));
			}
			return response;
		});

		Trx.operate(() -> {
			// Counts rows with the deleted id directly in the database; 0 proves the delete took
			// effect.
			int num = DBUtils.select("SELECT COUNT(*) c FROM dirtqueue WHERE id = ?", stmt -> stmt.setInt(1, failedEntryId), DBUtils.firstInt("c"));
			assertThat(num).as("Number of dirtqueue entries").isEqualTo(0);
		});
	}

	// A non-failed entry must be refused with a client error.
	@Test(expected = ClientErrorException.class)
	public void testDeleteNotFailed() throws NodeException {
		// create a non-failed entry in the dirtqueue
		int notFailedEntryId = Trx.supply(() -> {
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			int id = new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).getId();
			return id;
		});

		// try to delete it
		testWithUpdatePermissions(target -> {
			GenericResponse response = target.path("admin").path("content").path("dirtqueue").path(Integer.toString(notFailedEntryId)).request().delete(GenericResponse.class);
			if (response == null) {
				response = new GenericResponse(null, ResponseInfo.ok(""));
			}
			return response;
		});
	}

	// Relies on no dirt queue row having id 5711; the server must answer 404.
	@Test(expected = NotFoundException.class)
	public void testDeleteUnknown() throws NodeException {
		// try to delete unknown entry
		testWithUpdatePermissions(target -> {
			GenericResponse response = target.path("admin").path("content").path("dirtqueue").path(Integer.toString(5711)).request().delete(GenericResponse.class);
			if (response == null) {
				response = new GenericResponse(null, ResponseInfo.ok(""));
			}
			return response;
		});
	}

	// Redo resets a failed entry so the worker can process it again.
	@Test
	public void testRedoFailed() throws NodeException {
		// create a failed entry in the dirtqueue
		int failedEntryId = Trx.supply(() -> {
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			int id = new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).setFailed(new Exception()).getId();
			return id;
		});

		// redo the entry
		testWithUpdatePermissions(target -> {
			GenericResponse response = target.path("admin").path("content").path("dirtqueue").path(Integer.toString(failedEntryId)).path("redo").request().put(Entity.json(""), GenericResponse.class);
			if (response == null) {
				response = new GenericResponse(null, ResponseInfo.ok(""));
			}
			return response;
		});

		Trx.operate(() -> {
			// Reads the row back with the ResultSet constructor of QueueEntry; null means the row
			// is gone, which the assertion rejects.
			ContentNodeProcessor.QueueEntry entry = DBUtils.select("SELECT * FROM dirtqueue WHERE id = ?", stmt -> stmt.setInt(1, failedEntryId), rs -> {
				if (rs.next()) {
					return new ContentNodeProcessor.QueueEntry(rs);
				} else {
					return null;
				}
			});
			// The entry must still exist after redo and no longer be failed.
			assertThat(entry).as("Dirtqueue entry").isNotNull()
				.hasFieldOrPropertyWithValue("failed", false);
		});
	}

	// Redo of a non-failed entry must be refused with a client error.
	@Test(expected = ClientErrorException.class)
	public void testRedoNotFailed() throws NodeException {
		// create a non-failed entry in the dirtqueue
		int notFailedEntryId = Trx.supply(() -> {
			ContentNodeFactory factory = ContentNodeFactory.getInstance();
			int id = new ContentNodeProcessor.QueueEntry(14, -1, -1, 16384, new String[0], 0, null).store(factory).getId();
			return id;
		});

		// redo the entry
		testWithUpdatePermissions(target -> {
			GenericResponse response = target.path("admin").path("content").path("dirtqueue").path(Integer.toString(notFailedEntryId)).path("redo").request().put(Entity.json(""), GenericResponse.class);
			if (response == null) {
				response = new GenericResponse(null, ResponseInfo.ok(""));
			}
			return response;
		});
	}

	// Redo of an unknown id must answer 404, just like delete.
	@Test(expected = NotFoundException.class)
	public void testRedoUnknown() throws NodeException {
		// try to redo unknown entry
		testWithUpdatePermissions(target -> {
			GenericResponse response = target.path("admin").path("content").path("dirtqueue").path(Integer.toString(5711)).path("redo").request().put(Entity.json(""), GenericResponse.class);
			if (response == null) {
				response = new GenericResponse(null, ResponseInfo.ok(""));
			}
			return response;
		});
	}

	// Checks that a reload through REST picks up a configuration file, as seen in the settings of
	// nodeWithPermission.
	@Test
	public void testReloadConfiguration() throws NodeException, URISyntaxException {
		// assert that no reload has happened
		NodeSettingsResponse settingsResponse = Trx.supply(() -> new NodeResourceImpl().settings(Integer.toString(nodeWithPermission.getId())));
		// Null settings before the reload show that the reload_config.yml values are not yet
		// active.
		assertThat(settingsResponse.getData()).as("Node Settings").isNull();

		// set path to configuration file
		java.io.File configFile = new java.io.File(ContentMaintenanceTest.class.getResource("reload_config.yml").toURI());
		// The reload reads the configuration file named by this system property, so it must be set
		// before the request.
		System.setProperty("com.elbedor.contentnode.config.file", configFile.getAbsolutePath());

		// reload the configuration
		testWithPermissions(target -> target.path("admin").path("config").path("reload").request().put(Entity.json(""), GenericResponse.class));

		// assert that a reload has happened
		settingsResponse = Trx.supply(() -> new NodeResourceImpl().settings(Integer.toString(nodeWithPermission.getId())));
		// After the reload the node settings must exist and contain reloaded set to true, a value
		// that can only come from the file.
		assertThat(settingsResponse.getData()).as("Node Settings").isNotNull();
		assertThat(settingsResponse.getData().get("reloaded").asBoolean()).as("Reloaded").isTrue();
	}

	/**
	 * Test the given action, once with permissions and once without
	 * @param action action
	 * @return result (with permission)
	 * @throws NodeException
	 */
	protected <T extends GenericResponse> T testWithPermissions(Function<WebTarget, T> action) throws NodeException {
		// Passes the test user's login and the three required (type, id, bit) permission triples;
		// the helper grants them to group for the request and withholds them for the check without
		// permission.
		return assertRequiredPermissions(group, "tester", "tester", restContext, action,
			Triple.of(1, 1, 0),
			Triple.of(10010, 1, 0),
			Triple.of(10032, 1, 0));
	}

	/**
	 * Test the given action, once with permissions and once without
	 * @param action action
	 * @return result (with permission)
	 * @throws NodeException
	 */
	protected <T extends GenericResponse> T testWithUpdatePermissions(Function<WebTarget, T> action) throws NodeException {
		// Same triples as testWithPermissions plus the 10032 triple with bit 2, which the delete
		// and redo actions require in addition.
		return assertRequiredPermissions(group, "tester", "tester", restContext, action,
				Triple.of(1, 1, 0),
				Triple.of(10010, 1, 0),
				Triple.of(10032, 1, 0),
				Triple.of(10032, 1, 2));
	}

	/**
	 * Create entries for the given ids and the given attributes
	 * @param ids ids
	 * @param attributes attributes
	 * @return entries
	 */
	protected Entry<Integer, Set<String>>[] entries(Set<Integer> ids, String... attributes) {
		// Builds one entry per id, each with its own new set of the attributes, so the array can
		// be passed to containsOnly. The Entry[]::new array is a raw array because Java cannot
		// create a generic one.
		return ids.stream().map(id -> entry(id, new HashSet<>(Arrays.asList(attributes)))).toArray(Entry[]::new);
	}

	/**
	 * Get the number of rows in the publishqueue for the given node id, objtype and action
	 * @param nodeId node id
	 * @param objType objtype
	 * @param action action
	 * @return number of rows
	 * @throws NodeException
	 */
	protected int getPublishQueueCount(int nodeId, int objType, Action action) throws NodeException {
		// channel_id holds the node or channel id of the row, and action is stored as the enum's
		// text, so both are bound that way; the count comes from column c.
		return DBUtils.select("SELECT COUNT(*) c FROM publishqueue WHERE channel_id = ? AND obj_type = ? AND action = ?", stmt -> {
			stmt.setInt(1, nodeId);
			stmt.setInt(2, objType);
			stmt.setString(3, action.toString());
		}, DBUtils.firstInt("c"));
	}

	/**
	 * Get all publishqueue counts, grouped by node id, objtype, action and delay
	 * @return counts
	 * @throws NodeException
	 */
	protected List<PublishQueueCount> getPublishQueueCounts() throws NodeException {
		// One row per distinct combination of node, type, action and delay, with its count, so a
		// test can compare the full queue contents with containsOnly.
		return DBUtils.select("SELECT channel_id, obj_type, action, delay, COUNT(*) c FROM publishqueue GROUP BY channel_id, obj_type, action, delay", rs -> {
			List<PublishQueueCount> list = new ArrayList<>();
			while (rs.next()) {
				list.add(new PublishQueueCount(rs));
			}
			return list;
		});
	}

	// Value object for one grouped publishqueue row; equals and hashCode cover all five fields so
	// tests can compare expected and actual lists.
	protected static class PublishQueueCount {
		protected int nodeId;
		protected int objType;
		protected Action action;
		protected boolean delay;
		protected int count;

		/**
		 * Used with the fluent setters to build expected rows.
		 */
		public PublishQueueCount() {
		}

		/**
		 * Reads the columns of the grouped query in getPublishQueueCounts; Action.valueOf throws
		 * IllegalArgumentException if the stored action text is not an enum name.
		 */
		public PublishQueueCount(ResultSet rs) throws SQLException {
			nodeId = rs.getInt("channel_id");
			objType = rs.getInt("obj_type");
			action = Action.valueOf(rs.getString("action"));
			delay = rs.getBoolean("delay");
			count = rs.getInt("c");
		}

		public PublishQueueCount setNodeId(int nodeId) {
			this.nodeId = nodeId;
			return this;
		}

		public PublishQueueCount setObjType(int objType) {
			this.objType = objType;
			return this;
		}

		public PublishQueueCount setAction(Action action) {
			this.action = action;
			return this;
		}

		public PublishQueueCount setDelay(boolean delay) {
			this.delay = delay;
			return this;
		}

		public PublishQueueCount setCount(int count) {
			this.count = count;
			return this;
		}

		@Override
		public boolean equals(Object obj) {
			// Every field must match, including count and delay, so any difference in either
			// counts as a different row.
			if (obj instanceof PublishQueueCount) {
				PublishQueueCount other = (PublishQueueCount) obj;
				return Objects.equals(nodeId, other.nodeId)
					&& Objects.equals(objType, other.objType)
					&& Objects.equals(action, other.action)
					&& Objects.equals(delay, other.delay)
					&& Objects.equals(count, other.count);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Uses the same five fields as equals, which keeps hash-based comparisons consistent
			// with it.
			return Objects.hash(nodeId, objType, action, delay, count);
		}

		@Override
		public String toString() {
			// Readable form that AssertJ shows when containsOnly fails.
			return String.format("nodeId: %d, objType: %d, action: %s, delay: %b, count: %d", nodeId, objType, action, delay, count); 
		}
	}
}
