package com.elbedor.contentnode.tests.assertj;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;

import java.util.Objects;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;
import org.assertj.core.api.Condition;

/**
 * Entry point of the assertions of the tests: the AssertJ assertions plus assertions on the
 * object model of the content server
 */
public class GCNAssertions extends Assertions {

	/**
	 * Create an assertion on a page
	 * @param actual page
	 * @return assertion
	 */
	public static PageAssert assertThat(Page actual) {
		return new PageAssert(actual);
	}

	/**
	 * Create an assertion on a folder
	 * @param actual folder
	 * @return assertion
	 */
	public static FolderAssert assertThat(Folder actual) {
		return new FolderAssert(actual);
	}

	/**
	 * Create an assertion on a node
	 * @param actual node
	 * @return assertion
	 */
	public static NodeAssert assertThat(Node actual) {
		return new NodeAssert(actual);
	}

	/**
	 * Create an assertion on a template
	 * @param actual template
	 * @return assertion
	 */
	public static TemplateAssert assertThat(Template actual) {
		return new TemplateAssert(actual);
	}

	/**
	 * Condition checking a resolvable attribute of an object of the object model
	 * @param name attribute name
	 * @param value expected value
	 * @return condition
	 */
	public static Condition<Object> attribute(String name, Object value) {
		return new Condition<>(o -> o instanceof AbstractContentObject && Objects.equals(((AbstractContentObject) o).get(name), value),
				"attribute %s = %s", name, value);
	}

	/**
	 * Base of the assertions on objects of the object model
	 * @param <S> type of the assertion
	 * @param <A> type of the object
	 */
	public abstract static class NodeObjectAssert<S extends NodeObjectAssert<S, A>, A extends AbstractContentObject> extends AbstractAssert<S, A> {

		/**
		 * Create an instance
		 * @param actual object
		 * @param selfType type of the assertion
		 */
		protected NodeObjectAssert(A actual, Class<?> selfType) {
			super(actual, selfType);
		}

		/**
		 * Assert the value of a resolvable attribute
		 * @param name attribute name
		 * @param expected expected value
		 * @return this assertion
		 */
		protected S hasAttribute(String name, Object expected) {
			isNotNull();
			Object value = actual.get(name);
			if (!Objects.equals(String.valueOf(value), String.valueOf(expected))) {
				failWithMessage("Expected %s of %s to be <%s> but was <%s>", name, actual, expected, value);
			}
			return myself;
		}
	}

	/**
	 * Assertion on a page
	 */
	public static class PageAssert extends NodeObjectAssert<PageAssert, Page> {

		/**
		 * Create an instance
		 * @param actual page
		 */
		public PageAssert(Page actual) {
			super(actual, PageAssert.class);
		}

		/**
		 * Assert that the page is online
		 * @return this assertion
		 */
		public PageAssert isOnline() {
			isNotNull();
			if (!actual.isOnline()) {
				failWithMessage("Expected %s to be online", actual);
			}
			return this;
		}

		/**
		 * Assert that the page is offline
		 * @return this assertion
		 */
		public PageAssert isOffline() {
			isNotNull();
			if (actual.isOnline()) {
				failWithMessage("Expected %s to be offline", actual);
			}
			return this;
		}

		/**
		 * Assert that the page was modified since it was published
		 * @return this assertion
		 */
		public PageAssert isModified() {
			isNotNull();
			if (!actual.isModified()) {
				failWithMessage("Expected %s to be modified", actual);
			}
			return this;
		}

		/**
		 * Assert that the page was not modified since it was published
		 * @return this assertion
		 */
		public PageAssert isNotModified() {
			isNotNull();
			if (actual.isModified()) {
				failWithMessage("Expected %s not to be modified", actual);
			}
			return this;
		}

		/**
		 * Assert that publishing or taking offline is planned for the page
		 * @return this assertion
		 */
		public PageAssert isPlanned() {
			isNotNull();
			if (!actual.isPlanned()) {
				failWithMessage("Expected %s to be planned", actual);
			}
			return this;
		}

		/**
		 * Assert that nothing is planned for the page
		 * @return this assertion
		 */
		public PageAssert isNotPlanned() {
			isNotNull();
			if (actual.isPlanned()) {
				failWithMessage("Expected %s not to be planned", actual);
			}
			return this;
		}

		/**
		 * Assert the name
		 * @param name expected name
		 * @return this assertion
		 */
		public PageAssert hasName(String name) {
			isNotNull();
			if (!Objects.equals(actual.getName(), name)) {
				failWithMessage("Expected %s to have name <%s> but was <%s>", actual, name, actual.getName());
			}
			return this;
		}

		/**
		 * Assert the folder
		 * @param folder expected folder
		 * @return this assertion
		 * @throws NodeException
		 */
		public PageAssert hasParent(Folder folder) throws NodeException {
			isNotNull();
			if (!Objects.equals(actual.getFolder(), folder)) {
				failWithMessage("Expected %s to be in %s but was in %s", actual, folder, actual.getFolder());
			}
			return this;
		}

		/**
		 * Assert the language code
		 * @param code expected language code (null for none)
		 * @return this assertion
		 * @throws NodeException
		 */
		public PageAssert hasLanguage(String code) throws NodeException {
			isNotNull();
			String actualCode = actual.getLanguage() != null ? actual.getLanguage().getCode() : null;
			if (!Objects.equals(actualCode, code)) {
				failWithMessage("Expected %s to have language <%s> but had <%s>", actual, code, actualCode);
			}
			return this;
		}

		/**
		 * Assert the time of planned publishing
		 * @param timestamp expected time in seconds
		 * @param version expected version (only the current one, null, is known here)
		 * @return this assertion
		 */
		public PageAssert hasPublishAt(int timestamp, String version) {
			isNotNull();
			int actualTime = actual.getTimePub() != null ? actual.getTimePub().getIntTimestamp() : 0;
			if (actualTime != timestamp) {
				failWithMessage("Expected %s to be published at <%s> but was <%s>", actual, timestamp, actualTime);
			}
			return this;
		}
	}

	/**
	 * Assertion on a folder
	 */
	public static class FolderAssert extends NodeObjectAssert<FolderAssert, Folder> {

		/**
		 * Create an instance
		 * @param actual folder
		 */
		public FolderAssert(Folder actual) {
			super(actual, FolderAssert.class);
		}

		/**
		 * Assert the name
		 * @param name expected name
		 * @return this assertion
		 */
		public FolderAssert hasName(String name) {
			isNotNull();
			if (!Objects.equals(actual.getName(), name)) {
				failWithMessage("Expected %s to have name <%s> but was <%s>", actual, name, actual.getName());
			}
			return this;
		}

		/**
		 * Assert the mother folder
		 * @param mother expected mother
		 * @return this assertion
		 * @throws NodeException
		 */
		public FolderAssert hasParent(Folder mother) throws NodeException {
			isNotNull();
			if (!Objects.equals(actual.getMother(), mother)) {
				failWithMessage("Expected %s to be in %s but was in %s", actual, mother, actual.getMother());
			}
			return this;
		}
	}

	/**
	 * Assertion on a node
	 */
	public static class NodeAssert extends NodeObjectAssert<NodeAssert, Node> {

		/**
		 * Create an instance
		 * @param actual node
		 */
		public NodeAssert(Node actual) {
			super(actual, NodeAssert.class);
		}

		/**
		 * Assert that the node is a channel
		 * @return this assertion
		 */
		public NodeAssert isChannel() {
			isNotNull();
			if (!actual.isChannel()) {
				failWithMessage("Expected %s to be a channel", actual);
			}
			return this;
		}

		/**
		 * Assert that the node is no channel
		 * @return this assertion
		 */
		public NodeAssert isNoChannel() {
			isNotNull();
			if (actual.isChannel()) {
				failWithMessage("Expected %s to be no channel", actual);
			}
			return this;
		}

		/**
		 * Assert that the node is a channel of the master
		 * @param master master node
		 * @return this assertion
		 * @throws NodeException
		 */
		public NodeAssert isChannelOf(Node master) throws NodeException {
			isChannel();
			if (!Objects.equals(actual.getMaster(), master)) {
				failWithMessage("Expected %s to be a channel of %s but master was %s", actual, master, actual.getMaster());
			}
			return this;
		}
	}

	/**
	 * Assertion on a template
	 */
	public static class TemplateAssert extends NodeObjectAssert<TemplateAssert, Template> {

		/**
		 * Create an instance
		 * @param actual template
		 */
		public TemplateAssert(Template actual) {
			super(actual, TemplateAssert.class);
		}

		/**
		 * Assert the name
		 * @param name expected name
		 * @return this assertion
		 */
		public TemplateAssert hasName(String name) {
			isNotNull();
			if (!Objects.equals(actual.getName(), name)) {
				failWithMessage("Expected %s to have name <%s> but was <%s>", actual, name, actual.getName());
			}
			return this;
		}

		/**
		 * Assert the source
		 * @param source expected source
		 * @return this assertion
		 */
		public TemplateAssert hasSource(String source) {
			isNotNull();
			if (!Objects.equals(actual.getSource(), source)) {
				failWithMessage("Expected %s to have source <%s> but was <%s>", actual, source, actual.getSource());
			}
			return this;
		}
	}
}
