/*
 * Parameterized JUnit test of which objects an overview part selects from folders of a master node
 * and its channel, depending on whether the overview construct has the sticky-channel setting.
 * setup runs once per class and builds the node, a channel, a template, a sticky and a non-sticky
 * overview construct, four folders and, for every TestedType, nine published objects in inherited,
 * master, localized and channel-local variants, kept in objectsMap. Each (sticky flag, type) row
 * creates a page whose overview tag comes from getConstructId, reads the selection first under the
 * master node and then under the channel, and checks exact membership and name order. The static
 * fixtures are shared by all parameter rows, so a test must not change them.
 */
package com.elbedor.contentnode.tests.overview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertNotNull;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.RenderTypeTrx;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.object.OverviewPartSetting;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.lib.etc.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs with the multichannelling and publish-cache features set; the Parameterized runner makes
 * one instance per row returned by data().
 */
@GCNFeature(set = {Feature.MULTICHANNELLING, Feature.PUBLISH_CACHE})
@RunWith(value = Parameterized.class)
public class StickyChannelAutoOverviewTest {
	// Shared database context for the whole class; the static fixtures below are filled once in
	// setup and reused by every parameter row.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext(true);

	// Master node; its root folder holds the test folders and the test pages.
	protected static Node node;
	// Channel of node, created in setup; it is the target of all localizations and of the
	// channel-local objects.
	protected static Node channel;

	// Template used for every test object and every test page.
	protected static Template template;

	/**
	 * Construct ID (for sticky channels)
	 */
	protected static Integer stickyConstructId;

	/**
	 * Construct ID (for non-sticky channels)
	 */
	protected static Integer nonStickyConstructId;
	
	/**
	 * Folder that is only inherited to the channel 
	 */
	protected static Folder inheritedFolder;

	/**
	 * Folder that is inherited to the channel and localized
	 */
	protected static Folder masterFolder;

	/**
	 * Localized copy of the master folder
	 */
	protected static Folder channelFolder;

	/**
	 * Folder that is local to the channel
	 */
	protected static Folder localFolder;

	/**
	 * Test objects per tested type
	 */
	protected static Map<TestedType, ObjectContainer> objectsMap = new HashMap<>();

	/**
	 * Container for objects (in different versions: inherited, master, localized channel variant and local)
	 */
	protected static class ObjectContainer {
		/**
		 * Object in the inherited folder, inherited to the channel
		 */
		protected NodeObject inheritedInInherited;

		/**
		 * Master object in the inherited folder, which is localized in the channel
		 */
		protected NodeObject masterInInherited;

		/**
		 * Channel variant of masterInInherited
		 */
		protected NodeObject channelInInherited;

		/**
		 * Object in the inherited folder, local to the channel
		 */
		protected NodeObject localInInherited;

		/**
		 * Object in the master folder, inherited to the channel
		 */
		protected NodeObject inheritedInMaster;

		/**
		 * Master object in the master folder, which is localized in the channel
		 */
		protected NodeObject masterInMaster;

		/**
		 * Channel variant of masterInMaster
		 */
		protected NodeObject channelInMaster;

		/**
		 * Object in the master folder, local to the channel
		 */
		protected NodeObject localInMaster;

		/**
		 * Object created in the channel
		 */
		protected NodeObject localInLocal;
	}

	/**
	 * Whether the construct in the test is sticky
	 */
	@Parameter(0)
	public boolean stickyChannel;

	/**
	 * TestedType to test
	 */
	@Parameter(1)
	public TestedType type;

	@BeforeClass
	public static void setup() throws NodeException {
		// Each fixture is built in its own Trx.supply call, in dependency order: the channel,
		// template and constructs all need node to exist first.
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));
		template = Trx.supply(() -> ContentNodeTestDataUtils.createTemplate(node.getFolder(), "Template"));
		stickyConstructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, OverviewPartType.class, "stickyds", "ds"));
		// Loads the sticky construct by ID and updates it in place; the non-sticky construct
		// created below keeps its default part settings.
		Trx.consume(id -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			ContentNodeTestDataUtils.update(t.getObject(Construct.class, id), c -> {
				// The overview settings are copied from the construct's first part into an
				// OverviewPartSetting, changed, and written back with setTo.
				Part part = c.getParts().get(0);
				OverviewPartSetting setting = new OverviewPartSetting(part);
				setting.setStickyChannel(true);
				setting.setTo(part);
			});
		}, stickyConstructId);
		// Made with the same part keyword "ds" as the sticky construct, so the tests find the part
		// the same way whichever construct the row uses.
		nonStickyConstructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, OverviewPartType.class, "nonstickyds", "ds"));

		inheritedFolder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Inherited"));
		masterFolder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Master"));
		// The localized copy is renamed "Channel" so its name differs from the master folder's in
		// the recursive folder selections and in the name-order checks.
		channelFolder = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.localize(masterFolder, channel), f -> f.setName("Channel")));
		// Passing the channel makes this folder exist only in the channel; the master view never
		// contains it.
		localFolder = ContentNodeTestDataUtils.createFolder(node.getFolder(), "Local", channel);

		// object names are "<folder>-<variant> <type>", where <folder> is the folder containing the object
		// and <variant> is one of Inherited, Master, Channel or Local
		for (TestedType type : TestedType.values()) {
			// Each object name ends with the type's string, so names such as "Inherited-Master
			// <type>" differ between types.
			String namePostFix = type.toString();
			// Creates the container on first use; since each TestedType value is visited once,
			// every type ends up with exactly one filled container.
			ObjectContainer objects = objectsMap.computeIfAbsent(type, key -> new ObjectContainer());

			// objects in inheritedFolder
			objects.inheritedInInherited = Trx.supply(() -> type.publish(type.create(inheritedFolder, "Inherited-Inherited " + namePostFix, template)));
			// Kept in a local variable of type LocalizableNodeObject because the next lambda needs
			// an effectively final reference of that type to localize; the container field is only
			// a NodeObject.
			LocalizableNodeObject<?> masterInInheritedFolder = Trx.supply(() -> type.publish(type.create(inheritedFolder, "Inherited-Master " + namePostFix, template)));
			objects.masterInInherited = masterInInheritedFolder;
			// Localizes the master object into the channel, renames the copy to "Inherited-Channel
			// <type>" and publishes it, so channel and master variants can be told apart by name.
			objects.channelInInherited = Trx.supply(() -> type.publish(ContentNodeTestDataUtils.update(type.localize(masterInInheritedFolder, channel), o -> o.setName("Inherited-Channel " + namePostFix))));
			// The extra channel argument makes this a channel-local object, even though its folder
			// belongs to the master node.
			objects.localInInherited = Trx.supply(() -> type.publish(type.create(inheritedFolder, "Inherited-Local " + namePostFix, template, channel)));

			// objects in masterFolder
			objects.inheritedInMaster = Trx.supply(() -> type.publish(type.create(masterFolder, "Master-Inherited " + namePostFix, template)));
			// Same as the inherited-folder case, but inside masterFolder, which is itself
			// localized in the channel.
			LocalizableNodeObject<?> masterInMasterFolder = Trx.supply(() -> type.publish(type.create(masterFolder, "Master-Master " + namePostFix, template)));
			objects.masterInMaster = masterInMasterFolder;
			objects.channelInMaster = Trx.supply(() -> type.publish(ContentNodeTestDataUtils.update(type.localize(masterInMasterFolder, channel), o -> o.setName("Master-Channel " + namePostFix))));
			objects.localInMaster = Trx.supply(() -> type.publish(type.create(masterFolder, "Master-Local " + namePostFix, template, channel)));

			// local object (in localFolder)
			objects.localInLocal = Trx.supply(() -> type.publish(type.create(localFolder, "Local-Local " + namePostFix, template, channel)));
		}
	}

	/**
	 * Test parameters
	 * @return parameters
	 */
	@Parameters(name = "{index}: sticky: {0}, type: {1}")
	public static Collection<Object[]> data() {
		// One row per combination: two sticky values times the number of TestedType values.
		Collection<Object[]> data = new ArrayList<>();

		for (boolean stickyChannel : Arrays.asList(true, false)) {
			for (TestedType type : TestedType.values()) {
				data.add(new Object[]{stickyChannel, type});
			}
		}

		return data;
	}

	@Test
	public void testGetOverviewObjects() throws NodeException {
		// The page sits in the master node's root folder and holds a single overview tag.
		Page page = ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			// getConstructId picks the sticky or non-sticky construct from the row's parameter.
			ContentTag tag = p.getContent().addContentTag(getConstructId());
			OverviewPartType overviewPartType = ContentNodeTestDataUtils.getPartType(OverviewPartType.class, tag, "ds");
			Overview overview = overviewPartType.getOverview();
			// Selects objects of the row's type; recursion is off, so only objects placed directly
			// in the listed folders can appear.
			overview.setObjectClass(type.getClazz());
			overview.setSelectionType(1);
			overview.setMaxObjects(0);
			overview.setOrderKind(1);
			overview.setOrderWay(1);
			overview.setRecursion(false);

			// Five entries: inheritedFolder and masterFolder for the master node, then the same
			// two plus localFolder for the channel.
			List<OverviewEntry> entries = overview.getOverviewEntries();
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(inheritedFolder.getId());
				entry.setNodeId(node.getId());
				// The lambda runs before add, so entries.size() still counts only earlier entries:
				// the five entries get orders 1, 2, 3, 4 and 5.
				entry.setObjectOrder(entries.size() + 1);
			}, false));
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(masterFolder.getId());
				entry.setNodeId(node.getId());
				entry.setObjectOrder(entries.size() + 1);
			}, false));
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(inheritedFolder.getId());
				entry.setNodeId(channel.getId());
				entry.setObjectOrder(entries.size() + 1);
			}, false));
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(masterFolder.getId());
				entry.setNodeId(channel.getId());
				entry.setObjectOrder(entries.size() + 1);
			}, false));
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(localFolder.getId());
				entry.setNodeId(channel.getId());
				entry.setObjectOrder(entries.size() + 1);
			}, false));
		});

		Trx.consume(p -> {
			// All overview reads in this block happen inside one render type context, closed by
			// try-with-resources.
			try (RenderTypeTrx rtTrx = new RenderTypeTrx(5)) {
				// get the overview
				ContentTag tag = p.getContent().getContentTags().values().iterator().next();
				OverviewPartType overviewPartType = ContentNodeTestDataUtils.getPartType(OverviewPartType.class, tag, "ds");
				Overview overview = overviewPartType.getOverview();

				ObjectContainer objects = objectsMap.get(type);
				// A null container would mean setup did not build objects for this type.
				assertNotNull("Did not find test objects for " + type, objects);

				// ChannelTrx sets the node context for getSelectedObjects; this block reads from
				// the master node.
				try (ChannelTrx cTrx = new ChannelTrx(node)) {
					// get overview objects in the master
					List<NodeObject> selectedObjects = new ArrayList<>(overview.getSelectedObjects(node.getFolder(), null));

					// assert correct objects are present when viewing in the master
					if (stickyChannel) {
						// With sticky channels every entry keeps its own node, so the master view
						// also lists the localized copies and channel-local objects from the
						// channel entries: all nine objects.
						assertThat(selectedObjects)
							.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.channelInInherited, objects.localInInherited,
								objects.inheritedInMaster, objects.masterInMaster, objects.channelInMaster, objects.localInMaster,
								objects.localInLocal);
					} else {
						// Without sticky channels the master view shows only master-node objects:
						// localized copies and channel-local objects are left out, leaving four.
						assertThat(selectedObjects)
							.containsOnly(objects.inheritedInInherited, objects.masterInInherited,
								objects.inheritedInMaster, objects.masterInMaster);
					}

					// check sorting
					assertThat(selectedObjects).isSortedAccordingTo((o1, o2) -> {
						// Ascending order by mysqlLikeCompare on names; the cast is valid because
						// every test object was created as a LocalizableNodeObject.
						return StringUtils.mysqlLikeCompare(((LocalizableNodeObject<?>)o1).getName(), ((LocalizableNodeObject<?>)o2).getName());
					});
				}

				try (ChannelTrx cTrx = new ChannelTrx(channel)) {
					// get overview objects in channel node context
					List<NodeObject> selectedObjects = new ArrayList<>(overview.getSelectedObjects(node.getFolder(), null));

					// assert correct objects are present when viewing in the channel
					if (stickyChannel) {
						// Sticky selection does not depend on the viewing node: the same nine
						// objects as in the master view.
						assertThat(selectedObjects)
							.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.channelInInherited, objects.localInInherited,
								objects.inheritedInMaster, objects.masterInMaster, objects.channelInMaster, objects.localInMaster,
								objects.localInLocal);
					} else {
						// Without sticky channels the channel view swaps each localized master for
						// its channel copy and adds the channel-local objects: seven objects, no
						// masters of localized objects.
						assertThat(selectedObjects)
							.containsOnly(objects.inheritedInInherited, objects.channelInInherited, objects.localInInherited,
								objects.inheritedInMaster, objects.channelInMaster, objects.localInMaster,
								objects.localInLocal);
					}

					// check sorting
					assertThat(selectedObjects).isSortedAccordingTo((o1, o2) -> {
						return StringUtils.mysqlLikeCompare(((LocalizableNodeObject<?>)o1).getName(), ((LocalizableNodeObject<?>)o2).getName());
					});
				}
			}
		}, page);
	}

	@Test
	public void testGetRecursiveOverviewObjects() throws NodeException {
		// Same page setup as above, but with recursion on and the master node's root folder as the
		// only folder, listed once for the node and once for the channel.
		Page page = ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(template.getId());
			ContentTag tag = p.getContent().addContentTag(getConstructId());
			OverviewPartType overviewPartType = ContentNodeTestDataUtils.getPartType(OverviewPartType.class, tag, "ds");
			Overview overview = overviewPartType.getOverview();
			overview.setObjectClass(type.getClazz());
			overview.setSelectionType(1);
			overview.setMaxObjects(0);
			overview.setOrderKind(1);
			overview.setOrderWay(1);
			// With recursion, objects in subfolders of the root are selected too, which reaches
			// all three test folders.
			overview.setRecursion(true);

			List<OverviewEntry> entries = overview.getOverviewEntries();
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(node.getFolder().getId());
				entry.setNodeId(node.getId());
				entry.setObjectOrder(entries.size() + 1);
			}, false));
			entries.add(ContentNodeTestDataUtils.create(OverviewEntry.class, entry -> {
				entry.setObjectId(node.getFolder().getId());
				entry.setNodeId(channel.getId());
				entry.setObjectOrder(entries.size() + 1);
			}, false));
		});

		Trx.consume(p -> {
			try (RenderTypeTrx rtTrx = new RenderTypeTrx(5)) {
				// get the overview
				ContentTag tag = p.getContent().getContentTags().values().iterator().next();
				OverviewPartType overviewPartType = ContentNodeTestDataUtils.getPartType(OverviewPartType.class, tag, "ds");
				Overview overview = overviewPartType.getOverview();

				ObjectContainer objects = objectsMap.get(type);
				assertNotNull("Did not find test objects for " + type, objects);

				try (ChannelTrx cTrx = new ChannelTrx(node)) {
					// get overview objects in the master
					List<NodeObject> selectedObjects = new ArrayList<>(overview.getSelectedObjects(node.getFolder(), null));

					// assert correct objects are present when viewing in the master
					if (stickyChannel) {
						// For the folder type the test folders are themselves root subfolders of
						// the selected type, so they join the expected set.
						if (type == TestedType.folder) {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.channelInInherited, objects.localInInherited,
								objects.inheritedInMaster, objects.masterInMaster, objects.channelInMaster, objects.localInMaster, objects.localInLocal,
								inheritedFolder, masterFolder, channelFolder, localFolder);
						} else {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.channelInInherited, objects.localInInherited,
									objects.inheritedInMaster, objects.masterInMaster, objects.channelInMaster, objects.localInMaster, objects.localInLocal);
						}
					} else {
						// The non-sticky master view contains only the folders of the master node;
						// channelFolder and localFolder exist only in the channel.
						if (type == TestedType.folder) {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.inheritedInMaster, objects.masterInMaster,
									inheritedFolder, masterFolder);
						} else {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.inheritedInMaster, objects.masterInMaster);
						}
					}

					// check sorting
					assertThat(selectedObjects).isSortedAccordingTo((o1, o2) -> {
						// Same name-order check as in the non-recursive test.
						return StringUtils.mysqlLikeCompare(((LocalizableNodeObject<?>)o1).getName(), ((LocalizableNodeObject<?>)o2).getName());
					});
				}

				try (ChannelTrx cTrx = new ChannelTrx(channel)) {
					// get overview objects in channel node context
					List<NodeObject> selectedObjects = new ArrayList<>(overview.getSelectedObjects(node.getFolder(), null));

					// assert correct objects are present when viewing in the channel
					if (stickyChannel) {
						// As in the master view, sticky selection gives the same objects from both
						// node contexts.
						if (type == TestedType.folder) {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.channelInInherited, objects.localInInherited,
									objects.inheritedInMaster, objects.masterInMaster, objects.channelInMaster, objects.localInMaster, objects.localInLocal,
									inheritedFolder, masterFolder, channelFolder, localFolder);
						} else {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.masterInInherited, objects.channelInInherited, objects.localInInherited,
									objects.inheritedInMaster, objects.masterInMaster, objects.channelInMaster, objects.localInMaster, objects.localInLocal);
						}
					} else {
						// In the channel view channelFolder replaces masterFolder, and the
						// channel-only localFolder appears, whose Local-Local object is also
						// reached only here.
						if (type == TestedType.folder) {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.channelInInherited, objects.localInInherited,
									objects.inheritedInMaster, objects.channelInMaster, objects.localInMaster, objects.localInLocal,
									inheritedFolder, channelFolder, localFolder);
						} else {
							assertThat(selectedObjects)
								.containsOnly(objects.inheritedInInherited, objects.channelInInherited, objects.localInInherited,
									objects.inheritedInMaster, objects.channelInMaster, objects.localInMaster, objects.localInLocal);
						}
					}

					// check sorting
					assertThat(selectedObjects).isSortedAccordingTo((o1, o2) -> {
						return StringUtils.mysqlLikeCompare(((LocalizableNodeObject<?>)o1).getName(), ((LocalizableNodeObject<?>)o2).getName());
					});
				}
			}
		}, page);
	}

	/**
	 * Get the appropriate construct ID: the one with or the one without sticky channels
	 * @return the construct id
	 */
	protected int getConstructId() {
		// Unboxes the static Integer fields; setup sets both before any test runs.
		return stickyChannel ? stickyConstructId : nonStickyConstructId;
	}
}
