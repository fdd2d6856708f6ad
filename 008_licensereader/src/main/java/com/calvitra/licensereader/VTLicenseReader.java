package com.calvitra.licensereader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

public class VTLicenseReader {

  private static final String SECRET_VT = "/secret.vt";

  /**
   * Reads the license file using the public key stored in a file
   *
   * @param license   File to read
   * @param publicKey File with the public key
   */
  public Optional<File> getLicenseFile(final File license, final File publicKey) {
    return getLicenseFile(license, this.getPublicKey(publicKey));
  }

  /**
   * Reads the json file from json zip license
   *
   * @param license   File with the zip license
   * @param publicKey File with the public key
   */
  public Optional<File> getJsonFile(final File license, final File publicKey) {
    return getJsonFile(license, this.getPublicKey(publicKey));
  }

  /**
   * Gets the public key
   * @param publicKey File with the public key
   */
  private PublicKey getPublicKey(final File publicKey) {
    try {
      byte[] keyBytes = Files.readAllBytes(publicKey.toPath());
      X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      return kf.generatePublic(spec);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Gets the license xml decrypted and verification of the signature provided by vt.sign
   *
   * @param license   File with the zip license
   * @param publicKey Public key to use to verify the signature
   */
  public Optional<File> getLicenseFile(final File license, PublicKey publicKey) {
    if (!this.isPublicKeyFromCalviTra(publicKey)) {
      throw new RuntimeException("Public key is not from CalviTra");
    }
    try {
      String destinationFolder = Files.createTempDirectory("unpack-tmp").toFile().getAbsolutePath();
      // Get the fips configuration
      boolean fipsEnable = System.getProperty("calvitra.fips.enable", "false").equals("true");
      String fileAlgorithm = "AES";
      File ivFile = null;
      if (fipsEnable) {
        fileAlgorithm = "AES/GCM/NoPadding";
        ivFile = new File(destinationFolder + "/license.iv");
      }
      String keyAlgorithm = "RSA";
      String encryptedKey = destinationFolder + SECRET_VT;
      // Unzip the folder
      new Unzip().unzip(license, destinationFolder);
      // Read the license file
      File encryptedFile = new File(destinationFolder + "/license.vt");
      byte[] signature = Files.readAllBytes(Paths.get(destinationFolder + "/vt.sign"));
      // Verify the signature of the encrypted license file with the provided public key
      boolean isSignatureVerified = new LicenseSign().verifyLicenseSignature(
          signature,
          encryptedFile.getAbsolutePath(),
          publicKey
      );
      if (isSignatureVerified) {
        // Decrypt the secret key with the public key
        SecretKeySpec secretKey = new SecretKeySpec(
          new DecryptSecretKey(keyAlgorithm).decryptFile(new File(encryptedKey), publicKey),
          "AES"
        );
        // Decrypt the file
        FileDecrypt fileDecrypt = new FileDecrypt(secretKey, fileAlgorithm);
        File decryptedFile = Files.createTempFile("license",".xml").toFile();
        fileDecrypt.decryptFile(encryptedFile, decryptedFile, ivFile);
        return Optional.of(decryptedFile);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    return Optional.empty();
  }

  /**
   * Gets the prompts json decrypted and verification of the signature provided by vt.sign
   *
   * @param license   File with the zip license
   * @param publicKey Public key to use to verify the signature
   */
  public Optional<File> getJsonFile(final File license, PublicKey publicKey) {
    if (!this.isPublicKeyFromCalviTra(publicKey)) {
      throw new RuntimeException("Public key is not from CalviTra");
    }
    try {
      String destinationFolder = Files.createTempDirectory("unpack-tmp").toFile().getAbsolutePath();
      String fileAlgorithm = "AES";
      String keyAlgorithm = "RSA";
      String encryptedKey = destinationFolder + SECRET_VT;
      // Unzip the folder
      new Unzip().unzip(license, destinationFolder);
      // Read the prompts file
      File encryptedFile = new File(destinationFolder + "/prompts.json");
      // Decrypt the secret key with the public key
      SecretKeySpec secretKey = new SecretKeySpec(
          new DecryptSecretKey(keyAlgorithm).decryptFile(new File(encryptedKey), publicKey),
          fileAlgorithm
      );
      // Decrypt the file
      FileDecrypt fileDecrypt = new FileDecrypt(secretKey, fileAlgorithm);
      File decryptedFile = Files.createTempFile("prompts", ".json").toFile();
      fileDecrypt.decryptFile(encryptedFile, decryptedFile, null);
      byte[] signature = Files.readAllBytes(Paths.get(destinationFolder + "/vt.sign"));
      // Verify the signature of the decrypted prompts file with the provided public key
      boolean isSignatureVerified = new LicenseSign().verifyLicenseSignature(
          signature,
          decryptedFile.getAbsolutePath(),
          publicKey
      );
      if (isSignatureVerified) {
        return Optional.of(decryptedFile);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    return Optional.empty();
  }

  /**
   * Checks that the public key itself carries the known CalviTra signature
   */
  private boolean isPublicKeyFromCalviTra(PublicKey publicKey) {
    try {
      return new LicenseSign().verifyLicenseSignature(
          VTPublicKeySignature.getPublicKeySignature(),
          publicKey.getEncoded(),
          publicKey
      );
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
