/*
 * Serves HTTP endpoints under /watchwords for reading, exporting, importing, updating, reverting
 * and deleting watchword lists, and for taking and releasing an editor lock. Each handler takes
 * the caller from AuthenticationService's session user, and every endpoint that changes data first
 * checks the ADMIN role through UserRoleService, answering 400 when it is missing. Import and the
 * lock endpoints share one lock held inside WatchwordsService: acquireLock must succeed before an
 * import runs, and a failed import releases it. A successful import returns without releasing the
 * lock, so it stays held until releaseWatchwordsLock is called.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.EditorException;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.exceptions.NoChangesMadeException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.UserRoleService;
import com.calvitra.service.WatchwordsService;
import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/watchwords")
public class WatchwordsController extends AbstractDefaultUserSessionLayout {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchwordsController.class);

    /**
     * Plain-text bodies returned by the lock endpoints on success.
     */
    protected static final String LOCK_ACQUIRED = "Lock acquired";
    protected static final String LOCK_RELEASED = "Lock released";
    /**
     * Passed to CSVUtils.createCSVAndHeaders as the name argument by both export endpoints.
     */
    protected static final String WATCHWORDS_CSV = "Writer_Watchwords";

    private final WatchwordsService watchwordsService;

    private final AuthenticationService authService;

    private final UserRoleService userRoleService;

    /**
     * Chooses the status from the exception type: NoChangesMadeException gives 400 and any other
     * EditorException gives 500, with the exception message as the body either way. Its only
     * caller, updateWatchWords, passes a NoChangesMadeException, so that path always answers 400.
     */
    private ResponseEntity<String> handleNoChangesException(EditorException e) {
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        String errorMessage = e.getMessage();
        if (e instanceof NoChangesMadeException) {
            status = HttpStatus.BAD_REQUEST;
        }
        return ResponseEntity.status(status).body(errorMessage);
    }

    @PostMapping("/revertWWList")
    public ResponseEntity<Void> revertWatchWords(@RequestParam("id") String idString) {
        // The id is parsed before the role check, so a non-numeric value such as "abc" throws
        // NumberFormatException here, which this method does not catch.
        long id = Long.parseLong(idString);
        User user = authService.getSessionUser();
        // Unlike the other admin checks, this one answers 400 with an empty body and no message.
        if(!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        watchwordsService.revertWatchWordFromDB(id);

        // 202 Accepted signals success, not 200.
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }

    @GetMapping("/exportWatchWords")
    public ResponseEntity<byte[]> exportWatchWords(HttpServletResponse response, HttpServletRequest request) throws IOException {
        LOGGER.info("Request to export Watch Words as CSV for user: {}", authService.getSessionEmail());
        // Exports the lists that belong to the session user's account.
        Account account = authService.getSessionUser().getAccount();
        List<String[]> rows = watchwordsService.getWatchwordsForExport(account);

        return CSVUtils.createCSVAndHeaders(rows, WATCHWORDS_CSV, response, request);
    }

    @GetMapping("/exportWatchWordsWithId")
    public ResponseEntity<byte[]> exportWatchWordsWithId(@RequestParam("id") long id, HttpServletResponse response, HttpServletRequest request) throws IOException {
        LOGGER.info("Request to export Watch Words as CSV for user with id {} and email: {}", id, authService.getSessionEmail());
        // Looks up rows by the given list id, not by the session account.
        List<String[]> rows = watchwordsService.getWatchwordsForExportWithId(id);

        return CSVUtils.createCSVAndHeaders(rows, WATCHWORDS_CSV, response, request);
    }

    @GetMapping(value = "/getWatchWords", produces = "application/json")
    public ResponseEntity<String> getWatchWords(HttpServletRequest request) {
        Account account = authService.getSessionUser().getAccount();
        // getMaxInactiveInterval is in seconds, and integer division gives whole minutes: 1800
        // gives 30 and 90 gives 1. A negative value such as -1 divides to 0.
        int accountTimeout = request.getSession().getMaxInactiveInterval() / 60;

        try {
            JSONObject watchWordsJson = watchwordsService.getWatchWordEditorData(account, accountTimeout);
            return ResponseEntity.ok(watchWordsJson.toString());
        } catch (Exception e) {
            String errorMessage = "An error occurred when trying to get the watch words.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }

    @PostMapping("/importWatchWords")
    public ResponseEntity<String> importWatchwords(@RequestPart("importedFile") MultipartFile file,
                                                 @RequestParam("overwrite") boolean overwrite) throws LockEntityException {
        User user = authService.getSessionUser();
        if(!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
            String errorMessage = "You do not have permission to change the watchword list.";
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
        }
        try {
            // The lock is taken before the import so that other editors are shut out while the
            // list changes. If another user holds it, the LockEntityException branch answers 409.
            watchwordsService.acquireLock();
            JSONObject watchWordsJson = watchwordsService.importWatchWordList(file, overwrite);
            // On success the lock is not released here.
            return ResponseEntity.ok(watchWordsJson.toString());
        } catch (LockEntityException e) {
            JSONObject json = new JSONObject();
            json.put("lockOwner", e.getLockedByUser());
            return new ResponseEntity<>(json.toString(), HttpStatus.CONFLICT);
        } catch (ImportException | NoChangesMadeException e) {
            //Release lock if error occurred
            watchwordsService.releaseLock();
            LOGGER.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        } catch (Exception e) {
            //Release lock if error occurred
            watchwordsService.releaseLock();
            String errorMessage = "An error occurred when trying to import the watchword list.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }

    @PostMapping("/deleteWatchWords")
    public ResponseEntity<String> deleteWatchWordsWithId(@RequestParam("id") long id) {
        // The request is logged before the role check, so denied attempts are logged too.
        LOGGER.info("Delete Watch Words id: {} for user {}", id, authService.getSessionEmail());
        try {
            User user = authService.getSessionUser();
            if(!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                String errorMessage = "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            watchwordsService.deleteWatchWordsWithIdFromDB(id);
        }
        catch (DataIntegrityViolationException e)
        {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("You cannot delete this watchword list as it was used by one or more scans");
        }
        catch (Exception e)
        {
            LOGGER.error(String.format("Error deleting watchwords with id: %s", id), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Could not delete watchword list");
        }

        // Success answers 200 with an empty body.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Although the endpoint produces text/plain, a lock conflict returns a JSON body naming the
     * lockOwner.
     */
    @PostMapping(value = "/getWatchwordsLock", produces = "text/plain")
    public ResponseEntity<String> getWatchwordsEditorLock() {
        // acquire the Lock for the WatchWordList Editor
        try {
            User user = authService.getSessionUser();
            if(!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                String errorMessage = "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            // A non-admin gets 400 and returns before any attempt on the lock.
            watchwordsService.acquireLock();
        } catch (LockEntityException e) {
            JSONObject json = new JSONObject();
            json.put("lockOwner", e.getLockedByUser());
            return new ResponseEntity<>(json.toString(), HttpStatus.CONFLICT);
        } catch (Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.CONFLICT);
        }
        return new ResponseEntity<>(LOCK_ACQUIRED, HttpStatus.OK);
    }

    @PostMapping(value = "/releaseWatchwordsLock", produces = "text/plain")
    public ResponseEntity<String> releaseWatchwordsEditorLock() {
        // release the Lock for the WatchWordList Editor
        try {
            // Any exception thrown while releasing is reported as 409 with its message.
            watchwordsService.releaseLock();
        } catch (Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.CONFLICT);
        }
        return new ResponseEntity<>(LOCK_RELEASED, HttpStatus.OK);
    }

    @PostMapping("/updateWatchWords")
    public ResponseEntity<String> updateWatchWords(@RequestParam("entries") String entries, @RequestParam("description") String description) {
        try {
            User user = authService.getSessionUser();
            if(!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                String errorMessage = "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }

            // The entries arrive as a single request string. The service parses them and records
            // the session user and the description with the change.
            watchwordsService.updateWatchwords(entries, user, description);
        } catch (NoChangesMadeException e) {
            return handleNoChangesException(e);
        } catch (Exception e) {
            String errorMessage = "An error occurred when trying to update the watchword list.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }

        return ResponseEntity.ok("Watch words updated successfully.");
    }

    /**
     * This is the only constructor, so Spring supplies the three services through it.
     */
    public WatchwordsController(final WatchwordsService watchwordsService, final AuthenticationService authService,
                                final UserRoleService userRoleService) {
        this.watchwordsService = watchwordsService;
        this.authService = authService;
        this.userRoleService = userRoleService;
    }
}
