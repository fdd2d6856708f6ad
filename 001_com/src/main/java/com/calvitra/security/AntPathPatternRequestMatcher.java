/*
 * Matches a request's path within the application against an Ant-style pattern. Spring Security's
 * String matchers use PathPattern syntax, which rejects patterns with ** before the last segment
 * (as in the unprotected image and font patterns); this matcher keeps the Ant semantics those URL
 * lists were written for.
 */
package com.calvitra.security;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

public final class AntPathPatternRequestMatcher implements RequestMatcher {

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();
    private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

    private final String pattern;

    private AntPathPatternRequestMatcher(final String pattern) {
        this.pattern = pattern;
    }

    public static RequestMatcher[] of(String... patterns) {
        return Arrays.stream(patterns).map(AntPathPatternRequestMatcher::new).toArray(RequestMatcher[]::new);
    }

    @Override
    public boolean matches(HttpServletRequest request) {
        return PATH_MATCHER.match(pattern, URL_PATH_HELPER.getPathWithinApplication(request));
    }

    @Override
    public String toString() {
        return "AntPathPatternRequestMatcher [pattern='" + pattern + "']";
    }
}
