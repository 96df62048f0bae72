/*
 * Checks the active rows of the publish table against a stored reference: start loads the
 * reference, queries the rows with active=1 ordered by page_id, compares them through
 * SimpleStringTableComparator, calls fail on a mismatch and disconnects. PublishComparator builds
 * it from reference_publish and records references with PUBLISH_SELECT, which is the same query.
 */
package com.elbedor.contentnode.tests.productivepublisher.comparator;

import com.elbedor.testutils.dbunit.GenericTableComparator;
import com.elbedor.testutils.dbunit.SimpleStringTableComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.dbunit.dataset.DataSetException;

/**
 * This class contains the config and the comparing methods for the publish dbtable.
 */
public class PublishTableComparator extends GenericTableComparator {
	
	public PublishTableComparator(Properties config, String referenceFileName) {
		super(config, referenceFileName);
	}
	
	public PublishTableComparator(Properties config, File referenceFile) {
		super(config, referenceFile);
	}
	
	/**
	 * Compare the table
	 */
	public void start() {
		logger.info("PublishComparer - PublishTableComparer started");

		try {
			this.loadReference();
			this.loadActualTableByQuery("select page_id, node_id, folder_id, path, filename, source from publish where active=1 order by page_id");
		} catch (SQLException e) {
			logger.error("Error while loading table: ", e); 
		} catch (FileNotFoundException e) {
			logger.error("Error while loading table from file: ", e);
		} catch (DataSetException e) {
			logger.error("Error occured: ", e);
		} catch (IOException e) {
			logger.error("IO Failure:", e);
		}

		// Five of the six selected columns are compared; filename is selected but not in this
		// list.
		List columnNames = new Vector();

		columnNames.add("page_id");
		columnNames.add("node_id");
		columnNames.add("folder_id");
		columnNames.add("path");
		columnNames.add("source");
		
		// These two strings go to the comparator as its second argument, next to the column list.
		List exceptions = new Vector();
		
		exceptions.add("CET");
		exceptions.add("GMT+01:00");
		
		if (!this.doCompare(new SimpleStringTableComparator(columnNames, exceptions))) {
			this.fail();
		}
		logger.info("PublishComparer - PublishTableComparer done");
		disconnect();
	}
}
