/*
 * Sends each user's email and temporary password from the model's "users" list as a CSV attachment
 * with a fixed file name, after a two-column header. The charset is chosen from the row text
 * before the writer is opened.
 */
package com.calvitra.view;

import com.calvitra.domain.User;
import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Csv view for temporary passwords download.
 *
 */
public class TempPasswordsCsvView extends AbstractCsvView {

    @Override
    protected void buildCsvDocument(final Map<String, Object> model, final HttpServletRequest request,
		       final HttpServletResponse response) throws Exception {
    	
    	response.setHeader("Content-Disposition", "attachment; filename=\"temporary-passwords.csv\"");
    	
        // The list must be present under "users", or size() below throws; rows follow the list
        // order.
        List<User> users = (List<User>) model.get("users");
        final String[] header = new String[] {"User Mail", "Temporary Password"};

    	// This text is fed only to determineEncoding; the written values come from rows.
    	final StringBuilder csvContents = new StringBuilder();
    	final List<String[]> rows = new ArrayList<>();
    	
        for (int i=0; i < users.size(); i++) {
    		String [] row = new String [] {users.get(i).getUserEmail(),
    				                       users.get(i).getTempPassword()};
    		rows.add(row);
    		csvContents.append(Arrays.toString(row) + "\n");
        }
        String encoding = CSVUtils.determineEncoding(csvContents.toString());
		// This header is set before getWriter, since the writer's encoding is fixed once it is
		// obtained.
		response.setHeader("content-type", "application/excel;charset=" + encoding);
		
		final CsvListWriter csvWriter = new CsvListWriter(response.getWriter(),CsvPreference.STANDARD_PREFERENCE);
    	
    	csvWriter.write(header);
        for (String[] row: rows) {
        	csvWriter.write(row);
        }
    	
        // Closing flushes the buffered rows into the response.
        csvWriter.close();
    	
    }
}
