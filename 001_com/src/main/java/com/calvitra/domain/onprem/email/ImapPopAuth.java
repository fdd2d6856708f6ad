/*
 * Holds IMAP or POP login settings (username, password, server and port) and is also sent to and
 * from JSON. The password is never kept in plain text. setPassword encrypts it with CryptUtil into
 * serialisationPassword, which JSON carries under the key "password", and getPassword decrypts
 * that value again. A nested builder assembles instances with the values exactly as given.
 */
package com.calvitra.domain.onprem.email;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.utils.CryptUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON keys are skipped, so reading does not fail on extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImapPopAuth {

    @JsonProperty("username")
    private String username;

    /**
     * Encrypted password. It is the value written to and read from the JSON key "password".
     */
    @JsonProperty("password")
    private String serialisationPassword;

    /**
     * Ignored by JSON. It only ever holds the same ciphertext that setPassword writes, and
     * getPassword does not read it.
     */
    @JsonIgnore
    private String password;

    @JsonProperty("server")
    private String server;

    /**
     * A primitive int, so it is 0 when JSON or the builder leaves it unset.
     */
    @JsonProperty("port")
    private int port;

    /**
     * Decrypts serialisationPassword through CryptUtil. It returns null when that value is null or
     * "" and never reads the password field.
     */
    public String getPassword() throws PasswordEncryptionException {
        if (StringUtils.isNoneEmpty(this.serialisationPassword)) {
            return CryptUtil.decryptPassword(this.serialisationPassword);
        }
        return null;
    }

    /**
     * Encrypts once and stores the same ciphertext in both fields, so a later getPassword returns
     * the plain text passed in here.
     */
    public void setPassword(String inboundPassword) throws PasswordEncryptionException {
        String encryptedPW = CryptUtil.encryptPassword(inboundPassword);
        this.password = encryptedPW;
        this.serialisationPassword = encryptedPW;
    }

    @SuppressWarnings("all")
    public static ImapPopAuth.ImapPopAuthBuilder builder() {
        return new ImapPopAuth.ImapPopAuthBuilder();
    }

    @SuppressWarnings("all")
    public ImapPopAuth() {
    }

    @SuppressWarnings("all")
    public ImapPopAuth(final String username, final String serialisationPassword, final String password, final String server, final int port) {
        this.username = username;
        this.serialisationPassword = serialisationPassword;
        this.password = password;
        this.server = server;
        this.port = port;
    }

    @SuppressWarnings("all")
    public String getUsername() {
        return this.username;
    }

    @JsonProperty("username")
    @SuppressWarnings("all")
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * Expects ciphertext. Unlike setPassword, it stores the value without encrypting it.
     */
    @JsonProperty("password")
    @SuppressWarnings("all")
    public void setSerialisationPassword(final String serialisationPassword) {
        this.serialisationPassword = serialisationPassword;
    }

    @SuppressWarnings("all")
    public String getServer() {
        return this.server;
    }

    @JsonProperty("server")
    @SuppressWarnings("all")
    public void setServer(final String server) {
        this.server = server;
    }

    @SuppressWarnings("all")
    public int getPort() {
        return this.port;
    }

    @JsonProperty("port")
    @SuppressWarnings("all")
    public void setPort(final int port) {
        this.port = port;
    }

    @SuppressWarnings("all")
    public static class ImapPopAuthBuilder {
        @SuppressWarnings("all")
        private String username;
        @SuppressWarnings("all")
        private String serialisationPassword;
        @SuppressWarnings("all")
        private String password;
        @SuppressWarnings("all")
        private String server;
        @SuppressWarnings("all")
        private int port;

        @SuppressWarnings("all")
        ImapPopAuthBuilder() {
        }

        @JsonProperty("username")
        @SuppressWarnings("all")
        public ImapPopAuth.ImapPopAuthBuilder username(final String username) {
            this.username = username;
            return this;
        }

        @JsonProperty("password")
        @SuppressWarnings("all")
        public ImapPopAuth.ImapPopAuthBuilder serialisationPassword(final String serialisationPassword) {
            this.serialisationPassword = serialisationPassword;
            return this;
        }

        @JsonIgnore
        @SuppressWarnings("all")
        public ImapPopAuth.ImapPopAuthBuilder password(final String password) {
            this.password = password;
            return this;
        }

        @JsonProperty("server")
        @SuppressWarnings("all")
        public ImapPopAuth.ImapPopAuthBuilder server(final String server) {
            this.server = server;
            return this;
        }

        @JsonProperty("port")
        @SuppressWarnings("all")
        public ImapPopAuth.ImapPopAuthBuilder port(final int port) {
            this.port = port;
            return this;
        }

        @SuppressWarnings("all")
        public ImapPopAuth build() {
            return new ImapPopAuth(username, serialisationPassword, password, server, port);
        }

        @SuppressWarnings("all")
        public String toString() {
            return "ImapPopAuth.ImapPopAuthBuilder(username=" + username + ", serialisationPassword=" + serialisationPassword + ", password=" + password + ", server=" + server + ", port=" + port + ")";
        }
    }
}
