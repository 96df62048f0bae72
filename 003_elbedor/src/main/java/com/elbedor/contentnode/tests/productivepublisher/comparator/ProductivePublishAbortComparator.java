package com.elbedor.contentnode.tests.productivepublisher.comparator;

import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.dbunit.dataset.DataSetException;

/**
 * TableComparator used for the productive publisher tests
 */
public class ProductivePublishAbortComparator {

	/**
	 * The table comparator used for checking the page table
	 */
	private PageTableComparator pageTableComparator;

	/**
	 *  The table comparator used for checking the publish table
	 */
	private PublishTableComparator publishTableComparator;

	/**
	 * The table comparator used for checking the dependencymap2 table
	 */
	private DependencyMapTableComparator dependencyMapTableComparator;

	/**
	 *  The temporary file of the recorded page reference
	 */
	private File pageTableReferenceTempFile;

	/**
	 *  The temporary file of the recorded publish reference
	 */
	private File publishTableReferenceTempFile;

	/**
	 * The temporary file of the recorded dependencymap2 reference
	 */
	private File dependencyMapTableReferenceTempFile;

	/**
	 *  Static logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(ProductivePublishAbortComparator.class);

	/**
	 * Properties to use to connect to the right database
	 */
	private Properties config;

	/**
	 * Creates the temporary reference files and the table comparators,
	 * configured to use the given DB-Connection.
	 *
	 * @param config properties used to configure the DB-connection
	 */
	public ProductivePublishAbortComparator(Properties config) throws IOException {

		this.config = config;

		// create temporary file for the reference data
		pageTableReferenceTempFile = File.createTempFile("page", "xml");
		// The suffix has no leading dot, so the file names end in "xml" rather than ".xml".
		publishTableReferenceTempFile = File.createTempFile("publish", "xml");
		dependencyMapTableReferenceTempFile = File.createTempFile("dep", "xml");

		if (logger.isDebugEnabled()) {
			logger.debug(
				"The temporary references of the publisher abort test will be recorded to: " + pageTableReferenceTempFile.getAbsolutePath() + ", "
					+ publishTableReferenceTempFile.getAbsolutePath() + ", " + dependencyMapTableReferenceTempFile.getAbsolutePath());
		}

		// Each comparator gets the same file that recordTempReference later writes its reference
		// into.
		pageTableComparator = new PageTableComparator(config, pageTableReferenceTempFile);
		publishTableComparator = new PublishTableComparator(config, publishTableReferenceTempFile);
		dependencyMapTableComparator = new DependencyMapTableComparator(config, dependencyMapTableReferenceTempFile);
	}

	/**
	 * Record the temporary reference files to be used later on
	 */
	public void recordTempReference() throws SQLException, DataSetException, IOException {
		// save the page table
		logger.info("Recording page table as reference.");
		// The ORDER BY fixes the row order, so recording the same data twice produces rows in the
		// same order.
		pageTableComparator.saveRefrenceBySQL("select * from page order by id", pageTableReferenceTempFile);
		logger.info("Recording publish table as reference.");
		// Only active publish rows are recorded, and only these six columns.
		publishTableComparator.saveRefrenceBySQL(
			"select page_id, node_id, folder_id, path, filename, source from publish where active=1 order by page_id", publishTableReferenceTempFile);
		logger.info("Recording dependencymap2 table as reference.");
		// The ordering covers every listed key column, down to eventmask, so rows that differ only
		// there still have a fixed order.
		dependencyMapTableComparator.saveRefrenceBySQL(
			"select * from dependencymap2 order by mod_obj_type, mod_obj_id, mod_ele_type, mod_ele_id, mod_prop, dep_obj_type, dep_obj_id, "
				+ "dep_ele_type, dep_ele_id, eventmask", dependencyMapTableReferenceTempFile);
	}

	/**
	 * Run the assertions of all individual table comparators.
	 */
	public void compareWithReference() {
		// compare the page table
		pageTableComparator.start();

		// compare the publish table
		publishTableComparator.start();

		// compare the dependencymap2 table
		dependencyMapTableComparator.start();
	}

	/**
	 * Removes all temporary reference files
	 */
	public void removeTempReferences() {
		// The results of delete() are ignored, so a file that cannot be deleted stays on disk
		// without any error.
		pageTableReferenceTempFile.delete();
		publishTableReferenceTempFile.delete();
		dependencyMapTableReferenceTempFile.delete();
	}
}
