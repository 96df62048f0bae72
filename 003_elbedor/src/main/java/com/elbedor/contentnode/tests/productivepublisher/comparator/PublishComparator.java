package com.elbedor.contentnode.tests.productivepublisher.comparator;

import com.elbedor.lib.log.NodeLogger;
import com.elbedor.testutils.database.SQLUtils;
import com.elbedor.testutils.database.SQLUtilsFactory;

import java.util.Properties;

/**
 * This is the main class for comparing tables for the productive publisher.
 * The Comparator will compare a specified subset of the tables and configure 
 * the ColumnComparators to ignore columns that are not interessting or already
 * tested by the Node filesystem publishtests (like mtime of files)
 */
public class PublishComparator {
	
	/**
	 * These statements must stay identical to the queries in the table comparators' start()
	 * methods, since reference rows and actual rows are matched by order.
	 */
	public static final String PAGE_SELECT = "select * from page order by id";
	/**
	 * Only active rows and only these columns are recorded; filename is selected but not among the
	 * compared columns in PublishTableComparator.
	 */
	public static final String PUBLISH_SELECT = "select page_id, node_id, folder_id, path, filename, source from publish where active=1 order by page_id";

	private SQLUtils sqlUtils;

	static NodeLogger logger = NodeLogger.getNodeLogger(PublishComparator.class);
	
	private Properties config;

	/** A select statement to select the dependencymap2 table. */
	protected static final String DEPENDENCYMAP2_SELECT = "select * from dependencymap2 order by mod_obj_type, mod_obj_id, mod_ele_type, mod_ele_id, mod_prop, dep_obj_type, dep_obj_id, dep_ele_type, dep_ele_id, eventmask";

	public PublishComparator(Properties config) {
		this.config = config;
		// setupDBUtils only logs a failure, so construction succeeds even when sqlUtils stays
		// null.
		setupDBUtils(config);
	}
	
	/**
	 * Compare mode: checks the live tables against the configured reference files.
	 */
	public void start() throws Exception {
		start(false);
	}
	
	/**
	 * Start the comparison of the tables that are involed into the productive publishing
	 * process.
	 */
	public void start(boolean recorReferenceMode) throws Exception {
		logger.info("PublishComparer started");

		String publishReference = config.getProperty("reference_publish");
		if (publishReference != null) {
			PublishTableComparator publishComparer = new PublishTableComparator(config, publishReference);

			if (!recorReferenceMode) {
				publishComparer.start();
			} else {
				publishComparer.saveRefrenceBySQL(PUBLISH_SELECT, publishReference);
			}
		}
		
		String pageReference = config.getProperty("reference_page");
		if (pageReference != null) {
			PageTableComparator pageComparer = new PageTableComparator(config, pageReference);
			if (!recorReferenceMode) {
				pageComparer.start();
			} else {
				pageComparer.saveRefrenceBySQL(PAGE_SELECT, pageReference);
			}
		}
		
		String dependencymapReference = config.getProperty("reference_dependencymap");
		if (dependencymapReference != null) {
			DependencyMapTableComparator dependencyMapComparer = new DependencyMapTableComparator(config, dependencymapReference);
			if (!recorReferenceMode) {
				dependencyMapComparer.start();
			} else {
				dependencyMapComparer.saveRefrenceBySQL(DEPENDENCYMAP2_SELECT, dependencymapReference);
			}
		}
		
		logger.info("PublishComparer done");
	}
	
	private void setupDBUtils(Properties props) {
		try {
			sqlUtils = SQLUtilsFactory.getSQLUtils(props);
		} catch (Exception e) {
			logger.error("Failure while init sql utils", e);
		}
	}
}
