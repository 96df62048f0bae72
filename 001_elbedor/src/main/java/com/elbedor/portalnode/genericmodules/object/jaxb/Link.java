package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * A link of a list column: the view to show, components to set and an action.
 */
public interface Link {

	String getViewId();

	boolean isSetViewId();

	String getAction();

	boolean isSetAction();

	SetsType getSets();

	/**
	 * Settings of components done when the link is followed (element sets).
	 */
	public interface SetsType {
		/**
		 * @return list of {@link SetType}
		 */
		java.util.List getSet();

		/**
		 * One setting (element set): filter rule and label of a list, active tab of a tab component.
		 */
		public interface SetType {
			String getComponent();

			boolean isSetComponent();

			String getFilterRule();

			boolean isSetFilterRule();

			String getFilterLabel();

			boolean isSetFilterLabel();

			String getActiveTab();

			boolean isSetActiveTab();
		}
	}
}
