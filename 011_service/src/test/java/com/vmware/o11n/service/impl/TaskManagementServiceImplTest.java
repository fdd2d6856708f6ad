/*
 * Exercises task storage against the test context and the recording security double: an insert an
 * hour ahead and the sessions it opens, then the suspend, resume and delete life cycle, and two
 * refused inserts.
 */
package com.vmware.o11n.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.model.task.Task;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.security.PasswordTokenUtils;

import com.vmware.o11n.service.ITaskManagementService;
import com.vmware.o11n.service.ServiceTestContext;
import com.vmware.o11n.service.TestSecurityService;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TaskManagementServiceImplTest {
    private static AnnotationConfigApplicationContext context;
    private static ITaskManagementService tasks;
    private static TestSecurityService security;

    @BeforeAll
    static void start() {
        context = ServiceTestContext.start();
        tasks = context.getBean(ITaskManagementService.class);
        security = context.getBean(TestSecurityService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds an unsaved task whose running password is the one the security double accepts; each
     * test picks the workflow id and the date.
     */
    private static Task task(String workflowId, Date executionDate) {
        Task task = new Task(null);
        task.setName("nightly");
        task.setWorkflowId(workflowId);
        task.setExecutionDate(executionDate);
        task.setRunningUserName("jdoe");
        task.setRunningPassword("secret");
        return task;
    }

    @Test
    void schedulesATaskUnderAForkedSessionOfItsUser() throws Exception {
        // The double is shared by every test in this class, so calls from an earlier test are
        // cleared first.
        security.calls.clear();
        Task stored = tasks.insertTask(task("wf-1", new Date(System.currentTimeMillis() + 3600000L)), null);

        // the security check logs in (s-1), the task gets a delegated fork (s-3) of a login session (s-2), which is closed again
        String session = PasswordTokenUtils.extractSessionId(stored.getRunningPassword());
        // These ids hold only if no session was opened earlier in this context, since the double's
        // counter is never reset.
        assertEquals("s-3", session);
        assertEquals("[authenticate jdoe, authenticate jdoe, delegate s-2, fork s-2, invalidate s-2]", security.calls.toString());
        assertEquals("test-node", stored.getRunningInstanceId());
        assertEquals("wf-1", tasks.getTaskForId(stored.getId()).getWorkflowId());

        assertEquals(stored.getId(), tasks.suspendTask(stored, null).getId());
        assertNull(tasks.resumeTask(stored, null), "only a task in state 4 can be resumed");
        // State 4 is set directly, after which resume returns the task in state 1.
        tasks.updateTaskState(stored, 4, null);
        assertEquals(1, tasks.resumeTask(stored, null).getState());

        // Deletes through a fresh copy read back from the store.
        tasks.deleteTask(tasks.getTaskForId(stored.getId()), null);
        assertNull(tasks.getTaskForId(stored.getId()));
    }

    @Test
    void refusesTasksInThePastAndWithoutExecuteRights() {
        // new Date(0) is long past, so the insert is refused with DunesServerException.
        assertThrows(ch.dunes.util.DunesServerException.class, () -> tasks.insertTask(task("wf-1", new Date(0)), null));
        assertThrows(NotAuthorizedException.class,
                () -> tasks.insertTask(task("forbidden", new Date(System.currentTimeMillis() + 3600000L)), null));
    }
}
