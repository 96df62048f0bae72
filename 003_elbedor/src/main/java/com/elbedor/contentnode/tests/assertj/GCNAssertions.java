package com.elbedor.contentnode.tests.assertj;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.Value;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.api.Assertions;
import org.assertj.core.api.Condition;
import org.assertj.core.api.ObjectArrayAssert;
import org.assertj.core.util.introspection.IntrospectionError;
import org.assertj.core.util.introspection.PropertyOrFieldSupport;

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
	 * Create an assertion on a file or image
	 * @param actual file
	 * @return assertion
	 */
	public static FileAssert assertThat(File actual) {
		return new FileAssert(actual);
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
	 * Create an assertion on a part
	 * @param actual part
	 * @return assertion
	 */
	public static PartAssert assertThat(Part actual) {
		return new PartAssert(actual);
	}

	/**
	 * Create an assertion on a value
	 * @param actual value
	 * @return assertion
	 */
	public static ValueAssert assertThat(Value actual) {
		return new ValueAssert(actual);
	}

	/**
	 * Create an assertion on any other object of the object model
	 * @param actual object
	 * @return assertion
	 */
	public static ContentObjectAssert assertThat(NodeObject actual) {
		return new ContentObjectAssert(actual);
	}

	/**
	 * Condition checking an attribute of an object of the object model: its property (getter) or field, or else
	 * its resolvable attribute
	 * @param name attribute name
	 * @param value expected value
	 * @return condition
	 */
	public static Condition<Object> attribute(String name, Object value) {
		return new Condition<>(o -> Objects.equals(attributeValue(o, name), value), "attribute %s = %s", name, value);
	}

	/**
	 * Get the value of an attribute of the object
	 * @param object object
	 * @param name attribute name
	 * @return value (null if the object has no such attribute)
	 */
	protected static Object attributeValue(Object object, String name) {
		try {
			return PropertyOrFieldSupport.EXTRACTION.getValueOf(name, object);
		} catch (IntrospectionError e) {
			return object instanceof AbstractContentObject ? ((AbstractContentObject) object).get(name) : null;
		}
	}

	/**
	 * Base of the assertions on objects of the object model. Checks of a property that several
	 * classes have under the same name (isOnline, getFolder, getVersions, ...) call the method of
	 * the object's class.
	 * @param <S> type of the assertion
	 * @param <A> type of the object
	 */
	public abstract static class NodeObjectAssert<S extends NodeObjectAssert<S, A>, A extends NodeObject> extends AbstractObjectAssert<S, A> {

		/**
		 * Fields of the versions compared by {@link #hasVersions(Object...)} (all if empty)
		 */
		protected String[] versionFields = new String[0];

		/**
		 * Create an instance
		 * @param actual object
		 * @param selfType type of the assertion
		 */
		protected NodeObjectAssert(A actual, Class<?> selfType) {
			super(actual, selfType);
		}

		/**
		 * Call the public method of the object with the name and arguments
		 * @param name method name
		 * @param args arguments
		 * @return result
		 */
		protected Object call(String name, Object... args) {
			isNotNull();
			for (Method method : actual.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					try {
						return method.invoke(actual, args);
					} catch (InvocationTargetException e) {
						throw new AssertionError("Error while calling " + name + " of " + actual, e.getCause());
					} catch (IllegalAccessException | IllegalArgumentException e) {
						continue;
					}
				}
			}
			throw new AssertionError(actual + " has no method " + name);
		}

		/**
		 * Check a boolean property
		 * @param method name of the method returning the property
		 * @param expected expected value
		 * @param description description of the expected state
		 * @return this assertion
		 */
		protected S checkFlag(String method, boolean expected, String description) {
			if (!Objects.equals(call(method), expected)) {
				failWithMessage("Expected %s to %s", actual, description);
			}
			return myself;
		}

		/**
		 * Assert the value of a resolvable attribute
		 * @param name attribute name
		 * @param expected expected value
		 * @return this assertion
		 */
		protected S hasAttribute(String name, Object expected) {
			isNotNull();
			Object value = ((AbstractContentObject) actual).get(name);
			if (!Objects.equals(String.valueOf(value), String.valueOf(expected))) {
				failWithMessage("Expected %s of %s to be <%s> but was <%s>", name, actual, expected, value);
			}
			return myself;
		}

		/**
		 * Assert the global id
		 * @param globalId expected global id
		 * @return this assertion
		 */
		public S has(NodeObject.GlobalId globalId) {
			isNotNull();
			if (!Objects.equals(actual.getGlobalId(), globalId)) {
				failWithMessage("Expected %s to have global id <%s> but was <%s>", actual, globalId, actual.getGlobalId());
			}
			return myself;
		}

		/**
		 * Assert the name
		 * @param name expected name
		 * @return this assertion
		 */
		public S hasName(String name) {
			Object actualName = call("getName");
			if (!Objects.equals(actualName, name)) {
				failWithMessage("Expected %s to have name <%s> but was <%s>", actual, name, actualName);
			}
			return myself;
		}

		/**
		 * Assert the folder (the mother of folders)
		 * @param folder expected folder
		 * @return this assertion
		 */
		public S hasParent(Folder folder) {
			Object parent = call(actual instanceof Folder ? "getMother" : "getFolder");
			if (!Objects.equals(parent, folder)) {
				failWithMessage("Expected %s to be in %s but was in %s", actual, folder, parent);
			}
			return myself;
		}

		/**
		 * Assert that the object is online
		 * @return this assertion
		 */
		public S isOnline() {
			return checkFlag("isOnline", true, "be online");
		}

		/**
		 * Assert that the object is offline
		 * @return this assertion
		 */
		public S isOffline() {
			return checkFlag("isOnline", false, "be offline");
		}

		/**
		 * Assert that the object was modified since it was published
		 * @return this assertion
		 */
		public S isModified() {
			return checkFlag("isModified", true, "be modified");
		}

		/**
		 * Assert that the object was not modified since it was published
		 * @return this assertion
		 */
		public S isNotModified() {
			return checkFlag("isModified", false, "not be modified");
		}

		/**
		 * Assert that publishing or taking offline is planned
		 * @return this assertion
		 */
		public S isPlanned() {
			return checkFlag("isPlanned", true, "be planned");
		}

		/**
		 * Assert that nothing is planned
		 * @return this assertion
		 */
		public S isNotPlanned() {
			return checkFlag("isPlanned", false, "not be planned");
		}

		/**
		 * Assert that publishing or taking offline waits in the queue for approval
		 * @return this assertion
		 */
		public S isQueued() {
			return checkFlag("isQueued", true, "be queued");
		}

		/**
		 * Assert that nothing waits in the queue for approval
		 * @return this assertion
		 */
		public S isNotQueued() {
			return checkFlag("isQueued", false, "not be queued");
		}

		/**
		 * Assert that the object is deleted (in the wastebin)
		 * @return this assertion
		 */
		public S isDeleted() {
			return checkFlag("isDeleted", true, "be deleted");
		}

		/**
		 * Assert the last editor
		 * @param editor expected editor
		 * @return this assertion
		 */
		public S hasEditor(SystemUser editor) {
			Object actualEditor = call("getEditor");
			if (!Objects.equals(actualEditor, editor)) {
				failWithMessage("Expected %s to have editor %s but was %s", actual, editor, actualEditor);
			}
			return myself;
		}

		/**
		 * Assert the time of the last edit
		 * @param timestamp expected time in seconds
		 * @return this assertion
		 */
		public S hasEDate(int timestamp) {
			ContentNodeDate date = (ContentNodeDate) call("getEDate");
			int actualTime = date != null ? date.getIntTimestamp() : 0;
			if (actualTime != timestamp) {
				failWithMessage("Expected %s to have edate <%s> but was <%s>", actual, timestamp, actualTime);
			}
			return myself;
		}

		/**
		 * Assert the time of planned publishing and the version that will be published
		 * @param timestamp expected time in seconds
		 * @param version expected version number (null to check only the time)
		 * @return this assertion
		 */
		public S hasPublishAt(int timestamp, String version) {
			ContentNodeDate date = (ContentNodeDate) call("getTimePub");
			int actualTime = date != null ? date.getIntTimestamp() : 0;
			if (actualTime != timestamp) {
				failWithMessage("Expected %s to be published at <%s> but was <%s>", actual, timestamp, actualTime);
			}
			if (version != null) {
				Object pubVersion = call("getTimePubVersion");
				Object number = pubVersion != null ? callOn(pubVersion, "getNumber") : null;
				if (!Objects.equals(number, version)) {
					failWithMessage("Expected %s to publish version <%s> but was <%s>", actual, version, number);
				}
			}
			return myself;
		}

		/**
		 * Compare only the given fields of the versions in {@link #hasVersions(Object...)}
		 * @param fields field names
		 * @return this assertion
		 */
		public S comparingVersionFields(String... fields) {
			versionFields = fields;
			return myself;
		}

		/**
		 * Assert the versions (newest first)
		 * @param versions expected versions
		 * @return this assertion
		 */
		public S hasVersions(Object... versions) {
			Object actualVersions = call("getVersions");
			Object[] array = actualVersions instanceof Collection ? ((Collection<?>) actualVersions).toArray() : (Object[]) actualVersions;
			ObjectArrayAssert<Object> versionAssert = Assertions.assertThat(array).as("Versions of %s", actual);
			if (versionFields.length > 0) {
				versionAssert.usingElementComparatorOnFields(versionFields).containsExactly(versions);
			} else {
				versionAssert.usingRecursiveFieldByFieldElementComparator().containsExactly(versions);
			}
			return myself;
		}

		/**
		 * Get the object as localizable object
		 * @return localizable object
		 */
		protected LocalizableNodeObject<?> localizable() {
			isNotNull();
			if (!(actual instanceof LocalizableNodeObject)) {
				failWithMessage("Expected %s to be a localizable object", actual);
			}
			return (LocalizableNodeObject<?>) actual;
		}

		/**
		 * Get the object as disinheritable object
		 * @return disinheritable object
		 */
		protected Disinheritable<?> disinheritable() {
			isNotNull();
			if (!(actual instanceof Disinheritable)) {
				failWithMessage("Expected %s to be a disinheritable object", actual);
			}
			return (Disinheritable<?>) actual;
		}

		/**
		 * Assert that the object is a master object
		 * @return this assertion
		 */
		public S isMaster() {
			if (!unchecked(() -> localizable().isMaster())) {
				failWithMessage("Expected %s to be a master object", actual);
			}
			return myself;
		}

		/**
		 * Assert that the object is a localized copy
		 * @return this assertion
		 */
		public S isNotMaster() {
			if (unchecked(() -> localizable().isMaster())) {
				failWithMessage("Expected %s not to be a master object", actual);
			}
			return myself;
		}

		/**
		 * Assert the channel the object belongs to
		 * @param channel expected channel (null for none)
		 * @return this assertion
		 */
		public S hasChannel(Node channel) {
			Node actualChannel = unchecked(() -> localizable().getChannel());
			if (!Objects.equals(actualChannel, channel)) {
				failWithMessage("Expected %s to be in channel %s but was in %s", actual, channel, actualChannel);
			}
			return myself;
		}

		/**
		 * Assert the master of the localized object
		 * @param master expected master
		 * @return this assertion
		 */
		public S hasMaster(NodeObject master) {
			Object actualMaster = unchecked(() -> localizable().getMaster());
			if (!Objects.equals(actualMaster, master)) {
				failWithMessage("Expected %s to have master %s but was %s", actual, master, actualMaster);
			}
			return myself;
		}

		/**
		 * Assert that the localized object is the variant of this object in the channel
		 * @param channel channel
		 * @param localized expected localized object
		 * @return this assertion
		 */
		public S isLocalizedAs(Node channel, LocalizableNodeObject<?> localized) {
			Integer variantId = unchecked(() -> localizable().getChannelSet().get(channel.getId()));
			if (localized == null || !Objects.equals(variantId, localized.getId())) {
				failWithMessage("Expected %s to be localized in %s as %s but the variant was %s", actual, channel, localized, variantId);
			}
			return myself;
		}

		/**
		 * Assert that the object is seen (not localized, not excluded, not disinherited) in the channel
		 * @param channel channel
		 * @return this assertion
		 */
		public S isInheritedIn(Node channel) {
			boolean localized = unchecked(() -> localizable().getChannelSet().containsKey(channel.getId()));
			boolean hidden = actual instanceof Disinheritable
					&& (disinheritable().isExcluded() || unchecked(() -> disinheritable().getDisinheritedChannels().contains(channel)));
			if (localized || hidden) {
				failWithMessage("Expected %s to be inherited in %s", actual, channel);
			}
			return myself;
		}

		/**
		 * Assert that the object is excluded from multichannelling
		 * @return this assertion
		 */
		public S isExcluded() {
			if (!disinheritable().isExcluded()) {
				failWithMessage("Expected %s to be excluded", actual);
			}
			return myself;
		}

		/**
		 * Assert that the object is not excluded from multichannelling
		 * @return this assertion
		 */
		public S isNotExcluded() {
			if (disinheritable().isExcluded()) {
				failWithMessage("Expected %s not to be excluded", actual);
			}
			return myself;
		}

		/**
		 * Assert the channels the object is disinherited in (exactly these)
		 * @param channels channels
		 * @return this assertion
		 */
		public S isDisinheritedIn(Node... channels) {
			Set<Node> actualChannels = unchecked(() -> disinheritable().getDisinheritedChannels());
			if (!new HashSet<>(actualChannels).equals(new HashSet<>(Arrays.asList(channels)))) {
				failWithMessage("Expected %s to be disinherited in %s but was in %s", actual, Arrays.asList(channels), actualChannels);
			}
			return myself;
		}

		/**
		 * Assert that new channels do not inherit the object
		 * @return this assertion
		 */
		public S isDisinheritedByDefault() {
			if (!disinheritable().isDisinheritDefault()) {
				failWithMessage("Expected %s to be disinherited by default", actual);
			}
			return myself;
		}

		/**
		 * Assert that new channels inherit the object
		 * @return this assertion
		 */
		public S isNotDisinheritedByDefault() {
			if (disinheritable().isDisinheritDefault()) {
				failWithMessage("Expected %s not to be disinherited by default", actual);
			}
			return myself;
		}

		/**
		 * Assert that the rendered object depends on the object (a dependency is stored for it)
		 * @param object object depended on
		 * @param property property depended on (dependencies are stored per object here)
		 * @param channelId channel id (dependencies are stored for all channels here)
		 * @return this assertion
		 */
		public S dependsOn(NodeObject object, String property, int channelId) {
			if (!hasDependency(object)) {
				failWithMessage("Expected %s to depend on %s of %s", actual, property, object);
			}
			return myself;
		}

		/**
		 * Assert that the rendered object does not depend on the object
		 * @param object object
		 * @param property property
		 * @param channelId channel id
		 * @return this assertion
		 */
		public S doesNotDependOn(NodeObject object, String property, int channelId) {
			if (hasDependency(object)) {
				failWithMessage("Expected %s not to depend on %s of %s", actual, property, object);
			}
			return myself;
		}

		/**
		 * Check whether a dependency of this object on the object is stored
		 * @param object object depended on
		 * @return true if stored
		 */
		protected boolean hasDependency(NodeObject object) {
			isNotNull();
			return unchecked(() -> {
				Transaction t = TransactionManager.getCurrentTransaction();
				int modType = t.getTType(object.getClass());
				int depType = t.getTType(actual.getClass());
				return DBUtils.select("SELECT COUNT(*) c FROM dependencymap WHERE mod_type = ? AND mod_id = ? AND dep_type = ? AND dep_id = ?", st -> {
					st.setInt(1, modType);
					st.setInt(2, object.getId());
					st.setInt(3, depType);
					st.setInt(4, actual.getId());
				}, rs -> rs.next() && rs.getInt("c") > 0);
			});
		}

		/**
		 * Call the public method of another object
		 * @param object object
		 * @param name method name
		 * @return result
		 */
		protected Object callOn(Object object, String name) {
			try {
				return object.getClass().getMethod(name).invoke(object);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("Could not call " + name + " of " + object, e);
			}
		}
	}

	/**
	 * Action of the object model that may throw a NodeException
	 * @param <R> result
	 */
	@FunctionalInterface
	protected interface ModelCall<R> {
		/**
		 * Run the action
		 * @return result
		 * @throws NodeException
		 */
		R call() throws NodeException;
	}

	/**
	 * Run the action of the object model, turning a NodeException into an AssertionError
	 * @param call action
	 * @param <R> result
	 * @return result
	 */
	protected static <R> R unchecked(ModelCall<R> call) {
		try {
			return call.call();
		} catch (NodeException e) {
			throw new AssertionError("Error in the object model", e);
		}
	}

	/**
	 * Assertion on an object of the object model without assertions of its own
	 */
	public static class ContentObjectAssert extends NodeObjectAssert<ContentObjectAssert, NodeObject> {

		/**
		 * Create an instance
		 * @param actual object
		 */
		public ContentObjectAssert(NodeObject actual) {
			super(actual, ContentObjectAssert.class);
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
		 * Assert the language code
		 * @param code expected language code (null for none)
		 * @return this assertion
		 */
		public PageAssert hasLanguage(String code) {
			isNotNull();
			ContentLanguage language = unchecked(() -> actual.getLanguage());
			String actualCode = language != null ? language.getCode() : null;
			if (!Objects.equals(actualCode, code)) {
				failWithMessage("Expected %s to have language <%s> but had <%s>", actual, code, actualCode);
			}
			return this;
		}

		/**
		 * Assert the language variant of the page in the language
		 * @param code language code
		 * @param variant expected variant
		 * @return this assertion
		 */
		public PageAssert hasLanguageVariant(String code, Page variant) {
			isNotNull();
			Page found = null;
			for (Page page : unchecked(() -> actual.getLanguageVariants(false))) {
				ContentLanguage language = unchecked(() -> page.getLanguage());
				if (language != null && Objects.equals(language.getCode(), code)) {
					found = page;
				}
			}
			if (!Objects.equals(found, variant)) {
				failWithMessage("Expected %s to have the %s variant %s but was %s", actual, code, variant, found);
			}
			return this;
		}

		/**
		 * Assert that the page is a language variant of this page
		 * @param variant variant
		 * @return this assertion
		 */
		public PageAssert hasPageVariant(Page variant) {
			isNotNull();
			List<Page> variants = unchecked(() -> actual.getLanguageVariants(false));
			if (!variants.contains(variant)) {
				failWithMessage("Expected %s to have the variant %s but had %s", actual, variant, variants);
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
		 * Assert the templates linked to the folder (exactly these, in any order)
		 * @param templates templates
		 * @return this assertion
		 */
		public FolderAssert hasTemplates(Template... templates) {
			isNotNull();
			List<Template> actualTemplates = unchecked(() -> actual.getTemplates());
			Assertions.assertThat(actualTemplates).as("Templates of %s", actual).containsOnly(templates);
			return this;
		}
	}

	/**
	 * Assertion on a file or image
	 */
	public static class FileAssert extends NodeObjectAssert<FileAssert, File> {

		/**
		 * Create an instance
		 * @param actual file
		 */
		public FileAssert(File actual) {
			super(actual, FileAssert.class);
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
		 */
		public NodeAssert isChannelOf(Node master) {
			isChannel();
			Node actualMaster = unchecked(() -> actual.getMaster());
			if (!Objects.equals(actualMaster, master)) {
				failWithMessage("Expected %s to be a channel of %s but master was %s", actual, master, actualMaster);
			}
			return this;
		}

		/**
		 * Assert that the node publishes pages in UTF-8
		 * @return this assertion
		 */
		public NodeAssert isUtf8() {
			return checkFlag("isUtf8", true, "be UTF-8");
		}

		/**
		 * Assert the editor version of the node
		 * @param editorVersion expected editor version
		 * @return this assertion
		 */
		public NodeAssert hasEditorversion(int editorVersion) {
			Object version = call("getEditorversion");
			if (!Objects.equals(version, editorVersion)) {
				failWithMessage("Expected %s to have editor version <%s> but was <%s>", actual, editorVersion, version);
			}
			return this;
		}

		/**
		 * Assert the content repository of the node
		 * @param cr expected content repository (null for none)
		 * @return this assertion
		 */
		public NodeAssert hasContentRepository(ContentRepository cr) {
			Object actualCr = call("getContentRepository");
			if (!Objects.equals(actualCr, cr)) {
				failWithMessage("Expected %s to have content repository %s but was %s", actual, cr, actualCr);
			}
			return this;
		}

		/**
		 * Assert the languages of the node (in this order)
		 * @param languages languages
		 * @return this assertion
		 */
		public NodeAssert hasLanguages(ContentLanguage... languages) {
			isNotNull();
			List<ContentLanguage> actualLanguages = unchecked(() -> actual.getLanguages());
			Assertions.assertThat(actualLanguages).as("Languages of %s", actual).containsExactly(languages);
			return this;
		}

		/**
		 * Assert the constructs assigned to the node (exactly these, in any order)
		 * @param constructs constructs
		 * @return this assertion
		 */
		public NodeAssert hasConstructs(Construct... constructs) {
			isNotNull();
			List<Construct> actualConstructs = unchecked(() -> actual.getConstructs());
			Assertions.assertThat(actualConstructs).as("Constructs of %s", actual).containsOnly(constructs);
			return this;
		}

		/**
		 * Assert the object property definitions restricted to the node (exactly these, in any order)
		 * @param definitions definitions
		 * @return this assertion
		 */
		public NodeAssert hasObjectProperties(ObjectTagDefinition... definitions) {
			isNotNull();
			List<Integer> ids = unchecked(() -> DBUtils.select(
					"SELECT p.objtag_id id FROM objprop p JOIN objprop_node n ON n.objprop_id = p.id WHERE n.node_id = ?",
					st -> st.setInt(1, actual.getId()), DBUtils.IDLIST));
			Assertions.assertThat(ids).as("Object properties of %s", actual)
					.containsOnlyElementsOf(Arrays.stream(definitions).map(NodeObject::getId).collect(Collectors.toList()));
			return this;
		}

		/**
		 * Assert the devtool packages assigned to the node (exactly these, in any order)
		 * @param packages package names
		 * @return this assertion
		 */
		public NodeAssert hasPackages(String... packages) {
			Object actualPackages = call("getPackages");
			Assertions.assertThat(new ArrayList<Object>((Collection<?>) actualPackages)).as("Packages of %s", actual).containsOnly((Object[]) packages);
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

	/**
	 * Assertion on a part
	 */
	public static class PartAssert extends NodeObjectAssert<PartAssert, Part> {

		/**
		 * Create an instance
		 * @param actual part
		 */
		public PartAssert(Part actual) {
			super(actual, PartAssert.class);
		}

		/**
		 * Assert whether the part is hidden in the tag editor
		 * @param hide expected flag
		 * @return this assertion
		 */
		public PartAssert isHideInEditor(boolean hide) {
			isNotNull();
			if (actual.isHideInEditor() != hide) {
				failWithMessage("Expected %s to have hideInEditor <%s>", actual, hide);
			}
			return this;
		}

		/**
		 * Assert the URL of the external editor
		 * @param url expected URL
		 * @return this assertion
		 */
		public PartAssert hasExternalEditorUrl(String url) {
			isNotNull();
			if (!Objects.equals(actual.getExternalEditorUrl(), url)) {
				failWithMessage("Expected %s to have external editor URL <%s> but was <%s>", actual, url, actual.getExternalEditorUrl());
			}
			return this;
		}
	}

	/**
	 * Assertion on a value
	 */
	public static class ValueAssert extends NodeObjectAssert<ValueAssert, Value> {

		/**
		 * Create an instance
		 * @param actual value
		 */
		public ValueAssert(Value actual) {
			super(actual, ValueAssert.class);
		}

		/**
		 * Assert the text of the value
		 * @param text expected text
		 * @return this assertion
		 */
		public ValueAssert hasText(String text) {
			isNotNull();
			if (!Objects.equals(actual.getValueText(), text)) {
				failWithMessage("Expected %s to have text <%s> but was <%s>", actual, text, actual.getValueText());
			}
			return this;
		}
	}
}
