/*
 * Reads an email_config properties file into an EmailConfig, stores it through EmailConfigService,
 * and then deletes or backs up the file. parseEmailConfigFile turns the plain inbound and SMTP
 * keys into fields with defaults and gathers every "override.inbound." key into one
 * newline-separated text block. Saving, deleting and backing up are separate calls, so the caller
 * picks the order, normally parse, save, then remove or back up the file.
 */
package com.calvitra.utils;

import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.service.onprem.EmailConfigService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailConfigToDB {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailConfigToDB.class);

    /**
     * Name of the properties file this class expects to read.
     */
    public static final String CONFIG_FILE = "email_config.properties";

    @Autowired
    EmailConfigService emailConfigService;

    /**
     * Parses the properties file passed in to construct a
     * EmailConfig object to pass to the data store service.
     *
     * @param propertiesFile the user-supplied email_config.properties file.
     * @return EmailConfig the parsed email configuration.
     */
    public EmailConfig parseEmailConfigFile(File propertiesFile) throws ConfigurationException, PasswordEncryptionException {
        // Create the configuration parameters
        Parameters params = new Parameters();

        // Set the configuration file to be loaded
        FileBasedConfiguration configuration
            = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                .configure(params.fileBased().setFile(propertiesFile))
                .getConfiguration();
        // A missing or blank inbound_port becomes 0; any other value is read with getInt, so
        // non-numeric text fails the whole parse.
        ImapPopAuth inboundAuth = ImapPopAuth.builder()
                                             .username(configuration.getString("inbound_username", ""))
                                             .port(configuration.getString("inbound_port", "").isEmpty() ? 0 : configuration.getInt("inbound_port"))
                                             .server(configuration.getString("inbound_server", ""))
                                             .build();
        inboundAuth.setPassword(configuration.getString("inbound_password", ""));

        // Build an EmailConfig object to pass to the data store service.
        EmailConfig emailConfig = EmailConfig.builder()
                                             .inboundEmailProtocol(configuration.getString("inbound_email_protocol", ""))
                                             .inboundAuthNonGraph(inboundAuth)
                                             .smtpPort(configuration.getInt("smtp_port", 25))
                                             .smtpServer(configuration.getString("smtp_server", ""))
                                             .smtpUsername(configuration.getString("smtp_username", ""))
                                             .mailFrom(configuration.getString("mail_from", ""))
                                             .acceptedDomains(configuration.getString("accepted_domains", ""))
                                             .acceptUnregistered(!configuration.getString("accept_unregistered", "").isEmpty()
                && configuration.getBoolean("accept_unregistered"))
                                             .baseUrl(configuration.getString("base_url", ""))
                                             .build();
        // smtp_password has no default and stays null when missing, unlike the keys above, which
        // fall back to empty text, 25 for smtp_port, and false for a missing or blank
        // accept_unregistered.
        emailConfig.setSmtpPassword(configuration.getString("smtp_password"));

        // handles overrides for inbound section
        String overrideInboundPrefix = "override.inbound";
        // Returns keys below the prefix; the prefix plus its dot is cut off, so
        // "override.inbound.mail.imap.timeout=5000" becomes the line "mail.imap.timeout=5000".
        Iterator<String> iterator = configuration.getKeys(overrideInboundPrefix);
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = configuration.getString(key);

            // A key with no value is written as "key=" rather than skipped.
            if (value == null) {
                value = "";
            }

            builder.append(key.substring(overrideInboundPrefix.length() + 1) + "=" + value + "\n");
        }

        // With no override keys, the inbound overrides on the config are left untouched rather
        // than set to empty text.
        if (builder.length() > 0) {
            emailConfig.setInboundOverrides(builder.toString());
        }

        return emailConfig;
    }

    /**
     * Saves an EmailConfig object to persistent storage via
     * the EmailConfigService
     *
     * @param config the EmailConfig object to save.
     */
    public void saveEmailConfigToDB(EmailConfig config) {
        emailConfigService.save(config);
    }

    /**
     * Deletes the config file from the file system.
     *
     * @param path the Path of the file to delete.
     * @throws IOException if the file cannot be deleted
     */
    public void deleteEmailConfigFile(Path path) throws IOException {
        // Throws if the file is missing or cannot be removed; nothing is logged here.
        Files.delete(path);
    }

    /**
     * Renames the config file to a ".backup" file, replacing any previous backup.
     *
     * @param path the Path of the file to rename.
     */
    public void backupEmailConfigFile(Path path) {
        // Look for, and delete, a previous backup file
        String backupFilename = path.toString() + ".backup";
        File backupFile = new File(backupFilename);
        // An old backup must be removed first because renameTo does not replace an existing file
        // on every platform.
        if (backupFile.exists()) {
            try {
                Files.delete(backupFile.toPath());
            } catch (IOException e) {
                // A failed delete is only logged; the rename below is still tried and will likely
                // fail too.
                LOGGER.error("File {} was not deleted", backupFilename, e);
            }
        }
        // Rename the config file to a backup file
        boolean renameConfirmation = path.toFile().renameTo(backupFile);
        // Rename failure is logged, not thrown, so the caller cannot tell whether the file was
        // moved.
        if (renameConfirmation == false) {
            LOGGER.error("File {} was not renamed", path.toFile().getName());
        }
    }
}
