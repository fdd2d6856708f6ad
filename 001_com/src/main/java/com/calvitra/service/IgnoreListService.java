/*
 * Manages an account's ignore list of words, kept as a series of saved versions where the newest
 * by lastModified counts as current. The editor flow reads the current list together with edit
 * permission and lock details. It can then merge in or replace the list with words from an
 * uploaded CSV without saving anything. Saving goes through updateWhiteListDB, which inserts a new
 * version only when the cleaned list differs and always releases the shared "IGNORING_LIST" lock
 * afterwards. acquireLock and releaseLock wrap the lock service for the session user, and the
 * export path turns the current list into one-word CSV rows.
 */
package com.calvitra.service;

import au.com.bytecode.opencsv.CSVReader;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountWhitelist;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.IgnoreListSaveException;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.reports.FileTypeUtils;
import com.calvitra.utils.CSVUtils;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * The four dependencies are final and set once by the constructor; no other state is kept, so each
 * call reads the current version from the store again.
 */
@Service
public class IgnoreListService {
    private static final Logger LOGGER = LoggerFactory.getLogger(IgnoreListService.class);

    /**
     * The same key is used in the editor data and in import responses, so the list is found under
     * one name in both.
     */
    private static final String IGNORE_LIST_KEY = "ignoreList";

    private final AuthenticationService authService;
    private final AccountWhitelistStore accountWhitelistDao;
    private final UserRoleService userRoleService;
    /**
     * The lock service is always addressed here with the entity name "IGNORING_LIST", which
     * acquireLock, releaseLock and the editor data all share.
     */
    private final AccountLockEntityService accountLockEntityService;

    /**
     * Retrieves the data required to edit the ignore list for the user session.
     * <p>
     * This method fetches the most recent version of the account's ignore list and other related information
     * such as the last modification date, the user who last modified the list, and whether the user has permission
     * to edit the list. It also adds the lock information for the ignore list and the account timeout setting.
     *
     * @param accountTimeout the account timeout setting, to be used in the returned data
     * @return a JSONObject containing the following information:
     *         - "ignoreList": An array of ignore list entries
     *         - "lastModified": A formatted string with the last modified date
     *         - "lastModifiedBy": The username of the last user who modified the ignore list
     *         - "userCanEdit": A boolean indicating if the user can edit the ignore list
     *         - "accountTimeout": The account timeout setting
     *         - the lock information for the ignore list
     */
    public JSONObject getIgnoreListEditorData(int accountTimeout){
        Account account = authService.getSessionUser().getAccount();

        Optional<AccountWhitelist> accountIgnoreList = getMostRecentAccountWhitelist(account);

        JSONObject ignoreList = new JSONObject();
        // org.json removes a key that is put with a null value, so when no list has been saved the
        // ignoreList and lastModifiedBy keys are absent rather than null.
        ignoreList.put(IGNORE_LIST_KEY, accountIgnoreList.map(AccountWhitelist::getWhitelist).orElse(null));
        // lastModified is added only when a saved version exists, formatted as a two-digit day,
        // abbreviated month and four-digit year separated by commas.
        accountIgnoreList.map(AccountWhitelist::getLastModified)
                .map(Timestamp::toLocalDateTime)
                .map(date -> date.format(DateTimeFormatter.ofPattern("dd, MMM, yyyy")))
                .ifPresent(formattedDate -> ignoreList.put("lastModified", formattedDate));
        ignoreList.put("lastModifiedBy", accountIgnoreList.map(AccountWhitelist::getLastModifiedUsername).orElse(null));
        // The edit flag depends on the role alone; the lock state added below is reported
        // separately and does not change it.
        ignoreList.put("userCanEdit", checkUserHasPermissions(authService.getSessionUser().getId()));
        ignoreList.put("accountTimeout", accountTimeout);

        // Adds the lock details for this account into the same object, passing the session user's
        // email alongside the account id.
        accountLockEntityService.addLockInfoIntoJson(ignoreList, account.getId(), "IGNORING_LIST", authService.getSessionUser().getUserEmail());

        return ignoreList;
    }

    private boolean checkUserHasPermissions(Long userId){
        // Only the ADMIN role grants editing; every other role gives false.
        return userRoleService.isUserThisRole(userId, UserRole.Role.ADMIN);
    }

    /**
     * Retrieves the ignore list for export in CSV format.
     * <p>
     * This method fetches the most recent ignore list entry for the user's account and formats it
     * as a list of string arrays, with each word in the ignore list represented as a single-element array.
     * If no ignore list is found, an empty list is returned.
     *
     * @return A list of string arrays where each array contains a single word from the ignore list,
     *         or an empty list if no ignore list is available.
     */
    public List<String[]> getIgnoreListForExport() {

        Optional<AccountWhitelist> accountWhitelist = getMostRecentAccountWhitelist(authService.getSessionUser().getAccount());
        // Each word becomes a one-column row, matching readIgnoreListFromFile, which reads only
        // the first column back. Example: [alpha, beta] becomes {"alpha"} and {"beta"}.
        return accountWhitelist.map(aw -> aw.getWhitelist().stream()
                                                            .map(word -> new String[]{word})
                                                            .toList()
                                        ).orElse(Collections.emptyList());
    }

    /**
     * Reads an ignore list from a given CSV file and returns either the imported entries alone
     * or the current list with the imported entries appended, depending on the `overwrite` flag.
     * Nothing is saved by this method.
     *
     * @param file The CSV file containing the ignore list to be imported. The file must not be empty.
     * @param overwrite A flag indicating whether to return only the imported entries (true)
     *                  or append them to the current list (false).
     * @return A JSONObject containing the new ignore list and a response message.
     *         If the file is imported successfully, the response will contain the file name.
     * @throws ImportException If the file is empty.
     * @throws IOException If an I/O error occurs while reading the file.
     */
    @Transactional
    public JSONObject importIgnoreList(MultipartFile file, boolean overwrite) throws ImportException, IOException {
        JSONObject responseObj = new JSONObject();
        String response = "Error. Please submit a non-empty file.";
        // Checked before the temporary file is created, so an empty upload never reaches the file
        // system.
        if (file.isEmpty()) {
            throw new ImportException(response);
        }

        // The multipart content is copied to a temporary .csv file because the CSV is read from a
        // File.
        File tempFile = FileTypeUtils.convertToFile(file, ".csv");
        List<String> newList;
        try {
            newList = readIgnoreListFromFile(tempFile);
        } finally {
            tempFile.delete();
        }
        Account account = authService.getSessionUser().getAccount();
        
        if (overwrite) {
            responseObj.put(IGNORE_LIST_KEY,newList);
        } else {
            Optional<AccountWhitelist> accountWhitelist = getMostRecentAccountWhitelist(account);
            // Appends without removing duplicates: saved [a, b] plus file [b, c] gives [a, b, b,
            // c]. Duplicates are dropped only when the list is later saved through
            // updateWhiteListDB, which would store [a, b, c].
            List<String> dbWhitelist = accountWhitelist.map(AccountWhitelist::getWhitelist).orElse(new ArrayList<>());
            List<String> updatedWhitelist = new ArrayList<>(dbWhitelist);
            updatedWhitelist.addAll(newList);
            responseObj.put(IGNORE_LIST_KEY,updatedWhitelist);
        }
        // The file name is quoted and reported as imported even though nothing has been persisted
        // at this point.
        responseObj.put("response", String.format("\"%s\" - imported successfully", file.getOriginalFilename()));

        return responseObj;
    }

    /**
     * Reads an ignore list of words from a CSV file, processes each line, and returns a list of non-empty words.
     * <p>
     * This method uses a `CSVReader` to read the contents of the provided CSV file. It assumes that each line in the 
     * CSV file contains a single word in the first column. The words are trimmed of any leading or trailing spaces,
     * and empty words are filtered out.
     *
     * @param file The CSV file containing the ignore list. Each line in the file should contain one item (word), 
     *             and the first column should contain the word.
     * @return A list of non-empty, trimmed words read from the file.
     * @throws IOException If an I/O error occurs while reading the file.
     *
     */
    private List<String> readIgnoreListFromFile(File file) throws IOException {
        try (InputStreamReader reader = CSVUtils.determineStreamReader(file);
                CSVReader csvReader = new CSVReader(reader)) {
        
            // Keeps only the first column of each row, trimmed; rows that end up empty are
            // dropped, while duplicates and row order are kept. Example: rows "  alpha ,x" and " "
            // give [alpha].
            return csvReader.readAll().stream()
                    .map(line -> line[0].trim())
                    .filter(word -> !word.isEmpty())
                    .toList();
        }
    }

    /**
     * Updates the user's ignore list in the database and releases any held locks.
     * <p>
     * This method processes the new ignore list from a JSON string, checks if it is different from the 
     * most recently saved ignore list, and updates the database if there are changes. If the ignore list
     * is unchanged, an exception is thrown. Once the operation is complete, the lock on the ignore list
     * is released to ensure that other operations can proceed.
     *
     * @param whitelist A JSON string representing the ignore list. The array should contain the list
     *                  of strings that make up the user's ignore list.
     * @param account The account whose ignore list is being updated.
     * @param username The username of the user making the update.
     * @return A success message indicating that the ignore list was successfully updated, or an error message if
     *         an exception occurs.
     * @throws LockEntityException If there is an issue releasing the lock on the ignore list.
     * @throws IgnoreListSaveException If the ignore list is unchanged compared to the current saved list.
     *
     */
    @Transactional
    public String updateWhiteListDB(String whitelist, Account account, String username) throws LockEntityException, IgnoreListSaveException {
        try{
            // The whitelist argument must be a JSON array; a parse error is caught by the generic
            // handler below and returned as the error message rather than thrown.
            JSONArray ja = new JSONArray(whitelist);
            // Blank entries and duplicates are dropped, but kept words are not trimmed, so " a"
            // and "a" remain two separate entries.
            List<String> processedWhitelist = processWhitelist(ja);

            Optional<AccountWhitelist> accountWhitelist = getMostRecentAccountWhitelist(account);

            // A stored version whose list is null is treated like no version at all, so the new
            // list is saved without comparison.
            if (accountWhitelist.isEmpty() || accountWhitelist.get().getWhitelist() == null){
                // New ignoreList in db. execute an insert
                updateAccountWhitelist(processedWhitelist,account,username);
                // Clears the locked flag on the version just read, when there is one; the account
                // lock itself is released in the finally block.
                unlockIfPresent(accountWhitelist);
                return "The ignore list has been successfully updated.";
            }else if (accountWhitelist.get().getWhitelist().equals(processedWhitelist)){
                // saved ignoreList in db and the new ignoreList is the same
                unlockIfPresent(accountWhitelist);
                // Reached only when the cleaned list equals the saved one element by element in
                // the same order; [a, b] against a saved [b, a] counts as a change and is saved.
                throw new IgnoreListSaveException("Ignore list not saved. There were no changes made to the list.");
            } else {
                //New ignoreList needs to be saved in the db
                updateAccountWhitelist(processedWhitelist,account,username);
                unlockIfPresent(accountWhitelist);
                return "The ignore list has been successfully updated.";
            }
        }catch (IgnoreListSaveException ex){
            // Rethrown so the caller receives the no-change case as an exception, while every
            // other failure becomes a returned message.
            throw ex;
        }
        catch (Exception e){
            String errorMessage = "There was an error updating the ignore list.";
            LOGGER.error(errorMessage, e);
            // A caller sees this failure only as a different return string, not as an exception.
            return errorMessage;
        } finally {
            // Runs on every path, including the no-change exception; it releases the session
            // user's lock, not one looked up from the account parameter.
            releaseLock();
        }
    }

    /**
     * Processes the raw ignore list provided as a JSON array and transforms it into a list of distinct 
     * non-blank strings.
     * <p>
     * This method converts the `whiteListJSON` JSON array into a list of strings, drops entries that are
     * empty or contain only whitespace, and removes duplicate entries.
     *
     * @param whiteListJSON A JSON array containing the ignore list. Each entry in the array should be a string 
     *                      representing a word in the list.
     * @return A list of distinct, non-blank strings representing the processed ignore list.
     *
     */
    private List<String> processWhitelist(JSONArray whiteListJSON){

        // Keeps the first occurrence of each word in array order. Example: [" ", "b", "a", "b"]
        // gives ["b", "a"].
        return IntStream.range(0, whiteListJSON.length())
                .mapToObj(whiteListJSON::getString) // Get string at index i
                .filter(word -> !word.trim().isEmpty())
                .distinct()
                .toList();

    }

    /** 
     * Unlocks the AccountWhitelist in the Optional if it is present and locked.
    */
    private void unlockIfPresent(Optional<AccountWhitelist> x){
        // Only sets the flag on the entity passed in; nothing is saved explicitly here.
        if (x.isPresent() && x.get().isLocked()){
            x.get().setLocked(false);
        }
    }

    /**
     * Inserts a new ignore list entry for the given account in the database.
     * <p>
     * This method filters out any null or empty strings from the provided whitelist, removes duplicates, 
     * and then inserts a new entry into the `accountWhitelistDao`. The last modified timestamp is 
     * set to the current time, and the username of the editor is recorded.
     *
     * @param whitelist The list of ignore list words to be saved. This list may contain duplicate
     *                  words and empty strings, which will be filtered out.
     * @param account The account associated with the ignore list.
     * @param userName The username of the person editing the ignore list.
     *
     */
    @Transactional
    public void updateAccountWhitelist(List<String> whitelist, Account account, String userName) {
        // Unlike processWhitelist, this filter drops only null and truly empty strings, so a
        // whitespace-only term passes it when a caller does not clean the list first.
        whitelist = whitelist.stream()
                .filter(term -> term != null && !term.isEmpty())
                .toList();

        // LinkedHashSet removes duplicates while keeping first-occurrence order. Example: [b, a,
        // b] becomes [b, a].
        whitelist = new ArrayList<>(new LinkedHashSet<>(whitelist));

        // A fresh entity is built on every save, so each save adds a version; the current time
        // makes it the newest, which getMostRecentAccountWhitelist then returns.
        AccountWhitelist newWhitelist = AccountWhitelist.builder()
                .account(account)
                .whitelist(whitelist)
                .lastModified(new Timestamp(System.currentTimeMillis()))
                .lastModifiedUsername(userName)
                .build();
        accountWhitelistDao.save(newWhitelist);

    }

    /**
     * Retrieves the most recent AccountWhitelist for a given account.
     * <p>
     * This method fetches the first AccountWhitelist associated with the provided `account` 
     * that has a non-null `lastModified` field, ordered by the latest modification date in descending order.
     *
     * @param account The account whose most recent AccountWhitelist is being retrieved.
     * @return An Optional containing the most recent AccountWhitelist if found, or an empty Optional if no such entry exists.
     *
     */
    private Optional<AccountWhitelist> getMostRecentAccountWhitelist(Account account) {
        // A Spring Data derived query: versions with a null lastModified are never chosen, and
        // among the rest the latest wins; ofNullable turns a missing row into an empty Optional.
        return Optional.ofNullable(accountWhitelistDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account));
    }

    /**
     * Acquires a lock for the ignore list associated with the current session user's account.
     * <p>
     * This method retrieves the current session user from the authentication service and attempts 
     * to lock the ignore list entity, preventing concurrent modifications.
     *
     * @throws LockEntityException If the lock cannot be acquired on the ignore list entity.
     *
     */    
    @Transactional
    public void acquireLock() throws LockEntityException {
        // Uses the same entity name as releaseLock and the editor data, so all three refer to one
        // lock.
        accountLockEntityService.lockEntity(authService.getSessionUser(),"IGNORING_LIST");
    }

    /**
     * Releases the lock on the ignore list associated with the current session user's account.
     * <p>
     * This method retrieves the current session user from the authentication service and 
     * releases the lock on the ignore list entity, allowing other operations or users to modify it.
     *
     * @throws LockEntityException If the lock cannot be released on the ignore list entity.
     *
     */    
    @Transactional
    public void releaseLock() throws LockEntityException {
        accountLockEntityService.unlockEntity(authService.getSessionUser(),"IGNORING_LIST");
    }

    /**
     * The only constructor, so Spring injects all four dependencies through it.
     */
    public IgnoreListService(final AuthenticationService authService,
            final AccountWhitelistStore accountWhitelistDao,
            final UserRoleService userRoleService,
            final AccountLockEntityService accountLockEntityService) {
        this.authService = authService;
        this.accountWhitelistDao = accountWhitelistDao;
        this.userRoleService = userRoleService;
        this.accountLockEntityService = accountLockEntityService;
    }
}
