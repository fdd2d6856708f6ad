/*
 * Quartz job, registered only under the on-premise profile, that polls inbound mail for the
 * installed account. On each fire it reads the first email config and the highest-id account. It
 * then checks that inbound mail is configured and a protocol is set, and passes the config to
 * either the Graph receiver or the ImapPop receiver. DisallowConcurrentExecution stops a slow poll
 * from overlapping the next trigger.
 */
package com.calvitra.jobs;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.EmailConfig;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.service.onprem.EmailConfigService;
import com.calvitra.service.onprem.OnPremiseEmailReceiverGraph;
import com.calvitra.service.onprem.OnPremiseEmailReceiverImapPop;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 
 *         This class is the standard initialization for the quartz job.
 *
 */
@Component
@DisallowConcurrentExecution
@Profile("on-premise")
public class OnPremiseEmailPollerJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(OnPremiseEmailPollerJob.class);

	@Autowired
	private OnPremiseEmailReceiverImapPop onPremiseEmailReceiver;

	@Autowired
	private OnPremiseEmailReceiverGraph onPremiseEmailReceiverGraph;

	@Autowired
	private EmailConfigService emailConfigService;

	@Autowired
	private AccountStore accountDao;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		LOGGER.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

		EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
		// Takes the account with the highest id; LicenseUtil refuses installs with more than one
		// account, so this is normally the only one.
		Account account = accountDao.findFirstByOrderByIdDesc();
		if (account != null) {
			// The protocol must be non-null and non-blank; a whitespace-only value counts as unset
			// and goes to the error log below.
			if (account.isInboundConfigured() && emailConfig != null && emailConfig.getInboundEmailProtocol() != null
					&& emailConfig.getInboundEmailProtocol().trim().length() != 0) {
				try {
					// Any protocol containing "graph", such as "ms-graph", goes to the Graph
					// receiver, and every other non-blank value, such as "imap", goes to the
					// ImapPop receiver. The check is case-sensitive.
					if(emailConfig.getInboundEmailProtocol().contains("graph")){
						onPremiseEmailReceiverGraph.downloadAndProcessEmails(emailConfig);
					}
					else{
						onPremiseEmailReceiver.downloadAndProcessEmails(emailConfig);
					}
				} catch (PasswordEncryptionException e) {
					// Only a password decryption failure is caught here; it is logged, and the job
					// still goes on to log its next fire time.
					LOGGER.error("Failed to run OnPremiseEmailPollerJob due to error decrypting password");
				}
			} else {
				LOGGER.error("Inbound email configuration not setup yet");
			}

		} else {
			LOGGER.error("No account has been set up");
		}

		LOGGER.info("Next job scheduled @ {}", context.getNextFireTime());
	}
}
