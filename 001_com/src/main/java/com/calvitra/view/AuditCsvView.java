/*
 * Streams the model's "auditrecords" list as a CSV attachment named "users-audit" plus a date. It
 * writes a fixed four-column header, then one row per record, with the response charset picked
 * from the row text.
 */
package com.calvitra.view;

import com.calvitra.domain.UserActivity;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.DateUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Csv view for Admin download audit download.
 *
 */
public class AuditCsvView extends AbstractCsvView {

    @Override
    protected void buildCsvDocument(final Map<String, Object> model, final HttpServletRequest request,
		       final HttpServletResponse response) throws Exception {
    	
    	final String filename = DateUtils.appendDateToFilename("users-audit");
    	
    	response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + ".csv\"");
    	
        // The model must hold a List of UserActivity under this key, or the size() call below
        // throws a NullPointerException.
        List<UserActivity> auditRecords = (List<UserActivity>) model.get("auditrecords");
        final String[] header = new String[] {"User Mail", "Event Type", "Description", "Date"};

    	// This text exists only for charset detection; the CSV itself is written from rows.
    	final StringBuilder csvContents = new StringBuilder();
    	final List<String[]> rows = new ArrayList<>();
    	
        for (int i=0; i < auditRecords.size(); i++) {
    		// Each record needs a non-null user and event type, or building its row throws.
    		String [] row = new String [] {auditRecords.get(i).getUser().getUserEmail(),
    				                       auditRecords.get(i).getEventType().toString(),
    				                       auditRecords.get(i).getDescription(),
    				                       auditRecords.get(i).getCompletedDateFormatted()};
    		rows.add(row);
    		csvContents.append(Arrays.toString(row) + "\n");
        }
        String encoding = CSVUtils.determineEncoding(csvContents.toString());
		// Content type and charset are set before getWriter is called, because the servlet
		// writer's encoding is fixed once it is obtained.
		response.setHeader("content-type", "application/excel;charset=" + encoding);
		
		final CsvListWriter csvWriter = new CsvListWriter(response.getWriter(),CsvPreference.STANDARD_PREFERENCE);
    	
    	csvWriter.write(header);
        for (String[] row: rows) {
        	csvWriter.write(row);
        }
    	
        csvWriter.close();
    	
    }
}
