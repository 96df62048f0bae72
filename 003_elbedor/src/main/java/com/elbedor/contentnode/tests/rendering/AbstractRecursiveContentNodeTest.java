package com.elbedor.contentnode.tests.rendering;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;

import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Performs a renderTest on all pages below or beneath a given folder and its
 * subfolders
 */
public class AbstractRecursiveContentNodeTest extends TestSuite implements Test {
	
	private static final String NOTEST_PREFIX = "[NOTEST]";
	
	private final static String BRANCH_PROPERTY = "branch";

	private Folder folder;

	private boolean performanceTests;

	private int nRenderRuns;

	private ContentNodeTestContext testContext;

	private NodeLogger logger = NodeLogger.getNodeLogger(AbstractRecursiveContentNodeTest.class);

	/**
	 * default
	 * 
	 * @param folder
	 * @param testContext
	 */
	public AbstractRecursiveContentNodeTest(Folder folder,
			ContentNodeTestContext testContext) {
		super("CN Folder: " + folder.getName());
		this.folder = folder;
		this.testContext = testContext;
		this.performanceTests = false;
		fetchTests();
	}
	
	/**
	 * Creates the tests, optionally as performance tests rendering each page several times
	 * @param folder
	 * @param testContext
	 * @param performanceTests
	 * @param nRenderRuns
	 */
	public AbstractRecursiveContentNodeTest(Folder folder,
			ContentNodeTestContext testContext, boolean performanceTests, int nRenderRuns) {
		super("CN Folder: " + folder.getName());
		this.folder = folder;
		this.testContext = testContext;
		this.performanceTests = performanceTests;
		this.nRenderRuns = nRenderRuns;
		fetchTests();
	}

	@SuppressWarnings("unchecked")
	private void fetchTests() {
		try {
			// first: add a AbstractRecursiveContentNodeTest for each subfolder
			List list = folder.getChildFolders();
			Iterator i = list.iterator();

			while (i.hasNext()) {
				AbstractRecursiveContentNodeTest nodeTest = new AbstractRecursiveContentNodeTest(
						(Folder) i.next(), testContext, performanceTests, nRenderRuns);

				addTest(nodeTest);
			}

			//second: add a AbstractContentNodeRenderPageTest for each page
			List pageList = folder.getPages();

			for (Iterator pageIterator = pageList.iterator(); 
				 pageIterator.hasNext();) {
				Page page = (Page) pageIterator.next();
				
				// check if this page is excluded by the test context
				if (!testContext.doTestPage(page)) {
					logger.debug("Page " + page.getId() +  " is excluded from testing");
					continue;
				}

				// status 3: offline
				if ((page.getStatus() != 3)
						&& !page.getName().startsWith(NOTEST_PREFIX)) {
					// check if this page should be excluded for a branch
					ObjectTag branchExclude = page.getObjectTag("cnbranchexclude");
					String branch = System.getProperty(BRANCH_PROPERTY);
					if (branchExclude != null && !StringUtils.isEmpty(branch)) {
						TransactionManager.getCurrentTransaction().getRenderType().setHandleDependencies(false);
						try {
							String exc = ObjectTransformer.getString(
									branchExclude.render(new RenderResult()),
									"");
							String branchexcludes[] = exc.split(",");
							boolean excludeBranch = false;
	
							for (int k = 0; k < branchexcludes.length
									&& !excludeBranch; k++) {
								logger.debug("Branchexclude: "
										+ branchexcludes[k]
										+ " is set for this page.");
								if (branch.equals(branchexcludes[k])) {
									excludeBranch = true;
								}
							}
	
							// if this page is excluded for YOUR branch, do not check at
							// all!
							if (excludeBranch) {
								logger.debug("Not comparing page {"
										+ page.getName()
										+ "}, because it is excluded for branch {"
										+ branch + "}");
								continue;
							}
						} finally {
							TransactionManager.getCurrentTransaction().getRenderType().setHandleDependencies(true);
						}
					}
					// if there is a cneditmode, we need to use the provided editmode
					int editmode = 2;
					ObjectTag cneditmode = page.getObjectTag("cneditmode");
					if (cneditmode != null) {
						TransactionManager.getCurrentTransaction().getRenderType().setHandleDependencies(false);
						try {
							String em = ObjectTransformer.getString(cneditmode.render(new RenderResult()), "");
							editmode = ObjectTransformer.getInt(em, editmode);
						} finally {
							TransactionManager.getCurrentTransaction().getRenderType().setHandleDependencies(true);
						}
					}

					AbstractContentNodeRenderPageTest renderPageTest = new AbstractContentNodeRenderPageTest(
							page, testContext, editmode, performanceTests, nRenderRuns);

					addTest(renderPageTest);
				} else {
					logger.debug("Not comparing page because it's offline (or no test page) : {"+page.getId() +"} - {" + page.getName()+"}");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
