/*
 * Builds Spring Security relying-party registrations for SAML login from three sources. These are
 * an identity provider's metadata stored in an authentication setting, raw parameters for a test
 * login, or fixed filler values when only the service provider's own metadata is needed. The
 * provider's entity id, sign-on URL and certificate come from the metadata XML through XPath. The
 * certificate is Base64-decoded into an X509 certificate that verifies the provider's responses.
 * Signing and decryption keys are read from a VTKeyStore under one fixed alias on every build, and
 * all registrations ask for signed authentication requests.
 */
package com.calvitra.security.saml;

import com.calvitra.config.VTKeyStore;
import com.calvitra.domain.AuthenticationSetting;
import com.calvitra.service.BaseUrlService;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Component
public class ModernSAMLUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ModernSAMLUtils.class);
    /**
     * Used as the relying party's own entity id and ACS location in the login and test
     * registrations, so whatever consumes those registrations must swap in real values before they
     * reach the provider.
     */
    public static final String PLACEHOLDER_CUSTOM_RESOLVER = "placeholder-will-be-resolved-by-custom-resolver";

    /**
     * Used only by the metadata-only registration, whose URLs are built from the base URL it
     * returns.
     */
    private final BaseUrlService baseUrlService;

    /**
     * Password of the signing and decryption key entry in the SAML keystore.
     */
    @Value("${readability.saml.key-password:password}")
    private String keyPassword;

    /**
     * Password of the SAML keystore itself.
     */
    @Value("${readability.saml.keystore-password:password}")
    private String keystorePassword;

    public ModernSAMLUtils(final BaseUrlService baseUrlService) {
        this.baseUrlService = baseUrlService;
    }

    /**
     * Creates a RelyingPartyRegistration from an AuthenticationSetting
     */
    public RelyingPartyRegistration createRelyingPartyRegistration(AuthenticationSetting authSetting) throws Exception {
        LOGGER.info("Creating RelyingPartyRegistration from AuthenticationSetting");
        // Runs first because it overwrites the setting's idp id, URL and certificate with values
        // read from the metadata. The three getters below therefore return metadata values, not
        // previously stored ones, and the caller's setting object is changed too.
        populateFromXml(authSetting);
        String entityId = authSetting.getIdpID();
        String certificateData = authSetting.getCertificate();
        String ssoUrl = authSetting.getIdpURL();

        X509Certificate certificate = parseCertificate(certificateData);
        // A verification-only credential: it holds just the provider's public certificate, used to
        // check signatures on what the provider sends.
        Saml2X509Credential credential = Saml2X509Credential.verification(certificate);

        // Write the stored SAML metadata to a temporary file.
        File tempFile = File.createTempFile("tempData", ".xml");
        // Permissions are narrowed before any bytes are written, so this order matters.
        // The file is deleted once written; deleteOnExit remains as a fallback for the case where
        // writing is never reached.
        FileUtils.setFilePermissionsToOwnerOnly(tempFile);
        tempFile.deleteOnExit();  // Ensure the temp file is deleted on JVM exit
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            fos.write(authSetting.getSamlconfig());
        } finally {
            tempFile.delete();
        }

        // Uses the id "default", the same key the registration repository stores it under. Signed
        // requests are promised to the provider even though the signing and decryption lists come
        // back empty when the keystore lookup fails, a case that shows only in the logs.
        return RelyingPartyRegistration.withRegistrationId("default")
                // Entity ID and ACS location are placeholders to be resolved by a custom resolver.
                .entityId(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertionConsumerServiceLocation(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertingPartyMetadata(party -> party
                        .entityId(entityId)
                        .verificationX509Credentials(c -> c.add(credential))
                        .singleSignOnServiceLocation(ssoUrl)
                        .wantAuthnRequestsSigned(true))
                .authnRequestsSigned(true)
                .signingX509Credentials(c -> c.addAll(getSigningCredentials()))
                .decryptionX509Credentials(c -> c.addAll(getDecryptionCredentials()))
                .build();
    }

    /**
     * Same shape as the login registration but under id "test". The provider values are passed in
     * directly instead of being read from metadata, so no setting is changed and no file is
     * written.
     */
    public RelyingPartyRegistration createTestRelyingPartyRegistration(String entityId,
                                                                             String ssoUrl,
                                                                             String certificateData) throws Exception {
        LOGGER.info("Creating test RelyingPartyRegistration with entityId: {}", entityId);

        X509Certificate certificate = parseCertificate(certificateData);
        Saml2X509Credential credential = Saml2X509Credential.verification(certificate);

        return RelyingPartyRegistration
                .withRegistrationId("test")
                .entityId(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertionConsumerServiceLocation(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertingPartyMetadata(party -> party
                        .entityId(entityId)
                        .verificationX509Credentials(c -> c.add(credential))
                        .singleSignOnServiceLocation(ssoUrl)
                        .wantAuthnRequestsSigned(true))
                .authnRequestsSigned(true)
                .signingX509Credentials(c -> c.addAll(getSigningCredentials()))
                .decryptionX509Credentials(c -> c.addAll(getDecryptionCredentials()))
                .build();
    }

    public RelyingPartyRegistration createRelyingPartyRegistrationForMetadata() {
        LOGGER.info("Creating Metadata only RelyingPartyRegistration");
        final String baseUrl = baseUrlService.getBaseUrl();
        return RelyingPartyRegistration
                .withRegistrationId("download")
                .entityId(baseUrl + "/saml/metadata")
                .assertionConsumerServiceLocation(baseUrl + "/saml/SSO")
                .assertingPartyMetadata(party -> party
                        .entityId("TEST")
                        .singleSignOnServiceLocation("TEST")
                        .wantAuthnRequestsSigned(true))
                .authnRequestsSigned(true)
                .signingX509Credentials(c -> c.addAll(getSigningCredentials()))
                .decryptionX509Credentials(c -> c.addAll(getDecryptionCredentials()))
                .build();
    }


    /**
     * Reads the IDP metadata and populates the authentication setting values from it.
     */
    public AuthenticationSetting populateFromXml(AuthenticationSetting authSetting) throws Exception {

        XPath xpath = XPathFactory.newInstance().newXPath();
        // The metadata bytes are written to an owner-only temp file, read back as a string and
        // then parsed into a DOM.
        File metadataFile = File.createTempFile("metadata", "xml");
        Document xmlMetadata;
        try {
            FileUtils.setFilePermissionsToOwnerOnly(metadataFile);
            org.apache.commons.io.FileUtils.writeByteArrayToFile(metadataFile, authSetting.getSamlconfig());

            xmlMetadata = XMLUtils.convertStringToDoc(XMLUtils.extractXmlStringFromFile(metadataFile));
        } finally {
            metadataFile.delete();
        }
        // "EntityDescriptor" is a relative path from the document node, so it only matches a root
        // element of that name. The other two expressions search the whole tree and the first
        // match wins. For example, metadata listing a signing and an encryption certificate yields
        // whichever X509Certificate element comes first in document order.
        NodeList entityNodes = (NodeList) xpath.evaluate("EntityDescriptor", xmlMetadata, XPathConstants.NODESET);
        NodeList signOnNodes = (NodeList) xpath.evaluate("//SingleSignOnService", xmlMetadata, XPathConstants.NODESET);
        NodeList certNodes = (NodeList) xpath.evaluate("//X509Certificate", xmlMetadata, XPathConstants.NODESET);

        // If any of the three node lists is empty, item(0) is null and these lines throw
        // NullPointerException, which callers see as a failed registration build.
        authSetting.setIdpID(((Element) entityNodes.item(0)).getAttribute("entityID"));
        authSetting.setIdpURL(((Element) signOnNodes.item(0)).getAttribute("Location"));
        // Text content is taken as is, so any whitespace around or inside the certificate in the
        // XML is passed on to parseCertificate.
        authSetting.setCertificate(certNodes.item(0).getTextContent());

        return authSetting;
    }

    /**
     * Expects Base64 of the certificate bytes. Whitespace is removed first; the basic decoder
     * rejects PEM header lines with IllegalArgumentException. Decoded bytes that are not a certificate
     * make generateCertificate throw CertificateException.
     */
    public X509Certificate parseCertificate(String certificateString) throws CertificateException {
        byte[] certificateBytes = Base64.getDecoder().decode(certificateString.replaceAll("\\s", ""));
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));
    }

    public boolean validateSamlParameters(String entityId,
                                          String ssoUrl,
                                          String certificateData) {
        try {
            // Validate entity ID
            if (entityId == null || entityId.trim().isEmpty()) {
                LOGGER.error("Entity ID is empty or null");
                return false;
            }

            // Validate SSO URL
            if (ssoUrl == null || ssoUrl.trim().isEmpty() || !ssoUrl.startsWith("http")) {
                LOGGER.error("Invalid SSO URL: {}", ssoUrl);
                return false;
            }

            // Validate certificate
            parseCertificate(certificateData);

            return true;
        } catch (CertificateException e) {
            LOGGER.error("Invalid certificate data", e);
            return false;
        } catch (Exception e) {
            LOGGER.error("Error validating SAML parameters", e);
            return false;
        }
    }

    /**
     * Looks up one private key and certificate under a fixed alias in a newly built VTKeyStore and
     * wraps them as a signing credential. Every failure path logs and falls through, so the caller
     * always gets a list holding zero or one credential.
     */
    private List<Saml2X509Credential> getSigningCredentials() {
        List<Saml2X509Credential> signingCredentials = new ArrayList<>();
        
        try {
            VTKeyStore vtKeyStore = new VTKeyStore(keystorePassword);
            KeyStore keyStore = vtKeyStore.getKeyStore();
            
            if (keyStore != null) {
                String alias = "calvitra";
                String password = keyPassword;
                
                if (keyStore.containsAlias(alias)) {
                    // KeyStore.getKey returns null when the alias does not name a key entry, and
                    // the null check below routes that case to the error log.
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    
                    if (privateKey != null && certificate != null) {
                        Saml2X509Credential signingCredential = Saml2X509Credential.signing(privateKey, certificate);
                        signingCredentials.add(signingCredential);
                        LOGGER.info("Successfully loaded signing credentials from VTKeyStore for alias: {}", alias);
                        LOGGER.debug("Certificate Subject: {}", certificate.getSubjectX500Principal());
                        LOGGER.debug("Certificate Serial: {}", certificate.getSerialNumber());
                    } else {
                        LOGGER.error("Private key or certificate is null for alias: {}", alias);
                    }
                } else {
                    LOGGER.error("Alias '{}' not found in keystore", alias);
                }
            } else {
                LOGGER.error("KeyStore is null");
            }
        } catch (Exception e) {
            LOGGER.error("Error loading signing credentials from VTKeyStore", e);
        }
        
        LOGGER.info("Returning {} signing credentials", signingCredentials.size());
        return signingCredentials;
    }
    
    /**
     * Repeats the getSigningCredentials lookup on a fresh VTKeyStore, wrapping the same key pair
     * for decrypting encrypted assertions instead of signing. The two methods share no state, so
     * each registration build reads the keystore twice.
     */
    private List<Saml2X509Credential> getDecryptionCredentials() {
        List<Saml2X509Credential> decryptionCredentials = new ArrayList<>();
        
        try {
            VTKeyStore vtKeyStore = new VTKeyStore(keystorePassword);
            KeyStore keyStore = vtKeyStore.getKeyStore();
            
            if (keyStore != null) {
                String alias = "calvitra";
                String password = keyPassword;
                
                if (keyStore.containsAlias(alias)) {
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    
                    if (privateKey != null && certificate != null) {
                        Saml2X509Credential decryptionCredential = Saml2X509Credential.decryption(privateKey, certificate);
                        decryptionCredentials.add(decryptionCredential);
                        LOGGER.info("Successfully loaded decryption credentials from VTKeyStore for alias: {}", alias);
                    } else {
                        LOGGER.error("Private key or certificate is null for decryption alias: {}", alias);
                    }
                } else {
                    LOGGER.error("Alias '{}' not found in keystore for decryption", alias);
                }
            } else {
                LOGGER.error("KeyStore is null for decryption credentials");
            }
        } catch (Exception e) {
            LOGGER.error("Error loading decryption credentials from VTKeyStore", e);
        }
        
        LOGGER.info("Returning {} decryption credentials", decryptionCredentials.size());
        return decryptionCredentials;
    }
}
