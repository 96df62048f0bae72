package com.elbedor.lib.datasource.mccr;

import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.content.DatatypeHelper;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multichannelling content repository datasource: the repository holds the objects of every
 * channel (rows of contentmap and contentattribute carry the channel id); the datasource shows the
 * objects of the channel that is set.
 */
public class MCCRDatasource extends CNDatasource {

	/**
	 * Current channel id
	 */
	protected int channelId;

	/**
	 * Create a datasource
	 * @param id datasource id
	 * @param pool handle pool (of SQL handles)
	 * @param parameters datasource parameters
	 */
	public MCCRDatasource(String id, HandlePool pool, Map parameters) {
		super(id, pool, parameters);
	}

	/**
	 * Set the channel whose objects are shown
	 * @param channelId channel (node) id
	 */
	public void setChannel(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Get the channel whose objects are shown
	 * @return channel id
	 */
	public int getChannel() {
		return channelId;
	}

	/**
	 * Read the object with the contentid in the current channel
	 * @param contentId contentid
	 * @return object or null if the channel has no such object
	 * @throws CMSUnavailableException if the repository cannot be read
	 */
	public ElbedorContentObject getContentObject(String contentId) throws CMSUnavailableException {
		DBHandle handle = getDBHandle();
		try (Connection c = handle.getConnection();
				PreparedStatement st = c.prepareStatement("SELECT * FROM contentmap WHERE contentid = ? AND channel_id = ?")) {
			st.setString(1, contentId);
			st.setInt(2, channelId);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? readObject(rs, handle) : null;
			}
		} catch (SQLException e) {
			throw new CMSUnavailableException("Could not read object {" + contentId + "} of channel " + channelId, e);
		}
	}

	@Override
	protected ElbedorContentObject readObject(ResultSet rs, DBHandle handle) throws SQLException {
		return new ChannelContentObject(rs.getString("contentid"), handle, rs.getInt("channel_id"), rs);
	}

	/**
	 * Object of one channel: its attributes are read from the rows of its channel
	 */
	protected static class ChannelContentObject extends ElbedorContentObject {

		/**
		 * Channel id
		 */
		protected int channel;

		/**
		 * Create the object
		 * @param contentId contentid
		 * @param handle database handle
		 * @param channel channel id
		 * @param rs result set on the contentmap row
		 * @throws SQLException
		 */
		protected ChannelContentObject(String contentId, DBHandle handle, int channel, ResultSet rs) throws SQLException {
			super(contentId, handle);
			this.channel = channel;
			readMapData(rs);
		}

		@Override
		protected List getValues(String name) throws SQLException {
			if (!loaded) {
				Map<String, int[]> types = DatatypeHelper.getAttributeTypes(handle);
				try (Connection c = handle.getConnection();
						PreparedStatement st = c.prepareStatement("SELECT * FROM contentattribute WHERE contentid = ? AND channel_id = ? ORDER BY name, sortorder")) {
					st.setString(1, getContentId());
					st.setInt(2, channel);
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							String attribute = rs.getString("name");
							if (!modified.contains(attribute)) {
								attributes.computeIfAbsent(attribute, n -> new ArrayList()).add(readValue(rs, types.get(attribute)));
							}
						}
					}
				}
				loaded = true;
			}
			List values = attributes.get(name);
			return values != null ? values : new ArrayList();
		}
	}
}
