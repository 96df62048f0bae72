package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;

/**
 * Factory of the overviews of tags.
 */
public class OverviewFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public OverviewFactory(String configKey) {
		super(configKey);
		provide(Overview.class, Overview.TYPE_OVERVIEW, "ds", Overview::new);
		provide(OverviewEntry.class, OverviewEntry.TYPE_OVERVIEWENTRY, "ds_obj", OverviewEntry::new);
	}
}
