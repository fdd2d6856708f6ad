/*
 * Runs one pass of ReadabilityJobService.autoDeleteScans per trigger firing, logging the job name
 * and fire time before it and the next fire time after; @DisallowConcurrentExecution stops a
 * second firing of this job detail from overlapping a running one.
 */
package com.calvitra.jobs;

import com.calvitra.service.ReadabilityJobService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz job that deletes scans older than their account's retention period.
 */
@Component
@DisallowConcurrentExecution
public class AutoDeleteScansJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(AutoDeleteScansJob.class);

	@Autowired
	private ReadabilityJobService readabilityJobService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		LOGGER.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

		// An exception thrown here leaves execute at once, so the next-fire-time line is not
		// logged for that run.
		readabilityJobService.autoDeleteScans();

		LOGGER.info("Next job scheduled @ {}", context.getNextFireTime());
	}
}
