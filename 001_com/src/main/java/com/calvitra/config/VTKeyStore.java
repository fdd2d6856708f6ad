/*
 * Loads the service provider's SAML keystore from the classpath resource saml/samlKeystore.jks.
 * The keystore password is handed in by the caller (a setting). getKeyStore returns null when the
 * resource is missing or cannot be opened; callers log that and build registrations without signing
 * or decryption credentials. No key is created here.
 */
package com.calvitra.config;

import java.io.InputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VTKeyStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(VTKeyStore.class);

    private static final String KEYSTORE_RESOURCE = "saml/samlKeystore.jks";

    private final String keystorePassword;

    public VTKeyStore(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public KeyStore getKeyStore() {
        try (InputStream in = VTKeyStore.class.getClassLoader().getResourceAsStream(KEYSTORE_RESOURCE)) {
            if (in == null) {
                LOGGER.error("SAML keystore {} not found on the classpath", KEYSTORE_RESOURCE);
                return null;
            }
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, keystorePassword.toCharArray());
            return keyStore;
        } catch (Exception e) {
            LOGGER.error("Could not load SAML keystore {}", KEYSTORE_RESOURCE, e);
            return null;
        }
    }
}
