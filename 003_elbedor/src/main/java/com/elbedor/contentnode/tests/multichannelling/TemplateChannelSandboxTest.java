/*
 * Checks how templates show up in a channel's template list for a folder under node 10, the master
 * node, using the multichannelling tables. Each test builds a folder and templates in one
 * transaction, committing with commit(false) between steps and going on with the same transaction.
 * It then asks FolderResourceImpl for the folder's templates with the inherited channelId. The
 * first test looks for one inherited master template and one channel-local copy. The second looks
 * for a template that exists only in the channel and is absent from the master listing.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.model.response.TemplateListResponse;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link Template}s in the Multichannelling tables
 */
public class TemplateChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * A master folder holds two templates, and only the second is localized into the channel. The
	 * channel listing must then show the first as inherited and the second as its local copy.
	 */
	@Test
	public void testTemplateInheritanceAndLocalizing() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, Integer.valueOf(10));
		// The node's root folder becomes the parent of the new test folder.
		Folder masterNodeRootFolder = masterNode.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("fileTestFolder");
		testFolder.setMotherId(masterNodeRootFolder.getId());
		testFolder.save();
		// The folder is saved and committed before the templates are created, so its id is set
		// when each template's setFolderId call reads it.
		t.commit(false);

		Template newTemplateFirst = t.createObject(Template.class);
		newTemplateFirst.setDescription("firstTestTemplateDescription");
		newTemplateFirst.setName("firstTestTemplate");
		newTemplateFirst.setSource("<html><head></head><body><b>test</b></body></html>");
		newTemplateFirst.setMlId(1);
		newTemplateFirst.setFolderId(testFolder.getId());
		newTemplateFirst.save();

		Template newTemplateSecond = t.createObject(Template.class);
		newTemplateSecond.setDescription("secondTestTemplateDescription");
		newTemplateSecond.setName("secondTestTemplate");
		newTemplateSecond.setSource("<html><head></head><body><b>test</b></body></html>");
		newTemplateSecond.setMlId(1);
		newTemplateSecond.setFolderId(testFolder.getId());
		// The channel set id is fetched before saving, and the same value is later handed to the
		// local copy so that both belong to one channel set.
		Object channelSetId = newTemplateSecond.getChannelSetId(true);
		newTemplateSecond.save();
		t.commit(false);

		List<Template> templates = new ArrayList<>();
		templates.add(newTemplateFirst);
		templates.add(newTemplateSecond);
		// Both templates are linked to the folder, and the folder is saved again, so the folder's
		// listing includes them.
		testFolder.setTemplates(templates);
		testFolder.save();

		// Localize the second one in the channel
		Template localCopy = newTemplateSecond.copy();
		// The copy gets the channel id and the master's channel set id, which makes it the
		// channel's version of the second template.
		localCopy.setChannelInfo(channelId, channelSetId);
		localCopy.save();
		t.commit(false);

		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		String folderId = Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1));
		// The templates of the folder are requested as seen from the channel.
		TemplateListResponse templateListResponse = folderResource.getTemplates(folderId, channelId, null, false, false, null, "desc", null, null, 0, 0, false, null, 0, -1);
		Assert.assertNotNull("Check if the template list is null", templateListResponse.getTemplates());
		// With exactly two entries and both flags required below, the master second template
		// cannot appear next to its local copy, because its copy has taken its place.
		Assert.assertTrue("Check if the template list contains elements", templateListResponse.getTemplates().size() == 2);
		boolean isFirstChecked = false;
		boolean isSecondChecked = false;
		for (com.elbedor.contentnode.rest.model.Template template: (templateListResponse.getTemplates())) {

			Assert.assertEquals("Check if template folder id is the same", testFolder.getId(), template.getFolderId());
			// The first template is matched by its master id, because the channel sees the master
			// object itself.
			if (template.getId().equals(newTemplateFirst.getId())) {
				Assert.assertEquals("Check if template name is the same", "firstTestTemplate", template.getName());
				Assert.assertEquals("Check if template description is the same", "firstTestTemplateDescription", template.getDescription());
				Assert.assertTrue("Check if the template is inherited", template.isInherited());
				isFirstChecked = true;
			}
			// The second entry is matched by the local copy's id, not the master's, and it must
			// not be marked inherited.
			if (template.getId().equals(localCopy.getId())) {
				Assert.assertEquals("Check if template name is the same", "secondTestTemplate", template.getName());
				Assert.assertEquals("Check if template description is the same", "secondTestTemplateDescription", template.getDescription());
				Assert.assertTrue("Check if the template is inherited", !template.isInherited());
				isSecondChecked = true;
			}
		}
		// Both flags together confirm that each expected template was found and checked once in
		// the loop.
		Assert.assertTrue("Check if the test went through both templates", isFirstChecked && isSecondChecked);
	}

	/**
	 * A template is created straight into the channel, with no master version localized. It must
	 * be listed as non-inherited in the channel and must not appear at all in the master listing.
	 */
	@Test
	public void testTemplateAsLocalObjectInChannel() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, Integer.valueOf(10));
		Folder masterNodeFolder = node.getFolder();

		Folder testFolder = t.createObject(Folder.class);
		testFolder.setName("fileTestFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		Template newTemplateFirst = t.createObject(Template.class);
		newTemplateFirst.setName("firstTestTemplate");
		newTemplateFirst.setDescription("firstTestTemplateDescription");
		newTemplateFirst.setSource("<html><head></head><body><b>test</b></body></html>");
		newTemplateFirst.setMlId(1);
		newTemplateFirst.setFolderId(testFolder.getId());
		Object channelSetId = newTemplateFirst.getChannelSetId(true);
		// Channel info is set before the first save, so the template exists only in the channel.
		newTemplateFirst.setChannelInfo(channelId, channelSetId);
		newTemplateFirst.save();
		t.commit(false);

		List<Template> templates = new ArrayList<>();
		templates.add(newTemplateFirst);
		testFolder.setTemplates(templates);
		testFolder.save();
		// The folder's template link is committed before the REST resource reads it through the
		// same transaction.
		t.commit(false);

		// Check the template list of the folder in the channel
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(t);
		String folderId = Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1));
		// This is the same query as the channel query in the other test, except the final two
		// arguments are null.
		TemplateListResponse templateListResponse = folderResource.getTemplates(folderId, channelId, null, false, false, null, "desc", null, null, 0, 0, false, null, null, null);
		Assert.assertNotNull("Check if the template response is null", templateListResponse);
		Assert.assertNotNull("Check if the template list is null", templateListResponse.getTemplates());
		Assert.assertTrue("Check if the template list contains elements", templateListResponse.getTemplates().size() == 1);
		Assert.assertEquals("Check if template folder id is the same", testFolder.getId(), templateListResponse.getTemplates().get(0).getFolderId());
		Assert.assertEquals("Check if template name is the same", "firstTestTemplate", templateListResponse.getTemplates().get(0).getName());
		Assert.assertEquals("Check if template description is the same", "firstTestTemplateDescription", templateListResponse.getTemplates().get(0).getDescription());
		// The template is local to the channel, so the channel does not inherit it.
		Assert.assertTrue("Check if the template is inherited", !templateListResponse.getTemplates().get(0).isInherited());

		// Check the template list of the folder in the master
		templateListResponse = folderResource.getTemplates(folderId, null, null, false, false, null, "desc", null, null, 0, 0, false, null, null, null);
		Assert.assertNotNull("Check if the template response is null", templateListResponse);
		// With a null channel the listing is the master's, which holds nothing, since the template
		// lives only in the channel.
		Assert.assertTrue("Check if the image list contains elements", templateListResponse.getTemplates().size() == 0);
	}

}
