/*
 * Holds the checks run on an inbound scan mail; each one either returns or throws.
 * IgnoreScanByEmailException makes the caller drop the message silently, and is used for automatic
 * replies, disabled domains, missing accounts and accounts without mail scanning.
 * FailedScanByEmailException makes the caller send the sender a failure mail of the given error
 * type. Several checks choose between a type that names the document and a NO_CONTENT type,
 * depending on whether an attachment was found.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.Document;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.FailedScanByEmailException;
import com.calvitra.exceptions.IgnoreScanByEmailException;
import com.calvitra.utils.FileUtils;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanByEmailValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScanByEmailValidator.class);

  private static final String X_MS_EXCHANGE_INBOX_RULES_LOOP = "X-MS-Exchange-Inbox-Rules-Loop";

  /**
   * Size limit handed to FileUtils.isValidSize, which sets its unit.
   */
  private static final int MAX_FILE_SIZE = 15;

  @Autowired
  private AccountService accountService;

  @Autowired
  private UsageTierUserService usageTierUserService;

  @Autowired
  private UserStore userDao;

  @Autowired
  private RegistrationService registrationService;

  @Autowired
  private UserActivityService userActivityService;

  protected void validateAutomaticReplyEmail(
      MimeMessage mimeMessage,
      String emailAddress,
      String messageSubject
  ) throws MessagingException, IgnoreScanByEmailException {
    // A message counts as an automatic reply when the first value of this header equals the sender
    // address, ignoring case. A missing header or any other value lets the message through.
    if (mimeMessage.getHeader(X_MS_EXCHANGE_INBOX_RULES_LOOP) != null && mimeMessage
        .getHeader(X_MS_EXCHANGE_INBOX_RULES_LOOP).length > 0
        && mimeMessage.getHeader(X_MS_EXCHANGE_INBOX_RULES_LOOP)[0]
        .equalsIgnoreCase(emailAddress)) {
      LOGGER.info(
          "Ignoring in bound message from {}, with subject {} as automatic reply detected",
          emailAddress,
          messageSubject);
      throw new IgnoreScanByEmailException();

    }
  }

  protected void validateDomainEnabled(
      boolean acceptAllDomains,
      String domain
  ) throws IgnoreScanByEmailException {
    // With acceptAllDomains true, no domain lookup is made.
    if (!acceptAllDomains && !accountService.isDomainEmailAnalysisEnabled(domain)) {
      LOGGER.info("domain not enabled {}", domain);
      throw new IgnoreScanByEmailException();
    }
  }

  protected void validateAccountAllowsUnregisteredEmail(
      Account account,
      boolean hasContent,
      Document doc
  ) throws FailedScanByEmailException {
    // Accounts that do not take unregistered senders reject them, and the error type names the
    // document only when one was found.
    if (!account.isAllowUnregisteredEmail()) {
      if (hasContent) {
        throw new FailedScanByEmailException(
            EmailService.ScanByEmailErrorType.UNREGISTERED_USER,
            doc.getDocName());
      } else {
        throw new FailedScanByEmailException(
            EmailService.ScanByEmailErrorType.UNREGISTERED_USER_NO_CONTENT);
      }
    }
  }

  protected void validateAccountNotMaxed(Account account, boolean hasContent, Document doc)
      throws FailedScanByEmailException {
    // Checked before the new user is created, so a maxed account gains no user.
    if (accountService.isAccountMaxed(account.getId())) {
      if (hasContent) {
        throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.MAX_USERS,
            doc.getDocName());
      } else {
        throw new FailedScanByEmailException(
            EmailService.ScanByEmailErrorType.MAX_USERS_NO_CONTENT);
      }
    }
  }

  protected void validateAccountNotExpired(Account account, boolean hasContent, Document doc)
      throws FailedScanByEmailException {
    // Expiry is checked for registered and unregistered senders alike, before any user-level
    // check.
    if (accountService.isAccountExpired(account.getId())) {
      if (hasContent) {
        throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.ACCOUNT_EXPIRED,
            doc.getDocName());
      } else {
        throw new FailedScanByEmailException(
            EmailService.ScanByEmailErrorType.ACCOUNT_EXPIRED_NO_CONTENT);
      }
    }
  }

  protected void validateAccountHasEmailEnabled(Account account) throws IgnoreScanByEmailException {
    // A null setting counts as disabled.
    if (account.getScanByEmail() == null || account.getScanByEmail() == false) {
      LOGGER.info("account not configured for inbound email");
      throw new IgnoreScanByEmailException();
    }
  }

  protected void validateAccountNotNull(Account account) throws IgnoreScanByEmailException {
    if (account == null) {
      LOGGER.info("could not find account");
      throw new IgnoreScanByEmailException();
    }
  }

  protected void validateDocQuotaNotExceeded(Long userId, boolean hasContent, Document doc)
      throws FailedScanByEmailException {
    // Both cases use NO_QUOTA; the document name is attached only when content exists.
    if (usageTierUserService.isDocQuotaExceeded(userId)) {
      if (hasContent) {
        throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.NO_QUOTA,
            doc.getDocName());
      } else {
        throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.NO_QUOTA);
      }
    }
  }

  protected void validateFileSize(boolean hasContent, Document document)
      throws FailedScanByEmailException, IOException {
    // Without content, the size is not checked.
    if (hasContent && !FileUtils.isValidSize(document, MAX_FILE_SIZE)) {
      throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.ATTACHMENT_TOO_BIG,
          document.getDocName());
    }
  }

  protected void validateNewUserHasContent(boolean hasContent, User user)
      throws FailedScanByEmailException {
    if (!hasContent) {
      // The login time is saved before throwing, so the sender's visit is recorded even though
      // nothing is scanned; true marks the user as newly created.
      user.setLastLoginTime(new Date());
      userDao.save(user);
      throw new FailedScanByEmailException(EmailService.ScanByEmailErrorType.NO_ATTACHMENT, true);
    }
  }

  protected void validateCurrentUserHasValidContent(
      boolean hasContent,
      boolean hasValidContent,
      User user) throws FailedScanByEmailException {

    // Both flags must hold. A missing or INVALID attachment records the login time and fails with
    // NO_ATTACHMENT, passing whether the user still needs email activation.
    if (hasContent && hasValidContent) {
      return;
    }

    user.setLastLoginTime(new Date());
    userDao.save(user);
    throw new FailedScanByEmailException(
        EmailService.ScanByEmailErrorType.NO_ATTACHMENT,
        user.isEmailActivationRequired());
  }
}
