package com.elbedor.contentnode.object;

/**
 * Base of folder implementations
 */
public abstract class AbstractFolder extends AbstractContentObject {
}
