/*
 * Exports the model's "users" list as a CSV attachment named "users-export" plus a date, choosing
 * one of three column layouts from model flags. Each layout is a pair of arrays: bean property
 * names read from every UserAdminView, and header labels matched to them by position. writeCSV
 * hands both arrays to a bean writer.
 */
package com.calvitra.view;

import com.calvitra.domain.UserAdminView;
import com.calvitra.utils.DateUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Csv view for Admin user download.
 *
 */
public class CsvView extends AbstractCsvView {

	/**
	 * The FLAG_ and USER_EMAIL values are property names, which the bean writer reads through
	 * matching getters, such as getUserEmail for "userEmail". The label constants below are only
	 * header text.
	 */
	public static final String FLAG_IS_USER = "flagIsUser";
	public static final String FLAG_IS_VTINSIGHTS_USER = "flagIsVtinsightsUser";
	public static final String FLAG_IS_SYS_ADMIN = "flagIsSysAdmin";
	public static final String FLAG_IS_SHARE_COLLECTIONS_USER = "flagIsShareCollectionsUser";
	public static final String USER_EMAIL = "userEmail";
	public static final String FLAG_IS_ADMIN = "flagIsAdmin";
	public static final String USER_MAIL = "User Mail";
	public static final String LICENSED_USER = "Licensed User";
	public static final String ADMIN = "Admin";
	public static final String SYSTEM_ADMIN_STR = "System Admin";
	public static final String INSIGHTS = "Insights";
	public static final String SHARE_COLLECTIONS = "Share Collections";

    @Override
    protected void buildCsvDocument(final Map<String, Object> model, final HttpServletRequest request,
		       final HttpServletResponse response) throws Exception {
    	final String filename = DateUtils.appendDateToFilename("users-export");
    	
    	response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + ".csv\"");
    	
		List<UserAdminView> users = (List<UserAdminView>) model.get("users");
		String [] attributes;
		String[] header;
		// The key check comes before the cast, since unboxing a missing value would throw, and a
		// present value must be a Boolean. bulkUpload is tested first, so with both flags true the
		// six-column layout without login or team data is used.
		if (model.containsKey("bulkUpload") && (boolean) model.get("bulkUpload")) {
			attributes = new String[] {USER_EMAIL, FLAG_IS_USER, FLAG_IS_ADMIN, FLAG_IS_SYS_ADMIN, FLAG_IS_VTINSIGHTS_USER, FLAG_IS_SHARE_COLLECTIONS_USER};
			header = new String[] {USER_MAIL, LICENSED_USER, ADMIN, SYSTEM_ADMIN_STR, INSIGHTS, SHARE_COLLECTIONS};
			writeCSV(response, users, header, attributes);
		} else if (model.containsKey("anonUserNames") && (boolean) model.get("anonUserNames")) {
			attributes = new String[] {USER_EMAIL, "lastLoginTimeFormatted", "teamName", FLAG_IS_USER, FLAG_IS_ADMIN, FLAG_IS_SYS_ADMIN, FLAG_IS_VTINSIGHTS_USER, FLAG_IS_SHARE_COLLECTIONS_USER};
			header = new String[] {USER_MAIL, "Last Seen", "Team", LICENSED_USER, ADMIN, SYSTEM_ADMIN_STR, INSIGHTS, SHARE_COLLECTIONS};
			writeCSV(response, users, header, attributes);
		} else {
			// This is the layout used when neither flag is true: thirteen columns, adding last
			// login, team and the five count properties.
			attributes = new String[] {USER_EMAIL, "lastLoginTimeFormatted", "teamName", "docCount", "emailDocCount", "urlCount", "textCount", "scanCount", FLAG_IS_USER, FLAG_IS_ADMIN, FLAG_IS_SYS_ADMIN, FLAG_IS_VTINSIGHTS_USER, FLAG_IS_SHARE_COLLECTIONS_USER};
			header = new String[] {USER_MAIL, "Last Seen", "Team", "Docs Scanned", "Email Docs Scanned", "URLs Scanned", "Text Scanned", "Scans", LICENSED_USER, ADMIN, SYSTEM_ADMIN_STR, INSIGHTS, SHARE_COLLECTIONS};
			writeCSV(response, users, header, attributes);
		}
    }

    /**
     * header and attributes must have the same length and order, or labels and values drift apart.
     * Closing the writer flushes it into the response writer.
     */
    private void writeCSV(HttpServletResponse response, List<UserAdminView> users, final String[] header, final String[] attributes) throws IOException {
		final ICsvBeanWriter csvWriter = new CsvBeanWriter(response.getWriter(),
				CsvPreference.STANDARD_PREFERENCE);
		csvWriter.writeHeader(header);

		for (UserAdminView user : users) {
			csvWriter.write(user, attributes);
		}
		csvWriter.close();
    }
}
