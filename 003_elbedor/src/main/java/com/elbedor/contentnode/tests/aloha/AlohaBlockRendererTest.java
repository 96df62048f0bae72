/*
 * Runs every HTML input found under blockinputs through AlohaRenderer.block and compares the
 * output with an expected file of the same name, once per input file through the parameterized
 * runner. setUp builds a minimal object graph: a stub page, its stub content and two stub tags
 * registered in that content. It also pushes the page onto the current transaction's render type
 * and sets edit mode 8. The tests differ only in which tag is processed, whether the output is
 * processed a second time, the edit mode and the COPY_TAGS feature, and each test that changes
 * shared settings restores them in a finally block. The nested stub classes override most lookups
 * to return null, false or 0, so only the links set up in setUp carry real data.
 */
package com.elbedor.contentnode.tests.aloha;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.aloha.AlohaRenderer;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.PageVersion;
import com.elbedor.contentnode.object.PublishWorkflow;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.TagContainer;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.ValueList;
import com.elbedor.contentnode.tests.edit.AbstractSandboxEditTest;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.lib.base.object.NodeObjectInfo;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.testutils.GenericTestUtils;
import com.elbedor.testutils.junit.LabelledParameterized;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test processing of Aloha blocks in the renderer
 */
@RunWith(LabelledParameterized.class)
public class AlohaBlockRendererTest extends AbstractSandboxEditTest {
	/**
	 * filename to be processed
	 */
	private String filename;

	/**
	 * Page pushed onto the render type in setUp; its content is the container of both tags.
	 */
	private Page page;

	/**
	 * Tag created with the default id 123; every test processes the input with this tag first.
	 */
	private ContentTag outerTag;

	/**
	 * Tag created with id 4711; only nestedBlock uses it, on markup already processed with
	 * outerTag.
	 */
	private ContentTag innerTag;

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();

		// The render type belongs to the current transaction, so the edit mode set here stays in
		// place until a test changes it, and the read-only tests change and restore this same
		// object.
		Transaction t = TransactionManager.getCurrentTransaction();
		// Page and content are linked in both directions: setContent lets the page return the
		// content, and setPage lets DummyContent.getPages and getNode reach the page.
		page = new DummyPage(new Integer(555), null);
		DummyContent content = new DummyContent(new Integer(666), null);
		page.setContent(content);
		content.setPage(page);
		// The tags are created only after the content exists because each DummyTag constructor
		// registers itself in that content. The ids 123 and 4711 differ, so the two tags get
		// different names and neither replaces the other in the content's tag map.
		outerTag = new DummyTag(content);
		innerTag = new DummyTag(4711, content);
		RenderType renderType = t.getRenderType();
		// The page is pushed onto the render type before the edit mode is set; both calls act on
		// the same render type object.
		renderType.push(page);
		// aloha edit mode
		renderType.setEditMode(8);
	}

	/**
	 * Get the filenames to be processed
	 * @return collection of filenames
	 * @throws Exception
	 */
	@Parameterized.Parameters
	public static Collection<String[]> getFilenames() throws Exception {
		// Each returned array is one parameter set, and its single element is passed to the
		// constructor as the filename. Only files with the html extension in blockinputs are
		// collected.
		return GenericTestUtils.getFilenamesForParameterizedTest(AlohaBlockRendererTest.class, "blockinputs", new String[] {"html"});
	}

	/**
	 * Create instance for the given filename
	 * @param filename filename
	 */
	public AlohaBlockRendererTest(String filename) {
		// Holds one input filename per test instance; every test looks up its input and expected
		// files by this name.
		this.filename = filename;
	}

	@Test
	public void block() throws Exception {
		// Resources are resolved relative to this class's package. The input comes from
		// blockinputs and the expected output from blockresults, using the same filename. If a
		// resource is missing, the stream is null and reading it fails here instead of at the
		// assertion.
		InputStream inputStream = this.getClass().getResourceAsStream("blockinputs/"+filename);
		InputStream resultStream = this.getClass().getResourceAsStream("blockresults/"+filename);
		String template = IOUtils.toString(inputStream);
		String result = IOUtils.toString(resultStream);
		// Both streams are fully read before they are closed; closeQuietly ignores any error on
		// close.
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(resultStream);

		AlohaRenderer renderer = new AlohaRenderer();
		// A fresh RenderResult is used, so nothing recorded by another call can affect this
		// result.
		Assert.assertEquals("Check if processing { " + filename + " } returns expected output",
				result, renderer.block(template, outerTag, new RenderResult()));
	}

	@Test
	public void nestedBlock() throws Exception {
		InputStream inputStream = this.getClass().getResourceAsStream("blockinputs/" + filename);
		// The expected output for two passes is kept separately under nestedblockresults.
		InputStream resultStream = this.getClass().getResourceAsStream("nestedblockresults/" + filename);
		String template = IOUtils.toString(inputStream);
		String result = IOUtils.toString(resultStream);
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(resultStream);

		AlohaRenderer renderer = new AlohaRenderer();
		RenderResult r = new RenderResult();
		// The first pass uses outerTag. Its output is then processed again with innerTag, sharing
		// the same RenderResult r, so anything the first call stored in r is visible to the
		// second.
		String out = renderer.block(template, outerTag, r);
		Assert.assertEquals("Check if nested processing of { " + filename + " } returns expected output",
				result, renderer.block(out, innerTag, r));
	}

	@Test
	public void readOnlyBlock() throws Exception {
		InputStream inputStream = this.getClass().getResourceAsStream("blockinputs/"+filename);
		// The expected text is read from blockinputs, the same file as the input. This test
		// therefore asserts that in edit mode 9 block returns the template unchanged.
		InputStream resultStream = this.getClass().getResourceAsStream("blockinputs/"+filename);
		String template = IOUtils.toString(inputStream);
		String result = IOUtils.toString(resultStream);
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(resultStream);

		AlohaRenderer renderer = new AlohaRenderer();

		Transaction t = TransactionManager.getCurrentTransaction();
		RenderType renderType = t.getRenderType();
		// The current mode is saved so that finally can restore it. Without this, later tests
		// sharing the transaction's render type would run in mode 9.
		int editMode = renderType.getEditMode();
		try {
			// read-only aloha edit mode
			renderType.setEditMode(9);
			Assert.assertEquals("Check if processing { " + filename + " } returns expected output",
					result, renderer.block(template, outerTag, new RenderResult()));
		} finally {
			renderType.setEditMode(editMode);
		}
	}

	@Test
	public void readOnlyBlockCopyTags() throws Exception {
		InputStream inputStream = this.getClass().getResourceAsStream("blockinputs/"+filename);
		// With COPY_TAGS on, the expected output under roblockresults differs from the unchanged
		// input that readOnlyBlock expects for the same mode.
		InputStream resultStream = this.getClass().getResourceAsStream("roblockresults/"+filename);
		String template = IOUtils.toString(inputStream);
		String result = IOUtils.toString(resultStream);
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(resultStream);

		AlohaRenderer renderer = new AlohaRenderer();

		Transaction t = TransactionManager.getCurrentTransaction();
		RenderType renderType = t.getRenderType();
		NodePreferences prefs = t.getNodeConfig().getDefaultPreferences();
		int editMode = renderType.getEditMode();
		// The feature value is captured from the default preferences before it is changed, so
		// finally can put back whatever was configured instead of assuming false.
		boolean featureValue = prefs.isFeature(Feature.COPY_TAGS);

		try {
			// read-only aloha edit mode
			renderType.setEditMode(9);
			// The feature is set by its lowercase string name, while it was read above through the
			// enum constant.
			prefs.setFeature(Feature.COPY_TAGS.toString().toLowerCase(), true);
			Assert.assertEquals("Check if processing { " + filename + " } returns expected output",
					result, renderer.block(template, outerTag, new RenderResult()));
		} finally {
			renderType.setEditMode(editMode);
			// Restores both settings in the same order they were changed, even when the assertion
			// fails.
			prefs.setFeature(Feature.COPY_TAGS.toString().toLowerCase(), featureValue);
		}
	}

	/**
	 * Dummy tag for the test
	 */
	public static class DummyTag extends ContentTag {

		private static final long serialVersionUID = 8467167701342216957L;
		/**
		 * The content passed to the constructor; both getContainer and getContent return it.
		 */
		private Content c;
		
		protected DummyTag(DummyContent c) {
			// Default id 123, used for outerTag.
			this(123, c);
		}

		protected DummyTag(int id, DummyContent c) {
			// No NodeObjectInfo is supplied; the id is the one given by the caller.
			super(id, null);
			this.c = c;
			// Registration happens in the constructor, keyed by getName(), so a tag whose name
			// matches an existing one replaces it in the content's map.
			c.addTag(this);
		}

		/**
		 * Fixed to true, so every DummyTag reports itself as editable regardless of any construct.
		 */
		public boolean isEditable() throws NodeException {
			return true;
		}

		/**
		 * Fixed to true, so every instance reports itself as an Aloha block.
		 */
		public boolean isAlohaBlock() throws NodeException {
			return true;
		}

		public TagContainer getContainer() throws NodeException {
			return c;
		}

		@Override
		public String getName() {
			// Built from getId(), so tags with different ids have different names and different
			// keys in DummyContent's map.
			return "dummy" + getId();
		}

		public boolean isEnabled() {
			// Fixed to false for every instance; setEnabled below does not change it.
			return false;
		}

		public boolean isUnclicked() {
			return false;
		}

		protected void performDelete() throws NodeException {
		}

		@Override
		public Construct getConstruct() throws NodeException {
			// No construct and no values are provided, so any rendering of these tags cannot draw
			// on construct parts.
			return null;
		}

		public String getTypeKeyword() {
			return null;
		}

		@Override
		public ValueList getValues() throws NodeException {
			return null;
		}

		public String getStackHashKey() {
			return null;
		}

		public Object setConstructId(Object constructId) throws ReadOnlyException, NodeException {
			return null;
		}

		@Override
		public boolean setEnabled(boolean enabled) throws ReadOnlyException {
			return false;
		}

		@Override
		public String setName(String name) throws ReadOnlyException {
			return null;
		}

		public NodeObject copy() throws NodeException {
			// Copying is not supported and yields null.
			return null;
		}

		protected Content getContent() throws NodeException {
			return c;
		}
		
	}

	/**
	 * dummy content
	 */
	public static class DummyContent extends Content {
		/**
		 * Tags of this content
		 */
		private Map<String, ContentTag> tags = new HashMap<String, ContentTag>();
		/**
		 * Page this content belongs to
		 */
		private Page p;

		protected DummyContent(Object id, NodeObjectInfo info) {
			super(id, info);
		}

		/**
		 * Add a new tag to this content
		 * @param tag new tag
		 */
		public void addTag(ContentTag tag) {
			// HashMap.put replaces any earlier tag that has the same name.
			tags.put(tag.getName(), tag);
		}

		/**
		 * Set the page (for the test)
		 * @param p page
		 */
		public void setPage(Page p) {
			// Needed before getPages or getNode is called; setUp calls it right after creating the
			// content.
			this.p = p;
		}

		public NodeObject copy() throws NodeException {
			return null;
		}

		@Override
		public Map<String, ContentTag> getContentTags() throws NodeException {
			// Returns the map itself, not a copy, so tags added later are visible through it and
			// callers can change it.
			return tags;
		}

		public List<Page> getPages() throws NodeException {
			// Always a one-element list; if setPage was never called, that element is null.
			return Collections.singletonList(p);
		}

		public boolean isLocked() throws NodeException {
			return false;
		}

		public ContentNodeDate getLockedSince() throws NodeException {
			return null;
		}

		public SystemUser getLockedBy() throws NodeException {
			return null;
		}

		protected void performDelete() throws NodeException {
		}

		public Node getNode() throws NodeException {
			// Goes from the page to a new DummyFolder, whose getNode returns null, so this yields
			// null once the page is set. If the page is not set, it throws NullPointerException.
			return p.getFolder().getNode();
		}
	}

	/**
	 * Dummy page for test
	 */
	public static class DummyPage extends Page {
		/**
		 * Content for the page
		 */
		private Content c;

		protected DummyPage(Object id, NodeObjectInfo info) {
			super(id, info);
		}

		@Override
		public void setContent(Content c) {
			// Stores the content returned by getContent; no link back from content to page is made
			// here.
			this.c = c;
		}

		@Override
		public NodeObject copy() throws NodeException {
			return null;
		}

		protected boolean canDeleteContent() throws NodeException {
			return false;
		}

		protected void performDelete() throws NodeException {
		}

		@Override
		public Template getTemplate() throws NodeException {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String setName(String name) throws ReadOnlyException {
			return null;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String setDescription(String description) throws ReadOnlyException {
			return null;
		}

		@Override
		public String getFilename() {
			return null;
		}

		@Override
		public String setFilename(String filename) throws ReadOnlyException {
			return null;
		}

		@Override
		public int getPriority() {
			// Priority, status and the time fields all report 0, and the date getters report null.
			return 0;
		}

		@Override
		public int setPriority(int priority) throws ReadOnlyException {
			return 0;
		}

		@Override
		public int getStatus() throws NodeException {
			return 0;
		}

		public boolean isPublishDelayed() throws NodeException {
			return false;
		}

		@Override
		public Folder getFolder() throws NodeException {
			// Creates a new DummyFolder with id 1 on every call, so two calls never return the
			// same object.
			return new DummyFolder(1, null);
		}

		public Object getFolderId() throws NodeException {
			return null;
		}

		@Override
		public Content getContent() throws NodeException {
			// Returns whatever setContent stored last, or null before the first call.
			return c;
		}

		public SystemUser getCreator() throws NodeException {
			return null;
		}

		@Override
		public SystemUser getEditor() throws NodeException {
			return null;
		}

		public SystemUser getPublisher() throws NodeException {
			return null;
		}

		public List<Page> getLanguageVariants(boolean considerNodeLanguages) throws NodeException {
			return null;
		}

		public Page getLanguageVariant(String languageCode) throws NodeException {
			return null;
		}

		public ContentLanguage getLanguage() throws NodeException {
			return null;
		}

		@Override
		public ContentLanguage setLanguage(ContentLanguage language) throws ReadOnlyException {
			return null;
		}

		@Override
		public Object getLanguageId() {
			return null;
		}

		@Override
		public Object setLanguageId(Object languageId) throws ReadOnlyException {
			return null;
		}

		public ContentNodeDate getCDate() {
			return null;
		}

		@Override
		public ContentNodeDate getEDate() {
			return null;
		}

		public ContentNodeDate getPDate() {
			return null;
		}

		public ContentNodeDate getExpireDate() {
			return null;
		}

		public String getLanguageVariantsPHPSerialized() {
			return null;
		}

		protected List<Integer> getModifiedContenttags(int firsttimestamp, int lasttimestamp) throws NodeException {
			return null;
		}

		/**
		 * Reports 0 as the last published version; loadPageVersions and the version methods below
		 * do nothing.
		 */
		public int getLastPublishedVersion() throws NodeException {
			return 0;
		}

		public boolean dirtPage() throws NodeException {
			return false;
		}

		protected void updateStatus(int status, SystemUser updateUser, int timestamp, String comment) throws NodeException {
		}

		public ContentNodeDate getTimeEnd() {
			return null;
		}

		public int getTimeFri() {
			return 0;
		}

		public int getTimeMon() {
			return 0;
		}

		public int getTimeSat() {
			return 0;
		}

		public ContentNodeDate getTimeStart() {
			return null;
		}

		public int getTimeSun() {
			return 0;
		}

		public int getTimeThu() {
			return 0;
		}

		public int getTimeTue() {
			return 0;
		}

		public int getTimeWed() {
			return 0;
		}

		public ContentNodeDate getTimePub() {
			return null;
		}

		public void clearTimePub() throws NodeException {
		}

		@Override
		public Object getContentsetId() {
			return null;
		}

		protected PageVersion[] loadPageVersions() throws NodeException {
			return null;
		}

		public void restoreVersion(PageVersion pv, boolean keepVersion) throws NodeException {
		}

		public void purgeOlderVersions(PageVersion pv) throws NodeException {
		}

		public Map<Object, Object> getChannelSet() throws NodeException {
			// Channel-related lookups return null, and isInherited and isMaster both report false.
			return null;
		}

		public Map<Object, Object> getHidingPageIds() throws NodeException {
			return null;
		}

		public Map<Object, Object> getHiddenPageIds() throws NodeException {
			return null;
		}

		@Override
		public Object getChannelSetId(boolean create) throws NodeException {
			return null;
		}

		public Node getChannel() throws NodeException {
			return null;
		}

		@Override
		public boolean isInherited() throws NodeException {
			return false;
		}

		@Override
		public boolean isMaster() throws NodeException {
			return false;
		}

		public PublishWorkflow getWorkflow() throws NodeException {
			return null;
		}

		public void publish(int since) throws ReadOnlyException, NodeException {
		}

		@Override
		public Page createVariant(Folder targetFolder) throws NodeException {
			return null;
		}

		public Page getSynchronizedWith() throws NodeException {
			return null;
		}

		public boolean isInSync() throws NodeException {
			return false;
		}

		public void synchronizeWithPage(Page master) throws NodeException {
		}

		public void synchronizeWithPageVersion(Page version, int timestamp) throws NodeException {
		}

		@Override
		public boolean equals(Object o) {
			// Identity comparison, so a DummyPage equals only itself. hashCode is left as
			// inherited.
			return this == o;
		}

	}

	/**
	 * Dummy folder
	 */
	public static class DummyFolder extends Folder {
		protected DummyFolder(Object id, NodeObjectInfo info) {
			// As with the page and content, the NodeObjectInfo may be null; getFolder passes null.
			super(id, info);
		}

		@Override
		public Map<String, ObjectTag> getObjectTags() throws NodeException {
			return null;
		}

		public void modifyChannelId(Object channelId) throws ReadOnlyException, NodeException {
		}

		@Override
		public NodeObject copy() throws NodeException {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String setName(String name) throws ReadOnlyException {
			return null;
		}

		public String getDescription() {
			return null;
		}

		@Override
		public String setDescription(String description) throws ReadOnlyException {
			return null;
		}

		@Override
		public Folder getMother() throws NodeException {
			return null;
		}

		public Folder getChannelMaster() throws NodeException {
			return null;
		}

		@Override
		public Object setMotherId(Object id) throws NodeException, ReadOnlyException {
			return null;
		}

		@Override
		public Node getNode() throws NodeException {
			// Returns null, which DummyContent.getNode then returns to its caller.
			return null;
		}

		@Override
		public String getPublishDir() {
			return null;
		}

		@Override
		public String setPublishDir(String pubDir) throws ReadOnlyException {
			return null;
		}

		@Override
		public List<Folder> getChildFolders() throws NodeException {
			return null;
		}

		public int getChildFoldersCount() throws NodeException {
			return 0;
		}

		/**
		 * Template, page and file searches return null rather than empty lists, and the counts
		 * return 0.
		 */
		public List<Template> getTemplates(TemplateSearch search) throws NodeException {
			return null;
		}

		public int getTemplatesCount() throws NodeException {
			return 0;
		}

		public List<Page> getPages(PageSearch search) throws NodeException {
			return null;
		}

		public int getPagesCount() throws NodeException {
			return 0;
		}

		public List<File> getFiles(FileSearch search) throws NodeException {
			return null;
		}

		public int getFilesCount() throws NodeException {
			return 0;
		}

		public List<ImageFile> getImages(FileSearch search) throws NodeException {
			return null;
		}

		public int getImagesCount() throws NodeException {
			return 0;
		}

		public List<File> getFilesAndImages(FileSearch search) throws NodeException {
			return null;
		}

		public ContentNodeDate getCDate() {
			return null;
		}

		public ContentNodeDate getEDate() {
			return null;
		}

		public SystemUser getCreator() throws NodeException {
			return null;
		}

		public SystemUser getEditor() throws NodeException {
			return null;
		}

		protected void performUnlinkTemplate(Object templateId) throws NodeException {
		}

		protected void performDelete() throws NodeException {
		}

		/**
		 * Reports false for any feature name asked of the folder.
		 */
		protected boolean getFeature(String name) throws NodeException {
			return false;
		}

		protected Collection<Template> getTemplatesToDelete(Collection<Template> templates) throws NodeException {
			return null;
		}

		protected Collection<Template> getTemplatesToDelete(Collection<Template> templates, boolean addFolderToDeleteList) throws NodeException {
			return null;
		}

		/**
		 * No start page is set for the folder.
		 */
		public Page getStartpage() {
			return null;
		}

		public Map<Object, Object> getChannelSet() throws NodeException {
			return null;
		}

		@Override
		public Object getChannelSetId(boolean create) throws NodeException {
			return null;
		}

		public Node getChannel() throws NodeException {
			return null;
		}

		@Override
		public boolean hasChannel() throws NodeException {
			return false;
		}

		@Override
		public void setChannelInfo(Object channelId, Object channelSetId) throws ReadOnlyException, NodeException {
		}

		@Override
		public boolean isInherited() throws NodeException {
			return false;
		}

		@Override
		public boolean isMaster() throws NodeException {
			return false;
		}

		@Override
		public boolean isChannelRoot() throws NodeException {
			// Like the other channel checks here, this reports false, so the folder never presents
			// itself as a channel root.
			return false;
		}
	}
}
