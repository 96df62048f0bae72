package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceRecordSet;

import java.util.ArrayList;

/**
 * Result of a directory search: a list of {@link LDAPDatasourceRow}s.
 */
public class LDAPDatasourceRecordSet extends ArrayList implements DatasourceRecordSet {
	private static final long serialVersionUID = 1L;
}
