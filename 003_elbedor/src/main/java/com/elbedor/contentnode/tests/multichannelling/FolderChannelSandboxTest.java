/*
 * Tests how folders behave across node 10 and the channels supplied by the base class: listing,
 * localizing, deleting, name clashes on save, and setting up the channel set. Most tests build
 * folders, and in one case templates, through the current transaction, calling commit(false) after
 * each stage. The same transaction is used again after each commit. Each listing check is made
 * twice, through the list call and the legacy getFolders call, using the same parameter beans, and
 * both are expected to agree. The other checks go through FolderResourceImpl.delete or read the
 * saved objects directly.
 */
package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.response.FolderListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFolderListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FolderListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.testutils.Creator;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Takes channelId, sideChannelId, subChannelId and assertResponseCode from the base class; node 10
 * is the node whose folders the channel is expected to list as inherited.
 */
public class FolderChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Builds node 10 root, then testFolder, then newFolder, none with channel info, and expects
	 * the channel's listing of testFolder to show newFolder as inherited.
	 */
	@Test
	public void testInheritFolder() throws Exception {
		int channelId = this.channelId;

		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);

		Folder masterNodeFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();

		// commit(false) must leave t usable, because the test goes on creating newFolder and
		// reading objects through the same transaction.
		t.commit(false);

		Folder newFolder = t.createObject(Folder.class);
		newFolder.setName("This is the inherited folder");
		newFolder.setMotherId(testFolder.getId());
		newFolder.save();

		t.commit(false);

		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();

		// The folder id is turned into an int with 0 as the default and then into a string, so a
		// folder id of 42 becomes "42".
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(String.valueOf(ObjectTransformer.getInt(testFolder.getId(), 0)));
		// Only the node id is set, to the channel; no inherited filter is needed for the inherited
		// child to be returned.
		FolderListParameterBean folderListParams = new FolderListParameterBean().setNodeId(channelId);
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		EditableParameterBean editable = new EditableParameterBean();
		WastebinParameterBean wastebin = new WastebinParameterBean();

		// Check for the listing of inherited folders

		FolderListResponse listResponse = folderResource.list(inFolder, folderListParams, filter.toFilterParameterBean(), sort.toSortParameterBean(),paging.toPagingParameterBean(), editable, wastebin);
		// list takes the filter, sort and paging beans converted to their new forms. getFolders
		// below takes the legacy beans as they are, plus the folder id, recursiveIds and
		// addPrivileges read from the same beans; both must return the same single folder.
		assertEquals("Check for response code", ResponseCode.OK, listResponse.getResponseInfo().getResponseCode());
		assertEquals("Check for number of inherited folders", 1, listResponse.getItems().size());
		assertEquals("Check for id of inherited folder", newFolder.getId(), listResponse.getItems().get(0).getId());
		assertEquals("Check for name of inherited folder", "This is the inherited folder", listResponse.getItems().get(0).getName());
		// Inherited is expected to be true because newFolder has no channel info of its own and is
		// read through the channel.
		assertTrue("Check whether folder is inherited", listResponse.getItems().get(0).isInherited());

		LegacyFolderListResponse legacyListResponse = folderResource.getFolders(inFolder.folderId, folderListParams.recursiveIds, folderListParams.addPrivileges, inFolder, folderListParams, filter, sort, paging, editable, wastebin);
		assertEquals("Check for response code", ResponseCode.OK, legacyListResponse.getResponseInfo().getResponseCode());
		assertEquals("Check for number of inherited folders", 1, legacyListResponse.getFolders().size());
		assertEquals("Check for id of inherited folder", newFolder.getId(), legacyListResponse.getFolders().get(0).getId());
		assertEquals("Check for name of inherited folder", "This is the inherited folder", legacyListResponse.getFolders().get(0).getName());
		assertTrue("Check whether folder is inherited", legacyListResponse.getFolders().get(0).isInherited());
	}

	/**
	 * Creates a folder that exists only in the channel. The channel listing must show it as not
	 * inherited, and a listing without a node id must not show it.
	 */
	@Test
	public void testFolderAsLocalObjectInChannel() throws NodeException {
		int channelId 	= this.channelId;

		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);

		Folder masterNodeFolder = node.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();

		t.commit(false);

		Folder newFolder = t.createObject(Folder.class);
		newFolder.setMotherId(testFolder.getId());
		newFolder.setName("This is the inherited folder");
		// The channel set id is read from the unsaved folder and passed back together with the
		// channel id, so the folder is saved as belonging to the channel.
		Integer channelSetId = newFolder.getChannelSetId();
		newFolder.setChannelInfo(channelId, channelSetId);
		newFolder.save();
		t.commit(false);

		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();

		// Here the default for the id conversion is -1, not 0.
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(String.valueOf(ObjectTransformer.getInt(testFolder.getId(), -1)));
		FolderListParameterBean folderListParameterBean = new FolderListParameterBean();
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		// No sort field and descending order; with exactly one folder expected, the order cannot
		// change the outcome.
		LegacySortParameterBean sort = new LegacySortParameterBean().setSortBy(null).setSortOrder("desc");
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		EditableParameterBean editable = new EditableParameterBean();
		WastebinParameterBean wastebin = new WastebinParameterBean();

		// The node id is set on a clone so that folderListParameterBean still carries no node id
		// for the two listings at the end of the test.
		FolderListResponse folderListResponse = folderResource.list(inFolder, folderListParameterBean.clone().setNodeId(channelId), filter.toFilterParameterBean(), sort.toSortParameterBean(), paging.toPagingParameterBean(), editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, folderListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the folder list is null", folderListResponse.getItems());
		assertTrue("Check if the folder list contains elements", folderListResponse.getItems().size()==1);
		assertEquals("Check if folder folder id is the same", testFolder.getId(), folderListResponse.getItems().get(0).getMotherId());
		assertEquals("Check if folder name is the same", "This is the inherited folder", folderListResponse.getItems().get(0).getName());
		assertTrue("Check if the folder is inherited", !folderListResponse.getItems().get(0).isInherited());

		LegacyFolderListResponse legacyFolderListResponse = folderResource.getFolders(inFolder.folderId, folderListParameterBean.recursiveIds, folderListParameterBean.addPrivileges, inFolder, folderListParameterBean.clone().setNodeId(channelId), filter, sort, paging, editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyFolderListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the folder list is null", legacyFolderListResponse.getFolders());
		assertTrue("Check if the folder list contains elements", legacyFolderListResponse.getFolders().size()==1);
		assertEquals("Check if folder folder id is the same", testFolder.getId(), legacyFolderListResponse.getFolders().get(0).getMotherId());
		assertEquals("Check if folder name is the same", "This is the inherited folder", legacyFolderListResponse.getFolders().get(0).getName());
		assertTrue("Check if the folder is inherited", !legacyFolderListResponse.getFolders().get(0).isInherited());

		// Without a node id, the folder created only in the channel must not appear, so testFolder
		// has no children in this listing.
		folderListResponse = folderResource.list(inFolder, folderListParameterBean, filter.toFilterParameterBean(), sort.toSortParameterBean(), paging.toPagingParameterBean(), editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, folderListResponse.getResponseInfo().getResponseCode());
		assertTrue("Check if the folder list contains elements", folderListResponse.getItems().size()==0);

		legacyFolderListResponse = folderResource.getFolders(inFolder.folderId, folderListParameterBean.recursiveIds, folderListParameterBean.addPrivileges, inFolder, folderListParameterBean, filter, sort, paging, editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyFolderListResponse.getResponseInfo().getResponseCode());
		assertTrue("Check if the folder list contains elements", legacyFolderListResponse.getFolders().size()==0);
	}

	/**
	 * Localizes a folder from node 10 into the channel. The channel listing must return the local
	 * copy and a listing without a node id the original; neither is marked inherited.
	 */
	@Test
	public void testFolderLocalizing() throws NodeException {

		int channelId = this.channelId;
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		t.commit(false);

		Folder newFolder = t.createObject(Folder.class);
		newFolder.setMotherId(testFolder.getId());
		newFolder.setName("This is the inherited folder");
		// Read before save so that the same channel set id can later be given to the copy.
		Integer channelSetId = newFolder.getChannelSetId();
		newFolder.save();
		t.commit(false);

		// The copy is placed in the channel under newFolder's channel set id, making it the
		// channel's variant of newFolder rather than an unrelated folder.
		Folder localCopy = newFolder.copy();
		localCopy.setChannelInfo(channelId, channelSetId);
		localCopy.save();
		t.commit(false);

		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();

		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(String.valueOf(ObjectTransformer.getInt(testFolder.getId(), -1)));
		FolderListParameterBean folderListParameterBean = new FolderListParameterBean();
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		EditableParameterBean editable = new EditableParameterBean();
		WastebinParameterBean wastebin = new WastebinParameterBean();

		FolderListResponse folderListResponse = folderResource.list(inFolder, folderListParameterBean.clone().setNodeId(channelId), filter.toFilterParameterBean(), sort.toSortParameterBean(), paging.toPagingParameterBean(), editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, folderListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the folder list is null", folderListResponse.getItems());
		assertTrue("Check if the folder list contains elements", folderListResponse.getItems().size()==1);
		assertEquals("Check if folder mother id is the same", testFolder.getId(), folderListResponse.getItems().get(0).getMotherId());
		assertEquals("Check if folder name is the same", "This is the inherited folder", folderListResponse.getItems().get(0).getName());
		// The returned id is the copy's: in the channel, the local copy takes the place of
		// newFolder in the listing.
		assertEquals("Check if folder id is the same", localCopy.getId(), folderListResponse.getItems().get(0).getId());
		assertTrue("Check if the folder is inherited", !folderListResponse.getItems().get(0).isInherited());

		LegacyFolderListResponse legacyFolderListResponse = folderResource.getFolders(inFolder.folderId, folderListParameterBean.recursiveIds, folderListParameterBean.addPrivileges, inFolder, folderListParameterBean.clone().setNodeId(channelId), filter, sort, paging, editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyFolderListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the folder list is null", legacyFolderListResponse.getFolders());
		assertTrue("Check if the folder list contains elements", legacyFolderListResponse.getFolders().size()==1);
		assertEquals("Check if folder mother id is the same", testFolder.getId(), legacyFolderListResponse.getFolders().get(0).getMotherId());
		assertEquals("Check if folder name is the same", "This is the inherited folder", legacyFolderListResponse.getFolders().get(0).getName());
		assertEquals("Check if folder id is the same", localCopy.getId(), legacyFolderListResponse.getFolders().get(0).getId());
		assertTrue("Check if the folder is inherited", !legacyFolderListResponse.getFolders().get(0).isInherited());

		// From here on the sort is no field, descending; the legacy call below sets the same
		// values again on its own.
		folderListResponse = folderResource.list(inFolder, folderListParameterBean, filter.toFilterParameterBean(), sort.setSortBy(null).setSortOrder("desc").toSortParameterBean(), paging.toPagingParameterBean(), editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, folderListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the folder list is null", folderListResponse.getItems());
		assertTrue("Check if the folder list contains elements", folderListResponse.getItems().size()==1);
		assertEquals("Check if folder mother id is the same", testFolder.getId(), folderListResponse.getItems().get(0).getMotherId());
		assertEquals("Check if folder name is the same", "This is the inherited folder", folderListResponse.getItems().get(0).getName());
		// Without a node id the listing returns newFolder's own id, not the copy's.
		assertEquals("Check if folder id is the same", newFolder.getId(), folderListResponse.getItems().get(0).getId());
		assertTrue("Check if the folder is inherited", !folderListResponse.getItems().get(0).isInherited());

		legacyFolderListResponse = folderResource.getFolders(inFolder.folderId, folderListParameterBean.recursiveIds, folderListParameterBean.addPrivileges, inFolder, folderListParameterBean, filter, sort.setSortBy(null).setSortOrder("desc"), paging, editable, wastebin);
		assertEquals("Check the reponse code", ResponseCode.OK, legacyFolderListResponse.getResponseInfo().getResponseCode());
		assertNotNull("Check if the folder list is null", legacyFolderListResponse.getFolders());
		assertTrue("Check if the folder list contains elements", legacyFolderListResponse.getFolders().size()==1);
		assertEquals("Check if folder mother id is the same", testFolder.getId(), legacyFolderListResponse.getFolders().get(0).getMotherId());
		assertEquals("Check if folder name is the same", "This is the inherited folder", legacyFolderListResponse.getFolders().get(0).getName());
		assertEquals("Check if folder id is the same", newFolder.getId(), legacyFolderListResponse.getFolders().get(0).getId());
		assertTrue("Check if the folder is inherited", !legacyFolderListResponse.getFolders().get(0).isInherited());
	}

	/**
	 * Deleting through the channel must succeed for a folder local to the channel and fail for one
	 * created in node 10; that folder is then deleted through node 10.
	 */
	@Test
	public void testdeleteFolderFromChannel() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Node channel = t.getObject(Node.class, channelId);
		Folder masterNodeFolder = masterNode.getFolder();
		Folder channelFolder = channel.getFolder();

		Folder localFolder = t.createObject(Folder.class);
		localFolder.setName("testFolder");
		// localFolder hangs under the channel's root folder, while inheritedFolder hangs under
		// node 10's root.
		localFolder.setMotherId(channelFolder.getId());
		Integer channelSetId = localFolder.getChannelSetId();
		localFolder.setChannelInfo(channelId, channelSetId);
		localFolder.save();
		t.commit(false);

		Folder inheritedFolder = t.createObject(Folder.class);
		inheritedFolder.setName("testFolder");
		inheritedFolder.setMotherId(masterNodeFolder.getId());
		inheritedFolder.save();
		t.commit(false);

		// The resource is built directly and given t through setTransaction, so the deletions run
		// in the transaction where both folders were created.
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);

		assertEquals("Check response code", ResponseCode.OK, folderResource.delete(localFolder.getId().toString(), channelId).getResponseInfo().getResponseCode());
		// This failing attempt must come before the delete through node 10, because after that the
		// folder is gone and a failure would no longer show the node rule.
		assertEquals("Check response code", ResponseCode.FAILURE, folderResource.delete(inheritedFolder.getId().toString(), channelId).getResponseInfo().getResponseCode());
		assertEquals("Check response code", ResponseCode.OK, folderResource.delete(inheritedFolder.getId().toString(), 10).getResponseInfo().getResponseCode());
	}

	/**
	 * Two folders with the same name, one in the channel and one in the side channel, must both
	 * keep their name when saved.
	 */
	@Test
	public void testSideChannelSameNameCreation() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		Node sideChannel = t.getObject(Node.class, sideChannelId);
		Folder channelFolder = channel.getFolder();
		Folder sideChannelFolder = sideChannel.getFolder();

		Folder f1 = t.createObject(Folder.class);
		// A null channel set id is passed, and nothing is committed; both folders are fully set up
		// before either is saved.
		f1.setChannelInfo(channel.getId(), null);
		f1.setName("testfolder");
		f1.setMotherId(channelFolder.getId());

		Folder f2 = t.createObject(Folder.class);
		f2.setChannelInfo(sideChannel.getId(), null);
		f2.setName("testfolder");
		f2.setMotherId(sideChannelFolder.getId());

		// f1 is saved first, so any clash would be resolved on f2; here no renaming is expected.
		f1.save();
		f2.save();

		assertEquals("testfolder", f1.getName());
		assertEquals("testfolder", f2.getName());
	}

	/**
	 * Same setup with the channel and its sub channel: here the folder saved second, f2 in the sub
	 * channel, is renamed.
	 */
	@Test
	public void testDescendantChannelSameNameCreation() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		Node subChannel = t.getObject(Node.class, subChannelId);
		Folder channelFolder = channel.getFolder();
		Folder subChannelFolder = subChannel.getFolder();

		Folder f1 = t.createObject(Folder.class);
		f1.setChannelInfo(channel.getId(), null);
		f1.setName("testfolder");
		f1.setMotherId(channelFolder.getId());

		Folder f2 = t.createObject(Folder.class);
		f2.setChannelInfo(subChannel.getId(), null);
		f2.setName("testfolder");
		f2.setMotherId(subChannelFolder.getId());

		f1.save();
		f2.save();

		assertEquals("testfolder", f1.getName());
		// The clash adds the suffix 1 to the second folder saved, so testfolder becomes
		// testfolder1.
		assertEquals("testfolder1", f2.getName());
	}

	/**
	 * Mirror of the previous test: f1 in the sub channel is saved first, so f2 in the channel is
	 * renamed. The clash is detected in both directions, and in each case the later save gets the
	 * suffix.
	 */
	@Test
	public void testAncestorChannelSameNameCreation() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		Node subChannel = t.getObject(Node.class, subChannelId);
		Folder channelFolder = channel.getFolder();
		Folder subChannelFolder = subChannel.getFolder();

		Folder f1 = t.createObject(Folder.class);
		f1.setChannelInfo(subChannel.getId(), null);
		f1.setName("testfolder");
		f1.setMotherId(subChannelFolder.getId());

		Folder f2 = t.createObject(Folder.class);
		f2.setChannelInfo(channel.getId(), null);
		f2.setName("testfolder");
		f2.setMotherId(channelFolder.getId());

		f1.save();
		f2.save();

		assertEquals("testfolder", f1.getName());
		assertEquals("testfolder1", f2.getName());
	}

	/**
	 * Test deleting a folder to which templates (localized in the channel) are linked,
	 * either exclusively or together with another folder
	 */
	@Test
	public void testDeleteFolderWithLocalizedTemplates() throws Exception {
		// Builds one template linked to node 10's root folder and to testFolder, and one linked
		// only to testFolder, each with a localized copy in the channel, then deletes testFolder.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();

		Template doubleLinkedTemplate = t.createObject(Template.class);
		doubleLinkedTemplate.setFolderId(masterNodeRootFolder.getId());
		doubleLinkedTemplate.setName("Double Linked Template");
		doubleLinkedTemplate.setSource("Source");
		// The template's folder id and its folder list both point to the root folder.
		doubleLinkedTemplate.getFolders().add(masterNodeRootFolder);
		doubleLinkedTemplate.save();

		t.commit(false);

		Template doubleLinkedTemplateCopy = doubleLinkedTemplate.copy();
		// The copy gets the channel id and the original template's channel set id, making it the
		// channel's localized variant of that template.
		doubleLinkedTemplateCopy.setChannelInfo(this.channelId, doubleLinkedTemplate.getChannelSetId());
		doubleLinkedTemplateCopy.save();

		t.commit(false);

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("testFolder");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();

		t.commit(false);

		// The template is reloaded with the third argument true before its folder list is changed
		// and saved; the contains check keeps testFolder from being linked twice.
		doubleLinkedTemplate = t.getObject(Template.class, doubleLinkedTemplate.getId(), true);
		List<Folder> templateFolders = doubleLinkedTemplate.getFolders();
		if (!templateFolders.contains(testFolder)) {
			templateFolders.add(testFolder);
			doubleLinkedTemplate.save();
			t.commit(false);
		}

		Template singleLinkedTemplate = t.createObject(Template.class);
		singleLinkedTemplate.setFolderId(testFolder.getId());
		singleLinkedTemplate.setName("Single Linked Template");
		singleLinkedTemplate.setSource("Source");
		singleLinkedTemplate.getFolders().add(testFolder);
		singleLinkedTemplate.save();

		t.commit(false);

		Template singleLinkedTemplateCopy = singleLinkedTemplate.copy();
		singleLinkedTemplateCopy.setChannelInfo(this.channelId, singleLinkedTemplate.getChannelSetId());
		singleLinkedTemplateCopy.save();

		t.commit(false);

		// testFolder is fetched again before delete, and the commit after it makes the checks
		// below read the state after the deletion.
		testFolder = t.getObject(Folder.class, testFolder.getId());
		testFolder.delete();

		t.commit(false);

		// Templates still linked to another folder survive, both the original and the localized
		// copy; templates linked only to the deleted folder are removed together with their
		// localized copy.
		assertNotNull("Double Linked master template does not exist any more", t.getObject(Template.class, doubleLinkedTemplate.getId()));
		assertNotNull("Double Linked localized template does not exist any more", t.getObject(Template.class, doubleLinkedTemplateCopy.getId()));
		assertNull("Single Linked master template still exists", t.getObject(Template.class, singleLinkedTemplate.getId()));
		assertNull("Single Linked localized template still exists", t.getObject(Template.class, singleLinkedTemplateCopy.getId()));
	}

	@Test
	public void testCreateMasterFolderInLocalFolder() throws Exception {
		// A folder local to the channel is created under node 10's root, and a folder without
		// channel info is created inside it; the channel listing must count that child as local,
		// not inherited.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);

		Folder masterNodeFolder = node.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("Local folder");
		testFolder.setMotherId(masterNodeFolder.getId());
		// Channel info is set on testFolder only; newFolder gets none and still ends up in the
		// channel's local listing.
		testFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
		testFolder.save();

		t.commit(false);

		Folder newFolder = t.createObject(Folder.class);
		newFolder.setName("New folder");
		newFolder.setMotherId(testFolder.getId());
		newFolder.save();

		t.commit(false);

		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();

		// getString with null as the default turns the folder id into a string.
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(ObjectTransformer.getString(testFolder.getId(), null));
		// With setInherited(true) the listing must be empty, while the plain channel listing below
		// finds one folder, so newFolder is not treated as inherited.
		FolderListParameterBean folderListParameterBean = new FolderListParameterBean().setNodeId(channelId).setInherited(true);
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		// Only the sort field is cleared; unlike the earlier tests, no sort order is set.
		LegacySortParameterBean sort = new LegacySortParameterBean().setSortBy(null);
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		EditableParameterBean editable = new EditableParameterBean();
		WastebinParameterBean wastebin = new WastebinParameterBean();

		FolderListResponse inheritedFoldersResponse = folderResource.list(inFolder, folderListParameterBean, filter.toFilterParameterBean(), sort.toSortParameterBean(), paging.toPagingParameterBean(), editable, wastebin);
		assertResponseCode(inheritedFoldersResponse);
		assertEquals("Check # of inherited folders", 0, inheritedFoldersResponse.getItems().size());

		LegacyFolderListResponse legacyInheritedFoldersResponse = folderResource.getFolders(inFolder.folderId, folderListParameterBean.recursiveIds, folderListParameterBean.addPrivileges, inFolder, folderListParameterBean, filter, sort, paging, editable, wastebin);
		assertEquals("Check for response code", ResponseCode.OK, legacyInheritedFoldersResponse.getResponseInfo().getResponseCode());
		assertEquals("Check # of inherited folders", 0, legacyInheritedFoldersResponse.getFolders().size());

		// A new bean replaces the one with the inherited flag, keeping only the channel node id.
		folderListParameterBean = new FolderListParameterBean().setNodeId(channelId);
		FolderListResponse localFoldersResponse = folderResource.list(inFolder, folderListParameterBean, filter.toFilterParameterBean(), sort.toSortParameterBean(), paging.toPagingParameterBean(), editable, wastebin);
		assertResponseCode(localFoldersResponse);
		assertEquals("Check # of local folders", 1, localFoldersResponse.getItems().size());

		LegacyFolderListResponse legacyLocalFoldersResponse = folderResource.getFolders(inFolder.folderId, folderListParameterBean.recursiveIds, folderListParameterBean.addPrivileges, inFolder, folderListParameterBean, filter, sort, paging, editable, wastebin);
		assertEquals("Check for response code", ResponseCode.OK, legacyLocalFoldersResponse.getResponseInfo().getResponseCode());
		assertEquals("Check # of local folders", 1, legacyLocalFoldersResponse.getFolders().size());
	}

	@Test
	public void testEmptyChannelsetFolder() throws NodeException {
		// Creates a new node through Creator and checks that a folder saved in it ends up with a
		// non-empty channel set.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node n = Creator.createNode("channelsettest", "channelsettest", "/", "/", Collections.<String>emptyList());

		Folder f = t.createObject(Folder.class);
		f.setMotherId(n.getFolder().getId());
		f.setName("blargh");
		f.setDescription("baer");
		// The channel set is read once before saving and the result is dropped; the final
		// assertion checks that this early read does not leave the saved folder with an empty
		// channel set.
		f.getChannelSet();

		f.save();

		assertFalse("Channelset must not be empty", f.getChannelSet().isEmpty());
	}
}
