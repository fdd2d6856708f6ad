/*
 * Exposes the account's ignore list as JSON endpoints: read, export to CSV, import from a file,
 * update from a string, and lock and unlock the editor. Import, update and lock first check that
 * the session user holds the ADMIN role, and reply 400 with a permission message if not. Import
 * and lock take the editor lock through IgnoreListService, which reports a lock held elsewhere as
 * a LockEntityException that becomes 409 Conflict. Failures are caught per endpoint, logged, and
 * returned as 500 with a text body instead of propagating.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.IgnoreListSaveException;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.IgnoreListService;
import com.calvitra.service.UserRoleService;
import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController()
@RequestMapping("/ignoreList")
public class IgnoreListController extends AbstractDefaultUserSessionLayout {
    private static final Logger LOGGER = LoggerFactory.getLogger(IgnoreListController.class);

    /**
     * Base name handed to CSVUtils when building the export file.
     */
    private static final String IGNORE_LIST_CSV = "Writer_Ignore_List";
    /**
     * The four lock strings are the plain-text bodies returned by the lock and release endpoints.
     */
    private static final String LOCK_ACQUIRED = "Lock acquired";
    private static final String LOCK_RELEASED = "Lock released";
    private static final String EDITOR_LOCK_REFUSE = "Editor is already locked";
    private static final String EDITOR_RELEASE_REFUSE = "Editor is already unlocked";

    private final IgnoreListService ignoreListService;
    private final AuthenticationService authService;
    private final UserRoleService userRoleService;

    @GetMapping(value = "/getIgnoreListData", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getIgnoreListData(HttpServletRequest request) {
        // Converts the session's inactivity timeout from seconds to whole minutes by integer
        // division, so 1800 gives 30 and 90 gives 1; any value between -59 and 59 gives 0.
        int accountTimeout = request.getSession().getMaxInactiveInterval() / 60;
        try {
            JSONObject outputJsonObj = ignoreListService.getIgnoreListEditorData(accountTimeout);
            return new ResponseEntity<>(outputJsonObj.toString(), HttpStatus.OK);
        } catch (Exception e) {
            String errorMessage = "An error occurred when trying to get the ignore list.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }

    /**
     * Builds rows from the service and lets CSVUtils write the body and download headers;
     * exceptions are not caught here.
     */
    @GetMapping("/exportIgnoreList")
    public ResponseEntity<byte[]> exportIgnoreList(HttpServletResponse response, HttpServletRequest request) throws IOException {

        LOGGER.info("Request to export Ignore List as CSV for user: {}", this.authService.getSessionEmail());

        // Get Data
        List<String[]> rows = this.ignoreListService.getIgnoreListForExport();

        // Get CSV and return
        return CSVUtils.createCSVAndHeaders(rows, IGNORE_LIST_CSV, response, request);
    }

    /**
     * Response codes: non-admin gives 400; lock held elsewhere gives 409 with a lockOwner JSON
     * field; ImportException gives 500 with its own message; anything else gives 500 with a
     * generic text.
     */
    @PostMapping("/importWhitelist")
    public ResponseEntity<String> importIgnoreList(@RequestPart("importedFile") MultipartFile file,
                                                   @RequestParam("overwrite") boolean overwrite) {
        try {
            User user = authService.getSessionUser();
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                String errorMessage = "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            // The lock is taken before importing, so an import while another holder has the editor
            // fails with LockEntityException before any data is read.
            ignoreListService.acquireLock();

            JSONObject response = ignoreListService.importIgnoreList(file, overwrite);
            return new ResponseEntity<>(response.toString(), HttpStatus.OK);

        } catch (LockEntityException e) {
            JSONObject json = new JSONObject();
            json.put("lockOwner", e.getLockedByUser());
            return new ResponseEntity<>(json.toString(), HttpStatus.CONFLICT);
        } catch (ImportException i) {
            LOGGER.error(i.getMessage(), i);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(i.getMessage());
        } catch (Exception e) {
            String errorMessage = "An error occurred when trying to import the ignore list.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }

    /**
     * The admin check matches the import endpoint; the account and email passed on come from the
     * session user, not from the request.
     */
    @PostMapping("/updateWhitelist")
    public ResponseEntity<String> updateIgnoreList(@RequestParam("whitelist") String whitelist) {
        try {
            User user = authService.getSessionUser();
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                String errorMessage = "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            Account account = user.getAccount();

            // The service's returned string is sent unchanged as the 200 body.
            String response = ignoreListService.updateWhiteListDB(whitelist, account, user.getUserEmail());
            return new ResponseEntity<>(response, HttpStatus.OK);

        } catch (IgnoreListSaveException e) {
            String errorMessage = e.getMessage();
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        } catch (Exception e) {
            String errorMessage = "An error occurred when trying to update the ignore list.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }

    /**
     * Success falls through the try to a 200 with LOCK_ACQUIRED; every failure returns early from
     * a catch block.
     */
    @PostMapping(value = "/getIgnoreListLock", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> getIgnoreListEditorLock() {
        try {
            User user = authService.getSessionUser();
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                String errorMessage = "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }

            ignoreListService.acquireLock();
        } catch (LockEntityException e) {
            return new ResponseEntity<>(EDITOR_LOCK_REFUSE, HttpStatus.CONFLICT);
        } catch (Exception e) {
            String errorMessage = "An error occurred when trying to lock the ignore list editor.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }

        return new ResponseEntity<>(LOCK_ACQUIRED, HttpStatus.OK);
    }

    /**
     * Any exception from releaseLock, whatever its cause, is reported as 409 with
     * EDITOR_RELEASE_REFUSE.
     */
    @PostMapping(value = "/releaseIgnoreListLock", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> releaseWatchwordsEditorLock() {
        try {
            ignoreListService.releaseLock();
        } catch (Exception e) {
            return new ResponseEntity<>(EDITOR_RELEASE_REFUSE, HttpStatus.CONFLICT);
        }

        return new ResponseEntity<>(LOCK_RELEASED, HttpStatus.OK);
    }

    public IgnoreListController(final IgnoreListService ignoreListService,
                                final AuthenticationService authService,
                                final UserRoleService userRoleService) {
        this.ignoreListService = ignoreListService;
        this.authService = authService;
        this.userRoleService = userRoleService;
    }
}
