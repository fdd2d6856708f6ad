// Stand-in for the workflow engine's runner of one workflow token: running from creation until terminated; no engine runs the workflow items here.
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.IVSOFactory;
import ch.dunes.workflow.engine.mbean.logging.WorkflowLogHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.runner.ActivityRunnerRegistry;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

public class WorkflowHandler {
    protected final IExecutionContext executionContext;
    private volatile boolean running;

    public WorkflowHandler(boolean resumed, IExecutionContext executionContext, VcoSecurityService securityService, IVSOFactory factory,
            WorkflowsHolder holder, ActivityRunnerRegistry runners, WorkflowNotificationHandler notificationHandler, MetricAccess metrics) {
        this.executionContext = executionContext;
        this.running = true;
    }

    /**
     * This setter and the two below keep nothing in this stub, so the handler writes no run logs.
     */
    public void setLogHandler(WorkflowLogHandler logHandler) {
    }

    public void setScriptLogHandler(ILoggingService scriptLogHandler) {
    }

    public void setSystemResumeFromFailedEnabled(boolean enabled) {
    }

    public void resume(boolean resumed) {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void markAsInterrupted() {
        running = false;
    }

    public void terminate() {
        running = false;
    }

    /**
     * This returns at once in this stub, because no workflow items are running here to wait for.
     */
    public void awaitTermination(int timeoutMillis) {
    }
}
