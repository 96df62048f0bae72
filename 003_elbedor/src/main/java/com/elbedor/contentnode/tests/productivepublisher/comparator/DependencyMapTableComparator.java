/*
 * Checks the dependencymap2 table against a stored reference: start loads the reference, then
 * reads the live table sorted on every key column, compares the rows as strings through
 * SimpleStringTableComparator, calls fail on a mismatch and disconnects. PublishComparator builds
 * it from the reference_dependencymap property, and in record mode it saves the reference with
 * DEPENDENCYMAP2_SELECT, which is this same query. Load errors are only logged, so the comparison
 * still runs.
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
 * This class contains the config and the comparing methods for the dependencymap2 dbtable.
 */
public class DependencyMapTableComparator extends GenericTableComparator {
	
	public DependencyMapTableComparator(Properties config, String referenceFileName) {
		super(config, referenceFileName);
	}
	
	public DependencyMapTableComparator(Properties config, File referenceFile) {
		super(config, referenceFile);
	}
	
	/**
	 * Compare the table
	 */
	public void start() {
		logger.info("PublishComparer - DependencyMapTableComparer started");

		// The reference is loaded first; if that throws, the live query is skipped, and the
		// comparison below runs in either case.
		try {
			this.loadReference();
			this.loadActualTableByQuery("select * from dependencymap2 order by mod_obj_type, mod_obj_id, mod_ele_type, mod_ele_id, mod_prop, dep_obj_type, dep_obj_id, dep_ele_type, dep_ele_id, eventmask");
		} catch (SQLException e) {
			logger.error("Error while loading table: ", e); 
		} catch (FileNotFoundException e) {
			logger.error("Error while loading table from file: ", e);
		} catch (DataSetException e) {
			logger.error("Error occured: ", e);
		} catch (IOException e) {
			logger.error("IO Failure:", e);
		}

		// These ten columns are the same ones, in the same order, as the ORDER BY above, and only
		// these are compared.
		List columnNames = new Vector();

		columnNames.add("mod_obj_type");
		columnNames.add("mod_obj_id");
		columnNames.add("mod_ele_type");
		columnNames.add("mod_ele_id");
		columnNames.add("mod_prop");
		columnNames.add("dep_obj_type");
		columnNames.add("dep_obj_id");
		columnNames.add("dep_ele_type");
		columnNames.add("dep_ele_id");
		columnNames.add("eventmask");
		
		if (!this.doCompare(new SimpleStringTableComparator(columnNames))) {
			this.fail();
		}
		logger.info("PublishComparer - DependencyMapTableComparer done");
		disconnect();
	}
}
