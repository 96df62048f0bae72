package com.elbedor.contentnode.object;

/**
 * Base of page implementations
 */
public abstract class AbstractPage extends AbstractContentObject {
}
