package com.elbedor.api.lib.datasource;

import java.util.Collection;

/**
 * Result of a datasource query: a collection of {@link DatasourceRow}s.
 */
public interface DatasourceRecordSet extends Collection {
}
