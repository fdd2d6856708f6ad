/*
 * Holds one mutable login scheme name, starting as "vt-login" until setScheme replaces it.
 */
package com.calvitra.service.sso;

import org.springframework.stereotype.Service;

@Service
public class AuthSettings {

	String scheme = "vt-login";

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String newScheme) {
		scheme = newScheme;
	}

}
