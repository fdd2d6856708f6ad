// Stand-in for the workflow engine's registry of activity runners (none here).
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.session.SessionKeyFactory;

public class ActivityRunnerRegistry {
    public void initializeRunners(IVSOFactory factory, VcoSecurityService securityService, IWorkflowSignalScheduler signalScheduler,
            SessionKeyFactory sessionKeyFactory) {
    }

    public void shutdown() {
    }
}
