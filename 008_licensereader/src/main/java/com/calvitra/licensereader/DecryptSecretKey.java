package com.calvitra.licensereader;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Decrypts the secret key file (secret.vt) of the license with the public key
 */
public class DecryptSecretKey {

  private final String algorithm;

  public DecryptSecretKey(final String algorithm) {
    this.algorithm = algorithm;
  }

  public byte[] decryptFile(final File encryptedKey, final PublicKey publicKey) throws Exception {
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.DECRYPT_MODE, publicKey);
    return cipher.doFinal(Files.readAllBytes(encryptedKey.toPath()));
  }
}
