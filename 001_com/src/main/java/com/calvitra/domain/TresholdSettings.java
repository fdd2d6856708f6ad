/*
 * Keeps the current session user's Thresholds loaded from ThresholdsStore. The proxy lets
 * singleton beans inject this bean while each HTTP session gets its own instance. getThresholds
 * reloads lazily: when the held object's getObjectMonitor() returns null, it calls
 * initializeUser(null), which falls back to the user stored in SessionDetails.
 */
package com.calvitra.domain;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Session-scoped holder for the current user's tresholds.
 */
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TresholdSettings implements Serializable {

  private static final Logger LOGGER = LoggerFactory.getLogger(TresholdSettings.class);
  
  @Autowired
  public ThresholdsStore threshDao;

  @Autowired
  SessionDetails sessionDetails;

  private Thresholds userThresholds;

  /**
   * Starts with an empty Thresholds, so getThresholds can call getObjectMonitor without a null
   * check and triggers the first load.
   */
  public TresholdSettings() {
    userThresholds = new Thresholds();
  }

  /**
   * A null argument means the user is taken from the session. If none is found there either, the
   * method returns early and the held thresholds stay unchanged.
   */
  public void initializeUser(User sessionUser) {

    User user = sessionUser;

    if (user == null) {
      user = sessionDetails.getSessionUser();
      if (user == null) {
        return;
      }
    }

    LOGGER.info("reinitializing tresholds for user {}", user.getUserEmail());

    Thresholds found = threshDao.findByUserId(user.getId());
    userThresholds = found != null ? found : new Thresholds();

  }

  public Thresholds getThresholds() {
    if (userThresholds.getObjectMonitor() == null) {
      if (sessionDetails.getSessionUser() != null) {
        LOGGER.warn("Looks like server hot deployed and use has session active. Loading usage again...");
      }
      initializeUser(null);
    }

    return userThresholds;
  }

  /**
   * Does not depend on the session; it only asks Thresholds for a freshly created default set.
   */
  public static Thresholds getDefaults() {
    return Thresholds.createDefaultThresholds();
  }


}
