// Stand-in for the workflow engine's runner of a token under the debugger.
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.runner.ActivityRunnerRegistry;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.workflow.runtime.IDebugger;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

public class DebuggerWorkflowHandler extends WorkflowHandler {
    /**
     * The debugger and debug options are dropped in this stub, so the token gets no debugging and
     * behaves as under a plain WorkflowHandler.
     */
    public DebuggerWorkflowHandler(boolean resumed, IExecutionContext executionContext, VcoSecurityService securityService, IVSOFactory factory,
            WorkflowsHolder holder, ActivityRunnerRegistry runners, WorkflowNotificationHandler notificationHandler, IDebugger debugger,
            DebugOptions options, MetricAccess metrics) {
        super(resumed, executionContext, securityService, factory, holder, runners, notificationHandler, metrics);
    }
}
