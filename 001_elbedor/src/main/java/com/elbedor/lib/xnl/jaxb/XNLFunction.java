package com.elbedor.lib.xnl.jaxb;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.base.DefaultNodeMessage;
import com.elbedor.contentnode.factory.MulticonnectionTransaction;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.etc.AsynchronousJob;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.xnl.jaxb.impl.JAXBfunctionTypeImpl;
import com.elbedor.lib.xnl.result.jaxb.JAXBdependencyType;
import com.elbedor.lib.xnl.result.jaxb.JAXBinfoType;
import com.elbedor.lib.xnl.result.jaxb.JAXBresultType;

import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Level;
import org.xml.sax.InputSource;

/**
 * XNLFunction is the class for xnl functions
 */
public class XNLFunction extends JAXBfunctionTypeImpl  {

	/**
	 * JAXB context for the result xml
	 */
	public static final String JAXB_CONTEXT = "com.elbedor.lib.xnl.result.jaxb";

	/**
	 * url of the xnl call
	 */
	protected String xnlURL;

	/**
	 * name of the package
	 */
	protected String packageName;
	
	/**
	 * constant for the dependencymap link type for xnl dependencies
	 */
	public static final int LINKTYPE = 10000;

	/**
	 * logger
	 */
	public static NodeLogger logger = NodeLogger.getNodeLogger(XNLFunction.class);


	/**
	 * method to set the name of the package
	 * @param packageName name of the package
	 */
	public void setPackageName(String packageName) {
		// Only the first non-null value is kept, and later calls are ignored.
		if (this.packageName == null) {
			this.packageName = packageName;
		}
	}

	/**
	 * method to set the url for the xnl call
	 * @param xnlURL url of the xnl call
	 */
	public void setXnlURL(String xnlURL) {
		// Only the first non-null URL is kept, and later calls are ignored.
		if (this.xnlURL == null) {
			this.xnlURL = xnlURL;
		}
	}

	/**
	 * method to invoke this function. This sends the code and the list of parameters
	 * for the function to the xnl backend. It then 
	 * parses the returned xml response and returns the rendered result
	 * @param template template for the code
	 * @return result string
	 * @throws NodeException if the whole operation fails
	 */
	public String invoke(String template) throws NodeException {
		// Needs a current transaction, whose render result collects errors and messages from the
		// backend.
		Transaction t = TransactionManager.getCurrentTransaction();
		RenderResult renderResult = t.getRenderResult();
		RenderType renderType = t.getRenderType();

		Map parameters = new HashMap();

		if (isSetParameters()) {
			JAXBparametersType params = getParameters();

			if (params.isSetParam()) {
				JAXBparamType[] paramArray = params.getParam();

				for (int i = 0; i < paramArray.length; i++) {
					String key = paramArray[i].getKey();
					// The value is everything between the first <key> and the last </key> in the
					// template. DOTALL lets it span lines, and the greedy group runs to the final
					// closing tag. For example, "<a>1</a><a>2</a>" gives "1</a><a>2".
					Matcher m = Pattern.compile("<" + key + ">(.*)</" + key + ">", Pattern.DOTALL | Pattern.MULTILINE).matcher(template);

					if (m.find()) {
						String paramValue = m.group(1);

						parameters.put(key, paramValue);
					} else if (paramArray[i].isSetDefault()) {
						String defaultValue = paramArray[i].getDefault();

						// check if there is a "replace" tag, which defines if there should be inserted a cdata section
						if (paramArray[i].isSetReplace()) {
							String replaceType = paramArray[i].getReplace().getType();
							String replaceValue = paramArray[i].getReplace().getValue();

							if ("cdata".equals(replaceType)) {
								if ("1".equals(replaceValue)) {
									// found: insert cdata sections
									defaultValue = defaultValue.replaceAll("< !\\[CDATA\\[", "<![CDATA[").replaceAll("\\]\\] >", "]]>");
								}
							}
						}

						parameters.put(key, defaultValue);
					}
				}
			}
		}

		// The whole template, including the parameter tags, is sent as the "code" field.
		String code = template;
	
		HttpClient client = XNLConfiguration.getHttpClient();

		if (logger.isDebugEnabled()) {
			logger.info("Call to xnl function: " + xnlURL + "?method=" + packageName + "." + getKey() + "." + getKey());
			logger.info("Parameters: {" + parameters + "}");
			logger.info("Code: {" + code + "}");
		}
		
		// use apache http client to send the parameters and the code to the xnl backend
		PostMethod postMethod = new PostMethod(xnlURL + "?method=" + packageName + "." + getKey() + "." + getKey());
		postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// One slot per parameter plus one for the code, which always goes last.
		NameValuePair[] data = new NameValuePair[parameters.size() + 1];
		int dataPointer = 0;
		Iterator iter = parameters.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			data[dataPointer++] = new NameValuePair(entry.getKey().toString(), entry.getValue().toString());
		}
		data[dataPointer++] = new NameValuePair("code", code);
		postMethod.setRequestBody(data);

		try {
			client.executeMethod(postMethod);

			String response = postMethod.getResponseBodyAsString();

			if (logger.isDebugEnabled()) {
				logger.info("Returns: {" + response + "}");
			}

			// first check if there is additional code before the <?xml, if yes
			// we cannot parse the response and return "" instead
			int xmlStart = response.indexOf("<?xml");
			// Leading output before the XML declaration makes the response unparsable, so an error
			// is recorded and an empty string is returned. With no declaration at all, an error is
			// recorded but unmarshalling is still attempted, and any failure ends in the catch
			// below.
			if (xmlStart > 0) {
				renderResult.error(XNLFunction.class, response, new NodeException("Found additional code before <?xml response"));
				return "";
			} else if (xmlStart < 0) {
				renderResult.error(XNLFunction.class, response, new NodeException("xnl function response is not xml"));
			}

			// now unmarshall the xml
			Object resultObject = JAXBHelper.unmarshall(JAXB_CONTEXT, new InputSource(new StringReader(response)));

			if (!(resultObject instanceof JAXBresultType)) {
				throw new NodeException("Error while unmarshalling result: object was expected to be an instance of " + JAXBresultType.class.getName() + " but was an instance of " + resultObject.getClass().getName() + " instead.");
			}

			JAXBresultType result = (JAXBresultType) resultObject;

			// process the infos (if any) in the result (using the appropriate loglevel)
			JAXBinfoType[] infos = result.getInfos().getInfo();

			for (int i = 0; i < infos.length; i++) {
				String levelString = infos[i].getType();
				Level level = null;

				// Any type other than "error" or "warn", including null, is logged as INFO.
				if ("error".equals(levelString)) {
					level = Level.ERROR;
				} else if ("warn".equals(levelString)) {
					level = Level.WARN;
				} else {
					level = Level.INFO;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Info: Level {" + levelString + "}, type {" + infos[i].getKey() + "}, text {" + infos[i].getText() + "}, detail {" + infos[i].getDetail() + "}");
				}
				renderResult.addMessage(new DefaultNodeMessage(level, infos[i].getKey(), infos[i].getText(), infos[i].getDetail(), null));
			}

			// if we want to handle dependencies, then process them
			if (renderType.doHandleXNLDependencies()) {
				JAXBdependencyType[] dependencies = result.getDependencies().getDependency();

				for (int i = 0; i < dependencies.length; i++) {
					addDependency(dependencies[i]);
				}
			}

			// decode the returnvalue and return it
			return URLDecoder.decode(result.getReturnvalue(), "UTF-8").replaceAll("]] >", "]]>");
		} catch (Exception e) {
			// Every failure, including a wrong result type and a failed decode, reaches the caller
			// as a NodeException.
			throw new NodeException("Error while invoking function", e);
		} finally {
			// finally release the connection
			postMethod.releaseConnection();
		}
	}

	/**
	 * method to add a dependency to the current object. This will automatically determine the dependent object from
	 * the transactions render type.
	 * @param dependency disclosed dependency object
	 */
	protected void addDependency(JAXBdependencyType dependency) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		RenderType renderType = t.getRenderType();
		Object rootObject = renderType .getRenderedRootObject();
		int depType = -1;
		int depId = -1;
		PreparedStatement st = null;
		ResultSet res = null;

		// Only pages, folders and files as rendered root get dependencies. Any other root,
		// including null, returns without writing.
		if (rootObject instanceof Page) {
			depType = t.getTType(Page.class);
			depId = ObjectTransformer.getInt(((Page) rootObject).getId(), -1);
		} else if (rootObject instanceof Folder) {
			depType = t.getTType(Folder.class);
			depId = ObjectTransformer.getInt(((Folder) rootObject).getId(), -1);
		} else if (rootObject instanceof ContentFile) {
			depType = t.getTType(ContentFile.class);
			depId = ObjectTransformer.getInt(((ContentFile) rootObject).getId(), -1);
		} else {
			return;
		}

		// A missing or non-numeric id becomes -1 and is then skipped by the check below.
		int modId = ObjectTransformer.getInt(dependency.getId(), -1);
		int modType = dependency.getType().intValue();
		int newEventType = dependency.getEvent().intValue();
		int newIgnoreEvents = dependency.getIgnore().intValue();

		// Dependencies with an id or type of zero or less are logged and dropped.
		if (modId <= 0 || modType <= 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Adding dependency dep {" + depType + "." + depId + "} -> mod {" + modType + "." + modId + "}, event: {" + newEventType + "}, ignore: {" + newIgnoreEvents + "}");
			}
			return;
		}		

		if (logger.isDebugEnabled()) {
			logger.debug("Adding dependency dep {" + depType + "." + depId + "} -> mod {" + modType + "." + modId + "}, event: {" + newEventType + "}, ignore: {" + newIgnoreEvents + "}");
		}		
		try {
			// A row is identified by mod type and id, dep type and id, and LINKTYPE. This keeps
			// xnl dependencies apart from other link types in the same table.
			st = t.prepareStatement("SELECT mod_event_type, ignore_events FROM dependencymap WHERE mod_type = ? AND mod_id = ? AND dep_type = ? AND dep_id = ? AND link_type = ?");
			st.setInt(1, modType);
			st.setInt(2, modId);
			st.setInt(3, depType);
			st.setInt(4, depId);
			st.setInt(5, LINKTYPE);
			res = st.executeQuery();
			if (res.next()) {
				int setEventType = res.getInt("mod_event_type");
				int setIgnoreEvents = res.getInt("ignore_events");

				// The row is written only when the event type or ignore flags differ, so an
				// identical dependency causes no write.
				if (setEventType != newEventType || setIgnoreEvents != newIgnoreEvents) {
					// Closed here because st is reassigned below. The finally block closes
					// whatever st holds last.
					t.closeResultSet(res);
					t.closeStatement(st);

					// With a multiconnection transaction the update is queued as an asynchronous
					// job instead of running on this connection. The job carries its own copies of
					// all key values.
					if (t instanceof MulticonnectionTransaction) {
						MulticonnectionTransaction mt = (MulticonnectionTransaction) t;
						AsynchronousJob updateJob = new UpdateDependencymapJob(newEventType, newIgnoreEvents, modType, modId, depType, depId, mt);

						mt.addAsynchronousJob(updateJob);
					} else {
						st = t.prepareUpdateStatement("UPDATE dependencymap SET mod_event_type = ?, ignore_events = ? WHERE mod_type = ? AND mod_id = ? AND dep_type = ? AND dep_id = ? AND link_type = ?");
						st.setInt(1, newEventType);
						st.setInt(2, newIgnoreEvents);
						st.setInt(3, modType);
						st.setInt(4, modId);
						st.setInt(5, depType);
						st.setInt(6, depId);
						st.setInt(7, LINKTYPE);
						st.executeUpdate();
					}
				}
			} else {			
				// No matching row exists, so a new one is inserted, either queued or directly.
				if (t instanceof MulticonnectionTransaction) {
					MulticonnectionTransaction mt = (MulticonnectionTransaction) t;
					AsynchronousJob insertJob = new InsertDependencymapJob(modType, modId, newEventType, depType, depId, newIgnoreEvents, mt);

					mt.addAsynchronousJob(insertJob);
				} else {
					t.closeResultSet(res);
					t.closeStatement(st);
					st = t.prepareInsertStatement("INSERT INTO dependencymap ( mod_type, mod_id, mod_event_type, dep_type, dep_id, link_type, ignore_events ) VALUES (?, ?, ?, ?, ?, ?, ?)");
					st.setInt(1, modType);
					st.setInt(2, modId);
					st.setInt(3, newEventType);
					st.setInt(4, depType);
					st.setInt(5, depId);
					st.setInt(6, LINKTYPE);
					st.setInt(7, newIgnoreEvents);
					st.executeUpdate();
				}
			}
		} catch (Exception e) {
			// Dependency failures are only logged and never abort rendering.
			logger.error("Error while adding dependency", e);
		} finally {
			t.closeResultSet(res);
			t.closeStatement(st);
		}
	}

	/**
	 * check whether the function has to be automatically republished when it is changed
	 * @return true for republish, false if not
	 */
	public boolean needsRepublish() {
		// Republish is true only when both a cache element and its republish value are set.
		// Otherwise it is false.
		if (isSetCache()) {
			JAXBcacheType cache = getCache();

			if (cache.isSetRepublish()) {
				return ObjectTransformer.getBoolean(cache.getRepublish(), false);
			}
		}

		return false;
	}

	/**
	 * inner class for a job to update the dependencymap table
	 */
	private class UpdateDependencymapJob implements AsynchronousJob {
		
		private int newEventType;
		private int newIgnoreEvents;
		private int modType;
		private int modId;
		private int depType;
		private int depId;
		
		private MulticonnectionTransaction mt;

		/**
		 * create a new job instance
		 * @param newEventType new event type
		 * @param newIgnoreEvents new ignore events
		 * @param modType mod type
		 * @param modId mod id
		 * @param depType dep type
		 * @param depId dep id
		 * @param mt MulticonnectionTransaction instance
		 */
		public UpdateDependencymapJob(int newEventType, int newIgnoreEvents, int modType, int modId, int depType, int depId, MulticonnectionTransaction mt) {

			// Values are copied at construction because process runs later, outside addDependency.
			this.newEventType = newEventType;
			this.newIgnoreEvents = newIgnoreEvents;
			this.modType = modType;
			this.modId = modId;
			this.depType = depType;
			this.depId = depId;
			this.mt = mt;
		}

		public void process() throws Exception {
			PreparedStatement st = mt.prepareInsertStatement("UPDATE dependencymap SET mod_event_type = ?, ignore_events = ? WHERE mod_type = ? AND mod_id = ? AND dep_type = ? AND dep_id = ? AND link_type = ?");
			st.setInt(1, newEventType);
			st.setInt(2, newIgnoreEvents);
			st.setInt(3, modType);
			st.setInt(4, modId);
			st.setInt(5, depType);
			st.setInt(6, depId);
			st.setInt(7, LINKTYPE);
			st.executeUpdate();
			mt.closeStatement(st);
		}	
	}
	
	/**
	 * inner class for a job to insert into the dependencymap table
	 */
	private class InsertDependencymapJob implements AsynchronousJob {
		
		private int newEventType;
		private int newIgnoreEvents;
		private int modType;
		private int modId;
		private int depType;
		private int depId;
		
		private MulticonnectionTransaction mt;

		/**
		 * create a new job instance
		 * @param modType mod type
		 * @param modId mod id
		 * @param newEventType new event type
		 * @param depId dep id
		 * @param depType dep type
		 * @param newIgnoreEvents new ignore events
		 * @param mt MulticonnectionTransaction instance
		 */
		public InsertDependencymapJob(int modType, int modId, int newEventType, int depType, int depId, int newIgnoreEvents, MulticonnectionTransaction mt) {

			// The constructor takes its arguments in the same order as the insert columns, not in
			// the order of the update job.
			this.newEventType = newEventType;
			this.newIgnoreEvents = newIgnoreEvents;
			this.modType = modType;
			this.modId = modId;
			this.depType = depType;
			this.depId = depId;
			this.mt = mt;
		}

		public void process() throws Exception {
			PreparedStatement st = mt.prepareInsertStatement("INSERT INTO dependencymap ( mod_type, mod_id, mod_event_type, dep_type, dep_id, link_type, ignore_events ) VALUES (?, ?, ?, ?, ?, ?, ?)");
			try {
				st.setInt(1, modType);
				st.setInt(2, modId);
				st.setInt(3, newEventType);
				st.setInt(4, depType);
				st.setInt(5, depId);
				st.setInt(6, LINKTYPE);
				st.setInt(7, newIgnoreEvents);
				st.executeUpdate();
			} finally {
				mt.closeStatement(st);
			}
		}	
	}
	
	/**
	 * toString method for debug purposes
	 */
	public String toString() {
		return "xnl function {" + getKey() + "} in package {" + packageName + "} @ {" + xnlURL + "}";
	}
}
