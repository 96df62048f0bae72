/*
 * Runs a queued structure-copy job and reports its progress. invoke builds copy properties from
 * the node configuration, the optional queue parameters and the subclass's prepareProperties. It
 * then drives a StructureCopy through start, structure retrieval, copy and finish, using the
 * subclass's CopyController. The root work phase created at the start of invoke is shared with
 * getProgress, which reports 0 until it exists. Failures are logged and handed to the copy's
 * handleErrors, and the root work phase is finished either way.
 */
package com.elbedor.contentnode.servlet.queue;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.publish.FilePublisher;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.lib.cmd.dbcopy.StructureCopy;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * An entry for the invoker queue that will invoke build generation or installation.
 */
public abstract class BundleManagementQueueEntry extends AbstractInvokerQueueEntry
    implements InvokerQueueEntry {

	/**
	 * Standard logger
	 */
	static NodeLogger logger = NodeLogger.getNodeLogger(BundleManagementQueueEntry.class);
	
	/**
	 * Null until invoke runs; getProgress reads it to decide between 0 and the phase's absolute
	 * progress.
	 */
	IWorkPhase rootWorkPhase = null;


	/**
	 * Create the root work phase
	 */
	protected abstract IWorkPhase createRootWorkPhase();

	/**
	 * prepare the copy properties (fill with buildexport/buildimport/link specific configuration.
	 */
	protected abstract void prepareProperties(Properties copyProps);

	public void invoke() {
		// Created first so the controller can be given this phase before the copy starts.
		rootWorkPhase = createRootWorkPhase();
		
		Properties props = NodeConfigRuntimeConfiguration.getDefault().getConfigurationProperties();

		String confPath = props.getProperty("contentnode.global.config.nodecopy_configfile");
		String url = props.getProperty("contentnode.db.settings.url");
		String driverClass = props.getProperty("contentnode.db.settings.driverClass");
		String username = props.getProperty("contentnode.db.settings.login");
		String password = props.getProperty("contentnode.db.settings.pw");

    String nodepath = props.getProperty("contentnode.nodepath");


		Properties copyProps = new Properties();

		// Each optional parameter is stored only when present, because Properties cannot hold a
		// null value.
		String folder = getParameter("folder");
		String conflictbehavior = getParameter("conflictBehavior");

		if (folder != null) {
			copyProps.setProperty("folder", folder);
		}
		if (conflictbehavior != null) {
			copyProps.setProperty("conflictBehavior", conflictbehavior);
		}

		String sourcehost = getParameter("sourcehost");
		if (sourcehost != null) {
			copyProps.setProperty("sourcehost", sourcehost);
		}

		// prepare the copyprops depending on the buildimport/buildexport/etc
		prepareProperties(copyProps);

		// Set after prepareProperties, so this value replaces any outpath a subclass put there.
		copyProps.setProperty("outpath", new File(nodepath, "system/bundles").getAbsolutePath());

    // The file path and the contentfile_data_to_db feature flag also come from the default
    // preferences and override subclass values.
    copyProps.setProperty("filepath", FilePublisher.getDBFilePath(NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences()).getAbsolutePath());
    copyProps.setProperty("dbFileContentInDB", Boolean.toString(NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences()
        .getFeature("contentfile_data_to_db")));
		// Also set after prepareProperties, so a timestamp queue parameter wins over a subclass
		// value.
		String timestamp = getParameter("timestamp");
		if (timestamp != null) {
			copyProps.setProperty("timestamp", timestamp);
		}
		
		StructureCopy copy = null;

		try {
			logger.info("Starting " + getType());
			
			// create the copy controller using the abstracted method
			CopyController copyController = getCopyController();
			copyController.setRootWorkPhase(rootWorkPhase);
			copy = new StructureCopy(confPath, copyController, url, driverClass, username, password,
					copyProps);
			
			// Start, structure retrieval, copy and finish must run in this order on the same
			// StructureCopy.
			copy.startCopy();
			Map objectStructure = copy.getObjectStructure(false);
			copy.copyStructure(objectStructure, false);
			copy.finishCopy();
			logger.info("Done " + getType());

		} catch (Throwable t) {
      logger.error("Error during {" + getType() + "} of build.", t);
			// copy stays null if the controller or constructor failed, and then there is nothing
			// to pass errors to.
			if (copy != null) {
				try {
					Exception e;
					if (t instanceof Exception) {
						e = (Exception) t;
					} else {
						// handleErrors takes an Exception, so Errors and other non-Exception
						// throwables are wrapped.
						e = new Exception(t);
					}
					copy.handleErrors(e);
				} catch (StructureCopyException e1) {
					logger.fatal("error while handling errors", e1);
				}
			}
		}
		// finish the root work phase
		try {
			// Reached after success and after a caught failure alike.
			rootWorkPhase.finish(true);
		} catch (NodeException e) {
			logger.error("Error while finishing work phase.", e);
		}
	}
	
	/**
	 * Get the CopyController that is used to invoke
	 * @return the copy controller
	 */
	protected abstract CopyController getCopyController();

	/**
	 * @see com.elbedor.contentnode.servlet.queue.InvokerQueueEntry#getProgress()
	 */
	@Override
	public int getProgress() {
		if (rootWorkPhase == null) {
			return 0;
		}
		// Assumes the root phase is a CNWorkPhase, and renders and logs the whole phase tree on
		// every call.
		logger.info("getting progress - absolute: {" + ((CNWorkPhase) rootWorkPhase).getAbsoluteProgress() + "} old: {" + rootWorkPhase.getProgress() + "}");
		StringBuffer buf = new StringBuffer();
		rootWorkPhase.renderRecursiveWorkPhase(buf, 0);
		logger.info("status:\n" + buf.toString());
		return ((CNWorkPhase) rootWorkPhase).getAbsoluteProgress();
	}

}
