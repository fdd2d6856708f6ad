/*
 * Polls a mailbox through the Microsoft Graph REST API, hands each downloaded email to the scan
 * service, and deletes it from the mailbox afterwards. Every run first gets an access token, using
 * either a client secret or a PFX certificate. The token is stored on the config's GraphAuth
 * object, and the list, download and delete requests all read it from there, so it must be fetched
 * before any of them. Each Graph message id travels from listing to deletion in a custom header on
 * the parsed MimeMessage. testConnection uses the same token, list and delete steps, and turns
 * their exceptions into user-facing messages.
 */
package com.calvitra.service.onprem;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCertificate;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.Message;
import com.calvitra.domain.onprem.email.GraphAccessToken;
import com.calvitra.domain.onprem.email.GraphAuth;
import com.calvitra.domain.onprem.email.GraphEmail;
import com.calvitra.domain.onprem.email.GraphMailboxResponse;
import com.calvitra.exceptions.OnPremiseEmailReceiverGraphException;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.exceptions.graph.ClientCredentialException;
import com.calvitra.exceptions.graph.GraphAPISerialisationException;
import com.calvitra.exceptions.graph.GraphMailboxException;
import com.calvitra.exceptions.graph.PfxCertException;
import com.calvitra.service.ScanByEmailService;
import com.calvitra.utils.onprem.GraphAPIHelper;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OnPremiseEmailReceiverGraph implements OnPremiseEmailReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremiseEmailReceiverGraph.class);
    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Scope suffixes that the certificate path prefixes with customGraphEndpoint before passing
     * them to MSAL; the secret path builds its own scope string from customGraphEndpoint.
     */
    private static final List<String> GRAPH_DEFAULT_SCOPES =
            Collections.singletonList(".default");
    public static final String V_1_0_USERS = "/v1.0/users/";
    /**
     * Header name stamped onto each downloaded MimeMessage so that sendDeleteEmailRequest can
     * recover the Graph message id, which differs from the MIME Message-ID.
     */
    public static final String GRAPH_EMAIL_ID = "graphEmailId";
    /**
     * Prefix for every failure text that testConnection returns, so each one reads as "Failed -
     * <reason>".
     */
    public static final String FAILED_DASH = "Failed - ";
    public static final String ERROR_GRAPH_INBOUND_CONNECTION_DETAILS = "There was an error testing Graph inbound connection details";
    public static final String JSON_RESPONSE_WAS = "JSON response was {}";
    public static final String ERROR_TOKEN_WRITER_SERVER_LOGS = "Error returned trying to get access token. \nAsk your IT System Admin to check Writer server logs";

    /**
     * Base URL for the user, mailbox and message requests, and the prefix of the scope in the
     * client-secret token request.
     */
    @Value("${spring.configuration.custom-graph-endpoint}")
    private String customGraphEndpoint;

    /**
     * Used here only in log lines and error texts, to show which security endpoint was configured.
     */
    @Value("${spring.configuration.custom-graph-security-endpoint}")
    private String customGraphSecurityEndpoint;

    @Autowired
    private ScanByEmailService scanByEmailService;

    /**
     * Supplies the on-prem account; receive processes mail only when that account exists and is
     * named "default".
     */
    @Autowired
    private AccountInfo accountStore;

    /**
     * Builds HTTP clients and URLs, reads status codes and bodies, and parses token JSON for every
     * Graph call in this class.
     */
    @Autowired
    GraphAPIHelper graphHelper;

    /**
     * Runs one polling pass: token, then the message id list, then a download and receive for each
     * id. A failure to get the token or the list ends the pass quietly after logging. A failure on
     * one message is logged and the loop moves on to the next id.
     */
    @Override
    public void downloadAndProcessEmails(EmailConfig emailConfig) throws PasswordEncryptionException {
        try {
            // Sets the token on emailConfig's GraphAuth as a side effect; the list, download and
            // delete calls below read it back from there.
            getClientCredentialAccessToken(emailConfig);
        } catch (Exception e) {
            LOGGER.error("Error retrieving access token",e);
            return;
        }

        List<String> emailIds;
        try {
            // An empty mailbox gives an empty list, so the loop below runs zero times and no
            // client is created.
            emailIds = getEmailIds(emailConfig);
        } catch (GraphAPISerialisationException | GraphMailboxException e) {
            LOGGER.error("Problem getting email ids",e);
            return;
        }

        // Declared outside the loop so the finally block can close it; each pass reassigns it.
        CloseableHttpClient client = null;
        for (String emailId : emailIds) {
            try {
                // The id is URL-encoded because Graph ids can contain characters that are not
                // path-safe, and the /$value suffix asks Graph for the raw MIME content instead of
                // JSON.
                String url = customGraphEndpoint+ V_1_0_USERS + emailConfig.getInboundAuthGraph().getUser() + "/messages/" + URLEncoder.encode(emailId, StandardCharsets.UTF_8) + "/$value";
                HttpGet get = new HttpGet(url);
                // A fresh client is made for each message and closed in the finally block below.
                client = graphHelper.getHttpClient();

                get.addHeader(AUTHORIZATION_HEADER, emailConfig.getInboundAuthGraph().getGraphAccessToken());
                CloseableHttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                int status = graphHelper.getStatusCode(response);
                // With no body or a status other than 200 there is nothing to parse, so receive is
                // never called and that message is not deleted in this pass.
                if (entity != null && status == 200) {
                    InputStream content = entity.getContent();
                    Properties props = new Properties();
                    // An empty Properties is enough because the Session is only used to parse the
                    // stream, not to send or fetch mail.
                    Session session = Session.getDefaultInstance(props, null);
                    MimeMessage message = new MimeMessage(session, content);
                    // Without this header the later delete would build its URL from an empty id.
                    message.setHeader(GRAPH_EMAIL_ID, emailId);
                    receive(message, emailConfig);
                }
            } catch (IOException | MessagingException e) {
                LOGGER.error("Problem trying to fetch MIME message from Graph",e);
            } finally {
                try {
                    // If the request building throws before getHttpClient returns, client may
                    // still be null or hold the previous iteration's already-closed client.
                    assert client != null;
                    client.close();
                } catch (IOException e) {
                    LOGGER.error("Problem closing HTTP client",e);
                }
            }
        }
    }

    /**
     * Process a single message
     * @param message - Object containing  message
     */
    @Override
    public void receive(MimeMessage message, EmailConfig emailConfig) throws MessagingException {
        // Processing and deletion are split by try/finally: the message is deleted whether
        // scanning succeeds, fails, or is skipped because no "default" account exists. A delete
        // failure is logged, not thrown, so one bad delete does not stop the polling loop.
        if(message != null) {
            LOGGER.info("Processing message ");
            // An empty Optional becomes null, which takes the error branch below.
            Account acct = accountStore.getOnPremAccount().orElse(null);

            try {
                if(acct != null && acct.getAccountName().equals("default")) {
                    String messageId = message.getMessageID();
                    // The last poll time and message id are recorded before processing, so they
                    // update even if processInboundEmail then throws.
                    scanByEmailService.setLastPollTime(new java.util.Date().getTime());
                    scanByEmailService.setLastPollMessageId(messageId);
                    scanByEmailService.processInboundEmail(message, messageId, true);
                }else{
                    LOGGER.error("Cannot process inbound email as no account defined in database");
                }
            } catch (Exception ex) {
                LOGGER.error("Error processing inbound email ",ex);
            } finally {
                LOGGER.debug("About to delete message : {}", message.getMessageID());
                try {
                    sendDeleteEmailRequest(message, emailConfig);
                } catch (Exception e) {
                    LOGGER.error("Problem deleting email {}",message.getMessageID(),e);
                }
            }
        } else {
            LOGGER.info("Message to process is null. So no message processed");
        }
    }

    /**
     * Never throws; every outcome becomes a SUCCESS or WARNING Message. Specific exception types
     * are caught before the general Exception so each gets its own wording.
     */
    @Override
    public Message testConnection(EmailConfig config) {
        LOGGER.info("Kicking off Inbound Email Settings testing using graph endpoint: {}, and graph security endpoint: {}", customGraphEndpoint
                                                                                                                , customGraphSecurityEndpoint);
        Message msg;
        try {
            testConnectionImpl(config);
            msg = Message.builder().normal("Success -The connection was successful.").type(Message.Type.SUCCESS).build();
        }  catch (GraphMailboxException e) {
            // The test deletes a made-up id, so Graph answering 400 with ErrorInvalidIdMalformed
            // means the token, mailbox and delete permission all worked, and only the id was
            // rejected. For example, "WriterTest123" produces that code, and the test reports
            // success.
            if(e.getCode().equals("ErrorInvalidIdMalformed")) {
                msg = Message.builder().normal("Success -The connection was successful.").type(Message.Type.SUCCESS).build();
            } else {
                msg = Message.builder().normal(FAILED_DASH + e.getMessage()).type(Message.Type.WARNING).supportLink(e.getSupportLink()).build();
                LOGGER.error(ERROR_GRAPH_INBOUND_CONNECTION_DETAILS, e);
            }
        } catch (ClientCredentialException e) {
            // When the exception carries the OAuth response, that text is shown in place of the
            // exception's own message.
            if(e.getOAuthResponse() != null) {
                msg = Message.builder().normal(FAILED_DASH + e.getOAuthResponse()).type(Message.Type.WARNING).build();
            } else {
                msg = Message.builder().normal(FAILED_DASH + e.getMessage()).type(Message.Type.WARNING).build();
            }
            LOGGER.error(ERROR_GRAPH_INBOUND_CONNECTION_DETAILS, e);
        } catch (PfxCertException e) {
            msg = Message.builder().normal(FAILED_DASH + e.getMessage()).type(Message.Type.WARNING).build();
            LOGGER.error(ERROR_GRAPH_INBOUND_CONNECTION_DETAILS, e);
        }
        catch (Exception e) {
            LOGGER.error("Exception testing connection", e);
            msg = Message.builder().normal(FAILED_DASH+ e.getMessage()).type(Message.Type.WARNING).build();
        }
        return msg;
    }

    /**
     * Runs the same steps as a polling pass: token, mailbox listing, then a delete. No mail is
     * downloaded. Any failure propagates so testConnection can classify it.
     */
    protected void testConnectionImpl(EmailConfig config) throws Exception {
        GraphAuth gAuth = config.getInboundAuthGraph();
        try {
            getClientCredentialAccessToken(config);
        } catch (OnPremiseEmailReceiverGraphException e) {
            // The wrapped cause is rethrown so testConnection can match its specific type.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
        gAuth.setGraphAccessToken(config.getInboundAuthGraph().getGraphAccessToken());
        getEmailIds(config);

        // An empty message exists only to carry the GRAPH_EMAIL_ID header that
        // sendDeleteEmailRequest reads.
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);

        //"WriterTest123" might be a valid email for someone, but in the edge case it is we're ok to attempt to also delete it.
        //The ID doesn't have to be valid, it won't impact how useful this test is.
        message.setHeader(GRAPH_EMAIL_ID,"WriterTest123");
        // Checks the delete permission; the outcomes testConnection expects are a 204 or a 400
        // that carries ErrorInvalidIdMalformed.
        sendDeleteEmailRequest(message,config);
    }

    /**
     * Sends an HTTP DELETE for the message whose Graph id is in the GRAPH_EMAIL_ID header and maps
     * the status code. 204 is logged as success. 403 and 400 throw GraphMailboxException; the 400
     * case carries Graph's error code for testConnection to inspect. -1 (no response) throws a
     * plain Exception. Any other status is only logged.
     */
    protected void sendDeleteEmailRequest(MimeMessage message, EmailConfig emailConfig) throws Exception {
        try {
            // If the header is missing, the second argument makes the id an empty string.
            String graphEmailId = message.getHeader(GRAPH_EMAIL_ID, "");
            String url = graphHelper.getGraphMessageDeleteEndpointUrl(emailConfig, graphEmailId, customGraphEndpoint + V_1_0_USERS);
            HttpDelete delete = new HttpDelete(url);
            delete.addHeader(AUTHORIZATION_HEADER, emailConfig.getInboundAuthGraph().getGraphAccessToken());
            try (CloseableHttpClient client = graphHelper.getHttpClient();
                 CloseableHttpResponse response = client.execute(delete)) {
            HttpEntity entity = response.getEntity();
            int status = graphHelper.getStatusCode(response);
            if (status == 204)
                LOGGER.info("Successfully deleted email {} from Graph Inbox", graphEmailId);
            else if (status == 403) {
                throw new GraphMailboxException(
                        "Could not access mailbox for Email deletion. Please ensure the Mail.ReadWrite authorization is permitted for the Registered app. ",
                        "https://docs.microsoft.com/en-us/graph/permissions-reference#mail-permissions");
            }
            else if (status == 400) {
                // The 400 body is parsed so its Graph error code can be attached to the thrown
                // exception; if parsing fails, a serialisation exception is thrown instead.
                GraphMailboxResponse emailIdResponse;
                try {
                    String retSrc = graphHelper.getResponseString(entity);
                    ObjectMapper objectMapper = new ObjectMapper();
                    emailIdResponse = objectMapper.readValue(retSrc, GraphMailboxResponse.class);
                } catch (Exception e) {
                    LOGGER.error("Problem parsing response from {}",
                            graphHelper.getMailboxUrl(emailConfig, customGraphEndpoint + V_1_0_USERS), e);
                    throw new GraphAPISerialisationException();
                }
                throw new GraphMailboxException(
                        "Request was malformed. Email with graph_email_id " + graphEmailId + " may not be valid",null, emailIdResponse.getError().getCode());
            }else if(status == -1){
                // getStatusCode is treated as returning -1 when no status was received.
                throw new Exception("No response received from Graph delete email request");
            }
            else
                LOGGER.info("There was an issue deleting email {} from Graph Inbox", graphEmailId);
            }
        } catch (IOException e) {
            LOGGER.error("Problem executing Delete request",e);
            throw new IOException();
        } catch (MessagingException e) {
            LOGGER.error("Problem getting graphEmailId header from Mime message",e);
            throw new MessagingException();
        }
    }


    /**
     * Lists the mailbox and returns the Graph ids of its messages in response order. The body is
     * parsed before the status is checked, so error responses can be classified by their Graph
     * error code. A body that cannot be parsed throws GraphAPISerialisationException, even when
     * the status is 200.
     */
    protected List<String> getEmailIds(EmailConfig emailConfig) throws GraphAPISerialisationException, GraphMailboxException {
            List<String> emailIds = new ArrayList<>();
            String url = graphHelper.getMailboxUrl(emailConfig, customGraphEndpoint+ V_1_0_USERS);
            HttpGet get = new HttpGet(url);
            CloseableHttpClient client = graphHelper.getHttpClient();
            get.addHeader(AUTHORIZATION_HEADER, emailConfig.getInboundAuthGraph().getGraphAccessToken());
            CloseableHttpResponse response;
            try {
                response = client.execute(get);
            } catch (IOException e) {
                LOGGER.error("Could not execute HTTP request",e);
                closeQuietly(client);
                throw new GraphMailboxException("Could not execute HTTP request to mailbox using graph endpoint: '"+customGraphEndpoint+"', and graph security endpoint: '"+customGraphSecurityEndpoint+"'");
            }
            // -1 stands for "no response" and falls through to the final else branch.
            int status = response != null ? graphHelper.getStatusCode(response) : -1;
            HttpEntity entity = (response != null ? response.getEntity() : null);
            GraphMailboxResponse emailIdResponse;
            try {
                String retSrc = graphHelper.getResponseString(entity);
                ObjectMapper objectMapper = new ObjectMapper();
                 emailIdResponse  = objectMapper.readValue(retSrc, GraphMailboxResponse.class);
            }catch(IOException e){
                LOGGER.error("Problem parsing response from {}",graphHelper.getMailboxUrl(emailConfig, customGraphEndpoint+ V_1_0_USERS), e);
                throw new GraphAPISerialisationException();
            } finally {
                closeQuietly(response, client);
            }

            // Only 200 returns; every other status throws GraphMailboxException with a message
            // chosen from the status and Graph's error code.
            if (status == 200) {
                List<GraphEmail> emails = emailIdResponse.getEmails();
                // An empty mailbox returns a new empty list, not the accumulator.
                if (!emails.isEmpty()) {
                    emails.forEach(email -> emailIds.add(email.getId()));
                    return emailIds;
                }else {
                    return new ArrayList<>();
                }
            } else if (status == 404) {
                // ErrorInvalidUser passes Graph's own message to the user; any other 404 code gets
                // a generic "not found" text and the details go only to the log.
                if (emailIdResponse.getError().getCode().equals("ErrorInvalidUser")) {
                    LOGGER.error(emailIdResponse.getError().getMessage());
                    throw new GraphMailboxException(emailIdResponse.getError().getMessage());
                } else {
                    LOGGER.error("Unrecognized error connecting to Graph mailbox with username {} with status {}\n Graph returned message {}", emailConfig.getInboundAuthGraph().getUser(), status, emailIdResponse.getError().getMessage());
                    throw new GraphMailboxException("Mailbox was not found. Ask IT admin to check server logs.");
            }
            } else if (status == 403) {
                // ErrorAccessDenied gets a text that names the needed permission and group
                // membership; other 403 codes get a generic forbidden message.
                if (emailIdResponse.getError().getCode().equals("ErrorAccessDenied")){
                    LOGGER.error("Access denied for this Mailbox. Registered app cannot access this mailbox. Check exchange user is member of Mail-Enabled security group or that the app has the Mail.ReadWrite permission");
                    throw new GraphMailboxException("Access denied for this mailbox. Registered app cannot access this mailbox. Check exchange user is member of Mail-Enabled security group or that the app has the Mail.ReadWrite permission");
                } else {
                    LOGGER.error("Unrecognized error connecting to Graph mailbox with username {} with status {}\n Graph returned message {}", emailConfig.getInboundAuthGraph().getUser(), status, emailIdResponse.getError().getMessage());
                    throw new GraphMailboxException("Mailbox access was forbidden. Ask IT admin to check server logs.");
                }
            } else if (status == 401) {
            // This 401 branch checks NoPermissionsInAccessToken and otherwise passes the Graph
            // error code into the exception.
            if(emailIdResponse.getError().getCode().equals("NoPermissionsInAccessToken")) {
                LOGGER.error("Graph Registered App doesnt have any permissions against it");
                throw new GraphMailboxException("Graph Registered App doesnt have any permissions against it");
            } else {
                LOGGER.error("Unknown 403 response from Graph.\nGraph Response Code : {}\nGraph Response Message: {}", emailIdResponse.getError().getCode(), emailIdResponse.getError().getMessage());
                throw new GraphMailboxException("Unknown 403 response from Graph. Graph returned code: {}",emailIdResponse.getError().getCode());
            }
            } else {
                // The response is only null when status is -1, so the status line is logged only
                // when a real response exists.
                if (response != null) {
                    LOGGER.error("Failed getting email ids with status code {} and phrase {}", graphHelper.getStatusCode(response), response.getStatusLine().getReasonPhrase());
                }
                LOGGER.error("Graph endpoint returned code of {} and message of \"{}\"", emailIdResponse.getError().getCode(), emailIdResponse.getError().getMessage());
                throw new GraphMailboxException("Unknown error accessing mailbox. Ask It Admin to check Writer server logs");
            }
    }

    /**
     * Picks the token flow from the GraphAuth certificate flag, then stores the token back on the
     * same GraphAuth for the later requests. Any failure is wrapped in
     * OnPremiseEmailReceiverGraphException, keeping the original exception as its cause. Only
     * PfxCertException gets a different message from the others.
     */
    protected void getClientCredentialAccessToken(EmailConfig emailConfig) throws OnPremiseEmailReceiverGraphException{
        String token = "";
        try {
            if (emailConfig.getInboundAuthGraph().getCertificateAuth()) {
                token = getAccessTokenCert(emailConfig);
            } else {
                token = getAccessTokenSecret(emailConfig);
            }
            // Reached only when a flow returned a token, so a failed attempt leaves the previously
            // stored token in place.
            emailConfig.getInboundAuthGraph().setGraphAccessToken(token);
        }catch (Exception e) {
            String errorMessage;
            if (e instanceof ClientCredentialException) {
                errorMessage = "Exception getting Graph Access token";
            }
            else if (e instanceof PfxCertException) {
                errorMessage = "Exception validating Pfx certificate Access token";
            } else {
                errorMessage = "Exception getting Graph Access token";
            }
            throw new OnPremiseEmailReceiverGraphException(errorMessage, e);
        }
    }

    /**
     * Posts a form-encoded client_credentials grant to the authority URL from graphHelper and
     * returns the access token on a 200. The response is parsed into a GraphAccessToken before the
     * status is checked, so error codes in the body can be turned into specific messages.
     */
    protected String getAccessTokenSecret(EmailConfig emailConfig) throws ClientCredentialException{
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", (emailConfig.getInboundAuthGraph().getClientId())));
        // The scope is the configured Graph endpoint followed by "/.default".
        params.add(new BasicNameValuePair("scope", customGraphEndpoint + "/.default"));
        params.add(new BasicNameValuePair("client_secret", (emailConfig.getInboundAuthGraph().getClientSecret())));
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        HttpPost post = new HttpPost(graphHelper.getAuthority(emailConfig));
        post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        try {
            post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
            try (CloseableHttpClient client = graphHelper.getHttpClient();
                 CloseableHttpResponse response = client.execute(post)) {
            int status = graphHelper.getStatusCode(response);
            HttpEntity entity = response.getEntity();
            String retSrc = graphHelper.getResponseString(entity);
            // Parsed for every status: on success it holds the token, on failure the error codes
            // and description checked below.
            GraphAccessToken token = graphHelper.getGraphAccessToken(retSrc);

            if (status == 200) {
                return token.getAccessToken();
            }else if (status == 400) {
                // Each error code checked here is matched to its own user-facing message; any 400
                // that matches none of them is logged with the raw JSON and gets the generic admin
                // message.
                if(token.getErrorCodes().contains(700016))
                {
                    throw new ClientCredentialException("Outlook could not find a Registered app with that Client ID");
                }else if(token.getErrorCodes().contains(900023))
                {
                    throw new ClientCredentialException("Specified tenant identifier <b>" + emailConfig.getInboundAuthGraph().getTenant() + "</b> is neither a valid DNS name, nor a valid tenant id.");
                }else{
                    LOGGER.error("OAuth endpoint returned a 400 trying to get an access token with the client secret for client ID {}\n"+ JSON_RESPONSE_WAS,emailConfig.getInboundAuthGraph().getClientId(),retSrc);
                    throw new ClientCredentialException(ERROR_TOKEN_WRITER_SERVER_LOGS, token.getErrorDescription());
                }
            }else if(status == 401) {
                // The 401 case checks a single error code tied to the client secret; any other 401
                // gets the generic admin message.
                if(token.getErrorCodes().contains(7000215))
                {
                    throw new ClientCredentialException("Invalid client secret provided. Ensure the secret being used is the client secret value, not the client secret ID");
                }
                else {
                    LOGGER.error("OAuth endpoint returned a 401 trying to get an access token with the client secret for client ID {}\n"+ JSON_RESPONSE_WAS,emailConfig.getInboundAuthGraph().getClientId(),retSrc);
                    throw new ClientCredentialException(ERROR_TOKEN_WRITER_SERVER_LOGS, token.getErrorDescription());
                }
            }
            else {
                // Any status other than 200, 400 or 401 lands here, and the log line includes the
                // status.
                LOGGER.error("OAuth endpoint returned a {} trying to get an access token with the client secret for client ID {}\n"+ JSON_RESPONSE_WAS,status,emailConfig.getInboundAuthGraph().getClientId(),retSrc);
                throw new ClientCredentialException(ERROR_TOKEN_WRITER_SERVER_LOGS, token.getErrorDescription());
            }
            }
        }catch (IOException | ClientCredentialException e) {
            LOGGER.error("Exception trying to acquire Graph Access token with a secret",e);
            if (e instanceof ClientCredentialException) {
                throw (ClientCredentialException) e;
            }
            throw new ClientCredentialException();
        }
    }

    /**
     * Works in two stages. First it opens the PFX with the configured password and rejects any
     * X.509 certificate that is outside its validity window. Then MSAL builds a certificate
     * credential and a confidential client against the same authority used by the secret flow, and
     * gets a token for the default scope. Each stage turns its failures into PfxCertException or
     * ClientCredentialException with a message for the user.
     */
    protected String getAccessTokenCert(EmailConfig emailConfig) throws ClientCredentialException, PfxCertException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            // The PFX bytes come from emailConfig itself, and the same bytes are read again below
            // to build the MSAL credential.
            InputStream pfxCert = new ByteArrayInputStream(emailConfig.getPfxCert());
            final char[] password = emailConfig.getInboundAuthGraph().getPfxPassword().toCharArray();
            // KeyStore.load throws an IOException when the password does not match, which the
            // catch below reports as an incorrect password.
            keystore.load(pfxCert, password);
            kmf.init(keystore, password);
            Enumeration<String> aliases = keystore.aliases();
            // Every alias is checked, so one expired or not-yet-valid certificate anywhere in the
            // file blocks the token request.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only X.509 certificates have the validity dates read below, so the cast is
                // guarded by this type check.
                if (keystore.getCertificate(alias).getType().equals("X.509")) {
                    Date expDate = ((X509Certificate) keystore.getCertificate(alias)).getNotAfter();
                    Date fromDate = ((X509Certificate) keystore.getCertificate(alias)).getNotBefore();
                    Date todayDate = new Date();
                    // The range is inclusive of both ends: the certificate is rejected only when
                    // now is strictly after notAfter or strictly before notBefore.
                    if (todayDate.after(expDate)) {
                        throw new PfxCertException("The pfx certificate is expired");
                    }
                    if (todayDate.before(fromDate)) {
                        throw new PfxCertException("The pfx certificate is not active yet");
                    }
                }
            }
        }catch (PfxCertException e){
            throw e;
        }
        catch (IOException e)
        {
            throw new PfxCertException("Incorrect password for PFX certificate");
        }
        catch (Exception e)
        {
            throw new PfxCertException("Problem validating pfx certificate");
        }

        IClientCertificate certificate;
        try {
            certificate = ClientCredentialFactory.createFromCertificate(new ByteArrayInputStream(emailConfig.getPfxCert()), emailConfig.getInboundAuthGraph().getPfxPassword());
        } catch (Exception e) {
            // The root cause is checked instead of the top exception because the key-password
            // error can be wrapped by the time it reaches here.
            if (findCause(e) instanceof UnrecoverableKeyException) {
                LOGGER.error("Password for PFX file is incorrect", e);
                throw new ClientCredentialException("Password for PFX file is incorrect");
            } else {
                LOGGER.error("There was an issue loading the pfx file",e);
                throw new ClientCredentialException("There was an issue loading the pfx file");
            }
        }
        ConfidentialClientApplication app;
        try {
            // The authority URL is the same one the secret flow posts to, so both flows use the
            // same tenant.
            app = ConfidentialClientApplication.builder(
                            emailConfig.getInboundAuthGraph().getClientId(), certificate)
                    .authority(graphHelper.getAuthority(emailConfig))
                    .build();
        } catch (Exception e) {
            LOGGER.error("Problem creating a ConfidentialClientApplication object",e);
            throw new ClientCredentialException();
        }

        // A mutable HashSet is built because the parameters builder takes a Set; each scope in the
        // constant is prefixed with the configured Graph endpoint.
        Set<String> scopeSet = new HashSet<>();
        GRAPH_DEFAULT_SCOPES.forEach(scope -> scopeSet.add(customGraphEndpoint + "/" + scope));
        ClientCredentialParameters silentParameters =
                ClientCredentialParameters.builder(
                                scopeSet)
                        .build();

        IAuthenticationResult result;
        try {
            // acquireToken returns a future; get() blocks until it finishes, and any failure,
            // including an interrupted wait, becomes the generic admin message.
            result = app.acquireToken(silentParameters).get();
        } catch (Exception e) {
            LOGGER.error("OAuth endpoint returned an error trying to get an access token with a PFX Cert");
            throw new ClientCredentialException(ERROR_TOKEN_WRITER_SERVER_LOGS);
        }
        return result.accessToken();
    }

    private void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c == null) continue;
            try {
                c.close();
            } catch (IOException e) {
                LOGGER.error("Problem closing HTTP resource", e);
            }
        }
    }

    /**
     * Follows getCause links to the innermost throwable. The self-reference check stops the walk
     * on an exception whose cause is itself; for A caused by B caused by C, it returns C.
     */
    private Throwable findCause(Throwable throwable) {
        Objects.requireNonNull(throwable);
        Throwable rootCause = throwable;
        while ((rootCause.getCause() != null) &&
                (rootCause.getCause() != rootCause)) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

}
