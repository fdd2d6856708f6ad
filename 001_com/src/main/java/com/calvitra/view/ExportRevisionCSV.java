/*
 * Writes the model's "csvRows" unchanged as a CSV attachment and adds no header of its own, so any
 * header must already be the first row. The file name comes from the model and the charset from
 * the rows.
 */
package com.calvitra.view;

import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Csv view for revision export download.
 *
 */
public class ExportRevisionCSV extends AbstractCsvView {

    @Override
    protected void buildCsvDocument(final Map<String, Object> model, final HttpServletRequest request,
		       final HttpServletResponse response) throws Exception {

        final List<String []> rows = (List<String[]>) model.get("csvRows");

		// The "filename" value is concatenated as given, so a missing value yields "null.csv".
		response.setHeader("Content-Disposition", "attachment; filename=\"" + model.get("filename") + ".csv\"");
		// The charset is set before getWriter so that the writer is created with it.
		response.setHeader("content-type", "application/excel;charset=" + CSVUtils.determineEncoding(rows) );

		final CsvListWriter csvWriter = new CsvListWriter(response.getWriter(), CsvPreference.STANDARD_PREFERENCE);

        for (String[] row: rows) {
           	csvWriter.write(row);
        }

        csvWriter.close();

    }
}
