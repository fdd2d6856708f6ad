/*
 * Checks CertChainValidator on chains made of one leaf and one self-signed test CA. It covers
 * trust found in the main or the optional store, no trust with an empty store, expired or
 * not-yet-valid leaves, and a leaf named for another host. The CA and both key pairs are built
 * once for all tests, and every date is taken relative to the single instant in now, so validity
 * windows do not shift between tests.
 */
package ch.dunes.crypto.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.crypto.FileDatasource;
import ch.dunes.crypto.TestCertificates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertChainValidatorTest {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String CA_DN = "CN=Test CA, O=Test";

	private static KeyPair caKeys;
	private static KeyPair leafKeys;
	private static X509Certificate ca;
	private static Date now = new Date();

	@TempDir
	static File dir;

	@BeforeAll
	static void createCa() throws Exception {
		caKeys = TestCertificates.keyPair();
		leafKeys = TestCertificates.keyPair();
		// The CA is self-signed and valid from one day before now to thirty days after it.
		ca = TestCertificates.certificate(CA_DN, CA_DN, caKeys, caKeys.getPrivate(),
				new Date(now.getTime() - TestCertificates.DAY), new Date(now.getTime() + 30 * TestCertificates.DAY), true);
	}

	private static X509Certificate leaf(String cn, Date notBefore, Date notAfter) throws Exception {
		// Every leaf shares one key pair and is signed by the CA key, with the CA DN as its
		// issuer.
		return TestCertificates.certificate("CN=" + cn + ", O=Test", CA_DN, leafKeys, caKeys.getPrivate(),
				notBefore, notAfter, false);
	}

	private static X509Certificate validLeaf(String cn) throws Exception {
		// Valid from one day before now to ten days after it, so the leaf is current.
		return leaf(cn, new Date(now.getTime() - TestCertificates.DAY), new Date(now.getTime() + 10 * TestCertificates.DAY));
	}

	/** A trust store holding the CA, saved to and read back from a temporary file. */
	private static KeyStore storeWithCa(String fileName) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("ca", ca);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PASSWORD);
		FileDatasource ds = new FileDatasource(new File(dir, fileName).getPath());
		// The temporary directory is shared by all tests, so each caller must pass its own file
		// name or this check fails.
		assertFalse(ds.keyStoreExists());
		ds.saveKeyStore(out.toByteArray());
		assertTrue(ds.keyStoreExists());

		KeyStore loaded = KeyStore.getInstance("JKS");
		// Reading the store back from the saved bytes also exercises the FileDatasource save and
		// load round trip.
		loaded.load(new ByteArrayInputStream(ds.loadKeyStore()), PASSWORD);
		return loaded;
	}

	private static KeyStore emptyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		return ks;
	}

	@Test
	void chainToTrustedCaForTheRightHostHasNoProblem() throws Exception {
		X509Certificate leaf = validLeaf("localhost");
		CertChainValidator validator = new CertChainValidator(new X509Certificate[] { leaf, ca },
				storeWithCa("trusted.jks"), null, "LOCALHOST");

		CertChainValidatorResult result = validator.getResult();
		assertFalse(result.isNoChainOfTrust());
		assertFalse(result.isCertificateExpired());
		assertFalse(result.isWrongDomain());
		assertEquals("localhost", result.getCertificateHostName());
		assertFalse(validator.getResult(1).isNoChainOfTrust());
	}

	@Test
	void caFoundOnlyInTheOptionalStoreIsTrustedToo() throws Exception {
		CertChainValidator validator = new CertChainValidator(new X509Certificate[] { validLeaf("localhost"), ca },
				emptyStore(), storeWithCa("optional.jks"), "localhost");
		assertFalse(validator.getResult().isNoChainOfTrust());
	}

	@Test
	void chainToUnknownCaHasNoChainOfTrust() throws Exception {
		CertChainValidator validator = new CertChainValidator(new X509Certificate[] { validLeaf("localhost"), ca },
				emptyStore(), null, "localhost");
		assertTrue(validator.getResult().isNoChainOfTrust());
		assertTrue(validator.getResult(1).isNoChainOfTrust());
	}

	@Test
	void expiredAndNotYetValidCertificatesAreExpired() throws Exception {
		KeyStore trust = storeWithCa("expired.jks");
		// This leaf's validity ended one day ago; the next one is not valid until tomorrow, and
		// both are expected to set the same expired flag.
		X509Certificate expired = leaf("localhost", new Date(now.getTime() - 10 * TestCertificates.DAY),
				new Date(now.getTime() - TestCertificates.DAY));
		CertChainValidatorResult result = new CertChainValidator(new X509Certificate[] { expired, ca }, trust, null,
				"localhost").getResult();
		assertTrue(result.isCertificateExpired());
		// An expired certificate with the right CN is not also reported as a wrong domain.
		assertFalse(result.isWrongDomain());

		X509Certificate future = leaf("localhost", new Date(now.getTime() + TestCertificates.DAY),
				new Date(now.getTime() + 10 * TestCertificates.DAY));
		assertTrue(new CertChainValidator(new X509Certificate[] { future, ca }, trust, null, "localhost").getResult()
				.isCertificateExpired());
	}

	@Test
	void certificateForAnotherHostIsWrongDomain() throws Exception {
		CertChainValidator validator = new CertChainValidator(new X509Certificate[] { validLeaf("other.invalid"), ca },
				storeWithCa("wronghost.jks"), null, "localhost");
		CertChainValidatorResult result = validator.getResult();
		assertTrue(result.isWrongDomain());
		// Trust and domain are separate results: the chain is trusted, only the name is wrong, and
		// the certificate's own CN is reported.
		assertFalse(result.isNoChainOfTrust());
		assertEquals("other.invalid", result.getCertificateHostName());
	}
}
