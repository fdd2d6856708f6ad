/*
 * Unchecked wrapper that pairs a caught exception with a context string; AbstractController
 * answers it with HTTP 500.
 */
package com.vmware.o11n.controlcenter.util;

public class ExceptionWithContext extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private final String context;

	public ExceptionWithContext(Exception e, String context) {
		super(e);
		this.context = context;
	}

	public String getContext() {
		return context;
	}
}
