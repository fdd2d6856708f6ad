/*
 * Builds the license zip with a fresh RSA key pair, then checks that the reader rejects it. The
 * test only needs getLicenseFile to throw a RuntimeException for this zip and the generated public
 * key.
 */
package com.calvitra.licensereader;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a license zip (secret.vt, license.vt, vt.sign) with a key pair made here, in the layout
 * VTLicenseReader unpacks, and checks that the reader refuses it for any key but the shipped one.
 */
class VTLicenseReaderTest {

  private static final byte[] LICENSE_XML = "<license><users>5</users></license>".getBytes(StandardCharsets.UTF_8);

  @TempDir
  static Path dir;
  /**
   * Shared across tests: the private key signs and encrypts, and the public key is the one handed
   * to the reader.
   */
  static KeyPair signer;
  static File license;

  @BeforeAll
  static void buildLicense() throws Exception {
    // The key pair is made here, so it cannot match any key the reader ships with.
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    signer = gen.generateKeyPair();

    SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
    // The AES key is encrypted with the private RSA key, so it can be recovered with the public
    // key, as DecryptSecretKey does.
    Cipher rsa = Cipher.getInstance("RSA");
    rsa.init(Cipher.ENCRYPT_MODE, signer.getPrivate());
    byte[] secret = rsa.doFinal(aes.getEncoded());
    // Plain "AES" with no IV file, matching the non-GCM branch of FileDecrypt.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, aes);
    byte[] encrypted = cipher.doFinal(LICENSE_XML);
    // The signature covers the encrypted license bytes, with the same algorithm LicenseSign
    // verifies.
    Signature sign = Signature.getInstance("SHA256withRSA");
    sign.initSign(signer.getPrivate());
    sign.update(encrypted);

    license = dir.resolve("license.zip").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(license))) {
      put(zip, "secret.vt", secret);
      put(zip, "license.vt", encrypted);
      put(zip, "vt.sign", sign.sign());
    }
  }

  /**
   * Writes one named entry and closes it before the next is opened.
   */
  private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  @Test
  void readerRefusesALicenceSignedForAKeyThatIsNotTheShippedOne() {
    assertThrows(RuntimeException.class, () -> new VTLicenseReader().getLicenseFile(license, signer.getPublic()));
  }
}
