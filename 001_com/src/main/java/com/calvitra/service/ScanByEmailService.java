/*
 * Turns an inbound mail into a document scan and answers the sender by mail. processInboundEmail
 * reads the sender and subject and drops automatic replies. It then takes the first DOCX, PDF or
 * RTF attachment and branches on whether the sender is a stored user: known users are checked
 * against their account and role, while unknown senders are matched to an account by mail domain,
 * or to the sole account, and registered. Both branches end in scanMessage, which starts or reuses
 * the scan for the message id, waits for it and mails the result. Validation exceptions are mapped
 * to silence or a failure mail.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.Document;
import com.calvitra.domain.Document.DocType;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.ApiSubmitException;
import com.calvitra.exceptions.EmailScanReturnedErrorException;
import com.calvitra.exceptions.FailedScanByEmailException;
import com.calvitra.exceptions.IgnoreScanByEmailException;
import com.calvitra.exceptions.ScanFailedException;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.service.vtapi.ScanExecutor;

import jakarta.activation.DataSource;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail2.jakarta.util.MimeMessageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Service;

@Service
public class ScanByEmailService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScanByEmailService.class);

  /**
   * Status fields read through the getters. lastPollTime and lastPollMessageId change only through
   * their setters, while the scan id and status are rewritten as each message is processed. As
   * fields of a Spring service bean they are shared by every call on the same instance.
   */
  private long lastPollTime = -1;

  private long lastPollScanId = -1;

  private String lastPollMessageId = "";

  private String lastPollScanStatus = "";

  @Autowired
  private ScanService scanService;

  @Autowired
  private ScanExecutor scanExecutor;

  @Autowired
  private UserStore userDao;

  @Autowired
  private AccountStore accountDao;

  @Autowired
  private UserRoleStore userRoleDao;

  @Autowired
  private EmailService mailService;

  @Autowired
  private IntercomService intercomService;

  @Autowired
  private AccountService accountService;

  @Autowired
  private UserActivityService userActivityService;

  @Autowired
  private UserService userService;

  @Autowired
  private ScanByEmailValidator scanByEmailValidator;

  /**
   * Same as the three-argument form with acceptAllDomains false, so an unknown sender needs a
   * domain enabled for mail analysis.
   */
  public void processInboundEmail(jakarta.mail.internet.MimeMessage message, String messageId) {
    processInboundEmail(message, messageId, false);
  }

  public void processInboundEmail(
      jakarta.mail.internet.MimeMessage message,
      String messageId,
      boolean acceptAllDomains) {

    // Reset before parsing, so the status reads N/A and the id -1 when the message is dropped or
    // fails before a scan is created.
    lastPollScanStatus = "N/A";
    lastPollScanId = -1;
    String fromAddress = "";
    String messageSubject = "";

    // This first parser reads only the headers; the attachment is parsed separately in
    // parseMimeMessage.
    MimeMessageParser parser;
    try {
      parser = new MimeMessageParser(message);
      fromAddress = parser.getFrom();
      messageSubject = parser.getSubject();
      if (messageSubject == null) {
        messageSubject = "";
      }
      scanByEmailValidator.validateAutomaticReplyEmail(parser.getMimeMessage(), fromAddress,
          messageSubject);
      LOGGER.info("Processing inbound email from {}", fromAddress);

    } catch (IgnoreScanByEmailException ex) {
      // An automatic reply ends processing with no answer mail.
      return;
    } catch (Exception ex) {
      // Any other failure while reading the headers also drops the message without a reply.
      LOGGER.warn("Issue parsing incoming email email");
      return;
    }

    try {
      Document incomingDoc = this.parseMimeMessage(message);
      // Documents from parseMimeMessage carry content only when a DOCX, PDF or RTF attachment was
      // found; otherwise the content is null and the type is INVALID.
      boolean hasContent = incomingDoc.getDocContent() != null;
      // Senders are matched to users by address, ignoring case; a match takes the registered path,
      // no match takes the domain-based path.
      User user = userDao.findByUserEmailIgnoreCase(fromAddress);
      if (user != null) {
        processInboundEmailForRegisteredUser(
            user,
            hasContent,
            incomingDoc,
            fromAddress,
            messageId,
            messageSubject);

      } else {
        String domain = findAndValidateDomain(acceptAllDomains, fromAddress);
        processInboundEmailForUnregisteredUser(
            domain,
            hasContent,
            incomingDoc,
            fromAddress,
            messageId,
            messageSubject,
            acceptAllDomains
        );
      }
    } catch (IgnoreScanByEmailException e) {
      // ignore
    } catch (EmailScanReturnedErrorException ex) {
      // A scan that finished with status error is reported with the document's name and type;
      // isNewUserCreated is set when the user was created for this message.
      mailService.sendAnnotatedDocFailed(
          fromAddress,
          ex.getDocName(),
          ex.getDocType(),
          EmailService.ScanByEmailErrorType.SCAN_RETURNED_WITH_ERROR,
          ex.isNewUserCreated(),
          messageSubject);

    } catch (FailedScanByEmailException ex) {
      // Validation failures carry their own error type and, where one was found, the document
      // name.
      sendFailedEmail(
          messageId,
          fromAddress,
          ex.getDocName(),
          ex.getScanByEmailErrorType(),
          ex.isNewUserCreated(),
          messageSubject
      );

    } catch (Exception e) {
      // Anything else, including failures while waiting on the scan future, becomes an
      // INTERNAL_PROBLEM mail.
      sendFailedEmailDueToException(messageId, fromAddress, messageSubject, e);
    }
  }

  private void scanMessage(
      String messageId,
      String fromAddress,
      String messageSubject,
      Document incomingDoc,
      boolean hasContent,
      User user
  ) throws FailedScanByEmailException, IOException, ApiSubmitException, InterruptedException,
      ExecutionException, EmailScanReturnedErrorException {

    // Quota and size are checked before a scan is looked up or created, so a rejected document
    // produces no scan record.
    scanByEmailValidator.validateDocQuotaNotExceeded(user.getId(), hasContent, incomingDoc);

    scanByEmailValidator.validateFileSize(hasContent, incomingDoc);

    // The message id keys the scan: when a scan already exists for it, nothing new is submitted
    // and no future is made, so handleSuccessfulScan works from the stored scan.
    Scan scan = scanService.findByMessageId(messageId);
    CompletableFuture<Scan> scanFuture = null;
    if (scan == null && hasContent) {
      scan = scanNewDocument(messageId, incomingDoc, user);
      lastPollScanId = scan.getId();
      lastPollScanStatus = scan.getStatus();
      // Submission runs asynchronously, and the future completes with the finished scan.
      scanFuture = scanExecutor.fireApiSenderFuture(scan.getId(), user.getId());
    }

    boolean flagCheckAgain = true;

    // Repeats only while handleSuccessfulScan reports a rejected task. Each pass also refreshes
    // the user's last login time, registration activity and Intercom session.
    while (flagCheckAgain) {
      user.setLastLoginTime(new Date());
      userDao.save(user);
      userActivityService.mailRegistration(user);
      intercomService.newSessionAsync(fromAddress, String.valueOf(user.getId()), user.getAccount());
      flagCheckAgain = handleSuccessfulScan(scanFuture, scan, user, messageId, messageSubject);
    }

    // The status is read again from the store because the scan object held here is the one taken
    // before the scan ran.
    lastPollScanStatus = scanService.findByMessageId(messageId).getStatus();
  }

  private Scan scanNewDocument(
      String messageId,
      Document incomingDoc,
      User user
  ) throws FailedScanByEmailException {
    Scan newScan = null;
    try {
      newScan = scanService.newDocumentScan(
          incomingDoc,
          incomingDoc.getDocName(),
          user.getId(),
          messageId,
          ScanType.EMAIL
      );
    } catch (ScanFailedException e) {
      // Any failure to create the scan is reported to the sender as an internal problem that names
      // the document.
      throw new FailedScanByEmailException(
          EmailService.ScanByEmailErrorType.INTERNAL_PROBLEM,
          incomingDoc.getDocName());
    }
    return newScan;
  }

  private void processInboundEmailForRegisteredUser(
      User user,
      boolean hasContent,
      Document incomingDoc,
      String fromAddress,
      String messageId,
      String messageSubject
  ) throws
      IgnoreScanByEmailException,
      FailedScanByEmailException,
      IOException,
      ApiSubmitException,
      InterruptedException,
      ExecutionException,
      EmailScanReturnedErrorException {
    // Content is valid when it is present and its type is not INVALID.
    boolean hasValidContent = hasContent && !incomingDoc.getDocType().equals(DocType.INVALID);

    Account account = user.getAccount();
    // Account checks come first, so a null, expired or mail-disabled account stops processing
    // before the user's role is checked.
    validateAccount(account, incomingDoc, hasValidContent);

    validateRegisteredUser(hasContent, hasValidContent, user);

    scanMessage(messageId, fromAddress, messageSubject, incomingDoc, hasContent, user);
  }

  private void processInboundEmailForUnregisteredUser(
      String domain,
      boolean hasContent,
      Document incomingDoc,
      String fromAddress,
      String messageId,
      String messageSubject,
      boolean acceptAnyAccount
  ) throws
      IgnoreScanByEmailException,
      FailedScanByEmailException, IOException, URISyntaxException, ApiSubmitException,
      InterruptedException, ExecutionException, EmailScanReturnedErrorException {
    boolean hasValidContent = hasContent && !incomingDoc.getDocType()
        .equals(DocType.INVALID);

    Account account = null;
    // When all domains are accepted, the sender's domain is not used and the store must hold
    // exactly one account. Zero or two accounts both end in an internal problem.
    if (acceptAnyAccount) {
      List<Account> accounts = accountDao.findAll();
      if (accounts.size() != 1) {
        throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.INTERNAL_PROBLEM);
      } else {
        account = accounts.get(0);
      }

    } else {
      account = accountService.findAccountByDomain(domain);
    }

    validateAccount(account, incomingDoc, hasContent);

    // The user is created and registered before the content check, so a sender with no attachment
    // still ends up registered.
    User user = validateAndCreateUnregisteredUser(
        fromAddress,
        incomingDoc,
        hasValidContent,
        account);

    try {
      scanMessage(messageId, fromAddress, messageSubject, incomingDoc, hasContent, user);
    } catch (EmailScanReturnedErrorException ex) {
      // Marks the error so the failure mail reflects that this sender's user was created for this
      // message.
      ex.setNewUserCreated(true);
      throw ex;
    }
  }

  private void validateAccount(Account account, Document incomingDoc, boolean hasContent)
      throws
      IgnoreScanByEmailException,
      FailedScanByEmailException {
    scanByEmailValidator.validateAccountNotNull(account);
    scanByEmailValidator.validateAccountNotExpired(account, hasContent, incomingDoc);
    scanByEmailValidator.validateAccountHasEmailEnabled(account);
  }

  private String findAndValidateDomain(boolean acceptAllDomains, String fromAddress)
      throws IgnoreScanByEmailException {

    String domain = fromAddress.substring(fromAddress.indexOf("@") + 1);
    scanByEmailValidator.validateDomainEnabled(acceptAllDomains, domain);
    return domain;
  }

  private User validateAndCreateUnregisteredUser(
      final String emailAddress,
      Document doc,
      boolean hasContent,
      Account account
  ) throws FailedScanByEmailException, URISyntaxException {

    scanByEmailValidator.validateAccountAllowsUnregisteredEmail(account, hasContent, doc);
    scanByEmailValidator.validateAccountNotMaxed(account, hasContent, doc);
    User user = createAndRegisterNewUser(emailAddress, account);
    scanByEmailValidator.validateNewUserHasContent(hasContent, user);
    return user;
  }

  protected void validateRegisteredUser(boolean hasContent, boolean hasValidContent, User user)
      throws FailedScanByEmailException {
    // A registered user needs the USER role; without it the sender receives a
    // REGISTERED_UNLICENSED_USER failure.
    if (userRoleDao.findByUserIdAndRole(user.getId(),
        UserRole.Role.USER).isEmpty()) {
      throw new FailedScanByEmailException(
          EmailService.ScanByEmailErrorType.REGISTERED_UNLICENSED_USER);
    }

    scanByEmailValidator.validateCurrentUserHasValidContent(hasContent, hasValidContent, user);
  }


  private boolean handleSuccessfulScan(CompletableFuture<Scan> scanFuture, Scan scan, User user,
      String messageId, String messageSubject)
      throws
      ApiSubmitException,
      InterruptedException, ExecutionException, EmailScanReturnedErrorException {

    try {
      // With no future, because the scan already existed or nothing was submitted, the passed scan
      // is used as is, and a null scan ends in ApiSubmitException.
      if (scanFuture != null) {
        CompletableFuture.allOf(scanFuture).join();
        scan = scanFuture.get();
      }

      if (scan == null) {
        LOGGER.info("Scan was null, so exception thrown");
        throw new ApiSubmitException();
      }

      LOGGER.info(
          "Scan {} completed for scan by email for user '{}'",
          scan.getId(),
          user.getUserEmail());

      // if an error, sendAnnotatedDocument throws EmailScanReturnedErrorException with the
      // document's name and type
      if (scan.getStatus().equalsIgnoreCase("error")) {
        LOGGER.info("Scan {} resulted in an error", scan.getId());
        mailService.sendAnnotatedDocument(scan.getId(), user.getId(), messageSubject);
      }

      // A success mail follows every scan that gets past the error branch.
      mailService.sendSuccessEmail(messageId, scan.getId(), user.getId(), messageSubject);

    } catch (TaskRejectedException ex) {
      // A rejected task is retried: after a 10 second sleep the method returns true, and
      // scanMessage calls it again with the same future and scan.
      LOGGER.warn(
          "ScanByEmailService got a TaskRejectedException submiting messageId {}. Sleeping 10 seconds to try again.",
          messageId);

      // If task rejected, sleep 10 seconds and try again
      Thread.sleep(10000L);
      return true;
    }

    // don't check it again
    return false;
  }

  private User createAndRegisterNewUser(final String emailAddress, Account account)
      throws URISyntaxException {
    // Creation and registration are separate service calls, and the registered user returned is
    // the one used for the scan.
    User newUser = userService.createNewUser(emailAddress, account);
    return userService.registerNewUser(newUser, account);
  }

  private void sendFailedEmailDueToException(
      String messageId,
      String fromAddress,
      String messageSubject,
      Exception e
  ) {
    LOGGER.error(e.getMessage());
    // Without a sender address, no failure mail is sent and the poll status is left unchanged.
    if (fromAddress != null) {
      sendFailedEmail(messageId, fromAddress, null,
          EmailService.ScanByEmailErrorType.INTERNAL_PROBLEM, false, messageSubject);
      // Refreshes the status in case a scan was created before the failure.
      updateLastPollScanStatus(messageId);
    }
  }

  private void updateLastPollScanStatus(String messageId) {
    Scan scan = scanService.findByMessageId(messageId);
    if (scan != null) {
      lastPollScanStatus = scan.getStatus();
    }
  }

  /**
   * Returns only the first attachment with a non-blank name whose extension maps to DOCX, PDF or
   * RTF, with its whole content read into memory. For example, Report.pdf gives extension pdf,
   * upper-cased to PDF, so DocType.PDF. When nothing matches, the result is typed INVALID and has
   * no name or content.
   */
  public Document parseMimeMessage(jakarta.mail.internet.MimeMessage message) throws Exception {
    MimeMessageParser parser = new MimeMessageParser(message);

    parser.parse();

    if (parser.getAttachmentList() != null && !parser.getAttachmentList().isEmpty()) {
      for (DataSource dataSource : parser.getAttachmentList()) {
        if (StringUtils.isNotBlank(dataSource.getName())) {
          DocType docType = null;
          try {
            docType = DocType.valueOf(FilenameUtils.getExtension(dataSource.getName()).toUpperCase());
          } catch (Exception ex) {
            // An extension that names no DocType constant, or a name with no extension, skips this
            // attachment.
            continue;
          }
          if (DocType.DOCX.equals(docType)
              || DocType.PDF.equals(docType)
              || DocType.RTF.equals(docType)) {

            return Document
                .builder()
                .docName(dataSource.getName())
                .docType(docType)
                .docContent(IOUtils.toByteArray(dataSource.getInputStream()))
                .build();
          }
        }
      }
    }

    return Document.builder().docType(DocType.INVALID).build();
  }

  /**
   * Passes the failure straight to EmailService, and the boolean is forwarded as the activation
   * flag.
   */
  public void sendFailedEmail(
      String messageId,
      String email,
      String docName,
      EmailService.ScanByEmailErrorType errorType,
      boolean isEmailActivationRequired,
      String messageSubject
  ) {

    mailService.sendFailedEmail(
        messageId,
        email,
        docName,
        errorType,
        isEmailActivationRequired,
        messageSubject);
  }

  public long getLastPollTime() {
    return lastPollTime;
  }

  public long getLastPollScanId() {
    return lastPollScanId;
  }

  public String getLastPollMessageId() {
    return lastPollMessageId;
  }

  public String getLastPollScanStatus() {
    return lastPollScanStatus;
  }

  public void setLastPollTime(long time) {
    lastPollTime = time;
  }

  public void setLastPollMessageId(String id) {
    lastPollMessageId = id;
  }
}
