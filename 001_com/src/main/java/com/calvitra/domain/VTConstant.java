/*
 * Shared string constants for error headers, session and model keys, and view names. The private
 * constructor stops anyone from creating an instance, so the values are only reached statically.
 */
package com.calvitra.domain;

public class VTConstant {

	public static final String ERROR_CODE_ID = "VT-Error-Code";

	public static final String TEAM_ACCOUNT = "teamAccount";

	public static final String MESSAGE = "message";

	private VTConstant() {
	}

	public static final String LOGGED_TODAY = "loggedToday";

	public static final String HOME_INDEX = "home/index";
	public static final String IS_POPUP_PAYMENT_SESSION_ID = "isPopupPayment";

	public static final String NEW_SCAN_ERROR = "newscan/scanerror";

	public static final String SCAN_ID = "scanId";
	public static final String IS_WEB_APP = "web-app";
}
