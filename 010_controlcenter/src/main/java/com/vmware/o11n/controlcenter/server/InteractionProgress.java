/*
 * Tracks one start, stop, restart or status query of the server service by delegating to an
 * OS-specific ServiceInteraction chosen in afterPropertiesSet, which must run before commit,
 * restart or update. commit and restart first check the interaction and wait for any running
 * operation, then record the initial status and launch the operation. update copies the
 * interaction's finished flag, status, progress text and exception into fields. Those fields are
 * what JSON serialization exposes, since the interaction itself is ignored.
 */
package com.vmware.o11n.controlcenter.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.o11n.controlcenter.actions.AbstractAction;
import com.vmware.o11n.controlcenter.server.service.LinuxServiceInteraction;
import com.vmware.o11n.controlcenter.server.service.ServiceInteraction;
import com.vmware.o11n.controlcenter.server.service.WindowsServiceInteraction;

import java.io.IOException;

import org.apache.commons.lang.SystemUtils;
import org.springframework.beans.factory.InitializingBean;

public class InteractionProgress extends AbstractAction implements InitializingBean {

    @JsonIgnore
    private ServiceInteraction interaction;

    private ServiceInteraction.Status requestedStatus;
    private ServiceInteraction.Status initialStatus;

    private boolean isFinished;
    private ServiceInteraction.Status currentStatus;
    private String progress;

    /**
     * Check whether this operation is possible, fail fast if not.
     * If a status was requested, then start that operation. Otherwise simply retrieve status.
     */
    @Override
    public void commit() throws IOException {
        interaction.check();
        try {
            interaction.awaitFinished();
        } catch (InterruptedException e) {
            // An interruption while waiting surfaces as an IOException with the cause kept.
            throw new IOException(e);
        }
        // Read after waiting, so it is the settled status before this request takes effect.
        initialStatus = interaction.getStatus();
        // When an operation is launched, update is not called, so currentStatus and progress stay
        // null until a later update.
        if (requestedStatus != null) {
            switch (requestedStatus) {
                case RUNNING: interaction.start(); break;
                case STOPPED: interaction.stop(); break;
                case UNDEFINED: throw new IllegalArgumentException("Cannot request ");
            }
        } else {
            update();
        }
    }

    public void restart() throws IOException {
        interaction.check();
        try {
            interaction.awaitFinished();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Recorded so clients see RUNNING as the requested status of a restart.
        requestedStatus = ServiceInteraction.Status.RUNNING;
        initialStatus = interaction.getStatus();
        interaction.restart();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (SystemUtils.IS_OS_WINDOWS) {
            interaction = new WindowsServiceInteraction();
        } else {
            interaction = new LinuxServiceInteraction();
        }
    }

    public void requestStatus(ServiceInteraction.Status status) {
        this.requestedStatus = status;
    }

    public ServiceInteraction.Status getRequestedStatus() {
        return requestedStatus;
    }

    public ServiceInteraction.Status getInitialStatus() {
        return initialStatus;
    }

    public void update() {
        this.isFinished = interaction.isFinished();
        currentStatus = interaction.getStatus();
        progress = interaction.getProgress();
        setException(interaction.getException());
    }

    public boolean isFinished() {
        return isFinished;
    }

    public ServiceInteraction.Status getCurrentStatus() {
        return currentStatus;
    }

    public String getProgress() {
        return progress;
    }
}
