package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.lib.log.NodeLogger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Default abstract class for datasource jobs
 */
public abstract class AbstractDatasourceJob implements Job, StatefulJob {

	/**
	 * logger for abstract datasourcejobs
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * Extract the datasource out of the jobExecutionContext
	 * @param context job execution context containing the datasource as parameter mapped to the key "datasourcefactory".
	 * @return as datasource instance
	 */
	protected Datasource getDatasource (JobExecutionContext context) {
		Object factoryObject = context.getJobDetail().getJobDataMap().get("datasourcefactory");
		Datasource ds = null;

		// Both failure cases only log an error and return null, so callers must check the result
		// before using it.
		if (factoryObject == null) {
			logger.error("no datasource factory in JobExecutionContext of job {" + context.getJobDetail().getFullName() + "} found");
		} else {
			// The type check turns a misconfigured entry into a logged error instead of a
			// ClassCastException.
			if (!(factoryObject instanceof DatasourceFactory)) {
				logger.error("datasource factory in JobExecutionContext of job {" + context.getJobDetail().getFullName() + "} is of invalid class" + factoryObject.getClass().getName());
			} else {
				ds = ((DatasourceFactory) factoryObject).getInstance();
			}
		}
		return ds;
	}
}
