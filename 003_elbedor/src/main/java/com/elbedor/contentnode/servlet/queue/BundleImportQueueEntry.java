/*
 * Queue entry that runs a bundle import: it builds the property set for the invoked process,
 * including a callback URL to the content node, and lazily creates one ImportController that it
 * keeps. Later calls reuse that controller, so cleanUp can ask it to dirt the objects the import
 * touched; failures there are logged, not rethrown.
 */
package com.elbedor.contentnode.servlet.queue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.cmd.dbcopy.CopyController;
import com.elbedor.lib.cmd.dbcopy.StructureCopyException;
import com.elbedor.contentnode.nodecopy.ImportController;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.lib.etc.IWorkPhase;

import java.util.Properties;

/**
 * Queueentry for importing a bundle
 */
public class BundleImportQueueEntry extends BundleManagementQueueEntry {
	/**
	 * Active copy controller
	 */
	protected ImportController copyController = null;

	public String getType() {
		return "import";
	}

	 protected IWorkPhase createRootWorkPhase() {
		 return new CNWorkPhase(null, "rootimport", "Importing");
	 }

	 /** 
	  * Prepare the properties to be used by invoking the process
	  * @param props properties to be set
	  */
	 protected void prepareProperties(Properties props) {
		 String dryrun = getParameter("dryrun");

		 if (ObjectTransformer.getBoolean(dryrun, false)) {
			 props.setProperty("dryrun", "yes");
		 }
		 // Export is set to yes here as well; the bundle id goes under import rather than build.
		 props.setProperty("export", "yes");
		 props.setProperty("import", getIdParameter());
		 String userid = getParameter("userid");
		 if (userid != null) {
			 props.setProperty("userid", userid);
		 }
		 // A missing conflictBehavior defaults to ignore and a missing globalPrefix to an empty
		 // string.
		 props.setProperty("conflictBehavior", ObjectTransformer.getString(getParameter("conflictBehavior"), "ignore"));
		 props.setProperty("globalPrefix", ObjectTransformer.getString(getParameter("globalPrefix"), ""));
		 Properties cnprops = NodeConfigRuntimeConfiguration.getDefault().getConfigurationProperties();

		 // The callback joins the local server and path settings with the bundle id and the user
		 // id.
		 String cnurl = cnprops.getProperty("contentnode.global.config.cn_local_server") +
		 cnprops.getProperty("contentnode.global.config.cn_local_path") + "?do=" +
		 Integer.toString(178 + 857) + "&bundleimport_id=" + getIdParameter() + "&user_id=" + getParameter("userid");
		 props.setProperty("callbackurl", cnurl);
		 String groupid = getParameter("groupid");

		 // Only a group id above zero replaces the user callback with one carrying group_id;
		 // otherwise the user callback set above stays.
		 if (ObjectTransformer.getInt(groupid, -1) > 0) {
			 props.setProperty("groupid", groupid);
			 cnurl = cnprops.getProperty("contentnode.global.config.cn_local_server") +
			 cnprops.getProperty("contentnode.global.config.cn_local_path") + "?do=" +
			 Integer.toString(178 + 857) + "&bundleimport_id=" + getIdParameter() + "&group_id=" + groupid;
			 props.setProperty("callbackurl", cnurl);
		 }
	 }

	 /* (non-Javadoc)
	 * @see com.elbedor.contentnode.servlet.queue.BundleManagementQueueEntry#getCopyController()
	 */
	@Override
	public CopyController getCopyController() {
		if (copyController == null) {
			copyController = new ImportController(new ContentNodeProcessor(NodeConfigRuntimeConfiguration.getDefault().getConfigKey()));
		}
		return copyController;
	}
	
	@Override
	public void cleanUp() {
		// Nothing is dirted if getCopyController was never called.
		if (copyController != null) {
			try {
				copyController.dirtObjects();
			} catch (StructureCopyException e) {
				logger.fatal("Error while dirting objects after import", e);
			}
		}
	}
}
