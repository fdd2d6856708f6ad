/*
 * Makes each user's token the hex HMAC of the user name, using the algorithm HmacSHA256 and a
 * random 1024-byte key created once in afterPropertiesSet. Validation recomputes that value and
 * compares the two strings, so no tokens are stored. Tokens stay the same for the life of the bean
 * and change when a new bean is created.
 */
package com.vmware.o11n.controlcenter.csrf;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.InitializingBean;

public class CsrfPreventerImpl implements CsrfPreventer, InitializingBean {
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA256";
	
	/**
	 * Key material, which stays null until afterPropertiesSet runs. makeKey needs it set, so no
	 * token can be made or checked before then.
	 */
	private byte[] nonce;
	
	@Override
	public String makeTokenForUser(String user) {
		if ( user == null ) {
			// A null user is signed as an empty name.
			user = "";
		}
		SecretKeySpec key = makeKey();
		try {
			final Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(key);
			final byte[] signature = mac.doFinal(user.getBytes(DEFAULT_CHARSET));
			// The 32 signature bytes become a 64-character lowercase hex string.
			return Hex.encodeHexString(signature);
		} catch (NoSuchAlgorithmException e) {
			// so there should be HMAC
			throw new IllegalStateException();
		} catch (InvalidKeyException e) {
			throw new IllegalStateException();
		}
	}

	private SecretKeySpec makeKey() {
		return new SecretKeySpec(nonce, HMAC_SHA1_ALGORITHM);
	}
	
	@Override
	public boolean validateToken(String cookie, String user) {
		// Recomputing with the same user and key always gives the same string, so a plain equality
		// check is enough.
		return makeTokenForUser(user).equals(cookie);
	}

	@Override
	public void afterPropertiesSet() {
		nonce = new byte[1024];
		final SecureRandom random = new SecureRandom();
		random.nextBytes(nonce);
	}
	
	

}
