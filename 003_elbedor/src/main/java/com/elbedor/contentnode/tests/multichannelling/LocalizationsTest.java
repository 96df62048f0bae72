/*
 * Runs, once for each TestedType value, checks of the REST localizations response for a
 * localizable object. A one-time setup builds a master node, a channel and a second channel beside
 * it, and a subchannel below the first channel. It also creates a folder and a template in the
 * master node, and a user whose group has permissions on that folder and node restrictions to the
 * master node, channel and subchannel. Each test creates its objects in their own transactions,
 * then requests the localizations in a transaction run as that user. The static fixtures are
 * shared by all parameter runs and tests.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponse;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.testutils.Creator.createUser;
import static com.elbedor.contentnode.testutils.Creator.createUsergroup;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.perm.PermHandler.Permission;
import com.elbedor.contentnode.rest.model.response.LocalizationsResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for the REST action to get the localizations of an object
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
@RunWith(Parameterized.class)
public class LocalizationsTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Master node; channel and otherChannel are created directly below it, subChannel below
	// channel.
	private static Node node;
	private static Node channel;
	private static Node subChannel;
	private static Node otherChannel;
	private static Folder folder;
	// Group and user that make the requests; the user's node restrictions leave out otherChannel.
	private static UserGroup group;
	private static SystemUser user;

	private static Template template;

	// Injected by the Parameterized runner from data(); decides which kind of object each test
	// creates, localizes and queries.
	@Parameter(0)
	public TestedType type;

	@Parameters(name = "{index}: type {0}")
	public static Collection<Object[]> data() {
		// One single-element parameter array per TestedType value, so every test runs once per
		// type.
		Collection<Object[]> data = new ArrayList<>();
		for (TestedType t : TestedType.values()) {
			data.add(new Object[] { t });
		}
		return data;
	}

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// commit the current transaction of the test context
		testContext.getContext().getTransaction().commit();

		node = Trx.supply(() -> createNode());
		channel = Trx.supply(() -> createChannel(node, "Channel", "channel", "/"));
		subChannel = Trx.supply(() -> createChannel(channel, "Subchannel", "subchannel", "/"));
		otherChannel = Trx.supply(() -> createChannel(node, "Otherchannel", "otherchannel", "/"));

		folder = Trx.supply(() -> createFolder(node.getFolder(), "Folder"));
		template = Trx.supply(() -> createTemplate(folder, "Template"));

		// Existing group with ID 2, used as the parent of the test group.
		UserGroup nodeGroup = Trx.supply(t -> t.getObject(UserGroup.class, 2));

		group = Trx.supply(() -> createUsergroup("Testgroup", "", nodeGroup));
		Trx.operate(() -> {
			// The permission string is set on the folder for the test group alone.
			String perms = new Permission(8, 9, 11, 13, 0).toString();
			PermHandler.setPermissions(10002, folder.getId(),
					Arrays.asList(group), perms);
		});

		user = Trx.supply(() -> createUser("test", "test", "test", "test", "", Arrays.asList(group)));
		// Trx.execute passes the user in as u. An editable copy is needed to change its group node
		// restrictions, and the saved user is fetched again so the static field holds the stored
		// state.
		user = Trx.execute(u -> {
			Transaction t = getCurrentTransaction();
			SystemUser u2 = t.getObject(u, true);
			Map<Integer, Set<Integer>> restrictions = u2.getGroupNodeRestrictions();
			// Restrictions are keyed by group ID; listing node, channel and subChannel but not
			// otherChannel is what makes the otherChannel cases below behave differently.
			restrictions.put(group.getId(), new HashSet<>(Arrays.asList(node.getId(), channel.getId(), subChannel.getId())));
			u2.save();
			return t.getObject(u);
		}, user);
	}

	/**
	 * Test with the master
	 * @throws NodeException
	 */
	@Test
	public void testMaster() throws NodeException {
		// Creates the master and three channel variants, each in its own committed transaction;
		// the otherChannel variant is not kept because it only has to show up in the count.
		final LocalizableNodeObject<?> master = Trx
				.supply(() -> (LocalizableNodeObject<?>)type.create(folder, template));
		final LocalizableNodeObject<?> channelVariant = Trx
				.execute(c -> (LocalizableNodeObject<?>)type.localize(c, channel), master);
		final LocalizableNodeObject<?> subChannelVariant = Trx
				.execute(c -> (LocalizableNodeObject<?>)type.localize(c, subChannel), master);
		Trx.execute(c -> (LocalizableNodeObject<?>)type.localize(c, otherChannel), master);

		// Runs the request as the restricted user; trx.success() at the end marks the transaction
		// successful before it closes.
		try (Trx trx = new Trx(user)) {
			// get the localizations of the master
			LocalizationsResponse localizations = type.localizations(master);
			assertResponseOK(localizations);

			assertThat(localizations.getMasterId()).as("Master ID").isEqualTo(master.getId());
			assertThat(localizations.getMasterNodeId()).as("Master Node ID").isEqualTo(node.getId());
			// The total of 3 counts the variants in channel, subChannel and otherChannel, while
			// the map from variant ID to channel ID holds only the two in channels the user is
			// restricted to.
			assertThat(localizations.getTotal()).as("Total count").isEqualTo(3);
			assertThat(localizations.getNodeIds()).as("Map").containsOnly(entry(channelVariant.getId(), channel.getId()),
					entry(subChannelVariant.getId(), subChannel.getId()));

			trx.success();
		}
	}

	/**
	 * Test with the channel variant
	 * @throws NodeException
	 */
	@Test
	public void testChannel() throws NodeException {
		// The object is created directly in channel, so the test expects it to be reported as
		// master, with the master node's ID, and only the subChannel variant as a localization.
		final LocalizableNodeObject<?> master = Trx
				.supply(() -> (LocalizableNodeObject<?>)type.create(folder, null, template, channel));
		final LocalizableNodeObject<?> subChannelVariant = Trx
				.execute(c -> (LocalizableNodeObject<?>)type.localize(c, subChannel), master);

		try (Trx trx = new Trx(user)) {
			// get the localizations of the channel variant
			LocalizationsResponse localizations = type.localizations(master);
			assertResponseOK(localizations);

			assertThat(localizations.getMasterId()).as("Master ID").isEqualTo(master.getId());
			assertThat(localizations.getMasterNodeId()).as("Master Node ID").isEqualTo(node.getId());
			assertThat(localizations.getTotal()).as("Total count").isEqualTo(1);
			assertThat(localizations.getNodeIds()).as("Map").containsOnly(entry(subChannelVariant.getId(), subChannel.getId()));

			trx.success();
		}
	}

	/**
	 * Test with a channel variant, which is in a different channel branch
	 * @throws NodeException
	 */
	@Test
	public void testOtherChannel() throws NodeException {
		// Object created in otherChannel, which is outside the user's node restrictions, so a
		// PERMISSION response is expected.
		final LocalizableNodeObject<?> master = Trx
				.supply(() -> (LocalizableNodeObject<?>)type.create(folder, null, template, otherChannel));

		try (Trx trx = new Trx(user)) {
			// get the localizations of the channel variant
			LocalizationsResponse localizations = type.localizations(master);
			assertResponse(localizations, ResponseCode.PERMISSION);

			trx.success();
		}
	}

	/**
	 * Test with a not-existing id
	 * @throws NodeException
	 */
	@Test
	public void testNotExistingId() throws NodeException {
		try (Trx trx = new Trx(user)) {
			// get the localizations of a not existing object
			LocalizationsResponse localizations = type.localizations(4711);
			assertResponse(localizations, ResponseCode.NOTFOUND);

			trx.success();
		}
	}
}
