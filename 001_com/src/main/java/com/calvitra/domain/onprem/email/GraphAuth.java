/*
 * Holds the settings for reading mail through Graph, as client id, tenant, secret or certificate,
 * and is also sent to and from JSON. The PFX password is never kept in plain text: setPfxPassword
 * encrypts it with CryptUtil into serialisationPassword, which JSON carries under the key
 * pfxJsonPassword. getPfxPassword decrypts that value again when it is needed. The access token is
 * kept in memory only and is left out of JSON. A nested builder assembles instances, and
 * certificateAuth defaults to false unless it is set.
 */
package com.calvitra.domain.onprem.email;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.utils.CryptUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON keys are skipped, so extra fields in stored settings don't make reading fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphAuth {

    @JsonProperty("user")
    private String user;

    @JsonProperty("clientId")
    private String clientId;

    @JsonProperty("tenant")
    private String tenant;

    @JsonProperty("clientSecret")
    private String clientSecret;

    @JsonProperty("certificateAuth")
    private Boolean certificateAuth;

    /**
     * Encrypted PFX password, the only form of it that goes into JSON. It is read and written
     * under the key pfxJsonPassword.
     */
    @JsonProperty("pfxJsonPassword")
    private String serialisationPassword;

    @JsonIgnore
    private String pfxPassword;

    /**
     * Never serialised, so a token fetched at runtime does not end up in stored JSON.
     */
    @JsonIgnore
    private String graphAccessToken;

    /**
     * Decrypts serialisationPassword with CryptUtil. It returns null when that value is null or
     * "", and it does not read the pfxPassword field.
     */
    public String getPfxPassword() throws PasswordEncryptionException {
        if (StringUtils.isNoneEmpty(this.serialisationPassword)) {
            return CryptUtil.decryptPassword(this.serialisationPassword);
        }
        return null;
    }

    /**
     * Encrypts the plain password once and writes the same ciphertext to both fields, so
     * getPfxPassword and the JSON key pfxJsonPassword both see it afterwards.
     */
    public void setPfxPassword(String inboundPassword) throws PasswordEncryptionException {
        String encryptedPW = CryptUtil.encryptPassword(inboundPassword);
        this.pfxPassword = encryptedPW;
        this.serialisationPassword = encryptedPW;
    }

    @SuppressWarnings("unused")
    private static Boolean $default$certificateAuth() {
        return false;
    }

    @SuppressWarnings("all")
    public static GraphAuth.GraphAuthBuilder builder() {
        return new GraphAuth.GraphAuthBuilder();
    }

    @SuppressWarnings("all")
    public GraphAuth() {
        this.certificateAuth = $default$certificateAuth();
    }

    @SuppressWarnings("all")
    public GraphAuth(final String user, final String clientId, final String tenant, final String clientSecret, final Boolean certificateAuth, final String serialisationPassword, final String pfxPassword, final String graphAccessToken) {
        this.user = user;
        this.clientId = clientId;
        this.tenant = tenant;
        this.clientSecret = clientSecret;
        this.certificateAuth = certificateAuth;
        this.serialisationPassword = serialisationPassword;
        this.pfxPassword = pfxPassword;
        this.graphAccessToken = graphAccessToken;
    }

    @SuppressWarnings("all")
    public String getUser() {
        return this.user;
    }

    @JsonProperty("user")
    @SuppressWarnings("all")
    public void setUser(final String user) {
        this.user = user;
    }

    @SuppressWarnings("all")
    public String getClientId() {
        return this.clientId;
    }

    @JsonProperty("clientId")
    @SuppressWarnings("all")
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    @SuppressWarnings("all")
    public String getTenant() {
        return this.tenant;
    }

    @JsonProperty("tenant")
    @SuppressWarnings("all")
    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    @SuppressWarnings("all")
    public String getClientSecret() {
        return this.clientSecret;
    }

    @JsonProperty("clientSecret")
    @SuppressWarnings("all")
    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @SuppressWarnings("all")
    public Boolean getCertificateAuth() {
        return this.certificateAuth;
    }

    @JsonProperty("certificateAuth")
    @SuppressWarnings("all")
    public void setCertificateAuth(final Boolean certificateAuth) {
        this.certificateAuth = certificateAuth;
    }

    /**
     * Takes an already encrypted value. Nothing is encrypted here, unlike in setPfxPassword.
     */
    @JsonProperty("pfxJsonPassword")
    @SuppressWarnings("all")
    public void setSerialisationPassword(final String serialisationPassword) {
        this.serialisationPassword = serialisationPassword;
    }

    @SuppressWarnings("all")
    public String getGraphAccessToken() {
        return this.graphAccessToken;
    }

    @JsonIgnore
    @SuppressWarnings("all")
    public void setGraphAccessToken(final String graphAccessToken) {
        this.graphAccessToken = graphAccessToken;
    }

    @SuppressWarnings("all")
    public static class GraphAuthBuilder {
        @SuppressWarnings("all")
        private String user;
        @SuppressWarnings("all")
        private String clientId;
        @SuppressWarnings("all")
        private String tenant;
        @SuppressWarnings("all")
        private String clientSecret;
        /**
         * Records whether certificateAuth(...) was called. This keeps "never set" apart from "set
         * to null".
         */
        @SuppressWarnings("all")
        private boolean certificateAuthSet;
        @SuppressWarnings("all")
        private Boolean certificateAuthValue;
        @SuppressWarnings("all")
        private String serialisationPassword;
        @SuppressWarnings("all")
        private String pfxPassword;
        @SuppressWarnings("all")
        private String graphAccessToken;

        @SuppressWarnings("all")
        GraphAuthBuilder() {
        }

        @JsonProperty("user")
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder user(final String user) {
            this.user = user;
            return this;
        }

        @JsonProperty("clientId")
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder clientId(final String clientId) {
            this.clientId = clientId;
            return this;
        }

        @JsonProperty("tenant")
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder tenant(final String tenant) {
            this.tenant = tenant;
            return this;
        }

        @JsonProperty("clientSecret")
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder clientSecret(final String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @JsonProperty("certificateAuth")
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder certificateAuth(final Boolean certificateAuth) {
            this.certificateAuthValue = certificateAuth;
            this.certificateAuthSet = true;
            return this;
        }

        @JsonProperty("pfxJsonPassword")
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder serialisationPassword(final String serialisationPassword) {
            this.serialisationPassword = serialisationPassword;
            return this;
        }

        @JsonIgnore
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder pfxPassword(final String pfxPassword) {
            this.pfxPassword = pfxPassword;
            return this;
        }

        @JsonIgnore
        @SuppressWarnings("all")
        public GraphAuth.GraphAuthBuilder graphAccessToken(final String graphAccessToken) {
            this.graphAccessToken = graphAccessToken;
            return this;
        }

        @SuppressWarnings("all")
        public GraphAuth build() {
            Boolean certificateAuthValue = this.certificateAuthValue;
            // Falls back to false only if certificateAuth(...) was never called: builder().build()
            // gives false, while certificateAuth(null) gives null.
            if (!certificateAuthSet) {
                certificateAuthValue = GraphAuth.$default$certificateAuth();
            }
            return new GraphAuth(user, clientId, tenant, clientSecret, certificateAuthValue, serialisationPassword, pfxPassword, graphAccessToken);
        }

        @SuppressWarnings("all")
        public String toString() {
            return "GraphAuth.GraphAuthBuilder(user=" + user + ", clientId=" + clientId + ", tenant=" + tenant + ", clientSecret=" + clientSecret + ", certificateAuth$value=" + certificateAuthValue + ", serialisationPassword=" + serialisationPassword + ", pfxPassword=" + pfxPassword + ", graphAccessToken=" + graphAccessToken + ")";
        }
    }
}
