/*
 * Turns a string into Base64 of a 16-byte random IV followed by its AES-CBC ciphertext, and
 * reverses that. Each call derives the key anew from the system property, so a value decrypts only
 * while the property holds the same text; null passes through unchanged.
 */
package ch.dunes.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Encrypts and decrypts secrets kept in configuration files (AES, random IV in front, Base64).
 * The key is derived from the system property KEY_PROPERTY.
 */
public class EncryptHelper
{
    public static final String KEY_PROPERTY = "ch.dunes.encryption-key";

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(String value)
    {
	if (value == null) {
	    return null;
	}
	try {
	    byte[] iv = new byte[IV_LENGTH];
	    // A new random IV per call makes the same text encrypt differently each time.
	    new SecureRandom().nextBytes(iv);
	    Cipher cipher = Cipher.getInstance(ALGORITHM);
	    cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
	    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
	    // copyOf returns the IV extended with zeros to the full length, and the ciphertext is
	    // copied in from byte 16. For example, a 5-byte UTF-8 value pads to 16 cipher bytes,
	    // giving 32 bytes in all and 44 Base64 characters.
	    byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
	    System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
	    return Base64.encodeBase64String(result);
	} catch (GeneralSecurityException e) {
	    throw new IllegalStateException("Unable to encrypt value", e);
	}
    }

    public static String decrypt(String value)
    {
	if (value == null) {
	    return null;
	}
	try {
	    byte[] data = Base64.decodeBase64(value);
	    Cipher cipher = Cipher.getInstance(ALGORITHM);
	    // Bytes 0 to 15 are the IV and the rest is ciphertext; cipher failures become
	    // IllegalStateException, as does a missing key.
	    cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
	    return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	} catch (GeneralSecurityException e) {
	    throw new IllegalStateException("Unable to decrypt value", e);
	}
    }

    private static SecretKeySpec key()
    {
	String secret = System.getProperty(KEY_PROPERTY);
	if (secret == null) {
	    throw new IllegalStateException("No encryption key, set system property " + KEY_PROPERTY);
	}
	// SHA-256 of the property gives 32 bytes, and the first 16 make an AES-128 key.
	return new SecretKeySpec(Arrays.copyOf(DigestUtils.sha256(secret), 16), "AES");
    }
}
