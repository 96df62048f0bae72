package com.elbedor.contentnode.object;

/**
 * Base of template implementations
 */
public abstract class AbstractTemplate extends AbstractContentObject {
}
