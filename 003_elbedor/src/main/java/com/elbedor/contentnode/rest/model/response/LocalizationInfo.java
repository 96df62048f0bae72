package com.elbedor.contentnode.rest.model.response;

import java.util.List;

/**
 * Numbers of local, inherited and localized objects of a folder per channel
 */
public class LocalizationInfo extends GenericResponse {
	private static final long serialVersionUID = 38824927L;

	private List<ChannelLocalizationInfo> channels;

	/**
	 * Get the localization info per channel
	 * @return localization info per channel
	 */
	public List<ChannelLocalizationInfo> getChannels() {
		return channels;
	}

	/**
	 * Set the localization info per channel
	 * @param channels localization info per channel
	 */
	public void setChannels(List<ChannelLocalizationInfo> channels) {
		this.channels = channels;
	}
}
