// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.assertion.impl;

public class BearerSubjectConfirmationValidator {
}
