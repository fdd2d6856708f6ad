/*
 * Quartz job that logs when it fires, hands all the work to the deletion service and then logs the
 * next fire time; Quartz never runs two executions of this job detail at once.
 */
package com.calvitra.jobs;

import com.calvitra.service.ExpiredAccountDeletionJobService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz job that deletes long-expired and inactive accounts.
 */
@Component
@DisallowConcurrentExecution
public class AutoDeleteExpiredAccountsJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(AutoDeleteExpiredAccountsJob.class);

	/**
	 * Quartz creates job instances itself, so this field is set only when its job factory
	 * autowires them from the Spring context.
	 */
	@Autowired
	private ExpiredAccountDeletionJobService expiredAccountDeletionJobService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		LOGGER.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

		expiredAccountDeletionJobService.deleteExpiredAccounts();

		LOGGER.info("Next job scheduled @ {}", context.getNextFireTime());
	}
}
