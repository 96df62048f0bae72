/*
 * Checks when a German form is dirted after a change to a page it refers to. The fields it uses
 * for the node, e-mail template, JSON mapper and test context come from the superclass. Setup
 * creates two pairs of e-mail template pages, each an English and a German page sharing one
 * content set, all published at time 1. It then publishes a German-only form whose data points to
 * the English page of each pair, one as the mail source and one inside its first element, and runs
 * a publish. Each test republishes one page at time 2, waits for the dirt queue worker and reads
 * the dirted form ids. Changing the German page of either pair must dirt the form; changing the
 * English mail source page must not.
 */
package com.elbedor.contentnode.tests.publish.mesh.form;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.parttype.LongHTMLPartType;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for dirting form referencing pages
 */
@GCNFeature(
	set = {
		Feature.FORMS,
		Feature.MESH_CONTENTREPOSITORY,
		Feature.MULTICHANNELLING,
		Feature.WASTEBIN,
		Feature.DISABLE_INSTANT_DELETE
	})
public class FormReferencingPageDirtTest extends AbstractFormPublishTest {
	// English mail source page of the form; its German variant is refPageDe.
	protected Page refPageEn;

	protected Page refPageDe;

	// English page that the form's first element refers to; its German variant is otherRefPageDe.
	protected Page otherRefPageEn;

	protected Page otherRefPageDe;

	protected Form formDe;

	@Override
	@Before
	public void setup() throws NodeException {
		super.setup();

		refPageEn = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			// Gives the page's "content" tag an empty "template" text, which the tests later set
			// to "modified" to produce a real change.
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("en"));
		}).at(1).publish().build();

		refPageDe = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("de"));
			// Sharing the English page's content set makes this page its German language variant.
			p.setContentsetId(refPageEn.getContentsetId());
		}).at(1).publish().build();

		otherRefPageEn = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("en"));
		}).at(1).publish().build();

		otherRefPageDe = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("");
			p.setLanguage(ContentNodeTestDataUtils.getLanguage("de"));
			p.setContentsetId(otherRefPageEn.getContentsetId());
		}).at(1).publish().build();

		formDe = Builder.create(Form.class, f -> {
			f.setName("Test Form");
			f.setLanguages(Arrays.asList("de"));
			f.setFolderId(node.getFolder().getId());
			try {
				// Loads form_data.json from the test class's package, then swaps in the ids of the
				// two English pages as the mail source and as test_pageid of the first element.
				ObjectNode data = mapper.readValue(getClass().getResource("form_data.json"), ObjectNode.class);

				data.put("mailsource_pageid", refPageEn.getId());
				ObjectNode element = (ObjectNode) data.get("elements").get(0);
				element.put("test_pageid", otherRefPageEn.getId());

				f.setData(data);
			} catch (IOException e) {
				// Rethrown as NodeException so a failed read of the form data stops the setup.
				throw new NodeException(e);
			}
		}).publish().build();

		// Publishes everything built above, so the tests see only the dirt caused by their own
		// change; publish errors are rethrown as NodeException to match the method's throws
		// clause.
		try (Trx trx = new Trx()) {
			context.publish(false);
			trx.success();
		} catch (Exception e) {
			throw new NodeException(e);
		}
	}

	@Test
	public void testModifyRefPage() throws NodeException {
		// Republished at time 2, after the time 1 used in setup, so it counts as a later change.
		refPageDe = Builder.update(refPageDe, p -> {
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("modified");
		}).at(2).publish().build();

		Trx.operate(() -> {
			// Waits for the worker so the dirt caused by the page update has been processed before
			// the queue is read.
			context.waitForDirtqueueWorker();
		});
		// Only checks that the form is among the dirted ids; other forms may also be there.
		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Form.class, false, node))).as("Dirted form IDs").contains(formDe.getId());
	}

	@Test
	public void testModifyOtherRefPage() throws NodeException {
		// The form stores only the English page of this pair, yet changing its German variant must
		// still dirt the German form.
		otherRefPageDe = Builder.update(otherRefPageDe, p -> {
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("modified");
		}).at(2).publish().build();

		Trx.operate(() -> {
			context.waitForDirtqueueWorker();
		});
		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Form.class, false, node))).as("Dirted form IDs").contains(formDe.getId());
	}

	@Test
	public void testModifyRefPageUnusedLanguage() throws NodeException {
		// The form's only language is German, so a change to the English variant is expected not
		// to dirt it.
		refPageEn = Builder.update(refPageEn, p -> {
			ContentNodeTestDataUtils.getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("modified");
		}).at(2).publish().build();

		Trx.operate(() -> {
			context.waitForDirtqueueWorker();
		});
		assertThat(Trx.supply(() -> PublishQueue.getDirtedObjectIds(Form.class, false, node))).as("Dirted form IDs").doesNotContain(formDe.getId());
	}
}
