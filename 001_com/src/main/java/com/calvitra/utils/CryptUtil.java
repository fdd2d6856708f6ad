/*
 * Provides static helpers for passwords and tokens: one-way bcrypt hashing and checking for stored
 * passwords, reversible AES-GCM encryption for passwords that must be read back, random password
 * and username-token generation, and an HMAC-SHA256 hex digest. encryptPassword and
 * decryptPassword rebuild the same key each call from two constants, so text encrypted by one can
 * only be read by the other while those constants are unchanged. Nothing here keeps state between
 * calls except the shared random generator used for IVs.
 */
package com.calvitra.utils;

import com.calvitra.exceptions.IntercomUserHashException;
import com.calvitra.exceptions.PasswordEncryptionException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.security.crypto.bcrypt.BCrypt;

public class CryptUtil {

    /**
     * bcrypt log2 cost: 12 means 2^12 key-expansion rounds, so each hash and check does about
     * twice the work it would at 11.
     */
    private static final int WORKLOAD = 12;
    /**
     * Used as the PBKDF2 password in both encryptPassword and decryptPassword; changing it, or
     * SALT, makes every previously stored ciphertext undecryptable.
     */
    private static final String SECRET_KEY = "<SECRET_KEY>";
    private static final String SALT = "<SALT>";
    private static final int GCM_IV_LENGTH = 12; // GCM recommended IV size
    private static final int GCM_TAG_LENGTH = 16; // GCM recommended authentication tag size in bytes

    /**
     * One shared generator supplies a fresh IV per encryption; GCM must never reuse an IV with the
     * same key.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private CryptUtil() {
    }

    /**
     * This method can be used to generate a string representing an account
     * password suitable for storing in a database. It will be an OpenBSD-style
     * crypt(3) formatted hash string of length=60. The bcrypt workload is
     * specified in the above static variable. This automatically handles
     * salt generation and storage within the hash.
     *
     * @param userProvidedPassword The account's password (plaintext)
     * @return The hashed password
     */
    public static String hashPassword(String userProvidedPassword) {
        // gensalt embeds the cost and a random salt, so hashing the same password twice gives
        // different strings that both verify.
        String salt = BCrypt.gensalt(WORKLOAD);
        return BCrypt.hashpw(userProvidedPassword, salt);
    }

    /**
     * This method can be used to verify a computed hash from a plaintext (i.e.
     * during a login request) with that of a stored hash from a database. The
     * password hash from the database must be passed as the second variable.
     *
     * @param passwordPlaintext The account's plaintext password, as provided
     * during a login request
     * @param storedHash The account's stored password hash, retrieved from the
     * authorization database
     * @return boolean - Whether the plaintext password matches the stored hash
     */
    public static boolean checkHashedPassword(String passwordPlaintext, String storedHash) {
        // Only hashes with the "$2a$" prefix are accepted; null or any other prefix throws instead
        // of returning false.
        if (null == storedHash || !storedHash.startsWith("$2a$")) {
            throw new IllegalArgumentException("Invalid hash provided for comparison");
        }
        
        return BCrypt.checkpw(passwordPlaintext, storedHash);
    }

    /**
     * Result is the Base64 of the UTF-8 email followed directly by a 36-character random UUID
     * string, so two calls for the same email never match; a null email throws.
     */
    public static String encryptUsername(String userEmail) {
        String base64String = Base64.getEncoder().encodeToString(userEmail.getBytes(StandardCharsets.UTF_8));
        UUID uniqueToken = UUID.randomUUID();
        return base64String + uniqueToken;
    }

    /**
     * Always returns 10 characters: two each from the upper-case, lower-case, digit and symbol
     * code ranges plus two alphanumerics, shuffled so the groups are not in fixed positions.
     */
    public static String generateRandomPassword() {
        RandomStringUtils random = RandomStringUtils.secure();
        String upperCaseLetters = random.next(2, 65, 90, true, true);
        String lowerCaseLetters = random.next(2, 97, 122, true, true);
        String numbers = random.nextNumeric(2);
        String specialChar = random.next(2, 33, 47, false, false);
        String totalChars = random.nextAlphanumeric(2);
        String combinedChars = upperCaseLetters + lowerCaseLetters + numbers
                                                 + specialChar + totalChars;
        char[] charArray = combinedChars.toCharArray();
        // Arrays.asList gives a fixed-size view, which is enough because shuffle only swaps
        // elements in place.
        List<Character> pwdChars = Arrays.asList(ArrayUtils.toObject(charArray));
        Collections.shuffle(pwdChars);
        return pwdChars.stream().collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
        .toString();
    }

    /**
     * Encrypting the given password using AES in GCM mode (authenticated encryption)
     * with an IV of 12 bytes, which is prepended to the ciphertext.
     * @return the encrypted password.
     */
    public static String encryptPassword(String password) throws PasswordEncryptionException {
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);

            // The key is derived on every call with 65536 iterations; the result is the same each
            // time because password and salt are constants.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec spec = new PBEKeySpec(SECRET_KEY.toCharArray(), SALT.getBytes(StandardCharsets.UTF_8), 65536, 256);
            SecretKey derivedKey = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(derivedKey.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec ivSpec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            // doFinal appends the 16-byte tag, so an 8-byte password gives 24 bytes here, 36 with
            // the IV, and 48 Base64 characters.
            byte[] ciphertext = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            System.arraycopy(ciphertext, 0, encrypted, iv.length, ciphertext.length);

            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            // Any failure, including a null password, surfaces as this checked exception.
            throw new PasswordEncryptionException("Could not encrypt password, please try another.");
        }
    }

    /**
     * Decrypting the given password
     *
     * @return the decrypted password.
     */
    public static String decryptPassword(String encryptedPassword) throws PasswordEncryptionException {
        try {
            // Expects the layout encryptPassword writes: 12 IV bytes, then ciphertext with its
            // tag.
            byte[] decoded = Base64.getDecoder().decode(encryptedPassword);
            byte[] iv = Arrays.copyOfRange(decoded, 0, GCM_IV_LENGTH);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec spec = new PBEKeySpec(SECRET_KEY.toCharArray(), SALT.getBytes(StandardCharsets.UTF_8), 65536, 256);
            SecretKey derivedKey = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(derivedKey.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec ivSpec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // GCM verifies the tag here; altered, truncated or foreign input fails and is reported
            // as PasswordEncryptionException.
            byte[] plaintext = cipher.doFinal(decoded, GCM_IV_LENGTH, decoded.length - GCM_IV_LENGTH);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new PasswordEncryptionException("Could not decrypt password, please try again.");
        }
    }

    /**
     * Keys HMAC-SHA256 with the secret and signs the message, both converted with the platform
     * default charset, so results can differ between JVMs with different defaults.
     */
    public static String intercomUserHash(String secret, String message) throws IntercomUserHashException {
        try {
            String algorithm = "HmacSHA256";
            Mac sha256HMAC = Mac.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), algorithm);
            sha256HMAC.init(secretKey);
            byte[] hmacOut = sha256HMAC.doFinal(message.getBytes());
            // BigInteger with signum 1 reads the bytes as unsigned, so the hex is never negative;
            // %064x pads to the full 64 digits.
            return String.format("%064x", new BigInteger(1, hmacOut));
        } catch (Exception e) {
            throw new IntercomUserHashException("Could not decrypt password, please try again.");
        }
    }
}
