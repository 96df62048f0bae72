package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.etc.IWorkPhase;

import java.util.ArrayList;
import java.util.List;

/**
 * Work phase of the content server. The progress of a phase with sub phases is the weighted mean of the
 * progress of its own units of work and of its sub phases.
 */
public class CNWorkPhase implements IWorkPhase {

	/**
	 * parent phase (null for the root)
	 */
	protected IWorkPhase parent;

	/**
	 * id of the phase
	 */
	protected String id;

	/**
	 * name of the phase
	 */
	protected String name;

	/**
	 * weight within the parent
	 */
	protected int weight = 1;

	/**
	 * units of work
	 */
	protected int work;

	/**
	 * units of work done
	 */
	protected int doneWork;

	/**
	 * flags for begun and done
	 */
	protected boolean begun, finished;

	/**
	 * sub phases
	 */
	protected List<CNWorkPhase> subPhases = new ArrayList<CNWorkPhase>();

	/**
	 * Create a work phase
	 * @param parent parent phase (may be null)
	 * @param id id
	 * @param name name
	 */
	public CNWorkPhase(IWorkPhase parent, String id, String name) {
		this.parent = parent;
		this.id = id;
		this.name = name;
		if (parent instanceof CNWorkPhase) {
			((CNWorkPhase) parent).subPhases.add(this);
		}
	}

	public IWorkPhase createSubPhase(String id, String name) {
		return new CNWorkPhase(this, id, name);
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void addWork(int work) {
		this.work += work;
	}

	public void init() {
		begun = false;
		finished = false;
		doneWork = 0;
		for (CNWorkPhase sub : subPhases) {
			sub.init();
		}
	}

	public void begin() {
		begun = true;
	}

	public void doneWork() {
		doneWork(1);
	}

	public void doneWork(int work) {
		doneWork = Math.min(this.work, doneWork + work);
	}

	public void done() {
		doneWork = work;
		finished = true;
	}

	public void finish(boolean success) throws NodeException {
		for (CNWorkPhase sub : subPhases) {
			sub.finish(success);
		}
		if (success) {
			done();
		}
		finished = true;
	}

	public String getName() {
		return name;
	}

	public int getWork() {
		return work;
	}

	public int getDoneWork() {
		return doneWork;
	}

	/**
	 * Get the id of the phase
	 * @return id
	 */
	public String getId() {
		return id;
	}

	public int getProgress() {
		if (finished) {
			return 100;
		}
		if (work == 0) {
			return 0;
		}
		return doneWork * 100 / work;
	}

	/**
	 * Get the progress including all sub phases, weighted by their weights
	 * @return progress in percent
	 */
	public int getAbsoluteProgress() {
		if (subPhases.isEmpty()) {
			return getProgress();
		}
		if (finished) {
			return 100;
		}
		int totalWeight = 0;
		int weighted = 0;

		for (CNWorkPhase sub : subPhases) {
			totalWeight += sub.weight;
			weighted += sub.weight * sub.getAbsoluteProgress();
		}
		if (work > 0) {
			totalWeight += 1;
			weighted += getProgress();
		}
		return totalWeight == 0 ? 0 : weighted / totalWeight;
	}

	public void renderRecursiveWorkPhase(StringBuffer buf, int depth) {
		for (int i = 0; i < depth; i++) {
			buf.append("  ");
		}
		buf.append(id).append(" (").append(name).append("): ").append(doneWork).append("/").append(work).append(" ").append(getAbsoluteProgress())
				.append("%").append(finished ? " done" : begun ? " running" : "").append("\n");
		for (CNWorkPhase sub : subPhases) {
			sub.renderRecursiveWorkPhase(buf, depth + 1);
		}
	}
}
