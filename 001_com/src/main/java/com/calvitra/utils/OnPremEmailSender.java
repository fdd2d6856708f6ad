/*
 * Builds Spring mail senders from the first stored email configuration, and reads the sender
 * address and server base URL from the same record. Each getter asks the config service again, so
 * a changed record is picked up on the next call. A second method builds a sender only from
 * supplied values, so settings can be tried before they are saved.
 */
package com.calvitra.utils;

import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.EmailConfig;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.service.onprem.EmailConfigService;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class OnPremEmailSender implements EmailSenderFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremEmailSender.class);

    @Autowired
    private EmailConfigService emailConfigService;

    @Autowired
    private AccountInfo accountInfo;

    @Override
    public JavaMailSender getEmailSender() {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();

        LOGGER.info("creating on prem mail sender");

        Properties mailProperties = new Properties();

        // When the account reports SMTP as not configured, an empty sender with no host, port or
        // properties is returned, not null.
        if (accountInfo.isSmtpConfigured()) {
            mailProperties.put("mail.smtp.starttls.enable", true);

            EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();

            mailSender.setHost(emailConfig.getSmtpServer());
            mailSender.setPort(emailConfig.getSmtpPort());
            mailSender.setUsername(emailConfig.getSmtpUsername());
            // If decrypting the stored password fails, the error is logged and the sender is still
            // returned with no password set.
            try {
                mailSender.setPassword(emailConfig.getSmtpPassword());
            } catch (PasswordEncryptionException e) {
                LOGGER.error("Failed to decrypt password for email sender; the sender has no password set", e);
            }
            mailSender.setJavaMailProperties(mailProperties);
            mailSender.setDefaultEncoding("UTF-8");
        }
        return mailSender;
    }

    @Override
    public JavaMailSenderImpl getEmailSenderForTest(final String host,
                                                    final int port,
                                                    final String username,
                                                    final String password) {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();

        LOGGER.info("creating on prem mail sender for test");

        Properties mailProperties = new Properties();

        mailProperties.put("mail.smtp.starttls.enable", true);

        // Authentication is requested only when a password is supplied, so passing null tests the
        // server without logging in.
        if (password != null) {
            mailProperties.put("mail.smtp.auth", "true");
        } else {
            mailProperties.put("mail.smtp.auth", "false");
        }

        mailSender.setPort(port);
        mailSender.setHost(host);
        mailSender.setUsername(username);
        mailSender.setPassword(password);

        // Unlike getEmailSender, no default encoding is set on this sender.
        mailSender.setJavaMailProperties(mailProperties);

        return mailSender;
    }

    @Override
    public String getMailFrom() {
        EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
        return emailConfig.getMailFrom();
    }

    @Override
    public String getMailReplyTo() {
        // Returns the same stored mail-from value as getMailFrom.
        EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
        return emailConfig.getMailFrom();
    }

    @Override
    public String getSeverBaseUrl() {
        EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
        return emailConfig.getBaseUrl();
    }
}
