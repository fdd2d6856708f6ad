/*
 * Issues and checks the per-user tokens that CsrfFilter relies on.
 */
package com.vmware.o11n.controlcenter.csrf;

public interface CsrfPreventer {

	String makeTokenForUser(String user); 
	boolean validateToken(String token, String user);
}
