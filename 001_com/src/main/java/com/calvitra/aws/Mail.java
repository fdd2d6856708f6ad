/*
 * Jackson-bound holder for the mail part of an inbound email notification: message ID, sender
 * address (read by SqsQueueProcessor as the user's email) and timestamp. Unknown JSON fields are
 * ignored.
 */
package com.calvitra.aws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Mail {

	private String messageId;
	private String source;
	private Timestamp timestamp;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final Timestamp timestamp) {
		this.timestamp = timestamp;
	}

}
