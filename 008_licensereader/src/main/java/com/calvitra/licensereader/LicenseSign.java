package com.calvitra.licensereader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Verifies the vt.sign signature of a license part with the public key
 */
public class LicenseSign {

  private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

  /**
   * Verifies the signature of the file at the given path
   */
  public boolean verifyLicenseSignature(final byte[] signature, final String filePath, final PublicKey publicKey)
      throws Exception {
    return verifyLicenseSignature(signature, Files.readAllBytes(Paths.get(filePath)), publicKey);
  }

  /**
   * Verifies the signature of the given data; false when it was not made with the key matching publicKey
   */
  public boolean verifyLicenseSignature(final byte[] signature, final byte[] data, final PublicKey publicKey)
      throws GeneralSecurityException {
    Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
    verifier.initVerify(publicKey);
    verifier.update(data);
    return verifier.verify(signature);
  }
}
