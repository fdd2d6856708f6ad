package com.calvitra.jobs;

import com.calvitra.aws.SqsPollerProcessor;

import io.awspring.cloud.sqs.annotation.SqsListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

/**
 * 
 *         This class is the entry point for processing a message from the Amazon
 *         SQS queue. Runs when the AWS profile is specified.
 * 
 */
@Component
@Profile("!on-premise & !test")
public class SqsPollerJob {

	private final SqsPollerProcessor receiver;

	@Autowired
	public SqsPollerJob(SqsPollerProcessor receiver) {
		this.receiver = receiver;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SqsPollerJob.class);

	/**     *
	 * @param message
	 *            This method is called and run for each email waiting to be
	 *            processing and extracted
	 */
@SqsListener(value = "${readability.aws.queue}", maxConcurrentMessages = "3", messageVisibilitySeconds = "60", pollTimeoutSeconds = "20", maxMessagesPerPoll = "3")
	public void handleMessage(@Payload String message) {
		try {
			LOGGER.debug("Processing message from SQS");
			receiver.process(message);
			LOGGER.debug("Successfully processed message from SQS");
		} catch (Exception e) {
			LOGGER.error("Failed to process SQS message. It will be returned to the queue for reprocessing.", e);
			// Rethrow to let SQS handle the redelivery/dead-letter logic
			throw new RuntimeException("Failed to process SQS message", e);
		}
	}
}
