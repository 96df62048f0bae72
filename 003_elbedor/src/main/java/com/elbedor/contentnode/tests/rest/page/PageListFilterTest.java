/*
 * Checks that listing pages recursively below a node's root folder honours the include and exclude
 * filters on template ml ids, once with multichannelling switched on and once switched off. Class
 * setup builds one node with the forms feature and two templates that differ only in ml id, 1 and
 * 21. Before each test the node is cleared and the multichannelling preference is set from the
 * run's parameter. The single test then creates two folders, each holding one page per template,
 * and compares the page ids returned by three list calls: unfiltered, including ml id 21, and
 * excluding ml id 21.
 */
package com.elbedor.contentnode.tests.rest.page;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.response.PageListResponse;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.assertj.core.api.Assertions;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests for the page list filter
 */
@GCNFeature(set = { Feature.FORMS })
@RunWith(Parameterized.class)
public class PageListFilterTest {
	// Database context shared by both parameter runs; setupOnce commits its open transaction
	// before building data in separate transactions.
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	/**
	 * Parameter to activate/deactivate multichannelling
	 */
	@Parameterized.Parameter(0)
	public boolean multichannelling;

	// Created once for the whole class and reused by both runs, so setup has to clear its contents
	// before every test.
	protected static Node node;

	// Pages built on this template (ml id 1) are expected in the unfiltered and the exclude
	// results only.
	protected static Template normalTemplate;

	// Pages built on this template (ml id 21) are expected in the unfiltered and the include
	// results only.
	protected static Template formsEmailTemplate;

	// Yields exactly two runs: index 0 with multichannelling true and index 1 with false.
	@Parameterized.Parameters(name = "{index}: multichannelling {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		for (Boolean multichannelling : Arrays.asList(true, false)) {
			data.add(new Object[] { multichannelling });
		}

		return data;
	}

	// Runs once before both parameter runs, so the node and both templates are shared and are
	// never cleared between runs.
	@BeforeClass
	public static void setupOnce() throws Exception {
		// commit the current transaction
		context.getContext().getTransaction().commit();

		// create a Node with Forms-Feature enabled
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode(Feature.FORMS));

		// create a normal template
		normalTemplate = Builder.create(Template.class, t -> {
			t.setFolderId(node.getFolder().getId());
			t.setName("Normal Template");
			t.setSource("");
			// The ml id is the only value that tells the two templates apart; the filters in
			// testMlFilter select on it.
			t.setMlId(1);
		}).build();

		// create a forms-email template
		formsEmailTemplate = Builder.create(Template.class, t -> {
			t.setFolderId(node.getFolder().getId());
			t.setName("Forms E-Mail Template");
			t.setSource("");
			// Matches the id passed to setIncludeMlIds and setExcludeMlIds in testMlFilter.
			t.setMlId(21);
		}).build();
	}

	// Clearing the node first keeps pages from the previous run out of the containsOnly checks,
	// which would fail on any extra id.
	@Before
	public void setup() throws NodeException {
		// clear Test Node
		Trx.operate(() -> ContentNodeTestDataUtils.clear(node));

		// set the feature
		NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences()
				.setFeature(Feature.MULTICHANNELLING, multichannelling);
	}

	// Builds the pages in two sibling folders, so the list calls must set recursive to reach them
	// from the node's root folder.
	@Test
	public void testMlFilter() throws NodeException {
		// create folder 1
		Folder folder1 = Builder.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 1");
		}).build();

		// create normal page in folder 1
		Page normalPageInFolder1 = Builder.create(Page.class, p -> {
			p.setFolderId(folder1.getId());
			p.setTemplateId(normalTemplate.getId());
		}).build();

		// create forms email page in folder 1
		Page formsEmailPageInFolder1 = Builder.create(Page.class, p -> {
			p.setFolderId(folder1.getId());
			p.setTemplateId(formsEmailTemplate.getId());
		}).build();

		// create folder 2
		Folder folder2 = Builder.create(Folder.class, f -> {
			f.setMotherId(node.getFolder().getId());
			f.setName("Folder 2");
		}).build();

		// create normal page in folder 2
		Page normalPageInFolder2 = Builder.create(Page.class, p -> {
			p.setFolderId(folder2.getId());
			p.setTemplateId(normalTemplate.getId());
		}).build();

		// create forms email page in folder 2
		Page formsEmailPageInFolder2 = Builder.create(Page.class, p -> {
			p.setFolderId(folder2.getId());
			p.setTemplateId(formsEmailTemplate.getId());
		}).build();

		// test list pages without filters
		PageListResponse response = Trx.supply(() -> new PageResourceImpl().list(new InFolderParameterBean()
				.setFolderId(Integer.toString(node.getFolder().getId())).setRecursive(true), new PageListParameterBean(),
				new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(), new PublishableParameterBean(),
				new WastebinParameterBean()));
		// The status is checked before reading items, so a failed call is reported as such and not
		// as a wrong page set.
		ContentNodeRESTUtils.assertResponseOK(response);

		// check that all pages are returned
		Assertions.assertThat(response.getItems().stream().map(ContentNodeItem::getId)).as("Returned pages")
				.containsOnly(normalPageInFolder1.getId(), formsEmailPageInFolder1.getId(), normalPageInFolder2.getId(),
						formsEmailPageInFolder2.getId());

		// test with includeMlIds filter
		response = Trx.supply(
				() -> new PageResourceImpl().list(new InFolderParameterBean().setFolderId(Integer.toString(node.getFolder().getId()))
						.setRecursive(true), new PageListParameterBean().setIncludeMlIds(Arrays.asList(21)),
						new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(),
						new PublishableParameterBean(), new WastebinParameterBean()));
		// Same folder, recursion and empty filter, sort, paging, publishable and wastebin beans as
		// the first call; only the ml id include list differs.
		ContentNodeRESTUtils.assertResponseOK(response);

		// check that only the forms email pages are returned
		Assertions.assertThat(response.getItems().stream().map(ContentNodeItem::getId)).as("Returned pages").containsOnly(
				formsEmailPageInFolder1.getId(), formsEmailPageInFolder2.getId());

		// test with excludeMlIds filter
		response = Trx.supply(
				() -> new PageResourceImpl().list(new InFolderParameterBean().setFolderId(Integer.toString(node.getFolder().getId()))
						.setRecursive(true), new PageListParameterBean().setExcludeMlIds(Arrays.asList(21)),
						new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(),
						new PublishableParameterBean(), new WastebinParameterBean()));
		// Same call again with ml id 21 moved to the exclude list.
		ContentNodeRESTUtils.assertResponseOK(response);

		// check that the normal pages are returned
		Assertions.assertThat(response.getItems().stream().map(ContentNodeItem::getId)).as("Returned pages")
				.containsOnly(normalPageInFolder1.getId(), normalPageInFolder2.getId());
	}
}
