/*
 * Gates each request on the on-premise account's license and admin setup, either redirecting,
 * rejecting with 403 or passing the request on. The filter reads the account from AccountInfo and
 * the admin count from UserStore each time it needs them. An absent account, or one with no expiry
 * date, sends everything outside /license to the license page. With an account but no admin user,
 * paths outside license and setup go to /setup. Once an admin exists, the bare setup page goes to
 * /login and other setup paths need SYSTEM_ADMIN.
 */
package com.calvitra.config;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.filter.VTWriterBasicFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.UrlPathHelper;

public class LicenseCheckerFilter extends VTWriterBasicFilter {

    private static final String LICENSE = "/license";
    private static final String SETUP = "/setup";
    private static final String SETUP_TRAILING_SLASH = "/setup/";

    /**
     * Setup paths listed here, matched exactly, stay reachable by any caller after an admin
     * exists.
     */
    private static final List<String> ALWAYS_OPEN_SETUP_URIS = List.of(
            "/setup/checkSmtp"
    );
    /**
     * Spring Security role authorities carry the ROLE_ prefix, giving ROLE_SYSTEM_ADMIN.
     */
    private static final String SYSTEM_ADMIN_AUTHORITY = "ROLE_" + UserRole.Role.SYSTEM_ADMIN.name();

    private final AccountInfo accountInfo;
    private final UserStore userDao;

    @Override
    public void doWriterFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        // The path is taken relative to the context path, so the prefixes below work under any
        // deployment path.
        String currentURI = UrlPathHelper.defaultInstance.getPathWithinApplication(httpServletRequest);
        boolean isLicensePage = currentURI.startsWith(LICENSE);
        // This is a prefix test: any path beginning /setup, such as /setup/registerAdmin, counts.
        boolean isSetupEndpoint = currentURI.startsWith(SETUP);
        boolean isSetupPage = currentURI.equals(SETUP) || currentURI.equals(SETUP_TRAILING_SLASH);
        boolean isNotLicenseNorSetupEndPoint = !isSetupEndpoint && !isLicensePage;

        final boolean isAccountNotValid = checkIfAccountIsNotValid();

        // Order matters: the license check comes first, and both admin helpers return false
        // without an account, so the later branches only act on an existing account.
        if (isAccountNotValid && !isLicensePage) {
            httpResponse.sendRedirect(LICENSE);
        } else if (isNotLicenseNorSetupEndPoint && thereIsNoneAdminRoleConfiguredToTheAccount()) {
            httpResponse.sendRedirect(SETUP);
        } else if (isSetupPage && thereIsAnyAdminRoleConfiguredToTheAccount()) {
            httpResponse.sendRedirect("/login");
        } else if (isSetupEndpoint
                && !ALWAYS_OPEN_SETUP_URIS.contains(currentURI)
                && thereIsAnyAdminRoleConfiguredToTheAccount()
                && !isSystemAdmin()) {
            // Example: /setup/registerAdmin with an admin already present and a caller lacking
            // SYSTEM_ADMIN gets 403; with no admin yet, it passes through.
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * True only for an authenticated caller holding exactly the SYSTEM_ADMIN authority string.
     */
    private boolean isSystemAdmin() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null
                && authentication.isAuthenticated()
                && authentication.getAuthorities().stream()
                .anyMatch(authority -> SYSTEM_ADMIN_AUTHORITY.equals(authority.getAuthority()));
    }

    private boolean checkIfAccountIsNotValid() {
        final var account = getOnPremAccount();
        // A present account with a null expiry is treated the same as no account.
        return account.isEmpty() || account.get().getExpiresOn() == null;
    }
    private Optional<Account> getOnPremAccount() {
        return accountInfo.getOnPremAccount();
    }
    private boolean thereIsAnyAdminRoleConfiguredToTheAccount() {
        var result = getOnPremAccount().map(account -> userDao.countUserRoleByAccountId(account.getId(), UserRole.Role.ADMIN)>0);
        return result.orElse(false);
    }

    /**
     * This is not the negation of the method above: with no account both return false, so neither
     * the setup redirect nor the setup lockout applies.
     */
    private boolean thereIsNoneAdminRoleConfiguredToTheAccount() {
        var result = getOnPremAccount().map(account -> userDao.countUserRoleByAccountId(account.getId(), UserRole.Role.ADMIN)==0);
        return result.orElse(false);
    }

    public LicenseCheckerFilter(final AccountInfo accountInfo, final UserStore userDao) {
        this.accountInfo = accountInfo;
        this.userDao = userDao;
    }
}
