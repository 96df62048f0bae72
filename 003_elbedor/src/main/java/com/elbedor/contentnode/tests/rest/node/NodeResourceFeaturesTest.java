/*
 * Runs the shared sort, filter and paging tests against the resource listing the features
 * activated on a single node. setupOnce creates that node and activates every per-node Feature on
 * it, so the expected list is all per-node features mapped through ModelBuilder. Items are sorted
 * and filtered only by their enum name, and getResult passes the node's id to
 * NodeResourceImpl.features.
 */
package com.elbedor.contentnode.tests.rest.node;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.tests.rest.AbstractListSortAndFilterTest;
import com.elbedor.contentnode.tests.utils.Builder;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.runners.Parameterized;

@GCNFeature(set = {
		Feature.CONTENTFILE_AUTO_OFFLINE, Feature.ALWAYS_LOCALIZE, Feature.DISABLE_INSTANT_DELETE, Feature.PUBLISH_FOLDER_STARTPAGE,
		Feature.NEW_TAGEDITOR, Feature.LIVE_URLS_PER_NODE, Feature.LINK_CHECKER, Feature.FORMS, Feature.ASSET_MANAGEMENT
})
public class NodeResourceFeaturesTest extends AbstractListSortAndFilterTest<NodeFeature> {
	// Node created once in setupOnce with every per-node feature active; getResult queries its
	// feature list.
	private static Node node;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		// The base setupOnce is hidden by this static method, so it is called explicitly, followed
		// by license setup wrapped in NodeException.
		AbstractListSortAndFilterTest.setupOnce();
		try {
			LicenseHelper.init();
		} catch (Exception e) {
			throw new NodeException(e);
		}
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// build() returns the saved node, which replaces the static reference. The loop activates
		// exactly the features for which isPerNode() is true.
		node = Builder.update(node, u -> {
			for (Feature feature : Feature.values()) {
				if (feature.isPerNode()) {
					u.activateFeature(feature);
				}
			}
		}).build();
	}

	@Parameterized.Parameters(name = "{index}: sortBy {0}, ascending {2}, filter {3}")
	public static Collection<Object[]> data() {
		// One attribute, the enum constant name, serves for both sorting and filtering.
		List<Pair<String, Function<NodeFeature, String>>> attributes = Arrays.asList(
				Pair.of("name", Enum::name));

		return data(attributes, attributes);
	}

	@Override
	protected NodeFeature createItem() throws NodeException {
		return null;
	}

	@Override
	protected void fillItemsList(List<? super Object> items) throws NodeException {
		// The expected items use the same isPerNode() test as the activation loop in setupOnce. If
		// the two checks diverge, expected and actual lists would differ.
		for (Feature feature : Feature.values()) {
			if (feature.isPerNode()) {
				items.add(ModelBuilder.getFeature(feature));
			}
		}
	}

	@Override
	protected AbstractListResponse<NodeFeature> getResult(SortParameterBean sort, FilterParameterBean filter,
			PagingParameterBean paging) throws NodeException {
		// The node id is sent as a string, and filter, sort and paging are passed in the
		// resource's own order.
		return new NodeResourceImpl().features(Integer.toString(node.getId()), filter, sort, paging);
	}
}
