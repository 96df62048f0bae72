package com.elbedor.testutils.dbunit;

import java.util.ArrayList;
import java.util.List;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;

/**
 * Compares two tables row by row on the named columns by their string values. Values containing
 * one of the exception strings (e.g. time zone names) are not compared.
 */
public class SimpleStringTableComparator {

	/**
	 * Columns to compare
	 */
	protected List<?> columnNames;

	/**
	 * Strings whose occurrence in a value excludes it from the comparison
	 */
	protected List<?> exceptions;

	/**
	 * Differences found by the last comparison
	 */
	protected List<String> differences = new ArrayList<>();

	/**
	 * Create an instance
	 * @param columnNames columns to compare
	 */
	public SimpleStringTableComparator(List<?> columnNames) {
		this(columnNames, new ArrayList<>());
	}

	/**
	 * Create an instance
	 * @param columnNames columns to compare
	 * @param exceptions strings whose occurrence in a value excludes it from the comparison
	 */
	public SimpleStringTableComparator(List<?> columnNames, List<?> exceptions) {
		this.columnNames = columnNames;
		this.exceptions = exceptions;
	}

	/**
	 * Compare the tables
	 * @param expected expected table
	 * @param actual actual table
	 * @return true if they are equal on the columns
	 * @throws DataSetException
	 */
	public boolean compare(ITable expected, ITable actual) throws DataSetException {
		differences.clear();
		if (expected.getRowCount() != actual.getRowCount()) {
			differences.add("Row count: expected " + expected.getRowCount() + " but was " + actual.getRowCount());
			return false;
		}
		for (int row = 0; row < expected.getRowCount(); row++) {
			for (Object column : columnNames) {
				String expectedValue = String.valueOf(expected.getValue(row, column.toString()));
				String actualValue = String.valueOf(actual.getValue(row, column.toString()));
				if (!expectedValue.equals(actualValue) && !isException(expectedValue) && !isException(actualValue)) {
					differences.add("Row " + row + ", column " + column + ": expected {" + expectedValue + "} but was {" + actualValue + "}");
				}
			}
		}
		return differences.isEmpty();
	}

	/**
	 * Check whether the value contains an exception string
	 * @param value value
	 * @return true if excluded from the comparison
	 */
	protected boolean isException(String value) {
		for (Object exception : exceptions) {
			if (value.contains(exception.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the differences found by the last comparison
	 * @return differences
	 */
	public List<String> getDifferences() {
		return differences;
	}
}
