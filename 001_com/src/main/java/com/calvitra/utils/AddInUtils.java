/*
 * Inspects servlet requests for signs that they come from the add-in or from a Safari browser.
 */
package com.calvitra.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class AddInUtils {
	
	public static final String VT_APP_HEADER_NAME = "X-VT-APP";
	
	private AddInUtils() {
	}

    /**
     * Returns TRUE if any one marker is present: an add-in-session attribute on the session or
     * request, an add-in-session parameter with any value, add-in-session=true inside the Referer
     * or :path: header, or any X-VT-APP header. Calling getSession() creates a session when none
     * exists.
     */
    public static Boolean determineIfSessionFromAddIn( HttpServletRequest request ){
        Boolean fromAddIn = Boolean.FALSE;

        HttpSession currentSession = request.getSession();
        if ((currentSession != null) && (currentSession.getAttribute( "add-in-session" ) != null) ){
            fromAddIn = Boolean.TRUE;
        }

        if (request.getAttribute( "add-in-session" ) != null){
            fromAddIn = Boolean.TRUE;
        }

        if (request.getParameter( "add-in-session" ) != null ){
            fromAddIn = Boolean.TRUE;
        }

        if ( request.getHeader( "Referer" ) != null && request.getHeader( "Referer" ).contains( "add-in-session=true" )){
            fromAddIn = Boolean.TRUE;
        }

        if ( request.getHeader( ":path:" ) != null && request.getHeader( ":path:" ).contains( "add-in-session=true" )){
            fromAddIn = Boolean.TRUE;
        }

        if ( request.getHeader( VT_APP_HEADER_NAME ) != null) {
            fromAddIn = Boolean.TRUE;
        }

        return fromAddIn;
    }

	public static Boolean isSafariAgent(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		if ((userAgent != null) && !(userAgent.trim().equals(""))) {
			boolean chromeAgent = userAgent.contains("Chrome");
			boolean safariAgent = userAgent.contains("Safari");
			// Chrome user agents also contain Safari, so a string holding both yields false; only
			// Safari without Chrome yields true, and null or blank agents yield false.
			if (chromeAgent && safariAgent) {
				safariAgent = false;
			}
			return safariAgent;
		}

		return false;
	}

}
