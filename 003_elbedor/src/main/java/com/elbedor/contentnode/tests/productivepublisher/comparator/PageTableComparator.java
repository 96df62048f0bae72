/*
 * Checks the page table against a stored reference file: start loads the reference, reads the live
 * table ordered by id, compares 28 named columns as strings through SimpleStringTableComparator,
 * calls fail when doCompare returns false, and then disconnects. PublishComparator creates it from
 * the reference_page property, and when recording it writes the reference with PAGE_SELECT. That
 * is the same query, so the saved rows and the live rows share one order. Loading errors are
 * logged, not rethrown.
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
 * This class contains the config and the comparing methods for the page dbtable.
 */
public class PageTableComparator extends GenericTableComparator {
	
	public PageTableComparator(Properties config, String referenceFileName) {
		super(config, referenceFileName);
	}
	
	public PageTableComparator(Properties config, File referenceFile) {
		super(config, referenceFile);
	}
	
	/**
	 * Compare the table
	 */
	public void start() {
		logger.info("PublishComparer - PageTableComparer started");

		// A failing loadReference skips the live query; both kinds of failure are only logged, and
		// the comparison below runs anyway.
		try {
			this.loadReference();
			this.loadActualTableByQuery("select * from page order by id");
		} catch (SQLException e) {
			logger.error("Error while loading table: ", e); 
		} catch (FileNotFoundException e) {
			logger.error("Error while loading table from file: ", e);
		} catch (DataSetException e) {
			logger.error("Error occured: ", e);
		} catch (IOException e) {
			logger.error("IO Failure:", e);
		}

		// The select returns every column of page, but only the columns listed here are compared.
		List columnNames = new Vector();

		columnNames.add("id");
		columnNames.add("name");
		columnNames.add("description");
		columnNames.add("filename");
		columnNames.add("priority");
		columnNames.add("status");
		columnNames.add("time_start");
		columnNames.add("time_end");
		columnNames.add("time_mon");
		columnNames.add("time_tue");
		columnNames.add("time_wed");
		columnNames.add("time_thu");
		columnNames.add("time_fri");
		columnNames.add("time_sat");
		columnNames.add("time_sun");
		columnNames.add("content_id");
		columnNames.add("template_id");
		columnNames.add("folder_id");
		columnNames.add("creator");
		columnNames.add("cdate");
		columnNames.add("editor");
		columnNames.add("edate");
		columnNames.add("pdate");
		columnNames.add("publisher");
		columnNames.add("time_pub");
		columnNames.add("contentgroup_id");
		columnNames.add("contentset_id");
		columnNames.add("delay_publish");
		
		// The result of doCompare decides whether fail is called; the done message and disconnect
		// follow in both outcomes.
		if (!this.doCompare(new SimpleStringTableComparator(columnNames))) {
			this.fail();
		}
		logger.info("PublishComparer - PageTableComparer done");
		disconnect();
	}
}
