/*
 * Decrypts a license file with the shared password-based cipher. It streams the file through
 * update and writes the final block from doFinal to the given stream.
 */
package com.calvitra.license;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class XmlDecryptionUtils extends XMLCryptUtils {

	public static void decryptXmlDocument(File encryptfile, OutputStream out) throws IOException, IllegalBlockSizeException, BadPaddingException {
		Cipher pbeCipher = initializeCipher(Cipher.DECRYPT_MODE);		
		// A null cipher means setup failed; in that case nothing is written and no error is
		// raised.
		if (pbeCipher != null) {
			BufferedOutputStream outData = new BufferedOutputStream(out);  
		    try( BufferedInputStream in = new BufferedInputStream(new FileInputStream(encryptfile)) ){
				// Each pass reads the bytes currently available. update may return fewer bytes
				// than it received, because the cipher holds back a partial block until doFinal.
				while (in.available() > 0) {
					byte[] cleartextBytes = new byte[in.available()];
					int count = in.read(cleartextBytes);
					assert (count > 0);
					byte[] encryptedBytes = pbeCipher.update(cleartextBytes);
					outData.write(encryptedBytes, 0, encryptedBytes.length);
				}
				outData.write(pbeCipher.doFinal());
			}
		    outData.flush();
		    // Closing the buffer also closes the caller's stream.
		    outData.close();
		}
	}
}
