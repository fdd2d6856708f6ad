/*
 * Jackson-bound root of the email notification parsed from an SQS message: notification type, the
 * Mail details and the Receipt, whose Action gives the S3 bucket and key of the stored email.
 * Unknown fields are ignored, so extra keys don't fail parsing.
 */
package com.calvitra.aws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageEvent {

	private String notificationType;
	private Mail mail;
	@JsonProperty("receipt")
	private Receipt receipt;

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(final String notificationType) {
		this.notificationType = notificationType;
	}

	public Mail getMail() {
		return mail;
	}

	public void setMail(final Mail mail) {
		this.mail = mail;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	@JsonProperty("receipt")
	public void setReceipt(final Receipt receipt) {
		this.receipt = receipt;
	}

}
