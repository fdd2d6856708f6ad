/*
 * Jackson module that keeps secrets out of serialized JSON. Mix-ins mark userPass and tempPassword
 * on User, aiKey on AccountSettings and clientSecret on SharepointSettings as ignored for output.
 * allowSetters = true still lets incoming JSON set those fields, and ignoreUnknown = true stops
 * extra input properties from failing deserialization. As a Spring Boot component, it is
 * registered with the auto-configured ObjectMapper.
 */
package com.calvitra.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.calvitra.domain.AccountSettings;
import com.calvitra.domain.User;
import com.calvitra.llm.SharepointSettings;

import org.springframework.stereotype.Component;

@Component
public class SecretRedactionJacksonModule extends SimpleModule {

    public SecretRedactionJacksonModule() {
        super("SecretRedactionModule");
        setMixInAnnotation(User.class, UserMixIn.class);
        setMixInAnnotation(AccountSettings.class, AccountSettingsMixIn.class);
        setMixInAnnotation(SharepointSettings.class, SharepointSettingsMixIn.class);
    }

    @JsonIgnoreProperties(value = {"userPass", "tempPassword"}, allowSetters = true, ignoreUnknown = true)
    interface UserMixIn {}

    @JsonIgnoreProperties(value = "aiKey", allowSetters = true, ignoreUnknown = true)
    interface AccountSettingsMixIn {}

    @JsonIgnoreProperties(value = "clientSecret", allowSetters = true, ignoreUnknown = true)
    interface SharepointSettingsMixIn {}
}
