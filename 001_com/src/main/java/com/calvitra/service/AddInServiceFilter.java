package com.calvitra.service;

import jakarta.servlet.http.HttpServletRequest;

public interface AddInServiceFilter {


	/**
	 * Determines if the given request originated from the Add-In.
	 *
	 * @param request The HttpServletRequest to check
	 * @return true if the request is from the Add-In, false otherwise
	 */
	boolean isRequestFromAddIn(HttpServletRequest request);

	/**
	 * Sets up necessary attributes and tracking for Add-In requests.
	 * If the request is from the Add-In, this method will tag the session
	 * and setup any required Add-In specific configurations.
	 *
	 * @param request The HttpServletRequest to setup
	 */
	void setupAddInRequest(HttpServletRequest request);
}
