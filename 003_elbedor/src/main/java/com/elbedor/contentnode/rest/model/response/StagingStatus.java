package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;
import java.util.Objects;

/**
 * Staging status of an object: whether it is included in a content package
 */
public class StagingStatus implements Serializable {
	private static final long serialVersionUID = 2109012822L;

	private String packageName;

	private boolean included;

	/**
	 * Get the name of the content package
	 * @return name of the content package
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Set the name of the content package
	 * @param packageName name of the content package
	 * @return fluent API
	 */
	public StagingStatus setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	/**
	 * Get the flag whether the object is included in the package
	 * @return flag whether the object is included in the package
	 */
	public boolean isIncluded() {
		return included;
	}

	/**
	 * Set the flag whether the object is included in the package
	 * @param included flag whether the object is included in the package
	 * @return fluent API
	 */
	public StagingStatus setIncluded(boolean included) {
		this.included = included;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		StagingStatus other = (StagingStatus) obj;
		return Objects.equals(packageName, other.packageName) && Objects.equals(included, other.included);
	}

	@Override
	public int hashCode() {
		return Objects.hash(packageName, included);
	}

	@Override
	public String toString() {
		return "StagingStatus [" + "packageName=" + packageName + ", " + "included=" + included + "]";
	}
}
