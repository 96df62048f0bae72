package com.elbedor.contentnode.rest.model.scheduler;

import java.io.Serializable;

/**
 * REST model of a scheduler task
 */
public class TaskModel implements Serializable {
	private static final long serialVersionUID = 2532430615L;

	private Integer id;

	private String name;

	private String description;

	private String command;

	private boolean internal;

	private Integer cdate;

	private Integer edate;

	/**
	 * Get the id of the task
	 * @return id of the task
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Set the id of the task
	 * @param id id of the task
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the name of the task
	 * @return name of the task
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the task
	 * @param name name of the task
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the description of the task
	 * @return description of the task
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the task
	 * @param description description of the task
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the command of the task
	 * @return command of the task
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Set the command of the task
	 * @param command command of the task
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Get the flag whether the task is internal
	 * @return flag whether the task is internal
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Set the flag whether the task is internal
	 * @param internal flag whether the task is internal
	 */
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	/**
	 * Get the creation date
	 * @return creation date
	 */
	public Integer getCdate() {
		return cdate;
	}

	/**
	 * Set the creation date
	 * @param cdate creation date
	 */
	public void setCdate(Integer cdate) {
		this.cdate = cdate;
	}

	/**
	 * Get the edit date
	 * @return edit date
	 */
	public Integer getEdate() {
		return edate;
	}

	/**
	 * Set the edit date
	 * @param edate edit date
	 */
	public void setEdate(Integer edate) {
		this.edate = edate;
	}
}
