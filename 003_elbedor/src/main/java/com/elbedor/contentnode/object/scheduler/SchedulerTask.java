package com.elbedor.contentnode.object.scheduler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.rest.model.scheduler.TaskModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

/**
 * A task of the scheduler: a command, that scheduled jobs execute (table scheduler_task). Internal
 * tasks are those of the system itself.
 */
public class SchedulerTask extends AbstractContentObject {

	/**
	 * T_TYPE of scheduler tasks
	 */
	public final static int TYPE_SCHEDULER_TASK = 160;

	/**
	 * Transforms the task into its REST model
	 */
	public final static Function<SchedulerTask, TaskModel> TRANSFORM2REST = task -> {
		TaskModel model = new TaskModel();
		model.setId(task.getId());
		model.setName(task.getName());
		model.setDescription(task.getDescription());
		model.setCommand(task.getCommand());
		model.setInternal(task.isInternal());
		model.setCdate(task.getCDate().getIntTimestamp());
		model.setEdate(task.getEDate().getIntTimestamp());
		return model;
	};

	/**
	 * Create the task from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public SchedulerTask(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new task, that is not stored yet
	 */
	public SchedulerTask() {
	}

	@Override
	protected String getTableName() {
		return "scheduler_task";
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return ObjectTransformer.getString(getField("name"), null);
	}

	/**
	 * Set the name
	 * @param name name
	 */
	public void setName(String name) {
		setField("name", name);
	}

	/**
	 * Get the command
	 * @return command
	 */
	public String getCommand() {
		return ObjectTransformer.getString(getField("command"), null);
	}

	/**
	 * Set the command
	 * @param command command
	 */
	public void setCommand(String command) {
		setField("command", command);
	}

	/**
	 * Check whether the task is internal
	 * @return true for internal tasks
	 */
	public boolean isInternal() {
		return ObjectTransformer.getBoolean(getField("internal"), false);
	}

	/**
	 * Set whether the task is internal
	 * @param internal true for internal tasks
	 */
	public void setInternal(boolean internal) {
		setField("internal", internal);
	}
}
