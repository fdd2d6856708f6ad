// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.assertion;

import java.util.Collection;

import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.xmlsec.signature.support.SignaturePrevalidator;
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine;

public class SAML20AssertionValidator {

    public SAML20AssertionValidator(Collection<ConditionValidator> conditionValidators,
            Collection<SubjectConfirmationValidator> confirmationValidators, Collection<StatementValidator> statementValidators,
            AssertionValidator assertionValidator, SignatureTrustEngine trustEngine, SignaturePrevalidator signaturePrevalidator) {
    }

    public ValidationResult validate(Assertion assertion, ValidationContext context) {
        throw new UnsupportedOperationException("OpenSAML 5 is not available here");
    }
}
