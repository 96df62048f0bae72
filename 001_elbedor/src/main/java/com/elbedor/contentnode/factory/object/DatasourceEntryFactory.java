package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.DatasourceEntry;

/**
 * Factory of datasource entries.
 */
public class DatasourceEntryFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public DatasourceEntryFactory(String configKey) {
		super(configKey);
		provide(DatasourceEntry.class, DatasourceEntry.TYPE_DATASOURCE_ENTRY, "datasource_value", DatasourceEntry::new);
	}
}
