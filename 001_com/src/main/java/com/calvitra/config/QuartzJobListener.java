/*
 * Logs the start, veto and end of a Quartz job run, with its duration and any exception. It is
 * attached to a job that is started by hand, so the outcome of that run shows in the log.
 */
package com.calvitra.config;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzJobListener implements JobListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuartzJobListener.class);

    @Override
    public String getName() {
        return "QuartzJobListener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        LOGGER.info("Job {} is about to be executed", context.getJobDetail().getKey());
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        LOGGER.warn("Job {} execution was vetoed", context.getJobDetail().getKey());
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        if (jobException != null) {
            LOGGER.error("Job {} failed after {} ms", context.getJobDetail().getKey(), context.getJobRunTime(), jobException);
        } else {
            LOGGER.info("Job {} finished in {} ms", context.getJobDetail().getKey(), context.getJobRunTime());
        }
    }
}
