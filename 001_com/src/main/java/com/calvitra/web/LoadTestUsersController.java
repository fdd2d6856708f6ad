/*
 * Bulk-creates and bulk-deletes load test users. Each user is addressed by an email built as
 * emailPart1 + index + emailPart2 for indexes 0 to numberOfUsers - 1. Creation goes through
 * RegistrationService with the unlimited usage tier and one fixed password. Deletion removes each
 * user's thresholds, monthly usage reports and usage tier link before the user itself. Both
 * endpoints return the loadTestSuccess view and report their counts only in the log.
 */
package com.calvitra.web;

import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.RegistrationService;
import com.calvitra.utils.CryptUtil;

import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller used to register (or delete) any number of load test users.
 *
 */
@Controller("loadTest")
@RequestMapping("/loadtest")
public class LoadTestUsersController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadTestUsersController.class);

    @Autowired
    UserStore userDao;

    @Autowired
    RegistrationService registrationService;

    @Autowired
    ThresholdsStore thresholdDao;

    @Autowired
    UsageTierStore usageTierStore;

    @Autowired
    UsageTierUserStore usageTierUserDao;

    @Autowired
    MonthlyUsageReportStore monthlyUsageReportDao;

    @Autowired
    AuthenticationService authenticationService;

    /*
     * A simple dummy GET API to check if the deployment is up and running before attempting to bulk register
     * the new users
     */
    @GetMapping("/healthCheck")
    @ResponseBody
    public final String healthCheck() {
        // The constant body lets a client confirm that the deployment answers before it sends a
        // bulk request.
        return "Running!";
    }

    @PostMapping("/usersetup")
    public String userSetup(@RequestParam("numberOfUsers") int numberOfUsers,
                            @RequestParam("emailPart1") String emailPt1,
                            @RequestParam("emailPart2") String emailPt2 )
    {
        int successful = 0;
        int failed = 0;

        // With emailPart1 "user", emailPart2 "x" and numberOfUsers 3, this registers user0x,
        // user1x and user2x. A count of zero or less registers nobody.
        for (int i = 0; i < numberOfUsers; i++) {
            // The usage tier and the user object are only built as far as needed to call the registration service.
            UsageTier ut = usageTierStore.findOneByNameIgnoreCase("unlimited");
            User newUser = User.builder()
                    .userEmail(emailPt1 + i + emailPt2)
                    .userPass(CryptUtil.hashPassword("Password1"))
                    .isEmailActivationRequired(false)
                    .build();
            try {
                // Only the email, activation flag, tier and hashed password are set explicitly.
                // The other builder fields are passed as the builder leaves them, and null is
                // passed for the argument after the tier.
                registrationService.registration(newUser.getUserEmail(), newUser.getSocialId(),  newUser.getFirstName(),
                        newUser.getLastName(), newUser.getAccount(), newUser.isEmailActivationRequired(), ut,
                        null, false, false, newUser.getUserPass());
                successful++;
            } catch (URISyntaxException e) {
                failed++;
            }
        }
        LOGGER.info("Successfully bulk registered {} load test users, failed to load {} users", successful , failed);
        return "loadTestSuccess";
    }

    /*
     * Deletes the load test users whose emails are built from the given parts and index.
     */
    @PostMapping("/userdelete")
    public String userDelete(@RequestParam("numberOfUsers") int numberOfUsers,
                                   @RequestParam("emailPart1") String emailPt1,
                                   @RequestParam("emailPart2") String emailPt2)
    {
        int usersDeleted = 0;
        // Dereferenced only in the single-user branch, where its id identifies who performs the
        // deletion.
        User userSession = authenticationService.getSessionUser();

        for (int i = 0; i < numberOfUsers; i++) {
            String userEmail = emailPt1 + i + emailPt2;

            // find number of entries that exist in DB for each email
            long userEmailCount = userDao.countByUserEmailIgnoreCase(userEmail);

            // check if there is more than one entry
            if (userEmailCount > 1) {
                LOGGER.info("{} test users found to have email -> {}", userEmailCount, userEmail);
                    User[] groupOfUsers = userDao.findGroupByUserEmailIgnoreCase(userEmail);

                    // The loop runs up to the count, not the array length, so the group lookup
                    // must return at least that many users.
                    for (int j = 0; j < userEmailCount; j++) {
                        // retrieve all user information tied to user so each piece can be deleted appropriately
                        UsageTierUser usageTierToDelete = usageTierUserDao.findUsageTierByUserId(groupOfUsers[j].getId());
                        Thresholds thresholdToDelete = thresholdDao.findByUserId(groupOfUsers[j].getId());
                        List<MonthlyUsageReport> monthlyReportToDelete =
                                monthlyUsageReportDao.findByUserIdOrderByStartDateDesc(groupOfUsers[j].getId());

                        // Related records go first. This branch then removes the user through
                        // userDao.deleteById rather than RegistrationService.
                        thresholdDao.delete(thresholdToDelete);
                        for (MonthlyUsageReport m : monthlyReportToDelete) {
                            monthlyUsageReportDao.delete(m);
                        }
                        usageTierUserDao.delete(usageTierToDelete);
                        userDao.deleteById(groupOfUsers[j].getId());
                        usersDeleted++;
                    }
            } else {
                // Covers a count of zero or one. A null result means no user has this email, so
                // the index is skipped without being counted.
                User user = userDao.findByUserEmailIgnoreCase(userEmail);
                if (user == null) {
                    continue;
                }

                // retrieve all user information tied to user so each piece can be deleted appropriately
                UsageTierUser usageTierToDelete = usageTierUserDao.findUsageTierByUserId(user.getId());
                Thresholds thresholdToDelete = thresholdDao.findByUserId(user.getId());
                List<MonthlyUsageReport> monthlyReportToDelete =
                        monthlyUsageReportDao.findByUserIdOrderByStartDateDesc(user.getId());

                thresholdDao.delete(thresholdToDelete);
                for (MonthlyUsageReport m : monthlyReportToDelete) {
                    monthlyUsageReportDao.delete(m);
                }
                usageTierUserDao.delete(usageTierToDelete);

                // usersDeleted grows only when RegistrationService succeeds. A failure is logged
                // and the loop moves on, while the related records removed above stay deleted.
                try {
                    registrationService.deleteUserByIdAndEmail(user.getId(), user.getUserEmail(), userSession.getId());
                    usersDeleted++;
                } catch (Exception e) {
                    LOGGER.error("Error deleting user id {}", user.getId(), e);
                }
            }
        }

        LOGGER.info("Successfully bulk deleted {} load test users", usersDeleted);
        return "loadTestSuccess";
    }
}
