/*
 * Serves the account's prompt lists over HTTP: reading them for the editor, updating, reverting,
 * deleting, exporting to CSV and importing from a file. Endpoints that change data first require
 * the session user to hold the ADMIN role. Those acting on one list by id also require, through
 * isSessionAccountPrompt, that the list belongs to the user's account. Editing is guarded by a
 * lock taken through getPromptsLock or at the start of importPrompts and given back through
 * releasePromptsLock; importPrompts also gives it back when the import fails. Service failures
 * become status codes here, mostly 400 for refused requests, 409 for lock conflicts and 500 for
 * other errors.
 */
package com.calvitra.web;

import static java.lang.String.format;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountPromptsStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.EditorException;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.exceptions.NoChangesMadeException;
import com.calvitra.exceptions.PromptsException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.LLMPromptService;
import com.calvitra.service.UserRoleService;
import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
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

/**
 * LLM Prompts Controller - this class manages all endpoints that call the LLM Prompts service.
 */
@RestController
@RequestMapping("/prompts")
@AllArgsConstructor
public class LLMPromptController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LLMPromptController.class);
    /**
     * Plain-text bodies returned when a lock is acquired or released.
     */
    protected static final String LOCK_ACQUIRED = "Lock acquired";
    protected static final String LOCK_RELEASED = "Lock released";
    /**
     * Base file name handed to CSVUtils by both export endpoints.
     */
    protected static final String PROMPTS_CSV = "Writer_Prompts_List";
    private final AuthenticationService authService;
    private final LLMPromptService promptService;
    private final UserRoleService userRoleService;
    /**
     * Read directly by isSessionAccountPrompt to find which account owns a prompt list.
     */
    private final AccountPromptsStore accountPromptsStore;

    private boolean isSessionAccountPrompt(final long id, final User user) {
        // True only if a list with this id exists, it and the user both have an account, and the
        // two account ids are equal; an unknown id gives false, so callers answer 400 without
        // reaching the service.
        return accountPromptsStore.findById(id)
                .map(p -> p.getAccount() != null && user.getAccount() != null
                        && Objects.equals(p.getAccount().getId(), user.getAccount().getId()))
                .orElse(false);
    }

    /**
     * <p> Common method for NoChangesException handling
     * to get correct status and message</p>
     * @param e EditorException
     * @return ResponseEntity with error message and status
     */
    private ResponseEntity<String> handleNoChangesException(final EditorException e) {
        // Only NoChangesMadeException becomes 400; any other EditorException stays 500, and the
        // body is the exception's message either way.
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        final String errorMessage = e.getMessage();
        if (e instanceof NoChangesMadeException) {
            status = HttpStatus.BAD_REQUEST;
        }
        return ResponseEntity.status(status).body(errorMessage);
    }

    /**
     * Get all prompts for the account
     * @param request HttpServletRequest
     * @return JSON string with all prompts and their details
     */
    @GetMapping(value = "/getPrompts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getPrompts(final HttpServletRequest request) {
        final Account account = authService.getSessionUser().getAccount();
        final int maxInactiveInterval = request.getSession().getMaxInactiveInterval();
        // The session's maximum inactive interval is in seconds and is turned into whole minutes
        // by integer division, so 1800 gives 30 and 90 gives 1.
        final int accountTimeout = maxInactiveInterval / 60;

        // Any failure, including one while building the JSON, is logged and answered with a
        // generic 500 message.
        try {
            final JSONObject promptsJson = promptService.getPromptEditorData(account,
                    accountTimeout);
            return ResponseEntity.ok(promptsJson.toString());
        } catch (final Exception e) {
            final String errorMessage = "An error occurred when trying to get the prompts.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }

    @PostMapping("/updatePrompts")
    public ResponseEntity<String> updatePrompts(@RequestParam("prompts") final String prompts,
                                                @RequestParam("description") final String description) {
        try {
            // The session user is fetched inside the try, so a failure there also gets the generic
            // 500 answer.
            final User user = authService.getSessionUser();
            // The ADMIN check comes before any service call; a refused user gets 400 with a
            // message and nothing is changed.
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                final String errorMessage =
                        "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            promptService.updatePrompts(prompts, user, description);
        } catch (final PromptsException e) {
            // Catching PromptsException before the general Exception lets its own message and
            // status reach the client through handleNoChangesException instead of the generic
            // text.
            return handleNoChangesException(e);
        } catch (final Exception e) {
            final String errorMessage = "An error occurred when trying to update the prompts.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }

        return ResponseEntity.ok("Prompts updated successfully.");
    }

    @PostMapping("/revertPromptList")
    public ResponseEntity<Void> revertPromptList(@RequestParam("id") final String idString) {
        final User user = authService.getSessionUser();
        // A non-numeric id makes parseLong throw NumberFormatException before any permission check
        // runs.
        final long id = Long.parseLong(idString);
        // Both the role and the account ownership must hold; failing either gives 400 with no
        // body, while success gives 202 Accepted rather than 200.
        if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)
                || !isSessionAccountPrompt(id, user)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        promptService.revertPromptFromDB(id);
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }

    /**
     * Method to delete prompt list passing prompt id.
     * @param id Prompt id to delete
     * @return ResponseEntity with status 200 OK if successful
     **/
    @PostMapping("/deletePrompts")
    public ResponseEntity<String> deletePromptsWithId(@RequestParam("id") final long id) {
        // The request is logged before the permission check, so refused attempts are logged too.
        LOGGER.info("Delete Prompts id: {} for user {}", id, authService.getSessionEmail());

        try {
            final User user = authService.getSessionUser();
            // Same two-part check as the revert endpoint, but a refusal here carries a message
            // body.
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)
                    || !isSessionAccountPrompt(id, user)) {
                final String errorMessage =
                        "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            promptService.deletePromptsWithIdFromDB(id);
        } catch (final DataIntegrityViolationException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("You cannot delete this prompt list as it was used by one or more scans");

        } catch (final Exception e) {
            LOGGER.error(format("Error deleting prompts with id: %s", id), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Could not delete prompt list");
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @PostMapping(value = "/getPromptsLock", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> getPromptsLock() {
        try {
            final User user = authService.getSessionUser();
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                final String errorMessage =
                        "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }

            // The lock is requested only after the ADMIN check passes, so non-admins never hold
            // it.
            promptService.acquireLock();
        } catch (final LockEntityException e) {
            // A lock held by someone else gives 409 with a JSON body {"lockOwner": ...} naming the
            // holder; any other exception also gives 409 but with only its message.
            final JSONObject json = new JSONObject();
            json.put("lockOwner", e.getLockedByUser());
            return new ResponseEntity<>(json.toString(), HttpStatus.CONFLICT);
        } catch (final Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.CONFLICT);
        }

        return ResponseEntity.ok()
                .body(LOCK_ACQUIRED);
    }

    @PostMapping(value = "/releasePromptsLock", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> releasePromptsLock() {
        try {
            // Any exception from releaseLock is answered with 409 and its message as plain text.
            promptService.releaseLock();
        } catch (final Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.CONFLICT);
        }

        return ResponseEntity.ok()
                .body(LOCK_RELEASED);
    }

    /**
     * This method just creates a CSV document of all prompts and then passes them for export.
     * @param response HttpServletResponse
     * @throws IOException if the export of the file fails
     * @return ResponseEntity of the file and relevant header information
     */
    @GetMapping("/exportPrompts")
    public ResponseEntity<byte[]> exportPrompts(
            final HttpServletResponse response,
            final HttpServletRequest request)
            throws IOException {
        LOGGER.info("Request to export Prompts as CSV for user: {}", authService.getSessionEmail());
        // Rows come from the service for the session user's account; the request and response are
        // passed to CSVUtils, which builds the file and headers under the PROMPTS_CSV name.
        final Account account = authService.getSessionUser().getAccount();
        final List<String[]> rows = promptService.getPromptsForExport(account);
        return CSVUtils.createCSVAndHeaders(rows, PROMPTS_CSV, response, request);
    }

    /**
     * This method just creates a CSV document of specific Prompt list
     * and then passes them for export.
     * @param id     prompt id to be exported
     * @param response HttpServletResponse
     * @return ResponseEntity of the file and relevant header information
     * @throws IOException if the export fails
     */
    @GetMapping("/exportPromptsWithId")
    public ResponseEntity<byte[]> exportPromptsWithId(
            @RequestParam("id") final long id,
            final HttpServletResponse response
            , final HttpServletRequest request)
            throws IOException {
        LOGGER.info("Request to export Prompts as CSV for user with id {} and email: {}", id,
                authService.getSessionEmail());
        // A list from another account, or an unknown id, gets 400 with an empty body before any
        // rows are read.
        if (!isSessionAccountPrompt(id, authService.getSessionUser())) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        final List<String[]> rows = promptService.getPromptsForExportWithId(id);
        return CSVUtils.createCSVAndHeaders(rows, PROMPTS_CSV, response, request);
    }

    /**
     * This method imports Writer prompts from an import file.
     * @param file CSV file to be imported
     * @param overwrite overwrite flag passed on to the import
     * @return the import result as a JSON object
     */
    @PostMapping("/importPrompts")
    public ResponseEntity<String> importPrompts(@RequestPart("importedFile") final MultipartFile
        file, @RequestParam("overwrite")final boolean overwrite)
            throws LockEntityException {
        try {
            final User user = authService.getSessionUser();
            if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN)) {
                final String errorMessage =
                        "You do not have permission to change the watchword list.";
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage);
            }
            // The lock is taken after the ADMIN check and before the import; if someone else holds
            // it, the LockEntityException branch answers 409 with the owner and makes no release
            // call.
            promptService.acquireLock();
            final JSONObject jsonObject = promptService.importPromptList(file, overwrite);
            // On success the lock is not released here, and the service's JSON result is returned
            // as its string form.
            return ResponseEntity.ok(jsonObject.toString());
        } catch (final LockEntityException e) {
            final JSONObject json = new JSONObject();
            json.put("lockOwner", e.getLockedByUser());
            return new ResponseEntity<>(json.toString(), HttpStatus.CONFLICT);
        } catch (final ImportException
                       | NoChangesMadeException e) {
            // Import and no-change failures give the lock back before answering 500 with the
            // exception's own message, so NoChangesMadeException is 500 here rather than the 400
            // handleNoChangesException gives it.
            promptService.releaseLock();
            LOGGER.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        } catch (final Exception e) {
            // Any other failure also gives the lock back, logs the full exception and answers with
            // a generic message; this runs even when the failure came before acquireLock, such as
            // in the session lookup or role check.
            promptService.releaseLock();
            final String errorMessage = "An error occurred when trying to import the prompt list.";
            LOGGER.error(errorMessage, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorMessage);
        }
    }
}
