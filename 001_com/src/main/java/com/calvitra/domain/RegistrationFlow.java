/*
 * Enumerates the three registration flow values: URL, TEXT and TRIAL.
 */
package com.calvitra.domain;

public enum RegistrationFlow {
	URL, TEXT, TRIAL
}
