/*
 * Test translation bundle that maps one message key to a text whose {0} slot takes an argument.
 */
package com.elbedor.contentnode.activiti.i18n.custom;

import java.util.ListResourceBundle;

/**
 * Custom translations for the tests (bundle com.elbedor.contentnode.activiti.i18n.custom.TestCustom).
 */
public class TestCustom extends ListResourceBundle {
	@Override
	protected Object[][] getContents() {
		return new Object[][] { { "process.pagetask.name", "Review of page {0}" } };
	}
}
