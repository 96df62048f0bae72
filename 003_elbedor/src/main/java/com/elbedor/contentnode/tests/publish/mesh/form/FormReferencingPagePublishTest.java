package com.elbedor.contentnode.tests.publish.mesh.form;

import static com.elbedor.contentnode.tests.utils.ContentNodeMeshCRUtils.assertObject;
import static com.elbedor.contentnode.tests.utils.ContentNodeMeshCRUtils.crResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getFormResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Form;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.parttype.LongHTMLPartType;
import com.elbedor.contentnode.publish.mesh.MeshPublisher;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;
import com.elbedor.contentnode.rest.model.form.FormModel;
import com.elbedor.contentnode.rest.model.response.ContentRepositoryResponse;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Testcase to test to publish forms, where the mailsource refers to a page
 */
@RunWith(value = Parameterized.class)
@GCNFeature(set = {Feature.FORMS, Feature.MESH_CONTENTREPOSITORY, Feature.MULTICHANNELLING, Feature.WASTEBIN,
		Feature.DISABLE_INSTANT_DELETE})
public class FormReferencingPagePublishTest extends AbstractFormPublishTest {

	/**
	 * Get the test parameters
	 * @return collection of parameter arrays
	 */
	@Parameters(name = "{index}: en published {0}, en modified {1}, de published {2}, de modified {3}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		// The four loops produce all 16 flag combinations, of which 9 survive the filter below:
		// each language is either unpublished, published, or published and then modified.
		for (boolean enPublished : Arrays.asList(true, false)) {
			for (boolean enModified : Arrays.asList(true, false)) {
				for (boolean dePublished : Arrays.asList(true, false)) {
					for (boolean deModified : Arrays.asList(true, false)) {
						// exclude invalid combinations
						if ((!enPublished && enModified) || (!dePublished && deModified)) {
							// A page cannot be modified after publishing if it was never
							// published, so these combinations are skipped.
							continue;
						}

						data.add(new Object[] {enPublished, enModified, dePublished, deModified});
					}
				}
			}
		}

		return data;
	}

	/**
	 * Flag whether the EN e-Mail page shall be published at the beginning
	 */
	@Parameter(0)
	public boolean enPublished;

	/**
	 * Flag whether the EN e-Mail page shall be modified after publishing
	 */
	@Parameter(1)
	public boolean enModified;

	/**
	 * Flag whether the DE e-Mail page shall be published at the beginning
	 */
	@Parameter(2)
	public boolean dePublished;

	/**
	 * Flag whether the DE e-Mail page shall be modified after publishing
	 */
	@Parameter(3)
	public boolean deModified;

	protected Page emailPage;

	@Override
	@Before
	public void setup() throws NodeException {
		super.setup();

		// create two target pages to which the e-Mail pages link
		Page enTargetPage = Builder.create(Page.class, t -> {
			t.setFolderId(node.getFolder().getId());
			t.setTemplateId(template.getId());
			t.setFilename("target.en.html");
			t.setLanguage(getLanguage("en"));
		}).publish().build();

		Page deTargetPage = Builder.create(Page.class, t -> {
			t.setFolderId(node.getFolder().getId());
			t.setTemplateId(template.getId());
			t.setFilename("ziel.de.html");
			t.setLanguage(getLanguage("de"));
			// The DE target is a language variant of the EN target because they share a
			// contentset.
			t.setContentsetId(enTargetPage.getContentsetId());
		}).publish().build();

		// create two e-Mail pages for all tests
		String enVtlTemplate = String.format("This is the e-Mail Template Page. Target Page: $cms.imps.loader.getPage(%d).url, Language: $cms.page.language.code",
				enTargetPage.getId());
		String deVtlTemplate = String.format("Das ist die e-Mail Vorlagen Seite. Zielseite: $cms.imps.loader.getPage(%d).url, Sprache: $cms.page.language.code",
				deTargetPage.getId());

		emailPage = getEmailPage(enVtlTemplate, deVtlTemplate);
	}

	/**
	 * Test storing and publishing the form
	 * @throws Exception
	 */
	@Test
	public void testPublish() throws Exception {
		Form form = Builder.create(Form.class, f -> {
			f.setName("Test Form");
			f.setLanguages(Arrays.asList("de", "en"));
			f.setFolderId(node.getFolder().getId());

			try {
				ObjectNode data = mapper.readValue(getClass().getResource("form_data.json"), ObjectNode.class);
				// This overrides any page id in the resource so the form points at the e-Mail page
				// created in setup.
				data.put("mailsource_pageid", emailPage.getId());

				f.setData(data);
			} catch (IOException e) {
				// IOException is wrapped because the builder lambda only propagates NodeException.
				throw new NodeException(e);
			}
		}).publish().build();

		Map<String, ObjectNode> expected = new HashMap<>();
		expected.put("de", mapper.readValue(getClass().getResource("form_published_de.json"), ObjectNode.class));
		expected.put("en", mapper.readValue(getClass().getResource("form_published_en.json"), ObjectNode.class));

		// fill in the cms id of the created form
		expected.get("de").put("cms_id", form.getId());
		expected.get("en").put("cms_id", form.getId());

		// fill in the expected mail source
		expected.get("de").put("mailsource", getExpectedMailsource("de"));
		expected.get("en").put("mailsource", getExpectedMailsource("en"));

		// publish contentmap (this will publish the form into Mesh)
		try (Trx trx = new Trx()) {
			// The form is only written into Mesh by this publish run. The checks below would fail
			// without it.
			context.publish(false);
			trx.success();
		}

		// check the objects in Mesh
		for (String language : Arrays.asList("de", "en")) {
			Trx.operate(() -> assertObject("", mesh.client(), MeshPublisher.getMeshProjectName(node), null, form, language, true, f -> {
				assertThat(f.getSchema().getName()).as("Schema").isEqualTo("form");
				assertThat(f.getFields().getStringField("name").getString()).isEqualTo("Test Form");
				assertThat(f.getFields().getBooleanField("online").getValue()).isTrue();
				assertThat(f.getAvailableLanguages()).containsKey(language);
				assertThat(f.getAvailableLanguages().get(language).isPublished()).isEqualTo(true);
				try {
					JsonNode actual = mapper.readValue(f.getFields().getStringField("json").getString(), ObjectNode.class);
					assertThat(actual).as("Published JSON").isEqualTo(expected.get(language));
				} catch (IOException e) {
					throw new NodeException(e);
				}
			}));
		}

		// test data check
		Trx.operate(t -> {
			ContentRepository cr = t.getObject(ContentRepository.class, crId);

			// check the consistency of the Content Repository
			try (MeshPublisher mp = new MeshPublisher(cr)) {
				StringBuilder result = new StringBuilder();
				// The publish run must also leave the Content Repository consistent. Any findings
				// are reported through the assertion description.
				boolean crIsClean = mp.checkDataConsistency(false, result);

				assertThat(crIsClean).as("Data check result: " + result.toString()).isTrue();
			}
		});
	}

	/**
	 * Test rendering a preview of the form
	 * @throws Exception
	 */
	@Test
	public void testRenderPreview() throws Exception {
		// check data consistency
		ContentRepositoryResponse response = crResource.repair(Integer.toString(crId), 0L);
		assertResponseOK(response);
		assertThat(response.getContentRepository().getCheckStatus()).as("Check result: " + response.getContentRepository().getCheckResult())
				.isEqualTo(ContentRepositoryModel.Status.ok);

		// The form is built but not published, because the preview must render without a publish
		// run.
		Form form = Builder.create(Form.class, f -> {
			f.setName("Test Form");
			f.setLanguages(Arrays.asList("de", "en"));
			f.setFolderId(node.getFolder().getId());

			try {
				ObjectNode data = mapper.readValue(getClass().getResource("form_data.json"), ObjectNode.class);
				data.put("mailsource_pageid", emailPage.getId());

				f.setData(data);
			} catch (IOException e) {
				throw new NodeException(e);
			}
		}).build();

		String formId = Integer.toString(form.getId());

		// get the mesh UUID of the form
		String meshUuid = Trx.execute(f -> MeshPublisher.getMeshUuid(f), form);

		FormModel previewModel = new FormModel();
		ObjectNode previewData = mapper.readValue(getClass().getResource("form_preview_data.json"), ObjectNode.class);
		previewData.put("mailsource_pageid", emailPage.getId());
		previewModel.setData(previewData);

		for (String lang : Arrays.asList("de", "en")) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(getClass().getResourceAsStream(String.format("form_preview_%s.html", lang)), writer);
			String expectedMailsource = getExpectedMailsource(lang);
			// The preview resource holds two placeholders, filled in order with the Mesh UUID and
			// then the expected mail source.
			String expected = String.format(writer.toString(), meshUuid, expectedMailsource);
			String renderedForm = Trx.supply(() -> getFormResource().preview(formId, lang, previewModel));
			assertThat(renderedForm).as(String.format("Rendered form in %s", lang)).isEqualTo(expected);
		}
	}

	/**
	 * Get the expected mailsource to be used in published/preview forms
	 * @param language
	 * @return contents of the expected mailsource resource or empty String if no source is expected
	 * @throws IOException
	 */
	protected String getExpectedMailsource(String language) throws IOException {
		String resourceName = null;

		// Only the published flags decide the result. The modified flags are never read, so a
		// change made after publishing must not appear in the mail source.
		switch (language) {
		case "de":
			// in DE, the DE e-Mail Template is used, if it is published or there was once a published version
			if (dePublished) {
				resourceName = "form_mailsource_de.html";
			} else if (enPublished) {
				resourceName = "form_mailsource_en.html";
			}
			break;
		case "en":
			// in EN, the EN e-Mail Template is used, if it is published or there was once a published version
			if (enPublished) {
				resourceName = "form_mailsource_en.html";
			} else if (dePublished) {
				resourceName = "form_mailsource_de.html";
			}
			break;
		}

		// This is reached when neither page was published, or for a language other than "de" and
		// "en". The expected mail source is then empty.
		if (resourceName == null) {
			return "";
		} else {
			StringWriter writer = new StringWriter();
			IOUtils.copy(getClass().getResourceAsStream(resourceName), writer);

			return writer.toString();
		}
	}

	/**
	 * Create the e-Mail page according to the test parameters
	 * @param enVtlTemplate EN VTL template
	 * @param deVtlTemplate DE VTL template
	 * @return EN page
	 * @throws NodeException
	 */
	protected Page getEmailPage(String enVtlTemplate, String deVtlTemplate) throws NodeException {
		Builder<Page> pageBuilder = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());

			getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText(enVtlTemplate);

			p.setLanguage(getLanguage("en"));
		}).at(1);

		// publish if necessary
		if (enPublished) {
			pageBuilder = pageBuilder.publish();
		}

		// build the page
		Page enPage = pageBuilder.build();

		// modify if necessary
		if (enModified) {
			// The update is built with at(2), distinct from the at(1) used when the page was
			// created.
			enPage = Builder.update(enPage, p -> {
				getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("modified " + enVtlTemplate);
			}).at(2).build();
		}

		// This is read after the optional update so the DE page joins the contentset of the page
		// actually returned.
		int contentSetId = enPage.getContentsetId();

		pageBuilder = Builder.create(Page.class, p -> {
			p.setFolderId(node.getFolder().getId());
			p.setTemplateId(eMailTemplate.getId());
	
			getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText(deVtlTemplate);
	
			p.setLanguage(getLanguage("de"));
			// This shares the EN page's contentset, making the DE page a language variant of the
			// EN page. The fallback expected in getExpectedMailsource depends on this link.
			p.setContentsetId(contentSetId);
		}).at(1);

		// publish if necessary
		if (dePublished) {
			pageBuilder = pageBuilder.publish();
		}

		// build the page
		Page dePage = pageBuilder.build();

		// modify if necessary
		if (deModified) {
			dePage = Builder.update(dePage, p -> {
				getPartType(LongHTMLPartType.class, p.getContentTag("content"), "template").setText("modifiziert " + deVtlTemplate);
			}).at(2).build();
		}

		// Only the EN page is returned, and the form stores only its id. The DE page is reached
		// only through the shared contentset.
		return enPage;
	}
}
