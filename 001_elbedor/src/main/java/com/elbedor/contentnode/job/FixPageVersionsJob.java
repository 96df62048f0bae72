package com.elbedor.contentnode.job;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.Page;

import org.quartz.JobDataMap;

/**
 * Gives every page that has no version yet its first version (0.1 at the time of the job).
 */
public class FixPageVersionsJob extends AbstractUserActionJob {

	/**
	 * Number of pages that got a version
	 */
	private int fixed;

	@Override
	protected boolean getJobParameters(JobDataMap m) {
		return true;
	}

	@Override
	protected void processAction() throws NodeException {
		fixed = DBUtils.executeUpdate("INSERT INTO nodeversion (timestamp, user_id, o_type, o_id, nodeversion) SELECT ?, ?, ?, page.id, ? FROM page"
				+ " WHERE NOT EXISTS (SELECT 1 FROM nodeversion nv WHERE nv.o_type = ? AND nv.o_id = page.id)", t.getUnixTimestamp(), t.getUserId(),
				Page.TYPE_PAGE, "0.1", Page.TYPE_PAGE);
	}

	@Override
	protected String[] getDirtAnalysisInfo() {
		return new String[] { String.valueOf(Page.TYPE_PAGE), String.valueOf(fixed) };
	}

	@Override
	public String getJobDescription() {
		return "fix page versions";
	}
}
