/*
 * Bit values for the per-certificate flag word; each is a distinct power of two, so checks combine
 * with OR and are tested with AND.
 */
package ch.dunes.crypto.validation;

interface CertChainValidatorConstants {

	static final int NEW_CERTIFICATE_FOR_THE_HOST    = 1;

	static final int NO_CHAIN_OF_TRUST               = 2;

	static final int CERTIFICATE_INSTALLED           = 2048;

	static final int WRONG_DOMAIN                    = 4;

	static final int DEFAULT_VMWARE_CERTIFICATE      = 8;

	static final int CERTIFICATE_EXPIRED             = 16;

}
