/*
 * After the handler runs, URL-encodes the `teamname` request parameter and exposes it to the view
 * as `urlTeamName`. It is null when the parameter is absent, and nothing is added when there is no
 * `ModelAndView`.
 */
package com.calvitra.vtinsights.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class RequestParamInterceptor implements HandlerInterceptor {

    @Override
    public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
                           final ModelAndView modelAndView) throws Exception {
        String teamName = request.getParameter("teamname");
        String formattedTeamName = null;
        if (teamName != null) {
            formattedTeamName = URLEncoder.encode(teamName, "UTF-8");
            // `URLEncoder` uses form encoding, which turns spaces into `+`. A literal `+` has
            // already become `%2B`, so `Sales Team` ends up as `Sales%20Team`.
            formattedTeamName = formattedTeamName.replace("+", "%20");
        }

        if(modelAndView != null){
            modelAndView.getModelMap().addAttribute("urlTeamName", formattedTeamName);
        }
    }
}
