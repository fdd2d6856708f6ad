/*
 * When an HTTP session is destroyed, rebuilds a minimal User from the Spring Security context held
 * in that session. It uses that user to release the user's editor locks and to delete the chat
 * history for this session id. The services are fetched from the web application context on each
 * call, and both steps are skipped when that context is absent. No user is produced when the
 * session has no security context, no authentication, no map details, or details flagged as
 * add-in, so add-in sessions keep their locks and history.
 */
package com.calvitra;

import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.service.ChatSessionHistoryService;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

//Listener delete the session's lock in editor
@Component
public class SessionTimeoutListener implements HttpSessionListener {

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        ServletContext servletContext = session.getServletContext();
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);

        // The user is extracted twice, once for each step, from the same session attributes. Lock
        // release always runs before chat deletion.
        releaseLockIfPresent(context, getUserDetailsFromSession(session));
        removeChatSessionHistoryFromDatabase(session.getId(), context, getUserDetailsFromSession(session));

    }

    private void removeChatSessionHistoryFromDatabase(final String sessionId, final WebApplicationContext context, final Optional<User> user) {
        if (context != null) {
            ChatSessionHistoryService chatSessionHistoryService = context.getBean(ChatSessionHistoryService.class);
            user.ifPresent(usr -> chatSessionHistoryService.deleteChatSessionBySessionIdAndUser(sessionId, usr.getId()));
        }
    }

    private void releaseLockIfPresent(WebApplicationContext context, Optional<User> currentUser) {
        if ( context != null){
            AccountLockEntityService accountLockEntityService = context.getBean(AccountLockEntityService.class);
            currentUser.ifPresent(accountLockEntityService::releaseAllLocksForTheCurrentUser);
        }
    }

    private Optional<User> getUserDetailsFromSession(final HttpSession session){
        Object springSecurityContext = session.getAttribute("SPRING_SECURITY_CONTEXT");
        if(!(springSecurityContext instanceof SecurityContext)){
            return Optional.empty();
        }

        Authentication auth = ((SecurityContext) springSecurityContext).getAuthentication();
        if (auth == null) {
            return Optional.empty();
        }
        Map<String, Object> details = getAuthenticationDetails(auth);
        if (details.isEmpty()) {
            return Optional.empty();
        }
        // Unboxes the add-in flag. A details map without that key yields null here, which throws
        // NullPointerException.
        if ((boolean) details.get("add-in")) {
            return Optional.empty();
        }

        User user = new User();
        user.setAccount(getAccountFromAuthenticationDetails(details));
        // userId can be any value whose toString is numeric: Integer 42 and String "42" both give
        // 42L. The email must be present, or toString throws NullPointerException.
        user.setId(Long.parseLong(details.get("userId").toString()));
        user.setUserEmail(details.get("email").toString());
        return Optional.of(user);
    }

    private Map<String, Object> getAuthenticationDetails(Authentication auth) {
        Object details = auth.getDetails();
        if (!(details instanceof Map<?, ?>)) {
            return new HashMap();
        }
        return (Map<String, Object>) details;
    }

    private Account getAccountFromAuthenticationDetails(Map<String, Object> details) {
        Account account = new Account();
        // companyId is cast directly, so it must be a Long or absent. An Integer value throws
        // ClassCastException.
        account.setId((Long) details.get("companyId"));
        return account;
    }
}
