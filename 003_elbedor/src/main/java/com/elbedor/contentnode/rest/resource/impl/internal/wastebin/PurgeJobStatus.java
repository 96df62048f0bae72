package com.elbedor.contentnode.rest.resource.impl.internal.wastebin;

import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Lets JAXB marshal this as a root element; JAXB also needs the empty constructor, which leaves
 * running false.
 */
@XmlRootElement
public class PurgeJobStatus extends GenericResponse {

	/**
	 * Returns whether the purge job is running
	 * @return true if the purge job is running, false if not
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sets whether the purge job is running
	 * @param running true for running, false if not
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * True if the purge job is running
	 */
	protected boolean running = false;

	/**
	 * Empty constructor
	 */
	public PurgeJobStatus() {

	}

	/**
	 * Create instance with status
	 * @param running status of the purge job
	 */
	public PurgeJobStatus(boolean running) {
		// The response code is OK whether or not the job runs; only the info message text reflects
		// the status.
		super(new Message(Message.Type.INFO, running ? "Purge Wastebin Job is running" : "Purge Wastebin Job is not running"),
				new ResponseInfo(ResponseCode.OK, ""));
		this.running = running;
	}
}
