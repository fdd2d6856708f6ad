/*
 * Keeps the single on-premise email configuration in EmailConfigStore: outbound SMTP settings plus
 * inbound mail through either IMAP/POP or Microsoft Graph. Every lookup takes the row with the
 * lowest id, so that row is treated as the only configuration. The resolve methods let a settings
 * form come back with blank secret fields: a blank secret is swapped for the stored one only while
 * the stored server or tenant and username or client id still match. The update methods copy form
 * values onto a config without persisting it, so a caller must pass the result to save.
 * saveEmailConfig checks the Graph input, applies it and saves in one call.
 */
package com.calvitra.service.onprem;

import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.EmailConfigStore;
import com.calvitra.domain.onprem.email.GraphAuth;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.exceptions.graph.GraphInputException;
import com.calvitra.exceptions.graph.PfxCertException;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class EmailConfigService {

    /**
     * Every method reads through findFirstByOrderByIdAsc, so any extra rows with higher ids are
     * never seen.
     */
    @Autowired
    private EmailConfigStore emailConfigStore;

    /**
     * The only shown paths that persist are this method, clearSecret and saveEmailConfig.
     */
    public void save(EmailConfig emailConfig) {
        emailConfigStore.save(emailConfig);
    }

    public EmailConfig findFirstEmailConfig() {
        EmailConfig emailConfig = emailConfigStore.findFirstByOrderByIdAsc();

        // With no stored row, the caller gets a new unsaved config with an empty base URL. It is
        // persisted only if later passed to save.
        if(emailConfig == null){
            emailConfig = new EmailConfig();
            emailConfig.setBaseUrl("");
        }

        return emailConfig;
    }

    /**
     * Returns the submitted SMTP password, or, when it is empty, the stored one if the stored
     * config has the same server and username.
     */
    public String resolveSmtpPassword(String submitted, String currentServer, String currentUsername) throws PasswordEncryptionException {
        // Any non-empty submission wins outright. A null or empty one falls through, and if
        // nothing matches it is returned unchanged, null included.
        if (StringUtils.isNotEmpty(submitted)) {
            return submitted;
        }
        EmailConfig stored = emailConfigStore.findFirstByOrderByIdAsc();
        // Example: stored server " Host-A " matches submitted "host-a" because hosts are trimmed
        // and compared ignoring case. Stored username "Ops" does not match "ops", because
        // usernames are compared with case.
        if (stored != null && sameHost(stored.getSmtpServer(), currentServer)
            && sameValue(stored.getSmtpUsername(), currentUsername)) {
            String storedPassword = stored.getSmtpPassword();
            // If the stored password is null, the original blank submission is returned rather
            // than null replacing it.
            return storedPassword != null ? storedPassword : submitted;
        }
        return submitted;
    }

    /**
     * Returns the submitted inbound password, or, when it is empty, the stored one if the stored
     * IMAP/POP settings have the same server and username.
     */
    public String resolveInboundPassword(String submitted, String currentServer, String currentUsername) throws PasswordEncryptionException {
        if (StringUtils.isNotEmpty(submitted)) {
            return submitted;
        }
        EmailConfig stored = emailConfigStore.findFirstByOrderByIdAsc();
        // Guards against both a missing config row and a config that has no IMAP/POP block yet.
        ImapPopAuth storedInbound = stored == null ? null : stored.getInboundAuthNonGraph();
        if (storedInbound != null && sameHost(storedInbound.getServer(), currentServer)
            && sameValue(storedInbound.getUsername(), currentUsername)) {
            String storedPassword = storedInbound.getPassword();
            return storedPassword != null ? storedPassword : submitted;
        }
        return submitted;
    }

    /**
     * Written as one expression: the submission is returned unless it is empty and stored Graph
     * settings exist with the same tenant and client id, use client-secret auth and hold a
     * non-empty secret. Only in that case is the stored secret returned. Unlike the other
     * resolvers, it declares no PasswordEncryptionException.
     */
    public String resolveGraphClientSecret(String submitted, String currentTenant, String currentClientId) {
        EmailConfig stored = emailConfigStore.findFirstByOrderByIdAsc();
        GraphAuth storedGraph = stored == null ? null : stored.getInboundAuthGraph();
        return StringUtils.isNotEmpty(submitted) || storedGraph == null
            || !sameValue(storedGraph.getTenant(), currentTenant)
            || !sameValue(storedGraph.getClientId(), currentClientId)
            || Boolean.TRUE.equals(storedGraph.getCertificateAuth())
            || StringUtils.isEmpty(storedGraph.getClientSecret())
            ? submitted
            : storedGraph.getClientSecret();
    }

    public String resolveGraphPfxPassword(String submitted, String currentTenant, String currentClientId) throws PasswordEncryptionException {
        if (StringUtils.isNotEmpty(submitted)) {
            return submitted;
        }
        // Reads the store again; returns null unless the stored tenant and client id both match
        // after trimming.
        GraphAuth storedGraph = storedGraphAuthMatching(currentTenant, currentClientId);
        // A stored PFX password is reused only while the stored settings are in certificate mode.
        if (storedGraph != null && Boolean.TRUE.equals(storedGraph.getCertificateAuth())) {
            String storedPassword = storedGraph.getPfxPassword();
            return storedPassword != null ? storedPassword : submitted;
        }
        return submitted;
    }

    /** The secret fields of the email config that can be cleared. */
    public enum StoredSecret { SMTP_PASSWORD, INBOUND_PASSWORD, GRAPH_CLIENT_SECRET, GRAPH_PFX_PASSWORD }

    /**
     * Clears one of the stored secrets on the live email config.
     *
     * @return {@code true} if the secret was cleared and saved, {@code false} if there was no
     *     stored config to clear it from
     */
    public boolean clearSecret(StoredSecret which) throws PasswordEncryptionException {
        // Clearing writes an empty string, not null. A later resolveSmtpPassword with a blank
        // submission therefore gets "" back from the matching stored row.
        EmailConfig emailConfig = emailConfigStore.findFirstByOrderByIdAsc();
        if (emailConfig == null) {
            return false;
        }
        switch (which) {
            case SMTP_PASSWORD:
                emailConfig.setSmtpPassword("");
                break;
            case INBOUND_PASSWORD:
                // Returns false without saving when the block holding the requested secret does
                // not exist.
                if (emailConfig.getInboundAuthNonGraph() == null) { return false; }
                emailConfig.getInboundAuthNonGraph().setPassword("");
                break;
            case GRAPH_CLIENT_SECRET:
                if (emailConfig.getInboundAuthGraph() == null) { return false; }
                emailConfig.getInboundAuthGraph().setClientSecret("");
                break;
            case GRAPH_PFX_PASSWORD:
                if (emailConfig.getInboundAuthGraph() == null) { return false; }
                emailConfig.getInboundAuthGraph().setPfxPassword("");
                break;
            // Any constant not listed above returns false and nothing is saved.
            default:
                return false;
        }
        // Reached only after exactly one secret was blanked.
        emailConfigStore.save(emailConfig);
        return true;
    }

    /** The stored Graph settings, if they have the given tenant and client id. */
    private GraphAuth storedGraphAuthMatching(String tenantId, String clientId) {
        EmailConfig stored = emailConfigStore.findFirstByOrderByIdAsc();
        GraphAuth storedGraph = stored == null ? null : stored.getInboundAuthGraph();
        if (storedGraph != null && sameValue(storedGraph.getTenant(), tenantId)
            && sameValue(storedGraph.getClientId(), clientId)) {
            return storedGraph;
        }
        return null;
    }

    /** Trimmed string equality; a blank stored value never matches. */
    private static boolean sameValue(String a, String b) {
        // A blank a is never a match, even against a blank b, so two empty usernames do not let a
        // stored secret through. A null b is treated as "". Example: a=" ops ", b="ops" gives
        // true; a="", b="" gives false.
        return StringUtils.isNotBlank(a) && StringUtils.trimToEmpty(a).equals(StringUtils.trimToEmpty(b));
    }

    /**
     * Trimmed, case-insensitive hostname equality; a blank stored host never matches.
     * Usernames are compared with {@link #sameValue(String, String)}.
     */
    private static boolean sameHost(String a, String b) {
        // Same blank rule as sameValue, but ignoring case: "HOST-A" and " host-a" match.
        return StringUtils.isNotBlank(a)
            && StringUtils.trimToEmpty(a).equalsIgnoreCase(StringUtils.trimToEmpty(b));
    }

    /**
     * Mutates and returns the same instance; nothing is saved here. A non-numeric port makes
     * Integer.parseInt throw NumberFormatException, and an empty port leaves the previous port in
     * place.
     */
    public EmailConfig updateSmtpInformation(EmailConfig emailConfig, String smtpServer, String smtpPort, String smtpUsername, String smtpPassword, String mailFrom, boolean smtpAuthenticate) throws PasswordEncryptionException {

        emailConfig.setSmtpServer(smtpServer);

        if(StringUtils.isNotEmpty(smtpPort)){
            emailConfig.setSmtpPort(Integer.parseInt(smtpPort));
        }

        // With authentication off, the stored username and password are both blanked, whatever was
        // submitted.
        if(smtpAuthenticate) {
            emailConfig.setSmtpUsername(smtpUsername);
            emailConfig.setSmtpPassword(smtpPassword);
        }else{
            emailConfig.setSmtpUsername("");
            emailConfig.setSmtpPassword("");
        }

        // An empty mailFrom falls back to the submitted smtpUsername, even when authentication is
        // off and that username was not stored.
        if(StringUtils.isNotEmpty(mailFrom)) {
            emailConfig.setMailFrom(mailFrom);
        } else {
            emailConfig.setMailFrom(smtpUsername);
        }

        return emailConfig;
    }

    public EmailConfig updateInboundInformationImapPop(EmailConfig emailConfig,
                                                       String inboundServer,
                                                       String inboundPort,
                                                       String inboundUsername,
                                                       String inboundPassword,
                                                       String inboundProtocol,
                                                       boolean acceptUnregisteredSenders,
                                                       String inboundOverrides) throws PasswordEncryptionException {

        // Created on first use so the setters below always have a target.
        if(emailConfig.getInboundAuthNonGraph() == null){
            emailConfig.setInboundAuthNonGraph(new ImapPopAuth());
        }

        emailConfig.getInboundAuthNonGraph().setServer(inboundServer);
        emailConfig.getInboundAuthNonGraph().setUsername(inboundUsername);
        // The password is stored exactly as given, empty included. resolveInboundPassword is how a
        // blank form field gets the stored value back beforehand.
        emailConfig.getInboundAuthNonGraph().setPassword(inboundPassword);

        // An empty port keeps the previous port; a non-numeric one throws NumberFormatException.
        if(StringUtils.isNotEmpty(inboundPort)) {
            emailConfig.getInboundAuthNonGraph().setPort(Integer.parseInt(inboundPort));
        }

        emailConfig.setInboundEmailProtocol(inboundProtocol);
        emailConfig.setAcceptUnregistered(acceptUnregisteredSenders);
        emailConfig.setInboundOverrides(inboundOverrides);

        return emailConfig;
    }


    public EmailConfig updateInboundInformationGraph(EmailConfig emailConfig,
                                                     boolean acceptUnregisteredSenders,
                                                     String inboundUsername,
                                                     String inboundTenant,
                                                     String inboundClientId,
                                                     boolean pfxAuthenticate,
                                                     String inboundClientSecret,
                                                     String pfxPassword,
                                                     MultipartFile pfxFile) throws PasswordEncryptionException, IOException {


        // Switching to Graph only changes the protocol field; any existing IMAP/POP block stays on
        // the config.
        emailConfig.setInboundEmailProtocol("graph");
        emailConfig.setAcceptUnregistered(acceptUnregisteredSenders);

        if(emailConfig.getInboundAuthGraph() == null){
            emailConfig.setInboundAuthGraph(new GraphAuth());
        }

        // The trim calls throw NullPointerException if the username, tenant or client id is null.
        emailConfig.getInboundAuthGraph().setUser(inboundUsername.trim());
        emailConfig.getInboundAuthGraph().setTenant(inboundTenant.trim());
        emailConfig.getInboundAuthGraph().setClientId(inboundClientId.trim());
        emailConfig.getInboundAuthGraph().setCertificateAuth(pfxAuthenticate);

        // Certificate mode: the trimmed PFX password and the uploaded bytes replace the old ones,
        // so pfxFile must be non-null. The client secret is stored as given, and saveEmailConfig
        // passes "" here.
        if(pfxAuthenticate){
            emailConfig.getInboundAuthGraph().setPfxPassword(pfxPassword.trim());
            emailConfig.setPfxCert(pfxFile.getBytes());

            emailConfig.getInboundAuthGraph().setClientSecret(inboundClientSecret);
        }
        else{
            // Secret mode stores the PFX password untrimmed and drops the certificate bytes, while
            // the client secret is trimmed.
            emailConfig.getInboundAuthGraph().setPfxPassword(pfxPassword);

            // no certificate when authenticating with a client secret
            emailConfig.setPfxCert(null);

            emailConfig.getInboundAuthGraph().setClientSecret(inboundClientSecret.trim());
        }

        return emailConfig;
    }

    /**
     * Fills the given GraphAuth and the PFX bytes on the given config, but does not attach the
     * GraphAuth to the config, set the protocol or save. Exactly one mode must be valid:
     * certificate needs pfxAuthenticate true, a non-empty password and a file; secret needs
     * pfxAuthenticate false and a non-empty secret. Example: pfxAuthenticate true with an empty
     * password fails both tests and throws GraphInputException. A null pfxAuthenticate throws
     * NullPointerException on unboxing.
     */
    public void createEmailConfig(EmailConfig emailConfig, GraphAuth graphAuth, String username, String tenantId, String clientId, Boolean pfxAuthenticate, String clientSecret, String pfxPassword, MultipartFile pfxFile) throws PasswordEncryptionException, IOException, PfxCertException, GraphInputException {
                graphAuth.setUser(username.trim());
                graphAuth.setTenant(tenantId.trim());
                graphAuth.setClientId(clientId.trim());

                if (pfxAuthenticate && !pfxPassword.equals("") && pfxFile != null) {
                    //Check for pfx file type
                    if (!Objects.equals(pfxFile.getContentType(), "application/x-pkcs12")) {throw new PfxCertException();}

                    graphAuth.setCertificateAuth(true);
                    graphAuth.setPfxPassword(pfxPassword.trim());
                    emailConfig.setPfxCert(pfxFile.getBytes());
                    // we're not using the client secret, so need to wipe out any values from previous email config
                    graphAuth.setClientSecret("");
                } else if (!pfxAuthenticate && !clientSecret.equals("")) {
                    graphAuth.setCertificateAuth(false);
                    graphAuth.setClientSecret(clientSecret.trim());
                    // we're not using the password or cert, so need to wipe out any values from previous email config
                    graphAuth.setPfxPassword("");
                    emailConfig.setPfxCert(null);
                } else {
                    throw new GraphInputException();
                }
    }

    public void saveEmailConfig(String inboundUsername, boolean acceptUnregisteredSenders, String inboundTenant, String inboundClientId, Boolean pfxAuthenticate, String inboundClientSecret, String pfxPassword, MultipartFile pfxFile) throws PasswordEncryptionException, IOException, PfxCertException, GraphInputException {
                // Gets the stored row, or a new unsaved config if none exists, which save below
                // then persists.
                EmailConfig emailConfig = findFirstEmailConfig(); //assume there is only 1 and is first

                // Same acceptance rules as createEmailConfig. Every failure throws before the
                // config is changed or saved.
                if (pfxAuthenticate && !pfxPassword.equals("") && pfxFile != null) {
                    //Check for pfx file type
                    if (!Objects.equals(pfxFile.getContentType(), "application/x-pkcs12")) {throw new PfxCertException();}

                    // Passing "" as the client secret wipes any secret left from an earlier
                    // secret-mode setup.
                    emailConfig = updateInboundInformationGraph(emailConfig,
                            acceptUnregisteredSenders,
                            inboundUsername,
                            inboundTenant,
                            inboundClientId,
                            true,
                            "",
                            pfxPassword,
                            pfxFile);
                    save(emailConfig);
                } else if (!pfxAuthenticate && !inboundClientSecret.equals("")) {
                    // An empty PFX password and a null file are passed; the secret branch of
                    // updateInboundInformationGraph never reads the file, so null is accepted
                    // there.
                    emailConfig = updateInboundInformationGraph(emailConfig,
                            acceptUnregisteredSenders,
                            inboundUsername,
                            inboundTenant,
                            inboundClientId,
                            false,
                            inboundClientSecret,
                            "",
                            null);
                    save(emailConfig);
                } else {
                    throw new GraphInputException();
                }
    }

}
