/*
 * Each firing logs the job's name and fire time, makes one call to postRequestForReadabilityInfo,
 * then logs the next fire time. @DisallowConcurrentExecution stops Quartz from starting this job
 * again while a run is still going.
 */
package com.calvitra.vtinsights.jobs;

import com.calvitra.vtinsights.InboundInsightsDataService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz job that pulls the latest readability records into the insights database.
 */
@Component
@DisallowConcurrentExecution
public class RequestForReadabilityInfoJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(RequestForReadabilityInfoJob.class);

	@Autowired
	private InboundInsightsDataService inboundInsightsDataService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		LOGGER.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

		// A runtime exception thrown here leaves the method, so the next-fire log line is skipped
		// for that run.
		inboundInsightsDataService.postRequestForReadabilityInfo();

		LOGGER.info("Next job scheduled @ {}", context.getNextFireTime());
	}
}
