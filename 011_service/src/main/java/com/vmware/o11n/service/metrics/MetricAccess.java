/*
 * Contract for the server's metrics. Each timing operation comes in two forms: one runs a Callable
 * and returns its result, declaring Exception because the Callable may throw, and the other
 * returns the Codahale Timer for the caller to use directly. Meters track workflow submissions,
 * failures and completions, sizes are recorded per REST route, and workflowStatistics gives the
 * live run gauge.
 */
package com.vmware.o11n.service.metrics;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

import java.util.concurrent.Callable;

/**
 * Named timers, meters and sizes of the server, and the live workflow statistics.
 */
public interface MetricAccess {
    <T> T timeAttributeAccess(String type, String attr, Callable<T> callback) throws Exception;

    Timer timeAttributeAccess(String type, String attr);

    <T> T timeFinder(String type, Callable<T> callback) throws Exception;

    Timer timeFinder(String type);

    <T> T timeFindRelation(String parentType, String relationName, Callable<T> callback) throws Exception;

    Timer timeFindRelation(String parentType, String relationName);

    <T> T time(String name, Callable<T> callback) throws Exception;

    Meter workflowSubmitRate();

    Meter workflowFailureRate();

    Meter workflowCompleteRate();

    <T> T timeRestCall(String route, Callable<T> callback) throws Exception;

    Timer timeRestCall(String route);

    void sizeRestRequest(String route, long size) throws Exception;

    void sizeRestResponse(String route, long size) throws Exception;

    WorkflowStatistics workflowStatistics();
}
