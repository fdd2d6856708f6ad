/*
 * Declares SSL setup operations: building SSLContexts for a protocol, turning PEM certificate and
 * password-protected private-key bytes into a KeyStore, and supplying a HostnameVerifier. A
 * KeyStore returned by createKeystore matches the KeyStore parameter of the three-argument
 * newSslContext.
 */
package ch.dunes.vso.sdk.ssl;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Common Utility for configuring SSL.
 */
public interface ISslService {
    
    /**
     * Protocol-only variant; it takes no key material and declares only NoSuchAlgorithmException.
     */
    public SSLContext newSslContext(final String someProtocol) throws NoSuchAlgorithmException;
    
    /**
     * The private-key password is a char array, the same type the KeyStore API uses for key
     * passwords.
     */
    public SSLContext newSslContext(
            final String someProtocol,
            final KeyStore someKeyStore,
            final char[] somePrivateKeyPassword)            
            throws NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, KeyStoreException, IOException;
    
    /**
     * The private key is expected to be PEM-encoded and password-protected.
     */
    public KeyStore createKeystore(final byte[] someCertificatePem, 
            final byte[] somePrivateKeyPemPasswordProtected, 
            final char[] somePrivateKeyPassword) 
        throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, IOException;
    
    public HostnameVerifier newHostNameVerifier();


}
