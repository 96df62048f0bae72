package com.elbedor.portalnode.portal.event;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.resolving.PropertySetter;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventHandler;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.templateengine.PrivateKeyException;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.templateengine.PortalTemplateProcessor;
import com.elbedor.portalnode.templateengine.TemplateManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a reaction in a module like
 * <pre>
 * reaction onCurrentSelectionChanged {
 *   portal.modules.moduleA.prop1 = portal.modules.moduleB.prop2;
 *   portal.modules.moduleA.prop2 = "fixed propertyvalue";
 *   $if ($and(portal.modules.moduleA.prop3, 
 *             portal.modules.moduleB.prop3)) {
 *       <h1>fnord</h1>
 *   }
 * }
 * </pre>
 *
 */
public class Reaction implements EventHandler {

	/**
	 * The string of the event, that will be handled by this reaction.
	 */
	private String EventString = null;

	/**
	 * The source of the actions that is performed on this reaction
	 */
	private String ActionSource = null;

	/**
	 * Invoker of an action sequence; if set, it is used instead of the parsed actions
	 */
	private ActionSequenceInvoker actionSequenceInvoker;

	/**
	 * Vector with objects of ReactionSTRUCT or ReactionExpression
	 */
	private Vector vecAction = null;

	/**
	 * portal instance
	 */
	private Portal portalReference = null;

	/**
	 * reference to the module that contains this event
	 */
	private ElbedorPortlet ModuleReference = null;
	
	/**
	 * the unique ModuleID
	 */
	private String ModuleID = null;

	/**
	 * regular expression to detect reactions
	 */
	private static Pattern p = null;
	
	/**
	 * Portal Logger
	 */
	protected NodeLogger logger = null;

	/**
	 * Keeps the following keyword to access event properties
	 */
	private static final String eventPropertyPrefix = "event.properties.";

	static {
		try {
			// Groups are target path, operator (=, += or -=) and source token. For example,
			// "this.sel += 'x'" gives "this.sel", "+=" and "'x'". The source allows no spaces, so
			// a quoted value containing a blank does not match.
			p = Pattern.compile("\\s*([a-zA-Z0-9\\._]+)\\s*(=|\\+=|\\-=)\\s*([a-zA-Z0-9\\._\\'\\\"]+)\\s*", Pattern.CASE_INSENSITIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * creates a new reaction the given event and actions
	 * @param EventString the event name string
	 * @param ReactionActions list of actions to perform on this reaction
	 * @param portal portal to which the event belongs (portal.modules...)
	 */
	public Reaction(String EventString, String ReactionActions, Portal portal, ElbedorPortlet module) {

    this.logger=NodeLogger.getNodeLogger(this.getClass());
		
		this.ModuleReference = module;
		if (module != null) {
			this.ModuleID = module.getModuleId();
		} else {
			// Without a module, ModuleID is only used in toString, and resolveShortcuts leaves
			// paths unchanged.
			this.ModuleID = "";
		}
		this.EventString = EventString;
		this.ActionSource = ReactionActions;
		this.portalReference = portal;
	}

	/**
	 * The first pass substitutes event values into ActionSource. The template processor runs only
	 * outside compatibility mode and only when a "$" remains.
	 */
	private String preparseContent(ActionEvent e, boolean compatibilityMode) {
		String content;
		TemplateHelper tHelper;
		Resolvable eventResolver;

		eventResolver = new ReactionEventResolver(e);
		// just substitute objects
		tHelper = new TemplateHelper("insert");
		content = tHelper.fillTemplate(ActionSource, eventResolver, true);
		if (compatibilityMode) {
			return content;
		}
		// Content without "$" skips borrowing a template processor.
		if (content.indexOf("$") < 0) {
			return content;
		}
		TemplateManager templateManager;
		PortalTemplateProcessor proc;

		templateManager = portalReference.getTemplateManager();
		proc = (PortalTemplateProcessor) templateManager.getTemplateProcessor((ElbedorPortlet) null,
				null);

		try {
			// Inside the template, "event" resolves through the same event resolver as the first
			// pass.
			proc.put("event", eventResolver);
			content = proc.getOutputForSource(content, portalReference);
		} catch (PrivateKeyException e2) {
			// On this exception, content keeps the result of the first pass.
			logger.error("cannot add base object into template context", e2);
		} finally {
			// The processor is returned to the manager on every path.
			templateManager.returnTemplateProcessor(proc);
		}
		return content;
	}

	/**
	 * Parses the content of this reaction.
	 * @param e
	 */
	private void parseContent(ActionEvent e) {
    // The actions are rebuilt on every event, because the parsed text depends on the event's
    // values.
    vecAction = new Vector();
		boolean compatibilityMode;
		String parsedContent;
		
		compatibilityMode = ExpressionParser.isCompatibilityMode();
		parsedContent = preparseContent(e, compatibilityMode).trim();
		
		if (!compatibilityMode) {
			try {
				ReactionExpression singleExpression;
				
				// The whole content is parsed as one expression first. Only if that fails is it
				// parsed line by line.
				singleExpression = new ReactionExpression(parsedContent);
				vecAction.add(singleExpression);
			} catch (ParserException ex) {
				String[] lines;
				
				lines = parsedContent.split("\\n");
				NodeLogger logger = NodeLogger.getNodeLogger(getClass());

				try {
					for (int i = 0; i < lines.length; ++i) {
						String trimmedLine;
						
						trimmedLine = lines[i].trim();
						if (trimmedLine.length() > 0) {
							vecAction.add(new ReactionExpression(trimmedLine));
						}
					}
					// This warning is logged every time the event is handled, not once.
					logger.warn("The reaction {" + parsedContent
							+ "} contains more than one " +
									"expression (one expression per line). This still " +
									"works but is deprecated when using the ExpressionParser. " +
									"Use the do() Function to rewrite this reaction as " +
									"single expression.");
				} catch (ParserException e1) {
					logger.error("{" + parsedContent
							+ "} is no valid reaction on event " + e.getActionCommand(), ex );
					// A single unparsable line discards all lines, so the reaction does nothing
					// for this event.
					vecAction.clear();
				}
			}
		} else {
	    String[] Lines;
	    
			// In compatibility mode, each non-blank line must match the pattern completely.
			// Non-matching lines are logged and skipped while the others still run.
			Lines = parsedContent.split("\\n");
			for (int i = 0; i < Lines.length; ++i) {
	      if (Lines[i].trim().length() > 0) {
	        Matcher m = p.matcher(Lines[i]);
					if (m.matches()) {
						vecAction.addElement(new ReactionSTRUCT(
								resolveShortcuts(m.group(1).trim()),
								resolveShortcuts(m.group(3).trim()),
								ReactionSTRUCT.getAssignmentOperator(m.group(2).trim())));
					} else {
						NodeLogger.getLogger(getClass()).error(
								Lines[i] + " is no valid reaction on event " + e.getActionCommand());
					}
	      }
			}
		}
	}

	/**
	 * registers this reaction to the portal event broker
	 * @param CurrentPortal
	 *            Portal instance
	 */
	public void registerReaction(Portal CurrentPortal) {
		CurrentPortal.getEventBroker().addListener(this, EventString);
		// This replaces the portal passed to the constructor.
		portalReference = CurrentPortal;
	}

	/**
	 * resolves a variable with possibly shortcuts and crossreferences to an
	 * absolute variable.
	 * @param pop
	 *            property path
	 * @return the resolved path of crossreferences are resolved
	 */
	private String resolveShortcuts(String pop) {
		String RetVal = null;

		if (this.ModuleReference == null) {
			return pop;
		}

		// With module id "m1", "this.sel" becomes "portal.modules.m1.sel". Any path starting with
		// "this" is rewritten.
		if (pop.startsWith("this")) {
			RetVal = "portal.modules."
					+ this.ModuleReference.getModuleId()
					+ pop.substring("this".length());
		} else {
			RetVal = pop;
		}

		return RetVal;
	}

	/**
	 * Perform the actions
	 */
	protected void doActions(ActionEvent e) throws Exception {
		// Actions see the event as additional data named "event". An unsuccessful sequence is only
		// logged.
		PortalPluggableActionContext context = new GenericPluggableActionContext(null, null, null, portalReference.getEventBroker(), PortletRequestContext.getPortletRequest());
		
		context.addAdditionalActionData("event", e);
		if (!actionSequenceInvoker.invokeSequence(context, PortletRequestContext.getActionRequest(), PortletRequestContext.getActionResponse())) {
			logger.error("Performing the actions did not succeed.");
		}
	}
	
	/**
	 * handle an action
	 */
	public void handleEvent(ActionEvent e) {
		// When an invoker is set, ActionSource is never parsed and vecAction stays null.
		if (actionSequenceInvoker != null) {
			try {
				doActions(e);
			} catch (Exception e1) {
				logger.error("Error while handling event {" + e + "}", e1);
			}
		} else {
			parseContent(e);
			Map dataMap;

			// Expressions resolve against the names "portal", "event" and "portlet"; "portlet" may
			// be null.
			dataMap = new HashMap();
			dataMap.put("portal", portalReference);
			dataMap.put("event", e);
			dataMap.put("portlet", this.ModuleReference);

			MapResolver mapResolver;
			PropertySetter setter;

			mapResolver = new MapResolver(dataMap);
			setter = new PropertySetter(
					mapResolver);

			for (Iterator iter = vecAction.iterator(); iter.hasNext();) {
				Object reactionObject;
				
				reactionObject = iter.next();
				if (reactionObject instanceof ReactionSTRUCT) {
					ReactionSTRUCT reaction;
					
					reaction = (ReactionSTRUCT) reactionObject;

					// Operators other than the three known ones perform nothing. The pattern only
					// yields those three.
					switch (reaction.assignmentOperator) {
						case ReactionSTRUCT.OPERATOR_ASSIGN:
							setProperty(reaction.ToObject, reaction.FromObject, e);
							break;
						case ReactionSTRUCT.OPERATOR_ASSIGNADD:
							addToProperty(reaction.ToObject, reaction.FromObject, e);
							break;
						case ReactionSTRUCT.OPERATOR_ASSIGNREMOVE:
							removeFromProperty(reaction.ToObject, reaction.FromObject, e);
							break;
					}
				} else if (reactionObject instanceof ReactionExpression) {
					NodeLogger logger;
					ReactionExpression reaction;
					
					logger = NodeLogger.getNodeLogger(getClass());
					reaction = (ReactionExpression) reactionObject;
					// A failing expression is logged, and the following expressions still run.
					try {
						reaction.performAssignment(setter);
					} catch (ExpressionParserException e1) {
						logger.error("Error while performing assignment {" + reaction + "}", e1);
					}
				}
			}
		}
		// the module of the reaction receives the event as well
		if (ModuleReference instanceof EventHandler) {
			((EventHandler) ModuleReference).handleEvent(e);
		}
	}

	/**
	 * adds a value to the property
	 * @param To target property
	 * @param From source value (property or constant)
	 * @param e ActionEvent (used for local property access)
	 */
	private void addToProperty(String To, String From, ActionEvent e) {

		// Only "portal." targets are changed. A null source value leaves the target untouched.
		if (To.startsWith("portal.")) {
			try {
				Object newValue = getProperty(From, e);
				if (newValue == null) {
					return;
				}
				Object oldValues = getProperty(To, e);
				if (oldValues instanceof Collection) {
					// The existing collection is changed in place and then set again. A value
					// already contained is not added twice.
					if (!((Collection) oldValues).contains(newValue)) {
						((Collection) oldValues).add(newValue);
						portalReference.setPortalProperty(To, oldValues);
					}
				} else  {
					// A non-collection target becomes a Vector. Old "a" with new "b" gives
					// ["a","b"], old "a" with new "a" gives ["a"], and old null with new "b" gives
					// ["b"].
					Collection newValueCollection = new Vector();
				
					if (oldValues != null) {
						newValueCollection.add(oldValues);
					}
					if (!newValue.equals(oldValues)) {
						newValueCollection.add(newValue);
					}
					portalReference.setPortalProperty(To, newValueCollection);
				}
			} catch (UnknownPropertyException ex) {
				NodeLogger.getLogger(getClass()).warn("UnknownProperty", ex);
			} catch (InsufficientPrivilegesException ex) {
				NodeLogger.getLogger(getClass()).warn("InsufficientPrivileges", ex);
			}
		} else if (To.startsWith("event")) {
			//TODO implement this
		}
	}

	/**
	 * removes a value from a property
	 * @param To target property
	 * @param From source value (property or constant)
	 * @param e ActionEvent (used for local property access)
	 */
	private void removeFromProperty(String To, String From, ActionEvent e) {
		PropertySetter propertySetter;

		propertySetter = new PropertySetter(
				portalReference);

		try {
			// Unlike set and add, any target path is passed through to the setter over the portal.
			propertySetter.removeFromProperty(To, getProperty(From, e));
		} catch (UnknownPropertyException ex) {
			NodeLogger.getLogger(getClass()).warn("UnknownProperty", ex);
		} catch (InsufficientPrivilegesException ex) {
			NodeLogger.getLogger(getClass()).warn("InsufficientPrivileges", ex);
		}
	}

	/**
	 * Sets the given property
	 * @param To target property
	 * @param From source value (property or constant)
	 * @param e ActionEvent (used for local property access)
	 */
	private void setProperty(String To, String From, ActionEvent e) {
		// Only "portal." targets are written; other targets are ignored.
		if (To.startsWith("portal.")) {
			try {
				portalReference.setPortalProperty(To, getProperty(From, e));
			} catch (UnknownPropertyException ex) {
				NodeLogger.getLogger(getClass()).warn("UnknownProperty", ex);
			} catch (InsufficientPrivilegesException ex) {
				NodeLogger.getLogger(getClass()).warn("InsufficientPrivileges", ex);
			}
		} else if (To.startsWith("event")) {
			//TODO implement this
		}
	}

	/**
	 * resolve a property using the specified eventcontext
	 * @param From property path or quoted constant
	 * @param e event whose parameters are used for event properties
	 * @return the resolved value
	 */
	private Object getProperty(String From, ActionEvent e) {
		if (From == null) {
			return null;
		}

		// The length check keeps a lone quote character from being treated as quoted. "'abc'"
		// gives abc, while mixed quotes are not stripped.
		if (From.length() >= 2) {
			if (From.startsWith("\"") && From.endsWith("\"")
					|| (From.startsWith("'") && From.endsWith("'"))) {
				return From.substring(1, From.length() - 1);
			}
		}

		Object ret = null;
		if(From.startsWith("portal.")){
		  try {
		    ret = portalReference.resolveProperty(From);
		  } catch (UnknownPropertyException e1) {
		    NodeLogger.getLogger(getClass()).error("REACTION: Could not fetch property [" + From + "]", e1);
		  }
		} else if (From.startsWith(eventPropertyPrefix)) {
			// "event.properties.x" gives event parameter "x".
			ret = e.getParameter(From.substring(eventPropertyPrefix.length()));
		} else {
		  // Any other source is used as a literal string, so foo gives "foo".
		  ret = From;
		}
		return ret;
	}
	
	/**
	 * Resolver for the event (and its properties) beeing handled.
	 * 
	 */
	protected class ReactionEventResolver implements Resolvable {
		
		private ActionEvent actionEvent;

		public ReactionEventResolver(ActionEvent actionEvent) {
			this.actionEvent = actionEvent;
		}

		/**
		 * @see Resolvable#getPropertyNames()
		 */
		public HashMap getPropertyNames() {
			return null;
		}

		/**
		 * Returns the event parameter, prefixed by "properties".
		 * Thereby, "properties.xxx" returns the value of event parameter "xxx".
		 * @see Resolvable#getProperty(String)
		 */
		public Object getProperty(String key) {
			// "event" and "properties" return this resolver, so "event.properties.x", "event.x"
			// and "x" all give parameter "x". These three keys shadow event parameters with the
			// same names.
			if ("portal".equals(key)) {
				return portalReference;
			} else if ("event".equals(key)) {
				return this;
			} else if ("properties".equals(key)) {
				return this;
			} else {
				return actionEvent.getParameter(key);
			}
		}

		/**
		 * @see Resolvable#get(String)
		 */
		public Object get(String key) {
			return getProperty(key);
		}

		/**
		 * @see Resolvable#canResolve()
		 */
		public boolean canResolve() {
			return true;
		}
	}

	/**
	 * Expression to be used in reactions.
	 * 
	 */
	protected static class ReactionExpression {

		/**
		 * Parsed expression
		 */
		private Expression expression;

		/**
		 * Create the expression object from a String.
		 * 
		 * @param expressionString
		 * @throws ParserException
		 */
		public ReactionExpression(String expressionString) throws ParserException {
			expression = ExpressionParser.getInstance().parse(expressionString);
		}

		/**
		 * Get a readable string of this expression.
		 * 
		 * @return string representation of the parsed expression
		 */
		public String toString() {
			return expression.toString();
		}

		/**
		 * Perform the expression, applied by the given property setter.
		 * 
		 * @param propertySetter
		 * @throws ExpressionParserException
		 */
		public void performAssignment(PropertySetter propertySetter) throws ExpressionParserException {
			propertySetter.performAssignment(expression);
		}

	}
	
	/**
	 * Structure for early assignments
	 */
	protected static class ReactionSTRUCT {
		public String ToObject = null;

		public String FromObject = null;

		public final static int OPERATOR_UNKNOWN = -1;
		public final static int OPERATOR_ASSIGN = 1;
		public final static int OPERATOR_ASSIGNADD = 2;
		public final static int OPERATOR_ASSIGNREMOVE = 3;

		public int assignmentOperator = OPERATOR_ASSIGN;

		/**
		 * Create an assignment using the = operator. 
		 */
		public ReactionSTRUCT(String To, String From) {
			this(To, From, OPERATOR_ASSIGN);
		}


		public ReactionSTRUCT(String To, String From, int assignmentOperator) {
			this.ToObject = To;
			this.FromObject = From;
			this.assignmentOperator = assignmentOperator;
		}

		public String toString() {
			StringBuffer stringBuffer;
			
			stringBuffer = new StringBuffer();
			stringBuffer.append(this.ToObject).append(" ").append(getAssignmentOperator()).append(" ").append(this.FromObject);
			return stringBuffer.toString();
		}

		private String getAssignmentOperator() {
			switch (this.assignmentOperator) {
				case OPERATOR_ASSIGN:
					return "=";
				case OPERATOR_ASSIGNADD:
					return "+=";
				case OPERATOR_ASSIGNREMOVE:
					return "-=";
				default:
					return "?";
			}
		}

		/**
		 * Get the assignment operator for the given string. 
		 * Returns -1 if unknown operator is detected.
		 * @param assignmentOperator string representation of the assignment operator
		 * @return integer constant of the assignment operator
		 */
		public static int getAssignmentOperator(String assignmentOperator) {
			if ("=".equals(assignmentOperator)) {
				return OPERATOR_ASSIGN;
			}
			if ("+=".equals(assignmentOperator)) {
				return OPERATOR_ASSIGNADD;
			}
			if ("-=".equals(assignmentOperator)) {
				return OPERATOR_ASSIGNREMOVE;
			}
			return OPERATOR_UNKNOWN;
		}
	}

	public String toString() {
		StringBuffer stringBuffer;
		
		stringBuffer = new StringBuffer();
		// vecAction is null until the first event is parsed, and it always stays null when an
		// action sequence invoker is used.
		if (vecAction == null) {
			return "empty reaction in " + ModuleID + " on " + EventString;
		}
		for (Iterator iter = vecAction.iterator(); iter.hasNext();) {
			Object element;
			
			element = iter.next();
			// The header line is repeated once per action.
			stringBuffer.append("reaction in " + ModuleID + " on " + EventString + ":\n");
			stringBuffer.append("\t").append(element).append("\n");
		}
		return stringBuffer.toString();
	}
}
