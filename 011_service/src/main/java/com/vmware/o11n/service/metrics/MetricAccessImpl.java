/*
 * Publishes workflow gauges and rate meters into a shared MetricRegistry, and gives out named
 * timers and histograms for attribute access, finders, relations and REST calls.
 * afterPropertiesSet must run first: it creates the cached WorkflowStatisticsImpl that the three
 * gauges read, and it starts a daemon thread. That thread asks the statistics to snapshot resource
 * usage every 5 seconds until destroy interrupts it. Most timers, meters and histograms are
 * fetched get-or-create by name, so repeated calls share one metric.
 */
package com.vmware.o11n.service.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class MetricAccessImpl implements MetricAccess, InitializingBean, DisposableBean {
    @Autowired
    private MetricRegistry metricRegistry;

    /**
     * When the property is absent the expression gives 10. The initializer value of 5 is used only
     * if no value is injected.
     */
    @Value("#{environment['com.vmware.o11n.cc.metric.timeout-seconds']?:10}")
    private int metricsCacheTimeout = 5;

    /**
     * This stays null until afterPropertiesSet, so reading a gauge before then throws
     * NullPointerException.
     */
    private WorkflowStatistics workflowsStatistics;

    /**
     * It is volatile so that destroy, which may run on another thread, sees the thread started in
     * afterPropertiesSet.
     */
    private volatile Thread updaterThread;

    private final ExecutionGauge runningGauge = new ExecutionGauge("running");

    private final ExecutionGauge suspendedGauge = new ExecutionGauge("waiting-signal");

    private final ExecutionGauge interactionGauge = new ExecutionGauge("waiting");

    /**
     * Each gauge picks one entry from the statistics' cached map. The state string must match one
     * of the keys WorkflowStatisticsImpl.loadValue puts into that map.
     */
    private class ExecutionGauge implements Gauge<ExecutionSet> {
        private String state;

        ExecutionGauge(String workflowState) {
            this.state = workflowState;
        }

        @Override
        public ExecutionSet getValue() {
            return workflowsStatistics.getValue().get(this.state);
        }
    }

    protected Counter counter(String name) {
        // register adds a new Counter and throws if the name is already taken, unlike histogram
        // and meter, which return the existing metric.
        return metricRegistry.register(name, new Counter());
    }

    protected Histogram histogram(String name) {
        return metricRegistry.histogram(name);
    }

    protected Meter meter(String name) {
        return metricRegistry.meter(name);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The cache timeout is read only here, so changing it with setMetricsCacheTimeout after
        // this call has no effect.
        workflowsStatistics = new WorkflowStatisticsImpl(Clock.defaultClock(), metricsCacheTimeout, TimeUnit.SECONDS);

        // register rejects duplicate names, so running this setup twice against the same registry
        // throws.
        metricRegistry.register("runningWorkflows:gauge", runningGauge);
        metricRegistry.register("waitingWorkflows:gauge", suspendedGauge);
        metricRegistry.register("userInteractionWorkflows:gauge", interactionGauge);

        // pre-register statistical meters
        workflowSubmitRate();
        workflowFailureRate();
        workflowCompleteRate();

        try {
            // JVMs that do not support contention or CPU time monitoring throw
            // UnsupportedOperationException, which is ignored.
            ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
            tmbean.setThreadContentionMonitoringEnabled(true);
            tmbean.setThreadCpuTimeEnabled(true);
        } catch (UnsupportedOperationException e) {
            // ignore
        }

        updaterThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        // A failing snapshot is printed and the loop goes on, so one bad pass does
                        // not stop later updates.
                        workflowsStatistics.snapshotResourceUsageTracking();
                    } catch (Throwable e) {
                        // print and keep updating
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        // An interrupt, from destroy or one pending from the snapshot, resets the
                        // flag and ends the loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }, "resource usage updater");
        // As a daemon thread it does not keep the JVM alive at shutdown.
        updaterThread.setDaemon(true);
        updaterThread.start();
    }

    @Override
    public void destroy() throws Exception {
        // The field is copied to a local first because it is set to null right after the
        // interrupt.
        Thread t = updaterThread;
        if (t != null) {
            t.interrupt();
            updaterThread = null;
        }
    }

    @Override
    public <T> T timeAttributeAccess(String type, String attr, Callable<T> callback) throws Exception {
        // Timer.time records how long the callback takes and passes on its result or exception.
        // For example, type "VM" and attr "name" time under "Call:VM.name".
        return timeAttributeAccess(type, attr).time(callback);
    }

    @Override
    public Timer timeAttributeAccess(String type, String attr) {
        return metricRegistry.timer("Call:" + type + "." + attr);
    }

    @Override
    public <T> T timeFinder(String type, Callable<T> callback) throws Exception {
        return timeFinder(type).time(callback);
    }

    @Override
    public Timer timeFinder(String type) {
        return metricRegistry.timer("Find:" + type);
    }

    @Override
    public <T> T timeFindRelation(String parentType, String relationName, Callable<T> callback) throws Exception {
        return timeFindRelation(parentType, relationName).time(callback);
    }

    @Override
    public Timer timeFindRelation(String parentType, String relationName) {
        // For example, parent "Host" and relation "vms" give the timer name
        // "FindRelation:Host:vms".
        return metricRegistry.timer("FindRelation:" + parentType + ":" + relationName);
    }

    @Override
    public <T> T time(String name, Callable<T> callback) throws Exception {
        // The name is used as given, with no prefix.
        return metricRegistry.timer(name).time(callback);
    }

    @Override
    public Meter workflowSubmitRate() {
        return metricRegistry.meter("submittedWorkflows:rate");
    }

    @Override
    public Meter workflowFailureRate() {
        return metricRegistry.meter("failedWorkflows:rate");
    }

    @Override
    public Meter workflowCompleteRate() {
        return metricRegistry.meter("completedWorkflows:rate");
    }

    @Override
    public <T> T timeRestCall(String route, Callable<T> callback) throws Exception {
        return timeRestCall(route).time(callback);
    }

    @Override
    public Timer timeRestCall(String route) {
        // Requests, request sizes and response sizes are kept under separate prefixes, so one
        // route gets three distinct metrics.
        return metricRegistry.timer("RequestTime:" + route);
    }

    @Override
    public void sizeRestRequest(String route, long size) throws Exception {
        // just update the metric
        metricRegistry.histogram("RequestSize:" + route).update(size);
    }

    @Override
    public void sizeRestResponse(String route, long size) throws Exception {
        metricRegistry.histogram("ResponseSize:" + route).update(size);
    }

    @Override
    public WorkflowStatistics workflowStatistics() {
        return workflowsStatistics;
    }

    public void setMetricsCacheTimeout(int timeout) {
        // This only has an effect if it is called before afterPropertiesSet.
        metricsCacheTimeout = timeout;
    }
}
