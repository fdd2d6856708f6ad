/*
 * On each context refresh in the on-premise profile, moves the email settings from a properties
 * file into the database. If an EmailConfig row already exists, it logs that row and stops.
 * Otherwise, when email_config.properties exists, EmailConfigToDB parses it, saves the result and
 * backs up the file, in that order. A failure in any of those three steps is logged and swallowed,
 * so the refresh continues.
 */
package com.calvitra;

import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.EmailConfigStore;
import com.calvitra.utils.EmailConfigToDB;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Profile("on-premise")
@Component
public class EmailConfigApplicationStartupListener implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailConfigApplicationStartupListener.class);

    @Autowired
    EmailConfigStore emailConfigStore;

    @Autowired
    EmailConfigToDB emailConfigToDB;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        EmailConfig emailConfigFromDb = emailConfigStore.findFirstByOrderByIdAsc();
        if (emailConfigFromDb != null) {
            LOGGER.info("Found email configuration in database, no need to migrate");
            LOGGER.info("Email config is {}", emailConfigFromDb);
            return;
        }

        // The path is relative, so the file is resolved against the process's current working
        // directory. A missing file means there is nothing to move, and the listener returns
        // quietly.
        File emailConfigFile = new File("email_config.properties");
        if (!emailConfigFile.exists()) {
            return;
        }

        try {
            EmailConfig emailConfig = emailConfigToDB.parseEmailConfigFile(emailConfigFile);
            emailConfigToDB.saveEmailConfigToDB(emailConfig);
            emailConfigToDB.backupEmailConfigFile(emailConfigFile.toPath());
        } catch (Exception e) {
            LOGGER.error("Error saving and backing up email configuration {}: ", emailConfigFile, e);
        }
    }
}
