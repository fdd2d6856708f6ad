/*
 * Helpers for key stores and X.509 certificates built on the JDK security API and Bouncy Castle
 * ASN.1 classes. Thumbprints are SHA-1 digests of a certificate's DER encoding rendered by hexIt,
 * and the key store log line is built from them. DN attributes are pulled out by plain string
 * scanning. Subject alternative names are written into a certificate generator from names and
 * addresses supplied by IPHelper, and read back by decoding a raw extension value into tag and
 * value pairs.
 */
package ch.dunes.crypto;

import ch.dunes.util.network.IPHelper;

import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;

public class KeystoreHelper {

	/**
	 * Logs meta information about the keystore
     *
     * @param keyStore the key store
     * @param path file name of the persisted keystore
	 */
	public static void printBeforeSaveKeyStoreInfo(Logger log, KeyStore keyStore, String path) {
		 // Builds one [alias:thumbprint] line per entry; if the store throws, the error is logged
		 // and whatever was collected so far is still logged below.
		 StringBuilder buffer = new StringBuilder();
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				buffer.append("[").append(alias).append(":");
				// Entries without an X.509 certificate, including those with no certificate at
				// all, get a placeholder text instead of a thumbprint.
				if (keyStore.getCertificate(alias) instanceof X509Certificate) {
					buffer.append(getThumbprint((X509Certificate) keyStore.getCertificate(alias)));
				}
				else {
					buffer.append(" ...The certificate is not of type X509... ");
				}
				buffer.append("]").append("\n");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("Keystore({}, {}) is about to be saved...", path, buffer.toString());
	}

	public static String getThumbprint(X509Certificate cert)
	{
		try
		{
			// The digest covers the full DER encoding; a missing SHA-1 provider or an encoding
			// error yields an empty string instead of an exception.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] der = cert.getEncoded();
			md.update(der);
			byte[] digest = md.digest();
			return hexIt(digest);
		}
		catch(NoSuchAlgorithmException e)
		{
			return "";
		}
		catch(CertificateEncodingException e)
		{
			return "";
		}
	}

	/**
	 * Renders each byte as two uppercase hex digits separated by colons, e.g. bytes 0x0A and 0xFF
	 * become 0A:FF; an empty array gives an empty string.
	 */
	public static String hexIt(byte[] buf)
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < buf.length; i++ ) {
			int b = buf[i] & 0xFF;
			if( i != 0 ) {
				sb.append( ':' );
			}
			// Pads values below 16, since toHexString drops the leading zero.
			if( b < 16 ) {
				sb.append( '0' );
			}
			sb.append( Integer.toHexString( b ) );
		}
		return sb.toString().toUpperCase();
	}

    /**
     * Returns the value of the attribute for the DN string.
     * e.g. getFromDN(cert.getSubjectDN().getName(), "CN")
     */
    public static String getFromDN(String dn, String attribute) {

        // This marker, not null, is returned for a null DN, a missing attribute, or an attribute
        // with nothing after the equals sign.
        String empty = "( EMPTY )";

        if (null == dn) {
            return empty;
        }

        String search = attribute + "=";

        int dnPos = dn.indexOf(search);
        // The first occurrence of the search text is used, and at least one character must follow
        // it.
        if ((dnPos < 0) || (dn.length() < dnPos + search.length() + 1)) {
            return empty;
        }

        // Quoted values run to the next quote, so commas inside stay part of the value, e.g.
        // CN="a, b" gives a, b; an unclosed quote takes the rest of the string.
        if (dn.charAt(dnPos + search.length()) == '"') {

            int dnPosEnd = dn.indexOf("\"", dnPos + search.length() + 1);

            if (dnPosEnd < 0) {
                return (dn.substring(dnPos + search.length() + 1));
            } else {
                return (dn.substring(dnPos + search.length() + 1, dnPosEnd));
            }
        } else {
            // Unquoted values end at the next comma, e.g. CN=host, O=x with attribute CN gives
            // host, with no trimming of spaces.
            int dnPosEnd = dn.indexOf(",", dnPos + search.length());

            if (dnPosEnd < 0) {
                return (dn.substring(dnPos + search.length()));
            } else {
                return (dn.substring(dnPos + search.length(), dnPosEnd));
            }
        }
    }


    /**
     * Returns the value of the attribute for the issuer DN string.
     * e.g. getFromIssuerDN(cert, "CN")
     */
    public static String getFromIssuerDN(X509Certificate cert, String attribute) {
        return getFromDN(cert.getIssuerDN().getName(), attribute);
    }

    /**
     * Returns the value of the attribute for the subject DN string.
     * e.g. getFromSubjectDN(cert, "CN")
     */
    public static String getFromSubjectDN(X509Certificate cert, String attribute) {
        return getFromDN(cert.getSubjectDN().getName(), attribute);
    }

    /**
     * Creates a new X500Principal with the local host name as CN.
     */
    public static X500Principal createX500Principal() {
        // Only the CN varies with the host; the other DN components are fixed text.
        return new X500Principal("CN=" + IPHelper.getHostname() + ", OU=VMware, O=VMware, C=US");
    }

    /**
     * Returns an array of alternative domain names.
     */
    public static String[] getSSLAlternativeDomainNames() {
    	return IPHelper.getExternalHostnames();
    }

    /**
     * Returns an array of alternative IP addresses.
     */
    public static String[] getSSLAlternativeIPAddresses() {
    	return IPHelper.getExternalIPAddresses();
    }

    /**
     * Fill in the alternative names into the X509V3CertificateGenerator.
     */
    public static void fillSSLAlternativeNames(X509V3CertificateGenerator certGen) {
        // Entries go in a fixed order: every domain name as a DNS name, then every address as a
        // DNS name, then every address again as an IP address; the extension is then added as
        // non-critical.
        ASN1EncodableVector alternativeNames = new ASN1EncodableVector();

        String[] domainNames = getSSLAlternativeDomainNames();
        for (String domainName : domainNames) {
            alternativeNames.add(new GeneralName(GeneralName.dNSName, domainName));
        }
        // The address array is fetched once and reused by both loops, so the DNS and IP entries
        // list the same addresses.
        String[] ipAddresses = getSSLAlternativeIPAddresses();
        // IP addresses are added as DNS entries as well
        for (String ip : ipAddresses) {
            alternativeNames.add(new GeneralName(GeneralName.dNSName, ip));
        }
        for (String ip : ipAddresses) {
            alternativeNames.add(new GeneralName(GeneralName.iPAddress, ip));
        }

        // Add the alternative name extension
        certGen.addExtension(X509Extension.subjectAlternativeName, false, GeneralNames
                .getInstance(new DERSequence(alternativeNames)));
    }

    /**
     * Returns an immutable Collection of subject alternative names from the
     * encoded extension value.
     * 
     * <p>
     * Each entry is a List whose first entry is an Integer (the name type as
     * defined in GeneralName) and whose second entry is the decoded name.
     * 
     * @throws CertificateParsingException if a extension can't be decoded
     */
    public static Collection getAlternativeName(byte[] extVal)
            throws CertificateParsingException {
        // A null value returns the shared empty list; otherwise each decoded name becomes a
        // two-element list of its tag as Integer and its value.
        Collection names = new ArrayList();
        if (extVal == null) {
            return Collections.EMPTY_LIST;
        }
        try {
            // The input is the DER-encoded extension value, an OCTET STRING whose content is
            // unwrapped first; that content is then parsed as the SEQUENCE of GeneralName entries.
            byte[] extnValue = DEROctetString.getInstance(
                    ASN1OctetString.fromByteArray(extVal)).getOctets();

            Enumeration it = DERSequence
                    .getInstance(ASN1OctetString.fromByteArray(extnValue))
                    .getObjects();

            while (it.hasMoreElements()) {
                GeneralName genName = GeneralName.getInstance(it.nextElement());
                List list = new ArrayList();
                list.add(new Integer(genName.getTagNo()));
                // The type of the second element depends on the tag: an ASN.1 primitive for the
                // structured kinds, a string for directory, DNS, email and URI names, raw bytes
                // for IP addresses, and a dotted OID string for registered IDs.
                switch (genName.getTagNo()) {
                case GeneralName.ediPartyName:
                case GeneralName.x400Address:
                case GeneralName.otherName:
                    list.add(genName.getName().toASN1Primitive());
                    break;
                case GeneralName.directoryName:
                    list
                            .add(X509Name.getInstance(genName.getName())
                            .toString());

                    break;
                case GeneralName.dNSName:
                case GeneralName.rfc822Name:                	
                case GeneralName.uniformResourceIdentifier:
                    list.add(genName.getName().toString());
                    break;
                case GeneralName.iPAddress:
                    list.add(DEROctetString.getInstance(genName.getName())
                       .getOctets());
                    break;
                case GeneralName.registeredID:
                    list.add(DERObjectIdentifier.getInstance(genName.getName())
                       .getId());
                    break;
                default:
                    // Any other tag aborts the whole decode; like every other exception here it is
                    // rethrown as CertificateParsingException keeping the message and cause.
                    throw new IOException("Bad tag number: "
                            + genName.getTagNo());
                }
                names.add(list);
            }
        } catch (Exception e) {
            throw new CertificateParsingException(e.getMessage(), e);
        }
        return Collections.unmodifiableCollection(names);
    }
}
