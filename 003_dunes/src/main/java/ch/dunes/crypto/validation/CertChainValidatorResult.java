/*
 * Holds one certificate's flag word and the CN host name from the validator; each query tests one
 * bit, so several can hold at once, e.g. flag 6 reports both no chain of trust and wrong domain.
 */
package ch.dunes.crypto.validation;

public class CertChainValidatorResult {

	private final int flag;
	private final String cnHostName;

	public CertChainValidatorResult(int flag, String cnHostName) {
		this.flag = flag;
		this.cnHostName = cnHostName;
	}

	public boolean isNoChainOfTrust() {
		return (flag & CertChainValidatorConstants.NO_CHAIN_OF_TRUST) > 0;
	}

	public boolean isCertificateExpired() {
		return (flag & CertChainValidatorConstants.CERTIFICATE_EXPIRED) > 0;
	}

	public boolean isWrongDomain() {
		return (flag & CertChainValidatorConstants.WRONG_DOMAIN) > 0;
	}

	public String getCertificateHostName() {
		return cnHostName;
	}

}
