package com.elbedor.contentnode.object;

/**
 * Base of node implementations
 */
public abstract class AbstractNode extends AbstractContentObject {
}
