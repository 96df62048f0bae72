package com.elbedor.portalnode.portal.event;

import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.EventHandler;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Portal Event Broker default implementation.
 *
 */
public class PortalEventBroker implements EventBroker {

	/**
	 * Keeps the ArrayList of Listeners to an Event.
	 * 
	 */
	private HashMap eventToListenerMap = new HashMap();

	/**
	 * Locked-status of this object. If the broker is locked (stopped/asleep,...), 
	 * you cannot add/remove listeners or distribute any events!
	 */
	private boolean isLocked = false;
	
	private Logger logger = NodeLogger.getLogger(getClass());

	/**
	 * distributing is set to true while the event dispatcher currently
	 * distributing an event, to false if not.
	 */
	private boolean distributing = false;

	/**
	 * If the eventhandler list is currently needed from other tasks,
	 * the tasks are kept in the waitingQueue until they can be handled.
	 */
	private Collection waitingQueue = new Vector();

	/**
	 * @see EventBroker#setLocked(boolean)
	 */
	public synchronized void setLocked(boolean locked) {
		if (logger.isDebugEnabled()) {
			logger.debug((locked ? "locking" : "unlocking") + " " + this);
		}

		isLocked = locked;
	}

	/**
	 * @see EventBroker#isLocked()
	 */
	public synchronized boolean isLocked() {
		return isLocked;
	}

	/**
	 * @see EventBroker#distributeEvent(ActionEvent, String)
	 */
	public synchronized void distributeEvent(ActionEvent e, String eventPath) throws NoEventsAllowedException {
    if (e == null) {
      return;
    }
    // The listener key is the event path and the action command joined by a dot. For example,
    // "portal.modules.m1" and "click" give "portal.modules.m1.click". The three-argument
    // addListener and removeListener build their keys the same way.
    String eventName = eventPath + "." + e.getActionCommand();

    try {
      RuntimeProfiler.beginMark("PortalEventBroker.distributeEvent", eventName);
      // A locked broker throws instead of distributing. The outer finally still closes the
      // profiler mark.
      if (isLocked) {
        throw new NoEventsAllowedException();
      }
  
      if (e == null) {
        return;
      }
  
      // While this flag is true, add and remove requests are queued instead of touching the list
      // being iterated. Handlers that register or unregister during handleEvent would otherwise
      // change the ArrayList under its fail-fast iterator.
      boolean wasDistributing = distributing;
      distributing = true;
      ArrayList listenerList = (ArrayList) eventToListenerMap.get(
        eventPath + "." + e.getActionCommand());
  
      if (logger.isDebugEnabled()) {
        logger.debug("distributeEvent(" + eventPath + "." + e.getActionCommand() + ")");
      }

      // The flag is restored before this early return so that, once no distribution is running,
      // later add and remove requests are applied at once, not queued.
      if (listenerList == null) {
        // no reagents, thus return
        distributing = wasDistributing;
        return;
      }
  
	    e.setObjectPath(eventPath);
	    for (Iterator it = listenerList.iterator(); it.hasNext();) {
	      EventHandler handler = (EventHandler) it.next();
        String instanceKey = null;
        
        try {
	        if (logger.isDebugEnabled()) {
				  logger.debug(
				    "handler:\n"
				      + handler.toString()
				      + "\nis handling event "
				      + eventPath
				      + "."
				      + e.getActionCommand());
	        }
          if (RuntimeProfiler.isEnabled()) {
            // instanceKey distinguishes parallel calls to the same 
            // eventhandler 
            instanceKey = eventName + ": " +handler;
            RuntimeProfiler.beginMark("PortalEventBroker.distributeEvent/handleEvent", instanceKey);
          }
	        handler.handleEvent(e);
        } catch (Exception e1) {
          NodeLogger.getLogger(getClass()).error("failed handling event", e1);
        } finally {
          if (RuntimeProfiler.isEnabled()) {
            RuntimeProfiler.endMark("PortalEventBroker.distributeEvent/handleEvent", instanceKey);
          }
        }
	    }
  
	    // The flag must be cleared before the queue is drained. Otherwise handleRequest(true)
	    // would return false for every queued request and apply none.
	    distributing = wasDistributing;
	    if (!wasDistributing) synchronized (waitingQueue) {
	      for (Iterator iter = waitingQueue.iterator(); iter.hasNext();) {
	        ListenerRequest request = (ListenerRequest) iter.next();
	        // Queued requests are applied in arrival order. With isInQueue set to true, a request
	        // that still cannot run stays in place and is not added a second time.
	        if (request.handleRequest(true)) {
	          iter.remove();
	        }
	      }
  
	      if (logger.isEnabledFor(Level.WARN) && waitingQueue.size() > 0) {
	        logger.warn("waiting queue of event handler could not be handled totally: "
	          + waitingQueue.size()
	          + " entries left");
	      }
	    }
    } finally {
      RuntimeProfiler.endMark("PortalEventBroker.distributeEvent", eventName);
    }
  }

	/**
	 * @see EventBroker#addListener(EventHandler, String)
	 */
	public void addListener(EventHandler handler, String eventPath) {
    addListener(handler, eventPath, false);
  }

	/**
	 * @see EventBroker#addListener(EventHandler, String)
	 */
	public synchronized void addListener(EventHandler handler, String eventPath, boolean withPriority) {
		ListenerRequest request = new ListenerRequest(handler, eventPath, ListenerRequest.ADD_REQUEST, withPriority);

		// The return value is ignored. The request is either applied now or queued until the
		// current distribution ends.
		request.handleRequest(false);
	}

	/**
	 * @see EventBroker#removeListener(EventHandler, String)
	 */
	public synchronized void removeListener(EventHandler handler, String eventPath) {
		ListenerRequest request = new ListenerRequest(handler, eventPath, ListenerRequest.REMOVE_REQUEST, false);
		request.handleRequest(false);
	}

	/**
	 * @see EventBroker#addListener(EventHandler, String, String)
	 */
	public void addListener(EventHandler handler, String eventPath, String Action) {
    addListener(handler, eventPath, Action, false);
  }

	/**
	 * @see EventBroker#addListener(EventHandler, String, String)
	 */
	public void addListener(EventHandler handler, String eventPath, String Action, boolean withPriority) {
		addListener(handler, eventPath + "." + Action, withPriority);
	}

	/**
	 * @see EventBroker#removeListener(EventHandler, String, String)
	 */
	public void removeListener(EventHandler handler, String eventPath, String Action) {
		removeListener(handler, eventPath + "." + Action);
	}

	/**
	 * @see EventBroker#hasRegisteredListenerFor(String)
	 */
	public synchronized boolean hasRegisteredListenerFor(String eventPath) {
		// This is true only when a list exists and is non-empty. A key whose listeners were all
		// removed keeps an empty list and yields false.
		boolean retValue = false;
		ArrayList listenerList = (ArrayList) eventToListenerMap.get(eventPath);
		if (listenerList != null) {
			if(listenerList.size() > 0){
				retValue = true;
			}
		}
		return retValue;
	}

	/**
	 * @see EventBroker#createActionEvent(String)
	 */
	public ActionEvent createActionEvent(String actionCommand) {
		return new DefaultActionEvent(actionCommand);
	}


	/**
	 * This class is a container for todo's that might need to be canceled
	 * if the eventhandler list could not be handled because knwon by one
	 * thread.
	 * <p>
	 */
	protected class ListenerRequest {
		public static final int ADD_REQUEST = 1;

		public static final int REMOVE_REQUEST = 2;

		protected int requestType = ADD_REQUEST;

		protected EventHandler requestor;

		protected String eventPath;
		
    protected boolean withPriority;

		/**
		 * Creates a new ListenerRequest with the given Listener-Request.
		 * 
		 * @param requestor the requestor
		 * @param eventPath the event that the requestor wants to handle
		 * @param requestType ADD_REQUEST or REMOVE_REQUEST
     * @param withPriority true to put the requestor at the front of the listener list
		 */
		public ListenerRequest(EventHandler requestor, String eventPath, int requestType, boolean withPriority) {
			this.requestor = requestor;
			this.eventPath = eventPath;
			this.requestType = requestType;
      this.withPriority = withPriority;
		}

		/**
		 * Handle the event handling request, if the system is currently
		 * distributing some event, put it in a queue and handle it when
		 * the distributing is done.
		 * @return false if the request could not be handled (currently useed
		 * by other tasks), true if the task could successfuly be handled.
		 */
		public boolean handleRequest(boolean isInQueue) {
			// isInQueue prevents a request from being enqueued again while the queue itself is
			// being drained.
			if (distributing) {
				if (!isInQueue) {
					synchronized (waitingQueue) {
						waitingQueue.add(this);	
					}
				}
				return false;
			} else {
				if (requestType == ADD_REQUEST) {
					ArrayList listenerList = (ArrayList) eventToListenerMap.get(eventPath);
		
					if (listenerList == null) {
						listenerList = new ArrayList();
						eventToListenerMap.put(eventPath, listenerList);
					}

					if (withPriority) {
            // A priority handler goes to index 0, so it runs before every handler already
            // registered, including earlier priority ones.
            listenerList.add(0, requestor);
          } else {
            // Duplicates are not checked, so the same handler added twice is called twice per
            // event.
            listenerList.add(requestor);
          }
				} else if (requestType == REMOVE_REQUEST) {
					ArrayList listenerList = (ArrayList) eventToListenerMap.get(eventPath);
		
					if (listenerList != null) {
						// ArrayList.remove drops only the first equal entry. The list stays in the
						// map even when it becomes empty.
						listenerList.remove(requestor);
					}
				}
				
				return true;
			}
		}
	}
	
}
