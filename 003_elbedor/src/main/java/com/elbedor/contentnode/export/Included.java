package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Object included into a bundle build. Root folders are stored with the type of nodes (10001), root folders of
 * channels with the type of channels (10033) and the id of the channel.
 */
public class Included extends ExportSelection {

	/**
	 * Included object
	 */
	protected NodeObject object;

	/**
	 * Id of the channel (0 to export the object without channel information)
	 */
	protected int channelId;

	/**
	 * Include the object without channel information
	 * @param object object
	 */
	public Included(NodeObject object) {
		this(object, 0);
	}

	/**
	 * Include the object for the channel
	 * @param object object
	 * @param channelId channel id (0 for none)
	 */
	public Included(NodeObject object, int channelId) {
		this.object = object;
		this.channelId = channelId;
	}

	@Override
	public void saveForBuild(BuildInformation build) throws NodeException {
		int ttype = getSelectionTType(object);
		int channel = channelId;

		if (object instanceof Folder && isChannelRoot((Folder) object)) {
			channel = ((Folder) object).getNode().getId();
		}
		DBUtils.executeInsert(
				"INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, channel_id, referrer_obj_type, referrer_obj_id, autoadded) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { build.getBundle().getId(), build.getId(), ttype, object.getId(), channel, 0, 0, 0 });
	}
}
