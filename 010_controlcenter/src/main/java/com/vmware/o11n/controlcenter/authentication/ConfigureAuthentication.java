/*
 * Holds the initial and updated AuthConfig and a fixed list of provider labels; update only
 * replaces the stored updated value.
 */
package com.vmware.o11n.controlcenter.authentication;

import com.vmware.o11n.controlcenter.actions.AbstractAction;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;

public class ConfigureAuthentication extends AbstractAction implements InitializingBean {

    private AuthConfig initial;

    private AuthConfig updated;

    private String[] providers = {"LDAP", "Active Directory", "SSO", "Cafe"};

    public AuthConfig getInitial() {
        return initial;
    }

    public void setInitial(AuthConfig initial) {
        this.initial = initial;
    }

    /**
     * Returns the array itself, so a caller that changes its elements changes this action's list.
     */
    public String[] getProviders() {
        return providers;
    }

    @Override
    public void commit() throws IOException {
    }

    public AuthConfig getUpdated() {
        return updated;
    }

    public void update(AuthConfig updated) {
        this.updated = updated;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
