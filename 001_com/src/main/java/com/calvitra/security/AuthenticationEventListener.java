/*
 * Logs the event source and the principal name for successful authentications. The two methods
 * differ only in the event type they take. InteractiveAuthenticationSuccessEvent is not a subclass
 * of AuthenticationSuccessEvent, so Spring routes each event only to the method whose parameter
 * matches it.
 */
package com.calvitra.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationEventListener {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationEventListener.class);

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        String email = event.getAuthentication().getName();
        log.info("Authentication success event. Source {}", event.getSource());
        log.info("Authentication success event. User {}" ,email);
    }

    @EventListener
    public void onSuccess(InteractiveAuthenticationSuccessEvent event) {
        String email = event.getAuthentication().getName();
        log.info("Authentication success event. Source {}", event.getSource());
        log.info("Authentication success event. User {}" ,email);
    }
}
