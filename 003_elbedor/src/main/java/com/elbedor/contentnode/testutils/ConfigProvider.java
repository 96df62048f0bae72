package com.elbedor.contentnode.testutils;

import com.elbedor.contentnode.etc.Consumer;

import java.util.Properties;

import org.junit.rules.ExternalResource;

/**
 * Rule that lets the consumer modify the context overwrite properties before the test runs.
 */
public class ConfigProvider extends ExternalResource {

	protected Consumer<Properties> consumer;

	public ConfigProvider(Consumer<Properties> consumer) {
		this.consumer = consumer;
	}

	@Override
	protected void before() throws Throwable {
		// JUnit calls this before the wrapped test; a null consumer fails here, not in the
		// constructor.
		consumer.accept(DBTestContext.getContextOverwriteProperties());
	}
}
