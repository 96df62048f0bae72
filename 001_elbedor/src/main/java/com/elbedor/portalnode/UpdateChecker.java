/*
 * Quartz job that reports this installation to an update server and logs the answer. execute
 * builds a query from the product name, Version's version and build, a URL-encoded hardware
 * checksum and the license serial. It sends the query to portal.update.url, or to a built-in
 * default URL, and reads one response line. lowerLogLevel and raiseLogLevel share the currentLevel
 * field, so each lowering must be followed by its raise before the next lowering. Failures are
 * caught and logged as warnings, not rethrown to the scheduler.
 */
package com.elbedor.portalnode;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.PortalConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that checks whether a new version is available.
 */
public class UpdateChecker implements Job {
	/**
	 * Log class
	 */
	private Logger logger = NodeLogger.getLogger(this.getClass());
    
    /**
     * Log level saved before lowering it.
     */
    private Level currentLevel;
    
    /**
     * Set the log level to INFO, remembering the current one
     */
    private void lowerLogLevel() {
        // May be null when the logger inherits its level; restoring null then makes it inherit
        // again.
        currentLevel = logger.getLevel();
        logger.setLevel(Level.INFO);
    }
    
    /**
     * Reset the log level
     */
    private void raiseLogLevel() {
        logger.setLevel(currentLevel);
    }
    
    @SuppressWarnings("deprecation")
	public void execute(JobExecutionContext context) throws JobExecutionException {
        // The scheduler must put the license object into the job data map under the key "license".
        PortalServlet.License license = (PortalServlet.License)context.getJobDetail().getJobDataMap().get("license");
        String productKey = PortalServlet.getProductName();
        // The SDK flag only changes how the hardware checksum below is computed.
        boolean sdkMode = "PNSDK".equals(productKey);
        
        // Stays empty when there is no license, so the query then ends with an empty "k" value.
        String licenseString = "";
        
        if (license.getLicense() != null) {
        	licenseString = license.getSerial();
        }
        try{
            // This is the only query value that is URL-encoded; the others are appended as they
            // are.
            String hw = StringUtils.encodeURL(PortalServlet.getHWChecksum(sdkMode),"UTF-8"); 
            // gather relevant information
            String u=
                ObjectTransformer.getString(PortalConfiguration.getParameters().get("portal.update.url"), "http://localhost:8080/backend/update/")+
                "?p="+productKey+
                "&v="+Version.VERSION+
                "&b="+Version.BUILD+
                "&h="+hw+
                "&k="+licenseString;
            URL url = new URL(u);
            HttpURLConnection yc = (HttpURLConnection)url.openConnection();
            yc.setDoOutput(true);
            // getInputStream sends the request, so a bad URL, a refused connection or an HTTP
            // error status throws here and ends in the catch block.
            BufferedReader bufin = new BufferedReader(new InputStreamReader(yc.getInputStream()));
            try {
            String result = bufin.readLine();
            lowerLogLevel();
            // Only the first response line counts: exactly "1" means updates exist, and anything
            // else, including null from an empty body, means up to date.
            if("1".equals(result)) {
                logger.info("updates are available. logon to http://www.vendor.example/infoportal for further information.");
            } else {
                logger.info("everything up-to-date.");
            }
            raiseLogLevel();
            } finally {
            bufin.close();
            }
        }catch (Exception e) {
            lowerLogLevel();
            // Written while the level is forced to INFO; the next warning, with the stack trace,
            // uses the restored level.
            logger.warn("checking for productupdates failed, probably no network connection available.");
            raiseLogLevel();
            logger.warn("checking for productupdates failed, probably no network connection available.",e);
        }                
	}
}
