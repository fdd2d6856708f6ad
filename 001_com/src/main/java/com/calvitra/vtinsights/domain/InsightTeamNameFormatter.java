/*
 * Builds a display form and a URL path form of a team name from the two values an implementer
 * supplies; the display form adds a deletion note whenever a deletion date is set.
 */
package com.calvitra.vtinsights.domain;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public interface InsightTeamNameFormatter {

	String getTeamName();
	Date getDeletionDate();

	default String formattedTeamName() {
		var formattedName = getTeamName();
		// A new SimpleDateFormat is made on each call, so no instance of that non-thread-safe
		// class is shared.
		var dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		if (getDeletionDate() != null) {
			formattedName += " (Deleted on " + dateFormat.format(getDeletionDate()) + ")";
		}
		return  formattedName;
	}

	default String urlFormattedTeamName() {
		// A literal '+' in the name is encoded as %2B first, so the replace below only changes
		// spaces: "R&D Team" becomes "R%26D%20Team".
		var formattedName = URLEncoder.encode(getTeamName(), StandardCharsets.UTF_8);
		// URLEncoder encodes spaces as '+', URLs expect '%20'
		return  formattedName.replace("+", "%20");
	}

}
