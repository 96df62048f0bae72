/*
 * Deletes a batch of objects of one class, named by ids in the job data map, as a user action job.
 * getJobParameters reads the class and id collection; processAction then loads each id through the
 * transaction t and deletes the objects found. The dirt analysis info and the log command both
 * describe the batch by its first id and action code 340.
 */
package com.elbedor.contentnode.job;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.i18n.CNI18nString;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.lib.log.ActionLogger;

import java.util.Collection;
import java.util.Iterator;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

public class DeleteJob extends AbstractUserActionJob {

	/**
	 * Parameter ids
	 */
	public static final String PARAM_IDS = "ids";

	/**
	 * Parameter type
	 */
	public static final String PARAM_CLASS = "type";


	/**
	 * Class of the object to delete.
	 */
	protected Class clazz;

	/**
	 * IDs of the objects to delete.
	 */
	protected Collection ids;

	@Override
	protected boolean getJobParameters(JobDataMap m) {
		this.clazz = (Class) m.get(PARAM_CLASS);
		this.ids = ObjectTransformer.getCollection(m.get(PARAM_IDS), null);
		// The job is only valid when both the class and the id collection are present.
		return clazz != null && ids != null;
	}

	@Override
	protected String[] getDirtAnalysisInfo() throws NodeException {
		// Returning early on an empty collection keeps the iter.next() call below from failing.
		if (ids.size() == 0) {
			return null;
		}

		@SuppressWarnings("unchecked")
		Iterator<Integer> iter = (Iterator<Integer>) ids.iterator();
		Integer firstId = iter.next();

		// For ids {7, 9, 12}, this yields the transaction type of clazz, "7", "340" and "2", the
		// count of ids after the first.
		return new String[] {
				TransactionManager.getCurrentTransaction().getTType(clazz) + "",
				firstId.toString(), "340", (ids.size() - 1) + ""
		};
	}

	protected int generateLogCmd() throws TransactionException, NodeException {
		if (ids.size() == 0) {
			// With no ids there is nothing to log, so -1 is returned instead of a log command.
			return -1;
		}

		@SuppressWarnings("unchecked")
		Iterator<Integer> iter = (Iterator<Integer>) ids.iterator();
		Integer firstId = iter.next();

		return ActionLogger.logCmd(
				340,
				TransactionManager.getCurrentTransaction().getTType(clazz),
				firstId,
				null,
				"DeleteJob.executeJob()");
	}

	@Override
	protected void processAction() throws InsufficientPrivilegesException, NodeException, JobExecutionException {
		Iterator<?> iter = ids.iterator();

		while (iter.hasNext()) {
			Object currentId = iter.next();
			NodeObject currentObject = t.getObject(clazz, currentId);
			// Ids that resolve to no object are skipped.
			if (currentObject != null) {
				currentObject.delete();
			}
			// Runs after every id, whether or not an object was deleted.
			checkForInterruption();
		}
	}

	@Override
	public String getJobDescription() {
		return new CNI18nString("deletejob").toString();
	}
}
