/*
 * Declares the calls the rest of the program uses to report user, account, scan, quota, settings
 * and usage-tier events, mostly keyed by a user id, with the Account passed where account data is
 * needed. OnPremIntercomService implements every method with an empty body.
 */
package com.calvitra.service.intercom;

import com.calvitra.domain.Account;
import com.calvitra.domain.ScanSource;
import com.calvitra.domain.ScanType;

import java.sql.Timestamp;
import java.util.List;

public interface IntercomService {

    void createUserAsync(String email, String userId, boolean cheatsheetUser, Account account);
    /**
     * Same as the other overload, with an extra connection argument placed before cheatsheetUser.
     */
    void createUserAsync(String email, String userId, String connection, boolean cheatsheetUser, Account account);
    void deleteUserAsync(String userId);
    void scanEvent(ScanSource scanSource, String userId, String scanType);
    void revisionEvent(ScanType scanType, String userId, Long versionCount, String scanSource);
    void userAction(String action, String amount, String userId);
    /**
     * All seven arguments are plain strings, so callers must keep this exact positional order.
     */
    void insightsAction(String scan_source, String release_version, String filter, String resourceType, String order_by, String order_dir, String includes);
    void hitQuota(ScanType scanType, String userId);
    void newSessionAsync(String email, String userId, Account account);
    void settingsEvent(String eventName, String userId);
    void updateUsageTier(String usageTier, String event, boolean updateProperty, String userId, Account account);
    void createAccountAsCompanyAsync(String accountId, String accountName, String planType, String usageTier);
    void updateUserAccount(String email, String userId, Account account);
    void updateAccount(String accountId, String accountName, Timestamp expiresOn, Account account);
    /**
     * Takes a list of strings named errors plus an email. The interface states nothing about how
     * the list is used.
     */
    void deleteUsersAndAccount(List<String> errors, String email);
}
