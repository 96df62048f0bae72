/*
 * Runs the shared sort, filter and paging tests of AbstractListSortAndFilterTest against the
 * resource listing available node features. data() names the attributes to sort and filter on.
 * fillItemsList builds the expected items, one per per-node Feature, each with a translated name
 * and description. getResult fetches the actual list from NodeResourceImpl.availableFeatures.
 */
package com.elbedor.contentnode.tests.rest.node;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.NodeFeatureModel;
import com.elbedor.contentnode.rest.model.response.AbstractListResponse;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.tests.rest.AbstractListSortAndFilterTest;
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
public class NodeResourceAvailableFeaturesTest extends AbstractListSortAndFilterTest<NodeFeatureModel> {
	// A static method with the same name hides the base class setup, so the base setupOnce is
	// called explicitly before the license is set up. Any exception from LicenseHelper.init is
	// wrapped in NodeException, because that is the only checked exception this method declares.
	@BeforeClass
	public static void setupOnce() throws NodeException {
		AbstractListSortAndFilterTest.setupOnce();
		try {
			LicenseHelper.init();
		} catch (Exception e) {
			throw new NodeException(e);
		}
	}

	// The test name shows parameters 0, 2 and 3: the sort attribute, the sort direction and the
	// filter.
	@Parameterized.Parameters(name = "{index}: sortBy {0}, ascending {2}, filter {3}")
	public static Collection<Object[]> data() {
		// Sorting by id uses the enum ordinal passed through addLeadingZeros, so expected order
		// follows declaration order rather than the name. Filtering by id, set below, matches on
		// the constant's name instead.
		List<Pair<String, Function<NodeFeatureModel, String>>> sortAttributes = Arrays.asList(
				Pair.of("id", (Function<NodeFeatureModel, String>) f -> addLeadingZeros(f.getId().ordinal())),
				Pair.of("name", NodeFeatureModel::getName),
				Pair.of("description", NodeFeatureModel::getDescription));

		List<Pair<String, Function<NodeFeatureModel, String>>> filterAttributes = Arrays.asList(
				Pair.of("id", (Function<NodeFeatureModel, String>) f -> f.getId().name()),
				Pair.of("name", NodeFeatureModel::getName),
				Pair.of("description", NodeFeatureModel::getDescription));

		return data(sortAttributes, filterAttributes);
	}

	@Override
	protected NodeFeatureModel createItem() throws NodeException {
		return null;
	}

	@Override
	protected void fillItemsList(List<? super Object> items) throws NodeException {
		// Expected items are built only for features whose isPerNode() is true. Each is mapped
		// through ModelBuilder.getFeature, with I18N keys "feature.<name>" and
		// "feature.<name>.help" resolved inside Trx.operate.
		Trx.operate(() -> {
			for (Feature feature : Feature.values()) {
				if (feature.isPerNode()) {
					NodeFeature f = ModelBuilder.getFeature(feature);
					items.add(new NodeFeatureModel().setId(f)
							.setName(I18NHelper.get("feature." + f.name()))
							.setDescription(I18NHelper.get("feature." + f.name() + ".help")));
				}
			}
		});
	}

	@Override
	protected AbstractListResponse<NodeFeatureModel> getResult(SortParameterBean sort, FilterParameterBean filter,
			PagingParameterBean paging) throws NodeException {
		// Uses a new resource instance per call. The resource takes filter, sort, paging, an order
		// that differs from this method's parameters.
		return new NodeResourceImpl().availableFeatures(filter, sort, paging);
	}
}
