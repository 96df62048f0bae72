package com.elbedor.portalnode.genericmodules.plugins.form.component;

import java.util.Date;

/**
 * A component that decides which versions of the edited object may be edited.
 */
public interface VersioningComponent extends FormComponent {

	/**
	 * @param versionDate date of the shown version
	 * @param now current date
	 * @return true if the version may be edited
	 */
	boolean isVersionEditable(Date versionDate, Date now);
}
