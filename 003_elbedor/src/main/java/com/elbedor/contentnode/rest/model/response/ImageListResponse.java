package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Image;
import java.util.Map;

/**
 * Paged list of images
 */
public class ImageListResponse extends AbstractListResponse<Image> implements StagingResponse<String> {
	private static final long serialVersionUID = 4139791348L;

	private Map<String, StagingStatus> stagingStatus;

	/**
	 * Get the staging status by global id
	 * @return staging status by global id
	 */
	public Map<String, StagingStatus> getStagingStatus() {
		return stagingStatus;
	}

	/**
	 * Set the staging status by global id
	 * @param stagingStatus staging status by global id
	 */
	public void setStagingStatus(Map<String, StagingStatus> stagingStatus) {
		this.stagingStatus = stagingStatus;
	}
}
