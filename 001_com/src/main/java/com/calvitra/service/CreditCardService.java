/*
 * Links the app's users to Chargebee subscriptions, and is active only outside the on-premise
 * profile. getCheckoutPageUrl opens an embedded hosted checkout tagged with the session user's id
 * in the cf_user_id customer field. verifyCheckoutSuccess later reads that page back, checks the
 * id and, through hostedPageSuccess, moves the account to the plan's usage tier and clears its
 * expiry. expireUser and processCancellation handle webhook events by setting an expiry on premium
 * accounts and syncing it to Intercom. Each Chargebee call is preceded by Environment.configure
 * with the site and key fields, so every method works on its own.
 */
package com.calvitra.service;

import com.chargebee.Environment;
import com.chargebee.Result;
import com.chargebee.exceptions.InvalidRequestException;
import com.chargebee.models.Customer;
import com.chargebee.models.Event;
import com.chargebee.models.HostedPage;
import com.chargebee.models.Plan;
import com.chargebee.models.PortalSession;
import com.chargebee.models.Subscription;
import com.chargebee.org.json.JSONException;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.chargebee.CheckoutResult;
import com.calvitra.domain.chargebee.HostedCheckoutPage;
import com.calvitra.exceptions.ChargebeeRecordsDontMatchWriter;
import com.calvitra.exceptions.CreditCardServiceException;
import com.calvitra.exceptions.SetUsageTierAtAccountException;
import com.calvitra.exceptions.UserDoesNotExistException;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.utils.DateUtils;

import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("!on-premise")
@Service
public class CreditCardService {
   private static final String ERROR ="Error";

   private static final Logger LOGGER = LoggerFactory.getLogger(CreditCardService.class);

   /**
    * Custom customer field that carries the local user id through Chargebee; it is written at
    * checkout and read back by the verification and webhook handlers.
    */
   private static final String CF_USER_ID = "cf_user_id";

   /**
    * Key of the event payload object that holds the customer and subscription records.
    */
   public static final String CONTENT = "content";

   @Autowired
   private UserManagementService userManagementService;
   @Autowired
   private UsageTierUserService usageTierUserService;
   @Autowired
   UsageTierStore usageTierStore;
   @Autowired
   private UserStore userStore;
   @Autowired
   private AccountStore accountStore;
   @Autowired
   private AuthenticationService authService;
   @Autowired
   private UserRoleService userRoleService;
   @Autowired
   private IntercomService intercomService;

    /**
    * The site name of the VT Writer account on Chargebee.
    */
   @Value("${chargebee.site}")
   private String chargebeeSite;
   /**
    * This is the Chargbee Api Key used in their setup.
    * It's a fairly important piece of info so don't put it in source control.
    */
   @Value("${chargebee.api_key}")
   private String chargebeeApiKey;
   /**
    * The plan name used for direct purchases of this service.
    */
   @Value("${chargebee.plan_name}")
   private String chargebeePlanName;

   @Autowired
   private EmailService emailService;

    public HostedCheckoutPage getCheckoutPageUrl() {
        HostedCheckoutPage hp = null;
        try {
            // The session user's id goes into cf_user_id below, and verifyCheckoutSuccess compares
            // it with the user who returns, so checkout must be finished by the same session user.
            // On success the page has pageOk true plus its id and URL; request and I/O failures
            // instead give pageOk false, no id or URL, and a support message.
            User user = this.authService.getSessionUser();

            // Configure Chargebee with the site name
            Environment.configure(this.chargebeeSite, this.chargebeeApiKey);

            // Goes to Checkout and gives a URL link to open the Hosted Page
            HostedPage.CheckoutNewRequest chReq = HostedPage.checkoutNew().
                    subscriptionPlanId(chargebeePlanName).
                    customerEmail(user.getUserEmail()).
                    customerFirstName(user.getFirstName()).
                    customerLastName(user.getLastName()).
                    param("customer[" + CF_USER_ID + "]",user.getId());

            // Embedding and iframe messaging make Chargebee return a page meant to be shown inside
            // the app rather than reached by redirect.
            chReq.embed(Boolean.TRUE).iframeMessaging(Boolean.TRUE); // this will use the iFrame. remove if we need Full Redirect

            Result responseResult = chReq.request();

            hp = HostedCheckoutPage.builder().hostedPageId(responseResult.hostedPage().id()).siteName(chargebeeSite).url(responseResult.hostedPage().url()).pageOk(true).build();
            return hp;

        } catch (InvalidRequestException ex) {
            LOGGER.error("Error when requesting Checkout Page. {}", ex.getMessage());
        } catch (IOException e) {
            LOGGER.error("Unexpected error on payment. {}", e.getMessage());
        }
        hp = HostedCheckoutPage.builder().hostedPageId(null).siteName(chargebeeSite).url(null).pageOk(false).message("An error occurred processing your payment. Contact support").build();
        return hp;
    }

    public CheckoutResult verifyCheckoutSuccess(String hostedPageId){
        // Stays "Error" unless a failed checkout reports a specific card error, which then becomes
        // the result message.
        String msg = ERROR;
        try {

            User user = this.authService.getSessionUser();
            // With no session user nothing can be credited, so the method fails before contacting
            // Chargebee.
            if (user == null) {
                return CheckoutResult.builder().success(false).message(ERROR).build();
            }

            // Read before any upgrade so hostedPageSuccess can compare the purchased tier with the
            // tier the session has now.
            UsageTier usageTierSession = this.usageTierUserService.getUsageTierSession();
            Environment.configure(this.chargebeeSite, this.chargebeeApiKey);

            Result result = HostedPage.retrieve(hostedPageId).request();
            HostedPage hostedPage = result.hostedPage();

            // Any state other than SUCCEEDED goes to the failure branch and ends in an
            // unsuccessful result.
            if (hostedPage.state().equals(HostedPage.State.SUCCEEDED)) {

                Long userIdTransaction = hostedPage.content().customer().optLong(CF_USER_ID);

                // Scenario 1: Validate if a POST was simulated across accounts
                if (!user.getId().equals(userIdTransaction)) {
                    LOGGER.warn("Payment process: Users don't match.");
                    // The generic handler below catches this exception, so the caller gets an
                    // unsuccessful result with the message "Error" rather than the exception.
                    throw new CreditCardServiceException("Payment process: Users don't match.");
                }

                // Scenario 2: Happy Path (Successful Payment Transaction)
                String subscriptionId = hostedPage.content().subscription().id();
                String customerId = hostedPage.content().subscription().customerId();
                String planId = hostedPage.content().subscription().planId();
                String couponCode = "";
                // Only the first coupon on the subscription is passed on; with no coupons an empty
                // code is used.
                if (!hostedPage.content().subscription().coupons().isEmpty()) {
                    couponCode = hostedPage.content().subscription().coupons().get(0).couponId();
                }
                result = Plan.retrieve(planId).request();
                Plan plan = result.plan();

                // The tier to grant is read from the plan's cf_usage_tier_id custom field, not
                // from the plan id. A missing field raises JSONException and ends in the failure
                // result.
                String tierId = plan.jsonObj.getString("cf_usage_tier_id");
                return hostedPageSuccess(user, usageTierSession, subscriptionId, couponCode, customerId, tierId);
            }
            else {

                // Scenario 3: Transaction was NOT success (failing card, etc)
                if (hostedPage.checkoutInfo() != null) {
                    if (hostedPage.checkoutInfo().getJSONArray("checkout_submit") != null) {
                        // Takes the error message of the first checkout_submit entry, such as a
                        // declined-card text, and returns it to the user.
                        msg = hostedPage.checkoutInfo().getJSONArray("checkout_submit").getJSONObject(0).getJSONObject("errors").getString("error_msg");
                        LOGGER.info(msg);
                    }
                    else {
                        LOGGER.warn("Problem while processing user id {}'s payment method.", user.getId());
                    }
                }
                else {
                    LOGGER.warn("Problem while processing user id {}'s payment method.", user.getId());
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error retrieving plan when completing checkout process", e);
        } catch (JSONException e) {
            LOGGER.error("Error paring JSON when completing checkout process", e);
        } catch (Exception e) {
            LOGGER.error("Error completing checkout process", e);
        }
        return CheckoutResult.builder().success(false).message(msg).build();
    }

    /**
     * The upgrade goes ahead when the purchased tier's name differs from the session tier,
     * ignoring case, or when the account has any expiry set. For example, buying tier "Premium"
     * while the session tier is "premium" and the account has no expiry returns an unsuccessful
     * result and changes nothing. Any failure, including an unknown or non-numeric tier id, is
     * wrapped in CreditCardServiceException.
     */
    public CheckoutResult hostedPageSuccess(User user, UsageTier usageTierSession, String subscriptionId, String couponCode, String customerId, String tierId) throws CreditCardServiceException {
        try {
            UsageTier ut = this.usageTierStore.findById(Long.parseLong(tierId)).orElseThrow(); // Throws exception if tier not in DB

            // Scenario 4: Same tier is selected on an account that has not expired
            if (!ut.getName().equalsIgnoreCase(usageTierSession.getName()) || user.getAccount().getExpiresOn() != null) {
                // Tiers and roles change first, then the expiry is cleared and the customer id
                // recorded, and the session is rebuilt last so that it reflects the new tier.
                changeUserTiers(user, ut, subscriptionId, couponCode);
                setAccountExpiredNull(user);
                userManagementService.setCustomerIdUser(user, customerId);
                this.authService.initiazeSessionComponents(user); // start a new session with the upgrade
            } else
                return CheckoutResult.builder().success(false).message(ERROR).build();

            LOGGER.info("User {} has upgraded their account to {}", user.getUserEmail(), ut.getName());
            return CheckoutResult.builder().success(true).message("Thanks for upgrading! <br/><br/>Your account has been updated and "
                + "VT Writer Premium level features have been unlocked.<br/><br/>A receipt for this transaction has been email to " + user.getUserEmail()).build();
        } catch (Exception e) {
            throw new CreditCardServiceException("Error while processing payment", e);
        }
    }

    /**
     * Opens a self-service portal session for the session user's payment customer, which returns
     * to the given URL afterwards. Any failure is logged and the method returns null, so callers
     * must check for it.
     */
    public PortalSession generatePortalSessionSSO(URL url)  {

       PortalSession portalSession = null;

       try {

           UsageTierUser usageTierUser = usageTierUserService.getUsageTierUserSession();
           Environment.configure(this.chargebeeSite, this.chargebeeApiKey);

           Result result =
                   PortalSession.create().
                           redirectUrl(url.toString()).
                           customerId(String.valueOf(usageTierUser.getUser().getPaymentCustomerId())).request();

           portalSession = result.portalSession();

       } catch (Exception e) {
           LOGGER.error("Error creating portal session. {}", e.getMessage());
       }

       return portalSession;
    }

    /**
     * Handles a payment-failure webhook: the account of the user named by cf_user_id expires at
     * once, but only when that user's tier is premium, and other users are only logged.
     */
    public void expireUser(Event event) throws JSONException, UserDoesNotExistException {

        try {
            Customer customer = new Customer(event.jsonObj.getJSONObject(CONTENT).getJSONObject("customer"));
            // Check cf_user_id and get its paired User obj
            long customerID = customer.optInteger(CF_USER_ID);

            User user = this.userStore.findById(customerID).orElse(null);
            if (user == null) {
                LOGGER.error("Payment failure webhook provided cf_user_id {} but they were not detected in Writer.", customerID);
                // An unknown user id is logged and reported as UserDoesNotExistException, which
                // the handler below logs again and rethrows.
                throw new UserDoesNotExistException();
            }

            // Check the Users account and get the expiresOn date, the user is paying for service
            if (this.usageTierUserService.getUsageTierByUserId(user.getId()).isPremium()) {

                Timestamp expiresOn = new Timestamp(System.currentTimeMillis());
                user.getAccount().setExpiresOn(expiresOn);
                // Intercom receives the new expiry before the account row is saved.
                this.intercomService.updateAccount(String.valueOf(user.getAccount().getId()), user.getAccount().getAccountName(), user.getAccount().getExpiresOn(), user.getAccount());
                this.accountStore.save(user.getAccount());
                LOGGER.info("Successfully expired user_id {} with date {}", customerID, expiresOn);
            }
            else {
                LOGGER.error("User_id {} was not in a credit card paying tier.", user.getId());
            }
        }
        catch(Exception e) {
            LOGGER.error("CreditCardService failed to set the Users account to expired. Event: {}",event);
            // Rethrowing the caught Exception still fits the narrower throws clause, because the
            // checked exceptions the try block can raise are only JSONException and
            // UserDoesNotExistException.
            throw e;
        }
    }

    /**
     * Handles a subscription-cancelled webhook. The email and cf_user_id must both resolve to the
     * same local user, and a premium account with no expiry is set to expire at the end of the
     * current term.
     */
    public void processCancellation(Event event) throws JSONException, ChargebeeRecordsDontMatchWriter, UserDoesNotExistException {

        try {
            Customer customer = new Customer(event.jsonObj.getJSONObject(CONTENT).getJSONObject("customer"));
            Subscription subscription = new Subscription(event.jsonObj.getJSONObject(CONTENT).getJSONObject("subscription"));
            Timestamp start = subscription.currentTermStart();
            // The expected end is the current term start moved forward one month by DateUtils; the
            // subscription's own term end is not read.
            Timestamp expectedTermEnd = DateUtils.incrementDateTo(start, Calendar.MONTH, 1);

            // Check the email provided and also check the cf_user_id. Both should be found in our DB and should be the same obj.
            String customerEmail = customer.email();
            long customerID = customer.optInteger(CF_USER_ID);
            User userByEmail = this.userStore.findByUserEmailIgnoreCase(customerEmail);
            User userByCustomerID = this.userStore.findById(customerID).orElse(null);

            // Make sure that what Chargebee provides for our 2 User identifiers is equal to the User data that we have
            if (userByEmail == null) {
                LOGGER.error("Cancellation webhook provided User with email {} but they were not detected in Writer.", customerEmail);
                throw new UserDoesNotExistException();
            }
            if (userByCustomerID == null) {
                LOGGER.error("Cancellation webhook provided cf_user_id {} but they were not detected in Writer.", customerID);
                throw new UserDoesNotExistException();
            }
            // The two lookups are compared by reference, so both must return the same loaded
            // instance; otherwise ChargebeeRecordsDontMatchWriter is thrown.
            if (userByEmail != userByCustomerID) {
                LOGGER.error("The email and ID provided by Chargebee for the User cancellations did not match our own records in Writer. Chargebee provided Cust obj ->\n{}", customer);
                throw new ChargebeeRecordsDontMatchWriter();
            }

            // Start processing payment cancellation
            if (this.usageTierUserService.getUsageTierByUserId(userByCustomerID.getId()).isPremium()) {
                Account userAccount = userByCustomerID.getAccount();
                // not expired means active subscription: cancelled in chargebee but was active in writer
                if (userAccount.getExpiresOn() == null) {
                    // Only an account without an expiry is changed, so an existing expiry, such as
                    // one set earlier by expireUser, is kept rather than moved to the term end.
                    userAccount.setExpiresOn(expectedTermEnd);
                    this.intercomService.updateAccount(String.valueOf(userAccount.getId()), userAccount.getAccountName(), userAccount.getExpiresOn(), userAccount);
                    this.accountStore.save(userAccount);
                    // The session is rebuilt so the cancelled user's session data picks up the new
                    // expiry.
                    this.authService.initiazeSessionComponents(userByCustomerID);
                    LOGGER.info("Sub successfully cancelled. User id was {}", customer.optInteger(CF_USER_ID));
                } else
                    LOGGER.info("User_id {} already has their account expiring on {}. Not overwriting with SUBSCRIPTION_CANCELLED event", userByCustomerID.getId(), userAccount.getExpiresOn());
            }
        }
        catch(Exception e) {
            LOGGER.error("CreditCardService failed to cancel subscription. Event: {}",event);
            throw e;
        }
    }

    /**
     * Sets the tier on the account object. For a team account it then updates the team tier and
     * every user in the account, passing the same subscription and coupon to each. In both
     * branches the purchasing user is made ADMIN.
     */
    public void changeUserTiers(User user, UsageTier ut, String subscriptionId, String couponCode) throws SetUsageTierAtAccountException {
        user.getAccount().setUsageTier(ut);
        if (user.getAccount().isTeamAccount()) {
            this.userManagementService.changeTeamAccountTier(ut, user.getAccount());
            for (User u : this.userStore.findByAccountId(user.getAccount().getId())) {
                this.userManagementService.changeUserTier(u, ut, subscriptionId, couponCode);
            }
            this.userRoleService.setRole(user.getId(), UserRole.Role.ADMIN);
        }
        else {
            this.userManagementService.changeUserTier(user, ut, subscriptionId, couponCode);
            this.userRoleService.setRole(user.getId(), UserRole.Role.ADMIN);
        }
    }

    /**
     * Clears the expiry, saves the account and then pushes the cleared value to Intercom;
     * hostedPageSuccess calls this after every accepted upgrade.
     */
    public void setAccountExpiredNull(User user) {
        user.getAccount().setExpiresOn(null);
        this.accountStore.save(user.getAccount());
        this.intercomService.updateAccount(String.valueOf(user.getAccount().getId()), user.getAccount().getAccountName(), user.getAccount().getExpiresOn(), user.getAccount());
    }
}
