/*
 * Decides once, after Spring injects its dependencies, which optional features this host supports,
 * and keeps them in a set that callers query. Each probe checks one condition and adds its feature
 * when the check passes. The conditions are the operating system, per-thread timing support in the
 * running JVM, and whether the pg_dump command can be started.
 */
package com.vmware.o11n.controlcenter.features;

import com.vmware.o11n.controlcenter.actions.ActionRepository;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class FeatureAvailabilityImpl implements FeatureAvailability, InitializingBean
{
    final private HashSet<Feature> available;

    @Autowired
    private ActionRepository actionRepository;


    public FeatureAvailabilityImpl()
    {
        available = new HashSet<Feature>();
    }

    @Override
    public Set<Feature> getAvailable()
    {
        // Returns the internal set itself, not a copy, so isAvailable sees any change a caller
        // makes to it.
        return available;
    }

    @Override
    public boolean isAvailable(Feature f)
    {
        return getAvailable().contains(f);
    }

    @Override
    public void afterPropertiesSet()
    {
        try_db_dump();
        try_toggle_debug();
        try_cpu_profiling();
        try_jmx_console();
    }

    private void try_jmx_console()
    {
        if (SystemUtils.IS_OS_LINUX)
        {
            enable(Feature.JMX_CONSOLE);
        }
    }

    private void try_cpu_profiling()
    {
        final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
        // The JVM must support both thread contention monitoring and per-thread CPU time.
        if (
                threadMxBean.isThreadContentionMonitoringSupported() &&
                        threadMxBean.isThreadCpuTimeSupported()
                )
        {
            enable(Feature.CPU_PROFILING);
        }
    }

    private void try_toggle_debug()
    {
        if (SystemUtils.IS_OS_LINUX)
        {
            enable(Feature.TOGGLE_DEBUG);
        }
    }

    private void try_db_dump()
    {
        try
        {
            final ProcessBuilder processBuilder = new ProcessBuilder("pg_dump", "--help");
            Process p = processBuilder.start();
            // Waits for the command to finish; its exit code is not checked, so a process that
            // starts is enough to enable the feature.
            p.waitFor();
            enable(Feature.DB_DUMP);
        }
        catch (IOException e)
        {
            // this means the external file pg_dump cannot be found. this feature is not available
        }
        catch (InterruptedException e)
        {
            // this means "process" was interrupted; the feature is left disabled
        }
    }

    private void enable(Feature f)
    {
        available.add(f);
    }

}
