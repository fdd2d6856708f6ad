package ch.dunes.workflow.engine.mbean;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;

import org.apache.log4j.MDC;

/**
 * Simple helper class utilizing MDC Log4j
 * <p>
 */
public final class WorkflowExecutionContext {

    /**
     * put token parameters into MDC context
     * 
     * @param token
     */
    public static void enter(WorkflowToken token) {
        if (token != null) {
            String workflowId = "0"; // kept when the token has no attached Workflow
            String workflowName = "";
            String username = "";
            // Any failure keeps the defaults set above; fields already read before the failure
            // keep their values.
            try {
                Workflow currentWorkflow = token.getCurrentWorkflow();
                workflowId = currentWorkflow.getId();
                workflowName = currentWorkflow.getName();
                username = token.getRunningUserName();
            } catch (Throwable e) {
                IgnoredException.ignore(e);
            }
            // Example: an execution stack "a/b/c" becomes "[a]->[b]->[c]".
            String workflowIdStack = '[' + token.getWfExecutionStack().replace("/", "]->[") + ']';
            String execution = token.getId() + ':' + workflowId;
            String itemDisplayNameStack = token.getItemDisplayNameStack();
            if (itemDisplayNameStack == null) {
                itemDisplayNameStack = "<null>";
            }
            MDC.put("execution", execution);
            MDC.put("itemNameStack", itemDisplayNameStack);
            // Example: user "u", workflow "W" with id "w9", token "t1" and stack "[a]" give
            // "u:W:t1:w9:[a]".
            MDC.put("full", username + ':' + workflowName + ':' + execution + ':' + workflowIdStack);
            MDC.put("workflow", workflowId);
            MDC.put("workflowName", workflowName);
            MDC.put("workflowStack", workflowIdStack);
            MDC.put("username", username);
            MDC.put("token", token.getId());
        }
    }

    /**
     * user might have been changed
     * 
     * @param username updated user
     */
    public static void updateUsername(String username) {
        MDC.put("username", username);
    }

    /**
     * remove token parameters from MDC context must be called at the end of the
     * activity execution to make sure we won't use logging context in the further
     * logging.
     */
    public static void exit() {
        MDC.remove("execution");
        MDC.remove("itemNameStack");
        MDC.remove("full");

        MDC.remove("workflow");
        MDC.remove("workflowName");
        MDC.remove("workflowStack");
        MDC.remove("username");
        MDC.remove("token");
    }

}
