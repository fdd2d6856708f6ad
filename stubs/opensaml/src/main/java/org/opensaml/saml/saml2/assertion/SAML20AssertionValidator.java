// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.assertion;

import java.util.Collection;

import org.opensaml.xmlsec.signature.support.SignaturePrevalidator;
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine;

public class SAML20AssertionValidator {

    public SAML20AssertionValidator(Collection<?> conditionValidators, Collection<?> confirmationValidators,
            Collection<?> statementValidators, AssertionValidator assertionValidator, SignatureTrustEngine trustEngine,
            SignaturePrevalidator signaturePrevalidator) {
    }
}
