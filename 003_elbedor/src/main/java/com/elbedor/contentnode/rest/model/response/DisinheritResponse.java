package com.elbedor.contentnode.rest.model.response;

import java.util.Set;

/**
 * Response holding the multichannelling restrictions of an object
 */
public class DisinheritResponse extends GenericResponse {
	private static final long serialVersionUID = 3717430658L;

	private boolean exclude;

	private boolean disinheritDefault;

	private Set<Integer> disinherit;

	private Set<Integer> inheritable;

	/**
	 * Get the flag whether the object is excluded from multichannelling
	 * @return flag whether the object is excluded from multichannelling
	 */
	public boolean isExclude() {
		return exclude;
	}

	/**
	 * Set the flag whether the object is excluded from multichannelling
	 * @param exclude flag whether the object is excluded from multichannelling
	 */
	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	/**
	 * Get the flag whether new channels are disinherited by default
	 * @return flag whether new channels are disinherited by default
	 */
	public boolean isDisinheritDefault() {
		return disinheritDefault;
	}

	/**
	 * Set the flag whether new channels are disinherited by default
	 * @param disinheritDefault flag whether new channels are disinherited by default
	 */
	public void setDisinheritDefault(boolean disinheritDefault) {
		this.disinheritDefault = disinheritDefault;
	}

	/**
	 * Get the ids of the channels that do not inherit the object
	 * @return ids of the channels that do not inherit the object
	 */
	public Set<Integer> getDisinherit() {
		return disinherit;
	}

	/**
	 * Set the ids of the channels that do not inherit the object
	 * @param disinherit ids of the channels that do not inherit the object
	 */
	public void setDisinherit(Set<Integer> disinherit) {
		this.disinherit = disinherit;
	}

	/**
	 * Get the ids of the channels that can inherit the object
	 * @return ids of the channels that can inherit the object
	 */
	public Set<Integer> getInheritable() {
		return inheritable;
	}

	/**
	 * Set the ids of the channels that can inherit the object
	 * @param inheritable ids of the channels that can inherit the object
	 */
	public void setInheritable(Set<Integer> inheritable) {
		this.inheritable = inheritable;
	}
}
