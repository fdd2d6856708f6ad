/*
 * Contract for the server's log event store. insertLogEvent takes a severity, short and long
 * texts, and the originator's URI, user name and id. Clean-up comes in several forms: by date
 * range and severity, per originator with an event limit, by age in days, and for orphaned events.
 * The bulk delete methods return an int.
 */
package com.vmware.o11n.service.logging;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;

import java.util.Date;
import java.util.List;

/**
 * Log events of workflows, policies and other server objects: writing, querying and purging.
 */
public interface ILoggingService {
    LogQueryResult fetchLogEvents(LogQuery query);

    void purgeLogs(Date from, Date to, int severity);

    LogEvent insertLogEvent(int severity, String shortDescription, String longDescription, String originatorUri, String originatorUserName,
            String originatorId);

    List<String> findLogEventOriginatorsForDeletion();

    int deleteLogEventsPerOriginator(List<String> originators, int maxEvents);

    int deleteExpiredLogEvents(int expireDays);

    int deleteOrphanedLogEvents();

    @Deprecated
    void purgeLogEventsByDistinctOriginatorId();

    LogEvent getLogEventForId(String id);

    void removeLogForOriginatorId(String originatorId);
}
