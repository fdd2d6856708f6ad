/*
 * Serves the on-premise setup screens and the JSON endpoints behind them: saving SMTP settings,
 * saving inbound mail settings (IMAP/POP or Graph), registering the first administrator, testing
 * connections without saving, and reporting the last mailbox poll. Every save path loads the
 * single account through accountDao.findFirstByOrderByIdAsc() and the single EmailConfig through
 * emailConfigService.findFirstEmailConfig(), changes them and writes them back, so those two
 * records are the state all handlers share. Submitted passwords and secrets pass through an
 * emailConfigService resolve* call before they are stored or tested. Outcomes are reported as a
 * Message with a SUCCESS or WARNING type, not as an HTTP error status.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.Message;
import com.calvitra.domain.User;
import com.calvitra.domain.onprem.email.GraphAuth;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.exceptions.UserAlreadyExistsException;
import com.calvitra.exceptions.graph.GraphInputException;
import com.calvitra.exceptions.graph.PfxCertException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.EmailService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.ScanByEmailService;
import com.calvitra.service.onprem.EmailConfigService;
import com.calvitra.service.onprem.OnPremiseEmailReceiverGraph;
import com.calvitra.service.onprem.OnPremiseEmailReceiverImapPop;
import com.calvitra.utils.UrlUtils;

import jakarta.mail.AuthenticationFailedException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;

import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The bean exists only while the on-premise Spring profile is active, so none of the /setup routes
 * are mapped otherwise.
 */
@Profile("on-premise")
@Controller
@RequestMapping("/setup")
public class SetupController extends AbstractDefaultUserSessionLayout {

    public static final Logger LOGGER = LoggerFactory.getLogger(SetupController.class);

    /**
     * User-facing texts placed in Message bodies; testSmtp also uses GATEWAY_TIMEOUT and
     * TEST_SMPT_CONNECTION_FAIL as log messages.
     */
    public static final String SAVE_SUCCESS = "We have updated your settings.";
    public static final String TEST_INBOUND_CONNECTION_FAILED = "Failed - We were unable to connect using these settings.";
    public static final String GATEWAY_TIMEOUT = "The server took too long to respond to your request. This could be because the SMTP server took too long to respond. Please check the SMTP details and try again.";
    public static final String TEST_SMPT_CONNECTION_FAIL = "Could not authenticate with SMTP settings";
    public static final String SAVE_UNSUCCESFULL = "Failed - Check input fields";
    public static final String ADMIN_ALREADY_REGISTERED = "Failed - An administrator has already been set up.";

    @Autowired
    private RegistrationService registrationService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private EmailConfigService emailConfigService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private AccountStore accountDao;

    @Autowired
    private ScanByEmailService scanByEmailService;

    @Autowired
    private OnPremiseEmailReceiverImapPop onPremiseEmailReceiver;

    @Autowired
    private OnPremiseEmailReceiverGraph onPremiseEmailReceiverGraph;

    /**
     * Renders the setup landing page from the first account by id. The result is dereferenced
     * without a null check, so the account record must already exist.
     */
    @GetMapping
    public String get(Model model) {

        // Get expiry date for account
        Account account = accountDao.findFirstByOrderByIdAsc();

        model.addAttribute("expiryDate", account.getExpiresOn());

        // Get the max users allowed
        model.addAttribute("users", account.getMaxUsers());

        return "setup/index";
    }

    /**
     * Serves the same view as GET /configureInbound.
     */
    @GetMapping("/configureSmtp")
    public String getSmtpSetupPage(HttpServletRequest request, HttpServletResponse response) {
        return "setup/emailSetup";
    }

    /**
     * Reads the flag that postSmtp always sets to true and that registerAdmin sets only when a
     * server name was given.
     */
    @GetMapping("/checkSmtp")
    public @ResponseBody boolean checkSmtp() {

        return accountDao.findFirstByOrderByIdAsc().isSmtpConfigured();
    }

    /**
     * Saves SMTP settings in this order: base URL from the current request, resolved password,
     * updated config, then the account's smtpConfigured flag.
     */
    @PostMapping("/configureSmtp")
    public @ResponseBody Message postSmtp(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("smtp_server") String server, @RequestParam("smtp_username") String username,
            @RequestParam("smtp_port") String port,
            @RequestParam("smtp_password") String password,
            @RequestParam("mail_from") String mailFrom, @RequestParam("authenticated") boolean authenticated)
            throws PasswordEncryptionException {
        Message message;

        // Save the server base url
        EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
        // A malformed request URI is only logged, and the remaining settings are still saved with
        // whatever base URL the config already held.
        try {
            emailConfig.setBaseUrl(UrlUtils.extractBaseUrl(request));
        } catch (URISyntaxException e) {
            LOGGER.error("Problem configuring server base url", e);
        }

        // The submitted password is passed to resolveSmtpPassword together with server and
        // username, and only the returned value reaches updateSmtpInformation.
        String resolvedPassword = emailConfigService.resolveSmtpPassword(password, server, username);
        emailConfig = emailConfigService.updateSmtpInformation(emailConfig, server, port, username, resolvedPassword,
                mailFrom, authenticated);
        // The config is written before the account flag, so if this save throws, the account is
        // left unchanged and checkSmtp keeps its previous answer.
        emailConfigService.save(emailConfig);

        Account account = accountDao.findFirstByOrderByIdAsc();
        // Always true here, even for an empty server name, unlike registerAdmin.
        account.setSmtpConfigured(true);
        accountDao.save(account);

        message = Message.builder().normal(SAVE_SUCCESS).type(Message.Type.SUCCESS).build();

        return message;
    }

    @GetMapping("/configureInbound")
    public String getInboundSetupPage(HttpServletRequest request, HttpServletResponse response) {
        return "setup/emailSetup";
    }

    /**
     * Stores the IMAP/POP inbound settings. The account flags are saved before the password is
     * resolved, so a PasswordEncryptionException from the resolver leaves inboundConfigured
     * already true.
     */
    @PostMapping("/configureInbound")
    public @ResponseBody Message postInbound(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("server_name") String server, @RequestParam("username") String username,
            @RequestParam("port") String port, @RequestParam("password") String password,
            @RequestParam("server_type") String type, @RequestParam("accept_unregistered") boolean acceptUnregistered,
            @RequestParam("inbound_overrides") String inboundOverrides) throws PasswordEncryptionException {
        Message message;

        Account account = accountDao.findFirstByOrderByIdAsc();
        account.setAllowUnregisteredEmail(acceptUnregistered);
        account.setInboundConfigured(true);
        accountDao.save(account);

        EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();

        // The resolver receives the submitted password with server and username, and its result is
        // what gets stored.
        String resolvedPassword = emailConfigService.resolveInboundPassword(password, server, username);
        emailConfig = emailConfigService.updateInboundInformationImapPop(emailConfig, server, port, username,
                resolvedPassword, type, acceptUnregistered, inboundOverrides);

        emailConfigService.save(emailConfig);

        message = Message.builder().normal(SAVE_SUCCESS).type(Message.Type.SUCCESS).build();

        return message;
    }

    /**
     * Stores Graph inbound settings. A missing enablePfx binds to false because the parameter is a
     * primitive boolean, and the client secret, PFX password and PFX file may each be absent.
     */
    @PostMapping("/configureInboundGraph")
    public @ResponseBody Message postInboundGraph(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("username_graph") String username,
            @RequestParam("accept_unregistered") boolean acceptUnregistered, @RequestParam("tenantId") String tenantId,
            @RequestParam("clientId") String clientId, @RequestParam(value = "enablePfx", required = false) boolean pfxAuthenticated,
            @RequestParam(value = "clientSecret", required = false) String clientSecret, @RequestParam(value = "pfxPassword", required = false) String pfxPassword,
            @RequestParam(value = "pfxFile", required = false) MultipartFile pfxFile) throws PasswordEncryptionException, IOException {

        // at least one of the inputs isn't filled out
        if (username.equals("") || tenantId.equals("") || clientId.equals("")) {
            // Returns before anything is saved. Only these three fields are checked; Spring
            // rejects the request earlier if any of them is missing altogether.
            return Message.builder().normal(SAVE_UNSUCCESFULL).type(Message.Type.WARNING).build();
        }

        // Set account values
        Account account = accountDao.findFirstByOrderByIdAsc();
        // The account flags are saved before the Graph inputs are validated, so a later
        // PfxCertException or GraphInputException still leaves inboundConfigured true.
        account.setAllowUnregisteredEmail(acceptUnregistered);
        account.setInboundConfigured(true);
        accountDao.save(account);

        Message message;
        try {

            // Both secrets are resolved with the tenant and client ids as context; either
            // submitted value may be null when its parameter was omitted.
            String resolvedClientSecret = emailConfigService.resolveGraphClientSecret(clientSecret, tenantId, clientId);
            String resolvedPfxPassword = emailConfigService.resolveGraphPfxPassword(pfxPassword, tenantId, clientId);
            // Unlike the IMAP/POP path, saveEmailConfig receives raw values and the file, and the
            // config is not loaded or saved here.
            emailConfigService.saveEmailConfig(username, acceptUnregistered, tenantId, clientId, pfxAuthenticated,
                    resolvedClientSecret, resolvedPfxPassword, pfxFile);
            message = Message.builder().normal(SAVE_SUCCESS).type(Message.Type.SUCCESS).build();

        } catch (PfxCertException pfxCertException) {
            // A rejected certificate gets its own text, while GraphInputException falls back to
            // the generic input warning.
            message = Message.builder().normal("Failed - Uploaded file was not a .pfx cert")
                    .type(Message.Type.WARNING).build();
        } catch (GraphInputException graphInputException) {
            message = Message.builder().normal(SAVE_UNSUCCESFULL).type(Message.Type.WARNING).build();
        }

        return message;
    }

    /**
     * Completes first-time setup: stores SMTP settings, creates the first admin, sets their
     * password and opens a session for them. Once isFirstAdminRegistered() is true, the method
     * returns before changing anything.
     */
    @PostMapping("/registerAdmin")
    public @ResponseBody Message post(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("email") String email, @RequestParam("password") String password,
            @RequestParam("smtp_server") String server, @RequestParam("smtp_username") String username,
            @RequestParam("smtp_port") String port,
            @RequestParam("smtp_password") String smtpPassword, @RequestParam("mail_from") String mailFrom,
            @RequestParam("authenticated") boolean authenticated, Model model,
            Message message, RedirectAttributes ra) {

        // Check that setup is not already completed
        if (registrationService.isFirstAdminRegistered()) {
            return  Message.builder().normal(ADMIN_ALREADY_REGISTERED).type(Message.Type.WARNING).build();
        }

        User newUser = null;
        Message messageOut;
        try {
            // Save the SMTP information
            EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
            // Unlike postSmtp, a URISyntaxException here skips the rest of the try block, so no
            // SMTP settings are saved and no admin is registered.
            emailConfig.setBaseUrl(UrlUtils.extractBaseUrl(request));
            String resolvedPassword = emailConfigService.resolveSmtpPassword(smtpPassword, server, username);
            emailConfig = emailConfigService.updateSmtpInformation(emailConfig, server, port, username, resolvedPassword,
                    mailFrom, authenticated);

            // The SMTP settings are saved before registration, so a UserAlreadyExistsException
            // still leaves them stored.
            emailConfigService.save(emailConfig);

            Account account = accountDao.findFirstByOrderByIdAsc();
            // Set from whether a server was given: an empty smtp_server stores false, while
            // "mail.example" stores true.
            account.setSmtpConfigured(StringUtils.isNotEmpty(server));
            accountDao.save(account);

            // Register the administrator
            newUser = registrationService.registerFirstAdminUser(email);
            // Runs after registration. If it throws, newUser is already set, so the reply is the
            // generic failure but a session is still created below.
            authService.changeUserPassword(email, password);

            messageOut = Message.builder()
                    .normal("We have created the admin account and updated your SMTP settings.<br/>")
                    .type(Message.Type.SUCCESS).build();
        } catch (UserAlreadyExistsException e1) {
            messageOut = Message.builder().normal("Failed - User email already registered!")
                    .type(Message.Type.WARNING).build();
        } catch (URISyntaxException e) {
            messageOut = Message.builder().normal(
                            "Failed - There was a problem setting up your account. Please make sure all the fields are filled out correctly and try again.")
                    .type(Message.Type.WARNING).build();

            LOGGER.error("Problem configuring server base url", e);
        } catch (Exception e) {
            // Catches every other failure, including exceptions from the services above, and
            // returns the same generic text as the URI case.
            messageOut = Message.builder().normal(
                    "Failed - There was a problem setting up your account. Please make sure all the fields are filled out correctly and try again.").type(
                    Message.Type.WARNING).build();

            LOGGER.error("Problem adding admin user", e);
        }

        if (newUser != null) {
            // Session creation sits outside the main try, so it cannot change messageOut, and a
            // NotFoundException is swallowed.
            try {
                authService.createSession(email, request);
            } catch (NotFoundException e) {
                // No session is created if the user cannot be found
            }
        }

        return messageOut;
    }

    // test SMTP server connection
    @PostMapping("/testSmtp")
    public @ResponseBody Message testSmtp(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("smtp_server") String server, @RequestParam("smtp_username") String username,
            @RequestParam("smtp_port") String port, @RequestParam("smtp_password") String password,
            @RequestParam("authenticated") boolean authenticated) {
        // Only tests the connection; nothing is saved and no account flag changes.
        Message msg;

        try {
            // Use anonymous SMTP when not authenticated so credentials are ignored
            String resolvedPassword = authenticated
                    ? emailConfigService.resolveSmtpPassword(password, server, username)
                    : null;
            // Without authentication the username is also dropped, so authenticated=false calls
            // testSmtpConnection(server, null, port, null).
            emailService.testSmtpConnection(server, authenticated ? username : null, port, resolvedPassword);

            msg = Message.builder().normal("Success -The connection was successful.").type(Message.Type.SUCCESS)
                    .build();
        } catch (AuthenticationFailedException e) {
            // Rejected credentials get a specific text; an HttpServerErrorException is reported as
            // the timeout text.
            LOGGER.warn(TEST_SMPT_CONNECTION_FAIL, e);

            msg = Message.builder()
                    .normal("Failed - We were not able to authenticate using the username or password you supplied.")
                    .type(Message.Type.WARNING).build();
        } catch (HttpServerErrorException e) {
            LOGGER.warn(GATEWAY_TIMEOUT, e);

            msg = Message.builder().normal(GATEWAY_TIMEOUT).type(Message.Type.WARNING).build();
        } catch (Exception e) {
            LOGGER.warn(TEST_SMPT_CONNECTION_FAIL, e);

            // Any other failure returns the generic connection-failed text.
            msg = Message.builder().normal(TEST_INBOUND_CONNECTION_FAILED).type(Message.Type.WARNING).build();
        }

        return msg;
    }

    /**
     * Tests IMAP/POP settings from the form without storing them.
     */
    @PostMapping("/testInboundNonGraph")
    public @ResponseBody Message testInbound(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("server_name") String server, @RequestParam("server_username") String username,
            @RequestParam("server_port") String port,
            @RequestParam("server_password") String password, @RequestParam("server_type") String type,
            @RequestParam("server_overrides") String serverOverrides) throws PasswordEncryptionException {
        Message message;

        // Resolve the inbound password
        password = emailConfigService.resolveInboundPassword(password, server, username);

        if (server.equals("") || username.equals("") || password.equals("") || port.equals("")) {
            message = Message.builder().normal(
                    "Failed - Check input fields").type(Message.Type.WARNING).build();
            return message;
        }

        ImapPopAuth auth = ImapPopAuth.builder()
                .server(server)
                .username(username)
                .port(Integer.parseInt(port)).build();

        // The password is set after build rather than through the builder.
        auth.setPassword(password);

        // A throwaway config holding only the inbound fields under test; it is never saved.
        EmailConfig emailConfig = EmailConfig.builder().inboundAuthNonGraph(auth).inboundEmailProtocol(type).inboundOverrides(serverOverrides).build();

        // The receiver builds the result Message itself.
        message = onPremiseEmailReceiver.testConnection(emailConfig);

        return message;
    }

    /**
     * Tests Graph settings without storing them. Here pfx_authenticated is a required parameter,
     * unlike enablePfx in postInboundGraph.
     */
    @PostMapping("/testInboundGraph")
    public @ResponseBody Message testInboundGraph(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("mailbox_username") String username, @RequestParam("tenant_id") String tenantId,
            @RequestParam("client_id") String clientId, @RequestParam("pfx_authenticated") boolean pfxAuthenticated,
            @RequestParam(value = "client_secret", required = false) String clientSecret, @RequestParam(value = "pfx_password", required = false) String pfxPassword,
            @RequestParam(value = "pfx_file", required = false) MultipartFile pfxFile) throws PasswordEncryptionException, IOException {
        Message message;

        // at least one of the inputs isn't filled out
        if (username.equals("") || tenantId.equals("") || clientId.equals("")) {
            message = Message.builder().normal(SAVE_UNSUCCESFULL).type(Message.Type.WARNING).build();
            return message;
        }

        // Empty objects handed to createEmailConfig with the inputs; nothing in this method saves
        // them.
        EmailConfig emailConfig = EmailConfig.builder().build();
        GraphAuth gAuth = GraphAuth.builder().build();

        try {
            String resolvedClientSecret = emailConfigService.resolveGraphClientSecret(clientSecret, tenantId, clientId);
            String resolvedPfxPassword = emailConfigService.resolveGraphPfxPassword(pfxPassword, tenantId, clientId);
            emailConfigService.createEmailConfig(emailConfig, gAuth, username, tenantId, clientId, pfxAuthenticated,
                    resolvedClientSecret, resolvedPfxPassword, pfxFile);
        } catch (PfxCertException pfxCertException) {
            message = Message.builder().normal("Failed - Uploaded file was not a .pfx cert")
                    .type(Message.Type.WARNING).build();
            // Each failure returns at once, so a failed PFX check never reaches testConnection.
            return message;
        } catch (GraphInputException graphInputException) {
            message = Message.builder().normal(SAVE_UNSUCCESFULL).type(Message.Type.WARNING).build();
            return message;
        }

        // gAuth is attached only after createEmailConfig returned without an exception.
        emailConfig.setInboundAuthGraph(gAuth);

        message = onPremiseEmailReceiverGraph.testConnection(emailConfig);

        return message;
    }

    /**
     * Returns the last poll state from scanByEmailService as a JSON string. org.json drops a key
     * whose value is null, so missing poll values are omitted rather than sent as null.
     */
    @PostMapping("/lastPollInfo")
    public @ResponseBody String lastPoll(HttpServletRequest request, HttpServletResponse response, Model model,
            Message message, RedirectAttributes ra) {

        JSONObject rsp = new JSONObject();
        rsp.put("lastPollTime", scanByEmailService.getLastPollTime());
        rsp.put("lastPollScanId", scanByEmailService.getLastPollScanId());
        rsp.put("lastPollMessageId", scanByEmailService.getLastPollMessageId());
        rsp.put("lastPollScanStatus", scanByEmailService.getLastPollScanStatus());

        return rsp.toString();
    }
}
