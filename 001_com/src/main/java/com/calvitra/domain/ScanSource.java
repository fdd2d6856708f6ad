/*
 * Names where a scan came from; each constant carries the lower-case label that toString returns
 * and that is passed to the authentication service's request-source check.
 */
package com.calvitra.domain;

import com.calvitra.exceptions.ScanSourceDoesNotExistException;
import com.calvitra.service.AuthenticationService;

public enum ScanSource {
    WORD_ADD_IN("add-in"),
    WEB_APP("web-app"),
    EMAIL("email"),
    UNKNOWN("unknown");

    private String name;

    ScanSource(String name) {
        this.name = name;
    }

    @Override
    public String toString(){
        return this.name;
    }
    public static ScanSource getScanSourceByLoginOrigin(AuthenticationService authenticationService)
            throws ScanSourceDoesNotExistException {
        // The web app is tried before the Word add-in, so a request that matches both counts as
        // WEB_APP; EMAIL and UNKNOWN are never returned here.
        if(authenticationService.checkRequestSource(WEB_APP.toString())) {
            return WEB_APP;
        }
        else if(authenticationService.checkRequestSource(WORD_ADD_IN.toString())) {
            return WORD_ADD_IN;
        }
        else
            throw new ScanSourceDoesNotExistException("Could not identify the scan source");
    }
}
