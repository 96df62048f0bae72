package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * A view: a form of components (element view).
 */
public interface View {

	/**
	 * Default buttons of a view (element defaultbuttons).
	 */
	public interface DefaultbuttonsType {
		/**
		 * @return list of {@link ButtonType}
		 */
		java.util.List getButtons();

		/**
		 * Configuration of one default button (ok, edit, delete, cancel, search).
		 */
		public interface ButtonType {
			String getId();

			String getLabel();

			boolean isSetLabel();

			Object getVisible();

			boolean isSetVisible();

			Object getEnabled();

			boolean isSetEnabled();
		}
	}
}
