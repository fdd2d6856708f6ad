/*
 * Deletes all stored chat session history once, while Spring builds this bean during startup, so
 * no chat history carries over into the new run.
 */
package com.calvitra;

import com.calvitra.service.ChatSessionHistoryService;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RemoveAllSessionChat
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoveAllSessionChat.class);

    private final ChatSessionHistoryService service;

    /**
     * Runs after constructor injection has set the service. An exception thrown here makes the
     * bean's creation fail.
     */
    @PostConstruct
    public void executeOnApplicationStartup()
    {
        LOGGER.info("Removing all session chat history");
        service.removeAllSessionChat();
    }

    public RemoveAllSessionChat(final ChatSessionHistoryService service) {
        this.service = service;
    }
}
