/*
 * Runs one JUnit test that renders a single page with the context's page renderer and passes the
 * output to the context's comparator. run reports start and end to the TestResult and runs the
 * work inside a Protectable, so assertion failures and errors are recorded against this test
 * instead of being thrown. In performance mode the page is rendered nRenderRuns times and each
 * result is checked. Only the rendering calls are timed, and the average is appended to a results
 * file.
 */
package com.elbedor.contentnode.tests.rendering;

import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.log.NodeLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import junit.framework.Protectable;
import junit.framework.Test;
import junit.framework.TestResult;

public class AbstractContentNodeRenderPageTest implements Test {
	private Page page;
	private ContentNodeTestContext testContext;
	private NodeLogger logger = NodeLogger.getNodeLogger(AbstractContentNodeRenderPageTest.class);

	private static final String PERFORMANCERESULTFN = "PerformanceResults.txt";

	private int editmode;

	private boolean performanceTest;

	/**
	 * Stays 1 when the three-argument constructor is used, which also turns off performance mode.
	 */
	private int nRenderRuns = 1;

	public AbstractContentNodeRenderPageTest(Page page,
			ContentNodeTestContext testContext, int editmode, boolean performanceTest, int nRenderRuns) {
		this.page = page;
		this.testContext = testContext;
		this.editmode = editmode;
		this.performanceTest = performanceTest;
		this.nRenderRuns = nRenderRuns;
	}

	public AbstractContentNodeRenderPageTest(Page page,
			ContentNodeTestContext testContext, int editmode) {
		this.page = page;
		this.testContext = testContext;
		this.editmode = editmode;
		this.performanceTest = false;
	}

	public int countTestCases() {
		return 1;
	}

	public void run(TestResult result) {
		result.startTest(this);
		Protectable p = new Protectable() {
			
			public void protect() throws Throwable {
				long timeElapsed = 0l;
				if (performanceTest){
					for(int n=0;n<nRenderRuns;n++){
						long start = System.currentTimeMillis();
						String renderedPage = testContext.getPageRenderer().renderPage(page, editmode, 0);
						long stop = System.currentTimeMillis();
        
					testContext.getTestComparator().assertCorrectRendered(
							page, renderedPage);
				
					timeElapsed += stop-start;
					}
					// Integer division truncates, so runs of 10, 11 and 12 ms give 11 ms. It needs
					// nRenderRuns above zero.
					long averageRenderTime = timeElapsed/nRenderRuns;
					logger.info("avg. Time: "+averageRenderTime);
					savePerformanceResults(page.getFilename(),page.getFolder().toString(),averageRenderTime,nRenderRuns);

				}else{
					String renderedPage = testContext.getPageRenderer().renderPage(page, editmode, 0);
					testContext.getTestComparator().assertCorrectRendered(
							page, renderedPage);
				}
			}
		};
		result.runProtected(this, p);
        
		result.endTest(this);
	}
	
	private void savePerformanceResults(String file, String folder, long averageTime, int nTestRuns){
		// The folder property is joined directly to the file name, so it must end with a
		// separator. It also needs the suite to have loaded performanceSettings first.
		String fn = SimpleContentNodePerformanceTestSuite.performanceSettings.getProperty("result_output_folder") + PERFORMANCERESULTFN;
	
		Writer fw = null;
		try {
			// Opened in append mode, so each test adds a line and earlier results are kept.
			fw = new FileWriter(fn,true);
			fw.write("AverageTimeElapsed: " + averageTime + "\t\t" +file+" - "+folder+" - nTestRuns: "+nRenderRuns+"\n");
			fw.flush();
		} catch (IOException e) {
			logger.error("File '"+fn+"' could not be found");
		} finally{
			if(fw!=null)
				try {
					fw.close();
				} catch (IOException e) {
				}
		}
	}
	
	public String getName() {
		return toString();
	}

	@Override
	public String toString() {
		// A page named "News (old)" with file "news.html" shows as "Page: News [old] - news.html".
		return "Page: " + page.getName().replace('(', '[').replace(')', ']')
				+ " - " + page.getFilename();
	}
}
