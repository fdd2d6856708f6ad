/*
 * Exposes user-maintenance operations over JMX as the UserManagement bean. One operation removes
 * the registered sessions of every User principal from the Spring Security session registry. The
 * other two pass an account id and an age in days to ScanService to delete old scans or old email
 * scans. A static counter records how many instances have been constructed.
 */
package com.calvitra.managers;

import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.User;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.ScanService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Component;

/**
 * Handles the users sessions
 */
@Component
@ManagedResource(objectName = "com.calvitra:name=UserManagement", description = "User management bean")
public class UserManager implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserManager.class.getSimpleName());

    /**
     * Static, so it is shared by all instances and counts every constructor call in this class
     * loader.
     */
    static int counter = 0;

    @Autowired UsageTierStore usageTierStore;
    @Autowired ScanService scanService;

    @Autowired
    AuthenticationService authenticationService;

    @Autowired
    @Qualifier("sessionRegistry")
    private SessionRegistry sessionRegistry;


    public UserManager(){
        counter++;
    }

    @ManagedOperation
    public void cleanUpExpiredSessions(){
        try {
            List<Object> principals = sessionRegistry.getAllPrincipals();
            // The sessions are collected first and removed in a second loop, so the registry does
            // not change while the principals are still being walked.
            List<SessionInformation> allSessionExpired = new ArrayList<>();
            for (Object principal : principals) {
                if (principal instanceof User) {
                    final List<SessionInformation> allSessions = sessionRegistry.getAllSessions(principal, true);

                    for (SessionInformation session : allSessions) {
                        if (session.isExpired()) {
                            allSessionExpired.add(session);
                        }
                    }
                }
            }

            for (SessionInformation s : allSessionExpired) {
                sessionRegistry.removeSessionInformation(s.getSessionId());
            }
        } catch (Exception ex) {
            LOGGER.error("Error while cleaning up expired sessions", ex);
        }
    }

    @ManagedOperation
    public void removeOldScans(Long accountId, Integer olderThanDays){
        scanService.deleteScansOlderThanDays(accountId, olderThanDays);
    }

    @ManagedOperation
    public void removeOldEmailScans(Long accountId, Integer olderThanDays){
        scanService.deleteEmailScansOlderThanDays(accountId, olderThanDays);
    }

}
