/*
 * Checks who may read and change group permissions through GroupResourceImpl, with
 * multichannelling on. setupData runs once and builds a group tree: group 2, a test group below
 * it, a subgroup and sub-subgroup below that, and a side group below group 2. It also builds a
 * test user in the test group, and a node with a channel holding inherited, localized and local
 * folders. Before each case, setupPermissions writes the chosen view and edit bits for the test
 * group, deletes permission rows of other groups and initializes PermissionStore. Each test then
 * calls the resource as the test user on the group picked by the tested parameter and expects
 * either an InsufficientPrivilegesException or the listed types, bits and editable flags.
 */
package com.elbedor.contentnode.tests.rest.group;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCodeOk;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.exception.RestMappedException;
import com.elbedor.contentnode.factory.FeatureClosure;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermissionPair;
import com.elbedor.contentnode.perm.PermissionStore;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.exceptions.InsufficientPrivilegesException;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.perm.RoleItem;
import com.elbedor.contentnode.rest.model.perm.TypePermissionItem;
import com.elbedor.contentnode.rest.model.perm.TypePermissions;
import com.elbedor.contentnode.rest.model.request.TypePermissionRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.TypePermissionList;
import com.elbedor.contentnode.rest.model.response.TypePermissionResponse;
import com.elbedor.contentnode.rest.resource.impl.GroupResourceImpl;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ExceptionChecker;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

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
 * Test cases for the permissions of the {@link GroupResourceImpl}
 */
@RunWith(Parameterized.class)
@GCNFeature(set = {Feature.MULTICHANNELLING})
public class GroupPermissionsTest {
	// Where the tested group sits relative to the test user's own group; getTestedGroup maps each
	// constant to a group built in setupData. own is true only for ownGroup and sub only for
	// subgroup, so superGroup and sideGroup have equal flags and differ only in which group they
	// map to.
	public enum TestedGroup {
		superGroup(false, false),
		ownGroup(true, false),
		subgroup(false, true),
		sideGroup(false, false);

		private boolean own;
		private boolean sub;

		TestedGroup(boolean own, boolean sub) {
			this.own = own;
			this.sub = sub;
		}

		public boolean isSub() {
			return sub;
		}

		public boolean isOwn() {
			return own;
		}

		/**
		 * True for ownGroup and subgroup, the only groups the tests expect the user to read;
		 * changing a group is expected only where isSub holds.
		 */
		public boolean isOwnOrSub() {
			return own || sub;
		}
	}

	// Class-level database context shared by every parameter run, so the objects from setupData
	// live through all cases.
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	// Group 2 is loaded, not created; it is the parent of testGroup and sideGroup and is what
	// superGroup maps to.
	private static UserGroup nodeGroup;
	// The only group of testUser; setupPermissions rewrites its bits before each case.
	private static UserGroup testGroup;
	private static UserGroup subGroup;
	// Child of subGroup, used by testSetSubgroups to see whether bits set on subGroup reach its
	// descendants.
	private static UserGroup subSubGroup;
	private static UserGroup sideGroup;
	// User that every resource call runs as.
	private static SystemUser testUser;

	// local environment
	private static Node node;
	// Channel of node; localizedChannelFolder, localFolder and localSubFolder are listed only
	// under it.
	private static Node channel;
	// Created in the master node, and expected in both the master and the channel listings.
	private static Folder inheritedFolder;
	private static Folder inheritedSubFolder;
	// Master version of a folder whose localized copy in channel is renamed, so the two can be
	// told apart in listings.
	private static Folder localizedMasterFolder;
	private static Folder localizedChannelFolder;
	// Created in channel only, with localSubFolder beneath localFolder.
	private static Folder localFolder;
	private static Folder localSubFolder;

	// Holds an expected exception type and message; tests set it before the call that should fail,
	// and once that call throws, the assertions after it do not run.
	@Rule
	public ExceptionChecker exceptionRule = new ExceptionChecker();

	/**
	 * Create data for the tests
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupData() throws NodeException {
		// Each setup step runs in its own transaction, and the returned objects are kept in static
		// fields for every case.
		nodeGroup = Trx.supply(t -> t.getObject(UserGroup.class, 2));
		testGroup = Trx.supply(() ->
				ContentNodeTestDataUtils.create(UserGroup.class, group -> {
					group.setName("Testgroup");
					// Mother ID 2 puts testGroup directly under nodeGroup, giving the chain
					// nodeGroup, testGroup, subGroup, subSubGroup.
					group.setMotherId(2);
				}));
		subGroup = Trx.supply(() -> Creator.createUsergroup("Subgroup", "", testGroup));
		subSubGroup = Trx.supply(() -> Creator.createUsergroup("Subsubgroup", "", subGroup));
		// Sibling of testGroup, neither above nor below it; every test expects the user to be
		// refused on it.
		sideGroup = Trx.supply(() -> Creator.createUsergroup("Sidegroup", "", nodeGroup));

		// create test user as member of the testgroup
		testUser = Trx.supply(() -> ContentNodeTestDataUtils.createSystemUser("Test", "Test", null, "tester", "tester", Arrays.asList(testGroup)));

		// delete all nodes
		Trx.operate(t -> {
			// Deletes every existing node so that testNodes finds exactly the node and channel
			// created below.
			for (Node n : t.getObjects(Node.class, DBUtils.select("SELECT id FROM node", DBUtils.IDS))) {
				n.delete(true);
			}
		});

		// setup test environment
		node = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createNode());
		// Like all following objects, created within a transaction for testUser.
		channel = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));

		// create inherited folder
		inheritedFolder = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Inherited"));
		inheritedSubFolder = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createFolder(inheritedFolder, "Inherited Subfolder"));
		localizedMasterFolder = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Localized (Master)"));
		// Localizes the master folder into channel and renames the localized copy in the same
		// step.
		localizedChannelFolder = Trx.supply(testUser, () -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.localize(localizedMasterFolder, channel),
				folder -> folder.setName("Localized (Channel)")));

		// create local folders
		localFolder = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Local", channel));
		// The trailing channel argument makes these folders local to the channel; testNodeFolders
		// expects neither in the master node's listing.
		localSubFolder = Trx.supply(testUser, () -> ContentNodeTestDataUtils.createFolder(localFolder, "Local Subfolder", channel));
	}

	// The name pattern puts all four parameter values into each case name.
	@Parameters(name = "{index}: test {0}, adminview {1}, groupsview {2}, groupsperm {3}")
	public static Collection<Object[]> data() {
		// Builds 4 groups × 2 adminView values × 3 (groupsView, groupsPerm) pairs = 24 cases.
		Collection<Object[]> data = new ArrayList<>();
		for (TestedGroup tested : TestedGroup.values()) {
			for (boolean adminView : Arrays.asList(true, false)) {
				for (boolean groupsView : Arrays.asList(true, false)) {
					for (boolean groupsPerm : Arrays.asList(true, false)) {
						// Edit without view is skipped, leaving the pairs (true, true), (true,
						// false) and (false, false).
						if (!groupsView && groupsPerm) {
							continue;
						}
                        data.add(new Object[] { tested, adminView, groupsView, groupsPerm });
					}
				}
			}
		}

		return data;
	}

	/**
	 * Tested group
	 */
	@Parameter(0)
	public TestedGroup tested;

	/**
	 * View permission for the admin window
	 */
	@Parameter(1)
	public boolean adminView;

	/**
	 * View permission for the groups dialog
	 */
	@Parameter(2)
	public boolean groupsView;

	/**
	 * Edit permission for the groups dialog
	 */
	@Parameter(3)
	public boolean groupsPerm;

	/**
	 * Tested group object
	 */
	protected UserGroup testedGroup;

	// Order matters: both bit writes for testGroup come first, then the DELETE removes rows of
	// every group other than 1, 2 and testGroup, including bits an earlier case wrote to subGroup
	// or subSubGroup, and PermissionStore is initialized only after all of these writes.
	@Before
	public void setupPermissions() throws NodeException {
		// Starts from empty bits; adminView merges in bit 0.
		PermHandler.Permission adminPerm = new PermHandler.Permission(PermHandler.EMPTY_PERM);
		if (adminView) {
			adminPerm.mergeBits(new PermHandler.Permission(new int[] { 0 }).toString());
		}

		// Stores the admin bits for testGroup under the first argument 1; the call below stores
		// the group-dialog bits under 4.
		Trx.operate(() -> PermHandler.setPermissions(1, Arrays.asList(testGroup), adminPerm.toString()));

		PermHandler.Permission groupPerm = new PermHandler.Permission(PermHandler.EMPTY_PERM);
		if (groupsView) {
			groupPerm.mergeBits(new PermHandler.Permission(new int[] { 0 }).toString());
		}
		if (groupsPerm) {
			// groupsPerm adds bit 13 on top of bit 0, since data() never yields groupsPerm without
			// groupsView.
			groupPerm.mergeBits(new PermHandler.Permission(new int[] { 13 }).toString());
		}
		Trx.operate(() -> PermHandler.setPermissions(4, Arrays.asList(testGroup), groupPerm.toString()));

		// cleanup permissions
		Trx.operate(() -> DBUtils.update("DELETE FROM perm WHERE usergroup_id NOT IN (?, ?, ?)", 1, 2, testGroup.getId()));

		Trx.operate(() -> PermissionStore.initialize(true));

		// Resolved after the permissions are in place; every test addresses this group.
		testedGroup = getTestedGroup();
	}

	/**
	 * Test the permissions to read all type perms
	 *
	 * @throws NodeException
	 */
	@Test
	public void testReadRoot() throws NodeException {
		// Reading fails unless the group is the user's own or its subgroup and both view flags are
		// set; for example, subgroup with adminView false fails even with groupsView true.
		if (!tested.isOwnOrSub() || !groupsView || !adminView) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// Null type, ID and channel ask for the top-level list of types.
		TypePermissionList response = Trx.supply(testUser,
				() -> new GroupResourceImpl().getPerms(Integer.toString(testedGroup.getId()), null, null, null));
		assertResponseCodeOk(response);

		// Compares only the type field, in order, so the list must be exactly these five types.
		assertThat(response.getItems()).as("Types list").usingElementComparatorOnFields("type").containsExactly(
				new TypePermissions().setType("setting"),
				new TypePermissions().setType("inbox"),
				new TypePermissions().setType("pubqueue"),
				new TypePermissions().setType("admin"),
				new TypePermissions().setType("content")
		);

		// test again with activiti integration active
		response = Trx.supply(testUser, () -> {
			// The feature is on only inside the try block; closing the FeatureClosure ends it, so
			// the other tests run without it.
			try (FeatureClosure fc = new FeatureClosure(Feature.ACTIVITI_INTEGRATION, true)) {
				return new GroupResourceImpl().getPerms(Integer.toString(testedGroup.getId()), null, null, null);
			}
		});
		assertResponseCodeOk(response);

		assertThat(response.getItems()).as("Types list").usingElementComparatorOnFields("type").containsExactly(
				new TypePermissions().setType("setting"),
				new TypePermissions().setType("inbox"),
				new TypePermissions().setType("todotool"),
				new TypePermissions().setType("pubqueue"),
				new TypePermissions().setType("admin"),
				new TypePermissions().setType("content")
		);
	}

	/**
	 * Test reading permissions for the inbox type
	 * @throws NodeException
	 */
	@Test
	public void testReadTypePerm() throws NodeException {
		if (!tested.isOwnOrSub() || !groupsView || !adminView) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		TypePermissionResponse response = Trx.supply(testUser,
				() -> new GroupResourceImpl().getTypePerms(Integer.toString(testedGroup.getId()), "inbox"));
		assertResponseCodeOk(response);

		// editable needs both the subgroup and the edit bit; value is true for ownGroup and false
		// for subgroup, whose permission rows setupPermissions deleted.
		boolean editable = tested.isSub() && groupsPerm;
		boolean value = !tested.isSub();
		// The inbox type offers exactly read, setperm and instantmessages, in that order, all with
		// the same value and editable flag.
		assertThat(response.getPerms()).as("Type perms").usingElementComparatorOnFields("type", "value", "editable").containsExactly(
				new TypePermissionItem().setType(PermType.read).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.setperm).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.instantmessages).setValue(value).setEditable(editable));
	}

	/**
	 * Test reading permissions for typePerms with id (should throw error)
	 * @throws NodeException
	 */
	@Test
	public void testReadTypePermWithId() throws NodeException {
		// A user allowed to read the group gets past the group check and then fails because admin
		// takes no object ID; anyone else fails first on the group check, so the group check must
		// run before the type check.
		if (tested.isOwnOrSub() && groupsView && adminView) {
			exceptionRule.expect(RestMappedException.class,
					"Berechtigungen für Typ 'admin (1)' können nicht auf Objekte vergeben werden.");
		} else {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		Trx.supply(testUser,
				() -> new GroupResourceImpl().getInstancePerms(Integer.toString(testedGroup.getId()), "admin", 1));
	}

	/**
	 * Test modifying permissions for the pubqueue type
	 * @throws NodeException
	 */
	@Test
	public void testSetTypePerm() throws NodeException {
		// Changing bits needs all four: subgroup, both view flags and edit; ownGroup with every
		// flag still fails.
		if (!tested.isSub() || !groupsView || !adminView || !groupsPerm) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// Sets read and setperm for pubqueue on the tested group.
		GenericResponse response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setTypePerms(Integer.toString(testedGroup.getId()), "pubqueue", 0L,
								new TypePermissionRequest()
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.read).setValue(true),
												new TypePermissionItem().setType(PermType.setperm).setValue(true)))));
		assertResponseCodeOk(response);

		// check the pubqueue perm bits for the tested group (should be set)
		Trx.operate(t -> {
			// Reads the stored type bits back through the group permission handler, with a null ID
			// for a type-level entry.
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId()).getPermissions(TypePerms.pubqueue.type(), null, -1, -1);
			// Read and setperm show up as the first two characters of the 32-character bit string.
			assertThat(pair.getGroupPermissions().toString())
					.as("Permission bits")
					.isEqualTo("11000000000000000000000000000000");
		});

		// remove the setperm bit
		response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setTypePerms(Integer.toString(testedGroup.getId()), "pubqueue", 0L,
								new TypePermissionRequest()
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.setperm).setValue(false)))));
		// The second request names only setperm, so read keeps its earlier value and the string
		// becomes 1 followed by zeros.
		assertResponseCodeOk(response);
		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId()).getPermissions(TypePerms.pubqueue.type(), null, -1, -1);
			assertThat(pair.getGroupPermissions().toString())
					.as("Permission bits")
					.isEqualTo("10000000000000000000000000000000");
		});
	}

	/**
	 * Test reading permissions for the node type
	 * @throws NodeException
	 */
	@Test
	public void testReadInstancePerm() throws NodeException {
		if (!tested.isOwnOrSub() || !groupsView || !adminView) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// For type node, the instance ID is the ID of the node's root folder.
		TypePermissionResponse response = Trx.supply(testUser, () -> new GroupResourceImpl().getInstancePerms(Integer.toString(testedGroup.getId()), TypePerms.node.name(), node.getFolder().getId()));
		assertResponseCodeOk(response);

		// check result
		boolean editable = tested.isSub() && groupsPerm;
		boolean value = !tested.isSub();
		// The node type lists eighteen permission kinds in this order, all sharing value and
		// editable.
		assertThat(response.getPerms()).as("Type perms").usingElementComparatorOnFields("type", "value", "editable").containsExactly(
				new TypePermissionItem().setType(PermType.read).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.setperm).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.create).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updatefolder).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.deletefolder).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.readitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.createitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updateitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.deleteitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.importitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.publishpages).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.readtemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.createtemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updatetemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.deletetemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.linktemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updateconstructs).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updateinheritance).setValue(value).setEditable(editable));
		// A single role, ID 1 labelled English, with the same editable flag as the permissions.
		assertThat(response.getRoles()).as("Type roles").usingElementComparatorOnFields("id", "label", "editable").containsExactly(
				new RoleItem().setId(1).setLabel("English").setEditable(editable));

		// check again with channel sync active
		response = Trx.supply(testUser, () -> {
			try (FeatureClosure fc = new FeatureClosure(Feature.CHANNELSYNC, true)) {
				return new GroupResourceImpl().getInstancePerms(Integer.toString(testedGroup.getId()), TypePerms.node.name(), node.getFolder().getId());
			}
		});
		// With channel sync on, channelsync appears between updateconstructs and
		// updateinheritance, and nothing else changes.
		assertResponseCodeOk(response);

		// check result (channelsync permission should be there)
		assertThat(response.getPerms()).as("Type perms").usingElementComparatorOnFields("type", "value", "editable").containsExactly(
				new TypePermissionItem().setType(PermType.read).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.setperm).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.create).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updatefolder).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.deletefolder).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.readitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.createitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updateitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.deleteitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.importitems).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.publishpages).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.readtemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.createtemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updatetemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.deletetemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.linktemplates).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updateconstructs).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.channelsync).setValue(value).setEditable(editable),
				new TypePermissionItem().setType(PermType.updateinheritance).setValue(value).setEditable(editable));
		// Roles are the same as without channel sync.
		assertThat(response.getRoles()).as("Type roles").usingElementComparatorOnFields("id", "label", "editable").containsExactly(
				new RoleItem().setId(1).setLabel("English").setEditable(editable));
	}

	/**
	 * Test reading instance permissions for a non-instance type (should throw error)
	 * @throws NodeException
	 */
	@Test
	public void testReadInstancePermWithoutId() throws NodeException {
		// Mirror of testReadTypePermWithId: folder permissions need an object, so for allowed
		// readers getTypePerms without an ID fails with a mapping error.
		if (tested.isOwnOrSub() && groupsView && adminView) {
			exceptionRule.expect(RestMappedException.class,
					"Berechtigungen für Typ 'folder (10002)' können nur auf Objekte vergeben werden.");
		} else {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		Trx.supply(testUser,
				() -> new GroupResourceImpl().getTypePerms(Integer.toString(testedGroup.getId()), TypePerms.folder.name()));
	}

	/**
	 * Test modifying instance perms
	 * @throws NodeException
	 */
	@Test
	public void testSetInstancePerm() throws NodeException {
		// Same rule as testSetTypePerm: only the subgroup with all three flags may be changed.
		if (!tested.isSub() || !groupsView || !adminView || !groupsPerm) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// Sets read and setperm on inheritedFolder as a folder instance.
		GenericResponse response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setInstancePerms(Integer.toString(testedGroup.getId()), TypePerms.folder.name(), inheritedFolder.getId(), 0L,
								new TypePermissionRequest()
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.read).setValue(true),
												new TypePermissionItem().setType(PermType.setperm).setValue(true)))));
		assertResponseCodeOk(response);

		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.folder.type(), inheritedFolder.getId(), -1, -1);
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits")
			.isEqualTo("11000000000000000000000000000000");
		});

		// remove the setperm bit, add the readitems bit
		response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setInstancePerms(Integer.toString(testedGroup.getId()), TypePerms.folder.name(), inheritedFolder.getId(), 0L,
								new TypePermissionRequest()
										.setPerms(Arrays.asList(
												new TypePermissionItem().setType(PermType.setperm).setValue(false),
												new TypePermissionItem().setType(PermType.readitems).setValue(true)))));
		// Read stays at index 0, setperm at index 1 is cleared and readitems is set at index 11.
		assertResponseCodeOk(response);
		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.folder.type(), inheritedFolder.getId(), -1, -1);
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits")
			.isEqualTo("10000000000100000000000000000000");
		});
	}

	/**
	 * Test setting inherited instance perms
	 * @throws NodeException
	 */
	@Test
	public void testSetSubobjects() throws NodeException {
		if (!tested.isSub() || !groupsView || !adminView || !groupsPerm) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// With subObjects false the change is meant for the node root folder alone.
		GenericResponse response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setInstancePerms(Integer.toString(testedGroup.getId()), TypePerms.node.name(), node.getFolder().getId(), 0L,
								new TypePermissionRequest()
										.setSubObjects(false)
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.read).setValue(true),
												new TypePermissionItem().setType(PermType.updateconstructs).setValue(true)))));
		assertResponseCodeOk(response);

		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.node.type(), node.getFolder().getId(), -1, -1);
			// Read at index 0 and updateconstructs at index 20.
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits for node")
					.isEqualTo("10000000000000000000100000000000");

			pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.folder.type(), inheritedFolder.getId(), -1, -1);
			// The folder below the root keeps no bits, since nothing was passed down.
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits for folder")
					.isEqualTo("00000000000000000000000000000000");
		});

		// also set perms for the folder
		response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setInstancePerms(Integer.toString(testedGroup.getId()), TypePerms.node.name(), node.getFolder().getId(), 0L,
								new TypePermissionRequest()
										.setSubObjects(true)
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.read).setValue(true),
												new TypePermissionItem().setType(PermType.updateconstructs).setValue(true)))));
		// Same request, now with subObjects true.
		assertResponseCodeOk(response);

		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.node.type(), node.getFolder().getId(), -1, -1);
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits for node")
					.isEqualTo("10000000000000000000100000000000");

			pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.folder.type(), inheritedFolder.getId(), -1, -1);
			// The folder now gets read, but updateconstructs is not expected on it.
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits for folder")
					.isEqualTo("10000000000000000000000000000000");
		});
	}

	/**
	 * Test setting inherited perms to subgroups
	 * @throws NodeException
	 */
	@Test
	public void testSetSubgroups() throws NodeException {
		if (!tested.isSub() || !groupsView || !adminView || !groupsPerm) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// Sets read for autoupdate with subGroups false.
		GenericResponse response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setTypePerms(Integer.toString(testedGroup.getId()), TypePerms.autoupdate.name(), 0L,
								new TypePermissionRequest()
										.setSubGroups(false)
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.read).setValue(true)))));
		assertResponseCodeOk(response);

		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.autoupdate.type(), null, -1, -1);
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits")
					.isEqualTo("10000000000000000000000000000000");

			// subSubGroup is the child of subGroup, the only tested group that reaches this point.
			pair = t.getGroupPermHandler(subSubGroup.getId())
					.getPermissions(TypePerms.autoupdate.type(), null, -1, -1);
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits")
					.isEqualTo("00000000000000000000000000000000");
		});

		// apply to subgroups
		response = Trx.supply(testUser,
				() -> new GroupResourceImpl()
						.setTypePerms(Integer.toString(testedGroup.getId()), TypePerms.autoupdate.name(), 0L,
								new TypePermissionRequest()
										.setSubGroups(true)
										.setPerms(Arrays.asList(new TypePermissionItem().setType(PermType.read).setValue(true)))));
		assertResponseCodeOk(response);

		Trx.operate(t -> {
			PermissionPair pair = t.getGroupPermHandler(testedGroup.getId())
					.getPermissions(TypePerms.autoupdate.type(), null, -1, -1);
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits")
					.isEqualTo("10000000000000000000000000000000");

			pair = t.getGroupPermHandler(subSubGroup.getId())
					.getPermissions(TypePerms.autoupdate.type(), null, -1, -1);
			// With subGroups true the read bit reaches subSubGroup as well.
			assertThat(pair.getGroupPermissions().toString()).as("Permission bits")
					.isEqualTo("10000000000000000000000000000000");
		});
	}

	/**
	 * Test reading subpermissions for nodes
	 * @throws NodeException
	 */
	@Test
	public void testNodes() throws NodeException {
		if (!tested.isOwnOrSub() || !groupsView || !adminView) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// The content type lists the nodes, one entry per node or channel.
		TypePermissionList response = Trx.supply(testUser,
				() -> new GroupResourceImpl().getPerms(Integer.toString(testedGroup.getId()), TypePerms.content.name(),null,null));
		assertResponseCodeOk(response);

		boolean editable = tested.isSub() && groupsPerm;
		Trx.operate(() -> {
			// The channel comes first and is never editable; the master node follows the usual
			// editable rule, and both report children.
			assertThat(response.getItems()).as("Types list").usingElementComparatorOnFields("type", "id", "label", "editable", "channelId")
					.containsExactly(
							node(channel, false, true),
							node(node, editable, true)
					);
		});
	}

	/**
	 * Test folder subfolder perms for nodes
	 * @throws NodeException
	 */
	@Test
	public void testNodeFolders() throws NodeException {
		if (!tested.isOwnOrSub() || !groupsView || !adminView) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// Same editable rule as the instance permission tests.
		boolean editable = tested.isSub() && groupsPerm;

		// check node root folders
		assertFolders(node,
				folder(inheritedFolder, node.getId(), editable, true),
				folder(localizedMasterFolder, node.getId(), editable, false));

		// check inherited folder subfolders
		assertFolders(inheritedFolder, node.getId(),
				folder(inheritedSubFolder, node.getId(), editable, false));

		// check both subfolder lists (should be empty)
		assertFolders(inheritedSubFolder, node.getId());
		// Folders without subfolders must yield an empty list, since no expected items are passed.
		assertFolders(localizedMasterFolder, node.getId());
	}

	/**
	 * Test folder perms for localized folders and local folders of channels
	 * @throws NodeException
	 */
	@Test
	public void testChannelFolders() throws NodeException {
		if (!tested.isOwnOrSub() || !groupsView || !adminView) {
			exceptionRule.expect(InsufficientPrivilegesException.class,
					String.format("Keine Berechtigung für die Gruppe %d.", testedGroup.getId()));
		}

		// In the channel only folders created there can be editable; inherited and localized
		// folders are expected to be not editable in every case.
		boolean editable = tested.isSub() && groupsPerm;

		// check the channel root folders
		assertFolders(channel,
				folder(inheritedFolder, channel.getId(), false, true),
				folder(localFolder, channel.getId(), editable, true),
				folder(localizedChannelFolder, channel.getId(), false, false));

		// check the subfolders
		assertFolders(inheritedFolder, channel.getId(),
				folder(inheritedSubFolder, channel.getId(), false, false));
		assertFolders(inheritedSubFolder, channel.getId());
		assertFolders(localFolder, channel.getId(),
				folder(localSubFolder, channel.getId(), editable, false));
		assertFolders(localSubFolder, channel.getId());
		assertFolders(localizedChannelFolder, channel.getId());
	}

	/**
	 * Get the group which is tested in the current test run
	 * @return tested group
	 */
	protected UserGroup getTestedGroup() {
		// superGroup is handled by the default branch and maps to nodeGroup.
		switch (tested) {
		case ownGroup:
			return testGroup;
		case subgroup:
			return subGroup;
		case sideGroup:
			return sideGroup;
		default:
			return nodeGroup;
		}
	}

	/**
	 * Assert the subfolders
	 * @param node node
	 * @param expected expected subfolders
	 * @throws NodeException
	 */
	protected void assertFolders(Node node, TypePermissions... expected) throws NodeException {
		// Lists the children of the node's root folder for type node, with no channel ID.
		TypePermissionList response = Trx.supply(testUser,
				() -> new GroupResourceImpl().getPerms(Integer.toString(testedGroup.getId()), TypePerms.node.name(), node.getFolder().getId(), null));
		assertResponseCodeOk(response);

		Trx.operate(() -> {
			// children is compared too, so a folder with subfolders must report true.
			assertThat(response.getItems()).as("Types list").usingElementComparatorOnFields("type", "id", "label", "editable", "channelId", "children")
					.containsExactly(expected);
		});
	}

	/**
	 * Assert the subfolders
	 * @param folder folder
	 * @param channelId nodeId
	 * @param expected expected subfolders
	 * @throws NodeException
	 */
	protected void assertFolders(Folder folder, Integer channelId, TypePermissions... expected) throws NodeException {
		// Lists the subfolders of a folder; channelId chooses whether the master node's view or
		// the channel's view is read.
		TypePermissionList response = Trx.supply(testUser,
				() -> new GroupResourceImpl().getPerms(Integer.toString(testedGroup.getId()), TypePerms.folder.name(), folder.getId(), channelId));
		assertResponseCodeOk(response);

		Trx.operate(() -> {
			assertThat(response.getItems()).as("Types list").usingElementComparatorOnFields("type", "id", "label", "editable", "channelId", "children")
					.containsExactly(expected);
		});
	}

	/**
	 * Create expected node object
	 * @param node node
	 * @param editable true for editable
	 * @param children true for children
	 * @return expected node object
	 * @throws NodeException
	 */
	protected TypePermissions node(Node node, boolean editable, boolean children) throws NodeException {
		// The expected node entry takes its ID and label from the node's root folder and leaves
		// channelId unset.
		return new TypePermissions()
				.setType("node")
				.setId(node.getFolder().getId())
				.setLabel(node.getFolder().getName())
				.setEditable(editable)
				.setChildren(children);
	}

	/**
	 * Create expected folder object
	 * @param folder folder
	 * @param channelId channel ID
	 * @param editable true for editable
	 * @param children true for children
	 * @return expected folder object
	 * @throws NodeException
	 */
	protected TypePermissions folder(Folder folder, Integer channelId, boolean editable, boolean children) throws NodeException {
		// The expected folder entry carries the channel ID that the listing was made for, so the
		// same folder yields different entries in master and channel checks.
		return new TypePermissions()
			.setType("folder")
			.setId(folder.getId())
			.setLabel(folder.getName())
			.setChannelId(channelId)
			.setEditable(editable)
			.setChildren(children);
	}
}
