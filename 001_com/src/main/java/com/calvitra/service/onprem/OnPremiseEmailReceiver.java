/*
 * Declares inbound mail handling for on-premise installs: fetching and processing mail for an
 * EmailConfig, handling one MimeMessage, and testing a connection with the outcome returned as a
 * Message.
 */
package com.calvitra.service.onprem;

import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.Message;
import com.calvitra.exceptions.PasswordEncryptionException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.springframework.context.annotation.Profile;

@Profile("on-premise")
public interface OnPremiseEmailReceiver {

   void downloadAndProcessEmails(EmailConfig emailConfig) throws PasswordEncryptionException;

   void receive(MimeMessage emailMessage, EmailConfig emailConfig) throws MessagingException;
   
   Message testConnection(EmailConfig emailConfig);

}
