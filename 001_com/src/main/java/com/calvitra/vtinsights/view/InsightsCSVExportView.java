/*
 * Renders a model as a downloadable CSV. It reads string-array rows from the "csvRows" model
 * entry, names the attachment from "filename" plus ".csv" and picks the charset with CSVUtils from
 * the rows. Each row is then streamed into the response through a Super CSV writer using the
 * standard preference.
 */
package com.calvitra.vtinsights.view;

import com.calvitra.utils.CSVUtils;
import com.calvitra.view.AbstractCsvView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class InsightsCSVExportView extends AbstractCsvView {

    @Override
    @SuppressWarnings("unchecked")
    protected void buildCsvDocument(final Map<String, Object> model, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        List<String[]> rows = (List<String[]>) model.get("csvRows");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + model.get("filename") + ".csv\"");
        // The charset goes into the content-type header before response.getWriter() is called,
        // because a servlet writer's encoding is fixed when it is first fetched.
        response.setHeader("content-type", "application/excel" + ";charset=" + CSVUtils.determineEncoding(rows));

        CsvListWriter csvWriter = new CsvListWriter(response.getWriter(), CsvPreference.STANDARD_PREFERENCE);
        for (String[] row : rows) {
            csvWriter.write(row);
        }
        // Closing the writer flushes its buffered rows into the response.
        csvWriter.close();
    }
}
