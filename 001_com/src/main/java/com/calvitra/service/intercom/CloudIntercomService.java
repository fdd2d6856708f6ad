/*
 * Sends user, company and event data from this application to Intercom, running each public
 * operation on the intercomExecutor pool so callers don't wait for it. Each entry point first sets
 * the API token from the injected config on the static Intercom client, then builds a User,
 * Company or Event and sends it. Most sends share one retry pattern: at most five attempts,
 * retrying only when the first error code is 503, stopping at once on any other failure, and
 * sleeping five seconds after every attempt, successful or not. Users and companies that Intercom
 * can't find are created on the fly before they are updated or linked. Most failures are logged,
 * not passed back to the caller.
 */
package com.calvitra.service.intercom;

import com.google.common.collect.Maps;
import com.calvitra.domain.Account;
import com.calvitra.domain.ScanSource;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.UserStore;

import io.intercom.api.Company;
import io.intercom.api.CompanyCollection;
import io.intercom.api.CustomAttribute;
import io.intercom.api.Event;
import io.intercom.api.Intercom;
import io.intercom.api.IntercomException;
import io.intercom.api.NotFoundException;
import io.intercom.api.User;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * The bean is registered only when the on-premise profile is not active.
 */
@Profile("!on-premise")
@Service
public class CloudIntercomService implements IntercomService {
  private static final String CUSTOME_ATR_USAGE_TIER = "usage tier";
  private static final String META_DATE_TITLE = "title";
  private static final String CUSTOME_ATR_EXPIRY = "Expiry";
  /**
   * Compared with the code of the first error in an IntercomException; only this code leads to
   * another attempt.
   */
  private static final String CODE_503 = "503";
  private static final Logger LOGGER = LoggerFactory.getLogger(CloudIntercomService.class);
  public static final String INTERCON_USER_ERROR =
      "Unexpected error creating user {} on intercom";
  public static final String UNKNOWN_ERROR_INTERCOM =
      "Unknown error updating user session in Intercom: {}";
  public static final String UNEXPECTED_ERROR_INTERCOM =
      "Unexpected error deleting user {} on intercom";
  /**
   * Query key used to find Intercom users by this application's numeric user id.
   */
  public static final String USER_ID = "user_id";

  @Autowired
  private ReadabilityIntercomConfig intercomProperties;

  @Autowired
  private UsageTierUserStore usageTierUserDao;
  @Autowired
  private UserStore userDao;
  @Autowired
  private IntercomApiWrapper intercomApiWrapper;
  /**
   * Upper bound on tries in every retry loop; a non-503 error sets the counter to this value so
   * the loop condition fails and the loop ends early.
   */
  private static final int MAX_ATTEMPTS = 5;
  /**
   * Milliseconds slept after every attempt, so even a first-time success holds the executor thread
   * for five seconds, and five 503 failures take about 25 seconds.
   */
  private static final long TIME_BETWEEN_REQUESTS = 5000;

  /**
   * Creates the user with no company link; the User that createUser returns is dropped.
   */
  @Async("intercomExecutor")
  @Override
  public void createUserAsync(String email, String userId, boolean isCGSignUp, Account account) {
    LOGGER.debug("About to create intercom account for {}", email);
    createUser(email, userId, isCGSignUp, account);
  }

  /**
   * Links the new user to the company with accountId, creating that company first if the lookup
   * fails.
   */
  @Async("intercomExecutor")
  @Override
  public void createUserAsync(String email, String userId, String accountId, boolean isCGSignUp, Account account) {
    // account must be non-null, since its name is read before any Intercom call.
    LOGGER.debug("About to create intercom account for {} for account {}", email, account.getAccountName());
    createUser(email, userId, accountId, isCGSignUp, account);
  }

  @Async("intercomExecutor")
  @Override
  public void scanEvent(ScanSource scanSource, String scanTitle, String userId) {
    // Set on every entry point because the Intercom calls below read the token from the static
    // client.
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();

    final String eventName;
    // Sources not listed here fall into the default branch and are reported as "Text Scan".
    switch (scanSource) {
      case WEB_APP:
        eventName = "Web App Scan";
        break;
      case WORD_ADD_IN:
        eventName = "Add-In Scan";
        break;
      case EMAIL:
        eventName = "Email Scan";
        break;
      default:
        eventName = "Text Scan";
    }

    // Intercom times are in epoch seconds: a clock reading of 1700000000123 ms gives createdAt
    // 1700000000.
    Event event = new Event()
        .setEventName(eventName)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId)
        .putMetadata(META_DATE_TITLE, scanTitle);
    sendIntercomEvent(event, userId, eventName);
  }

  @Async("intercomExecutor")
  @Override
  public void revisionEvent(ScanType scanType, String scanTitle, Long revisionNumber, String userId) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();

    final String eventName;
    // Only DOC gets its own name; every other scan type becomes "Text Revision".
    switch (scanType) {
      case DOC:
        eventName = "Document Revision";
        break;
      default:
        eventName = "Text Revision";
    }

    Event event = new Event()
        .setEventName(eventName)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId)
        .putMetadata(META_DATE_TITLE, scanTitle)
        .putMetadata("revision", revisionNumber.longValue());
    sendIntercomEvent(event, userId, eventName);
  }


  @Async("intercomExecutor")
  @Override
  public void userAction(String action, String scanTitle, String userId) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();

    Event event = new Event()
        .setEventName(action)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId)
        .putMetadata(META_DATE_TITLE, scanTitle);
    sendIntercomEvent(event, userId, action);
  }

  @Async("intercomExecutor")
  @Override
  public void insightsAction(String action, String userId, String orderBy, String orderDir, String userEmail,
                             String from, String to) {

    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();

    Event event = new Event()
        .setEventName(action)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId)
        .putMetadata("from", from)
        .putMetadata("to", to);

    // Order keys are added only when orderBy has non-blank text; orderDir goes along with it as
    // given, even if it is blank or null.
    if (null != orderBy && !orderBy.trim().equals("")) {
      event.putMetadata("order by", orderBy);
      event.putMetadata("order direction", orderDir);
    }

    if (null != userEmail && !userEmail.trim().equals("")) {
      event.putMetadata("view user", userEmail);
    }

    sendIntercomEvent(event, userId, action);
  }

  @Async("intercomExecutor")
  @Override
  public void hitQuota(ScanType scanType, String userId) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();

    final String scanTypeName;
    // URL, for example, yields "URL scan quota hit"; types other than DOC and URL fall to "Text".
    switch (scanType) {
      case DOC:
        scanTypeName = "Document";
        break;
      case URL:
        scanTypeName = "URL";
        break;
      default:
        scanTypeName = "Text";
    }

    final String eventName = scanTypeName + " scan quota hit";

    Event event = new Event()
        .setEventName(eventName)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId);

    sendIntercomEvent(event, userId, eventName);
  }

  /**
   * Builds the user with the email as both name and email, the account's usage tier and the
   * CG_SignUp flag, and the current time in seconds as sign-up time. It returns the server's copy
   * on success, otherwise the same object it built.
   */
  private User createUser(String email, String userId, boolean isCGSignup, Account account) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();
    User user = new User()
        .setName(email)
        .setEmail(email)
        .setUserId(userId)
        .setSignedUpAt(now.getTime() / 1000)
        .addCustomAttribute(CustomAttribute.newStringAttribute(CUSTOME_ATR_USAGE_TIER, account.getUsageTier().getName()))
        .addCustomAttribute(CustomAttribute.newBooleanAttribute("CG_SignUp", isCGSignup));
    user = createUserOnIntercom(email, user);
    return user;
  }

  /**
   * counter is compared before it is incremented, so tries 1 to 5 can run. When every call returns
   * 503, all five run; when any other error comes on the first try, counter becomes 5, the next
   * check 5 < 5 fails and the loop stops after one try. exceptionThrown is reset on each try, so
   * the finally block marks success only for the try that just ran.
   */
  private User createUserOnIntercom(String email, User user) {
    int counter = 0;
    boolean exceptionThrown = false;
    boolean userCreated = false;
    while ((counter++ < MAX_ATTEMPTS) && (!userCreated)) {
      try {
        exceptionThrown = false;
        user = User.create(user);

      } catch (IntercomException ex) {
        if (CODE_503.equals(ex.getFirstError().getCode())) {
          exceptionThrown = true;
          LOGGER.error("Exception 503 when creating user. Retrying...");
        } else {
          LOGGER.error(INTERCON_USER_ERROR, email, ex);
          exceptionThrown = true;
          counter = MAX_ATTEMPTS;
        }
      } catch (Exception e) {
        LOGGER.error(INTERCON_USER_ERROR, email, e);
        exceptionThrown = true;
        counter = MAX_ATTEMPTS;
      } finally {
        sleep();
        if (!exceptionThrown) {
          userCreated = true;
          LOGGER.debug("User {} Created on Intercom.", email);
        }
      }
    }
    // If every try failed, this is still the unsaved object that was passed in.
    return user;
  }

  private void createUser(String email, String userId, String accountId, boolean isCGSignup, Account account) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();
    Company accountCompany;

    // Any failure of the lookup, not only a missing company, leads to creating the company from
    // the account's name, expiry and tier.
    try {
      accountCompany = Company.find(accountId);
    } catch (Exception ex) {
      accountCompany = createAccountAsCompany(accountId, account.getAccountName(),
          convertExpiryDateToString(account.getExpiresOn()), account.getUsageTier().getName());
    }

    User user = new User()
        .setName(email)
        .setEmail(email)
        .setUserId(userId)
        .setSignedUpAt(now.getTime() / 1000)
        .addCompany(accountCompany)
        .addCustomAttribute(CustomAttribute.newStringAttribute(CUSTOME_ATR_USAGE_TIER, account.getUsageTier().getName()))
        .addCustomAttribute(CustomAttribute.newBooleanAttribute("CG_SignUp", isCGSignup));

    // The returned user is not used.
    createUserOnIntercom(email, user);
  }

  /**
   * Marks a new session on a user already found or created, and attaches a company built from the
   * account. The outer catch logs every failure, including one thrown while building the company,
   * and then the update is skipped.
   */
  private void newSession(String email, String userId, User user, Account account) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();
    try {
      user.setNewSession(true);
      user.setLastRequestAt(now.getTime() / 1000);
      user.addCustomAttribute(CustomAttribute.newStringAttribute(CUSTOME_ATR_USAGE_TIER, account.getUsageTier().getName()));
      Company c = new Company();
      // The account id as text is the company id; updateUserAccount and updateAccount look
      // companies up by the same value.
      c.setCompanyID(account.getId().toString());
      c.setName(account.getAccountName());

      if (account.getScanByEmail() != null) {
        CustomAttribute<Boolean> emailSupport = CustomAttribute.newBooleanAttribute("email support", account.getScanByEmail());
        c.addCustomAttribute(emailSupport);
      }

      if (null != account.getExpiresOn()) {
        Long expiry = account.getExpiresOn().getTime();
        // Drops the last three digits of the millisecond value to get epoch seconds; unlike
        // convertExpiryDateToString, it keeps the exact time of day.
        CustomAttribute<String> expiryDate = CustomAttribute.newStringAttribute(CUSTOME_ATR_EXPIRY, expiry.toString().substring(0, expiry.toString().length() - 3));
        c.addCustomAttribute(expiryDate);
      }

      // The attribute is only ever sent as true; for a disabled account it is just left out.
      if (account.isVtinsightsEnabled()) {
        CustomAttribute<Boolean> hasVTInsightsEnabled = CustomAttribute.newBooleanAttribute("VT Insights", true);
        c.addCustomAttribute(hasVTInsightsEnabled);
      }

      // The plan comes from the usage tier stored for this user, not from the account, and userId
      // must parse as a long; any failure here skips the update through the outer catch.
      c.setPlan(new Company.Plan(usageTierUserDao.findUsageTierByUserId(Long.parseLong(userId)).getUsageTier().getName()));

      user.addCompany(c);

      int counter = 0;
      boolean exceptionThrown = false;
      boolean userUpdated = false;
      // Same attempt rules as createUserOnIntercom, with User.update in place of User.create.
      while ((counter++ < MAX_ATTEMPTS) && (!userUpdated)) {
        try {
          exceptionThrown = false;
          user = User.update(user);
        } catch (IntercomException ex) {
          if (CODE_503.equals(ex.getFirstError().getCode())) {
            exceptionThrown = true;
            LOGGER.error("Exception 503 when updating user {}. Retrying...", email);
          } else {
            counter = MAX_ATTEMPTS;
            exceptionThrown = true;
            LOGGER.error(UNKNOWN_ERROR_INTERCOM, email, ex);
          }

        } catch (Exception e) {
          counter = MAX_ATTEMPTS;
          exceptionThrown = true;
          LOGGER.error(UNKNOWN_ERROR_INTERCOM, email, e);
        } finally {
          sleep();
          if (!exceptionThrown) {
            userUpdated = true;
            LOGGER.debug("User: {} Updated on Intercom.", email);
          }

        }
      }


    } catch (Exception ex) {
      LOGGER.error(UNKNOWN_ERROR_INTERCOM, email, ex);
    }
  }

  /**
   * Interruption is logged and the interrupt flag is set again, so later sleeps in the same loop
   * return at once and the remaining tries run with no pause.
   */
  private void sleep() {
    try {
      Thread.sleep(TIME_BETWEEN_REQUESTS);
    } catch (InterruptedException e) {
      LOGGER.error("Thread was interrupted", e);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Finds the user by user_id. On NotFoundException it creates the user without a company and with
   * CG_SignUp false, then records the session on the returned object. Any other lookup error is
   * logged, and no session is recorded.
   */
  @Async("intercomExecutor")
  @Override
  public void newSessionAsync(String email, String userId, Account account) {
    Intercom.setToken(intercomProperties.getToken());
    LOGGER.debug("About to create Intercom session for  {}", email);
    Map<String, String> userQuery = Maps.newHashMap();
    userQuery.put(USER_ID, userId);

    try {
      User user = User.find(userQuery);
      newSession(email, userId, user, account);
    } catch (NotFoundException e) {
      LOGGER.error("User : {} not found on intercom while creating session. Creating user now", email);
      User user = createUser(email, userId, false, account);
      newSession(email, userId, user, account);
    } catch (Exception ex) {
      LOGGER.error("Unexpected error checking for user on Intercom : {}", email, ex);
    }
  }

  @Async("intercomExecutor")
  @Override
  public void settingsEvent(String eventName, String userId) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();
    Event event = new Event()
        .setEventName(eventName)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId);
    sendIntercomEvent(event, userId, eventName);
  }

  /**
   * The user's email is read from the database only for log messages, so userId must parse as a
   * long and match a stored user. action appears only in the success log.
   */
  private void sendIntercomEvent(Event event, String userId, String action) {
    int counter = 0;
    boolean exceptionThrown = false;
    boolean eventCreated = false;
    while ((counter++ < MAX_ATTEMPTS) && (!eventCreated)) {
      try {
        exceptionThrown = false;
        // The created event returned by the call is not kept.
        Event.create(event);
      } catch (IntercomException ex) {
        if (CODE_503.equals(ex.getFirstError().getCode())) {
          exceptionThrown = true;
          LOGGER.error("Exception 503 when creating event for user {}. Retrying...", userDao
              .findById(Long.parseLong(userId))
              .orElseThrow()
              .getUserEmail());
        } else {
          exceptionThrown = true;
          LOGGER.error("Unexpected Error creating intercom event for for user {}", userDao
              .findById(Long.parseLong(userId))
              .orElseThrow()
              .getUserEmail(), ex);
          counter = MAX_ATTEMPTS;
        }
      } catch (Exception e) {
        exceptionThrown = true;
        LOGGER.error("Unexpected Error creating intercom event for for user {}", userDao
            .findById(Long.parseLong(userId))
            .orElseThrow()
            .getUserEmail(), e);
        counter = MAX_ATTEMPTS;
      } finally {
        sleep();
        if (!exceptionThrown) {
          eventCreated = true;
          LOGGER.debug("Event {} for User: {} Created on Intercom.", action, userDao
              .findById(Long.parseLong(userId))
              .orElseThrow()
              .getUserEmail());
        }
      }
    }
  }

  /**
   * The email lookup runs before any Intercom call, so a non-numeric or unknown userId throws
   * before anything is sent. Only NotFoundException from the Intercom lookup is handled; any other
   * lookup error leaves the async method.
   */
  @Async("intercomExecutor")
  @Override
  public void updateUsageTier(String userId, String tier, boolean isUpgrade, String couponCode, Account account) {
    Intercom.setToken(intercomProperties.getToken());
    Date now = new Date();
    String userEmail = userDao.findById(
        Long.parseLong(userId))
        .orElseThrow()
        .getUserEmail();

    Map<String, String> userQuery = Maps.newHashMap();
    userQuery.put(USER_ID, userId);
    User intercomUser;
    try {
      intercomUser = User.find(userQuery);
    } catch (NotFoundException nfe) {
      LOGGER.error("User : {} not found on intercom while changing usage tier. Creating user now", userEmail);
      intercomUser = createUser(userEmail, userId, false, account);
    }


    // The object sent in the update then carries only these two custom attributes.
    Map<String, CustomAttribute> attrib = Maps.newHashMap();
    attrib.put(CUSTOME_ATR_USAGE_TIER, CustomAttribute.newStringAttribute(CUSTOME_ATR_USAGE_TIER, tier));
    attrib.put("coupon code", CustomAttribute.newStringAttribute("coupon code", couponCode));
    intercomUser.setCustomAttributes(attrib);

    int counter = 0;
    boolean exceptionThrown = false;
    boolean userUpdated = false;
    while ((counter++ < MAX_ATTEMPTS) && (!userUpdated)) {
      try {
        exceptionThrown = false;
        intercomUser = User.update(intercomUser);

      } catch (IntercomException ex) {
        if (CODE_503.equals(ex.getFirstError().getCode())) {
          exceptionThrown = true;
          LOGGER.error("Exception 503 when updating user {}. Retrying...", userEmail);
        } else {
          counter = MAX_ATTEMPTS;
          exceptionThrown = true;
          LOGGER.error("Unknown error updating usage tier in Intercom: {}", userEmail, ex);
        }
      } catch (Exception e) {
        counter = MAX_ATTEMPTS;
        exceptionThrown = true;
        LOGGER.error("Unknown error updating usage tier in Intercom: {}", userEmail, e);
      } finally {
        sleep();
        if (!exceptionThrown) {
          userUpdated = true;
          LOGGER.debug("User: {} Updated on Intercom.", userEmail);
        }
      }
    }

    final String eventName;
    // For example, isUpgrade true with tier "Pro" gives the event "Upgraded to Pro". The event is
    // sent even when the user update above failed.
    if (isUpgrade) {
      eventName = "Upgraded to ";
    } else {
      eventName = "Downgraded to ";
    }


    Event event = new Event()
        .setEventName(eventName + tier)
        .setCreatedAt(now.getTime() / 1000)
        .setUserID(userId);

    // The label passed for logging lacks the tier name.
    sendIntercomEvent(event, userId, eventName);
  }

  @Async("intercomExecutor")
  @Override
  public void createAccountAsCompanyAsync(String accountId, String accountName, String expireDate, String usageTier) {
    LOGGER.debug("About to create intercom company account for {}", accountName);
    createAccountAsCompany(accountId, accountName, expireDate, usageTier);
  }

  /**
   * Public and synchronous; the createUser and update paths also call it to fill in a missing
   * company. It returns the server's copy on success, otherwise the unsaved local object.
   */
  public Company createAccountAsCompany(String accountId, String accountName, String expireDate, String usageTier) {
    Intercom.setToken(intercomProperties.getToken());
    Company newCompany = new Company().setName(accountName)
        .setCompanyID(accountId)
        .setPlan(new Company.Plan(usageTier))
        .addCustomAttribute(CustomAttribute.newStringAttribute(CUSTOME_ATR_EXPIRY, expireDate));

    int counter = 0;
    boolean exceptionThrown = false;
    boolean companyCreated = false;
    while ((counter++ < MAX_ATTEMPTS) && (!companyCreated)) {
      try {
        exceptionThrown = false;
        newCompany = Company.create(newCompany);
      } catch (IntercomException e) {
        if (CODE_503.equals(e.getFirstError().getCode())) {
          exceptionThrown = true;
          LOGGER.error("Exception 503 when creating account. Retrying...");
        } else {
          LOGGER.error("Unexpected error creating account {} on intercom", accountName, e);
          exceptionThrown = true;
          counter = MAX_ATTEMPTS;
        }
      } catch (Exception e) {
        LOGGER.error("Unexpected error creating account {} on intercom", accountName, e);
        exceptionThrown = true;
        counter = MAX_ATTEMPTS;
      } finally {
        sleep();
        if (!exceptionThrown) {
          companyCreated = true;
          LOGGER.debug("Account {} Created on Intercom.", accountName);
        }
      }
    }
    return newCompany;
  }

  @Async("intercomExecutor")
  @Override
  public void updateUserAccount(String userId, String email,
                                Account account) {

    Intercom.setToken(intercomProperties.getToken());

    // A null account is only logged, and nothing is sent.
    if (account != null) {

      Map<String, String> map = new HashMap<String, String>();
      map.put("company_id", String.valueOf(account.getId()));
      Company accountCompany;
      try {
        // Any lookup failure, not only a missing company, leads to creating it.
        accountCompany = Company.find(map);
      } catch (Exception ex) {
        accountCompany = createAccountAsCompany(String.valueOf(account.getId()), account.getAccountName(),
            convertExpiryDateToString(account.getExpiresOn()), account.getUsageTier().getName());
      }

      Map<String, String> userQuery = Maps.newHashMap();
      userQuery.put(USER_ID, userId);
      User user;
      try {
        // Only NotFoundException is handled; other errors from this lookup leave the method.
        user = User.find(userQuery);
      } catch (NotFoundException e) {
        LOGGER.error("User : {} not found on intercom while creating session. Creating user now", email);
        user = createUser(email, userId, false, account);
      }

      // Replace any existing companies with the current account
      CompanyCollection cc = user.getCompanyCollection();
      while (cc.hasNext()) {
        user.removeCompany(cc.next());
      }
      user.addCompany(accountCompany);
      // A single try, with no 503 retry and no sleep, unlike the other update paths.
      try {
        user = User.update(user);
        LOGGER.info("Updated: {}", user.getUserId());
      } catch (Exception ex) {
        LOGGER.error("could not update user in intercom {} : {}", user.getUserId(), ex.getMessage(), ex);
      }
    } else {
      LOGGER.error("Error updating account on intercom , account is null");
    }
  }

  @Async("intercomExecutor")
  @Override
  public void updateAccount(String accountId,
                            String accountName, Timestamp expires, Account account) {
    Intercom.setToken(intercomProperties.getToken());

    Map<String, String> map = Maps.newHashMap();
    map.put("company_id", String.valueOf(account.getId()));
    // Stays null when the lookup fails. The company created in the catch already has the new
    // expiry and plan, so the update below runs only for a company that was found. The lookup uses
    // account.getId(), while creation uses accountId.
    Company accountCompany = null;
    try {
      accountCompany = Company.find(map);
    } catch (Exception ex) {
      createAccountAsCompany(accountId, accountName,
          convertExpiryDateToString(expires), account.getUsageTier().getName());
    }

    if (accountCompany != null) {
      accountCompany.addCustomAttribute(CustomAttribute.newStringAttribute(CUSTOME_ATR_EXPIRY, convertExpiryDateToString(expires)));
      accountCompany.setPlan(new Company.Plan(account.getUsageTier().getName()));
      // Not wrapped in a try, so an error from Intercom here leaves the async method.
      Company.update(accountCompany);
    }
  }

  /**
   * Deletes each user first, then finds the company by name and deletes it with the usual retries.
   * A user whose lookup or deletion fails in performDeleteMultipleUsers is logged and skipped, so
   * the remaining users and the company are still deleted.
   */
  @Async("intercomExecutor")
  @Override
  public void deleteUsersAndAccount(List<String> userIds, String accountName) {
    Intercom.setToken(intercomProperties.getToken());
    int counter = 0;
    boolean userDeleted = false;
    boolean exceptionThrown = false;

    performDeleteMultipleUsers(userIds);

    while ((counter++ < MAX_ATTEMPTS) && (!userDeleted)) {
      try {
        exceptionThrown = false;
        Map<String, String> companyMap = new HashMap<>();
        companyMap.put("name", accountName);
        // The lookup is inside the loop, so a 503 from findCompany is retried as well as one from
        // deleteCompany.
        Company c = intercomApiWrapper.findCompany(companyMap);
        intercomApiWrapper.deleteCompany(c.getId());
      } catch (IntercomException ex) {
        if (CODE_503.equals(ex.getFirstError().getCode())) {
          exceptionThrown = true;
          LOGGER.error("Exception 503 when deleting user. Retrying...");
        } else {
          LOGGER.error(UNEXPECTED_ERROR_INTERCOM, accountName, ex);
          exceptionThrown = true;
          counter = MAX_ATTEMPTS;
        }
      } catch (Exception e) {
        LOGGER.error(UNEXPECTED_ERROR_INTERCOM, accountName, e);
        exceptionThrown = true;
        counter = MAX_ATTEMPTS;
      } finally {
        sleep();
        if (!exceptionThrown) {
          userDeleted = true;
          LOGGER.error("User {} Deleted on Intercom.", accountName);
        }
      }
    }
  }

  // Moves the timestamp to the end of its day and returns it in epoch seconds
  private String convertExpiryDateToString(Timestamp dt) {
    // A null date gives an empty string, which callers send as the Expiry value.
    if (dt == null) {
      return "";
    }
    Long longDt = dt.getTime();
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(longDt);
    // Calendar uses the JVM's default time zone. Milliseconds are not reset, and they are the
    // three digits the substring drops: 1234567890123 becomes "1234567890".
    c.set(Calendar.HOUR_OF_DAY, 23);
    c.set(Calendar.MINUTE, 59);
    c.set(Calendar.SECOND, 59);
    longDt = c.getTimeInMillis();
    return longDt.toString().substring(0, longDt.toString().length() - 3);
  }

  @Async("intercomExecutor")
  @Override
  public void deleteUserAsync(String id) {
    LOGGER.debug("About to delete intercom account for {}", id);
    deleteUser(id);
  }

  /**
   * Only NotFoundException is caught here; performDelete does its own retries for the delete call.
   */
  public void deleteUser(String id) {
    Intercom.setToken(intercomProperties.getToken());
    try {
      performDelete(id);
    } catch (NotFoundException e) {
      LOGGER.error("User {} not found on intercom", id, e);
    }
  }

  private void performDeleteMultipleUsers(List<String> userIds) {
    userIds.forEach(id -> {
      try {
        deleteUser(id);
      } catch (Exception e) {
        LOGGER.error(UNEXPECTED_ERROR_INTERCOM, id, e);
      }
    });
  }

  /**
   * The user is looked up once, outside the loop, so a lookup failure is not retried and goes to
   * the caller. Only the delete call gets the 503 retries.
   */
  public void performDelete(String userId) {
    Map<String, String> map = Maps.newHashMap();
    map.put(USER_ID, userId);
    User u = intercomApiWrapper.findUser(map);
    int counter = 0;
    boolean userDeleted = false;
    boolean exceptionThrown = false;
    while ((counter++ < MAX_ATTEMPTS) && (!userDeleted)) {
      try {
        exceptionThrown = false;
        intercomApiWrapper.deleteUser(u.getId());
      } catch (IntercomException ex) {
        if (CODE_503.equals(ex.getFirstError().getCode())) {
          exceptionThrown = true;
          LOGGER.error("Exception 503 when deleting user. Retrying...");
        } else {
          LOGGER.error(UNEXPECTED_ERROR_INTERCOM, u, ex);
          exceptionThrown = true;
          counter = MAX_ATTEMPTS;
        }
      } catch (Exception e) {
        LOGGER.error(UNEXPECTED_ERROR_INTERCOM, u, e);
        exceptionThrown = true;
        counter = MAX_ATTEMPTS;
      } finally {
        sleep();
        if (!exceptionThrown) {
          userDeleted = true;
          LOGGER.error("User {} Deleted on Intercom.", u);
        }
      }
    }
  }

}
