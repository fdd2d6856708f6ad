/*
 * Records audit entries for user events (failed and successful sign-in, anonymization, deletion,
 * email and bulk registration) by building UserActivity objects and saving them through the
 * activity store. Each method stamps the current time and an event type id. Sign-in events also
 * attach the request's app header through getAppInfo. Deletion and bulk registration credit the
 * entry to the session user rather than the affected user. Exceptions inside each method's try
 * block are caught, so a failed save does not reach the caller; some are logged as warnings and
 * others are dropped without a trace.
 */
package com.calvitra.service;

import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.domain.UserActivity;
import com.calvitra.domain.UserActivityStore;
import com.calvitra.domain.UserActivityType;
import com.calvitra.domain.UserStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserActivityService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserActivityService.class);

    @Autowired
    private HttpServletRequest theRequest;

    @Autowired
    private UserStore userDao;

    @Autowired
    private UserActivityStore userActivityDao;
    
    @Autowired
    private SessionDetails authenticationService;


    /**
     * The user is looked up by email ignoring case; an unknown email writes no entry, because an
     * activity needs a User to belong to.
     */
    public void setFailedLogin(String userEmail) {
        String description = "Failed sign in attempt.";

        try {
            User user = userDao.findByUserEmailIgnoreCase(userEmail);
            if (user != null) {
                Date now = new Date();
                UserActivity activity = UserActivity.builder()
                        .user(user)
                        .eventType(UserActivityType.FAILED_LOGIN.getId())
                        .description(description)
                        .completedDate(now)
                        .appInfo(getAppInfo())
                        .build();
                userActivityDao.save(activity);
            }
        }catch(Exception e) {
            LOGGER.warn("Could not record failed sign in activity", e);
        }
    }

    /**
     * A null user writes nothing. The entry is saved with the app header value taken from the
     * current request.
     */
    public void registerLogin(User user) {
        String description = "User signed in";
        try {
            if (user != null) {
                Date now = new Date();
                UserActivity activity = UserActivity.builder()
                        .user(user)
                        .eventType(UserActivityType.LOGIN.getId())
                        .description(description)
                        .completedDate(now)
                        .appInfo(getAppInfo())
                        .build();
                userActivityDao.save(activity);

            }
        }catch(Exception e) {
            LOGGER.warn("Could not record sign in activity", e);
        }
    }
    /**
     * Unlike the sign-in entries, this one carries no app info. Any exception while building or
     * saving is discarded without logging.
     */
    public void anonymizeUsers(User user) {
        String description = "Anonymized Users in Account";
        try {
            if (user != null) {
                Date now = new Date();
                UserActivity activity = UserActivity.builder()
                        .user(user)
                        .eventType(UserActivityType.ANONYMIZED.getId())
                        .description(description)
                        .completedDate(now)
                        .build();
                userActivityDao.save(activity);

            }
        }catch(Exception e) {}
    }
    
    /**
     * The string argument only appears in the description text. The entry is owned by the session
     * user performing the deletion. getSessionUser runs before the try block, so its exceptions
     * reach the caller.
     */
    public void deleteUser(String user) {
        String description = "Deleted user " + user;
        User sessionUser = authenticationService.getSessionUser();
        try {
            Date now = new Date();
            UserActivity activity = UserActivity.builder()
                    .user(sessionUser)
                    .eventType(UserActivityType.DELETE_USER.getId())
                    .description(description)
                    .completedDate(now)
                    .build();
            userActivityDao.save(activity);
        }catch(Exception e) {
            LOGGER.warn("Could not record delete user activity", e);
        }
    }
    
    /**
     * user.getUserEmail() is evaluated before the try block, so a null user throws
     * NullPointerException to the caller instead of being swallowed.
     */
    public void mailRegistration(User user) {
    	String description = "Registered user " + user.getUserEmail() + " via email.";
        try {
            Date now = new Date();
            UserActivity activity = UserActivity.builder()
                    .user(user)
                    .eventType(UserActivityType.EMAIL_USER_REGISTRATION.getId())
                    .description(description)
                    .completedDate(now)
                    .build();
            userActivityDao.save(activity);
        }catch(Exception e) {}
    }
    
    public void multipleRegistration(Map<String, List<String>> registrationMap) {
    	User sessionUser = authenticationService.getSessionUser();
    	try {
    		for(Map.Entry<String, List<String>> registration : registrationMap.entrySet()) {
    			String description = "";
    			switch (registration.getKey()) {
    				case "success": description = "Successful registration: ";
    					break;
    				
    				case "maxed": description = "Failed registration - Account maxed for user: ";
					break;
				
    				case "existing": description = "Failed registration - Already existing user: ";
					break;
					
    				case "invalid": description = "Failed registration - Invalid user email: ";
					break;
    			}
    			
    			for(String user : registration.getValue()) {
    				Date now = new Date();
    				String finalDescription = description + user;
    				UserActivity activity = UserActivity.builder()
    						.eventType(UserActivityType.USER_REGISTRATION.getId())
    						.user(sessionUser)
    						.description(finalDescription)
    						.completedDate(now)
    						.build();
					userActivityDao.save(activity);
    			}
    		}
    		
    	} catch(Exception e) {}
    	
    	
    }
    
    /**
     * Returns the header trimmed, so "  web " becomes "web". A missing or all-whitespace header
     * yields an empty string, never null.
     */
    protected  String getAppInfo() {
        String appInfo = theRequest.getHeader("X-VT-APP");
        return ( appInfo != null && !appInfo.trim().equals("") ) ? appInfo.trim() : "";
    }

}
