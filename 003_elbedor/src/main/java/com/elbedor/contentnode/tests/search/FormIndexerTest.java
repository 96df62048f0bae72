/*
 * Checks that forms are written to, updated in and removed from a fake Elasticsearch index as they
 * are created, edited, deleted, moved, published and given permissions. A master node with one
 * channel, a second node, the user with ID 1 and a test group are set up once; before each test
 * the forms, folders, extra channels and group permissions are reset. Each test passes indexTest a
 * supplier that changes data in transactions and a consumer that checks the indexed document.
 * body(object, nodes...) builds the expected document for the listed nodes. Multi-step tests reuse
 * the object that one indexTest call returns in the next call.
 */
package com.elbedor.contentnode.tests.search;

import static com.elbedor.contentnode.rest.util.MiscUtils.doSetPermissions;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getFormResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.clear;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createUserGroup;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCodeOk;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.search.IndexType;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.model.form.FormResponse;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.request.SetPermsRequest;
import com.elbedor.contentnode.rest.util.PermPattern;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.RESTAppContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for indexing forms
 */
@GCNFeature(set = { Feature.MULTICHANNELLING, Feature.ELASTICSEARCH, Feature.WASTEBIN, Feature.FORMS })
public class FormIndexerTest extends AbstractIndexerTest {

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext().config(config -> config.setProperty("contentnode.global.config.elasticsearch.threads", "1"));

	/**
	 * Fake elasticsearch app context
	 */
	@ClassRule
	public static RESTAppContext appContext = new RESTAppContext(new ResourceConfig().registerResources(Resource.builder(FakeElasticsearchResource.class).build()));

	// Master node that holds the tested forms; because the channel below inherits its content,
	// most expectations list both node and channel.
	private static Node node;

	// The one channel of node that survives between tests; setup deletes every other channel of
	// node.
	private static Node channel;

	// Second node with forms enabled, used only as the target of the move tests; setup clears it
	// before each test.
	private static Node otherNode;

	// Loaded rather than created, and used as the transaction user when the folder is moved
	// through the REST resource.
	private static SystemUser user;

	// Group whose folder permissions and subgroups setup resets; it is reassigned there with a
	// reloaded instance, so tests always see its current state.
	private static UserGroup group;

	/**
	 * Setup data
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commits the transaction the test context holds before the separate Trx blocks below
		// create data.
		testContext.getContext().getTransaction().commit();
		// German is the only language of both nodes, which matches the "de" language of the
		// created forms and the "de" index queried in the wastebin test.
		ContentLanguage german = Trx.supply(() -> getLanguage("de"));
		node = Trx.supply(() -> createNode("master", "Master", PublishTarget.NONE, german));
		// Forms are enabled on the node itself, in addition to the FORMS feature in the class
		// annotation.
		Trx.operate(() -> node.activateFeature(Feature.FORMS));

		// Channel of node with name "Channel", short name "channel" and root path "/".
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/"));

		otherNode = Trx.supply(() -> createNode("other", "Other", PublishTarget.NONE, german));
		Trx.operate(() -> otherNode.activateFeature(Feature.FORMS));

		// Only the object with ID 1 is fetched; no user is created here.
		user = Trx.supply(t -> t.getObject(SystemUser.class, 1));
		// Group name and second argument are passed as given; the group starts with no permissions
		// on node's root folder after setup.
		group = Trx.supply(() -> createUserGroup("Testgroup", 2));
	}

	// Runs before each test, so the Elasticsearch URL always points at the fake resource's base
	// URI and data left by the previous test is removed.
	@Before
	public void setup() throws NodeException {
		// set the elasticsearch URL
		NodeConfigRuntimeConfiguration.getPreferences().setProperty("contentnode.global.config.elasticsearch.url", appContext.getBaseUri());

		// clear all folders and forms
		Trx.operate(() -> {
			// Including wastebin objects lets the loops also find folders and forms that earlier
			// tests moved into the wastebin, so delete(true) can remove them permanently.
			try (WastebinFilter wbf = Wastebin.INCLUDE.set()) {
				// A list of one node; forms are enabled on both nodes, but otherNode is cleaned
				// separately by clear below.
				for (Node n : Arrays.asList(node)) {
					for (Folder f : n.getFolder().getChildFolders()) {
						f.delete(true);
					}
					// Forms directly in the root folder are deleted as well, since the no-argument
					// createForm puts them there.
					for (Form f : n.getFolder().getForms(null)) {
						f.delete(true);
					}
				}
				// Removes whatever the move tests put into the second node.
				clear(otherNode);

				// delete all additional channels
				List<Node> toClean = new ArrayList<Node>();
				toClean.addAll(node.getAllChannels());
				// Removing node and channel from the list leaves only channels that tests created
				// themselves, such as "Testchannel", to be deleted.
				toClean.removeAll(Arrays.asList(node, channel));
				// The loop variable shadows the static field node inside this loop.
				for (Node node : toClean) {
					node.delete(true);
				}
			}
		});

		// Resets the group's permissions on node's root folder to EMPTY_PERM with no roles, so the
		// permission tests start with the group absent from the indexed group IDs.
		Trx.operate(() -> doSetPermissions(TypePerms.folder, node.getFolder().getId(), new SetPermsRequest().setGroupId(group.getId()).setPerm(PermHandler.EMPTY_PERM).setRoleIds(Collections.emptySet())));

		// delete all subgroups of the user group
		group = Trx.execute(g -> {
			g = g.reload();
			for (UserGroup subGroup : g.getChildGroups()) {
				subGroup.delete();
			}
			return g.reload();
		}, group);
	}

	/**
	 * Create a form
	 * @return form object
	 * @throws NodeException
	 */
	protected Form createForm() throws NodeException {
		// Shortcut that puts the form directly into node's root folder.
		return createForm(node.getFolder());
	}

	// Creates a form named "Tested" with language "de" and data read from the form_data.json
	// resource beside this class; an IOException is wrapped so it leaves the lambda as a
	// NodeException.
	protected Form createForm(final Folder folder) throws NodeException {
		return create(Form.class, form -> {
			form.setFolderId(folder.getId());
			form.setName("Tested");
			form.setDescription("Test Form");
			form.setLanguages(Arrays.asList("de"));
			try {
				form.setData(FakeElasticsearchResource.mapper.readValue(getClass().getResource("form_data.json"), ObjectNode.class));
			} catch (IOException e) {
				throw new NodeException(e);
			}
		});
	}

	// A new form in the root folder is expected in the index for both node and channel.
	@Test
	public void testCreate() throws NodeException {
		indexTest(() -> Trx.supply(() -> createForm()), object -> {
			assertIndexed(object, body(object, node, channel));
		});
	}

	// The rename turns "Tested" into "modTested"; reloading afterwards makes the assertion see the
	// saved state.
	@Test
	public void testUpdate() throws NodeException {
		indexTest(() -> {
			Form object = Trx.supply(() -> createForm());
			object = update(object, upd -> upd.setName("mod" + upd.getName()));
			object = Trx.execute(NodeObject::reload, object);
			return object;
		}, object -> {
			assertIndexed(object, body(object, node, channel));
		});
	}

	// delete(true) removes the form permanently, so its document must be gone from the index.
	@Test
	public void testDelete() throws NodeException {
		indexTest(() -> {
			Form object = Trx.supply(() -> createForm());
			Trx.consume(o -> o.delete(true), object);
			return object;
		}, obj -> {
			assertNotIndexed(obj);
		});
	}

	// Count and IDs of the "de" form index are captured after the form is created but before it
	// goes into the wastebin, so they include the new form. delete() without true only moves it to
	// the wastebin, so the document must stay and the count and ID set must not change.
	// AtomicInteger and the set are holders the lambdas can write to.
	@Test
	public void testDeleteIntoWastebin() throws NodeException {
		AtomicInteger objectCount = new AtomicInteger(0);
		Set<Integer> ids = new HashSet<>();

		indexTest(() -> {
			Form object = Trx.supply(() -> createForm());
			objectCount.set(IndexType.form.count().apply("de"));
			ids.clear();
			ids.addAll(IndexType.form.ids().apply("de"));
			Trx.consume(NodeObject::delete, object);
			return object;
		}, obj -> {
			assertIndexed(obj, body(obj, node, channel));

			assertThat(IndexType.form.count().apply("de")).as("Object count").isEqualTo(objectCount.get());
			assertThat(IndexType.form.ids().apply("de")).as("Object IDS").containsOnlyElementsOf(ids);
		});
	}

	// The form is first moved into the wastebin; the filter for node then makes reload find the
	// wastebin object so delete(true) can purge it, after which it must not be indexed.
	@Test
	public void testRemoveFromWastebin() throws NodeException {
		indexTest(() -> {
			Form object = Trx.supply(() -> createForm());
			Trx.consume(NodeObject::delete, object);
			Trx.consume(o -> {
				try (WastebinFilter f = WastebinFilter.get(true, node)) {
					o.reload().delete(true);
				}
			}, object);
			return object;
		}, obj -> {
			assertNotIndexed(obj);
		});
	}

	// After restoring from the wastebin under the same filter, the form is expected back in the
	// index for node and channel.
	@Test
	public void testRestore() throws NodeException {
		indexTest(() -> {
			Form object = Trx.supply(() -> createForm());
			Trx.consume(NodeObject::delete, object);
			Trx.consume(o -> {
				try (WastebinFilter f = WastebinFilter.get(true, node)) {
					o.reload().restore();
				}
			}, object);
			return object;
		}, obj -> {
			assertIndexed(obj, body(obj, node, channel));
		});
	}

	// Disinheriting the subfolder in the channel limits the expected document to node only.
	@Test
	public void testDisinheritFolder() throws NodeException {
		indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form object = Trx.supply(() -> createForm(folder));
			Trx.operate(() -> TestedType.folder.disinherit(folder, channel));
			return object;
		}, obj -> {
			assertIndexed(obj, body(obj, node));
		});
	}

	// Disinheriting and then reinheriting in the same supplier must bring the channel back into
	// the expected document.
	@Test
	public void testReinheritFolder() throws NodeException {
		indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form object = Trx.supply(() -> createForm(folder));
			Trx.operate(() -> TestedType.folder.disinherit(folder, channel));
			Trx.operate(() -> TestedType.folder.reinherit(folder, channel));
			return object;
		}, obj -> {
			assertIndexed(obj, body(obj, node, channel));
		});
	}

	// Excluding the subfolder from multichannelling is expected to index the form for node only.
	@Test
	public void testExcludeFolder() throws NodeException {
		indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form object = Trx.supply(() -> createForm(folder));
			Trx.operate(() -> TestedType.folder.exclude(folder));
			return object;
		}, obj -> {
			assertIndexed(obj, body(obj, node));
		});
	}

	// Excluding and then including the subfolder again restores the expectation for node and
	// channel.
	@Test
	public void testIncludeFolder() throws NodeException {
		indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form object = Trx.supply(() -> createForm(folder));
			Trx.operate(() -> TestedType.folder.exclude(folder));
			Trx.operate(() -> TestedType.folder.include(folder));
			return object;
		}, obj -> {
			assertIndexed(obj, body(obj, node, channel));
		});
	}

	// The first indexTest returns the folder and form as a pair; the second moves only the folder
	// into the wastebin via delete(), and the form inside is still expected in the index for both
	// nodes.
	@Test
	public void testDeleteFolderToWastebin() throws NodeException {
		Pair<Folder, Form> pair = indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form form = Trx.supply(() -> createForm(folder));
			return Pair.of(folder, form);
		}, p -> {
			assertIndexed(p.getRight(), body(p.getRight(), node, channel));
		});

		indexTest(() -> {
			Trx.consume(f -> f.delete(), pair.getLeft());
			return pair.getRight();
		}, obj -> {
			assertIndexed(obj, body(obj, node, channel));
		});
	}

	// Same setup, but delete(true) removes the folder permanently, and the form inside is then
	// expected to be gone from the index.
	@Test
	public void testDeleteFolder() throws NodeException {
		Pair<Folder, Form> pair = indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form form = Trx.supply(() -> createForm(folder));
			return Pair.of(folder, form);
		}, p -> {
			assertIndexed(p.getRight(), body(p.getRight(), node, channel));
		});

		indexTest(() -> {
			Trx.consume(f -> f.delete(true), pair.getLeft());
			return pair.getRight();
		}, obj -> {
			assertNotIndexed(obj);
		});
	}

	// The folder is moved through the REST resource in a transaction run as the loaded user; the
	// form inside is then expected only for otherNode, which has no channel in this class.
	@Test
	public void testMoveFolderToOtherNode() throws NodeException {
		Pair<Folder, Form> pair = indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form form = Trx.supply(() -> createForm(folder));
			return Pair.of(folder, form);
		}, p -> {
			assertIndexed(p.getRight(), body(p.getRight(), node, channel));
		});

		indexTest(() -> {
			try (Trx trx = new Trx(user)) {
				assertResponseCodeOk(TestedType.folder.move(pair.getLeft(), otherNode.getFolder()));
				trx.success();
			}
			return pair.getRight();
		}, obj -> {
			assertIndexed(obj, body(obj, otherNode));
		});
	}

	// Only the form is moved, through the form resource, which takes both IDs as strings;
	// afterwards the form is expected only for otherNode.
	@Test
	public void testMoveFormToOtherNode() throws NodeException {
		Pair<Folder, Form> pair = indexTest(() -> {
			Folder folder = Trx.supply(() -> createFolder(node.getFolder(), "Subfolder"));
			Form form = Trx.supply(() -> createForm(folder));
			return Pair.of(folder, form);
		}, p -> {
			assertIndexed(p.getRight(), body(p.getRight(), node, channel));
		});

		indexTest(() -> {
			FormResponse response = Trx.supply(() -> getFormResource().move(Integer.toString(pair.getRight().getId()), Integer.toString(otherNode.getFolder().getId())));
			assertResponseOK(response);
			return pair.getRight();
		}, obj -> {
			assertIndexed(obj, body(obj, otherNode));
		});
	}

	// After publishing, assertOnline is given the IDs of node and channel, the two nodes the form
	// is expected to be online in.
	@Test
	public void testPublish() throws NodeException {
		Form form = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			assertIndexed(object, body(object, node, channel));
		});

		indexTest(() -> {
			return update(form, Form::publish);
		}, object -> {
			JsonNode expected = body(object, node, channel);

			assertOnline(expected, node.getId(), channel.getId());
			assertIndexed(object, expected);
		}, false);
	}

	// The form is published and then taken offline; assertOnline gets no node IDs, so the form is
	// expected online nowhere.
	@Test
	public void testTakeOffline() throws NodeException {
		Form form = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			assertIndexed(object, body(object, node, channel));
		});

		// Publish the item
		indexTest(() -> {
			return update(form, Form::publish);
		}, object -> {
			assertIndexed(object, body(object, node, channel));
		}, false);

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.getTransaction().getObject(form, true).takeOffline();
				trx.success();
			}
			Form offline = Trx.execute(Form::reload, form);
			return offline;
		}, object -> {
			JsonNode expected = body(object, node, channel);

			assertOnline(expected);
			assertIndexed(object, expected);
		}, false);
	}

	// trx.at pins each step to its own time, 1, 2 and 3; the "modified" flag is expected false
	// right after publishing at 2 and true after the rename is saved at 3.
	@Test
	public void testModifyPublished() throws NodeException {
		Form form = indexTest(() -> {
			Form created = null;
			try (Trx trx = new Trx()) {
				trx.at(1);
				created = createForm();
				trx.success();
			}
			return created;
		}, object -> {
			assertIndexed(object, body(object, node, channel));
		});

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(2);
				trx.getTransaction().getObject(form, true).publish();
				trx.success();
			}
			final Form published = Trx.execute(Form::reload, form);
			return published;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("modified").asBoolean()).as("form is modified").isFalse();
			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(3);
				final Form update = trx.getTransaction().getObject(form, true);
				update.setName("mod" + update.getName());
				update.save();
				trx.success();
			}
			final Form modified = Trx.execute(Form::reload, form);
			return modified;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("modified").asBoolean()).as("form is modified").isTrue();
			assertIndexed(object, expected);
		}, false);
	}

	// Creation at time 1 is not planned; publish(3, false) at time 2 plans publishing for time 3,
	// so planned is true, publishAt is 3 and the form is online nowhere. Running
	// testContext.publish(3) at time 3 then clears the plan, and the form is online in node and
	// channel.
	@Test
	public void testPlannedPublish() throws NodeException {
		Form form = indexTest(() -> {
			Form created = null;
			try (Trx trx = new Trx()) {
				trx.at(1);
				created = createForm();
				trx.success();
			}
			return created;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isFalse();
			assertThat(expected.get("publishAt")).as("publish at").isEqualTo(NullNode.instance);
			assertThat(expected.get("offlineAt")).as("offline at").isEqualTo(NullNode.instance);

			assertOnline(expected);
			assertIndexed(object, expected);
		});

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(2);
				trx.getTransaction().getObject(form, true).publish(3, false);
				trx.success();
			}
			final Form published = Trx.execute(Form::reload, form);
			return published;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isTrue();
			assertThat(expected.get("publishAt").asInt()).as("publish at").isEqualTo(3);
			assertThat(expected.get("offlineAt")).as("offline at").isEqualTo(NullNode.instance);

			assertOnline(expected);
			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(3);
				// Any exception from the context's publish run is wrapped, since the lambda may
				// only throw NodeException.
				try {
					testContext.publish(3);
				} catch (Exception e) {
					throw new NodeException(e);
				}
				trx.success();
			}
			final Form published = Trx.execute(Form::reload, form);
			return published;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isFalse();
			assertThat(expected.get("publishAt")).as("publish at").isEqualTo(NullNode.instance);
			assertThat(expected.get("offlineAt")).as("offline at").isEqualTo(NullNode.instance);

			assertOnline(expected, node.getId(), channel.getId());
			assertIndexed(object, expected);
		}, false);
	}

	// Published at time 2, the form is online in both nodes; takeOffline(4) at time 3 sets planned
	// with offlineAt 4 while it stays online. The publish run at time 4 then clears the plan and
	// leaves it online nowhere.
	@Test
	public void testPlannedOffline() throws NodeException {
		Form form = indexTest(() -> {
			Form created = null;
			try (Trx trx = new Trx()) {
				trx.at(1);
				created = createForm();
				trx.success();
			}
			return created;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isFalse();
			assertThat(expected.get("publishAt")).as("publish at").isEqualTo(NullNode.instance);
			assertThat(expected.get("offlineAt")).as("offline at").isEqualTo(NullNode.instance);

			assertOnline(expected);
			assertIndexed(object, expected);
		});

		// Publish the item
		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(2);
				trx.getTransaction().getObject(form, true).publish();
				trx.success();
			}
			final Form published = Trx.execute(Form::reload, form);
			return published;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isFalse();
			assertThat(expected.get("publishAt")).as("publish at").isEqualTo(NullNode.instance);
			assertThat(expected.get("offlineAt")).as("offline at").isEqualTo(NullNode.instance);

			assertOnline(expected, node.getId(), channel.getId());
			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(3);
				trx.getTransaction().getObject(form, true).takeOffline(4);
				trx.success();
			}
			final Form published = Trx.execute(Form::reload, form);
			return published;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isTrue();
			assertThat(expected.get("publishAt")).as("publish at").isEqualTo(NullNode.instance);
			assertThat(expected.get("offlineAt").asInt()).as("offline at").isEqualTo(4);

			assertOnline(expected, node.getId(), channel.getId());
			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			try (Trx trx = new Trx()) {
				trx.at(4);
				try {
					testContext.publish(4);
				} catch (Exception e) {
					throw new NodeException(e);
				}
				trx.success();
			}
			final Form published = Trx.execute(Form::reload, form);
			return published;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertThat(expected.get("planned").asBoolean()).as("form is planned").isFalse();
			assertThat(expected.get("publishAt")).as("publish at").isEqualTo(NullNode.instance);
			assertThat(expected.get("offlineAt")).as("offline at").isEqualTo(NullNode.instance);

			assertOnline(expected);
			assertIndexed(object, expected);
		}, false);
	}

	// Granting read and viewform on the parent folder adds the group's ID to the indexed document;
	// the follow-up pattern revokes only viewform, after which the group ID is expected to be
	// absent again.
	@Test
	public void testChangePermission() throws NodeException {
		Form testObject = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			JsonNode expected = body(object, node, channel);
			assertNotGroupIds(expected, group.getId());

			assertIndexed(object, expected);
		});

		indexTest(() -> {
			Trx.operate(() -> doSetPermissions(TypePerms.folder, testObject.getParentObject().getId(),
					new SetPermsRequest().setGroupId(group.getId())
						.setPerm(new PermPattern().grant(PermType.read).grant(PermType.viewform).toString())));
			return testObject;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertGroupIds(expected, group.getId());

			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			Trx.operate(() -> doSetPermissions(TypePerms.folder, testObject.getParentObject().getId(),
					new SetPermsRequest().setGroupId(group.getId())
						.setPerm(new PermPattern().revoke(PermType.viewform).toString())));
			return testObject;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertNotGroupIds(expected, group.getId());

			assertIndexed(object, expected);
		}, false);
	}

	// After read and viewform are granted to the group, a subgroup created under it is expected in
	// the indexed group IDs as well, with no further permission call for the subgroup.
	@Test
	public void testCreateSubGroup() throws NodeException {
		Form testObject = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			JsonNode expected = body(object, node, channel);
			assertNotGroupIds(expected, group.getId());

			assertIndexed(object, expected);
		});

		indexTest(() -> {
			Trx.operate(() -> doSetPermissions(TypePerms.folder, testObject.getParentObject().getId(),
					new SetPermsRequest().setGroupId(group.getId())
						.setPerm(new PermPattern().grant(PermType.read).grant(PermType.viewform).toString())));
			return testObject;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertGroupIds(expected, group.getId());

			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			// The new group's mother is the test group, which makes it a subgroup that setup
			// deletes before the next test.
			UserGroup subGroup = Trx.supply(() -> create(UserGroup.class, gr -> {
				gr.setMotherId(group.getId());
				gr.setName("Subgroup");
			}));
			return Pair.of(testObject, subGroup);
		}, p -> {
			Form object = p.getLeft();
			UserGroup subGroup = p.getRight();
			JsonNode expected = body(object, node, channel);
			assertGroupIds(expected, group.getId(), subGroup.getId());

			assertIndexed(object, expected);
		}, false);
	}

	// Permissions are granted with setSubGroups(true), so both group and subgroup are expected;
	// deleting the subgroup must drop only its ID while the parent group's ID stays.
	@Test
	public void testRemoveGroup() throws NodeException {
		Form testObject = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			JsonNode expected = body(object, node, channel);
			assertNotGroupIds(expected, group.getId());

			assertIndexed(object, expected);
		});

		Pair<?, UserGroup> testPair = indexTest(() -> {
			UserGroup subGroup = Trx.supply(() -> create(UserGroup.class, gr -> {
				gr.setMotherId(group.getId());
				gr.setName("Subgroup");
			}));

			// grant read and viewform permission, including subgroups
			Trx.operate(() -> doSetPermissions(TypePerms.folder, testObject.getParentObject().getId(),
					new SetPermsRequest().setGroupId(group.getId()).setSubGroups(true)
						.setPerm(new PermPattern().grant(PermType.read).grant(PermType.viewform).toString())));
			return Pair.of(testObject, subGroup);
		}, p -> {
			Form object = p.getLeft();
			UserGroup subGroup = p.getRight();
			JsonNode expected = body(object, node, channel);
			assertGroupIds(expected, group.getId(), subGroup.getId());

			assertIndexed(object, expected);
		}, false);

		indexTest(() -> {
			Trx.consume(AbstractContentObject::delete, testPair.getRight());
			return testObject;
		}, object -> {
			JsonNode expected = body(object, node, channel);
			assertGroupIds(expected, group.getId());
			assertNotGroupIds(expected, testPair.getRight().getId());

			assertIndexed(object, expected);
		}, false);
	}

	// A channel created after the form is indexed must be added to the form's document as a third
	// node.
	@Test
	public void testAddChannel() throws NodeException {
		Form testObject = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			assertIndexed(object, body(object, node, channel));
		});

		indexTest(() -> {
			Node testChannel = Trx.supply(() -> createChannel(node, "Testchannel", "testchannel", "/"));
			return Pair.of(testObject, testChannel);
		}, p -> {
			Form object = p.getLeft();
			Node testChannel = p.getRight();
			assertIndexed(object, body(object, node, channel, testChannel));
		}, false);
	}

	// The extra channel exists before the form is created, so the first expected document lists
	// three nodes; deleting the channel permanently must reduce it to node and channel.
	@Test
	public void testRemoveChannel() throws NodeException {
		Node testChannel = Trx.supply(() -> createChannel(node, "Testchannel", "testchannel", "/"));

		Form testObject = indexTest(() -> Trx.supply(() -> createForm()), object -> {
			assertIndexed(object, body(object, node, channel, testChannel));
		});

		indexTest(() -> {
			Trx.consume(c -> c.delete(true), testChannel);
			return testObject;
		}, object -> {
			assertIndexed(object, body(object, node, channel));
		}, false);
	}
}
