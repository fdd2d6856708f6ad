package com.calvitra.license;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public abstract class XMLCryptUtils {

	protected XMLCryptUtils() {
		throw new IllegalStateException("Utility class");
	}

	protected static Cipher initializeCipher(int opmode) {
		try {
			byte[] salt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00 };
			int iterationCount = 17;
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);

			SecretKey key = null;

			// pass key through PBE using PBEWithMD5AndDES
			KeySpec keySpec = new PBEKeySpec("LICENSE_PASSPHRASE_PLACEHOLDER".toCharArray(), salt,
					iterationCount);
			key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

			// Instantiating the key into the PBE cipher
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

			// Initializing the cipher for the given mode with
			// the secret key, parameters and salt
			pbeCipher.init(opmode, key, pbeParamSpec);

			return pbeCipher;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

}
