/*
 * Handles one SQS message carrying an email receipt notification. It unwraps the JSON envelope and
 * maps the inner message to MessageEvent. It then hands the stored email from S3 to
 * ScanByEmailService and deletes the S3 object. Inactive under the on-premise profile.
 */
package com.calvitra.aws;

import com.calvitra.service.ScanByEmailService;
import com.calvitra.utils.JsonParserUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("!on-premise")
public class SqsQueueProcessor implements SqsPollerProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqsQueueProcessor.class);

	@Autowired
	private S3Service s3Service;

	@Autowired
	private ScanByEmailService scanByEmailService;

	@Override
	public void process(String message) {
		JSONObject sqsEvent = new JSONObject(message);
		String messageId = sqsEvent.getString("MessageId");
		LOGGER.info("############################ Email SQS receiver Thread ID: {} Took MessageId: {}", Thread.currentThread().getId(), messageId);
		// The envelope's "Message" field is itself a JSON string, so it is parsed a second time; a
		// missing MessageId or Message field throws JSONException out of process.
		String eventMessageStr = sqsEvent.getString("Message");
		JSONObject messageObject = new JSONObject(eventMessageStr);
		MessageEvent emailDocument = JsonParserUtil.readFromString(messageObject.toString(), MessageEvent.class);
		String email = emailDocument.getMail().getSource();
		LOGGER.info("Processing scan by email from user: {}", email);

		Action action = emailDocument.getReceipt().getAction();
		// Scanning failures are logged, not rethrown, and skip the delete, so the object stays in
		// S3 after an error.
		try {
			scanByEmailService.processInboundEmail(s3Service.getMimeMessage(action), messageId);
			if (!s3Service.deleteObject(action)) {
				LOGGER.warn("Problem deleting S3 object from action: {}", action);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}
}
