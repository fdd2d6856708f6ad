/*
 * Builds and sends the application's HTML emails: password resets, account confirmations, scan
 * results with attached files, scan failure notices and license expiry notices. Each send wraps
 * its work in a MimeMessagePreparator lambda that renders a Thymeleaf template into the message
 * and passes it to the sender from emailSenderFactory, so the template rendering runs inside the
 * send call itself. Scan result mail flows from sendSuccessEmail through sendAnnotatedDocument to
 * the six-argument sendAnnotatedDocumentEmail, which attaches generated files and deletes them
 * afterwards. Failures go from sendFailedEmail to sendAnnotatedDocFailed. A sent flag per inbound
 * message id, read or created by getEmailSentFlag, stops the same inbound message from getting
 * more than one reply.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AuthToken;
import com.calvitra.domain.CustomTemplateStore;
import com.calvitra.domain.Document;
import com.calvitra.domain.EmailScanByEmailStatus;
import com.calvitra.domain.EmailScanByEmailStatusStore;
import com.calvitra.domain.GeneratedFile;
import com.calvitra.domain.Operation;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.ApiSubmitException;
import com.calvitra.exceptions.EmailScanReturnedErrorException;
import com.calvitra.exceptions.ScanServiceException;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.utils.EmailSenderFactory;
import com.calvitra.utils.UrlUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.transaction.Transactional;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.IContext;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;

/**
 * Spring singleton service whose collaborators all arrive by field injection; it keeps no mutable
 * state of its own, and all persistent state lives in the injected stores and the token service.
 */
@Service
public class EmailService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailService.class);
    /**
     * Names of Thymeleaf context variables; a template reads a value by this exact name, so
     * renaming one means changing every template that uses it.
     */
    private static final String SUPPORT_MAIL = "supportMail";
    private static final String ERROR_MSG = "errorMsg";
    private static final String ATTACHMENT_MESSAGE = "attachmentMessage";
    private static final String ANALYSIS = "analysis";
    /**
     * Set to all on every outgoing message, asking receiving servers not to send automatic replies
     * such as out-of-office notices back to the sender address.
     */
    private static final String X_AUTO_RESPONSE_SUPPRESS = "X-Auto-Response-Suppress";
    private static final String REPLY_TO = "Reply-To";

    /**
     * Template names rendered by the injected templateEngine; each must match a template that
     * engine's resolver can find.
     */
    private static final String TEMPLATE_PATH = "layout/mail/registration";
    private static final String TEMPLATE_ANNOTATED_DOC_FAILED_PATH = "layout/mail/annotated_doc_failed";
    private static final String TEMPLATE_PATH_RESERT_PASSWORD = "layout/mail/mailResetPassword";
    private static final String TEMPLATE_PATH_EMAIL_READABILITY = "layout/mail/scanResultsEmailContent";
    private static final String TEMPLATE_LICENSE_EXPIRY = "layout/mail/license_expiry";


    /**
     * Path segments passed to tokenService.generateURL together with a token to build the link
     * placed in an email.
     */
    public static final String URL_PATH_CONFIRM_EMAIL = "register/confirmEmail";
    public static final String URL_PATH_RESET_PASSWORD = "login/resetPasswordForm";

    /**
     * Error texts for the failure email; the ones containing %s are filled by String.format in
     * sendAnnotatedDocFailed with the document name.
     */
    public static final String MSG_INTERNAL_PROBLEM = "Something went wrong while processing your request";
    public static final String MSG_NO_ATTACHMENT = "We could not find any PDF, or DOCX files attached to your request";

    /**
     * Takes two arguments in order: the document name, then a type name such as Word or PDF.
     */
    public static final String MSG_SCAN_RETURNED_ERROR = "We could not analyze %s for readability.\nPlease ensure the document is a valid %s document and is not protected.";

    private static final String MSG_NO_ADMIN_USER = "There is no admin user registered, please complete the configuration before using the email analysis feature.";
    public static final String MSG_NO_QUOTA = "We could not scan the document %s as you have reached your quota of document scans.";
    public static final String MSG_ATTACHMENT_TOO_BIG = "The document %s is too large. We only accept files up to 15Mb";
    public static final String MSG_MAX_USERS = "We could not process the document %s as there are already the maximum number of users activated on your VT Writer account.";
    public static final String MSG_ACCOUNT_EXPIRED = "We could not process the document %s as your VT Writer account has expired.";
    public static final String MSG_MAX_USERS_NO_CONTENT = "We could not register you in the system as there are already the maximum number of users activated on your VT Writer account.";
    public static final String MSG_ACCOUNT_EXPIRED_NO_CONTENT = "We could not register you in the system as your VT Writer account has expired.";
    public static final String MSG_UNREGISTERED_USER = "We could not process the document as you do not have a VT Writer account. Please contact your VT System administrator in order to be added to the account.";
    public static final String MSG_REGISTERED_UNLICENSED_USER = "We could not process the document as you are not a Licensed User. Please contact your VT System administrator in order to change your permissions.";
    public static final String MSG_UNREGISTERED_USER_NO_CONTENT = "The system is not configured to allow users self register by email. Please contact your VT Writer administrator in order to be added to the system.";
    public static final String MSG_CANCELLED = "We could not process the document as your VT Writer account admin has cancelled the scan. Please contact your VT System administrator to find out more.";

    /**
     * Fixed prefix; sendLicenseExpiry appends the expiry date string exactly as it receives it.
     */
    public static final String MSG_LICENSE_EXPIRY = "This is an automated email to let you know that your VT Writer license is due to expire: ";
    public static final String ON_PREMISE = "on-premise";

    @Autowired
    private AuthenticationService authService;
    @Autowired
    private TemplateEngine templateEngine;

    @Autowired
    public UsageTierUserStore utuService;

    @Autowired
    private TokenService tokenService;
    @Autowired
    private CustomTemplateStore customTemplateDao;
    @Autowired
    private AccountStore accountDao;

    @Autowired
    private UserStore userDao;

    @Autowired
    private DocumentService docService;

    @Autowired
    private EmailSenderFactory emailSenderFactory;

    @Autowired
    private ProfileInfo profileInfo;

    /**
     * Holds one sent flag per inbound message id; these flags keep success and failure replies
     * from going out twice.
     */
    @Autowired
    private EmailScanByEmailStatusStore emailStatusDao;
    @Autowired
    private EmailDocumentService emailDocumentService;
    @Autowired
    private ScanStore scanDao;
    @Autowired
    private ThresholdsStore thresholdDao;


    /**
     * Returns the account with the lowest id, which this class uses for the support address and
     * the SMTP-configured check; it is read from the store again on every call and never cached.
     */
    public Account getAccount() {
        return accountDao.findFirstByOrderByIdAsc();
    }


    /**
     * Runs on the emailExecutor pool, so the caller returns before the mail is sent and never sees
     * its errors, which are logged here instead. The support address is filled only under the
     * on-premise profile and is null otherwise. The reset template gets the address, link and
     * temporary password through the four-argument prepareContext.
     */
    @Async("emailExecutor")
    public void sendResetPasswordEmail(String email, String url, String tempPassword) {
        MimeMessagePreparator preparator = mimeMessage -> {
            final String supportMail = profileInfo.isOnPremiseProfile() ? getAccount().getSupportEmail() : null;
            final MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
            message.setSubject("Reset password");
            message.setTo(email);
            message.setFrom(emailSenderFactory.getMailFrom());
            message.getMimeMessage().setHeader(X_AUTO_RESPONSE_SUPPRESS, "all");
            final String htmlContent = templateEngine.process(TEMPLATE_PATH_RESERT_PASSWORD, prepareContext(email, url, supportMail, tempPassword));
            message.setText(htmlContent, true);
        };
        LOGGER.debug("About to send password reset message to {}", email);
        try {
            emailSenderFactory.getEmailSender().send(preparator);
            LOGGER.debug("Sent password reset message to {}", email);
        } catch (final Exception e) {
            LOGGER.error("Problem sending password reset email to user {}", email, e);
        }
    }


    /**
     * Does nothing unless the profile is not on-premise or the account has SMTP configured. A
     * fresh EMAIL_CONFIRMATION token is made for the user's address, and the link choice mirrors
     * isActivation: with SAML off and activation required, the link confirms the email and
     * isActivation is false; in every other case the link comes from the no-argument generateURL
     * and isActivation is true. Because this runs asynchronously, a MailException is logged rather
     * than returned.
     */
    @Async("emailExecutor")
    public void sendActivationEmail(final User user, boolean isSAMLEnabled) throws URISyntaxException {
        if (!profileInfo.isOnPremiseProfile() || this.getAccount().isSmtpConfigured()) {
            AuthToken token = tokenService.generateToken(user.getUserEmail(), Operation.EMAIL_CONFIRMATION);
            final String email = token.getEmail();
            final String url = (!isSAMLEnabled && user.isEmailActivationRequired()) ? tokenService.generateURL(token, URL_PATH_CONFIRM_EMAIL) : tokenService.generateURL();

            try {
                // Counts as admin only when the user holds ADMIN and lacks USER; a user with both
                // roles gets the tier's registration message instead of the admin text.
                final boolean isAdmin = authService.checkRole(UserRole.Role.ADMIN, user.getId()) && !authService.checkRole(UserRole.Role.USER, user.getId());
                sendConfirmationEmail(user, email, url, isAdmin, isSAMLEnabled || !user.isEmailActivationRequired());
            } catch (final MailException e) {
                LOGGER.error("Error sending confirmation email", e);
            }
        }
    }


    /**
     * Unlike the reset email, this method does not catch send failures, so they reach the
     * MailException handler in sendActivationEmail. The body is built from the six-argument
     * prepareContext, which also looks up the user's usage tier.
     */
    private void sendConfirmationEmail(final User user, final String email, final String url, final boolean isAdmin, final boolean isActivation) {
        final MimeMessagePreparator preparator = mimeMessage -> {
            final String supportMail = profileInfo.isOnPremiseProfile() ? getAccount().getSupportEmail() : null;
            final MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
            message.setSubject("VT Writer Email confirmation");
            message.setTo(email);
            message.setFrom(emailSenderFactory.getMailFrom());
            message.getMimeMessage().setHeader(X_AUTO_RESPONSE_SUPPRESS, "all");
            final String htmlContent = templateEngine.process(TEMPLATE_PATH, prepareContext(user, email, url, isAdmin, supportMail, isActivation));
            message.setText(htmlContent, true);
        };
        LOGGER.debug("About to send comfirmation message to {}", email);
        emailSenderFactory.getEmailSender().send(preparator);
        LOGGER.debug("Sent confirmation message to {}", email);
    }

    /**
     * Builds a new engine on every call. Its single resolver treats the text given to process as
     * the HTML template itself. The six-argument sendAnnotatedDocumentEmail uses it for account
     * custom templates and falls back to the standard template if processing throws.
     */
    public SpringTemplateEngine stringTemplateEngine() {
        StringTemplateResolver emailTemplateResolver = new StringTemplateResolver();
        emailTemplateResolver.setTemplateMode(TemplateMode.HTML);
        emailTemplateResolver.setOrder(1);
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(emailTemplateResolver);
        return engine;
    }

    /**
     * Builds the immutable variable set for a custom result template: the scan page link, the
     * attachment flags, the DOCX and PDF flags, the thresholds, and the scan owner's account and
     * user re-read from their stores. Map.of throws NullPointerException on any null value, so
     * thresholds, attachmentMessage and both lookups must be non-null. Unlike the standard
     * context, it has no analysis variable and no activation link.
     */
    public IContext stringContext(final Scan scan, Thresholds thresholds, final boolean isValidDocument, final boolean isValidSpreadsheet, String attachmentMessage) {
        return new Context(Locale.ENGLISH, Map.of(
                "url", UrlUtils.generateURL(emailSenderFactory.getSeverBaseUrl(), "/scans/" + scan.getId()),
                "isValidDocument", isValidDocument,
                "isValidSpreadsheet", isValidSpreadsheet,
                "isDocx", scan.getDocument().getDocType().equals(Document.DocType.DOCX),
                "isPDF", scan.getDocument().getDocType().equals(Document.DocType.PDF),
                "thresholds", thresholds,
                "account", accountDao.findById(scan.getUser().getAccount().getId()),
                "user", userDao.findById(scan.getUser().getId()),
                ATTACHMENT_MESSAGE, attachmentMessage
        ));
    }

    /**
     * Sends the scan result email and always removes the generated files afterwards. The
     * preparator renders the body, then builds a related multipart with the HTML body, the
     * optional annotated document, the optional spreadsheet and the summary image. A null
     * annotatedDoc or generatedSpreadsheet simply leaves out that attachment. Passing both as null
     * is also what ends the size-rejection retry below.
     */
    public void sendAnnotatedDocumentEmail(final String email, final Scan scan, Thresholds thresholds, final GeneratedFile annotatedDoc, final File generatedSpreadsheet, final String messageSubject) {
        // Created before the preparator so that the finally block can delete it whatever happens
        // to the send.
        final File tempImageFile = emailDocumentService.generateTempImageFile(scan, thresholds);
        try {
            final MimeMessagePreparator preparator = mimeMessage -> {
                // Exceptions while building the message are logged here and rethrown, so the send
                // is abandoned and the outer catch blocks send the failure notice instead.
                try {
                    boolean isValidDocument = false;
                    boolean isValidSpreadsheet = false;

                    // A document counts only when its file is non-null; a GeneratedFile whose file
                    // is null still supplies its generated message below.
                    if (annotatedDoc != null && annotatedDoc.getFile() != null) {
                        isValidDocument = true;
                    }
                    if (generatedSpreadsheet != null) {
                        isValidSpreadsheet = true;
                    }
                    mimeMessage.setFrom(new InternetAddress(emailSenderFactory.getMailFrom()));
                    mimeMessage.setHeader(REPLY_TO, emailSenderFactory.getMailReplyTo());
                    mimeMessage.setHeader(X_AUTO_RESPONSE_SUPPRESS, "all");
                    // A blank subject falls back to the scan title: with a subject of only spaces
                    // and the title report.docx, the subject becomes Re: report.docx Writer
                    // Results. Any other subject just gets a Re: prefix.
                    if (messageSubject.trim().equals("")) {
                        mimeMessage.setSubject("Re: " + scan.getTitle() + " Writer Results.");
                    } else {
                        mimeMessage.setSubject("Re: " + messageSubject);
                    }
                    mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));

                    // The related subtype groups the HTML body with the inline image that the body
                    // can refer to by Content-ID.
                    final MimeMultipart multipart = new MimeMultipart("related");
                    BodyPart messageBodyPart = new MimeBodyPart();
                    final Context ctx = new Context(Locale.ENGLISH);
                    ctx.setVariable(ANALYSIS, scan);
                    ctx.setVariable("url", UrlUtils.generateURL(emailSenderFactory.getSeverBaseUrl(), "/scans/" + scan.getId()));
                    ctx.setVariable("isValidDocument", isValidDocument);
                    ctx.setVariable("isValidSpreadsheet", isValidSpreadsheet);
                    ctx.setVariable("isDocx", scan.getDocument().getDocType().equals(Document.DocType.DOCX));
                    // The attachment message comes from the generated file when it exists and is
                    // non-empty, and is the empty string otherwise, so the template always has the
                    // variable.
                    if (annotatedDoc != null && !annotatedDoc.getGeneratedMessage().equals("")) {
                        ctx.setVariable(ATTACHMENT_MESSAGE, annotatedDoc.getGeneratedMessage());
                    } else {
                        ctx.setVariable(ATTACHMENT_MESSAGE, "");
                    }

                    // For users who still need activation, older confirmation tokens stored under
                    // the recipient address are deleted before a new one is made, which leaves one
                    // live link per address. The new token is generated for the scan owner's
                    // address.
                    if (scan.getUser().isEmailActivationRequired()) {
                        List<AuthToken> existingTokens = tokenService.listTokensByEmail(email, Operation.EMAIL_CONFIRMATION);
                        if (existingTokens != null) {
                            tokenService.deleteListTokens(existingTokens);
                        }
                        ctx.setVariable("isEmailActivationRequired", scan.getUser().isEmailActivationRequired());
                        AuthToken token = tokenService.generateToken(scan.getUser().getUserEmail(), Operation.EMAIL_CONFIRMATION);
                        String url = tokenService.generateURL(token, URL_PATH_CONFIRM_EMAIL);
                        ctx.setVariable("urlActivation", url);
                    }

                    final Long accountId = scan.getUser().getAccount().getId();

                    String htmlText;
                    // A custom template stored for the account under the key SCAN_EMAIL_RESULT
                    // takes precedence and is rendered with stringContext. If rendering throws,
                    // the standard template is rendered with ctx instead, so the email still gets
                    // a body.
                    if (customTemplateDao.findByAccountIdAndTemplateKey(accountId, "SCAN_EMAIL_RESULT") != null) {
                        SpringTemplateEngine stringTemplateEngine = stringTemplateEngine();
                        final String customTemplate = customTemplateDao.findByAccountIdAndTemplateKey(accountId, "SCAN_EMAIL_RESULT").getTemplate();
                        final IContext stringContext = stringContext(scan, thresholds, isValidDocument, isValidSpreadsheet, annotatedDoc == null ? "" : annotatedDoc.getGeneratedMessage());

                        try {
                            byte[] templateBytes = stringTemplateEngine.process(customTemplate, stringContext).getBytes(StandardCharsets.UTF_8);
                            htmlText = new String(templateBytes, StandardCharsets.UTF_8);
                        } catch (Exception ex) {
                            LOGGER.error("Error processing custom template", ex);
                            byte[] templateBytes = templateEngine.process(TEMPLATE_PATH_EMAIL_READABILITY, ctx).getBytes(StandardCharsets.UTF_8);
                            htmlText = new String(templateBytes, StandardCharsets.UTF_8);
                        }
                    } else {
                        byte[] templateBytes = templateEngine.process(TEMPLATE_PATH_EMAIL_READABILITY, ctx).getBytes(StandardCharsets.UTF_8);
                        htmlText = new String(templateBytes, StandardCharsets.UTF_8);
                    }

                    // The charset is stated explicitly so that non-ASCII text in the rendered HTML
                    // goes out as UTF-8.
                    messageBodyPart.setContent(htmlText, "text/html; charset=UTF-8");

                    multipart.addBodyPart(messageBodyPart);

                    // Attachments follow the body in this order: annotated document, spreadsheet,
                    // image. Each reads its data from the file on disk, so the files must still
                    // exist when the message is written out, which happens before the finally
                    // block deletes them.
                    if (isValidDocument) {
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(annotatedDoc.getFile());
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        if (scan.getDocument().getDocType().equals(Document.DocType.PDF)) {
                            messageBodyPart.setFileName(scan.getTitle() + ".xlsx");
                        } else {
                            messageBodyPart.setFileName("Annotated document - " + scan.getTitle());
                        }

                        multipart.addBodyPart(messageBodyPart);
                    }
                    // The spreadsheet is always named after the scan title with an .xlsx suffix.
                    if (isValidSpreadsheet) {
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(generatedSpreadsheet);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(scan.getTitle() + ".xlsx");
                        multipart.addBodyPart(messageBodyPart);
                    }
                    // The image goes last and has no file name; its Content-ID of <image> is the
                    // identifier that HTML in the body can use to show it inline.
                    DataSource source2 = new FileDataSource(tempImageFile);
                    messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setDataHandler(new DataHandler(source2));
                    messageBodyPart.setHeader("Content-ID", "<image>");

                    multipart.addBodyPart(messageBodyPart);

                    LOGGER.debug("tempImageFile: {}", tempImageFile.getAbsolutePath());

                    mimeMessage.setContent(multipart);
                } catch (final Exception ex) {
                    LOGGER.error(ex.getMessage(), ex);
                    throw ex;
                }
            };

            // Sending calls the preparator, so all the rendering and attaching above happens
            // inside this call.
            emailSenderFactory.getEmailSender().send(preparator);

        } catch (final MailSendException e) {
            // SMTP 552/554 rejections: retry without the attachments
            if (e.getMessageExceptions()[0].getMessage().startsWith("552")) {
                // When neither attachment was included, the rejection cannot be about attachments,
                // so it is logged and nothing is retried. Because sendEmailNoAnnotatedDocuments
                // passes both as null, this check also stops the retry from repeating. Example: a
                // 552 reply to a message carrying a spreadsheet leads to one resend with only the
                // body and the image.
                if (annotatedDoc == null && generatedSpreadsheet == null) {
                    LOGGER.error("SMTPSendFailedException sending email to user {}. {}", email, e.getMessage());
                    return;
                } else {
                    LOGGER.error("MailSendException sending email with large attachments to user {}. {}", email, e.getMessage());
                    sendEmailNoAnnotatedDocuments(email, scan, thresholds, messageSubject);
                    return;
                }
            }
            else if (e.getMessageExceptions()[0].getMessage().startsWith("554")) {
                // A 554 reply is handled exactly like 552; only the logged wording differs.
                if (annotatedDoc == null && generatedSpreadsheet == null) {
                    LOGGER.error("SMTPSendFailedException sending email to user {}. {}", email, e.getMessage());
                    return;
                } else {
                    LOGGER.error("SMTPSendFailedException sending email with large attachments to user {}. {}", email, e.getMessage());
                    sendEmailNoAnnotatedDocuments(email, scan, thresholds, messageSubject);
                    return;
                }
            }

            // Any other MailSendException gets a failure notice with the generic internal-problem
            // text. This catch must stay ahead of the one for MailException, its parent type, or
            // the code does not compile.
            LOGGER.error("MailException sending annotated document email to user {}. {}", email, e.getMessage());
            sendAnnotatedDocFailed(email, null, null, ScanByEmailErrorType.INTERNAL_PROBLEM, false, messageSubject);
        } catch (final MailException e) {
            // Other mail errors and any other exception get the same generic notice; since docName
            // is null, no document name appears in it. If sending the notice itself fails, that
            // error leaves this method once the finally block has run.
            LOGGER.error("MailException sending annotated document email to user {}. {}", email, e.getMessage());
            sendAnnotatedDocFailed(email, null, null, ScanByEmailErrorType.INTERNAL_PROBLEM, false, messageSubject);
        } catch (final Exception e) {
            LOGGER.error("Problem sending anotatted document email to user {}. {}", email, e.getMessage());
            sendAnnotatedDocFailed(email, null, null, ScanByEmailErrorType.INTERNAL_PROBLEM, false, messageSubject);
        } finally {

            // Runs only after any retry has finished, so files are removed once no send needs
            // them. FileUtils.deleteQuietly ignores null and missing files, which lets the null
            // arguments of the retry pass through.
            try {
                if (annotatedDoc != null) {
                    FileUtils.deleteQuietly(annotatedDoc.getFile());
                }
                FileUtils.deleteQuietly(tempImageFile);
                FileUtils.deleteQuietly(generatedSpreadsheet);
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Generates both the annotated document and the spreadsheet with docService and sends them
     * with an empty attachment message. Send failures are mostly handled inside
     * sendAnnotatedDocumentEmail, so this ScanServiceException mainly reports failures from
     * generating the files.
     */
    public void sendAnnotatedSampleDocumentEmail(final String email, final Scan scan, Thresholds thresholds, final String messageSubject) throws ScanServiceException {
        try {
            final File annotatedDocument = docService.generateAnnotatedDocumentFile(scan, email);
            final File generatedSpreadsheet = docService.generateExcelFile(scan);
            GeneratedFile annotatedDoc = new GeneratedFile();
            annotatedDoc.setFile(annotatedDocument);
            annotatedDoc.setGeneratedMessage("");

            sendAnnotatedDocumentEmail(email, scan, thresholds, annotatedDoc, generatedSpreadsheet, messageSubject);
        } catch (final Exception e) {
            throw new ScanServiceException(e.getMessage(), e);
        }
    }

    /**
     * Sends only the body and the summary image. It serves as the retry after a size rejection,
     * and its null arguments are what keep that retry from repeating.
     */
    public void sendEmailNoAnnotatedDocuments(final String email, final Scan scan, Thresholds thresholds, final String messageSubject) {
        sendAnnotatedDocumentEmail(email, scan, thresholds, null, null, messageSubject);
    }

    /**
     * Generates the attachments through emailDocumentService before sending. When the generated
     * document is itself a spreadsheet, judged by a path ending in xlsx, it moves into the
     * spreadsheet slot and annotatedDoc becomes null. It is then attached under the .xlsx
     * spreadsheet name, and its generated message no longer reaches the template.
     */
    public void sendAnnotatedDocumentEmail(final String email, final Scan scan, Thresholds thresholds, final String messageSubject) {
        GeneratedFile annotatedDoc = emailDocumentService.generateDocument(scan);
        File generatedSpreadsheet = emailDocumentService.generateSpreadsheet(scan);
        if (annotatedDoc != null && annotatedDoc.getFile() != null && annotatedDoc.getFile().getPath().endsWith("xlsx")) {
            generatedSpreadsheet = annotatedDoc.getFile();
            annotatedDoc = null;
        }

        sendAnnotatedDocumentEmail(email, scan, thresholds, annotatedDoc, generatedSpreadsheet, messageSubject);
    }


    /**
     * Loads the user's thresholds and the scan, then either raises the scan's error or sends the
     * result email to the scan owner. The email is sent only for DOC scans that arrived by email,
     * that is, with a non-null scan-by-email id; any other scan returns without sending.
     * EmailScanReturnedErrorException is rethrown unchanged so callers can tell it apart, and any
     * other exception is wrapped in ApiSubmitException.
     */
    public void sendAnnotatedDocument(final Long scanId, final Long userId, final String messageSubject) throws ApiSubmitException, EmailScanReturnedErrorException {

        try {
            Thresholds thresholds = thresholdDao.findByUserId(userId);
            final Scan scan = scanDao.findScanById(scanId);
            // The status is compared ignoring case. The type comes from the title's extension in
            // upper case: report.docm gives DOCM and the name Word, summary.pdf gives PDF, and
            // other enum values give an empty name. A title with no extension, or an unknown one,
            // makes valueOf throw IllegalArgumentException, which ends up as ApiSubmitException.
            if (scan.getStatus().equalsIgnoreCase("error")) {
                final Document.DocType docType = Document.DocType.valueOf(FilenameUtils.getExtension(scan.getTitle()).toUpperCase());
                String docTypeName;
                switch (docType) {
                    case DOCX:
                    case DOC:
                    case DOCM:
                        docTypeName = "Word";
                        break;
                    case PDF:
                        docTypeName = "PDF";
                        break;
                    default:
                        docTypeName = "";
                }
                throw new EmailScanReturnedErrorException(ScanByEmailErrorType.SCAN_RETURNED_WITH_ERROR, scan.getTitle(), docTypeName);
            }
            if (scan.getScanType().equals(ScanType.DOC) && scan.getScanByEmailId() != null) {
                sendAnnotatedDocumentEmail(scan.getUser().getUserEmail(), scan, thresholds, messageSubject);
            }
        } catch (final EmailScanReturnedErrorException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new ApiSubmitException(ex.getMessage(), ex);
        }
    }

    /**
     * Renders the failure template with a message chosen by errorType and sends it synchronously;
     * send errors are not caught and reach the caller. Only SCAN_RETURNED_WITH_ERROR uses docType,
     * formatted after the document name. A confirmation token and link are always regenerated,
     * with older tokens for the address deleted first, and isEmailActivationRequired is passed to
     * the template alongside them.
     */
    public void sendAnnotatedDocFailed(final String email, final String docName, final String docType, final ScanByEmailErrorType errorType, final boolean isEmailActivationRequired, final String messageSubject) {
        final MimeMessagePreparator preparator = mimeMessage -> {
            final MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
            // A blank subject becomes Re: email scan submission; any other subject gets a Re:
            // prefix.
            if (messageSubject.trim().equals("")) {
                message.setSubject("Re: " + "email scan submission");
            } else {
                message.setSubject("Re: " + messageSubject);
            }
            message.setTo(email);
            message.setFrom(emailSenderFactory.getMailFrom());
            mimeMessage.setHeader(REPLY_TO, emailSenderFactory.getMailReplyTo());
            mimeMessage.setHeader(X_AUTO_RESPONSE_SUPPRESS, "all");
            final String htmlContent;
            final Context ctx = new Context(Locale.ENGLISH);
            // REPORTS_TOO_BIG, and any code without its own case, reaches default and gets the
            // generic internal-problem text. Example: NO_QUOTA with docName a.docx gives: We could
            // not scan the document a.docx as you have reached your quota of document scans.
            switch (errorType) {
                case ATTACHMENT_TOO_BIG:
                    ctx.setVariable(ERROR_MSG, String.format(MSG_ATTACHMENT_TOO_BIG, docName));
                    break;
                case INTERNAL_PROBLEM:
                    ctx.setVariable(ERROR_MSG, MSG_INTERNAL_PROBLEM);
                    // Only the internal-problem case adds a documentName variable, and only when a
                    // name is given; the callers in sendAnnotatedDocumentEmail pass null.
                    if (docName != null) {
                        ctx.setVariable("documentName", docName);
                    }
                    break;
                case NO_ATTACHMENT:
                    ctx.setVariable(ERROR_MSG, MSG_NO_ATTACHMENT);
                    break;
                case NO_ADMIN_USER:
                    ctx.setVariable(ERROR_MSG, MSG_NO_ADMIN_USER);
                    break;
                case NO_QUOTA:
                    ctx.setVariable(ERROR_MSG, String.format(MSG_NO_QUOTA, docName));
                    break;
                case MAX_USERS:
                    ctx.setVariable(ERROR_MSG, String.format(MSG_MAX_USERS, docName));
                    break;
                case MAX_USERS_NO_CONTENT:
                    ctx.setVariable(ERROR_MSG, MSG_MAX_USERS_NO_CONTENT);
                    break;
                case ACCOUNT_EXPIRED:
                    ctx.setVariable(ERROR_MSG, String.format(MSG_ACCOUNT_EXPIRED, docName));
                    break;
                case ACCOUNT_EXPIRED_NO_CONTENT:
                    ctx.setVariable(ERROR_MSG, MSG_ACCOUNT_EXPIRED_NO_CONTENT);
                    break;
                case UNREGISTERED_USER:
                    ctx.setVariable(ERROR_MSG, MSG_UNREGISTERED_USER);
                    break;
                case REGISTERED_UNLICENSED_USER:
                    ctx.setVariable(ERROR_MSG, MSG_REGISTERED_UNLICENSED_USER);
                    break;
                case UNREGISTERED_USER_NO_CONTENT:
                    ctx.setVariable(ERROR_MSG, MSG_UNREGISTERED_USER_NO_CONTENT);
                    break;
                case CANCELLED:
                    ctx.setVariable(ERROR_MSG, MSG_CANCELLED);
                    break;
                case SCAN_RETURNED_WITH_ERROR:
                    ctx.setVariable(ERROR_MSG, String.format(MSG_SCAN_RETURNED_ERROR, docName, docType));
                    break;
                default:
                    ctx.setVariable(ERROR_MSG, MSG_INTERNAL_PROBLEM);
                    break;
            }

            // Deleting older confirmation tokens first leaves the new link as the only one for
            // this address.
            List<AuthToken> existingTokens = tokenService.listTokensByEmail(email, Operation.EMAIL_CONFIRMATION);
            if (existingTokens != null) {
                tokenService.deleteListTokens(existingTokens);
            }
            AuthToken token = tokenService.generateToken(email, Operation.EMAIL_CONFIRMATION);
            final String url = tokenService.generateURL(token, URL_PATH_CONFIRM_EMAIL);

            ctx.setVariable("isEmailActivationRequired", isEmailActivationRequired);
            ctx.setVariable("urlActivation", url);
            // Unlike the reset and confirmation emails, the support address is filled whatever the
            // profile.
            ctx.setVariable(SUPPORT_MAIL, getAccount().getSupportEmail());
            htmlContent = templateEngine.process(TEMPLATE_ANNOTATED_DOC_FAILED_PATH, ctx);
            message.setText(htmlContent, true);
        };
        emailSenderFactory.getEmailSender().send(preparator);
    }

    /**
     * Context for the reset template: name holds the email address, url is left unset rather than
     * set to null when absent, and supportMail and tempPassword are set even when null.
     */
    public Context prepareContext(final String email, final String url, final String supportMail, final String tempPassword) {
        final Context ctx = new Context(Locale.ENGLISH);
        ctx.setVariable("name", email);
        if (url != null) {
            ctx.setVariable("url", url);
        }
        ctx.setVariable(SUPPORT_MAIL, supportMail);
        ctx.setVariable("tempPassword", tempPassword);

        return ctx;
    }

    /**
     * Context for the confirmation template. Non-admins get their usage tier's registration
     * message and admins get a fixed admin text. The tier is looked up for every user, admin or
     * not, so each user needs a usage tier record.
     */
    public Context prepareContext(final User user, final String email, final String url, final boolean isAdmin, final String supportMail, final boolean isActivation) {
        UsageTierUser tu = utuService.findUsageTierByUserId(user.getId());
        String registrationMsg = tu.getUsageTier().getRegistrationMsg();

        final Context ctx = new Context(Locale.ENGLISH);
        ctx.setVariable("name", email);
        ctx.setVariable("url", url);
        ctx.setVariable(SUPPORT_MAIL, supportMail);
        ctx.setVariable("isActivation", isActivation);
        if (!isAdmin) {
            ctx.setVariable("reg_msg", registrationMsg);
        } else {
            ctx.setVariable("reg_msg", "You have been added as ADMIN user for the VT Writer app. \nNow you can add/remove/edit users for your account ");
        }
        return ctx;
    }

    /**
     * Reasons a scan-by-email request failed; sendAnnotatedDocFailed maps each to its message
     * text, and REPORTS_TOO_BIG has no case of its own there.
     */
    public enum ScanByEmailErrorType {
        ATTACHMENT_TOO_BIG,
        INTERNAL_PROBLEM,
        NO_ATTACHMENT,
        NO_ADMIN_USER,
        NO_QUOTA,
        MAX_USERS,
        ACCOUNT_EXPIRED,
        MAX_USERS_NO_CONTENT,
        ACCOUNT_EXPIRED_NO_CONTENT,
        UNREGISTERED_USER,
        REGISTERED_UNLICENSED_USER,
        UNREGISTERED_USER_NO_CONTENT,
        CANCELLED,
        REPORTS_TOO_BIG,
        SCAN_RETURNED_WITH_ERROR
    }

    /**
     * Checks the given SMTP settings with a sender built for this call only, not the configured
     * one. A non-numeric port makes Integer.parseInt throw NumberFormatException before any
     * connection is attempted; connection failures come back as MessagingException.
     */
    public void testSmtpConnection(String server, String username, String port, String password) throws MessagingException {
        emailSenderFactory.getEmailSenderForTest(server, Integer.parseInt(port), username, password).testConnection();
    }

    /**
     * Sends the fixed notice text followed by expiryDate as given, plus the account's support
     * address. Every failure, whether in rendering or sending, is caught and logged, so callers
     * never learn whether the mail went out.
     */
    public void sendLicenseExpiry(final String email,final String expiryDate) {
        try {
            final MimeMessagePreparator preparator = mimeMessage -> {
                final MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
                message.setSubject("License Expiry Notification");
                message.setTo(email);
                message.setFrom(emailSenderFactory.getMailFrom());
                mimeMessage.setHeader(REPLY_TO, emailSenderFactory.getMailReplyTo());
                mimeMessage.setHeader(X_AUTO_RESPONSE_SUPPRESS, "all");
                final String htmlContent;
                final Context ctx = new Context(Locale.ENGLISH);
                ctx.setVariable("msgText",MSG_LICENSE_EXPIRY + expiryDate);
                ctx.setVariable(SUPPORT_MAIL, getAccount().getSupportEmail());
                htmlContent = templateEngine.process(TEMPLATE_LICENSE_EXPIRY, ctx);
                message.setText(htmlContent, true);
            };
            emailSenderFactory.getEmailSender().send(preparator);
        } catch (Exception e) {
            LOGGER.error("Problem sending license expiry email to user {}. {}", email, e.getMessage());
        }
    }
    
    /**
     * Sends the failure notice at most once per inbound message id, and only when the profile is
     * not on-premise or SMTP is configured. The flag is set before sending but saved only after
     * sendAnnotatedDocFailed returns, so a send that throws skips the explicit save.
     */
    @Transactional
    public void sendFailedEmail(final String messageId, final String email, final String docName, final ScanByEmailErrorType errorType, final boolean isEmailActivationRequired, final String messageSubject) {
        final EmailScanByEmailStatus emailStatus = getEmailSentFlag(messageId);
        if (!emailStatus.isFlagSent() && (!profileInfo.isOnPremiseProfile() || this.getAccount().isSmtpConfigured())) {
            emailStatus.setFlagSent(true);
            this.sendAnnotatedDocFailed(email, docName, null, errorType, isEmailActivationRequired, messageSubject);
            emailStatusDao.save(emailStatus);
        }
    }

    /**
     * Returns the status record for a message id. On first sight it creates and saves an unsent
     * record, so later callers update that same record instead of adding another.
     */
    @Transactional
    public EmailScanByEmailStatus getEmailSentFlag(String messageId) {
        EmailScanByEmailStatus emailStatus = emailStatusDao.findByMessageId(messageId);
        if (emailStatus == null) {
            emailStatus = EmailScanByEmailStatus
                    .builder()
                    .messageId(messageId)
                    .flagSent(false)
                    .build();

            emailStatusDao.save(emailStatus);
        }

        return emailStatus;
    }

    /**
     * Uses the same SMTP gate and ordering as sendFailedEmail: the flag is saved only after
     * sendAnnotatedDocument returns, so an EmailScanReturnedErrorException or ApiSubmitException
     * from it reaches the caller and skips the explicit save.
     */
    @Transactional
    public void sendSuccessEmail(final String messageId, final Long scanId, final Long userId, final String messageSubject) throws ApiSubmitException, EmailScanReturnedErrorException {
        // the per-messageId flag makes sure the email is sent only once
        final EmailScanByEmailStatus emailStatus = this.getEmailSentFlag(messageId);
        if (!emailStatus.isFlagSent() && (!profileInfo.isOnPremiseProfile() || this.getAccount().isSmtpConfigured())) {
            emailStatus.setFlagSent(true);
            this.sendAnnotatedDocument(scanId, userId, messageSubject);
            emailStatusDao.save(emailStatus);
        }
    }
}
