/*
 * Base class of the application's plain servlet filters. doFilter hands every request to the
 * subclass's doWriterFilter, so subclasses only write their request handling.
 */
package com.calvitra.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public abstract class VTWriterBasicFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        doWriterFilter(request, response, chain);
    }

    protected abstract void doWriterFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;
}
