/*
 * Keeps a signed-in user who holds an entity lock inside the settings section for that lock.
 * Requests from the add-in and requests under /readability/data are skipped. For all other
 * requests, the filter asks the lock service for the session user's current lock, and with no user
 * or no lock the request passes. With a lock, login paths, a fixed set of endpoint prefixes and
 * the locked section itself pass. Anything else gets an HTTP redirect to /setting plus a query
 * that names the section. getRedirectionPath builds that target and isPageOfTheEntityLocked
 * recognises it again, so the two must agree.
 */
package com.calvitra.filter;

import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * A filter that intercepts HTTP requests to enforce lock system rules.
 * <p>
 * This filter checks if a user has an active lock on a specific entity (such as watchwords or prompts),
 * and if so, redirects the user to the corresponding section in the settings page.
 * It also excludes requests from Add-Ins and certain allowed endpoints.
 */
public class LockSystemPageRedirectFilter extends VTWriterBasicFilter {

    /**
     * Supplies the session user; when it is null the lock check is skipped entirely.
     */
    private final SessionDetails sessionDetails;
    private final AccountLockEntityService accountLockEntityService;

    /**
     * Intercepts incoming HTTP requests and applies lock system logic.
     * <p>
     * If the user has a lock on a specific entity and attempts to access any page other than the
     * locked section of the settings page or an allowed endpoint, the user is redirected to the locked section.
     * <p>
     * Requests from Add-Ins and certain allowed endpoints are excluded from this logic.
     *
     * @param request the {@link ServletRequest} containing the HTTP request details.
     * @param response the {@link ServletResponse} to send a response if necessary.
     * @param chain the {@link FilterChain} to pass the request and response to the next filter or resource.
     * @throws IOException if an I/O error occurs during request filtering.
     * @throws ServletException if a servlet-specific error occurs during request filtering.
     */
    @Override
    public void doWriterFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String uri = httpServletRequest.getRequestURI();

        Boolean fromAddIn = AddInUtils.determineIfSessionFromAddIn(httpServletRequest);
        // Requests under /readability/data bypass the lock rules just as add-in requests do.
        Boolean fromInsights = this.startsWith(uri, "/readability/data");

        if (!fromAddIn && !fromInsights) {
            Optional<User> currentUser = Optional.ofNullable(sessionDetails.getSessionUser());

            if (currentUser.isPresent()) {
                // A null result means no lock, so the request falls through to the final chain
                // call.
                String entityLockedByUser = accountLockEntityService.getCurrentLockForTheUser(currentUser.get());
                // Redirect to the corresponding section of the settings page if the user has a lock
                if (entityLockedByUser != null) {
                    // Both tests are prefix matches, so any path starting with /login, including
                    // /login/process, is let through.
                    boolean isLoginLogoutProcess = this.startsWith(uri, "/login") || this.startsWith(uri, "/login/logout");
                    // These prefixes stay reachable whichever entity is locked; adding a prefix
                    // here exempts every path beneath it.
                    boolean isFromAllowedEndpoints = this.startsWith(uri, "/watchwords") || this.startsWith(uri, "/ignoreList") || this.startsWith(uri, "/keepAlive") || this.startsWith(uri, "/csrf-token") || this.startsWith(uri, "/prompts");

                    boolean isPageOfTheEntityLocked = isPageOfTheEntityLocked(httpServletRequest, uri, entityLockedByUser);

                    if (isLoginLogoutProcess || isPageOfTheEntityLocked || isFromAllowedEndpoints) {
                        chain.doFilter(request, response);
                        return;
                    }

                    // Example: with a WATCHWORDS lock, a request for /dashboard is redirected to
                    // /setting?watchwords. An IGNORING_LIST lock, or any other value, is
                    // redirected to plain /setting.
                    httpResponse.sendRedirect("/setting" + getRedirectionPath(entityLockedByUser));
                    // Returns without calling the chain, so the original request is never handled.
                    return;
                }
            }
        }

        chain.doFilter(request, response);
    }

    /**
     * Determines the path to redirect to based on the locked entity.
     * <p>
     * If the user has a lock on "WATCHWORDS" or "PROMPTS", the user is redirected to the corresponding section.
     * If no specific lock is present, no redirection is performed.
     *
     * @param entityLockedByUser the type of entity locked by the user ("WATCHWORDS", "PROMPTS", etc.).
     * @return the relevant path to append to the "/setting" endpoint.
     */
    private String getRedirectionPath(String entityLockedByUser) {
        // Exact, case-sensitive comparison; a null value never reaches here because the caller
        // checks for null first.
        if (entityLockedByUser.equals("WATCHWORDS")) return "?watchwords";
        if (entityLockedByUser.equals("PROMPTS")) return "?prompts";
        return "";
    }

    /**
     * Checks if the requested URI matches the page for the entity that is locked by the user.
     * <p>
     * This method verifies whether the user is on the correct page (such as watchwords, prompts, etc.)
     * based on the entity that they have locked.
     *
     * @param request the {@link HttpServletRequest} containing the HTTP request details.
     * @param uri the URI of the current request.
     * @param entityLockedByUser the type of entity locked by the user (e.g., "WATCHWORDS", "PROMPTS").
     * @return {@code true} if the requested page corresponds to the locked entity, {@code false} otherwise.
     */
    private boolean isPageOfTheEntityLocked(HttpServletRequest request, String uri, String entityLockedByUser) {
        // Prefix match, so /settings or /setting/anything also count as the settings page.
        boolean isSettingPage = this.startsWith(uri, "/setting");

        if (!isSettingPage)
            return false;

        // Only the parameter's presence matters: a bare ?watchwords gives an empty string rather
        // than null, so it still counts.
        boolean hasWatchwordParameter = request.getParameter("watchwords") != null;
        boolean isLockOnWatchword = entityLockedByUser.equals("WATCHWORDS");

        if (hasWatchwordParameter && isLockOnWatchword)
            return true;

        boolean hasPromptParameter = request.getParameter("prompts") != null;
        boolean isLockOnPrompt = entityLockedByUser.equals("PROMPTS");

        if (hasPromptParameter && isLockOnPrompt)
            return true;

        // An IGNORING_LIST lock is matched by /setting with neither section parameter, which is
        // the bare /setting redirect it receives. For example, /setting?prompts under that lock
        // returns false and is redirected to /setting.
        return entityLockedByUser.equals("IGNORING_LIST")
                && !hasWatchwordParameter && !hasPromptParameter;
    }

    /**
     * Checks if the given URI starts with a specified prefix.
     *
     * @param uri the URI to check.
     * @param path the path prefix to check.
     * @return {@code true} if the URI starts with the given path, {@code false} otherwise.
     */
    private boolean startsWith(String uri, String path) {
        return uri.startsWith(path);
    }

    /**
     * Constructs a new {@code LockSystemPageRedirectFilter}.
     *
     * @param sessionDetails            the session details for the authenticated user, used for fetching user-specific lock information.
     * @param accountLockEntityService  the service responsible for managing account locks for entities (e.g., watchwords, prompts).
     */
    public LockSystemPageRedirectFilter(final SessionDetails sessionDetails,
                                        final AccountLockEntityService accountLockEntityService) {
        this.sessionDetails = sessionDetails;
        this.accountLockEntityService = accountLockEntityService;
    }
}
