/*
 * A Spring factory bean that builds the MetricRegistry and, depending on four flags set through
 * its setters, adds optional features to it. These are a JMX reporter under a domain, JVM memory,
 * buffer pool, thread, GC and file descriptor metrics, a log4j root appender that meters log
 * events, and an SLF4J reporter that writes every metric once a minute to the "metrics" logger.
 * The two reporters are kept in fields so that destroyInstance can stop them.
 */
package com.vmware.o11n.service.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Slf4jReporter;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.codahale.metrics.log4j.InstrumentedAppender;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;

import org.apache.log4j.LogManager;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class MetricRegistryFactoryBean extends AbstractFactoryBean<MetricRegistry> {
    /**
     * When the domain is null, no JMX reporter is started.
     */
    private String domain;

    private boolean jvm;

    private boolean instrumentLoggers;

    private boolean reportToFile;

    private JmxReporter jmxReporter;

    private Slf4jReporter fileReporter;

    @Override
    public Class<?> getObjectType() {
        return MetricRegistry.class;
    }

    @Override
    protected void destroyInstance(MetricRegistry instance) throws Exception {
        // Each reporter is set to null after it is stopped, so a second destroy call does nothing.
        if (fileReporter != null) {
            fileReporter.stop();
            fileReporter = null;
        }
        if (jmxReporter != null) {
            jmxReporter.stop();
            jmxReporter = null;
        }
    }

    @Override
    protected MetricRegistry createInstance() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        if (domain != null) {
            // The JMX reporter is started only when a domain is set. It is kept so that this bean
            // stops it on destroy.
            jmxReporter = JmxReporter.forRegistry(registry).inDomain(domain).build();
            jmxReporter.start();
        }
        if (jvm) {
            // The buffer pool metrics read the platform MBean server, while the other sets use the
            // JVM management beans directly.
            MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

            MetricSet ms = new MemoryUsageGaugeSet();
            registry.registerAll(ms);

            ms = new BufferPoolMetricSet(platformMBeanServer);
            registry.registerAll(ms);

            ms = new ThreadStatesGaugeSet();
            registry.registerAll(ms);

            ms = new GarbageCollectorMetricSet();
            registry.registerAll(ms);

            // This gauge reports the ratio of open to maximum file descriptors.
            registry.register("file-descriptors", new FileDescriptorRatioGauge());
        }

        if (instrumentLoggers) {
            InstrumentedAppender appender = new InstrumentedAppender(registry);
            // activateOptions is called before the appender is attached, as the log4j appender
            // contract requires, so it is ready for the first event.
            appender.activateOptions();
            LogManager.getRootLogger().addAppender(appender);
        }

        if (reportToFile) {
            // Rates are reported per second and durations in milliseconds.
            fileReporter = Slf4jReporter.forRegistry(registry).outputTo(LoggerFactory.getLogger("metrics"))
                    .convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS).build();
            fileReporter.start(1, TimeUnit.MINUTES);
        }
        return registry;
    }

    public boolean isJvm() {
        return jvm;
    }

    public void setJvm(boolean jvm) {
        this.jvm = jvm;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isInstrumentLoggers() {
        return instrumentLoggers;
    }

    /**
     * The parameter named log4j sets the instrumentLoggers flag.
     */
    public void setInstrumentLoggers(boolean log4j) {
        this.instrumentLoggers = log4j;
    }

    public boolean isReportToFile() {
        return reportToFile;
    }

    public void setReportToFile(boolean reportToFile) {
        this.reportToFile = reportToFile;
    }
}
