/*
 * Serves the logging service on top of a JPA repository of log event entities. Reads build a
 * specification from the query, count the matches first, then load one newest-first page capped by
 * a policy limit. Writes create an entity, shorten its descriptions and stamp it with the current
 * time. Purges either load the matching entities and delete them in a batch, or pass an
 * originator, a day count or a maximum straight to bulk repository deletes. Most failures are
 * logged and turned into null or an empty result rather than thrown.
 */
package com.vmware.o11n.service.logging;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.util.PolicyConstants;

import com.vmware.o11n.service.domain.VmoLogevent;
import com.vmware.o11n.service.repository.LogEventRepository;
import com.vmware.o11n.service.support.DunesObjectConvertor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the logging service.
 * 
 */
@Transactional
public class LoggingServiceImpl implements ILoggingService {

    /**
     * The same logger is passed into the entity's abbreviate helpers, so their messages show up
     * under this class.
     */
    private static final Logger log = LoggerFactory.getLogger(LoggingServiceImpl.class);

    @Autowired
    private LogEventRepository repository;

    @Override
    @Transactional(readOnly = true)
    public LogQueryResult fetchLogEvents(LogQuery query) {
        // Both the count and the page query below use this one specification, so the total count
        // and the returned elements always describe the same filter.
        Specifications<VmoLogevent> jpaQuery = LoggingSpecs.buildQuery(query);

        long count = repository.count(jpaQuery);

        LogQueryResult queryResult = new LogQueryResult();
        // The total is set even when fewer elements are loaded, so callers can tell how many
        // matches were cut off by the fetch limit.
        queryResult.setTotalCount(count);

        // With no matches the second query is skipped, and the elements are left at whatever the
        // new result object holds by default.
        if (count > 0) {
            int fetchLimit = query.getFetchLimit();
            int hardFetchLimit = PolicyConstants.getLogEventsHardFetchLimit();
            // A non-positive or oversized limit falls back to the hard limit. For example, with a
            // hard limit of 1000, a request for 0 or 5000 loads 1000 and a request for 200 loads
            // 200.
            if (fetchLimit <= 0 || fetchLimit > hardFetchLimit) {
                fetchLimit = hardFetchLimit;
            }

            // Only page 0 is read, sorted descending by timestamp, so the newest events are
            // returned and older matches are dropped.
            List<VmoLogevent> list = repository.findAll(jpaQuery,
                    new PageRequest(0, fetchLimit, Sort.Direction.DESC, "logTimeStamp")).getContent();

            queryResult.setElements(DunesObjectConvertor.convertEntityToModelObjects(list));
        }

        return queryResult;
    }

    @Override
    public void purgeLogs(Date from, Date to, int severity) {
        log.trace("--Purging Logs from '" + from + "' to '" + to + "' with severity '" + severity + "'");

        // return list of log data elements to purge
        List<VmoLogevent> logsToDelete = retrieveLogEvents(from, to, severity);

        // retrieveLogEvents never returns null, so a failed lookup turns into a batch delete of an
        // empty list.
        repository.deleteInBatch(logsToDelete);
    }

    @Override
    public LogEvent insertLogEvent(int severity, String shortDescription, String longDescription, String originatorUri, String originatorUserName,
            String originatorId) {
        log.trace("--Inserting LogEvent ( '" + severity + "', '" + longDescription + "' - originatorUri:'" + originatorUri + "' )");

        // The severity is stored as a BigDecimal because the entity holds it in that type.
        VmoLogevent newLogEvent = new VmoLogevent();
        newLogEvent.setSeverity(new BigDecimal(severity));
        newLogEvent.setShortDescription(newLogEvent.abbreviateShortDescription(shortDescription, log));
        newLogEvent.setLongDescription(newLogEvent.abbreviateLongDescription(longDescription, log));
        newLogEvent.setOriginatorUri(originatorUri);
        newLogEvent.setOriginatorUserName(originatorUserName);
        newLogEvent.setOriginatorId(originatorId);
        // The timestamp comes from the server clock at insert time, not from the caller.
        newLogEvent.setLogTimeStamp(new java.util.Date());

        try {
            // A failed save is logged and reported as null instead of being thrown, so callers
            // must check the returned event for null.
            newLogEvent = repository.save(newLogEvent);
        } catch (Exception ex) {
            log.error("Unable to insert a LogEvent", ex);
            newLogEvent = null;
        }
        if (null == newLogEvent) {
            return null;
        }
        return newLogEvent.toModel();
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> findLogEventOriginatorsForDeletion() {
        log.trace("Searching log event originators for deletion...");
        int maxEvents = PolicyConstants.getMaxLogEvents();
        // The policy's maximum event count is passed straight to the repository query, and its
        // result is returned unchanged.
        return repository.findLogEvenCandidatesToDelete(maxEvents);
    }

    @Override
    public int deleteLogEventsPerOriginator(List<String> originators, int maxEvents) {
        log.trace("Performing log event purging by originator id...");
        int res = 0;
        // The per-originator delete counts are added up, so an empty list returns 0 and a null
        // list throws NullPointerException from the for-each loop.
        for (String originator : originators)
            res += repository.deleteLogEventsPerOriginator(originator, maxEvents);
        return res;
    }

    @Override
    public int deleteExpiredLogEvents(int expireDays) {
        log.trace("Performing log event purging for expired events...");
        // For example, expireDays = 30 gives a cutoff 30 days before now, and that cutoff is
        // handed to the repository's bulk delete.
        Timestamp expiredTimestamp = calculateExpiredDate(expireDays);
        log.info("Deleting log events before: {}", expiredTimestamp);
        return repository.deleteExpireLogEvents(expiredTimestamp);
    }

    @Override
    public int deleteOrphanedLogEvents() {
        return repository.deleteOrphanedLogEvents();
    }

    @Override
    @Deprecated
    public void purgeLogEventsByDistinctOriginatorId() {
        // Any call throws. The method exists only to satisfy the interface.
        throw new UnsupportedOperationException("purgeLogEventsByDistinctOriginatorId method unavailable!");
    }

    @Override
    @Transactional(readOnly = true)
    public LogEvent getLogEventForId(String id) {

        try {
            // A missing id and a repository exception both end in null. Only the exception is
            // logged, with its message but not its stack trace.
            VmoLogevent logEvent = repository.findOne(id);
            if (logEvent == null)
                return null;
            return logEvent.toModel();
        } catch (Exception ex) {
            // return null if the log event could not be loaded
            log.warn("Unable to find a log event for id '" + id + "' (Reason : " + ex.getMessage() + ")");
            return null;
        }

    }

    @Override
    public void removeLogForOriginatorId(String originatorId) {
        int max = PolicyConstants.getMaxLogEvents();

        // Nothing is deleted when the policy maximum is not positive or no originator is given.
        if (max <= 0 || originatorId == null)
            return;

        try {
            // Every event of the originator is loaded and then deleted in one batch. Lookup or
            // delete errors are logged and swallowed.
            List<VmoLogevent> logs = repository.findAll(LoggingSpecs.withOriginatorId(originatorId), new Sort("logTimeStamp"));
            if (null != logs) {
                repository.deleteInBatch(logs);
            }
        } catch (Exception ex) {
            log.error("Unable to get event logs for originator id ('" + originatorId + "')", ex);
            return;
        }

    }

    private Timestamp calculateExpiredDate(int expireDays) {
        // Calendar uses the default time zone and rolls over month and year boundaries. For
        // example, 10 days back from the 5th of a month lands on a day in the previous month.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -expireDays);
        return new Timestamp(cal.getTimeInMillis());
    }

    private List<VmoLogevent> retrieveLogEvents(Date from, Date to, int severity) {
        log.trace("--Retrieve Logs from '" + from + "' to '" + to + "' with severity '" + severity + "'");

        List<VmoLogevent> retLogs = null;
        try {

            // Entities are loaded in ascending timestamp order.
            Sort sort = new Sort("logTimeStamp");

            // build proper query based on start/end dates
            if (from == null) {
                if (to == null) {
                    // Which specification is built depends on which bounds are given. The severity
                    // filter (greater than or equal) is always applied, and a missing from or to
                    // leaves that side of the time range open.
                    retLogs = repository.findAll(LoggingSpecs.withSeverityGreaterThanOrEqualTo(severity), sort);
                } else {
                    retLogs = repository.findAll(Specifications.where(LoggingSpecs.withLogTimeBefore(to)).and(LoggingSpecs.withSeverityGreaterThanOrEqualTo(severity)),
                            sort);
                }
            } else {
                if (to == null) {
                    retLogs = repository.findAll(Specifications.where(LoggingSpecs.withLogTimeAfter(from)).and(LoggingSpecs.withSeverityGreaterThanOrEqualTo(severity)),
                            sort);
                } else {
                    retLogs = repository.findAll(
                            Specifications.where(LoggingSpecs.withLogTimeAfter(from)).and(LoggingSpecs.withLogTimeBefore(to)).and(LoggingSpecs.withSeverityGreaterThanOrEqualTo(severity)),
                            sort);
                }
            }

        } catch (Exception ex) {
            retLogs = null;
            log.error("Unable to retrieve 'LogEventData' objects", ex);
        }

        // The result is never null, so purgeLogs can pass it straight to deleteInBatch.
        if (retLogs == null) {
            retLogs = new ArrayList<VmoLogevent>();
        }

        return retLogs;
    }

}
