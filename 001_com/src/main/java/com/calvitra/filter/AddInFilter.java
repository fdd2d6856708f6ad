/*
 * Sends requests that the add-in service recognises to add-in specific pages. Every other request
 * continues down the chain untouched. Each add-in request is first prepared by the service, and
 * then its URI is looked up in a fixed table. A match is forwarded server-side to the mapped page,
 * and a miss proceeds normally.
 */
package com.calvitra.filter;

import com.calvitra.service.AddInServiceFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AddInFilter extends VTWriterBasicFilter {

    final AddInServiceFilter service;

    /**
     * Filled once in the static block and shared by every instance. Keys are compared exactly, so
     * /login/x gets no redirection while /login does.
     */
    private static Map<String, String> addInPageRedirection = new HashMap<>();

    static {
        addInPageRedirection.put("/login", "/add-in/login");
        addInPageRedirection.put("/", "/add-in/index");
    }

    @Override
    protected void doWriterFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final var httpRequest = (HttpServletRequest) request;

        var currentURI = httpRequest.getRequestURI();

        if (service.isRequestFromAddIn(httpRequest)) {
            // Runs for every add-in request, whether or not it is then forwarded.
            service.setupAddInRequest(httpRequest);
            var forwardToAddInEndpoint = getAddInRedirection(currentURI);

            if (forwardToAddInEndpoint.isBlank()) {
                chain.doFilter(request, response);
            } else {
                // Forward add-in requests to their add-in specific page
                final var requestDispatcher = httpRequest.getSession()
                        .getServletContext()
                        .getRequestDispatcher(forwardToAddInEndpoint);

                // The forward reuses the same request and response and never calls the chain, so
                // later filters do not run for the original URI.
                requestDispatcher.forward(request, response);
            }


        } else {
            chain.doFilter(request, response);
        }
    }

    private String getAddInRedirection(String currentURI) {
        return addInPageRedirection.getOrDefault(currentURI, "");
    }

    public AddInFilter(final AddInServiceFilter service) {
        this.service = service;
    }
}
