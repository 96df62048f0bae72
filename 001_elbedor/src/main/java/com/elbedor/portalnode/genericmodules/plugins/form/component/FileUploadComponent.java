package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.portalnode.portlet.PortletRequestContext;

/**
 * A file upload field: its value is the uploaded {@link FileInformation}.
 */
public class FileUploadComponent extends AbstractValueComponent {

	/**
	 * Create an instance
	 * @param id id
	 */
	public FileUploadComponent(String id) {
		super(id);
	}

	/**
	 * @param fileInformation the uploaded file
	 */
	public void setFileInformation(FileInformation fileInformation) {
		setDefaultValue(fileInformation);
	}

	/**
	 * @param corrupted true if the upload was corrupted
	 */
	public void setFileUploadCorrupted(boolean corrupted) {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("corrupted"), Boolean.FALSE, Boolean.valueOf(corrupted));
	}

	/**
	 * @return true if the upload was corrupted
	 */
	public boolean isFileUploadCorrupted() {
		return PortletRequestContext.getCustomizableBooleanSettings(getSessionPropertyName("corrupted"), Boolean.FALSE).booleanValue();
	}

	/**
	 * @param error error of the upload
	 */
	public void setFileUploadError(I18nString error) {
		setFileUploadCorrupted(true);
		setError("v", error);
	}
}
