package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.runner.ActivityRunnerRegistry;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.workflow.runtime.IDebugger;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class manages the handlers used by the server to execute
 * the workflows.
 * </p>
 */
public class WorkflowsHolder implements ITerminate {

    /**
     * Time in milliseconds to wait before and while terminating handlers.
     */
    private static final int TIME_OUT = 15000;

    /**
     * Local logger.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Map that contains all handlers, the process of the workflow token and the
     * location in the workflow. *
     */
    private final ConcurrentHashMap<String, WorkflowHandler> workflowHandlersMap = new ConcurrentHashMap<String, WorkflowHandler>();

    // Multiple token for the same subworkflow
    private final ConcurrentHashMap<String, ISubWorkflowHandler> subWorkflowHandlersMap = new ConcurrentHashMap<String, ISubWorkflowHandler>();

    /**
     * references to all resources that needs to be pass to the WorkflowHandlers .
     */
    private ActivityRunnerRegistry activityRunnerRegistry;

    private IVSOFactory workflowFactory;

    private VcoSecurityService securityService;

    private SessionKeyFactory sessionKeyFactory;

    private WorkflowNotificationHandler notificationHandler;

    private WorkflowLogHandler logHandler;

    private ILoggingService scriptLogHandler;

    private IWorkflowSignalScheduler workflowSignalScheduler;

    private IDebugger debugger;

    private MetricAccess metrics;


    /**
     * Get Workflow handler for a workflow token denoted by the passed token ID. *
     * 
     * @param tokenId String
     * @return WorkflowHandler the handler
     */
    public WorkflowHandler getWorkflowHandler(String tokenId) {
        WorkflowHandler wfHandler = null;
        if (tokenId != null) {
            // The map is also locked on every access here so that the check-then-put in
            // addWorkflowHandler is atomic with other lookups and removals.
            synchronized (workflowHandlersMap) {
                wfHandler = workflowHandlersMap.get(tokenId);
            }
        }
        return wfHandler;
    }

    /**
     * get the handler for a token *
     * 
     * @param token WorkflowToken
     * @return WorkflowHandler
     */
    public WorkflowHandler getWorkflowHandler(WorkflowToken token) {
        WorkflowHandler wfHandler = null;
        if (token != null) {
            String key = token.getId();
            synchronized (workflowHandlersMap) {
                wfHandler = workflowHandlersMap.get(key);
            }
        }
        return wfHandler;
    }

    /**
     * get the handler for a subworkflow token *
     * 
     * @param token SubWorkflowToken
     * @return ISubWorkflowHandler
     */
    public ISubWorkflowHandler getSubWorkflowHandler(SubWorkflowToken token) {
        ISubWorkflowHandler wfHandler = null;
        if (token != null) {
            String key = token.getId();
            synchronized (subWorkflowHandlersMap) {
                wfHandler = subWorkflowHandlersMap.get(key);
            }
        }
        return wfHandler;
    }

    /**
     * Adds a new Handler for the WorkflowToken denoted by the passed workflow
     * token . A new handler will be created based on the WorkflowExecutionContext .
     * The debug flag is ignored; the handler is created without debug options.
     * <p>
     * 
     * @param executionContext WorkflowExecutionContext
     * @param isWorkflowResumed flag if the workflow is started (false) or
     *        restarted after a crash. (true).
     * @param isInDebugMode ignored
     * @return WorkflowHandler
     * @throws DunesServerException , if null as a passed.
     */
    public WorkflowHandler addWorkflowHandler(IExecutionContext executionContext, boolean isWorkflowResumed,
            boolean isInDebugMode) throws DunesServerException {
        return addWorkflowHandler(executionContext, isWorkflowResumed, null, false);
    }

    /**
     * Adds a new Handler for the WorkflowToken denoted by the passed workflow
     * token . A new handler will be created based on the WorkflowExecutionContext .
     * If a handler already exists for the token, it is resumed instead.
     * 
     * @param executionContext WorkflowExecutionContext
     * @param isWorkflowResumed flag if the workflow is started (false) or
     *        resumed/restarted (true)
     * @param systemResumeFromFailedEnabled flag if a workflow execution is
     *        system resume from failed (true) or normal workflow startup (false)
     * @param debugOptions the debug options for the execution, containing
     *        information whether the workflow is executing in debug mode.
     * 
     * @return WorkflowHandler
     * @throws DunesServerException , if null as a passed.
     */
    public WorkflowHandler addWorkflowHandler(IExecutionContext executionContext, boolean isWorkflowResumed,
            DebugOptions debugOptions, boolean systemResumeFromFailedEnabled) throws DunesServerException {
        WorkflowHandler wfHandler = null;
        if (executionContext != null) {
            synchronized (workflowHandlersMap) {
                String tokenId = executionContext.getExecutionIdentifier();
                wfHandler = workflowHandlersMap.get(tokenId);
                if (wfHandler == null) {
                    try {
                        if (debugOptions != null && debugOptions.isDebugEnabled()) {
                            wfHandler = new DebuggerWorkflowHandler(isWorkflowResumed, executionContext, securityService,
                                    getFactory(), this, getActivityRunnerRegistry(), notificationHandler, debugger,
                                    debugOptions, metrics);
                        } else {
                            wfHandler = new WorkflowHandler(isWorkflowResumed, executionContext, securityService,
                                    getFactory(), this, getActivityRunnerRegistry(), notificationHandler, metrics);
                        }
                        wfHandler.setLogHandler(logHandler);
                        wfHandler.setScriptLogHandler(scriptLogHandler);
                        wfHandler.setSystemResumeFromFailedEnabled(systemResumeFromFailedEnabled);

                        workflowHandlersMap.put(tokenId, wfHandler);
                    } catch (Exception ex) {
                        log.warn("Unable to create Handler for WorkflowToken [" + tokenId + "]", ex);
                    }
                } else {
                    log.debug("Using the same handler for token " + tokenId);
                    // An existing handler is reused and resumed; the new execution context, debug
                    // options and resume-from-failed flag are not applied to it.
                    wfHandler.resume(isWorkflowResumed);
                }
            }
        } else {
            throw new DunesServerException("No WorkflowToken");
        }
        return wfHandler;
    }

    /**
     * Removes an existing WorkflowHandler denoted by the passed key from the
     * handlers map. If interrupt is set and the handler is running, it is
     * terminated.
     * 
     * @param key
     * @param interrupt
     */
    public void removeWorkflowHandler(String key, boolean interrupt) {
        if (key != null) {
            WorkflowHandler handler = null;
            synchronized (workflowHandlersMap) {
                handler = workflowHandlersMap.remove(key);
            }
            // Terminated outside the lock, so other map operations are not blocked while the
            // handler stops.
            if (interrupt && null != handler && handler.isRunning()) {
                handler.terminate();
            }
        }
    }

    /**
     * Removes an existing SubWorkflowHandler denoted by the passed key from the
     * handlers map and terminates it if it exists.
     * 
     * @param key
     */
    public void removeSubWorkflowHolder(String key) {
        if (key != null) {
            // Unlike removeWorkflowHandler, the handler is terminated while the lock is held, and
            // any exception from it is ignored.
            synchronized (subWorkflowHandlersMap) {
                ISubWorkflowHandler wfHandler = subWorkflowHandlersMap.remove(key);
                if (wfHandler != null) {
                    try {
                        wfHandler.terminate();
                    } catch (Exception ex) {
                        IgnoredException.ignore(ex);
                    }
                }
            }
        }
    }

    /**
     * Marks all workflow handlers as interrupted, terminates them and then
     * terminates all subworkflow handlers.
     */
    @Override
    public void terminate() {
        List<WorkflowHandler> toTerminate = new ArrayList<WorkflowHandler>();
        // Handlers are marked and the map is cleared under the lock, but the long wait below runs
        // outside it, so lookups are not blocked during the wait.
        synchronized (workflowHandlersMap) {
            Enumeration<WorkflowHandler> myEnum = workflowHandlersMap.elements();

            while (myEnum.hasMoreElements()) {
                WorkflowHandler handler = myEnum.nextElement();
                handler.markAsInterrupted();
                toTerminate.add(handler);
            }

            workflowHandlersMap.clear();
        }

        // Sub-workflow handlers are terminated only after every workflow handler has been
        // terminated and awaited.
        awaitTermination(toTerminate);

        synchronized (subWorkflowHandlersMap) {
            Enumeration<ISubWorkflowHandler> myEnum = subWorkflowHandlersMap.elements();

            while (myEnum.hasMoreElements()) {
                try {
                    myEnum.nextElement().terminate();
                } catch (Exception ex) {
                    IgnoredException.ignore(ex);
                }
            }

            subWorkflowHandlersMap.clear();
        }

    }

    /**
     * The first sleep is unconditional, so terminate always takes at least 15 seconds, even with
     * no handlers. Every handler is asked to terminate before any of them is awaited, so they stop
     * in parallel.
     */
    private void awaitTermination(List<WorkflowHandler> terminating) {
        try {
            Thread.sleep(TIME_OUT);
        } catch (InterruptedException e) {
            IgnoredException.ignore(e);
        }
        for (WorkflowHandler workflowHandler : terminating) {
            workflowHandler.terminate();
        }
        for (WorkflowHandler workflowHandler : terminating) {
            workflowHandler.awaitTermination(TIME_OUT);
        }
    }

    public int workflowHandlersCount() {
        // Read without the map lock, so the count may be out of date while handlers are being
        // added or removed.
        return this.workflowHandlersMap.size();
    }

    public void stop() throws Exception {
       // Handlers are terminated before the runner registry is shut down.
       terminate();

       if (null != activityRunnerRegistry) {
          activityRunnerRegistry.shutdown();
       }

       if (log.isDebugEnabled()) {
          log.debug("Workflow holder stopped.");
       }
    }

    private ActivityRunnerRegistry getActivityRunnerRegistry() {
        if (null == activityRunnerRegistry) {
            initActivityRunnerRegistry();
        }
        return activityRunnerRegistry;
    }

    /**
     * Re-checked under the lock so that concurrent first callers create and initialize only one
     * registry.
     */
    private synchronized void initActivityRunnerRegistry() {
        if (null == activityRunnerRegistry) {
            activityRunnerRegistry = new ActivityRunnerRegistry();
            activityRunnerRegistry.initializeRunners(getFactory(), securityService, workflowSignalScheduler,
                    sessionKeyFactory);
        }
    }

    /**
     * Get the IVSOFactory *
     * 
     * @return IVSOFactory
     */
    private IVSOFactory getFactory() {
        return workflowFactory;
    }

    public void setSecurityService(VcoSecurityService securityService) {
        this.securityService = securityService;
    }

    public void setSessionKeyFactory(SessionKeyFactory sessionKeyFactory) {
        this.sessionKeyFactory = sessionKeyFactory;
    }

    public void setNotificationHandler(WorkflowNotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    /**
     * Set the log handler *
     * 
     * @param logHandler WorkflowLogHandler
     */
    public void setLogHandler(WorkflowLogHandler logHandler) {
        this.logHandler = logHandler;
    }

    /**
     * Set the script log handler *
     * 
     * @param logHandler ILoggingService
     */
    public void setScriptLogHandler(ILoggingService logHandler) {
        this.scriptLogHandler = logHandler;
    }

    public void setWorkflowSignalScheduler(IWorkflowSignalScheduler workflowSignalScheduler) {
        this.workflowSignalScheduler = workflowSignalScheduler;
    }

    /**
     * Set the workflow factory *
     * 
     * @param factory IVSOFactory
     */
    public void setWorkflowFactory(IVSOFactory factory) {
        this.workflowFactory = factory;
    }

    public void setDebugger(IDebugger debugger) {
        this.debugger = debugger;
    }


    public void setMetrics(MetricAccess metrics) {
        this.metrics = metrics;
    }



}
