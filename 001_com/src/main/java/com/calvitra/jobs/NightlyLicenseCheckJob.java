/*
 * Calls ReadabilityJobService.nightlyLicenseCheck once per trigger firing and logs the job name
 * and fire time before it and the next fire time after; @DisallowConcurrentExecution means a slow
 * run delays the next firing of this job detail rather than overlapping it.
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
 * Quartz job that emails account admins when their license expires in 30 or 60 days.
 */
@Component
@DisallowConcurrentExecution
public class NightlyLicenseCheckJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(NightlyLicenseCheckJob.class);

	@Autowired
	private ReadabilityJobService readabilityJobService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		LOGGER.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

		readabilityJobService.nightlyLicenseCheck();

		// getNextFireTime is null once the trigger has no further firings.
		LOGGER.info("Next job scheduled @ {}", context.getNextFireTime());
	}
}
