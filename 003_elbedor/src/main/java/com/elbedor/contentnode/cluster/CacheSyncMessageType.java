package com.elbedor.contentnode.cluster;

/**
 * Types of cache sync messages: clear the whole cache, the objects of a type, one object, or mark one object as dirty
 */
public enum CacheSyncMessageType {
	clearall, cleartype, clearobject, dirt
}
