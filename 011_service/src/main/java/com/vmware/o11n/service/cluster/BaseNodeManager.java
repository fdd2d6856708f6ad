/*
 * Base for cluster node managers that decides when a starting node is ready to run. A node is
 * ready only when plugins are installed and an authentication provider is available, and either
 * event can arrive first. The plugin event checks the provider actively, and the provider event
 * reads ServerChecker's plugin flag. Whichever check passes while isNodeStarting() is true sets a
 * JVM system property and calls the subclass's publishServerReadyToRun. setServerChecker must be
 * called before these events arrive.
 */
package com.vmware.o11n.service.cluster;

import ch.dunes.util.VersionReader;

import com.vmware.o11n.service.ServerChecker;
import com.vmware.o11n.service.event.AuthenticationProviderConnected;
import com.vmware.o11n.service.event.PluginsInstalledEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

public abstract class BaseNodeManager implements ApplicationListener<ApplicationEvent>, ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(BaseNodeManager.class);

    private VcoServerInstanceIdHolder vcoIdHolder;

    /**
     * Read once when the class loads and shared by all subclasses.
     */
    protected static final String VCO_LOGO = VersionReader.getVCOLogo();

    private String serverVersion = null;

    private ServerChecker serverChecker;
    private ApplicationEventPublisher applicationEventPublisher;

    public BaseNodeManager(VcoServerInstanceIdHolder vcoIdHolder) {
        this.setVcoIdHolder(vcoIdHolder);
    }

    protected String getServerVersion() {
        return VersionReader.getVersion();
    }

    public VcoServerInstanceIdHolder getVcoIdHolder() {
        return vcoIdHolder;
    }

    public void setVcoIdHolder(VcoServerInstanceIdHolder vcoIdHolder) {
        this.vcoIdHolder = vcoIdHolder;
    }

    public void setServerChecker(ServerChecker serverChecker) {
        this.serverChecker = serverChecker;
    }

    public ServerChecker getServerChecker() {
        return serverChecker;
    }

    /**
     * Dispatches plugin installation and authentication provider connection events.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Every other event type reaches this listener too and is ignored.
        if (event instanceof PluginsInstalledEvent) {
            handlePluginsInstalledEvent((PluginsInstalledEvent) event);
        } else if (event instanceof AuthenticationProviderConnected) {
            handleAuthenticationProviderConnectedEvent((AuthenticationProviderConnected) event);
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    protected ApplicationEventPublisher getApplicationEventPublisher() {
        return applicationEventPublisher;
    }

    protected void handleAuthenticationProviderConnectedEvent(AuthenticationProviderConnected event) {
        // This event comes from ServerChecker's trigger; if plugins are not installed yet, nothing
        // happens here and the plugin event handler completes readiness later.
        if (isNodeStarting() && getServerChecker().arePluginsInstalled()) {
            callPublishServerReadyToRun();
        }
    }

    protected void handlePluginsInstalledEvent(PluginsInstalledEvent event) {
        // Here the provider is checked live, which may involve a directory lookup; if it fails,
        // ServerChecker's polling trigger can still bring readiness through the other handler.
        if (isNodeStarting() && getServerChecker().hasAuthenticationProvider()) {
            callPublishServerReadyToRun();
        }
    }

    private void callPublishServerReadyToRun() {
        // The property is set before the subclass hook runs, so it is already visible while
        // readiness is published.
        System.setProperty("vco.wrapper.wait", "OK");
        publishServerReadyToRun();
    }

    protected abstract void publishServerReadyToRun();

    /**
     * Implemented in client code to check node state.
     * 
     * @return true if is cluster node is starting, false otherwise
     */
    protected abstract boolean isNodeStarting();
}
