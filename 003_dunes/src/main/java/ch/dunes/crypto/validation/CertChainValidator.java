/*
 * Checks a presented certificate chain for one host against a required key store and an optional
 * second store, producing a bit flag word per chain position. The first getResult call runs
 * validate and caches the flags; later calls only read them. Each position gets an expiry check
 * and a PKIX path build from that certificate onward, while the installed, host name and serial
 * checks apply only to the first certificate.
 */
package ch.dunes.crypto.validation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertChainValidator {

	private static final Logger log = LoggerFactory.getLogger(CertChainValidator.class);

	/**
	 * Compared against the output of CertUtils.getSerial for the first certificate; a match sets
	 * DEFAULT_VMWARE_CERTIFICATE.
	 */
	private final String dunesSerial = "3E-56-53-B7";

	/**
	 * One flag word per chain position; null until validate runs, which is how getResult knows to
	 * validate.
	 */
	private int[] flags;

	private final X509Certificate[] cert;
	private final KeyStore mandatoryStore;
	private final KeyStore optionalStore;
	private final String host;

	/**
	 * CN of the first certificate's subject, filled in by validate.
	 */
	private String cnHostName;


	public CertChainValidator(X509Certificate[] cert, KeyStore mandatoryStore, KeyStore optinalStore, String host) {
		this.mandatoryStore = mandatoryStore;
		this.optionalStore = optinalStore;
		this.cert = cert;
		this.host = host;
	}

	private void validate() throws KeyStoreException {

		flags = new int[cert.length];
		// The first entry is overwritten, not ORed, when the store entry under the host alias
		// equals the first certificate, so exactly one of the two states is set.
		flags[0] = CertChainValidatorConstants.NEW_CERTIFICATE_FOR_THE_HOST; // pessimistic

		X509Certificate existing = (X509Certificate) mandatoryStore.getCertificate(host);
		if (existing != null && existing.equals(cert[0]))
			flags[0] = CertChainValidatorConstants.CERTIFICATE_INSTALLED;

		Date time = new Date();

		// Position i is checked with only certificates i onward as path candidates; e.g. for three
		// certificates, i = 1 builds from cert[1] using cert[1] and cert[2].
		for (int i = 0; i < cert.length; i++) {

			X509Certificate current = cert[i];
			if (time.after(current.getNotAfter()) || time.before(current.getNotBefore()))
				flags[i] |= CertChainValidatorConstants.CERTIFICATE_EXPIRED;

			X509Certificate[] partialChain = new X509Certificate[cert.length - i];
			System.arraycopy(cert, i, partialChain, 0, cert.length - i);
			boolean valid = checkCertPath(partialChain);
			if (!valid)
				flags[i] |= CertChainValidatorConstants.NO_CHAIN_OF_TRUST;
		}

		Principal subject = cert[0].getSubjectDN();
		cnHostName = CertUtils.getFromDN(subject, "CN");
		// The host check runs after the loop and only ORs bits into flags[0], so expiry and trust
		// bits already set there are kept.
		if (!sameHosts(host, cnHostName))
			flags[0] |= CertChainValidatorConstants.WRONG_DOMAIN;

		String serial = CertUtils.getSerial(cert[0]);
		if (dunesSerial.equals(serial))
			flags[0] |= CertChainValidatorConstants.DEFAULT_VMWARE_CERTIFICATE;
	}


	private boolean sameHosts(String sslInfo, String cn) {

		// A null host never matches; otherwise names are compared case-insensitively and, failing
		// that, by resolving both and comparing the resulting addresses, with any lookup failure
		// counting as a mismatch.
		if (sslInfo == null) {
			return false;
		}

		sslInfo = sslInfo.toLowerCase();
		cn = cn.toLowerCase();
		if (sslInfo.equals(cn))
			return true;

		try {
			InetAddress sslInfoIA = InetAddress.getByName(sslInfo);
			InetAddress cnIA = InetAddress.getByName(cn);

			return sslInfoIA.getHostAddress().equals(cnIA.getHostAddress());
		} catch (UnknownHostException e) {
			return false;
		}
	}

	private void prepareTrustAnchors(Set<TrustAnchor> anchors, KeyStore store) throws KeyStoreException {

		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();

			// Only trusted-certificate entries holding X.509 certificates become anchors; key
			// entries are skipped.
			if (store.isCertificateEntry(alias)) {
				Certificate cert = store.getCertificate(alias);
				if (cert instanceof X509Certificate)
					anchors.add(new TrustAnchor((X509Certificate) cert, null));
			}
		}
	}

	private boolean checkCertPath(X509Certificate[] chain) {

		List<X509Certificate> chainList = Arrays.asList(chain);

		try {
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(chain[0]);

			Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
			prepareTrustAnchors(trustAnchors, mandatoryStore);
			if (optionalStore != null)
				prepareTrustAnchors(trustAnchors, optionalStore);

			PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, target);
			CertStoreParameters intermediates = new CollectionCertStoreParameters(chainList);
			params.addCertStore(CertStore.getInstance("Collection", intermediates));
			// Revocation checking is turned off, so no revocation data is consulted.
			params.setRevocationEnabled(false);

			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			CertPathBuilderResult result = builder.build(params);

			return result.getCertPath() != null;

		} catch (KeyStoreException e) {

			log.error("Exception", e);

		} catch (InvalidAlgorithmParameterException iae) {

			log.error("Exception", iae);

		} catch (CertPathBuilderException cpbe) {
			// no trusted path could be built
			return false;

		} catch (NoSuchAlgorithmException nsae) {

			log.error("Exception", nsae);
		}

		// Store and setup errors are logged and also reported as no trusted path.
		return false;
	}

	public CertChainValidatorResult getResult() throws KeyStoreException {
		return getResult(0);
	}

	public CertChainValidatorResult getResult(int index) throws KeyStoreException {

		// Validation runs lazily once; an index past the chain length throws
		// ArrayIndexOutOfBoundsException.
		if (flags == null)
			validate();

		return new CertChainValidatorResult(flags[index], cnHostName);
	}

}
