package com.elbedor.contentnode.rest.resource.impl.internal.linkchecker;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.LangTrx;
import com.elbedor.contentnode.etc.NodeSetup;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.page.linkchecker.LinkChecker;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatus;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.resource.impl.internal.InternalResource;
import com.elbedor.contentnode.rest.resource.impl.internal.JobController;
import com.elbedor.contentnode.rest.resource.impl.internal.JobProgress;
import com.elbedor.contentnode.rest.resource.impl.internal.JobStatus;
import com.elbedor.contentnode.rest.util.MiscUtils;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("/internal/linkChecker")
public class InternalLinkCheckerResource extends InternalResource {
	/**
	 * Progress Holder
	 */
	protected static JobProgress progress;

	/**
	 * This JobController handles the job
	 */
	protected static JobController controller = new JobController("Link Checker", "linkChecker", () -> {
		LinkChecker.start();
		try {
			// Set the start, total and done
			progress = Trx.supply(() -> 
				new JobProgress()
				.setDone(0)
				.setTotal(LinkChecker.getTotalLinks())
				.setStarted((int) (System.currentTimeMillis() / 1000))
			);

			// parse all entries
			Trx.operate(LinkChecker::parseMissingPages);
			Trx.operate(LinkChecker::cleanEntries);
			// Recount after parsing missing pages and cleaning entries, because both steps can
			// change the number of links.
			Trx.operate(() -> progress.setTotal(LinkChecker.getTotalLinks()));

			// This blocks the job thread until every link check completes, so the finish time and
			// stored timestamp come after the last check.
			LinkChecker.checkLinks(progress).blockingAwait();

			// Set finished time
			int finishTime = (int)(System.currentTimeMillis() / 1000);
			progress.setFinished(finishTime);
			
			// Write timestamp
			Trx.operate(() -> NodeSetup.setKeyValue(NodeSetup.NODESETUP_KEY.linkchecker, finishTime));
		} finally {
			// Runs even when a step above throws, so every LinkChecker.start() is paired with a
			// stop.
			LinkChecker.stop();
		}
	}).setSingleTransaction(false).setProgressSupplier(() -> progress);

	/**
	 * Get the current status.
	 * 
	 * @return The status given as a JobStatus object
	 * @throws NodeException
	 */
	@GET
	public JobStatus getStatus() throws NodeException {
		try (Trx trx = new Trx()) {
			try (LangTrx lTrx = new LangTrx("en");) {
				// This throws when the link checker feature is off, before any job status is read.
				MiscUtils.require(Feature.LINK_CHECKER);

				JobStatus jobStatus = controller.getJobStatus();

				// append status messages, but only if the job status has at most one message
				if (jobStatus.getMessages().size() <= 1) {
					Map<Node, Map<ExternalLinkStatus, Integer>> linkStats = LinkChecker.getLinkStats();
					// Empty stats get one INFO message; each node otherwise gets one, with missing
					// status counts shown as 0.
					if (linkStats.isEmpty()) {
						// no link stats, so indicate that
						jobStatus.addMessage(new Message(Message.Type.INFO, "Link Checker is not activated for any node"));
					}
					for (Map.Entry<Node, Map<ExternalLinkStatus, Integer>> entry : linkStats.entrySet()) {
						Node node = entry.getKey();
						Map<ExternalLinkStatus, Integer> data = entry.getValue();

						jobStatus.addMessage(new Message(Message.Type.INFO, 
								String.format("Node %s contains %d valid, %d invalid and %d unchecked links",
									node.getFolder().getName(),
									data.getOrDefault(ExternalLinkStatus.valid, 0),
									data.getOrDefault(ExternalLinkStatus.invalid, 0),
									data.getOrDefault(ExternalLinkStatus.unchecked, 0))
						));
					}
				}

				trx.success();

				return jobStatus;
			}
		}
	}

	/**
	 * Start the checker (if not already running)
	 * 
	 * @return status of the task
	 * @throws NodeException if the task cannot be started for some reason
	 */
	@POST
	public JobStatus start() throws NodeException {
		try (Trx trx = new Trx()) {
			try (LangTrx lTrx = new LangTrx("en");) {
				MiscUtils.require(Feature.LINK_CHECKER);
				trx.success();
			}
		}

		// The feature check runs in its own transaction; the job starts only after it passes and
		// that transaction has closed.
		return controller.start();
	}

	@DELETE
	public GenericResponse stop() throws NodeException {
		try (Trx trx = new Trx()) {
			try (LangTrx lTrx = new LangTrx("en");) {
				MiscUtils.require(Feature.LINK_CHECKER);
				trx.success();
			}
		}

		return controller.stop();
	}
}
