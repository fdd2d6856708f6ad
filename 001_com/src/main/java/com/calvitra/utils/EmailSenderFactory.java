package com.calvitra.utils;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Factory to provide email senders independent of configuration storage.
 */
public interface EmailSenderFactory {

    /**
     * Email sender configured from storage.
     *
     * @return Sender
     */
    JavaMailSender getEmailSender();

    /**
     * The From address configured for sending email.
     *
     * @return From address.
     */
    String getMailFrom();

    /**
     * Reply-to address configured for sending email.
     * @return Reply-to address.
     */
    String getMailReplyTo();

    /**
     * baseUrl to be used in emails sent to the user (this is the address of the server)
     *
     * @return Base URL
     */
    String getSeverBaseUrl();


    /**
     * A one-time sender using the credential and host information
     * passed in. It does not include a From address.
     *
     * @param host The smtp host url.
     * @param port The port to use.
     * @param username The smtp username.
     * @param rawPassword The smtp password.
     *
     * @return JavaMailSenderImpl
     */
    JavaMailSenderImpl getEmailSenderForTest(String host, int port, String username, String rawPassword);

}
