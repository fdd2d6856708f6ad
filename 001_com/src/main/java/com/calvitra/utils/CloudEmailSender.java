/*
 * Supplies mail settings from injected configuration: the autowired JavaMailSender, plus the
 * sender address, reply-to address and activation URL read from calvitra properties.
 */
package com.calvitra.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class CloudEmailSender implements EmailSenderFactory {

	@Autowired
	private JavaMailSender mailSender;
	
	/**
	 * The sender address returned by getMailFrom.
	 */
	@Value("${calvitra.email_sender}")
	private String emailSender;

	@Value("${calvitra.scan_by_email_reply_to}")
	private String emailReplyTo;
	
	/**
	 * Returned by getSeverBaseUrl as the server base URL.
	 */
	@Value("${calvitra.activation_url}")
	private String url;


	@Override
	public JavaMailSender getEmailSender() {
		return mailSender;
	}

	@Override
	public String getMailFrom() {
		return emailSender;
	}

	@Override
	public String getMailReplyTo() {
		return emailReplyTo;
	}

	@Override
	public String getSeverBaseUrl() {
		return url;
	}

    @Override
    public JavaMailSenderImpl getEmailSenderForTest(String host, int port, String username, String password) {
        return null;
    }

}
