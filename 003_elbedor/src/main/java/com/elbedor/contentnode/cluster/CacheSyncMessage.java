package com.elbedor.contentnode.cluster;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.object.NodeObject;

import java.io.Serializable;

/**
 * Message of the topic cache.sync, which is applied to the node object cache of the receiving member
 */
public class CacheSyncMessage implements Serializable {
	private static final long serialVersionUID = 1526071396584187343L;

	private CacheSyncMessageType type;

	private Class<? extends NodeObject> clazz;

	private Integer id;

	/**
	 * Set the type
	 * @param type type
	 * @return fluent API
	 */
	public CacheSyncMessage setType(CacheSyncMessageType type) {
		this.type = type;
		return this;
	}

	/**
	 * Set the class of the objects
	 * @param clazz class
	 * @return fluent API
	 */
	public CacheSyncMessage setClazz(Class<? extends NodeObject> clazz) {
		this.clazz = clazz;
		return this;
	}

	/**
	 * Set the id of the object
	 * @param id id
	 * @return fluent API
	 */
	public CacheSyncMessage setId(Integer id) {
		this.id = id;
		return this;
	}

	/**
	 * Apply the message to the local node object cache
	 */
	public void execute() {
		try {
			NodeFactory factory = NodeFactory.getInstance();
			switch (type) {
			case clearall:
				factory.clear();
				break;
			case cleartype:
				factory.clear(clazz);
				break;
			case clearobject:
				factory.clear(clazz, id);
				break;
			case dirt:
				factory.dirt(clazz, id);
				break;
			}
		} catch (NodeException e) {
			ClusterSupport.logger.error(String.format("Error while handling cache sync message %s", this), e);
		}
	}

	@Override
	public String toString() {
		return String.format("%s %s %s", type, clazz != null ? clazz.getSimpleName() : null, id);
	}
}
