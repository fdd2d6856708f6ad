/*
 * JMX view of the apiExecutor thread pool, exported by the MBeanExporter of ReadabilityApplication:
 * its sizes, active threads, queue length and task counts.
 */
package com.calvitra.managers;

import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorServiceManager {

    private final ThreadPoolExecutor executor;

    public ExecutorServiceManager(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public int getActiveCount() {
        return executor.getActiveCount();
    }

    public int getPoolSize() {
        return executor.getPoolSize();
    }

    public int getCorePoolSize() {
        return executor.getCorePoolSize();
    }

    public int getMaximumPoolSize() {
        return executor.getMaximumPoolSize();
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }

    public long getTaskCount() {
        return executor.getTaskCount();
    }

    public long getCompletedTaskCount() {
        return executor.getCompletedTaskCount();
    }
}
