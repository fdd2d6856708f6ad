/*
 * Implements IntercomService with empty bodies, so every event call made on an on-premise install
 * returns at once. Nothing is sent, no state changes and no exception is thrown. Callers can
 * therefore call it unconditionally.
 */
package com.calvitra.service.intercom;

import com.calvitra.domain.Account;
import com.calvitra.domain.ScanSource;
import com.calvitra.domain.ScanType;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("on-premise") // use this implementation for on-premise installs
@Service
public class OnPremIntercomService implements IntercomService {

    /**
     * Both createUserAsync overloads ignore all their arguments.
     */
    public void createUserAsync(String email, String userId, boolean cheatsheetUser, Account account) {

    }

    public void createUserAsync(String email, String userId, String connection, boolean cheatsheetUser, Account account) {

    }

    public void deleteUserAsync(String userId) {

    }

    public void scanEvent(ScanSource scanSource, String userId, String scanType) {

    }

    /**
     * Java matches these parameters to the interface by position, not by name. Here the fourth
     * argument is the interface's scanSource even though it is named documentType.
     */
    public void revisionEvent(ScanType scanType, String userId, Long versionCount, String documentType) {

    }

    public void userAction(String action, String origin, String userId) {

    }

    /**
     * Positional matching applies here too: the seven names below line up with the interface's
     * scan_source through includes, in that order.
     */
    public void insightsAction(String event, String scanType, String origin, String filter, String number, String range, String period) {

    }

    public void hitQuota(ScanType scanType, String userId) {

    }

    public void newSessionAsync(String email, String userId, Account account) {

    }

    public void settingsEvent(String description, String userId) {

    }

    /**
     * The boolean is the interface's updateProperty, and the last argument is the account.
     */
    public void updateUsageTier(String tier, String event, boolean isRenewal, String userId, Account baseEntity) {

    }

    public void createAccountAsCompanyAsync(String userId, String orgName, String tier, String event) {

    }

    public void updateUserAccount(String email, String tier, Account baseEntity) {

    }

    /**
     * The second parameter receives the interface's accountName and the third its expiresOn,
     * despite the names used here.
     */
    public void updateAccount(String name, String expiration, Timestamp createdOn, Account baseEntity) {

    }

    public void deleteUsersAndAccount(List<String> emailAddresses, String name) {

    }
}
