/*
 * Renders a Page to a string for tests by driving a ContentNodeProcessor bound to the test
 * context's configuration key. The constructor registers the renderer, gives the processor a
 * session, and configures the static Velocity engine to load templates from strings. renderPage
 * points the processor at the page and opens a publish transaction. It then takes the link way
 * from the preferences, or from the page's linkwaymode object tag, and renders. The transaction is
 * committed after rendering, and also when reading the tag fails.
 */
package com.elbedor.contentnode.tests.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.parser.ContentRenderer;
import com.elbedor.contentnode.servlet.ContentNodeProcessor;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.rendering.IPageRenderer;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;

import org.apache.velocity.app.Velocity;

/**
 * Provides a very simple renderer for Pages.
 */
public class SimplePageRenderer implements IPageRenderer {

	/**
	 * This test context.
	 */
	private ContentNodeTestContext testContext;

	/**
	 * Reference to content node processor.
	 */
	private ContentNodeProcessor processor;

	/**
	 * Constructor.
	 * @param testContext Parent test context for this renderer.
	 * @throws NodeException If any error happens during initialization.
	 */
	public SimplePageRenderer(ContentNodeTestContext testContext) throws NodeException {
		this.testContext = testContext;

		// testContext must be assigned first, because init reads the configuration key from it.
		init();
	}

	/**
	 * Initialize this renderer.
	 * @throws NodeException If any error occurs during initialization.
	 */
	@SuppressWarnings("deprecation")
	private void init() throws NodeException {
		String config = testContext.getConfigKey();

		ContentRenderer.registerRenderer(config);
		processor = new ContentNodeProcessor(config);
		// fill session info
		int userId = 0;
		NodePreferences userPrefs = null;

		// userId is fixed at 0, so this condition is never true and the session always gets the
		// configuration's default preferences.
		if (userId > 0) {
			userPrefs = NodeConfigManager.getConfiguration(config).getUserPreferences(userId);
		} else {
			userPrefs = NodeConfigManager.getConfiguration(config).getDefaultPreferences();
		}

		processor.setSessionInfo(userId, userPrefs);

		// init velocity
		Velocity.setProperty("resource.loader", "string");
		// These properties go to Velocity's process-wide singleton and only take effect because
		// they are set before Velocity.init().
		Velocity.setProperty("string.loader.description", "String Resource Loader");
		Velocity.setProperty("string.resource.loader.class", "org.apache.velocity.runtime.resource.loader.StringResourceLoader");
		Velocity.setProperty("velocimacro.permissions.allow.inline.local.scope", "true");
		Velocity.setProperty("velocimacro.permissions.allow.inline.to.replace.global", "true");
		try {
			Velocity.init();
		} catch (Exception e) {
			throw new RuntimeException("Error initializing velocity.", e);
		}
	}

	/**
	 * @see com.elbedor.contentnode.tests.rendering.IPageRenderer#renderPage(com.elbedor.contentnode.object.Page,
	 *      int, int)
	 */
	@Override
	public String renderPage(Page page, int editmode, int linkway) {
		try {
			ContentNodeFactory factory = ContentNodeFactory.getInstance(testContext.getConfigKey());

			// The content id is the fixed prefix 10007, a dot and the page id, so page 42 gives
			// 10007.42.
			processor.setContentId("10007." + page.getId().toString());

			try {
				// The publish transaction opened here is closed by commitPublishTransaction,
				// either in the tag error path or in the finally block after rendering.
				DependencyManager.startPublishTransaction(factory);
			} catch (NodeException e) {
				throw new RuntimeException(e);
			}
		} catch (IllegalArgumentException e1) {
			throw new RuntimeException(e1);
		}

		// get renderLinkWayModeValue and handleDependency
		RenderType renderType = processor.getRenderType();

		renderType.setHandleDependencies(true);

		// The link way from the contentnode.linkway preference is the default, used when the page
		// has no linkwaymode tag.
		int linkwaymodeValue = RenderType.parseLinkWay(renderType.getPreferences().getProperty("contentnode.linkway"));

		try {
			ObjectTag linkwaymode = page.getObjectTag("linkwaymode");

			if (linkwaymode != null) {
				// Dependency handling is switched off on the current transaction's render type
				// before the tag is rendered. The tag's rendered text then replaces the
				// preference-based link way.
				TransactionManager.getCurrentTransaction().getRenderType().setHandleDependencies(false);

				String mode = ObjectTransformer.getString(linkwaymode.render(new RenderResult()), "");

				linkwaymodeValue = RenderType.parseLinkWay(mode);
			}
		} catch (NodeException e) {
			// The transaction is committed before rethrowing so that it is not left open.
			DependencyManager.commitPublishTransaction();
			throw new RuntimeException(e);
		}

		// The file link way comes from the separate contentnode.linkway_file preference, and the
		// last two arguments are empty strings.
		processor.setRenderType(renderType.doEvaluate(), renderType.doHandleDependencies(), editmode, linkwaymodeValue
			, RenderType.parseLinkWay(renderType.getPreferences().getProperty("contentnode.linkway_file"))
			, "", "");

		RenderResult result = new RenderResult();

		try {
			String res = processor.render(result);

			return res;
		} catch (NodeException e) {
			throw new RuntimeException(e);
		} finally {
			// This runs whether render returns or throws, so every transaction started above is
			// committed.
			DependencyManager.commitPublishTransaction();
		}
	}
}
