/*
 * Exercises the logging service against a Spring context that is started once for the whole class.
 * Events are inserted for several originators, then read back by severity, by originator and with
 * a fetch limit, looked up by id, removed per originator and trimmed to a count. Both tests share
 * one context and one database, so each test writes under its own originator ids and its counts do
 * not depend on the other test.
 */
package com.vmware.o11n.service.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;

import com.vmware.o11n.service.ServiceTestContext;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LoggingServiceImplTest {
    private static AnnotationConfigApplicationContext context;
    private static ILoggingService logging;

    @BeforeAll
    static void start() {
        context = ServiceTestContext.start();
        // Looked up by interface once; the static field is shared by both tests.
        logging = context.getBean(ILoggingService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void storesAndQueriesLogEventsBySeverityAndOriginator() {
        logging.insertLogEvent(0, "started", "run started", "dunes://Workflow/wf-a", "jdoe", "wf-a");
        logging.insertLogEvent(2, "failed", "run failed", "dunes://Workflow/wf-a", "jdoe", "wf-a");
        LogEvent other = logging.insertLogEvent(2, "failed", "other failed", "dunes://Workflow/wf-b", "jdoe", "wf-b");

        LogQuery query = new LogQuery();
        query.setOriginatorId("wf-a");
        // Originator wf-a excludes the wf-b event, and a minimum severity of 1 excludes the
        // severity-0 "started" event, so one of the three events matches.
        query.setMinSeverity(1);
        LogQueryResult result = logging.fetchLogEvents(query);
        assertEquals(1, result.getTotalCount());
        assertEquals("run failed", result.getElements().get(0).getLongDescription());

        // the fetch limit caps the page, not the total
        LogQuery capped = new LogQuery();
        capped.setOriginatorId("wf-a");
        // Both wf-a events match this query, but only one is returned on the page while the total
        // still counts both.
        capped.setFetchLimit(1);
        LogQueryResult page = logging.fetchLogEvents(capped);
        assertEquals(1, page.getElements().size());
        assertEquals(2, page.getTotalCount());

        assertEquals("other failed", logging.getLogEventForId(other.getId()).getLongDescription());
        // Removing by originator deletes the only wf-b event, so looking up its id afterwards
        // gives null.
        logging.removeLogForOriginatorId("wf-b");
        assertNull(logging.getLogEventForId(other.getId()));
    }

    @Test
    void trimsTheOldEventsOfAnOriginator() throws Exception {
        for (int i = 0; i < 5; i++) {
            logging.insertLogEvent(0, "step " + i, "step " + i, "dunes://Workflow/wf-c", "jdoe", "wf-c");
            // The pause gives each event its own timestamp, so the newest-first order that the
            // trim depends on has no ties.
            Thread.sleep(5);
        }
        // events older than the (limit+1)th newest go: with a limit of 2, 3 of 5 stay
        assertEquals(2, logging.deleteLogEventsPerOriginator(Arrays.asList("wf-c"), 2));
        LogQuery query = new LogQuery();
        query.setOriginatorId("wf-c");
        assertEquals(3, logging.fetchLogEvents(query).getTotalCount());
    }
}
