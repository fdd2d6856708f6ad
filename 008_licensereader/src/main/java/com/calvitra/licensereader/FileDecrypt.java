package com.calvitra.licensereader;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a license part with the secret key; with an iv file (FIPS mode) the cipher runs in GCM mode
 */
public class FileDecrypt {

  private static final int GCM_TAG_LENGTH = 128;

  private final SecretKeySpec secretKey;
  private final String algorithm;

  public FileDecrypt(final SecretKeySpec secretKey, final String algorithm) {
    this.secretKey = secretKey;
    this.algorithm = algorithm;
  }

  public void decryptFile(final File encryptedFile, final File decryptedFile, final File ivFile) throws Exception {
    Cipher cipher = Cipher.getInstance(algorithm);
    if (ivFile != null) {
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH, Files.readAllBytes(ivFile.toPath())));
    } else {
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
    }
    Files.write(decryptedFile.toPath(), cipher.doFinal(Files.readAllBytes(encryptedFile.toPath())));
  }
}
