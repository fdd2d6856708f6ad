/*
 * Stores workflow tokens and sub-workflow links through the runtime service on the test context,
 * then checks the lookups, counts and cascading delete that build on a token's execution stack and
 * its links. The two tests use different root workflows, wf-1 and wf-2, so neither test's counts
 * include the other's tokens, whatever the run order.
 */
package com.vmware.o11n.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.UserToken;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.ServiceTestContext;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class WorkflowRuntimeServiceImplTest {
    private static AnnotationConfigApplicationContext context;
    private static IWorkflowRuntimeService runtime;

    @BeforeAll
    static void start() {
        context = ServiceTestContext.start();
        runtime = context.getBean(IWorkflowRuntimeService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Inserts a token whose execution stack names its workflow path, for example "wf-2/wf-3" for
     * wf-3 called from wf-2, with minimal content and a security context from a plain UserToken;
     * returns the stored token with its id.
     */
    private static WorkflowToken insertToken(String stack, String state) throws Exception {
        WorkflowToken token = new WorkflowToken(null);
        token.setName("deploy");
        token.setWfExecutionStack(stack);
        token.setGlobalState(state);
        token.setStartDate(new Date());
        WorkflowTokenContent content = new WorkflowTokenContent(null);
        content.setXmlAttributeStacks("<stacks/>");
        WorkflowExecutionSecurityContext ctx = WorkflowExecutionSecurityContext.createNew(null, new UserToken("jdoe", "secret"));
        return runtime.insertWorkflowToken(token, content, ctx);
    }

    @Test
    void storesATokenWithItsContent() throws Exception {
        WorkflowToken token = insertToken("wf-1", "running");
        assertEquals("running", runtime.getWorkflowTokenForId(token.getId()).getGlobalState());
        assertEquals("<stacks/>", runtime.getWorkflowTokenContent(token).getXmlAttributeStacks());
        // 1, since only this test stores tokens under wf-1.
        assertEquals(1, runtime.getWorkflowTokensForRootWorkflowId("wf-1").size());

        runtime.deleteWorkflowToken(token);
        assertNull(runtime.getWorkflowTokenForId(token.getId()));
    }

    @Test
    void linksSubWorkflowRunsToTheirCaller() throws Exception {
        WorkflowToken parent = insertToken("wf-2", "running");
        // Stored as completed so that findCompletedWorkflowTokenIdsOrderedByStartDate returns it
        // and deleting the parent removes it.
        WorkflowToken child = insertToken("wf-2/wf-3", "completed");
        SubWorkflowToken link = new SubWorkflowToken(null);
        link.setWorkflowId("wf-3");
        // The link ties the child's token to the parent's token, which the parent lookup and child
        // count below rely on.
        link.setWorkflowTokenId(child.getId());
        link.setParentWfTokenId(parent.getId());
        SubWorkflowTokenContent content = new SubWorkflowTokenContent(null);
        content.setXmlAttributeStacks("<sub/>");
        SubWorkflowToken stored = runtime.insertSubWorkflowToken(link, content);

        assertNotNull(stored.getId());
        assertEquals("<sub/>", runtime.getSubWorkflowTokenContent(stored).getXmlAttributeStacks());
        // Exactly one run comes back for the parent, and it is the child.
        assertEquals(child.getId(), runtime.getWorkflowTokensForParentWorkflowTokenId(parent.getId()).iterator().next().getId());
        assertEquals(1, runtime.getChildsCountForWorkflowToken(parent));
        // runs of a workflow include the runs of its sub-workflows
        assertEquals(2, runtime.getChildsCountForWorkflow(new Workflow(null, "wf-2")));
        // Offset 0 and page size 10; only the child is completed, so it is the first id.
        assertEquals(child.getId(), runtime.findCompletedWorkflowTokenIdsOrderedByStartDate("wf-2", 0, 10).get(0));

        // deleting the caller's run deletes its finished sub-workflow run and the link to it
        runtime.deleteWorkflowToken(parent);
        // Both the child run and the link are gone after the parent's delete.
        assertNull(runtime.getWorkflowTokenForId(child.getId()));
        assertNull(runtime.getSubWorkflowTokenForId(stored.getId()));
    }
}
