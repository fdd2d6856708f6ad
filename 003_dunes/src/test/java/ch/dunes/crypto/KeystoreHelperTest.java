/*
 * Checks the certificate helpers of KeystoreHelper against certificates built by TestCertificates:
 * the thumbprint and hex format, reading one value out of a distinguished name, the self-signed
 * subject with its alternative names, and the empty result for a missing extension. The
 * alternative-name test takes its expected entries from the helper's own host and IP lists, so it
 * holds on any machine whatever its network setup.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.network.IPHelper;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

class KeystoreHelperTest {

	@Test
	void thumbprintIsColonSeparatedUppercaseSha1OfTheEncoding() throws Exception {
		KeyPair keys = TestCertificates.keyPair();
		X509Certificate cert = TestCertificates.certificate("CN=thumb", "CN=thumb", keys, keys.getPrivate(),
				new Date(), new Date(System.currentTimeMillis() + TestCertificates.DAY), false);

		String thumbprint = KeystoreHelper.getThumbprint(cert);
		// SHA-1 gives 20 bytes, so the thumbprint is 20 upper-case hex pairs joined by 19 colons.
		assertTrue(thumbprint.matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"), thumbprint);
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
		// Only the first two bytes are cross-checked against a digest of the DER encoding.
		assertEquals(String.format("%02X", sha1[0]) + ":" + String.format("%02X", sha1[1]), thumbprint.substring(0, 5));
		// Each byte becomes two upper-case digits with a leading zero, so 0x0A gives "0A" and 0xFF
		// gives "FF".
		assertEquals("0A:FF", KeystoreHelper.hexIt(new byte[] { 0x0A, (byte) 0xFF }));
	}

	@Test
	void dnValuesArePlainOrQuotedOrMissing() {
		assertEquals("host", KeystoreHelper.getFromDN("CN=host, O=x", "CN"));
		assertEquals("x", KeystoreHelper.getFromDN("CN=host, O=x", "O"));
		// A quoted value keeps its inner comma and loses the quotes.
		assertEquals("a, b", KeystoreHelper.getFromDN("CN=\"a, b\", O=x", "CN"));
		// An absent key and a null DN both give the placeholder text rather than null.
		assertEquals("( EMPTY )", KeystoreHelper.getFromDN("O=x", "CN"));
		assertEquals("( EMPTY )", KeystoreHelper.getFromDN(null, "CN"));
	}

	@Test
	void selfSignedCertificateNamesTheLocalHostWithItsAlternativeNames() throws Exception {
		X500Principal subject = KeystoreHelper.createX500Principal();
		// In RFC1779 form the subject has the local host name as CN, followed by fixed OU, O and C
		// values.
		assertEquals("CN=" + IPHelper.getHostname() + ", OU=VMware, O=VMware, C=US", subject.getName(X500Principal.RFC1779));

		KeyPair keys = TestCertificates.keyPair();
		X509V3CertificateGenerator gen = TestCertificates.generator(subject.getName(), subject.getName(), keys,
				new Date(), new Date(System.currentTimeMillis() + TestCertificates.DAY), false);
		// The names must be added to the generator before signing, because the signature covers
		// the extensions.
		KeystoreHelper.fillSSLAlternativeNames(gen);
		X509Certificate cert = TestCertificates.sign(gen, keys.getPrivate());
		assertEquals(IPHelper.getHostname(), KeystoreHelper.getFromSubjectDN(cert, "CN"));

		// host names as DNS names, then each IP as a DNS name, then each IP as an IP address
		String[] hosts = KeystoreHelper.getSSLAlternativeDomainNames();
		String[] ips = KeystoreHelper.getSSLAlternativeIPAddresses();
		List<Object> expected = new ArrayList<Object>();
		for (String host : hosts) {
			expected.add(GeneralName.dNSName + "=" + host);
		}
		for (String ip : ips) {
			expected.add(GeneralName.dNSName + "=" + ip);
		}
		List<byte[]> expectedOctets = new ArrayList<byte[]>();
		for (String ip : ips) {
			expectedOctets.add(InetAddress.getByName(ip).getAddress());
		}

		Collection<?> names = cert.getSubjectAlternativeNames();
		// Each IP appears twice, once as a DNS name and once as an IP address.
		assertEquals(hosts.length + 2 * ips.length, names.size());
		List<Object> dnsNames = new ArrayList<Object>();
		List<byte[]> octets = new ArrayList<byte[]>();
		for (Object entry : names) {
			List<?> pair = (List<?>) entry;
			if (((Integer) pair.get(0)) == GeneralName.iPAddress) {
				// IP entries come back as text; comparing their address bytes avoids differences
				// in how an address is written.
				octets.add(InetAddress.getByName((String) pair.get(1)).getAddress());
			} else {
				dnsNames.add(pair.get(0) + "=" + pair.get(1));
			}
		}
		assertEquals(expected, dnsNames);
		assertEquals(expectedOctets.size(), octets.size());
		for (int i = 0; i < octets.size(); i++) {
			assertArrayEquals(expectedOctets.get(i), octets.get(i));
		}
	}

	@Test
	void missingExtensionGivesNoAlternativeName() throws Exception {
		// A null input is expected to give an empty collection, not null.
		assertTrue(KeystoreHelper.getAlternativeName(null).isEmpty());
	}
}
