package com.calvitra.web;

import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.DeleteUserException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.RegistrationService;
import com.calvitra.utils.CryptUtil;

import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({"/restSubmit"})
public class RestSubmissionController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RestSubmissionController.class);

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

	/*********************************************************************************************************
	 * Simple check that the submission endpoint is up.
	 * 
	 * @return - the text "Running!".
	 */
    @PostMapping({"/"})
    public final @ResponseBody
    String submitDoc()
    {
		// Fixed body used only as a liveness check; nothing is read or stored.
		return "Running!";
    }
	
	/*********************************************************************************************************
	 * Bulk creation of users for load testing purposes.  Will create a number of users and assign the username 
	 * and password accordingly.
	 *
	 * @return loadTestSuccess HTML view.
	 */
	@PostMapping({"/usersetup"})
	public String  userSetup(@RequestParam(value="numberOfUsers") int numberOfUsers, @RequestParam(value="emailPart1") String emailPt1, @RequestParam(value="emailPart2") String emailPt2) {
		int successful = 0;
		int failed = 0;
		// Each iteration builds a User only to carry field values into registration; unset builder
		// fields such as social id and names are passed through as they are.
		for (int i = 0; i < numberOfUsers; i++) {
			User u = User.builder()
					.userEmail(emailPt1+i+emailPt2)
					.userPass(CryptUtil.hashPassword("Password1"))
					.isEmailActivationRequired(false)
					.build();
			try {
				// Only URISyntaxException is counted as a failure and lets the loop continue; any
				// other exception aborts the remaining registrations.
				registrationService.registration(u.getUserEmail(), u.getSocialId(), u.getFirstName(), u.getLastName(), u.getAccount(), u.isEmailActivationRequired(), null, null, true, u.isCGSignup(), u.getUserPass());
				successful++;
			} catch (URISyntaxException e) {
				failed++;
			}
		}
		LOGGER.info("Successfully bulk registered {} load test users, failed to load {} users", successful, failed);
		return "loadTestSuccess";
	}

	/*********************************************************************************************************
	 * Bulk deletion of users created for load testing purposes.  Will delete the group of users and all related
	 * data.
	 *
	 * @return loadTestSuccess HTML view.
	 */
	@PostMapping({"/userdelete"})
	public String  userDelete(@RequestParam(value="numberOfUsers") int numberOfUsers, @RequestParam(value="emailPart1") String emailPt1, @RequestParam(value="emailPart2") String emailPt2){
		int usersDeleted = 0;
		// The session user's id is passed to the service delete below as the acting user.
		User userSession = authenticationService.getSessionUser();
		for(int i=0; i < numberOfUsers; i++){
			String userEmail = emailPt1+i+emailPt2;
			// The email count chooses the branch. Above one, each duplicate is removed directly
			// through the stores; exactly one goes through RegistrationService; zero skips the
			// index.
			long userEmailCount = userDao.countByUserEmailIgnoreCase(userEmail);
			if(userEmailCount > 1){
				LOGGER.info("{} test users found to have email -> {}", userEmailCount, userEmail);
				User[] groupOfUsers = userDao.findGroupByUserEmailIgnoreCase(userEmail);
				for(int j=0; j < userEmailCount; j++){
					// For each duplicate, its tier, thresholds and reports are loaded before
					// anything is deleted, then removed in a fixed order. Dependent rows go first
					// and the user row goes last, so no dependent row is left pointing at a
					// removed user.
					UsageTierUser usageTierToDelete = usageTierUserDao.findUsageTierByUserId(groupOfUsers[j].getId()); //Get Usage tier
					Thresholds thresholdToDelete = thresholdDao.findByUserId(groupOfUsers[j].getId());  //Get User thresholds
					List<MonthlyUsageReport> monthlyReportToDelete = monthlyUsageReportDao.findByUserIdOrderByStartDateDesc(groupOfUsers[j].getId());
					thresholdDao.delete(thresholdToDelete); //Delete thresholds from DB
					for (MonthlyUsageReport m: monthlyReportToDelete) {		//Delete monthly report list
						monthlyUsageReportDao.delete(m);
					}
					usageTierUserDao.delete(usageTierToDelete); //Delete from User Tier DB
					// This branch deletes the user row straight from the store instead of calling
					// RegistrationService, so any extra work that service does is skipped here.
					userDao.deleteById(groupOfUsers[j].getId()); //Delete user

					usersDeleted++;

				}
			}else if (userEmailCount == 1) {

				// A single match uses the plain lookup, and its dependent rows are removed before
				// the service call.
				User user = userDao.findByUserEmailIgnoreCase(userEmail);
				UsageTierUser usageTierToDelete = usageTierUserDao.findUsageTierByUserId(user.getId()); //Get Usage tier
				Thresholds thresholdToDelete = thresholdDao.findByUserId(user.getId());  //Get User thresholds
				List<MonthlyUsageReport> monthlyReportToDelete = monthlyUsageReportDao.findByUserIdOrderByStartDateDesc(user.getId());
				thresholdDao.delete(thresholdToDelete); //Delete thresholds from DB
				for (MonthlyUsageReport m : monthlyReportToDelete) {        //Delete monthly report list
					monthlyUsageReportDao.delete(m);
				}
				usageTierUserDao.delete(usageTierToDelete); //Delete from User Tier DB
				// If the service delete throws, the error is logged and the user is not counted.
				// The thresholds, reports and tier removed above stay deleted.
				try {
					registrationService.deleteUserByIdAndEmail(user.getId(), user.getUserEmail(), userSession.getId());
					usersDeleted++;
				} catch (DeleteUserException e) {
					LOGGER.error("Error deleting user id {}", user.getId(), e);
				}

			}
		}
		// The total counts users from both branches.
		LOGGER.info("Successfully bulk deleted {} load test users", usersDeleted);
		return "loadTestSuccess";
	}
	
}
