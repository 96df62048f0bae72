/*
 * Checks that a page preview renders with the backend render mode off and the frontend mode on.
 * Setup saves a template holding one tag "test" and creates a page from it. The test then fills
 * that tag with text that prints both render-mode flags, previews the page through a page resource
 * bound to the current transaction, and compares the output.
 */
package com.elbedor.contentnode.tests.rest;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.request.PagePreviewRequest;
import com.elbedor.contentnode.rest.model.response.PagePreviewResponse;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.util.HashMap;
import java.util.Map;

import junitx.framework.Assert;

import org.junit.Test;

public class PagePreviewSandboxTest extends PageRenderSandboxTest {
	private Page page;

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// The template's id is converted to an int, with 0 as the default, because createPage
		// takes a numeric template id.
		int templateId = ObjectTransformer.getInteger(createTemplate().getId(), 0);
		page = createPage(templateId, 27, "TestRenderModes", null, 17);
		Assert.assertFalse(null == page);
	}

	@Test
	public void testRenderModes() throws Exception {
		PageResourceImpl resource = new PageResourceImpl();
		resource.setTransaction(TransactionManager.getCurrentTransaction());
		Map<String, String> parts = new HashMap<String, String>();

		parts.put("template",
				"cms.rendermode.backend:  $cms.rendermode.backend\ncms.rendermode.frontend: $cms.rendermode.frontend\n");
		// Uses construct id 2 and the name "test", the same construct and name as the template's
		// tag.
		createTag(page, 2, "test", parts, resource);
		assertContent("cms.rendermode.backend:  false\ncms.rendermode.frontend: true\n",
				previewPage(page, resource));

	}

	/**
	 * Create a template with a single tag "test" in folder 27
	 * 
	 * @return the saved template
	 * @throws NodeException
	 */
	private Template createTemplate() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);

		template.setName("TestTemplate");
		template.setMlId(1);
		template.setSource("<node test>");
		TemplateTag tag = t.createObject(TemplateTag.class);

		tag.setConstructId(2);
		tag.setEnabled(true);
		tag.setPublic(true);
		tag.setName("test");
		template.getTags().put(tag.getName(), tag);
		template.getFolders().add(t.getObject(Folder.class, 27));
		template.save();
		// The template is committed here, before setUp creates the page from it.
		t.commit(false);
		return template;
	}

	private String previewPage(final Page page, final PageResource resource) {
		PagePreviewResponse response = resource.preview(new PagePreviewRequest() {
			{
				setPage(page);
			}
		});

		// The response is checked before its preview text is read.
		assertResponseOK(response);
		return response.getPreview();
	}
}
