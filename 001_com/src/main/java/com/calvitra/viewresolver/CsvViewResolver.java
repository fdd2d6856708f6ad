/*
 * Returns a new AuditCsvView for the name "downloadaudit" and a new CsvView for every other name.
 * It never returns null, so no name is left for another resolver, and a null name throws.
 */
package com.calvitra.viewresolver;

import com.calvitra.view.AuditCsvView;
import com.calvitra.view.CsvView;

import java.util.Locale;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * Determine view for CSV model.
 *
 */
public class CsvViewResolver implements ViewResolver {

    public View resolveViewName(final String viewName, final Locale locale) {

        if (viewName.equals("downloadaudit")) {
            return new AuditCsvView();
        }
        return new CsvView();
    }
}
