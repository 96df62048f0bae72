/*
 * Checks that a page's tag content is rendered into a content repository as expected, once with
 * instant publishing on and once with it off for each test case. The static setup builds a node
 * that publishes to a content repository, an HTML construct, a template embedding the tag, a
 * tagmap entry for the tag, and one page, and it runs an initial publish. Before each run the tag
 * content is replaced, the repository's instant flag is set, and the page is published again, with
 * a full publish run only when instant publishing is off. The test then reads the page's rendered
 * content and tag attribute from the repository.
 */
package com.elbedor.contentnode.tests.publish.cr;

import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.addTagmapEntry;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createConstruct;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertPublishCR;
import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.parttype.LongHTMLPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for the rendering of CRs
 */
@RunWith(value = Parameterized.class)
@GCNFeature(set = { Feature.INSTANT_CR_PUBLISHING })
public class CrRenderingTest {
	/**
	 * The name of the test tag
	 */
	public final static String TAGNAME = "testtag";

	/**
	 * The name of the test tags tagtype
	 */
	public final static String TAGTYPENAME = "html";

	/**
	 * Store for created test cases
	 */
	private static Map<String, Pair<String, String>> testCases = new HashMap<>();

	/**
	 * The test case instance
	 */
	@Parameter(0)
	public String testCase;

	/**
	 * Whether instant publishing is on
	 */
	@Parameter(1)
	public boolean instant;

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Created node to test
	 */
	private static Node node;

	/**
	 * Created HTML construct
	 */
	private static Integer htmlConstructId;

	/**
	 * Created template
	 */
	private static Template template;

	/**
	 * Created page
	 */
	private static Page page;

	/**
	 * Content of the test tag
	 */
	protected String tagContent;

	/**
	 * Expected result
	 */
	protected String expected;

	/**
	 * Create the test data
	 * @return test data
	 */
	@Parameters(name = "{index}: test: {0}, instant: {1}")
	public static Collection<Object[]> data() {
		// Expects the else branch: the stored value is "PublishMode", so rendering for the
		// repository must take the publish-mode path.
		testCases.put("xnl", Pair.of("<xnl if ( !isPublishMode() ) evalalways=\\\"true\\\">No PublishMode<xnl else>PublishMode</xnl>", "PublishMode"));

		// Builds the cross product of case names and both instant settings, so each case in the
		// map yields two parameter sets; one case gives two runs.
		Collection<Object[]> data = new ArrayList<>();
		for (String testCase: testCases.keySet()) {
			for (Boolean instant : Arrays.asList(true, false)) {
				data.add(new Object[] { testCase, instant });
			}
		}

		return data;
	}

	/**
	 * Create the test data
	 * @throws Exception
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		// Commits the context's open transaction before the following steps run in their own Trx
		// blocks.
		testContext.getContext().getTransaction().commit();

		// create node
		node = Trx.supply(() -> {
			return createNode("host", "Node", PublishTarget.CONTENTREPOSITORY);
		});

		// create construct
		htmlConstructId = Trx.supply(() -> {
			return createConstruct(node, LongHTMLPartType.class, TAGTYPENAME, TAGTYPENAME);
		});

		// create template
		template = Trx.supply(() -> create(Template.class, tmpl -> {
			tmpl.setName("Template");
			tmpl.setFolderId(node.getFolder().getId());

			// The template tag is public, and a page created from this template later exposes it
			// as content tag TAGNAME, which setup edits.
			tmpl.getTemplateTags().put(TAGNAME, create(TemplateTag.class, tTag -> {
				tTag.setConstructId(htmlConstructId);
				tTag.setEnabled(true);
				tTag.setPublic(true);
				tTag.setName(TAGNAME);
			}, false));

			// The template source wraps the tag in "Content: [" and "]", which is why testRender
			// expects "Content: [" + expected + "]".
			tmpl.setSource("Content: [<node " + TAGNAME + ">]");
		}));

		// add tag to node's content repository
		operate(() -> {
			// Maps the tag into a repository attribute named TAGNAME ("testtag"), the key that
			// testRender reads as "Attribute".
			addTagmapEntry(node.getContentRepository(), 10007, 1, TAGNAME, TAGNAME, null, false, false, true, -1, null, null);
		});

		try (Trx trx = new Trx()) {
			// do initial publish
			testContext.publish(false);
			trx.success();
		}

		page = Trx.supply(() -> {
			// The page is published once here so every later run starts from a published page.
			Page master = createPage(node.getFolder(), template, "Page");
			return update(master, Page::publish);
		});
	}

	@Before
	public void setup() throws Exception {
		// The left value of the pair is the raw tag content and the right value is the expected
		// rendering.
		tagContent = testCases.get(testCase).getLeft();
		expected = testCases.get(testCase).getRight();

		operate(() -> {
			// The repository is shared by all runs, so each run must set the flag again rather
			// than rely on the previous run's value.
			update(node.getContentRepository(), cr -> cr.setInstantPublishing(instant));
		});

		// Writes the case's text into the tag's HTML part; page is reassigned because update
		// returns the object used from then on.
		page = Trx.supply(() -> update(page, p -> {
			ContentTag contentTag = p.getContentTag(TAGNAME);
			LongHTMLPartType part = getPartType(LongHTMLPartType.class, contentTag, TAGTYPENAME);
			part.getValueObject().setValueText(tagContent);
		}));
		// Publishes the changed page; with instant publishing on, no publish run follows, so this
		// step alone must bring the change into the repository.
		page = Trx.supply(() -> update(page, Page::publish));

		// Without instant publishing the change reaches the repository only through a publish run.
		if (!instant) {
			// publish the changed page
			try (Trx trx = new Trx()) {
				testContext.publish(false);
				trx.success();
			}
		}
	}

	@Test
	public void testRender() throws NodeException {
		operate(() -> {
			// The consumer receives the page's repository data, whose "content" and "testtag"
			// values are checked against the current case.
			assertPublishCR(page, node, true, contentRepository -> {
				assertThat(contentRepository.get("content")).as("Content").isEqualTo("Content: [" + expected + "]");
				assertThat(contentRepository.get("testtag")).as("Attribute").isEqualTo(expected);
			});
		});
	}
}
