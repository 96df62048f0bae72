package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Value;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Part type of datasources (type 32, and the multiple selections of type 30): the part refers to a
 * datasource (its info number); a value of a tag has its own list of entries (a datasource of its own).
 */
public class DatasourcePartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public DatasourcePartType(Value value) {
		super(value);
	}

	/**
	 * Get the datasource: the value's own one, or else the one of the part
	 * @return datasource or null
	 * @throws NodeException
	 */
	public Datasource getDatasource() throws NodeException {
		if (value.getValueRef() > 0) {
			return value.getDatasource();
		}
		Part part = value.getPart();

		return part != null && part.getInfoInt() > 0 ? TransactionManager.getCurrentTransaction().getObject(Datasource.class, part.getInfoInt()) : null;
	}

	/**
	 * Get the entries of the value (stored with the value); entries added to or removed from the list are stored too
	 * @return entries
	 * @throws NodeException
	 */
	public List<DatasourceEntry> getItems() throws NodeException {
		return value.getDatasource().getEntries();
	}

	/**
	 * Get the keys of the value's entries
	 * @return keys
	 * @throws NodeException
	 */
	public List<String> getKeys() throws NodeException {
		return getItems().stream().map(DatasourceEntry::getKey).collect(Collectors.toList());
	}

	/**
	 * Get the values of the value's entries
	 * @return values
	 * @throws NodeException
	 */
	public List<String> getValues() throws NodeException {
		return getItems().stream().map(DatasourceEntry::getValue).collect(Collectors.toList());
	}
}
