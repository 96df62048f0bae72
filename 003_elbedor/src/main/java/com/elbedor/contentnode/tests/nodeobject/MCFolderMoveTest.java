/*
 * Runs parameterized JUnit tests that move a folder tree with pages and files between a master
 * node, its channels and a second node, then check where the objects end up. For each parameter
 * row, setup() builds the tree in the source channel, optionally localizes one object in a
 * channel, publishes, and checks the content repository. testMove then moves the folder and checks
 * the result status, the new node and channel of every object, the publish queue entries, the
 * logcmd rows and the republished content repository. testImport instead exports everything first,
 * moves the folder, re-imports with overwrite and expects the folder back in its source channel.
 */
package com.elbedor.contentnode.tests.nodeobject;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.ContentMap;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.OpResult.Status;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * JUnit builds one instance per row returned by data(), passing the five row values to the
 * constructor, so each row runs setup(), the tests and tearDown() on its own.
 */
@RunWith(Parameterized.class)
public class MCFolderMoveTest {

    /**
     * Selects one of the six nodes built in setup(); getNode() maps each constant to its Node
     * field.
     */
    public static enum Channel {
        MASTER,
        CHANNEL,
        SUBCHANNEL,
        SIDECHANNEL,
        OTHERMASTER,
        OTHERCHANNEL;

        /**
         * Tells whether this constant is below the given one in the channel tree. For master
         * MASTER it is true for every other constant, for CHANNEL only SUBCHANNEL qualifies, and
         * for any other argument it is false.
         */
        public boolean channelOf(final Channel master) {
            switch (master) {
                case MASTER:
                    return this != MASTER;
                case CHANNEL:
                    return this == SUBCHANNEL;
            }
            return false;
        }
    }

    /**
     * Which object setup() localizes into the locchannel node: the moved folder itself, a folder,
     * page or file below it, or nothing.
     */
    public static enum LocalizedObject {
        SELF, FOLDER, PAGE, FILE, NONE
    }

    /**
     * Depth of the localized object: FOLDER picks subfolder, page1 or file1, SUBFOLDER picks
     * subSubFolder, page2 or file2.
     */
    public static enum LocalizationPosition {
        FOLDER, SUBFOLDER
    }

    /**
     * One database context for all rows of the parameterized run; setup() empties the tables at
     * the start of each row.
     */
    @ClassRule
    public static DBTestContext testContext = new DBTestContext();

    private Node master;

    private Node channel;

    private Node subChannel;

    private Node sideChannel;

    private Node otherNode;

    /**
     * Node whose channel owns the folder tree when it is created.
     */
    private Channel source;

    /**
     * Node whose root folder receives the moved folder.
     */
    private Channel target;

    private LocalizedObject localized;

    private LocalizationPosition pos;

    /**
     * Node in which the object chosen by localized and pos is localized; when localized is NONE it
     * equals source.
     */
    private Channel locchannel;

    /**
     * Root of the moved tree: movedFolder holds subfolder, page1 and file1, and subfolder holds
     * subSubFolder, page2 and file2. refreshObjectInstances() replaces these fields with freshly
     * loaded instances.
     */
    private Folder movedFolder;

    private Folder subfolder;

    private Folder subSubFolder;

    private Page page1;

    private Page page2;

    private File file1;

    private File file2;

    private Node otherChannel;

    /**
     * Builds every valid combination of source, target, localized, pos and locchannel. Sources and
     * localization channels never come from the other node's structure. Worked count: each source
     * has 5 targets; per target a MASTER source gives 1 unlocalized row plus 7 localized/pos pairs
     * times 3 channels (22), CHANNEL gives 1 + 7 (8), SUBCHANNEL and SIDECHANNEL give 1 each, so 5
     * × 32 = 160 rows.
     */
    @Parameters(name = "{index}: source {0}, target {1}, localized {2}, pos {3}, locchannel {4}")
    public static Collection<Object[]> data() {
        List<Channel> otherStructure = Arrays.asList(Channel.OTHERMASTER, Channel.OTHERCHANNEL);

        Collection<Object[]> data = new ArrayList<>();

        // Sources skip OTHERMASTER and OTHERCHANNEL, so the tree always starts in the first
        // master's structure, while those two nodes can still be targets.
        for (Channel source : Channel.values()) {
            if (otherStructure.contains(source)) {
                continue;
            }

            for (Channel target : Channel.values()) {
                if (source == target) {
                    continue;
                }

                for (LocalizedObject localized : LocalizedObject.values()) {
                    for (LocalizationPosition pos : LocalizationPosition.values()) {
                        if (localized == LocalizedObject.SELF && pos != LocalizationPosition.FOLDER) {
                            // the position is irrelevant when the moved folder itself is localized
                            continue;
                        }

                        for (Channel locchannel : Channel.values()) {
                            if (otherStructure.contains(locchannel)) {
                                continue;
                            }

                            if (localized == LocalizedObject.NONE && (locchannel != source || pos != LocalizationPosition.FOLDER)) {
                                // for tests without localization, we only test FOLDER.FOLDER for locchannel == source
                                continue;
                            }

                            if (localized != LocalizedObject.NONE && !locchannel.channelOf(source)) {
                                // for tests with localization, we only test localizations in channels of the source channel
                                continue;
                            }

                            data.add(new Object[] { source, target, localized, pos, locchannel });
                        }
                    }
                }
            }
        }
        return data;
    }

    public MCFolderMoveTest(Channel source, Channel target, LocalizedObject localized, LocalizationPosition pos, Channel locchannel) {
        this.source = source;
        this.target = target;
        this.localized = localized;
        this.pos = pos;
        this.locchannel = locchannel;
    }

    @Before
    public void setup() throws Exception {
        // The transaction is started before the deletes so that the cleanup and all object
        // creation below run through the current transaction.
        testContext.getContext().startTransaction();
        // cleanup data
        DBUtils.executeUpdate("DELETE FROM node", null);
        DBUtils.executeUpdate("DELETE FROM page", null);
        DBUtils.executeUpdate("DELETE FROM template", null);
        DBUtils.executeUpdate("DELETE FROM content", null);
        DBUtils.executeUpdate("DELETE FROM contentfile", null);
        DBUtils.executeUpdate("DELETE FROM folder", null);
        DBUtils.executeUpdate("DELETE FROM logcmd", null);
        DBUtils.executeUpdate("DELETE FROM dirtqueue", null);
        DBUtils.executeUpdate("DELETE FROM publishqueue", null);

        // Multichannelling is switched on in the default preferences before any channel is created
        // by createChannel.
        NodePreferences prefs = testContext.getContext().getNodeConfig().getDefaultPreferences();

        prefs.setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);

        // create master with channels
        master = createNode("master", "Master Node", PublishTarget.BOTH);
        channel = createChannel(master, "Channel", "channel", "/Content.Node", PublishTarget.BOTH);
        subChannel = createChannel(channel, "Subchannel", "subchannel", "/Content.Node", PublishTarget.BOTH);
        sideChannel = createChannel(master, "Side Channel", "sidechannel", "/Content.Node", PublishTarget.BOTH);

        // create other node, just to test what can be seen
        otherNode = createNode("node", "Other Node", PublishTarget.BOTH);
        otherChannel = createChannel(otherNode, "Other Channel", "otherchannel", "/Content.Node", PublishTarget.BOTH);

        // create folder structure on source channel with objects
        Node sourceChannel = getNode(source);
        Transaction t = TransactionManager.getCurrentTransaction();
        // create a template
        Template template = t.createObject(Template.class);
        template.setSource("bla");
        template.addFolder(master.getFolder());
        template.save();
        t.commit(false);

        // Each folder is created in the previous one, forming the three-level tree that the move
        // must carry along as a whole.
        movedFolder = createFolder(master.getFolder(), "Moved Folder", sourceChannel);
        subfolder = createFolder(movedFolder, "Subfolder", sourceChannel);
        subSubFolder = createFolder(subfolder, "SubSubfolder", sourceChannel);

        page1 = createPage(movedFolder, template, "Page1", sourceChannel);
        // Each page is reloaded, published and committed right after creation, so it is already
        // published when the first publish run happens.
        Page publishPage1 = t.getObject(Page.class, page1.getId(), true);
        publishPage1.publish();
        t.commit(false);

        page2 = createPage(subfolder, template, "Page2", sourceChannel);
        Page publishPage2 = t.getObject(Page.class, page2.getId(), true);
        publishPage2.publish();
        t.commit(false);

        // The byte contents only give the two files distinct data; they are not checked later.
        file1 = createFile(movedFolder, "file1.bin", new byte[] { 1, 2, 3 }, sourceChannel);
        file2 = createFile(subfolder, "file2.bin", new byte[] { 4, 5, 6 }, sourceChannel);

        // Only one object is localized per row, chosen by localized and pos; for NONE nothing
        // changes and locchannel equals source by construction of data().
        Node localizationNode = getNode(locchannel);
        switch (localized) {
        case NONE:
            // if nothing is localized, the source and the channel specified via "locchannel" must be the same
            break;
        case SELF:
            // if the moved folder is localized, pos has to be FOLDER
            localize(movedFolder, localizationNode);
            break;
        case FOLDER:
            // if the folder is localized, we can test all positions
            switch (pos) {
            case FOLDER:
                localize(subfolder, localizationNode);
                break;
            case SUBFOLDER:
                localize(subSubFolder, localizationNode);
                break;
            }
            break;
        case PAGE:
            switch (pos) {
            case FOLDER:
                // The localized copy returned by localize is loaded and published too, so the
                // channel has its own published variant of the page.
                publishPage1 = t.getObject(Page.class, localize(page1, localizationNode).getId(), true);
                publishPage1.publish();
                t.commit(false);
                break;
            case SUBFOLDER:
                publishPage2 = t.getObject(Page.class, localize(page2, localizationNode).getId(), true);
                publishPage2.publish();
                t.commit(false);
                break;
            }
            break;
        case FILE:
            switch (pos) {
            case FOLDER:
                localize(file1, localizationNode);
                break;
            case SUBFOLDER:
                localize(file2, localizationNode);
                break;
            }
            break;
        }
        // Reloads the fields so the checks below see the state after localization rather than the
        // instances created earlier.
        refreshObjectInstances();

        // publish in all channels
        testContext.publish(false);

        // Baseline check before any move: each object must be present exactly in the content maps
        // of the nodes where it is visible.
        assertObjectsCR();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test so the next parameter row does not reuse connector state built
        // during content repository lookups in this one.
        PortalConnectorFactory.destroy();
    }

    @Test
    public void testMove() throws Exception {
        // stop the dirtqueue worker for test checks
        testContext.getContext().stopDirtQueueWorker();

        Transaction t = TransactionManager.getCurrentTransaction();
        // The folder is loaded again with the extra true flag before move() is called on it.
        Folder toMove = t.getObject(Folder.class, movedFolder.getId(), true);
        Node sourceChannel = getNode(source);
        Node targetChannel = getNode(target);
        Node localizationChannel = getNode(locchannel);
        // The target id defaults to 0 if it cannot be read as a number.
        int targetChannelId = ObjectTransformer.getInt(targetChannel.getId(), 0);

        // move is only allowed for valid localizations
        Set<Node> possibleTargets = new HashSet<>();
        // Without localization every node is an allowed target; otherwise only the nodes returned
        // by getMasterNodes() of the localization channel are. Example: a row with localized NONE
        // always expects OK, since its target is one of the six listed nodes.
        if (localized == LocalizedObject.NONE) {
            possibleTargets.addAll(Arrays.asList(master, channel, subChannel, sideChannel, otherNode, otherChannel));
        } else {
            possibleTargets.addAll(localizationChannel.getMasterNodes());
        }
        // A target outside the allowed set must make move() report FAILURE instead of throwing.
        boolean expectFailure = !possibleTargets.contains(targetChannel);

        try {
            // remember the current channel information
            Map<NodeObject, Node> channelInfo = getChannelInfo();
    
            // execute the move
            OpResult result = toMove.move(targetChannel.getFolder(), targetChannelId);
            // Commits the move before the status and object checks read the new state.
            t.commit(false);
    
            if (expectFailure) {
                assertEquals("Check result", Status.FAILURE, result.getStatus());
            } else {
                // assert that the move was successful
                assertEquals("Check result", Status.OK, result.getStatus());
                // Also refreshes the fields, so newChannelInfo below reflects the moved objects.
                assertFolderMoved(targetChannel, channelInfo);
    
                // get channel information after move
                Map<NodeObject, Node> newChannelInfo = getChannelInfo();
    
                // go through all channels and assert that the moved objects are dirted or removed in the publishqueue
                // only moved objects are dirted (if they were not localized in the target channel)
                // if the content was moved into a channel, the old versions are removed
                testContext.waitForDirtqueueWorker();
    
                // The dirtqueue worker was stopped at the start and is waited for above, so the
                // queue entries read below come from the move and its commit.
                List<Folder> folders = Arrays.asList(movedFolder, subfolder, subSubFolder);
                List<Page> pages = Arrays.asList(page1, page2);
                List<File> files = Arrays.asList(file1, file2);
                // Checks the publish queue of every node, including those of the other node,
                // whether or not the move touched them.
                for (Node checkedNode : Arrays.asList(master, channel, subChannel, sideChannel, otherNode, otherChannel)) {
                    // A node held the tree before the move if it is the source or one of its
                    // channels, and holds it after the move if it is the target or one of its
                    // channels.
                    boolean containedBeforeMove = (checkedNode.equals(sourceChannel) || checkedNode.isChannelOf(sourceChannel));
                    boolean containedAfterMove = (checkedNode.equals(targetChannel) || checkedNode.isChannelOf(targetChannel));
    
                    // check dirted objects
                    List<Integer> dirtedFolderIds = PublishQueue.getDirtedObjectIds(Folder.class, false, checkedNode);
                    List<Integer> dirtedPageIds = PublishQueue.getDirtedObjectIds(Page.class, false, checkedNode);
                    List<Integer> dirtedFileIds = PublishQueue.getDirtedObjectIds(File.class, false, checkedNode);
    
                    String dirtMessage = "be dirted for " + checkedNode.getFolder().getName();
                    // An object must be dirted in a node only if the node now holds the tree, the
                    // object's channel changed, and the node has no own localized variant of it;
                    // in every other case it must not be dirted.
                    for (Folder folder : folders) {
                        assertIdContained(dirtMessage, folder, dirtedFolderIds,
                                containedAfterMove && wasMoved(channelInfo, newChannelInfo, folder) && !isLocalized(folder, checkedNode));
                    }
                    for (Page page : pages) {
                        assertIdContained(dirtMessage, page, dirtedPageIds, containedAfterMove && wasMoved(channelInfo, newChannelInfo, page) && !isLocalized(page, checkedNode));
                    }
                    for (File file : files) {
                        // For files only the positive case is asserted; a file that does not meet
                        // the condition is not checked in the dirted list.
                        if (containedAfterMove && wasMoved(channelInfo, newChannelInfo, file) && !isLocalized((ContentFile) file, checkedNode)) {
                            assertIdContained(dirtMessage, file, dirtedFileIds, true);
                        }
                    }
    
                    // check "to-be-removed" objects
                    List<Integer> removedFolderIds = PublishQueue.getRemovedObjectIds(Folder.class, false, checkedNode);
                    List<Integer> removedPageIds = PublishQueue.getRemovedObjectIds(Page.class, false, checkedNode);
                    List<Integer> removedFileIds = PublishQueue.getRemovedObjectIds(File.class, false, checkedNode);
    
                    String removeMessage = "be removed from " + checkedNode.getFolder().getName();
                    for (Folder folder : folders) {
                        // Objects must be queued for removal exactly in nodes that held the tree
                        // before the move and no longer hold it after.
                        assertIdContained(removeMessage, folder, removedFolderIds, containedBeforeMove && !containedAfterMove);
                    }
                    for (Page page : pages) {
                        assertIdContained(removeMessage, page, removedPageIds, containedBeforeMove && !containedAfterMove);
                    }
                    for (File file : files) {
                        assertIdContained(removeMessage, file, removedFileIds, containedBeforeMove && !containedAfterMove);
                    }
                }
    
                // check logcmd for move logs
                for (Folder folder : folders) {
                    // Only objects whose channel changed must have a logcmd row; the second id is
                    // the target's master root folder for folders and the target channel id for
                    // pages and files.
                    if (wasMoved(channelInfo, newChannelInfo, folder)) {
                        assertLogCmdEntry(387, 10002, ObjectTransformer.getInt(folder.getId(), 0), ObjectTransformer.getInt(targetChannel.getFolder().getMaster().getId(), 0));
                    }
                }
                for (Page page : pages) {
                    if (wasMoved(channelInfo, newChannelInfo, page)) {
                        assertLogCmdEntry(387, 10007, ObjectTransformer.getInt(page.getId(), 0), targetChannelId);
                    }
                }
                for (File file : files) {
                    if (wasMoved(channelInfo, newChannelInfo, file)) {
                        assertLogCmdEntry(387, 10008, ObjectTransformer.getInt(file.getId(), 0), targetChannelId);
                    }
                }
    
                // publish into all channels and check CR
                testContext.publish(false);
                assertObjectsCR();
            }
        } finally {
            // Runs whether the move succeeded, failed or an assertion threw, so the transaction is
            // committed either way.
            t.commit(false);
        }
    }

    @Test
    public void testImport() throws Exception {
        // helper instance for import/export tests
        ContentNodeImportExportHelper importHelper = new ContentNodeImportExportHelper(testContext);

        // stop the dirtqueue worker for test checks
        testContext.getContext().stopDirtQueueWorker();

        Transaction t = TransactionManager.getCurrentTransaction();
        Folder toMove = t.getObject(Folder.class, movedFolder.getId(), true);
        Node sourceChannel = getNode(source);
        Node targetChannel = getNode(target);
        Node localizationChannel = getNode(locchannel);
        int targetChannelId = ObjectTransformer.getInt(targetChannel.getId(), 0);

        // move is only allowed for valid localizations
        Set<Node> possibleTargets = new HashSet<>();
        if (localized == LocalizedObject.NONE) {
            possibleTargets.addAll(Arrays.asList(master, channel, subChannel, sideChannel, otherNode, otherChannel));
        } else {
            possibleTargets.addAll(localizationChannel.getMasterNodes());
        }
        boolean expectFailure = !possibleTargets.contains(targetChannel);

        try {
            // export everything
            BuildInformation exportBuild = importHelper.exportData("Export everything", new Included(master.getFolder()),
                    new Included(channel.getFolder()), new Included(subChannel.getFolder()), new Included(sideChannel.getFolder()),
                    new Included(otherNode.getFolder()), new Included(otherChannel.getFolder()));

            // remember the current channel information
            Map<NodeObject, Node> channelInfo = getChannelInfo();

            // move the folder
            OpResult result = toMove.move(targetChannel.getFolder(), targetChannelId);
            // The move is committed before the import so the import works against the moved state.
            t.commit(false);

            if (expectFailure) {
                assertEquals("Check result", Status.FAILURE, result.getStatus());
            } else {
                // assert that the move was successful
                assertEquals("Check result", Status.OK, result.getStatus());
                assertFolderMoved(targetChannel, channelInfo);

                // import (overwrite) from export
                ImportInformation info = importHelper.addNewImport(new java.io.File(importHelper.outputPath, exportBuild.getFilename()));
                // Overwrite is chosen as conflict behavior so the imported data replaces the moved
                // objects.
                Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
                theImport.invoke();
                t.commit(false);

                // the folder must again be located in its original source channel
                channelInfo.clear();
                // With an empty map every old channel is null, so getExpectedTargetChannel expects
                // the source node itself if it is a channel, or null if it is a master.
                assertFolderMoved(sourceChannel, channelInfo);
            }
        } finally {
            t.commit(false);
        }
    }

    /**
     * Returns true, if the object is localized in the given node
     * @param object object
     * @param channel channel
     * @return true iff the object is localized in the channel
     * @throws NodeException
     */
    protected boolean isLocalized(LocalizableNodeObject<? extends NodeObject> object, Node channel) throws NodeException {
        // An object counts as localized when the channel has a variant that differs from the
        // object itself; no variant, or the object itself as variant, gives false.
        NodeObject variant = MultichannellingFactory.getChannelVariant(object, channel);
        if (variant != null) {
            return !object.equals(variant);
        }
        return false;
    }

    /**
     * Asserts presence when expected is true and absence when it is false; the id defaults to 0
     * when it cannot be read as a number.
     */
    protected void assertIdContained(String message, NodeObject object, List<Integer> ids, boolean expected) throws Exception {
        int id = ObjectTransformer.getInt(object.getId(), 0);
        if (expected) {
            assertTrue(object + " should " + message, ids.contains(id));
        } else {
            assertFalse(object + " should not " + message, ids.contains(id));
        }
    }

    /**
     * Snapshot of each object's current channel, keyed by the field instances; wasMoved compares
     * two snapshots and assertFolderMoved uses one to find each object's old channel.
     */
    protected Map<NodeObject, Node> getChannelInfo() throws NodeException {
        Map<NodeObject, Node> channelInfo = new HashMap<>();

        channelInfo.put(movedFolder, movedFolder.getChannel());
        channelInfo.put(subfolder, subfolder.getChannel());
        channelInfo.put(subSubFolder, subSubFolder.getChannel());

        channelInfo.put(page1, page1.getChannel());
        channelInfo.put(page2, page2.getChannel());

        channelInfo.put(file1, file1.getChannel());
        channelInfo.put(file2, file2.getChannel());

        return channelInfo;
    }

    /**
     * Example: a page in channel before and subChannel after counts as moved; one in channel both
     * times does not; an object whose channel is null in either snapshot always counts as moved.
     */
    protected boolean wasMoved(Map<NodeObject, Node> oldChannelInfo, Map<NodeObject, Node> currentChannelInfo, NodeObject object) {
        // if a channel is missing before or after the move, we consider the object as moved
        if (oldChannelInfo.get(object) == null || currentChannelInfo.get(object) == null) {
            return true;
        } else {
            return !oldChannelInfo.get(object).equals(currentChannelInfo.get(object));
        }
    }

    /**
     * Reloads the objects first so node and channel are read from the committed state after the
     * move or import.
     */
    protected void assertFolderMoved(Node targetNode, Map<NodeObject, Node> channelInfo) throws Exception {
        refreshObjectInstances();

        // The moved folder must be a subfolder of the root folder of the targetNode
        List<Folder> folders = targetNode.getFolder().getChildFolders();
        assertTrue("Folder must have been moved to " + targetNode.getMaster(), folders.contains(movedFolder));
    
        
        // The moved folder is passed null as old channel, so it lands in the target node if that
        // is a channel and gets a null channel for a master. Objects below it keep their old
        // channel when it is the target or lies below it.
        assertNode(movedFolder, targetNode.getMaster(), getExpectedTargetChannel(targetNode, null));
        for (Folder f : Arrays.asList(subfolder, subSubFolder)) {
            assertNode(f, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(f)));
        }
        for (Page p : Arrays.asList(page1, page2)) {
            assertNode(p, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(p)));
        }
        for (File f : Arrays.asList(file1, file2)) {
            assertNode(f, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(f)));
        }
    }

    /**
     * Return the expected channel an object must now have, when it was localized in oldChannel, the object
     * moves to the given targetNode.
     * @param targetNode node where the object was moved
     * @param oldChannel channel, where the object was localized
     * @return expected channel
     * @throws NodeException
     */
    protected Node getExpectedTargetChannel(Node targetNode, Node oldChannel) throws NodeException {
        // objects that move from channels into the master, change their channel to null
        if (oldChannel != null && targetNode != null && (oldChannel.equals(targetNode) || oldChannel.isChannelOf(targetNode))) {
            // Worked cases: target channel with old subChannel keeps subChannel; target
            // sideChannel with old channel gives sideChannel; target master with no old channel
            // gives null.
            return oldChannel;
        } else if (targetNode.isChannel()) {
            return targetNode;
        } else {
            return null;
        }
    }

    /**
     * Assert that all objects are published correctly into channels
     * @throws Exception
     */
    protected void assertObjectsCR() throws Exception {
        // Every one of the six nodes must have a content map; each object is then checked against
        // that node's datasource.
        for (Node checkedNode : Arrays.asList(master, channel, subChannel, sideChannel, otherNode, otherChannel)) {
            ContentMap contentMap = checkedNode.getContentMap();
            assertNotNull(checkedNode.getFolder().getName() + " must publish into a contentmap", contentMap);

            CNWriteableDatasource datasource = contentMap.getDatasource();

            // check that the objects are published as expected (may or may not be contained, depending on inheritance)
            for (Folder folder : Arrays.asList(movedFolder, subfolder, subSubFolder)) {
                assertObjectCR(folder, checkedNode, datasource);
            }
            for (Page page : Arrays.asList(page1, page2)) {
                assertObjectCR(page, checkedNode, datasource);
            }
            for (File file : Arrays.asList(file1, file2)) {
                assertObjectCR((ContentFile) file, checkedNode, datasource);
            }
        }
    }

    /**
     * Assert that the object is published correctly in the given node
     * @param object tested object
     * @param node tested node
     * @param datasource tested contentmap datasource
     * @throws Exception
     */
    protected <T extends NodeObject> void assertObjectCR(LocalizableNodeObject<T> object, Node node, Datasource datasource) throws Exception {
        // Objects are looked up in the content repository by their type code and id joined by a
        // dot.
        String ttype = ObjectTransformer.getString(object.getTType(), null);

        // check that the object is in the datasource
        Resolvable res = PortalConnectorFactory.getContentObject(ttype + "." + object.getId(), datasource);

        // Presence must match visibility exactly: visible objects must be found, objects not
        // visible must be absent.
        if (MultichannellingFactory.isVisibleInNode(node, object)) {
            assertNotNull(object + " must be contained in CR of " + node.getFolder().getName(), res);
        } else {
            assertNull(object + " must not be contained in CR of " + node.getFolder().getName(), res);
        }

        // if the object is localized in the given channel, assert that the variant is found
        T variant = MultichannellingFactory.getChannelVariant(object, node);
        // When the node has its own localized variant, that variant must be published as well,
        // under its own id.
        if (variant != null && !object.equals(variant)) {
            // check that the (localized) object is in the datasource
            res = PortalConnectorFactory.getContentObject(ttype + "." + variant.getId(), datasource);
            assertNotNull(variant + " must be contained in CR of " + node.getFolder().getName(), res);
        }
    }

    /**
     * Folders report their node through getNode(); the page and file overloads use getOwningNode()
     * instead.
     */
    protected void assertNode(Folder folder, Node node, Node channel) throws Exception {
        assertEquals(folder + " must belong to node " + node + " now", node, folder.getNode());
        assertEquals(folder + " must belong to channel " + channel + " now", channel, folder.getChannel());
    }

    protected void assertNode(Page page, Node node, Node channel) throws Exception {
        assertEquals(page + " must belong to node " + node + " now", node, page.getOwningNode());
        assertEquals(page + " must belong to channel " + channel + " now", channel, page.getChannel());
    }

    protected void assertNode(File file, Node node, Node channel) throws Exception {
        assertEquals(file + " must belong to node " + node + " now", node, ((ContentFile) file).getOwningNode());
        assertEquals(file + " must belong to channel " + channel + " now", channel, file.getChannel());
    }

    /**
     * Passes only if at least one logcmd row matches all four values; the statement binds them to
     * the placeholders in the order given.
     */
    protected void assertLogCmdEntry(int cmdDescId, int objType, int objId, int objId2) throws Exception {
        RecordCounter exec = new RecordCounter() {
            public void prepareStatement(PreparedStatement stmt) throws SQLException {
                stmt.setInt(1, cmdDescId);
                stmt.setInt(2, objType);
                stmt.setInt(3, objId);
                stmt.setInt(4, objId2);
            };
        };

        // search for logcmd entries with the correct data
        DBUtils.executeStatement("SELECT * FROM logcmd WHERE cmd_desc_id = ? AND o_type = ? AND o_id = ? AND o_id2 = ?", exec);

        assertTrue("Logcmd entry for " + cmdDescId + ", " + objType + ", " + objId + ", " + objId2 + " not found", exec.getCount() > 0);
    }

    /**
     * Loads each object again by id from the current transaction and replaces the field with the
     * result.
     */
    protected void refreshObjectInstances() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();

        movedFolder = t.getObject(Folder.class, movedFolder.getId());
        subfolder = t.getObject(Folder.class, subfolder.getId());
        subSubFolder = t.getObject(Folder.class, subSubFolder.getId());

        page1 = t.getObject(Page.class, page1.getId());
        page2 = t.getObject(Page.class, page2.getId());

        file1 = t.getObject(File.class, file1.getId());
        file2 = t.getObject(File.class, file2.getId());
    }

    /**
     * Every Channel constant is handled by its own case; the default branch throws NodeException.
     */
    protected Node getNode(Channel c) throws NodeException {
        switch (c) {
        case MASTER:
            return master;
        case CHANNEL:
            return channel;
        case SUBCHANNEL:
            return subChannel;
        case SIDECHANNEL:
            return sideChannel;
        case OTHERMASTER:
            return otherNode;
        case OTHERCHANNEL:
            return otherChannel;
        default:
            throw new NodeException("No channel given");
        }
    }

    /**
     * Executor that counts the rows of the result set; each instance starts at zero and is meant
     * for one query.
     */
    protected static class RecordCounter extends SQLExecutor {
        protected int count = 0;

        public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
            while (rs.next()) {
                count++;
            }
        }

        public int getCount() {
            return count;
        }
    };
}
