/*
 * Moves an object of each TestedType into a target folder while another object of the same name
 * already exists, either in the master or in a channel, and either in that folder or a sibling,
 * then checks the REST answer. setupOnce makes the nodes, folders, template and user that every
 * parameter row shares. setup empties the source, target and side folders in every node context
 * before each row. testMove creates the moved object in the source node and a conflicting object
 * of the same name, then moves the first as the stored user. Only a folder whose conflict sits in
 * the side folder is expected to move; every other case must fail with the message built by
 * assertErrorMessages.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCodeOk;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.BiConsumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.Message.Type;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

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
 * Tests moving objects with target name conflicts in Master and Channel folders
 */
@GCNFeature(set = { Feature.MULTICHANNELLING })
@RunWith(value = Parameterized.class)
public class MCObjectMoveUniquenessTest {
	@ClassRule
	public static DBTestContext testContext = new DBTestContext(true);

	// All static objects are created once in setupOnce and shared by every row; setup only clears
	// folder contents and never replaces them.
	private static Node targetNode;

	// Channel of targetNode; it is the conflict context when conflict is channel and the move
	// target when into is channel.
	private static Node targetChannel;

	private static Folder targetFolder;

	// Sibling of targetFolder in the same node; a conflict placed here shares the name but not the
	// folder.
	private static Folder sideFolder;

	private static Node sourceNode;

	private static Folder sourceFolder;

	private static Template template;

	private static SystemUser user;

	@Parameter(0)
	public TestedType testedType;

	@Parameter(1)
	public Target into;

	@Parameter(2)
	public Target conflict;

	// True puts the conflict object into targetFolder itself, false into sideFolder.
	@Parameter(3)
	public boolean sameFolder;

	/**
	 * Create test data
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		// Commits the test context's current transaction before the data is created through
		// separate Trx calls.
		testContext.getContext().getTransaction().commit();
		targetNode = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		targetChannel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(targetNode, "Channel", "channel", "/"));
		targetFolder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(targetNode.getFolder(), "Target"));
		sideFolder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(targetNode.getFolder(), "Sidefolder"));

		sourceNode = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		sourceFolder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(sourceNode.getFolder(), "Source"));
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(sourceFolder, "Template"));

		// The system user with id 1 is the acting user for the moves in testMove.
		user = Trx.supply(t -> t.getObject(SystemUser.class, 1));
	}

	/**
	 * Test combinations of tested type, conflict and target folder/channel
	 * @return data
	 */
	@Parameters(name = "{index}: move {0} into {1}, conflict with {2}, same folder {3}")
	public static Collection<Object []> data() {
		// Full cross product: two Target values for into, two for conflict, and both booleans give
		// 8 rows per TestedType value.
		Collection<Object []> data = new ArrayList<>();

		for (TestedType testedType : TestedType.values()) {
			for (Target into : Target.values()) {
				for (Target conflict : Target.values()) {
					for (boolean sameFolder : Arrays.asList(true, false)) {
						data.add(new Object[] { testedType, into, conflict, sameFolder });
					}
				}
			}
		}

		return data;
	}

	@Before
	public void setup() throws NodeException {
		BiConsumer<Folder, Node> clean = (folder, node) -> {
			// The stored folder is reloaded before its children are read.
			folder = folder.reload();
			// Children are listed and deleted in the given node's context, so the master view and
			// the channel view are each cleared by their own call.
			try (ChannelTrx cTrx = new ChannelTrx(node)) {
				for (Folder f : folder.getChildFolders()) {
					f.delete(true);
				}

				for (Page p : folder.getPages()) {
					p.delete(true);
				}

				for (File f : folder.getFilesAndImages()) {
					f.delete(true);
				}
			}
		};

		// The target and side folders are cleaned for both targetNode and targetChannel because
		// testMove may create conflict objects in either; the source folder only gets objects in
		// sourceNode.
		Trx.consume(clean, sourceFolder, sourceNode);
		Trx.consume(clean, targetFolder, targetNode);
		Trx.consume(clean, targetFolder, targetChannel);
		Trx.consume(clean, sideFolder, targetNode);
		Trx.consume(clean, sideFolder, targetChannel);
	}

	@Test
	public void testMove() throws NodeException {
		Node conflictNode = null;
		switch (conflict) {
		case master:
			conflictNode = targetNode;
			break;
		case channel:
			conflictNode = targetChannel;
			break;
		}
		// Null requests a move in the master; otherwise the move is made for targetChannel.
		Node moveTo = into == Target.master ? null : targetChannel;
		LocalizableNodeObject<?> movedObject = Trx.supply(() -> testedType.create(sourceFolder, "movedobject", template));
		// Uses the same name as the moved object, in the node chosen by conflict; e.g.
		// conflict=channel with sameFolder=false puts "movedobject" into sideFolder in
		// targetChannel.
		LocalizableNodeObject<?> conflictObject = Trx.execute(n -> testedType.create(sameFolder ? targetFolder : sideFolder, "movedobject", template, n), conflictNode);

		// Precondition check that both objects carry the same name, so the move outcome is due to
		// the name clash.
		Trx.consume(o -> {
			assertThat(o.getName()).as("Name before moving").isEqualTo(conflictObject.getName());
		}, movedObject);

		// The move runs in a transaction of the user loaded in setupOnce.
		try (Trx trx = new Trx(user)) {
			GenericResponse response = testedType.move(movedObject, targetFolder, moveTo);

			// only folders, whose conflicting object is in another folder, are moved without problems
			if (testedType == TestedType.folder && !sameFolder) {
				assertResponseCodeOk(response);
			} else {
				assertResponseCode(response, ResponseCode.FAILURE);
				assertErrorMessages(response, conflictObject);
			}

			trx.success();
		}
	}

	/**
	 * Assert that the correct error message is returned
	 * @param response REST Response
	 * @param conflictObject object that blocks the target folder name
	 * @throws NodeException
	 */
	protected void assertErrorMessages(GenericResponse response, NodeObject conflictObject) throws NodeException {
		// Files and images expect a WARNING naming the blocking object's path for the new publish
		// path, pages expect the same with a '.html' suffix, and folders expect a fixed CRITICAL
		// text.
		Message expected = null;
		switch (testedType) {
		case file:
		case image:
			expected = new Message(Type.WARNING,
					String.format("Das Verschieben ist nicht möglich, da der neue Publizierungspfad '/nowhere/movedobject' bereits von der Datei '%s' verwendet wird.",
									I18NHelper.getPath(conflictObject)));
			break;
		case folder:
			expected = new Message(Type.CRITICAL,
					"Im Zielordner existiert bereits ein Ordner mit diesem Namen.");
			break;
		case page:
			expected = new Message(Type.WARNING,
					String.format("Das Verschieben ist nicht möglich, da der neue Publizierungspfad '/nowhere/movedobject.html' bereits von der Seite '%s' verwendet wird.",
							I18NHelper.getPath(conflictObject)));
			break;
		}
		// The response must hold the expected message and nothing else, compared only on type and
		// text, so other Message fields are ignored.
		assertThat(response.getMessages())
			.isNotNull()
			.usingElementComparatorOnFields("type", "message")
			.containsOnly(expected);
	}

	/**
	 * Target for the moving operation
	 */
	public static enum Target {
		/**
		 * master maps to targetNode (a move with a null node), channel to targetChannel.
		 */
		master, channel
	}
}
