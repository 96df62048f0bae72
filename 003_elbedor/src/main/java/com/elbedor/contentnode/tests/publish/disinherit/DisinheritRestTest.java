/*
 * Checks, for each tested object type, what the disinherit info call reports and which permissions
 * each inheritance-changing call needs. A node with two channels, a template and a
 * group-restricted user are built once per class. Each run then gets a fresh folder under the node
 * root holding one object of the parameterized type, plus a subfolder when the type is folder and
 * recursive is set. Most tests first put the object or its folder into some inheritance state, and
 * every test hands the call, with the permission triples it is expected to need, to
 * assertRequiredPermissions. Folder objects are checked against their own id, other types against
 * the containing folder's id, and tearDown deletes the folder after each run.
 */
package com.elbedor.contentnode.tests.publish.disinherit;

import static com.elbedor.contentnode.factory.Trx.consume;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createSystemUser;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createUserGroup;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.rest.model.response.DisinheritResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;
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
 * Test cases for the rest call to get information for the disinherit page and for
 * including and excluding objects
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
@RunWith(value = Parameterized.class)
public class DisinheritRestTest {
	// Supplies the database context whose open transaction setupOnce commits before building the
	// shared fixtures.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Static fixtures below are created once in setupOnce and shared by every parameter
	// combination and every test method, so tests must not change them.
	private static Node node;
	private static Node channel;
	// Channel id kept as a plain int so assertions can compare response ids against it without
	// opening a transaction.
	private static int channelId;
	private static Template template;
	// Node root folder id, used as the id of the first triple in every call that changes
	// inheritance.
	private static int nodeRootFolderId;
	private static UserGroup group;
	private static SystemUser user;

	// Folder is the only type tested both recursively and not, so it yields two runs and every
	// other type yields one with recursive false; for example, three types including folder give
	// four runs.
	@Parameters(name = "{index}: test {0}, recursive {1}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		for (TestedType type : TestedType.values()) {
			if (type == TestedType.folder) {
				for (Boolean recursive : Arrays.asList(true, false)) {
					data.add(new Object[] { type, recursive });
				}
			} else {
				data.add(new Object[] { type, false });
			}
		}

		return data;
	}

	/**
	 * Test type
	 */
	@Parameter(0)
	public TestedType testedType;

	/**
	 * Flag for recursive execution
	 */
	@Parameter(1)
	public boolean recursive;

	// Container created fresh for each run; it holds testObject, and tearDown deletes it after the
	// test.
	private Folder folder;

	// Id of the containing folder, used in the permission triples for non-folder types.
	private Integer folderId;

	// Object of the parameterized type created inside folder; all calls under test act on it.
	private LocalizableNodeObject<?> testObject;

	private int testObjectId;

	// Id of the subfolder in recursive folder runs, and 0 in all other runs.
	private int subFolderId;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commits the transaction held by the test context before the fixtures are built through
		// supply calls.
		testContext.getContext().getTransaction().commit();

		node = supply(() -> ContentNodeTestDataUtils.createNode());
		channel = supply(() -> createChannel(node, "Channel", "channel", "/"));
		channelId = supply(() -> channel.getId());
		// A second channel whose id is not kept; the info tests expect only channelId among the
		// inheritable channels, so this channel must never show up in a response.
		supply(() -> createChannel(node, "Foreign Channel", "foreign.channel", "/"));
		template = supply(() -> createTemplate(node.getFolder(), "Template"));
		nodeRootFolderId = supply(() -> node.getFolder().getId());

		group = supply(() -> createUserGroup("Testgroup", 2));
		user = supply(
				() -> createSystemUser("Tester", "Tester", null, "tester", "tester", Arrays.asList(group)));

		// Restricts the group to the node and the first channel only; computeIfAbsent adds an
		// empty set when the group has no restriction entry yet, and the foreign channel is left
		// out.
		user = update(user, u -> {
			Set<Integer> groupRestrictions = u.getGroupNodeRestrictions().computeIfAbsent(group.getId(),
					key -> new HashSet<>());
			groupRestrictions.add(node.getId());
			groupRestrictions.add(channel.getId());
		});
	}

	@Before
	public void setup() throws NodeException {
		// Each run creates its own folder under the node root so that exclusions and disinherits
		// made by one test do not leak into the next.
		folder = create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Test Root Folder");
		});
		folderId = supply(() -> folder.getId());

		// Creation is delegated to the tested type, so the same test body covers each type.
		testObject = supply(() -> testedType.create(folder, template));
		// Reads the id inside a transaction so later triples can use a plain int.
		testObjectId = Trx.execute(NodeObject::getId, testObject);

		// The instanceof check also guards the cast; data() only pairs recursive true with the
		// folder type.
		if (recursive && testObject instanceof Folder) {
			// The subfolder makes the recursive runs expect permissions on a second folder as
			// well.
			LocalizableNodeObject<?> subFolder = supply(() -> TestedType.folder.create((Folder) testObject, template));
			subFolderId = Trx.execute(NodeObject::getId, subFolder);
		} else {
			subFolderId = 0;
		}
	}

	@After
	public void tearDown() throws NodeException {
		// Deletes the per-run folder so that the next run starts from a fresh container.
		consume(NodeObject::delete, folder);
		folder = null;
		folderId = 0;
	}

	// With no changes made, the object is neither excluded nor disinherited and can be inherited
	// by the one visible channel.
	@Test
	public void getInfoInherited() throws NodeException {
		// required permissions are given as triples of object type, object id and permission bit
		DisinheritResponse response = null;
		// Folder objects need only bit 0 on themselves; other types need bits 0 and 11 on their
		// containing folder. The same split appears in every info test.
		if (testObject instanceof Folder) {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, testObjectId, 0));
		} else {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}

		assertThat(response.isExclude()).as("Excluded").isFalse();
		assertThat(response.isDisinheritDefault()).as("Disinherit default").isFalse();
		assertThat(response.getDisinherit()).as("Disinherited").isEmpty();
		assertThat(response.getInheritable()).as("Inheritable").containsOnly(channelId);
	}

	@Test
	public void getInfoExcluded() throws NodeException {
		// Excludes the object first, so the response must report exclude as true while the channel
		// stays listed as inheritable.
		consume(f -> testedType.exclude((LocalizableNodeObject) f), testObject);

		DisinheritResponse response = null;
		if (testObject instanceof Folder) {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, testObjectId, 0));
		} else {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}

		assertThat(response.isExclude()).as("Excluded").isTrue();
		assertThat(response.isDisinheritDefault()).as("Disinherit default").isFalse();
		assertThat(response.getDisinherit()).as("Disinherited").isEmpty();
		assertThat(response.getInheritable()).as("Inheritable").containsOnly(channelId);
	}

	@Test
	public void getInfoDisinheritedDefault() throws NodeException {
		// Sets default disinheritance only, so the flag turns true while the explicit disinherit
		// list stays empty.
		consume(f -> testedType.disinheritDefault((LocalizableNodeObject) f), testObject);

		DisinheritResponse response = null;
		if (testObject instanceof Folder) {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, testObjectId, 0));
		} else {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}

		assertThat(response.isExclude()).as("Excluded").isFalse();
		assertThat(response.isDisinheritDefault()).as("Disinherit default").isTrue();
		assertThat(response.getDisinherit()).as("Disinherited").isEmpty();
		assertThat(response.getInheritable()).as("Inheritable").containsOnly(channelId);
	}

	@Test
	public void getInfoDisinherited() throws NodeException {
		// Disinherits the object from the channel; the channel then appears in the disinherit list
		// and still in the inheritable list.
		consume(f -> testedType.disinherit((LocalizableNodeObject) f, channel), testObject);

		DisinheritResponse response = null;
		if (testObject instanceof Folder) {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, testObjectId, 0));
		} else {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}

		assertThat(response.isExclude()).as("Excluded").isFalse();
		assertThat(response.isDisinheritDefault()).as("Disinherit default").isFalse();
		assertThat(response.getDisinherit()).as("Disinherited").containsOnly(channelId);
		assertThat(response.getInheritable()).as("Inheritable").containsOnly(channelId);
	}

	@Test
	public void getInfoInDisinheritedFolder() throws NodeException {
		// Disinherits the containing folder rather than the object, so the object reports the
		// channel as disinherited and has no inheritable channel left.
		consume(f -> TestedType.folder.disinherit((LocalizableNodeObject) f, channel), folder);

		DisinheritResponse response = null;
		if (testObject instanceof Folder) {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, testObjectId, 0));
		} else {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}

		assertThat(response.isExclude()).as("Excluded").isFalse();
		assertThat(response.isDisinheritDefault()).as("Disinherit default").isFalse();
		assertThat(response.getDisinherit()).as("Disinherited").containsOnly(channelId);
		assertThat(response.getInheritable()).as("Inheritable").isEmpty();
	}

	@Test
	public void getInfoInExcludedFolder() throws NodeException {
		// Excludes the containing folder; the object is then reported as excluded and no channel
		// can inherit it, although its own disinherit list stays empty.
		consume(f -> TestedType.folder.exclude((LocalizableNodeObject) f), folder);

		DisinheritResponse response = null;
		if (testObject instanceof Folder) {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, testObjectId, 0));
		} else {
			response = ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.getInheritance(testObject), Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}

		assertThat(response.isExclude()).as("Excluded").isTrue();
		assertThat(response.isDisinheritDefault()).as("Disinherit default").isFalse();
		assertThat(response.getDisinherit()).as("Disinherited").isEmpty();
		assertThat(response.getInheritable()).as("Inheritable").isEmpty();
	}

	// Every modifying call needs bit 29 on the node root folder. Folders also need bits 0 and 10
	// on themselves and, when recursive, the same two bits on the subfolder. Other types need bits
	// 0, 11 and 14 on their folder.
	@Test
	public void exclude() throws NodeException {
		if (testObject instanceof Folder) {
			if (recursive) {
				ContentNodeTestUtils.assertRequiredPermissions(group, user, () -> testedType.exclude(testObject),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10),
						Triple.of(10002, subFolderId, 0),
						Triple.of(10002, subFolderId, 10));
			} else {
				ContentNodeTestUtils.assertRequiredPermissions(group, user, () -> testedType.exclude(testObject),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10));
			}
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user, () -> testedType.exclude(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11),
					Triple.of(10002, folderId, 14));
		}
	}

	@Test
	public void include() throws NodeException {
		// Excludes the object first so that include has an exclusion to undo.
		consume(f -> testedType.exclude((LocalizableNodeObject) f), testObject);

		// Include asks for fewer bits than exclude: bit 10 for folders and bit 14 for other types
		// are not in these lists.
		if (testObject instanceof Folder) {
			ContentNodeTestUtils.assertRequiredPermissions(group, user, () -> testedType.include(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, testObjectId, 0));
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user, () -> testedType.include(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}
	}

	// Uses the same triples as include.
	@Test
	public void disinheritByDefault() throws NodeException {
		if (testObject instanceof Folder) {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.disinheritDefault(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, testObjectId, 0));
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.disinheritDefault(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}
	}

	@Test
	public void reinheritByDefault() throws NodeException {
		// Sets default disinheritance first so that reinheriting has something to undo.
		consume(f -> testedType.disinheritDefault((LocalizableNodeObject) f), testObject);

		if (testObject instanceof Folder) {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.reinheritDefault(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, testObjectId, 0));
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.reinheritDefault(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}
	}

	// Uses the same triples as exclude, including the subfolder pair in recursive runs.
	@Test
	public void disinherit() throws NodeException {
		if (testObject instanceof Folder) {
			if (recursive) {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.disinherit(testObject, channel),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10),
						Triple.of(10002, subFolderId, 0),
						Triple.of(10002, subFolderId, 10));
			} else {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.disinherit(testObject, channel),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10));
			}
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.disinherit(testObject, channel),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11),
					Triple.of(10002, folderId, 14));
		}
	}

	@Test
	public void reinherit() throws NodeException {
		// Disinherits the object from the channel first so that reinherit has a state to reverse.
		consume(f -> testedType.disinherit((LocalizableNodeObject) f, channel), testObject);

		if (testObject instanceof Folder) {
			if (recursive) {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.reinherit(testObject, channel),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10),
						Triple.of(10002, subFolderId, 0),
						Triple.of(10002, subFolderId, 10));
			} else {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.reinherit(testObject, channel),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10));
			}
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.reinherit(testObject, channel),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11),
					Triple.of(10002, folderId, 14));
		}
	}

	@Test
	public void tryReinheritInDisinheritedFolder() throws NodeException {
		// Disinherits the containing folder, then tries to reinherit the object from the same
		// channel; the helper gets ResponseCode.INVALIDDATA along with the same triples as
		// reinherit.
		consume(f -> TestedType.folder.disinherit((LocalizableNodeObject) f, channel), folder);

		if (testObject instanceof Folder) {
			if (recursive) {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.reinherit(testObject, channel), ResponseCode.INVALIDDATA,
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10),
						Triple.of(10002, subFolderId, 0),
						Triple.of(10002, subFolderId, 10));
			} else {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.reinherit(testObject, channel), ResponseCode.INVALIDDATA,
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10));
			}
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.reinherit(testObject, channel), ResponseCode.INVALIDDATA,
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11),
					Triple.of(10002, folderId, 14));
		}
	}

	@Test
	public void reinheritInExcludedFolder() throws NodeException {
		// An excluded folder, unlike a disinherited one, is passed to the helper with no response
		// code, using the same triples as reinherit.
		consume(f -> TestedType.folder.exclude((LocalizableNodeObject) f), folder);

		if (testObject instanceof Folder) {
			if (recursive) {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.reinherit(testObject, channel),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10),
						Triple.of(10002, subFolderId, 0),
						Triple.of(10002, subFolderId, 10));
			} else {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.reinherit(testObject, channel),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10));
			}
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.reinherit(testObject, channel),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11),
					Triple.of(10002, folderId, 14));
		}
	}

	@Test
	public void excludeInDisinheritedFolder() throws NodeException {
		// Excluding inside a disinherited folder is passed with no response code and uses the same
		// triples as exclude.
		consume(f -> TestedType.folder.disinherit((LocalizableNodeObject) f, channel), folder);

		if (testObject instanceof Folder) {
			if (recursive) {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.exclude(testObject),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10),
						Triple.of(10002, subFolderId, 0),
						Triple.of(10002, subFolderId, 10));
			} else {
				ContentNodeTestUtils.assertRequiredPermissions(group, user,
						() -> testedType.exclude(testObject),
						Triple.of(10001, nodeRootFolderId, 29),
						Triple.of(10002, testObjectId, 0),
						Triple.of(10002, testObjectId, 10));
			}
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user, () -> testedType.exclude(testObject),
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11),
					Triple.of(10002, folderId, 14));
		}
	}

	@Test
	public void tryIncludeInExcludedFolder() throws NodeException {
		// Excludes the containing folder, then tries to include the object; the helper gets
		// ResponseCode.INVALIDDATA with the same triples as include.
		consume(f -> TestedType.folder.exclude((LocalizableNodeObject) f), folder);

		if (testObject instanceof Folder) {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.include(testObject), ResponseCode.INVALIDDATA,
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, testObjectId, 0));
		} else {
			ContentNodeTestUtils.assertRequiredPermissions(group, user,
					() -> testedType.include(testObject), ResponseCode.INVALIDDATA,
					Triple.of(10001, nodeRootFolderId, 29),
					Triple.of(10002, folderId, 0),
					Triple.of(10002, folderId, 11));
		}
	}
}
