/*
 * Queue entry that runs a bundle export: it names its type "export", starts a root work phase for
 * progress, and gives the invoked process properties marking an export of the bundle named by the
 * id parameter. Each call to getCopyController returns a new ExportController.
 */
package com.elbedor.contentnode.servlet.queue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.contentnode.nodecopy.ExportController;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.lib.etc.IWorkPhase;

import java.util.Properties;

/**
 * Queueentry for exporting a bundle
 */
public class BundleExportQueueEntry extends BundleManagementQueueEntry implements InvokerQueueEntry {
	public String getType() {
		return "export";
	}
	 
	 protected IWorkPhase createRootWorkPhase() {
		 return new CNWorkPhase(null, "rootexport", "Exporting");
	 }

	 /** 
	  * Prepare the properties to be used by invoking the process
	  * @param props properties to be set
	  */
	 protected void prepareProperties(Properties props) {
		 props.setProperty("export", "yes");
		 props.setProperty("build", getIdParameter());
		 String userid = getParameter("userid");
		 // The user id is passed only when given, and dryrun only when the parameter reads as
		 // true, with false as the default.
		 if (userid != null) {
			 props.setProperty("userid", userid);
		 }
		 String dryrun = getParameter("dryrun");
		 if (ObjectTransformer.getBoolean(dryrun, false)) {
			 props.setProperty("dryrun", "yes");
		 }
	 }

	/* (non-Javadoc)
	 * @see com.elbedor.contentnode.servlet.queue.BundleManagementQueueEntry#getCopyController()
	 */
	@Override
	protected CopyController getCopyController() {
		return new ExportController();
	}
}
