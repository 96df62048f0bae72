/*
 * Activiti task listener that evaluates the injected owner expression against the firing task and
 * stores the result as the task owner.
 */
package com.elbedor.contentnode.activiti.task;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.TaskListener;

/**
 * Task listener that sets the configured owner
 */
public class SetTaskOwner implements TaskListener {
	private static final long serialVersionUID = -7200735916851289121L;

	protected Expression owner;

	public void notify(DelegateTask delegateTask) {
		Object ownerObj = null;
		if (owner != null) {
			ownerObj = owner.getValue(delegateTask);
			// A null expression or a null result leaves the current owner unchanged; any other
			// value is stored through toString.
			if (ownerObj != null) {
				delegateTask.setOwner(ownerObj.toString());
			}
		}
	}
}
