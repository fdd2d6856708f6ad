/*
 * Keeps users of expired accounts away from most pages in cloud deployments. Requests pass
 * straight through on premise, from the add-in, with no session user, with no account, or when the
 * account has not expired. Otherwise, expired premium or free accounts are redirected home, unless
 * the URI is the login, home, upgrade or checkout-verification page.
 */
package com.calvitra.config;

import com.calvitra.domain.Account;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.filter.VTWriterBasicFilter;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ExpiredAccountFilter extends VTWriterBasicFilter {

    private final SessionDetails sessionDetails;

    private final ProfileInfo profileInfo;

    @Override
    public void doWriterFilter( final ServletRequest request,
                          final ServletResponse response,
                          final FilterChain chain) throws IOException, ServletException {

        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        // The add-in check runs before the session lookup, so add-in requests always pass, even on
        // an expired cloud account.
        final Boolean fromAddIn = AddInUtils.determineIfSessionFromAddIn(httpServletRequest);
        //let add-in work if cloud and account is expired
        if(profileInfo.isOnPremiseProfile() || fromAddIn) {
            chain.doFilter(request, response);
            return;
        }

        final Optional<User> currentUser = Optional.ofNullable(sessionDetails.getSessionUser());
        if(currentUser.isEmpty()) {
            chain.doFilter(request, response);
            return;
        }
        final Account account = currentUser.get().getAccount();
        if(account == null) {
            chain.doFilter(request, response);
            return;
        }
        if(!account.checkAccountExpired()) {
            chain.doFilter(request, response);
            return;
        }

        // Expired accounts on any other usage tier are let through.
        final boolean isUsageTierPremiumOrFree = account.getUsageTier().isPremium() || account.getUsageTier().isFree();

        final String uri = httpServletRequest.getRequestURI();
        final boolean isLoginPage = this.uriMatches(uri, "/login");
        final boolean isHomePage = this.uriMatches(uri, "/");
        final boolean isUpgrade = this.uriMatches(uri, "/upgrade") ||
                this.uriMatches(uri, "/verifyCheckout");

        // If an account is expired, that account attempts to
        // perform any action other than upgrade then we redirect the user to the homepage
        if(isUsageTierPremiumOrFree && !isUpgrade && !isLoginPage && !isHomePage) {
            // The redirect ends processing and the chain is not called, so the requested page is
            // never served.
            httpResponse.sendRedirect("/");
            return;
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * String.matches tests the whole URI as a regular expression. So "/" matches only the root,
     * and "/login/help" does not count as the login page.
     */
    private boolean uriMatches(String uri, final String path) {
        return uri.matches(path);
    }

}
