/*
 * digest draws a fresh random 16-byte salt on each call, so the same password gives a different
 * string every time. check splits a stored string, recomputes the hash with the stored salt and
 * compares the two.
 */
package ch.dunes.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Salted SHA-512 password digests of the form "SHA512WithSalt:&lt;base64 salt&gt;:&lt;base64 digest&gt;",
 * where the digest is SHA-512 over the salt followed by the UTF-8 password.
 */
public class SHASaltDigestHelper {

	private static final String PREFIX = "SHA512WithSalt:";
	private static final int SALT_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	public static String digest(String plain) {
		byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		return PREFIX + Base64.encodeBase64String(salt) + ":" + Base64.encodeBase64String(hash(salt, plain));
	}

	public static boolean check(String plain, String digest) {
		// A string without this prefix is refused rather than parsed.
		if (plain == null || digest == null || !digest.startsWith(PREFIX)) {
			return false;
		}
		// Base64 text never contains a colon, so a well-formed digest splits into exactly a salt
		// and a hash.
		String[] parts = digest.substring(PREFIX.length()).split(":");
		if (parts.length != 2) {
			return false;
		}
		// MessageDigest.isEqual does not stop at the first differing byte.
		return MessageDigest.isEqual(hash(Base64.decodeBase64(parts[0]), plain), Base64.decodeBase64(parts[1]));
	}

	private static byte[] hash(byte[] salt, String plain) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(salt);
			return md.digest(plain.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
