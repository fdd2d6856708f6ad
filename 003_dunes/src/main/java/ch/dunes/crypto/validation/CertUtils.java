/*
 * Static certificate helpers: DN attribute lookup by string scanning, colon-separated hex
 * fingerprints of the DER encoding, dash-separated hex serial numbers, and date formatting through
 * one shared formatter.
 */
package ch.dunes.crypto.validation;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertUtils {

	/**
	 * SimpleDateFormat is not thread-safe, so formatDate locks on this shared instance.
	 */
	private static final SimpleDateFormat CERT_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy, h:mm a");

	public static String getFromDN(Principal princ, String attribute) {
		// A null principal gives null, unlike a null DN string, which gives the ( EMPTY ) marker.
		if (princ == null)
			return null;

		return getFromDN(princ.getName(), attribute);
	}

	/**
	 * Returns the value of the attribute for the DN string.
	 * e.g. getFromDN(cert.getSubjectDN().getName(), "CN")
	 */
	public static String getFromDN(String dn, String attribute) {
		// Scanning takes the first match, reads quoted values to the next quote and unquoted
		// values to the next comma.
		String empty = "( EMPTY )";
		if (null == dn) {
			return empty;
		}

		String search = attribute + "=";
		int dnPos = dn.indexOf(search);
		if ((dnPos < 0) || (dn.length() < dnPos + search.length() + 1)) {
			return empty;
		}

		if (dn.charAt(dnPos + search.length()) == '"') {
			int dnPosEnd = dn.indexOf("\"", dnPos + search.length() + 1);
			if (dnPosEnd < 0) {
				return (dn.substring(dnPos + search.length() + 1));
			} else {
				return (dn.substring(dnPos + search.length() + 1, dnPosEnd));
			}
		} else {
			int dnPosEnd = dn.indexOf(",", dnPos + search.length());
			if (dnPosEnd < 0) {
				return (dn.substring(dnPos + search.length()));
			} else {
				return (dn.substring(dnPos + search.length(), dnPosEnd));
			}
		}
	}


	private static String getCertFingerprint(X509Certificate cert, String mdAlg)
	throws NoSuchAlgorithmException, CertificateEncodingException
	{
		byte[] encCertInfo = cert.getEncoded();
		MessageDigest md = MessageDigest.getInstance(mdAlg);
		byte[] digest = md.digest(encCertInfo);
		return hexIt(digest);
	}

	public static String hexIt(byte[] buf)
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < buf.length; i++ ) {
			int b = buf[i] & 0xFF;
			if( i != 0 ) {
				sb.append( ':' );
			}
			if( b < 16 ) {
				sb.append( '0' );
			}
			sb.append( Integer.toHexString( b ) );
		}
		return sb.toString().toUpperCase();
	}

	public static String getSha1FP(X509Certificate cert) {
		// Any failure, including an unknown algorithm name, prints the stack trace and yields an
		// empty string.
		try {
			return getCertFingerprint(cert, "SHA1");
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	public static String getMd5FP(X509Certificate cert) {
		try {
			return getCertFingerprint(cert, "MD5");
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Hex digits are padded to an even count and split into dash-separated pairs, e.g. serial
	 * 0xABC gives abc, then 0abc, then 0A-BC.
	 */
	public static String getSerial(X509Certificate cert) {
		BigInteger serialNumber = cert.getSerialNumber();

		String s = serialNumber.toString(16);
		StringBuilder sb = new StringBuilder(s);
		if (sb.length() % 2 == 1) {
			sb.insert(0, '0');
		}
		// Inserting from the right end leftward keeps the positions still to visit unchanged; the
		// loop stops before index 0 so no leading dash appears.
		for (int ndx = sb.length() - 2; ndx > 0; ndx -= 2) {
			sb.insert(ndx, '-');
		}

		return sb.toString().toUpperCase();
	}

	public static String formatDate(Date date) {
		if (date == null)
			return "";
		synchronized (CERT_DATE_FORMAT) {
			return CERT_DATE_FORMAT.format(date);
		}
	}

}
