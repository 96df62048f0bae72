/*
 * Runs unlocalization of pages, images, files, templates and folders in a channel by calling the
 * unlocalize method of each REST resource implementation directly, then checking what is stored
 * afterwards. Each test creates a new folder under the root folder of the node with id 10, creates
 * and commits master objects in it, and may save channel copies with setChannelInfo. It then sends
 * an UnlocalizeRequest for the channelId taken from AbstractMultichannellingSandboxTest and
 * asserts an OK response. The results are read in a transaction newly started by testContext,
 * first in the master view and then, after setChannelId, in the channel view, where isInherited
 * shows whether the channel sees the master object. Every test that switches to the channel view
 * ends with resetChannel.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.request.UnlocalizeRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.impl.FileResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.ImageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.TemplateResourceImpl;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Testcases for unlocalization of objects
 */
public class UnlocalizeSandboxTest extends AbstractMultichannellingSandboxTest {
    /**
     * Inherited case for pages: the page exists only in the master and is never copied into the
     * channel. Unlocalizing it there has nothing to remove, so the test expects an OK response,
     * the page still present in the master, and the page still inherited when read in the channel.
     */
    @Test
    public void testUnlocalizeInheritedPage() throws Exception {
        // Starts from the transaction TransactionManager reports as current; t serves both to
        // build the objects and, through setTransaction, as the resource's transaction.
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        // A new folder under the node's root folder holds the test objects; the page below takes
        // this folder's id as its folder id.
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        // The folder is committed before the page is created in it, and the page is committed
        // before the resource is called, so the resource sees both objects as stored.
        t.commit(false);
        Page unlocalizeTestPage = t.createObject(Page.class);
        // The page uses the existing template with id 79; every page these tests create uses the
        // same id.
        unlocalizeTestPage.setTemplateId(79);
        unlocalizeTestPage.setName("unlocalizeInfoPage");
        unlocalizeTestPage.setFolderId(testFolder.getId());
        unlocalizeTestPage.setFilename("unlocalizeInfoPage.html");
        unlocalizeTestPage.save();
        t.commit(false);

        // The resource gets t through setTransaction, the same transaction the setup used.
        PageResourceImpl pageResource = new PageResourceImpl();
        pageResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        // Integer.MAX_VALUE (2147483647) is the largest value the int setter accepts; the checks
        // below read the results right after unlocalize returns, so they count on the work having
        // finished within this foreground time. Every request in these tests sets the same value.
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        // channelId names the channel in which the object is unlocalized; here the master page id
        // is passed below, because no channel copy exists.
        unlocalizeRequest.setChannelId(channelId);
        // getId is converted with ObjectTransformer.getInt, because the resource takes the id as
        // an int.
        GenericResponse response = pageResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestPage.getId(), -1), unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        // The checks run in a newly started transaction rather than in t, which made the call.
        t = testContext.startTransactionWithPermissions(true);
        unlocalizeTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("Check if the page still exists.", unlocalizeTestPage);

        // Test in sync target channel.
        t.setChannelId(channelId);
        // With the channel set, getObject with the master page id returns what the channel sees;
        // isInherited true means the channel shows the master page and holds no copy of its own.
        unlocalizeTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("Check if the page exists.", unlocalizeTestPage);
        assertTrue("Check if the page is still inherited in channel.", unlocalizeTestPage.isInherited());
        // resetChannel returns t to the master view so the channel setting does not carry over
        // into later reads.
        t.resetChannel();
    }

    /**
     * Localized case for pages: a copy of the master page is saved into the channel, then
     * unlocalized by the copy's own id. The copy must be deleted, and the channel must again
     * inherit the master page.
     */
    @Test
    public void testUnlocalizeLocalizedPage() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();

        // Create test page in master node root folder
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);
        Page unlocalizeTestPage = t.createObject(Page.class);
        unlocalizeTestPage.setTemplateId(79);
        unlocalizeTestPage.setName("unlocalizeInfoPage");
        unlocalizeTestPage.setFolderId(testFolder.getId());
        unlocalizeTestPage.setFilename("unlocalizeInfoPage.html");
        unlocalizeTestPage.save();
        t.commit(false);
        // Create localized copy in channel
        Page unlocalizeTestPageLocalized = unlocalizeTestPage.copy();
        // The copy gets the master page's channel set id, which makes it the channel's version of
        // that page; the recursive folder test shows such a copy is what the channel returns for
        // the master id.
        unlocalizeTestPageLocalized.setChannelInfo(channelId, unlocalizeTestPage.getChannelSetId());
        unlocalizeTestPageLocalized.save();
        // The copy is committed before the resource is called, so it is stored when the unlocalize
        // request looks for it.
        t.commit(false);

        PageResourceImpl pageResource = new PageResourceImpl();
        pageResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);

        // Unlocalize channel localized page
        GenericResponse response = pageResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestPageLocalized.getId(), -1), unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        // In the new transaction the master id must still resolve, while the copy's id must give
        // null, showing the copy no longer exists.
        t = testContext.startTransactionWithPermissions(true);
        // The master page should still exist
        unlocalizeTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("Check if the page still exists.", unlocalizeTestPage);
        // The localized page should have been removed.
        unlocalizeTestPageLocalized = t.getObject(Page.class, unlocalizeTestPageLocalized.getId());
        assertNull("Check if the localized page still exists.", unlocalizeTestPageLocalized);

        // Test in sync target channel.
        t.setChannelId(channelId);
        // Asking the channel for the master id now yields an inherited page, the same result as
        // the inherited case, so the channel is back to how it was before the copy was made.
        unlocalizeTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("Check if the page exists.", unlocalizeTestPage);
        assertTrue("Check if the page is still inherited in channel.", unlocalizeTestPage.isInherited());
        t.resetChannel();
    }

    /**
     * Local case for pages: setChannelInfo is called on a new page, not on a copy, so the page
     * lives only in the channel. With no master page to fall back to, unlocalizing must remove it
     * from the channel entirely.
     */
    @Test
    public void testUnlocalizeLocalPage() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();

        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);
        Page unlocalizeTestPage = t.createObject(Page.class);
        unlocalizeTestPage.setTemplateId(79);
        unlocalizeTestPage.setName("unlocalizeTestPage");
        unlocalizeTestPage.setFolderId(testFolder.getId());
        unlocalizeTestPage.setFilename("unlocalizeTestPage.html");
        // Create the page locally in the channel
        unlocalizeTestPage.setChannelInfo(channelId, unlocalizeTestPage.getChannelSetId());
        unlocalizeTestPage.save();
        t.commit(false);

        PageResourceImpl pageResource = new PageResourceImpl();
        pageResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);

        // Unlocalize the local page in the channel
        GenericResponse response = pageResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestPage.getId(), -1), unlocalizeRequest);
        // t is committed right after the call, before the response code is checked and before the
        // new transaction reads.
        t.commit(false);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);

        // Test in sync target channel.
        t.setChannelId(channelId);
        // Only the channel view is checked, because the page never existed in the master; null
        // here means the page is gone from the channel.
        unlocalizeTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNull("Check if the page exists.", unlocalizeTestPage);
        t.resetChannel();
    }

    /**
     * Inherited case for images: an image created only in the master is unlocalized in the channel
     * through ImageResourceImpl, and must stay in the master and stay inherited in the channel.
     */
    @Test
    public void testUnlocalizeInheritedImage() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        ImageFile unlocalizeTestImage = t.createObject(ImageFile.class);
        unlocalizeTestImage.setName("unlocalizeTestImage.jpg");
        unlocalizeTestImage.setFolderId(testFolder.getId());
        // The image content is supplied as a stream over a fixed byte array; closing a
        // ByteArrayInputStream has no effect, so the stream needs no cleanup.
        unlocalizeTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
        unlocalizeTestImage.save();
        // The image is committed before the resource call, as with the pages.
        t.commit(false);

        ImageResourceImpl imageResource = new ImageResourceImpl();
        imageResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        // The master image id is passed because nothing exists in the channel yet.
        GenericResponse response = imageResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestImage.getId(), -1),
                unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        // The master view is read first and must still contain the image.
        unlocalizeTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("Check if the image still exists.", unlocalizeTestImage);
        t.setChannelId(channelId);

        // The same id read with the channel set must give an image that is still inherited.
        unlocalizeTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("Check if the image exists.", unlocalizeTestImage);
        assertTrue("Check if the image is still inherited in channel.", unlocalizeTestImage.isInherited());
        t.resetChannel();
    }

    /**
     * Localized case for images: a copy saved into the channel under the master's channel set id
     * is unlocalized by its own id; afterwards the copy must be gone and the channel must inherit
     * the master image.
     */
    @Test
    public void testUnlocalizeLocalizedImage() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        ImageFile unlocalizeTestImage = t.createObject(ImageFile.class);
        unlocalizeTestImage.setName("unlocalizeTestImage.jpg");
        unlocalizeTestImage.setFolderId(testFolder.getId());
        unlocalizeTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
        unlocalizeTestImage.save();
        t.commit(false);

        // copy() returns a new image built from the master; after setChannelInfo and save it has
        // its own id, which is the id the resource receives below.
        ImageFile unlocalizeTestImageLocalized = unlocalizeTestImage.copy();
        unlocalizeTestImageLocalized.setChannelInfo(channelId, unlocalizeTestImage.getChannelSetId());
        unlocalizeTestImageLocalized.save();
        t.commit(false);

        ImageResourceImpl imageResource = new ImageResourceImpl();
        imageResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        // The copy's id, not the master's, is passed; the master id is used afterwards to check
        // both views.
        GenericResponse response = imageResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestImageLocalized.getId(), -1),
                unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        unlocalizeTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("Check if the image still exists.", unlocalizeTestImage);
        // A null result for the copy's id confirms it was deleted, while the master image read
        // just before must still exist.
        unlocalizeTestImageLocalized = t.getObject(ImageFile.class, unlocalizeTestImageLocalized.getId());
        assertNull("Check if the localized image still exists.", unlocalizeTestImageLocalized);
        t.setChannelId(channelId);

        unlocalizeTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("Check if the image exists.", unlocalizeTestImage);
        // In the channel the master id must now resolve to an inherited image.
        assertTrue("Check if the image is still inherited in channel.", unlocalizeTestImage.isInherited());
        t.resetChannel();
    }

    @Test
    @Ignore("Disabled unstable test")
    public void testUnlocalizeLocalImage() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        ImageFile unlocalizeTestImage = t.createObject(ImageFile.class);
        unlocalizeTestImage.setName("unlocalizeTestImage.jpg");
        unlocalizeTestImage.setFolderId(testFolder.getId());
        unlocalizeTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
        // Calling setChannelInfo before the first save creates the image in the channel only, with
        // its own channel set id.
        unlocalizeTestImage.setChannelInfo(channelId, unlocalizeTestImage.getChannelSetId());
        unlocalizeTestImage.save();
        t.commit(false);

        ImageResourceImpl imageResource = new ImageResourceImpl();
        imageResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        GenericResponse response = imageResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestImage.getId(), -1),
                unlocalizeRequest);
        // t is committed after the call, as in the other local-object tests.
        t.commit(false);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        t.setChannelId(channelId);

        unlocalizeTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        // Null in the channel view means the channel-only image was deleted.
        assertNull("Check if the image exists.", unlocalizeTestImage);
        t.resetChannel();
    }

    /**
     * Inherited case for plain files; three bytes of content are enough, since only existence and
     * inheritance are checked.
     */
    @Test
    public void testUnlocalizeInheritedFile() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        File unlocalizeTestFile = t.createObject(File.class);
        unlocalizeTestFile.setName("unlocalizeTestFile.bin");
        unlocalizeTestFile.setFolderId(testFolder.getId());
        // The content is a three-byte array wrapped in a stream; the same bytes are used by every
        // file these tests create.
        unlocalizeTestFile.setFileStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        unlocalizeTestFile.save();
        t.commit(false);

        FileResourceImpl fileResource = new FileResourceImpl();
        fileResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        // FileResourceImpl gets the master file id, as no channel copy exists.
        GenericResponse response = fileResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestFile.getId(), -1),
                unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        // The master file is read first in the new transaction, then the same id is read with the
        // channel set and must still be inherited.
        unlocalizeTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("Check if the file still exists.", unlocalizeTestFile);
        t.setChannelId(channelId);

        unlocalizeTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("Check if the file exists.", unlocalizeTestFile);
        assertTrue("Check if the file is still inherited in channel.", unlocalizeTestFile.isInherited());
        t.resetChannel();
    }

    /**
     * Localized case for files, with the same steps as for images: copy the master, move the copy
     * into the channel with the master's channel set id, and unlocalize the copy by its own id.
     */
    @Test
    public void testUnlocalizeLocalizedFile() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        File unlocalizeTestFile = t.createObject(File.class);
        unlocalizeTestFile.setName("unlocalizeTestFile.bin");
        unlocalizeTestFile.setFolderId(testFolder.getId());
        unlocalizeTestFile.setFileStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        unlocalizeTestFile.save();
        t.commit(false);

        File unlocalizeTestFileLocalized = unlocalizeTestFile.copy();
        // Sharing the master's channel set id makes the copy the channel's version of the master
        // file.
        unlocalizeTestFileLocalized.setChannelInfo(channelId, unlocalizeTestFile.getChannelSetId());
        unlocalizeTestFileLocalized.save();
        t.commit(false);

        FileResourceImpl fileResource = new FileResourceImpl();
        fileResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        // The copy's id drives the call; afterwards it must resolve to null while the master id
        // still resolves.
        GenericResponse response = fileResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestFileLocalized.getId(), -1),
                unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        unlocalizeTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("Check if the file still exists.", unlocalizeTestFile);
        unlocalizeTestFileLocalized = t.getObject(File.class, unlocalizeTestFileLocalized.getId());
        assertNull("Check if the localized file still exists.", unlocalizeTestFileLocalized);
        t.setChannelId(channelId);

        // In the channel the master id must give an inherited file again, now that the copy is
        // gone.
        unlocalizeTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("Check if the file exists.", unlocalizeTestFile);
        assertTrue("Check if the file is still inherited in channel.", unlocalizeTestFile.isInherited());
        t.resetChannel();
    }

    /**
     * Local case for files: the file is put into the channel before its first save, so after
     * unlocalizing it must be absent from the channel view.
     */
    @Test
    public void testUnlocalizeLocalFile() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        File unlocalizeTestFile = t.createObject(File.class);
        unlocalizeTestFile.setName("unlocalizeTestFile.bin");
        unlocalizeTestFile.setFolderId(testFolder.getId());
        unlocalizeTestFile.setFileStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        unlocalizeTestFile.setChannelInfo(channelId, unlocalizeTestFile.getChannelSetId());
        unlocalizeTestFile.save();
        t.commit(false);

        FileResourceImpl fileResource = new FileResourceImpl();
        fileResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        GenericResponse response = fileResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestFile.getId(), -1),
                unlocalizeRequest);
        // t is committed before the response check, as in the other local cases.
        t.commit(false);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        t.setChannelId(channelId);

        unlocalizeTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        // Null means the channel-only file was removed; the master view is not checked because the
        // file never existed there.
        assertNull("Check if the file exists.", unlocalizeTestFile);
        t.resetChannel();
    }

    /**
     * Inherited case for templates. Unlike the other types, the template resource is called inside
     * Trx.consume for the SystemUser with id 1, and no setTransaction call is made on it.
     */
    @Test
    public void testUnlocalizeInheritedTemplate() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        Template unlocalizeTestTemplate = t.createObject(Template.class);
        unlocalizeTestTemplate.setName("unlocalizeTestTemplate");
        unlocalizeTestTemplate.setFolderId(testFolder.getId());
        unlocalizeTestTemplate.setDescription("Test description");
        unlocalizeTestTemplate.setMlId(1);
        unlocalizeTestTemplate.setSource("test");
        unlocalizeTestTemplate.save();
        t.commit(false);

        // The SystemUser with id 1 is loaded through t and passed to Trx.consume together with the
        // lambda and the template id.
        SystemUser systemUser = t.getObject(SystemUser.class, 1);
        // The template id given as the last argument of Trx.consume is what the lambda receives as
        // templateId, so the request is built and the response checked inside the block.
        Trx.consume(systemUser, templateId -> {
            UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
            unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
            unlocalizeRequest.setChannelId(channelId);
            // A new TemplateResourceImpl is created for the call, with no transaction set on it.
            GenericResponse response = new TemplateResourceImpl().unlocalize(templateId, unlocalizeRequest);
            // The assertion runs inside the lambda, so a wrong response code is raised from within
            // Trx.consume.
            assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
        }, unlocalizeTestTemplate.getId());

        // The reads happen in a new transaction after Trx.consume has returned.
        t = testContext.startTransactionWithPermissions(true);
        unlocalizeTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("Check if the template still exists.", unlocalizeTestTemplate);
        t.setChannelId(channelId);

        // With the channel set, the master template id must give a template that is still
        // inherited.
        unlocalizeTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("Check if the template exists.", unlocalizeTestTemplate);
        assertTrue("Check if the template is still inherited in channel.", unlocalizeTestTemplate.isInherited());
        t.resetChannel();
    }

    /**
     * Localized case for templates: both the master and its channel copy are unlocked after
     * saving, and the copy is unlocalized by the system user through Trx.consume using the copy's
     * own id.
     */
    @Test
    public void testUnlocalizeLocalizedTemplate() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        Template unlocalizeTestTemplate = t.createObject(Template.class);
        unlocalizeTestTemplate.setName("unlocalizeTestFile.jpg");
        unlocalizeTestTemplate.setFolderId(testFolder.getId());
        unlocalizeTestTemplate.setDescription("Test description");
        unlocalizeTestTemplate.setMlId(1);
        unlocalizeTestTemplate.setSource("test");
        // The master template must not stay locked after saving
        unlocalizeTestTemplate.save();
        unlocalizeTestTemplate.unlock();
        t.commit(false);

        Template unlocalizeTestTemplateLocalized = unlocalizeTestTemplate.copy();
        unlocalizeTestTemplateLocalized.setChannelInfo(channelId, unlocalizeTestTemplate.getChannelSetId());
        unlocalizeTestTemplateLocalized.save();
        // testUnlockedLocked templates aside, testUnlocalizeLockedTemplate shows that a locked
        // channel copy survives unlocalizing, so the copy is unlocked here before the call that
        // must delete it.
        unlocalizeTestTemplateLocalized.unlock();
        t.commit(false);

        SystemUser systemUser = t.getObject(SystemUser.class, 1);
        // The copy's id, not the master's, is what the lambda receives.
        Trx.consume(systemUser, templateId -> {
            UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
            unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
            unlocalizeRequest.setChannelId(channelId);
            GenericResponse response = new TemplateResourceImpl().unlocalize(templateId, unlocalizeRequest);
            assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
        }, unlocalizeTestTemplateLocalized.getId());

        // Localized template should have been deleted.
        t = testContext.startTransactionWithPermissions(true);
        unlocalizeTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("Check if the template still exists.", unlocalizeTestTemplate);
        // The copy's id must give null, while the master template read just before must still
        // exist.
        unlocalizeTestTemplateLocalized = t.getObject(Template.class, unlocalizeTestTemplateLocalized.getId());
        assertNull("Check if the localized template still exists.", unlocalizeTestTemplateLocalized);
        t.setChannelId(channelId);

        // In the channel the master id must again resolve to an inherited template.
        unlocalizeTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("Check if the template exists.", unlocalizeTestTemplate);
        assertTrue("Check if the template is still inherited in channel.", unlocalizeTestTemplate.isInherited());
        t.resetChannel();
    }

    /**
     * Local case for templates: the template is created in the channel before its first save,
     * unlocked, then unlocalized by the system user; afterwards the channel has no such template.
     */
    @Test
    public void testUnlocalizeLocalTemplate() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        Template unlocalizeTestTemplate = t.createObject(Template.class);
        unlocalizeTestTemplate.setName("unlocalizeTestFile.jpg");
        unlocalizeTestTemplate.setFolderId(testFolder.getId());
        unlocalizeTestTemplate.setDescription("Test description");
        unlocalizeTestTemplate.setMlId(1);
        unlocalizeTestTemplate.setSource("test");
        // Create the test template locally in the channel
        unlocalizeTestTemplate.setChannelInfo(channelId, unlocalizeTestTemplate.getChannelSetId());
        unlocalizeTestTemplate.save();
        // As with the localized template, the lock left after saving is released before the
        // unlocalize call.
        unlocalizeTestTemplate.unlock();
        t.commit(false);

        SystemUser systemUser = t.getObject(SystemUser.class, 1);
        Trx.consume(systemUser, templateId -> {
            UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
            unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
            unlocalizeRequest.setChannelId(channelId);
            GenericResponse response = new TemplateResourceImpl().unlocalize(templateId, unlocalizeRequest);
            assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());
        }, unlocalizeTestTemplate.getId());

        // Check that local template in channel is deleted
        t = testContext.startTransactionWithPermissions(true);
        t.setChannelId(channelId);

        // Null in the channel view means the channel-only template was deleted; the master view is
        // not checked.
        unlocalizeTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNull("Check if the template exists.", unlocalizeTestTemplate);
        t.resetChannel();
    }

    /**
     * Inherited case for folders: a subfolder of the test folder with no channel copy is
     * unlocalized and must stay inherited in the channel.
     */
    @Test
    public void testUnlocalizeInheritedFolder() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);
        // The folder under test is a child of testFolder, so its mother id is the test folder's id
        // rather than the root folder's.
        Folder unlocalizeTestFolder = t.createObject(Folder.class);
        unlocalizeTestFolder.setName("unlocalizeTestFolder");
        unlocalizeTestFolder.setMotherId(testFolder.getId());
        unlocalizeTestFolder.setDescription("Test description");
        unlocalizeTestFolder.save();
        t.commit(false);

        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        // FolderResourceImpl gets the master id of the subfolder, since no channel copy exists.
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestFolder.getId(), -1),
                unlocalizeRequest);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        unlocalizeTestFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("Check if the folder still exists.", unlocalizeTestFolder);
        t.setChannelId(channelId);

        // Read with the channel set, the subfolder must still be inherited.
        unlocalizeTestFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("Check if the folder exists.", unlocalizeTestFolder);
        assertTrue("Check if the folder is still inherited in channel.", unlocalizeTestFolder.isInherited());
        t.resetChannel();
    }

    @Test
    @Ignore("Disable unstable test")
    public void testUnlocalizeLocalizedFolder() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);
        Folder unlocalizeTestFolder = t.createObject(Folder.class);
        unlocalizeTestFolder.setName("unlocalizeTestFolder");
        unlocalizeTestFolder.setMotherId(testFolder.getId());
        unlocalizeTestFolder.setDescription("Test description");
        unlocalizeTestFolder.save();
        t.commit(false);
        Folder unlocalizeTestFolderLocalized = unlocalizeTestFolder.copy();
        // The copy takes the master subfolder's channel set id, making it the channel's version of
        // that subfolder.
        unlocalizeTestFolderLocalized.setChannelInfo(channelId, unlocalizeTestFolder.getChannelSetId());
        unlocalizeTestFolderLocalized.save();
        t.commit(false);

        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestFolderLocalized.getId(), -1), unlocalizeRequest);
        t.commit(false);

        // The thread sleeps 2000 ms after the commit, before the response code is checked and the
        // new transaction reads the folders.
        Thread.sleep(2000);
        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        // The master folder should still exist
        unlocalizeTestFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("Check if the folder still exists.", unlocalizeTestFolder);
        // The localized folder should have been removed.
        unlocalizeTestFolderLocalized = t.getObject(Folder.class, unlocalizeTestFolderLocalized.getId());
        assertNull("Check if the localized folder still exists.", unlocalizeTestFolderLocalized);

        // Test in sync target channel.
        t.setChannelId(channelId);
        unlocalizeTestFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("Check if the folder exists.", unlocalizeTestFolder);
        assertTrue("Check if the folder is still inherited in channel.", unlocalizeTestFolder.isInherited());
        t.resetChannel();
    }

    /**
     * Local case for folders: the subfolder exists only in the channel, so after unlocalizing and
     * committing it must be absent from the channel view.
     */
    @Test
    public void testUnlocalizeLocalFolder() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("UnlocalizeInfoTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        Folder unlocalizeTestFolder = t.createObject(Folder.class);
        unlocalizeTestFolder.setName("unlocalizeTestFolder");
        unlocalizeTestFolder.setMotherId(testFolder.getId());
        unlocalizeTestFolder.setDescription("Test description");
        // setChannelInfo before save makes the folder channel-only, with its own channel set id.
        unlocalizeTestFolder.setChannelInfo(channelId, unlocalizeTestFolder.getChannelSetId());
        unlocalizeTestFolder.save();
        t.commit(false);

        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(unlocalizeTestFolder.getId(), -1),
                unlocalizeRequest);
        t.commit(false);

        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        t = testContext.startTransactionWithPermissions(true);
        t.setChannelId(channelId);

        unlocalizeTestFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        // Null here shows the channel-only folder was removed.
        assertNull("Check if the folder exists.", unlocalizeTestFolder);
        t.resetChannel();
    }

    /**
     * Checks the recursive flag on a folder that has five kinds of channel copies. The first call,
     * non-recursive and with no types set, removes only the folder's own copy; the second call,
     * recursive with all five types listed, removes every copy, after which each object is
     * inherited in the channel.
     */
    @Test
    public void testUnlocalizeFolderRecursive() throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeRootFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("ChannelSyncTest");
        testFolder.setMotherId(masterNodeRootFolder.getId());
        testFolder.save();
        t.commit(false);

        Template unlocalizeTestTemplate = t.createObject(Template.class);
        unlocalizeTestTemplate.setName("unlocalizeTestTemplate");
        unlocalizeTestTemplate.setDescription("Some sample description");
        unlocalizeTestTemplate.setMlId(1);
        unlocalizeTestTemplate.setSource("some sample source");
        unlocalizeTestTemplate.setFolderId(testFolder.getId());
        unlocalizeTestTemplate.save();
        // Besides its folder id, the template is linked to testFolder through setTemplates, and
        // testFolder is saved again to store that link.
        testFolder.setTemplates(Arrays.asList(unlocalizeTestTemplate));
        testFolder.save();

        // One object of each of the five kinds is created in testFolder; all are committed
        // together at the next commit.
        Page unlocalizeTestPage = t.createObject(Page.class);
        unlocalizeTestPage.setTemplateId(79);
        unlocalizeTestPage.setName("unlocalizeTestPage");
        unlocalizeTestPage.setFolderId(testFolder.getId());
        unlocalizeTestPage.setFilename("unlocalizeTestPage.html");
        unlocalizeTestPage.save();

        Folder unlocalizeTestFolder = t.createObject(Folder.class);
        unlocalizeTestFolder.setName("unlocalizeTestFolder");
        unlocalizeTestFolder.setMotherId(testFolder.getId());
        unlocalizeTestFolder.setPublishDir("/syncSubTestFolder");
        unlocalizeTestFolder.save();

        File unlocalizeTestFile = t.createObject(File.class);
        unlocalizeTestFile.setName("unlocalizeTestFile");
        unlocalizeTestFile.setFileStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        unlocalizeTestFile.setFolderId(testFolder.getId());
        unlocalizeTestFile.save();

        ImageFile unlocalizeTestImage = t.createObject(ImageFile.class);
        unlocalizeTestImage.setName("unlocalizeTestImage");
        unlocalizeTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
        unlocalizeTestImage.setFolderId(testFolder.getId());
        unlocalizeTestImage.save();

        // All master objects are committed once, before any copy is made from them.
        t.commit(false);

        // Create a channel localized version of the test folder
        Folder localizedTestFolder = testFolder.copy();
        // Name and publish directory are changed on the copy only; the master keeps its own.
        localizedTestFolder.setName("unlocalizeTestFolder");
        localizedTestFolder.setPublishDir("/unlocalizeTestFolder");
        // Passing testFolder's channel set id makes this the channel's version of testFolder; the
        // five copies below are made the same way from their own masters.
        localizedTestFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
        localizedTestFolder.save();

        // Create a channel localized version of the test template
        Template unlocalizeLocalizedTestTemplate = unlocalizeTestTemplate.copy();
        unlocalizeLocalizedTestTemplate.setName("unlocalizeLocalizedTestTemplate");
        unlocalizeLocalizedTestTemplate.setChannelInfo(channelId, unlocalizeTestTemplate.getChannelSetId());
        unlocalizeLocalizedTestTemplate.save();

        // Create a channel localized version of the test page
        Page unlocalizeLocalizedTestPage = unlocalizeTestPage.copy();
        unlocalizeLocalizedTestPage.setName("unlocalizeLocalizedTestPage");
        unlocalizeLocalizedTestPage.setFilename("unlocalizeLocalizedTestPage.html");
        unlocalizeLocalizedTestPage.setChannelInfo(channelId, unlocalizeTestPage.getChannelSetId());
        unlocalizeLocalizedTestPage.save();

        // Create a channel localized version of the test subfolder
        Folder unlocalizeLocalizedTestFolder = unlocalizeTestFolder.copy();
        unlocalizeLocalizedTestFolder.setName("unlocalizeLocalizedTestFolder");
        unlocalizeLocalizedTestFolder.setPublishDir("/unlocalizeLocalizedTestFolder");
        unlocalizeLocalizedTestFolder.setChannelInfo(channelId, unlocalizeTestFolder.getChannelSetId());
        unlocalizeLocalizedTestFolder.save();

        // Create a channel localized version of the test file
        File unlocalizeLocalizedTestFile = unlocalizeTestFile.copy();
        unlocalizeLocalizedTestFile.setName("unlocalizeLocalizedTestFile.bin");
        unlocalizeLocalizedTestFile.setChannelInfo(channelId, unlocalizeTestFile.getChannelSetId());
        unlocalizeLocalizedTestFile.save();

        // Create a channel localized version of the test image
        ImageFile unlocalizeLocalizedTestImage = unlocalizeTestImage.copy();
        unlocalizeLocalizedTestImage.setName("unlocalizeLocalizedTestImage");
        unlocalizeLocalizedTestImage.setChannelInfo(channelId, unlocalizeTestImage.getChannelSetId());
        unlocalizeLocalizedTestImage.save();

        // All six copies are committed together before the first unlocalize.
        t.commit(false);

        // One request object serves both calls; its recursive flag and types change between them,
        // while channel id and foreground time stay set.
        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);

        // At first only unlocalize the folder
        unlocalizeRequest.setRecursive(false);
        // No types are set for this call, and the assertions below show that only the folder's own
        // copy is removed.
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(localizedTestFolder.getId(), -1),
                unlocalizeRequest);
        // The thread sleeps 2000 ms, then t is committed with true before the response is checked.
        Thread.sleep(2000);
        t.commit(true);

        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        // Check the results in master node
        t = testContext.startTransactionWithPermissions(true);
        Folder checkMasterTestFolder = t.getObject(Folder.class, testFolder.getId());
        assertNotNull("The test folder should exist in master node", checkMasterTestFolder);
        // The folder copy's id resolves to null after the first call, while each of the five other
        // copies checked below must still resolve.
        Folder checkMasterTestFolderLocalized = t.getObject(Folder.class, localizedTestFolder.getId());
        assertNull("Test localized folder should not exist.", checkMasterTestFolderLocalized);

        Template checkMasterTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("The test template should exist in master node", checkMasterTestTemplate);
        Template checkMasterTestTemplateLocalized = t.getObject(Template.class, unlocalizeLocalizedTestTemplate.getId());
        // The template copy still exists, so in the channel view below the template is not
        // inherited; the same holds for the page, file and image copies.
        assertNotNull("Test localized template should exist.", checkMasterTestTemplateLocalized);

        Page checkMasterTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("The test page should exist in master node", checkMasterTestPage);
        Page checkMasterTestPageLocalized = t.getObject(Page.class, unlocalizeLocalizedTestPage.getId());
        assertNotNull("Test localized page should exist.", checkMasterTestPageLocalized);

        File checkMasterTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("The test file should exist in master node", checkMasterTestFile);
        File checkMasterTestFileLocalized = t.getObject(File.class, unlocalizeLocalizedTestFile.getId());
        assertNotNull("Test localized file should exist.", checkMasterTestFileLocalized);

        ImageFile checkMasterTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("The test template should exist in master node", checkMasterTestImage);
        ImageFile checkMasterTestImageLocalized = t.getObject(ImageFile.class, unlocalizeLocalizedTestImage.getId());
        assertNotNull("Test localized template should exist.", checkMasterTestImageLocalized);

        // Test in sync target channel.
        t.setChannelId(channelId);
        // testFolder is inherited in the channel again, because its copy was removed.
        Folder checkChannelTestFolder = t.getObject(Folder.class, testFolder.getId());
        assertNotNull("The test folder should exist in channel node", checkChannelTestFolder);
        assertTrue("Test folder in channel should be inherited now.", checkChannelTestFolder.isInherited());

        // The master ids of the template, page, subfolder, file and image still resolve in the
        // channel to their copies, so isInherited is false for each of them.
        Template tmpTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("The test template should exist in channel node", tmpTemplate);
        assertFalse("Check if the template is still localized and not inherited.", tmpTemplate.isInherited());
        Page tmpPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("The test page should exist in channel node", tmpPage);
        assertFalse("Check if the page is still localized and not inherited.", tmpPage.isInherited());
        Folder tmpFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("The test folder should exist in channel node", tmpFolder);
        assertFalse("Check if the folder is still localized and not inherited.", tmpFolder.isInherited());
        File tmpFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("The test file should exist in channel node", tmpFile);
        assertFalse("Check if the file is still localized and not inherited.", tmpFile.isInherited());
        ImageFile tmpImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("The test image should exist in channel node", tmpImage);
        assertFalse("Check if the image is still localized and not inherited.", tmpImage.isInherited());
        t.resetChannel();

        // Now recreate the channel localized copy of the root folder again
        localizedTestFolder = testFolder.copy();
        // A new copy is needed because the first call deleted the previous one; the variable now
        // holds the new copy, whose id is used in the second call and in the null check
        // afterwards.
        localizedTestFolder.setName("unlocalizeTestFolder");
        localizedTestFolder.setPublishDir("/unlocalizeTestFolder");
        localizedTestFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
        localizedTestFolder.save();
        t.commit(false);

        // Now unlocalize recursive
        unlocalizeRequest.setRecursive(true);
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        // All five types are listed together with the recursive flag, so every kind of copy inside
        // the folder is in scope for this call.
        unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.page, UnlocalizeRequest.Type.file,
                UnlocalizeRequest.Type.template, UnlocalizeRequest.Type.image, UnlocalizeRequest.Type.folder));
        response = folderResource.unlocalize(ObjectTransformer.getInt(localizedTestFolder.getId(), -1), unlocalizeRequest);
        t.commit(true);
        
        
        // now check again
        t = testContext.startTransactionWithPermissions(false);
        // Check the results in master node
        checkMasterTestFolder = t.getObject(Folder.class, testFolder.getId());
        assertNotNull("The test folder should exist in master node", checkMasterTestFolder);
        // The new folder copy's id must resolve to null as well.
        checkMasterTestFolderLocalized = t.getObject(Folder.class, localizedTestFolder.getId());
        assertNull("Test localized folder should not exist.", checkMasterTestFolderLocalized);

        checkMasterTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("The test template should exist in master node", checkMasterTestTemplate);
        // Each copy that survived the first call must now be gone from the master view; for
        // example the template copy, non-null after the first call, must now be null.
        checkMasterTestTemplateLocalized = t.getObject(Template.class, unlocalizeLocalizedTestTemplate.getId());
        assertNull("Test localized template should not exist.", checkMasterTestTemplateLocalized);

        checkMasterTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("The test page should exist in master node", checkMasterTestPage);
        checkMasterTestPageLocalized = t.getObject(Page.class, unlocalizeLocalizedTestPage.getId());
        assertNull("Test localized page should not exist.", checkMasterTestPageLocalized);

        checkMasterTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("The test file should exist in master node", checkMasterTestFile);
        checkMasterTestFileLocalized = t.getObject(File.class, unlocalizeLocalizedTestFile.getId());
        assertNull("Test localized file should not exist.", checkMasterTestFileLocalized);

        checkMasterTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("The test image should exist in master node", checkMasterTestImage);
        checkMasterTestImageLocalized = t.getObject(ImageFile.class, unlocalizeLocalizedTestImage.getId());
        assertNull("Test localized image should not exist.", checkMasterTestImageLocalized);

        // Test in sync target channel.
        t.setChannelId(channelId);
        checkChannelTestFolder = t.getObject(Folder.class, testFolder.getId());
        assertNotNull("The test folder should exist in channel node", checkChannelTestFolder);
        // testFolder stays inherited in the channel after the second call.
        assertTrue("Test folder in channel should be inherited now.", checkChannelTestFolder.isInherited());

        // Each master id now yields an inherited object in the channel, the opposite of the
        // non-recursive result above.
        tmpTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("The test template should exist in channel node", tmpTemplate);
        assertTrue("Check if the template is inherited.", tmpTemplate.isInherited());
        tmpPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("The test page should exist in channel node", tmpPage);
        assertTrue("Check if the page is inherited.", tmpPage.isInherited());
        tmpFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("The test folder should exist in channel node", tmpFolder);
        assertTrue("Check if the folder is inherited.", tmpFolder.isInherited());
        tmpFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("The test image should exist in channel node", tmpFile);
        assertTrue("Check if the file is inherited.", tmpFile.isInherited());
        tmpImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("The test image should exist in channel node", tmpImage);
        assertTrue("Check if the image is inherited.", tmpImage.isInherited());
        t.resetChannel();
    }

    @Test
    public void testUnlocalizePageInFolder() throws Exception {
        // Five tests run the same scenario through testUnlocalizeObjectInFolder, each naming one
        // type in the request; here only the page copy is expected to be removed.
        testUnlocalizeObjectInFolder(UnlocalizeRequest.Type.page);
    }
    @Test
    public void testUnlocalizeImageInFolder() throws Exception {
        // Only the image copy is expected to be removed besides the folder copy; the other four
        // copies stay.
        testUnlocalizeObjectInFolder(UnlocalizeRequest.Type.image);
    }
    @Test
    public void testUnlocalizeFileInFolder() throws Exception {
        // Only the file copy is expected to be removed besides the folder copy.
        testUnlocalizeObjectInFolder(UnlocalizeRequest.Type.file);
    }
    @Test
    public void testUnlocalizeTemplateInFolder() throws Exception {
        // Only the template copy is expected to be removed besides the folder copy.
        testUnlocalizeObjectInFolder(UnlocalizeRequest.Type.template);
    }
    @Test
    public void testUnlocalizeFolderInFolder() throws Exception {
        // Only the subfolder's copy is expected to be removed besides the folder copy, even though
        // the request is not recursive.
        testUnlocalizeObjectInFolder(UnlocalizeRequest.Type.folder);
    }

    /**
     * Builds the same folder with five channel copies as the recursive test, then unlocalizes the
     * folder copy non-recursively with a single type. The folder copy and the copies of that type
     * are deleted, and the rest remain; for type file, the file copy's id gives null while the
     * template, page, image and subfolder copies still resolve and stay non-inherited in the
     * channel.
     */
    private void testUnlocalizeObjectInFolder(UnlocalizeRequest.Type type) throws Exception {
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("ChannelSyncTest");
        testFolder.setMotherId(masterNodeFolder.getId());
        testFolder.save();
        t.commit(false);

        Template unlocalizeTestTemplate = t.createObject(Template.class);
        unlocalizeTestTemplate.setName("unlocalizeTestTemplate");
        unlocalizeTestTemplate.setDescription("Some sample description");
        unlocalizeTestTemplate.setMlId(1);
        unlocalizeTestTemplate.setSource("some sample source");
        unlocalizeTestTemplate.setFolderId(testFolder.getId());
        unlocalizeTestTemplate.save();
        testFolder.setTemplates(Arrays.asList(unlocalizeTestTemplate));
        testFolder.save();

        Page unlocalizeTestPage = t.createObject(Page.class);
        unlocalizeTestPage.setTemplateId(79);
        unlocalizeTestPage.setName("unlocalizeTestPage");
        unlocalizeTestPage.setFolderId(testFolder.getId());
        unlocalizeTestPage.setFilename("unlocalizeTestPage.html");
        unlocalizeTestPage.save();

        Folder unlocalizeTestFolder = t.createObject(Folder.class);
        unlocalizeTestFolder.setName("unlocalizeTestFolder");
        unlocalizeTestFolder.setMotherId(testFolder.getId());
        unlocalizeTestFolder.setPublishDir("/syncSubTestFolder");
        unlocalizeTestFolder.save();

        File unlocalizeTestFile = t.createObject(File.class);
        unlocalizeTestFile.setName("unlocalizeTestFile");
        unlocalizeTestFile.setFileStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        unlocalizeTestFile.setFolderId(testFolder.getId());
        unlocalizeTestFile.save();

        ImageFile unlocalizeTestImage = t.createObject(ImageFile.class);
        unlocalizeTestImage.setName("unlocalizeTestImage");
        unlocalizeTestImage.setFileStream(new ByteArrayInputStream(C.channel_sync.image_data_jpg));
        unlocalizeTestImage.setFolderId(testFolder.getId());
        unlocalizeTestImage.save();

        t.commit(false);

        // Create a channel localized version of the test folder
        Folder localizedTestFolder = testFolder.copy();
        localizedTestFolder.setName("unlocalizeTestFolder");
        localizedTestFolder.setPublishDir("/unlocalizeTestFolder");
        localizedTestFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
        localizedTestFolder.save();

        // Create a channel localized version of the test template
        Template unlocalizeLocalizedTestTemplate = unlocalizeTestTemplate.copy();
        unlocalizeLocalizedTestTemplate.setName("unlocalizeLocalizedTestTemplate");
        unlocalizeLocalizedTestTemplate.setChannelInfo(channelId, unlocalizeTestTemplate.getChannelSetId());
        unlocalizeLocalizedTestTemplate.save();

        // Create a channel localized version of the test page
        Page unlocalizeLocalizedTestPage = unlocalizeTestPage.copy();
        unlocalizeLocalizedTestPage.setName("unlocalizeLocalizedTestPage");
        unlocalizeLocalizedTestPage.setFilename("unlocalizeLocalizedTestPage.html");
        unlocalizeLocalizedTestPage.setChannelInfo(channelId, unlocalizeTestPage.getChannelSetId());
        unlocalizeLocalizedTestPage.save();

        // Create a channel localized version of the test subfolder
        Folder unlocalizeLocalizedTestFolder = unlocalizeTestFolder.copy();
        unlocalizeLocalizedTestFolder.setName("unlocalizeLocalizedTestFolder");
        unlocalizeLocalizedTestFolder.setPublishDir("/unlocalizeLocalizedTestFolder");
        unlocalizeLocalizedTestFolder.setChannelInfo(channelId, unlocalizeTestFolder.getChannelSetId());
        unlocalizeLocalizedTestFolder.save();

        // Create a channel localized version of the test file
        File unlocalizeLocalizedTestFile = unlocalizeTestFile.copy();
        unlocalizeLocalizedTestFile.setName("unlocalizeLocalizedTestFile.bin");
        unlocalizeLocalizedTestFile.setChannelInfo(channelId, unlocalizeTestFile.getChannelSetId());
        unlocalizeLocalizedTestFile.save();

        // Create a channel localized version of the test image
        ImageFile unlocalizeLocalizedTestImage = unlocalizeTestImage.copy();
        unlocalizeLocalizedTestImage.setName("unlocalizeLocalizedTestImage");
        unlocalizeLocalizedTestImage.setChannelInfo(channelId, unlocalizeTestImage.getChannelSetId());
        unlocalizeLocalizedTestImage.save();

        t.commit(false);

        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);

        // unlocalize the folder and only the objects of the given type in it
        unlocalizeRequest.setRecursive(false);
        // Arrays.asList(type) gives a one-element list, so only that type is unlocalized besides
        // the folder itself.
        unlocalizeRequest.setTypes(Arrays.asList(type));
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(localizedTestFolder.getId(), -1),
                unlocalizeRequest);
        t.commit(false);

        assertEquals("Check if the response is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        // Check the results in master node
        t = testContext.startTransactionWithPermissions(true);
        Folder checkMasterRootFolder = t.getObject(Folder.class, testFolder.getId());
        assertNotNull("The test folder should exist in master node", checkMasterRootFolder);
        Folder checkMasterRootFolderLocalized = t.getObject(Folder.class, localizedTestFolder.getId());
        // The folder copy is removed for every type, since unlocalizing the folder itself is part
        // of each call.
        assertNull("Test localized folder should not exist.", checkMasterRootFolderLocalized);

        Template checkMasterTestTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("The test template should exist in master node", checkMasterTestTemplate);
        Template checkMasterTestTemplateLocalized = t.getObject(Template.class, unlocalizeLocalizedTestTemplate.getId());
        // Each type check has two branches: null for the chosen type's copy, non-null for the
        // other copies.
        if (type == UnlocalizeRequest.Type.template) {
            assertNull("Test localized template should not exist.", checkMasterTestTemplateLocalized);
        } else {
            assertNotNull("Test localized template should exist.", checkMasterTestTemplateLocalized);
        }

        Page checkMasterTestPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("The test page should exist in master node", checkMasterTestPage);
        Page checkMasterTestPageLocalized = t.getObject(Page.class, unlocalizeLocalizedTestPage.getId());
        if (type == UnlocalizeRequest.Type.page) {
            assertNull("Test localized page should not exist.", checkMasterTestPageLocalized);
        } else {
            assertNotNull("Test localized page should exist.", checkMasterTestPageLocalized);
        }

        File checkMasterTestFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("The test file should exist in master node", checkMasterTestFile);
        File checkMasterTestFileLocalized = t.getObject(File.class, unlocalizeLocalizedTestFile.getId());
        if (type == UnlocalizeRequest.Type.file) {
            assertNull("Test localized file should not exist.", checkMasterTestFileLocalized);
        } else {
            assertNotNull("Test localized file should exist.", checkMasterTestFileLocalized);
        }

        ImageFile checkMasterTestImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("The test template should exist in master node", checkMasterTestImage);
        ImageFile checkMasterTestImageLocalized = t.getObject(ImageFile.class, unlocalizeLocalizedTestImage.getId());
        if (type == UnlocalizeRequest.Type.image) {
            assertNull("Test localized image should not exist.", checkMasterTestImageLocalized);
        } else {
            assertNotNull("Test localized image should exist.", checkMasterTestImageLocalized);
        }

        Folder checkMasterTestFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("The test template should exist in master node", checkMasterTestFolder);
        Folder checkMasterTestFolderLocalized = t.getObject(Folder.class, unlocalizeLocalizedTestFolder.getId());
        // With type folder the subfolder's copy is deleted although recursive is false, so the
        // folder type covers direct subfolders.
        if (type == UnlocalizeRequest.Type.folder) {
            assertNull("Test localized folder should not exist.", checkMasterTestFolderLocalized);
        } else {
            assertNotNull("Test localized folder should exist.", checkMasterTestFolderLocalized);
        }

        // Test in sync target channel.
        t.setChannelId(channelId);
        Folder checkChannelTestFolder = t.getObject(Folder.class, testFolder.getId());
        assertNotNull("The test folder should exist in channel node", checkChannelTestFolder);
        // testFolder is inherited for every type.
        assertTrue("Test folder in channel should be inherited now.", checkChannelTestFolder.isInherited());

        Template tmpTemplate = t.getObject(Template.class, unlocalizeTestTemplate.getId());
        assertNotNull("The test template should exist in channel node", tmpTemplate);
        // In the channel view only the chosen type becomes inherited; the others keep showing
        // their copies, so isInherited stays false for them.
        if (type == UnlocalizeRequest.Type.template) {
            assertTrue("Check if the template is inherited.", tmpTemplate.isInherited());
        } else {
            assertFalse("Check if the template is still localized and not inherited.", tmpTemplate.isInherited());
        }

        Page tmpPage = t.getObject(Page.class, unlocalizeTestPage.getId());
        assertNotNull("The test page should exist in channel node", tmpPage);
        if (type == UnlocalizeRequest.Type.page) {
            assertTrue("Check if the page is inherited.", tmpPage.isInherited());
        } else {
            assertFalse("Check if the page is still localized and not inherited.", tmpPage.isInherited());
        }

        Folder tmpFolder = t.getObject(Folder.class, unlocalizeTestFolder.getId());
        assertNotNull("The test folder should exist in channel node", tmpFolder);
        if (type == UnlocalizeRequest.Type.folder) {
            assertTrue("Check if the folder is inherited.", tmpFolder.isInherited());
        } else {
            assertFalse("Check if the folder is still localized and not inherited.", tmpFolder.isInherited());
        }

        File tmpFile = t.getObject(File.class, unlocalizeTestFile.getId());
        assertNotNull("The test file should exist in channel node", tmpFile);
        if (type == UnlocalizeRequest.Type.file) {
            assertTrue("Check if the file is inherited.", tmpFile.isInherited());
        } else {
            assertFalse("Check if the file is still localized and not inherited.", tmpFile.isInherited());
        }

        ImageFile tmpImage = t.getObject(ImageFile.class, unlocalizeTestImage.getId());
        assertNotNull("The test image should exist in channel node", tmpImage);
        if (type == UnlocalizeRequest.Type.image) {
            assertTrue("Check if the image is inherited.", tmpImage.isInherited());
        } else {
            assertFalse("Check if the image is still localized and not inherited.", tmpImage.isInherited());
        }
        t.resetChannel();
    }

    /**
     * Test that a locked page won't be unlocalized.
     */
    @Test
    public void testUnlocalizeLockedPage() throws Exception {
        // The page and its channel copy are both unlocked after saving; only afterwards does the
        // system user lock the copy, so that lock is the one in place when the resource runs.
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("ChannelSyncTest");
        testFolder.setMotherId(masterNodeFolder.getId());
        testFolder.save();
        t.commit(false);

        // Create a test page
        Page unlocalizeTestPage = t.createObject(Page.class);
        unlocalizeTestPage.setTemplateId(79);
        unlocalizeTestPage.setName("unlocalizeTestPage");
        unlocalizeTestPage.setFolderId(testFolder.getId());
        unlocalizeTestPage.setFilename("unlocalizeTestPage.html");
        unlocalizeTestPage.save();
        // unlock releases the lock left by save, so the only lock on the copy later is the one the
        // system user takes.
        unlocalizeTestPage.unlock();

        t.commit(false);

        // Create a channel localized version of the test page
        Page unlocalizeLocalizedTestPage = unlocalizeTestPage.copy();
        unlocalizeLocalizedTestPage.setName("unlocalizeLocalizedTestPage");
        unlocalizeLocalizedTestPage.setFilename("unlocalizeLocalizedTestPage.html");
        unlocalizeLocalizedTestPage.setChannelInfo(channelId, unlocalizeTestPage.getChannelSetId());
        unlocalizeLocalizedTestPage.save();
        unlocalizeLocalizedTestPage.unlock();

        t.commit(false);

        // Now lock the page
        Transaction sysTrans = testContext.startSystemUserTransaction();
        // Making sysTrans current before loading the copy with the third argument true ties the
        // lock to the system user's transaction rather than to t; sysTrans commits and t is made
        // current again before the resource call.
        TransactionManager.setCurrentTransaction(sysTrans);
        sysTrans.getObject(Page.class, unlocalizeLocalizedTestPage.getId(), true);
        sysTrans.commit(false);
        TransactionManager.setCurrentTransaction(t);

        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);

        // only unlocalize the pages in the folder
        unlocalizeRequest.setRecursive(false);
        unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.page));
        // Here the master folder's id is passed, not a copy's id: the folder has no channel copy
        // in this test, and only the page type is requested.
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(testFolder.getId(), -1), unlocalizeRequest);
        t.commit(false);
        // The response is OK even though the locked copy is not removed, so a locked object does
        // not fail the request.
        assertEquals("Check if the response code is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        // The check reads through t in the master view: the locked copy's id must still resolve.
        Page checkPage = t.getObject(Page.class, unlocalizeLocalizedTestPage.getId());
        assertNotNull("Verify that the localized page still exists.", checkPage);
    }

    /**
     * Test that a locked template won't be unlocalized.
     */
    @Test
    public void testUnlocalizeLockedTemplate() throws Exception {
        // Same check for templates: a locked channel copy must survive a non-recursive folder
        // unlocalize limited to the template type, with an OK response.
        Transaction t = TransactionManager.getCurrentTransaction();
        Node masterNode = t.getObject(Node.class, 10);
        Folder masterNodeFolder = masterNode.getFolder();
        Folder testFolder = t.createObject(Folder.class);
        testFolder.setName("ChannelSyncTest");
        testFolder.setMotherId(masterNodeFolder.getId());
        testFolder.save();
        t.commit(false);

        Template unlocalizeTestTemplate = t.createObject(Template.class);
        unlocalizeTestTemplate.setName("unlocalizeTestTemplate");
        unlocalizeTestTemplate.setDescription("Some sample description");
        unlocalizeTestTemplate.setMlId(1);
        unlocalizeTestTemplate.setSource("some sample source");
        unlocalizeTestTemplate.setFolderId(testFolder.getId());
        unlocalizeTestTemplate.save();
        testFolder.setTemplates(Arrays.asList(unlocalizeTestTemplate));
        testFolder.save();
        // testFolder is unlocked after its second save, which stored the template link.
        testFolder.unlock();
        t.commit(false);

        Template unlocalizeLocalizedTestTemplate = unlocalizeTestTemplate.copy();
        unlocalizeLocalizedTestTemplate.setName("unlocalizeLocalizedTestTemplate");
        unlocalizeLocalizedTestTemplate.setChannelInfo(channelId, unlocalizeTestTemplate.getChannelSetId());
        unlocalizeLocalizedTestTemplate.save();
        // The copy is unlocked after saving, so the only lock on it later is the one the system
        // user takes.
        unlocalizeLocalizedTestTemplate.unlock();
        t.commit(false);

        Transaction sysTrans = testContext.startSystemUserTransaction();
        // As in the locked page test, sysTrans is made current only while the copy is loaded with
        // locking, then t is current again.
        TransactionManager.setCurrentTransaction(sysTrans);
        // Lock the template
        sysTrans.getObject(Template.class, unlocalizeLocalizedTestTemplate.getId(), true);
        sysTrans.commit(false);

        TransactionManager.setCurrentTransaction(t);
        FolderResourceImpl folderResource = new FolderResourceImpl();
        folderResource.setTransaction(t);
        UnlocalizeRequest unlocalizeRequest = new UnlocalizeRequest();
        unlocalizeRequest.setForegroundTime(Integer.MAX_VALUE);
        unlocalizeRequest.setChannelId(channelId);

        // only unlocalize the templates in the folder
        unlocalizeRequest.setRecursive(false);
        unlocalizeRequest.setTypes(Arrays.asList(UnlocalizeRequest.Type.template));
        // The master folder id is passed with the channel id, as in the locked page test.
        GenericResponse response = folderResource.unlocalize(ObjectTransformer.getInt(testFolder.getId(), -1), unlocalizeRequest);
        t.commit(false);

        assertEquals("Check if the response code is OK.", ResponseCode.OK, response.getResponseInfo().getResponseCode());

        // Read through t: the locked copy must still exist.
        Template checkTemplate = t.getObject(Template.class, unlocalizeLocalizedTestTemplate.getId());
        assertNotNull("Verify that the localized template still exists.", checkTemplate);
    }
}
