/*
 * Test helper that creates 2048-bit RSA key pairs and X.509 v3 certificates signed with
 * SHA256withRSA. The generator method returns an unsigned generator so that callers can add
 * extensions before calling sign, and certificate does both steps at once. Subject and issuer are
 * passed separately, so the same call makes either self-signed or CA-issued certificates.
 */
package ch.dunes.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Builds RSA key pairs and certificates for the tests (BouncyCastle generator, as KeystoreHelper uses).
 */
public final class TestCertificates {

	public static final long DAY = 24L * 3600 * 1000;

	/**
	 * Starts at the current time and grows by one for each generator, so each certificate in a run
	 * gets its own serial number.
	 */
	private static long serial = System.currentTimeMillis();

	private TestCertificates() {
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/** A generator filled with subject, issuer, validity and key; the caller may add extensions. */
	public static X509V3CertificateGenerator generator(String subject, String issuer, KeyPair subjectKeys,
			Date notBefore, Date notAfter, boolean ca) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		// The basic constraints extension is marked critical; its flag tells a CA certificate
		// apart from a leaf.
		gen.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(ca));
		return gen;
	}

	public static X509Certificate sign(X509V3CertificateGenerator gen, PrivateKey issuerKey) throws Exception {
		// The issuer key must belong to the issuer DN set on the generator, or the signature will
		// not verify against the issuer.
		return gen.generate(issuerKey);
	}

	public static X509Certificate certificate(String subject, String issuer, KeyPair subjectKeys, PrivateKey issuerKey,
			Date notBefore, Date notAfter, boolean ca) throws Exception {
		return sign(generator(subject, issuer, subjectKeys, notBefore, notAfter, ca), issuerKey);
	}
}
