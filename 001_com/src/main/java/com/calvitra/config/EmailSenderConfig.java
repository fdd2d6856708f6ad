/*
 * Registers one EmailSenderFactory bean named "emailSenderFactory". Under the "on-premise" profile
 * it is the on-premise sender; otherwise it is the cloud sender. The two profile conditions are
 * exact opposites, so exactly one definition is active.
 */
package com.calvitra.config;

import com.calvitra.utils.CloudEmailSender;
import com.calvitra.utils.EmailSenderFactory;
import com.calvitra.utils.OnPremEmailSender;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class EmailSenderConfig {

    @Bean( name = "emailSenderFactory" )
    @Profile( "on-premise" )
    public EmailSenderFactory getOnPremEmailSender() {
        return new OnPremEmailSender();
    }

    @Bean( name = "emailSenderFactory" )
    @Profile( "!on-premise" )
    public EmailSenderFactory getCloudEmailSender() {
        return new CloudEmailSender();
    }

}
