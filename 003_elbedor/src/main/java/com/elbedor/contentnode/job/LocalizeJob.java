package com.elbedor.contentnode.job;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.util.Collection;

/**
 * Job that localizes objects in a channel: each object gets a localized copy in the channel (in the channel set of
 * its master), unless it has one already
 */
public class LocalizeJob {

	/**
	 * Localize objects in a channel, in the current transaction
	 * @param clazz class of the objects
	 * @param ids object ids
	 * @param channelId channel id
	 * @param foregroundTime seconds the caller waits for the job (the job is done within the call)
	 * @return response
	 * @throws NodeException
	 */
	public static GenericResponse process(Class<? extends NodeObject> clazz, Collection<Integer> ids, int channelId, int foregroundTime)
			throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		if (channel == null || !channel.isChannel()) {
			return new GenericResponse(null, new ResponseInfo(ResponseCode.INVALIDDATA, "Node " + channelId + " is no channel"));
		}
		int localized = 0;
		for (Integer id : ids) {
			NodeObject object = t.getObject(clazz, id);
			if (!(object instanceof LocalizableNodeObject)) {
				return new GenericResponse(null, new ResponseInfo(ResponseCode.NOTFOUND, clazz.getSimpleName() + " " + id + " cannot be localized"));
			}
			if (localize((LocalizableNodeObject<?>) object, channel) != null) {
				localized++;
			}
		}
		return new GenericResponse(null, ResponseInfo.ok("Localized " + localized + " objects"));
	}

	/**
	 * Localize an object in a channel
	 * @param object object (master or a variant in a master node of the channel)
	 * @param channel channel
	 * @return the new localized copy, or null if the object was localized in the channel already
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	public static <T extends NodeObject> T localize(LocalizableNodeObject<T> object, Node channel) throws NodeException {
		T variant = MultichannellingFactory.getChannelVariant(object, channel);
		if (variant instanceof LocalizableNodeObject && ((LocalizableNodeObject<T>) variant).getChannelId() == channel.getId()) {
			return null;
		}
		LocalizableNodeObject<T> source = variant instanceof LocalizableNodeObject ? (LocalizableNodeObject<T>) variant : object;
		T copy = (T) ((AbstractContentObject) source).copy();
		((LocalizableNodeObject<T>) copy).setChannelInfo(channel.getId(), source.getChannelSetId());
		((AbstractContentObject) copy).save();
		return copy;
	}
}
