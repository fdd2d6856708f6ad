package com.vmware.o11n.service.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.o11n.service.ServerChecker;
import com.vmware.o11n.service.event.AuthenticationProviderConnected;
import com.vmware.o11n.service.event.PluginsInstalledEvent;
import com.vmware.o11n.service.event.ServerReadyToStartEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

class NodeManagerTest {
    private final List<Object> published = new ArrayList<Object>();
    private final ServerChecker checker = new ServerChecker();
    private final NodeManager node = new NodeManager(new VcoServerInstanceIdHolder("node-1"));

    NodeManagerTest() {
        node.setServerChecker(checker);
        node.setApplicationEventPublisher(new ApplicationEventPublisher() {
            @Override
            public void publishEvent(ApplicationEvent event) {
                published.add(event);
            }

            @Override
            public void publishEvent(Object event) {
                published.add(event);
            }
        });
    }

    @AfterEach
    void clear() {
        System.clearProperty("ch.dunes.ldap.demo");
    }

    @Test
    void becomesReadyOnceWhenPluginsAndAuthenticationProviderAreThere() {
        System.setProperty("ch.dunes.ldap.demo", "true");
        node.onApplicationEvent(new AuthenticationProviderConnected(checker));
        assertFalse(node.isNodeRunning(), "plug-ins are not installed yet");

        PluginsInstalledEvent plugins = new PluginsInstalledEvent(this);
        checker.onApplicationEvent(plugins);
        node.onApplicationEvent(plugins);
        node.onApplicationEvent(new AuthenticationProviderConnected(checker));

        assertTrue(node.isNodeRunning());
        assertEquals(1, published.size());
        assertTrue(published.get(0) instanceof ServerReadyToStartEvent);
        assertEquals("node-1", node.getInstanceId());
    }
}
