package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;

/**
 * Factory of datasources and their entries.
 */
public class DatasourceEntryFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public DatasourceEntryFactory(String configKey) {
		super(configKey);
		provide(DatasourceEntry.class, DatasourceEntry.TYPE_DATASOURCE_ENTRY, "datasource_value", DatasourceEntry::new);
		provide(Datasource.class, Datasource.TYPE_DATASOURCE, "datasource", Datasource::new);
	}
}
