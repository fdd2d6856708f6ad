/*
 * Resolves controller parameters of type User annotated with @AuthenticationPrincipal. The
 * application's authentications carry the user's email, not a User, as principal, so the User is
 * looked up for the current session instead.
 */
package com.calvitra.config;

import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;

import org.springframework.core.MethodParameter;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

@Component
public class UserAuthenticationPrincipalArgumentResolver implements HandlerMethodArgumentResolver {

    private final SessionDetails sessionDetails;

    public UserAuthenticationPrincipalArgumentResolver(final SessionDetails sessionDetails) {
        this.sessionDetails = sessionDetails;
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(AuthenticationPrincipal.class) && User.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                  WebDataBinderFactory binderFactory) {
        return sessionDetails.getSessionUser();
    }
}
