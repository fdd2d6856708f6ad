/*
 * Serves the browser pages used to create, edit and delete accounts and users, and is active only
 * when the on-premise profile is off. The GET handlers fill a Spring model with one page of
 * account or user rows, sort state, lookup lists and a page title, then render a template. Each
 * POST handler validates its form values, calls an account, registration or user service, records
 * the outcome as a flash Message and redirects back to the listing, carrying the search query
 * along through getEncodedQuery. The handlers share no mutable state, only the injected stores and
 * services; the Message, title and RedirectAttributes are bound fresh for each request.
 */
package com.calvitra.web;

import com.google.common.base.Splitter;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountAdminView;
import com.calvitra.domain.AccountAdminViewStore;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AdminSortCriteria;
import com.calvitra.domain.Message;
import com.calvitra.domain.Title;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserAdminView;
import com.calvitra.domain.UserAdminViewStore;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.AccountConfigDTO;
import com.calvitra.domain.dto.EmailConfigDTO;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;
import com.calvitra.exceptions.AccountAlreadyExistsException;
import com.calvitra.exceptions.AccountDoesNotExistException;
import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.DeleteUserException;
import com.calvitra.exceptions.DuplicateDomainException;
import com.calvitra.exceptions.EmailEnabledException;
import com.calvitra.exceptions.NotInFutureException;
import com.calvitra.exceptions.NotTeamAccountException;
import com.calvitra.exceptions.PermissionException;
import com.calvitra.exceptions.SetUsageTierAtAccountException;
import com.calvitra.exceptions.TooManyUsersException;
import com.calvitra.exceptions.UserDoesNotExistException;
import com.calvitra.exceptions.VTInsightsNotEnabledException;
import com.calvitra.service.AccountService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.ExportRevisionHistoryService;
import com.calvitra.service.ReadabilityJobService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.UserManagementService;
import com.calvitra.utils.CryptUtil;
import com.calvitra.utils.DTOFactory;
import com.calvitra.view.ExportRevisionCSV;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Create and edit accounts and users via the browser.
 */

@Profile("!on-premise")
@Controller
@RequestMapping("/sandboxAdmin")
public class SandboxAdminController extends AbstractDefaultLayout {

    /**
     * Key under which every handler flashes its Message; addUser adds "Modal" to it, giving
     * "messageModal", so its results go under a separate key.
     */
    private static final String MESSAGE_TEXT = "message";
    /**
     * Fixed row count for every paged listing; with 45 matching rows the pages are 0, 1 and 2, and
     * totalPages in the model is 3.
     */
    private static final int PAGE_SIZE = 20;
    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxAdminController.class);
    public static final String PAGE_NUMBER = "pageNumber";
    public static final String SORT_CRITERIA = "sortCriteria";
    public static final String PAGE_SIZE_MODEL = "pageSize";
    public static final String TOTAL_PAGES_MODEL = "totalPages";
    public static final String QUERY_MODEL = "query";
    public static final String SORT_BY_MODEL = "sortBy";
    public static final String DIRECTION_MODEL = "direction";
    public static final String SHOW_QUARTZ_PROFILE_MODEL = "showQuartzProfile";
    public static final String ICON_MODEL = "icon";
    /**
     * Base redirect for the account handlers; getEncodedQuery adds the search query, so the
     * redirected listing keeps the filter.
     */
    public static final String REDIRECT_SANDBOX_ADMIN = "redirect:/sandboxAdmin";
    /**
     * Base redirect for the user handlers, also completed by getEncodedQuery.
     */
    public static final String REDIRECT_SANDBOX_ADMIN_USERS = "redirect:/sandboxAdmin/users";
    /**
     * deleteUser uses this text for success and for a NullPointerException, changing only the Message type.
     */
    public static final String THE_USER_HAS_BEEN_SUCCESSFULLY_DELETED = "The user has been successfully deleted.";

    /**
     * Used both for account-name lists and for looking up an account's name after a service call
     * to build success messages.
     */
    @Autowired
    private AccountStore accountDao;

    /**
     * Read-only listing source for the account page; supports paging, free-text search and exact
     * name lookup.
     */
    @Autowired
    private AccountAdminViewStore accountAdminViewDao;

    @Autowired
    private AccountService accountService;

    @Autowired
    private UsageTierStore usageTierStore;

    @Autowired
    private RegistrationService registrationService;

    /**
     * Paged user rows for the two user pages, filtered by account id or by a partial user or
     * account match.
     */
    @Autowired
    private UserAdminViewStore userAdminViewDao;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private UserManagementService userManagementService;

    @Autowired
    private ExportRevisionHistoryService revHistoryService;

    /**
     * Used only by deleteMultipleUsers to turn each typed email into a user before deleting it.
     */
    @Autowired
    private UserStore userDao;

    /**
     * Decides whether the Quartz link and pages are available, and lists and runs the jobs.
     */
    @Autowired
    ReadabilityJobService readabilityJobService;

    /**
     * Account listing page: builds a zero-based page request from the bound sort criteria, loads
     * either a filtered or an unfiltered page and puts it in the model with everything the index
     * template needs to redraw paging, sorting and search.
     */
    @GetMapping({"", "/"})
    public String page(Model model, AdminSortCriteria sortCriteria, @Param("query") String query,
                       @Param("pageNumber") Integer pageNumber, @Param("sortBy") String sortBy,
                       @Param("direction") String direction, @ModelAttribute("title") Title title) {

        // A missing page number means the first page; PageRequest counts from zero.
        if (pageNumber == null) {
            pageNumber = 0;
        }

        // Sort order comes from the AdminSortCriteria bound from the request; the user pages use
        // getSortCriteria instead.
        Pageable pageable = PageRequest.of(pageNumber, PAGE_SIZE, sortCriteria.getSortCriteriaAdmin());
        Page<AccountAdminView> pageAccounts;
        // Null or empty input lists every account. Whitespace-only input such as "  " is not
        // empty, so it goes to the search with the trimmed value "".
        if (query != null && !query.equals("")) {
            pageAccounts = accountAdminViewDao.findSelectAccounts(query.trim(), pageable);
        } else {
            pageAccounts = accountAdminViewDao.findAll(pageable);
        }

        model.addAttribute(PAGE_NUMBER, pageNumber);
        model.addAttribute(SORT_CRITERIA, sortCriteria);
        model.addAttribute("page", pageAccounts);
        model.addAttribute(PAGE_SIZE_MODEL, PAGE_SIZE);
        model.addAttribute(TOTAL_PAGES_MODEL, pageAccounts.getTotalPages());
        // The query is stored as typed, not trimmed, so the search box shows what the user
        // entered.
        model.addAttribute(QUERY_MODEL, query);
        model.addAttribute(SORT_BY_MODEL, sortBy);
        model.addAttribute(DIRECTION_MODEL, direction);
        model.addAttribute(ICON_MODEL, "svgs/user_admin.svg");
        // Controls whether the template offers the Quartz page link.
        model.addAttribute(SHOW_QUARTZ_PROFILE_MODEL, readabilityJobService.hasAccessToQuartzJobExecution());

        // Tiers in use feed the tier choices on the create and edit license forms.
        List<UsageTier> usageTiers = usageTierStore.findInUseUsageTiers();
        model.addAttribute("usageTiers", usageTiers);
        // The Title is a model attribute shared with the layout, so setting its fields here
        // changes the page header.
        title.setNormalText("Account Administration");
        title.setBoldText("");
        // The icon path gets a "../" prefix, while the ICON_MODEL value above has none.
        title.setIcon("../" + "svgs/user_admin.svg");

        return "sandboxAdmin/index";
    }

    /**
     * Finds accounts whose name equals the query, ignoring case, and renders the same index
     * template as page. It does not set pageNumber, pageSize or totalPages.
     */
    @GetMapping({"/getAccount"})
    public String getAccount(Model model, AdminSortCriteria sortCriteria, @Param("query") String query,
                             @Param("pageNumber") Integer pageNumber, @ModelAttribute("title") Title title) {

        if (pageNumber == null) {
            pageNumber = 0;
        }

        Pageable pageable = PageRequest.of(pageNumber, PAGE_SIZE, sortCriteria.getSortCriteriaAdmin());
        // The query is trimmed without a null check, so the request must supply it; a missing
        // value raises NullPointerException before the model is filled.
        Page<AccountAdminView> pageAccounts = accountAdminViewDao.findByAccountNameIgnoreCase(query.trim(), pageable);

        List<UsageTier> usageTiers = usageTierStore.findInUseUsageTiers();
        model.addAttribute("usageTiers", usageTiers);
        model.addAttribute(SORT_CRITERIA, sortCriteria);
        model.addAttribute("page", pageAccounts);
        model.addAttribute(QUERY_MODEL, query);
        model.addAttribute(ICON_MODEL, "svgs/user_admin.svg");
        title.setNormalText("Account Administration");
        title.setBoldText("");
        title.setIcon("../" + "svgs/user_admin.svg");
        return "sandboxAdmin/index";
    }

    /**
     * Creates an account from the create form. Checks run in order (max users, domains against the
     * email flag, roles, domains already owned elsewhere) before any DTO is built, so a failed
     * check creates nothing. Every outcome becomes a flash message followed by a redirect.
     */
    @PostMapping({"/createAccount"})
    public String get(@Param("accountName") String accountName, @Param("expireDate") String expireDate,
                      @Param("usageTier") String usageTier, @RequestParam(defaultValue = "0") String maxUsers,
                      @Param("users") String users, @Param("teamAccount") boolean teamAccount,
                      @Param("emailEnabled") boolean emailEnabled, @Param("emailDomains") String emailDomains,
                      @Param("userPermission") boolean userPermission, @Param("adminPermission") boolean adminPermission,
                      @Param("systemAdminPermission") boolean systemAdminPermission, @Param("insightsUserPermission") boolean insightsUserPermission,
                      @Param("shareCollectionsPermission") boolean shareCollectionsPermission, @Param("vtinsightsEnabled") boolean vtinsightsEnabled,
                      @Param("query") String query, Message message, RedirectAttributes ra) {


        try {
            UsageTier tier = usageTierStore.findOneByNameIgnoreCase(usageTier);
            int maxUsersInt;
            // The maxUsers text is parsed only for team accounts, so a non-numeric value such as
            // "abc" fails only when teamAccount is true, and that NumberFormatException lands in
            // its own catch branch.
            if (!teamAccount) {
                //When the team account is not enabled, the number of users is automatically one.
                maxUsersInt = 1;
            } else {
                maxUsersInt = Integer.parseInt(maxUsers);
            }
            // Domains typed while email is disabled are rejected outright; emailDomains is
            // dereferenced here, so the form must always send the field, even if empty.
            if (!emailEnabled && !emailDomains.isEmpty()) {
                throw new EmailEnabledException();
            }

            // An empty list stays in place when email is enabled but no domains were typed, so the
            // duplicate check below then has nothing to compare.
            List<String> emailList = new ArrayList<>();
            if (emailEnabled && !emailDomains.isEmpty()) {
                // One domain per line. Entries are kept exactly as split, with no trimming and no
                // dropping of blanks: "a.com\n\nb.com" gives "a.com", "" and "b.com".
                emailList = Splitter.onPattern("\\r?\\n").splitToList(emailDomains);
            }

            if (!users.isEmpty() && !(userPermission || adminPermission)) {
                throw new PermissionException();
            }

            // Compares the new domains with those of existing accounts before creation, so two
            // accounts never share a domain through this form.
            if (accountService.checkForDuplicateDomainAccountCreation(emailList)) {
                throw new DuplicateDomainException();
            }

            // The expiry date goes through as text. A ParseException or NotInFutureException from
            // this step or from createAccount maps to the two date messages below.
            AccountConfigDTO accountConfig = DTOFactory.createAccountConfig(accountName, expireDate, teamAccount, vtinsightsEnabled, tier, maxUsersInt);
            // The users text goes through raw with no password and no invite email; the two nulls
            // and false fill the other registration fields.
            UserRegistrationDTO userRegistration = DTOFactory.createUserRegistration(users, null, null, false);
            UserPermissionsDTO userPermissions = DTOFactory.createUserPermissions(userPermission, adminPermission, systemAdminPermission, insightsUserPermission, shareCollectionsPermission);
            EmailConfigDTO emailConfig = DTOFactory.createEmailConfig(emailEnabled, emailList);

            accountService.createAccount(accountConfig, userRegistration, userPermissions, emailConfig);
            // Success stays on screen for 10 seconds; every failure message below uses 5.
            message.setType(Message.Type.SUCCESS).setNormal("The account '" + accountName + "' has been successfully added.").setDurationMillis(10000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (AccountAlreadyExistsException ase1) {
            message.setType(Message.Type.DANGER).setNormal("An account with the name " + accountName + " already exists.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (NotInFutureException nifException) {
            message.setType(Message.Type.DANGER).setNormal("The account has not been created. Please enter a date that is in the future.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (ParseException exception) {
            message.setType(Message.Type.DANGER).setNormal("The account has not been created. Please enter a date in the form dd/mm/yyyy.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (NumberFormatException nfException) {
            message.setType(Message.Type.DANGER).setNormal("The account was not created. Please enter a valid number for the max users.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (EmailEnabledException nfException) {
            message.setType(Message.Type.DANGER).setNormal("The account was not created. You cannot add email domains if the email service is disabled.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (PermissionException pe) {
            message.setType(Message.Type.DANGER).setNormal("Please specify a role for the users you have tried to add.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (DuplicateDomainException dde) {
            message.setType(Message.Type.DANGER).setNormal("The account was not created. An existing account already has one of the added email domains.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception exception) {
            message.setType(Message.Type.DANGER).setNormal("There was an error, the account was not created.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error creating account", exception);
        }
        // Every outcome, success or failure, redirects to the account listing with the caller's
        // query.
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }


    /**
     * Updates the name, expiry, usage tier and max users of one account through a single service
     * call, turning each known failure into its own flash message.
     */
    @PostMapping({"/editLicense"})
    public String editLicense(@RequestParam Long accountId, @Param("accountName") String accountName,
                              @Param("expireDate") String expireDate, @Param("usageTier") String usageTier,
                              @Param("maxUsers") String maxUsers, @Param("query") String query,
                              Message message, RedirectAttributes ra) {
        try {
            int maxUsersInt;
            // A blank maxUsers is sent as 0, and "25" is sent as 25. A missing parameter fails in
            // isEmpty, and that NullPointerException is caught by the generic branch.
            if (!maxUsers.isEmpty()) {
                maxUsersInt = Integer.parseInt(maxUsers);
            } else {
                maxUsersInt = 0;
            }

            // The service may raise TooManyUsersException when the new limit is below the current
            // user count, and AccountAlreadyExistsException when the new name is taken; each maps
            // to a message below.
            accountService.editAccountLicense(accountId, accountName, expireDate, usageTier, maxUsersInt);
            message.setType(Message.Type.SUCCESS).setNormal("The account's license has been updated with all the specified settings.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (NotInFutureException nifException) {
            message.setType(Message.Type.DANGER).setNormal("The license was not updated. Please enter a date that is in the future.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (ParseException exception) {
            message.setType(Message.Type.DANGER).setNormal("The license not updated. Please enter a date in the form dd/mm/yyyy.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (NumberFormatException nfException) {
            message.setType(Message.Type.DANGER).setNormal("The licence was not updated. Please enter a valid number.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (TooManyUsersException nfException) {
            message.setType(Message.Type.DANGER).setNormal("You cannot set the max number of users to be less than the current number of licensed users. Please delete some users and try again.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (SetUsageTierAtAccountException setUsageExeception) {
            message.setType(Message.Type.DANGER).setNormal("There was a problem setting the usage tier for the account.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (AccountAlreadyExistsException ae) {
            message.setType(Message.Type.DANGER).setNormal("The account name given already exists.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (AccountDoesNotExistException ae) {
            // Of the specific failures, only a missing account is logged.
            message.setType(Message.Type.DANGER).setNormal("The account does not exist.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Account does not exist", ae);
        } catch (Exception exception) {
            message.setType(Message.Type.DANGER).setNormal("Their was an error updating the license for this account.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error updating license", exception);
        }
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }

    /**
     * Turns the email service on or off for one account. The success text looks the account up
     * again after the change. If that lookup fails, the generic branch reports an error even
     * though enableEmail has already run.
     */
    @PostMapping({"/enableEmail"})
    public String enableEmail(@RequestParam Long accountId, @Param("emailEnabled") boolean emailEnabled,
                              @Param("query") String query, Message message, RedirectAttributes ra) {
        try {
            accountService.enableEmail(accountId, emailEnabled);
            message.setType(Message.Type.SUCCESS).setNormal("The email server has been changed for the account " + accountDao.findById(accountId).orElseThrow().getAccountName()).setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception exception) {
            message.setType(Message.Type.DANGER).setNormal("Their was an error enabling the email server.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error enabling email", exception);
        }
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }

    /**
     * Sets the VT Insights flag for one account. Because vtiEnabled is a primitive boolean marked
     * not required, Spring binds false when the checkbox is left unticked and sends nothing, so
     * leaving it unticked turns the feature off.
     */
    @PostMapping({"/enableVTInsights"})
    public String enableVTInsights(@RequestParam Long accountId,
                                   @RequestParam(required = false) boolean vtiEnabled,
                                   @Param("query") String query,
                                   Message message, RedirectAttributes ra) {
        try {
            accountService.setVTInsights(accountId, vtiEnabled);
            // The account name for the message comes from a second read, done after setVTInsights
            // has returned.
            message.setType(Message.Type.SUCCESS).setNormal("VTInsights settings for the account " + accountDao.findById(accountId).orElseThrow().getAccountName()).setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception exception) {
            message.setType(Message.Type.DANGER).setNormal("Their was an error enabling VTInsights for the account " + accountDao.findById(accountId).map(Account::getAccountName).orElse(String.valueOf(accountId))).setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error enabling VTInsights", exception);
        }
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }

    /**
     * Switches one account between team and single-user mode. The service reports an incompatible
     * user count as NotTeamAccountException, which gets its own message and is not logged.
     */
    @PostMapping({"/teamAccount"})
    public String teamAccount(@RequestParam Long accountId, @Param("teamAccount") boolean teamAccount,
                              @Param("query") String query, Message message, RedirectAttributes ra) {
        try {
            accountService.enableTeamAccount(accountId, teamAccount);
            message.setType(Message.Type.SUCCESS).setNormal("The account " + accountDao.findById(accountId).orElseThrow().getAccountName()
                    + " has had its team account settings changed." ).setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (NotTeamAccountException ntae) {
            message.setType(Message.Type.DANGER).setNormal("There was an error changing the team account settings. PLease ensure that the number of users is compatible" +
                    " with the setting you are trying to set.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception exception) {
            message.setType(Message.Type.DANGER).setNormal("There was an error changing the team account settings." ).setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error changing team account settings", exception);
        }
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }

    /**
     * Sets how many days of scan data an account keeps for ordinary scans and for scans by email.
     * A blank or missing field is sent as -1, so "30" with an empty email field calls
     * setRetentionPeriod(accountId, 30, -1).
     */
    @PostMapping({"/editScanRetention"})
    public String editScanRetentionPeriod(@RequestParam Long accountId,
                                          @Param("scanRetentionDays") String scanRetentionDays,
                                          @Param("scanByEmailRetentionDays") String scanByEmailRetentionDays,
                                          @Param("query") String query,
                                          Message message, RedirectAttributes ra) {
        try {
            // Both strings are parsed before the service is called, so a bad number such as "ten"
            // changes neither setting.
            int retentionDays = -1;
            int emailRetentionDays = -1;
            if (scanRetentionDays != null && !scanRetentionDays.isEmpty()) {
                retentionDays = Integer.parseInt(scanRetentionDays);
            }
            if (scanByEmailRetentionDays != null && !scanByEmailRetentionDays.isEmpty()) {
                emailRetentionDays = Integer.parseInt(scanByEmailRetentionDays);
            }

            accountService.setRetentionPeriod(accountId, retentionDays, emailRetentionDays);
            message.setType(Message.Type.SUCCESS).setNormal("Successfully updated the scan retention period for the account.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (NumberFormatException nfe) {
            message.setType(Message.Type.DANGER).setNormal("Error. Please enter a valid number for the retention period.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception e1) {
            message.setType(Message.Type.DANGER).setNormal("Their was an error setting the scan retention days.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error setting scan retention days", e1);
        }
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }

    /**
     * Deletes one account and always reports success. There is no try block here, so any exception
     * from deleteAccount leaves the handler without a flash message or redirect.
     */
    @PostMapping({"/deleteAccount"})
    public String deleteAccount(Message message, RedirectAttributes ra,
                                @Param("query") String query, @RequestParam Long accountId) {
        accountService.deleteAccount(accountId);
        message.setType(Message.Type.SUCCESS).setNormal("Account successfully deleted").setDurationMillis(5000);
        ra.addFlashAttribute(MESSAGE_TEXT, message);
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }

    /**
     * User listing for one account, where query holds the account name. The account is found by
     * that name, ignoring case, and its users are paged with the user sort. The template also gets
     * the comma-joined account lists and the account's expiry date and user limit.
     */
    @GetMapping({"/getAccountUsers"})
    public String getAccountUsers(Model model, AdminSortCriteria sortCriteria, @Param("query") String query,
                                  @Param("pageNumber") Integer pageNumber, @Param("sortBy") String sortBy,
                                  @Param("direction") String direction, @ModelAttribute("title") Title title) {
        if (pageNumber == null) {
            pageNumber = 0;
        }
        // The result is null when the query names no account; the listing is then empty.
        Account targetAcc = accountDao.findOneByAccountNameIgnoreCase(query);

        Pageable pageable = PageRequest.of(pageNumber, PAGE_SIZE, sortCriteria.getSortCriteria());
        Page<UserAdminView> pageUsers = targetAcc == null ? Page.empty(pageable) : userAdminViewDao.findByAccountId(targetAcc.getId(), pageable);

        //get the names of all accounts
        List<String> accounts = accountDao.findAllAccountName();
        List<String> insightsAccounts = accountDao.findAllInsightsAccountNames();

        model.addAttribute(PAGE_NUMBER, pageNumber);
        model.addAttribute(SORT_CRITERIA, sortCriteria);
        model.addAttribute("page", pageUsers);
        model.addAttribute(PAGE_SIZE_MODEL, PAGE_SIZE);
        model.addAttribute(TOTAL_PAGES_MODEL, pageUsers.getTotalPages());
        // Account names are joined with commas, so ["Acme", "Beta"] becomes "Acme,Beta", for the
        // template to use as a plain string.
        model.addAttribute("accounts", String.join(",", accounts));
        // The same comma join, limited to accounts that have Insights enabled.
        model.addAttribute("insightsAccounts", String.join(",", insightsAccounts));
        model.addAttribute(QUERY_MODEL, query);
        model.addAttribute("accountName", query);
        model.addAttribute(SORT_BY_MODEL, sortBy);
        model.addAttribute(DIRECTION_MODEL, direction);
        model.addAttribute(ICON_MODEL, "svgs/profile.svg");
        // Expiry date and user limit are only set on this account-specific page; getUsers leaves
        // them out.
        model.addAttribute("expireDate", targetAcc == null ? null : targetAcc.getExpiresOn());
        model.addAttribute("maxUsers", targetAcc == null ? null : targetAcc.getMaxUsers());
        model.addAttribute(SHOW_QUARTZ_PROFILE_MODEL, readabilityJobService.hasAccessToQuartzJobExecution());

        title.setNormalText("User Administration");
        title.setBoldText("");
        title.setIcon("../" + "svgs/profile.svg");

        return "sandboxAdmin/users";
    }

    /**
     * User listing across all accounts: a non-empty query matches part of a user or an account,
     * otherwise every user is paged. The model matches getAccountUsers except for the
     * account-specific expiry and limit.
     */
    @GetMapping({"/users"})
    public String getUsers(Model model, AdminSortCriteria sortCriteria, @Param("query") String query,
                           @Param("pageNumber") Integer pageNumber, @Param("sortBy") String sortBy,
                           @Param("direction") String direction, @ModelAttribute("title") Title title) {
        if (pageNumber == null) {
            pageNumber = 0;
        }

        Pageable pageable = PageRequest.of(pageNumber, PAGE_SIZE, sortCriteria.getSortCriteria());
        Page<UserAdminView> pageUsers;
        // Same null-or-empty rule as the account page; the search gets the trimmed query.
        if (query != null && !query.equals("")) {
            pageUsers = userAdminViewDao.findByPartialUserOrAccount(query.trim(), pageable);
        } else {
            pageUsers = userAdminViewDao.findAll(pageable);
        }

        //get the names of all accounts
        List<String> accounts = accountDao.findAllAccountName();
        List<String> insightsAccounts = accountDao.findAllInsightsAccountNames();

        model.addAttribute(PAGE_NUMBER, pageNumber);
        model.addAttribute(SORT_CRITERIA, sortCriteria);
        model.addAttribute("page", pageUsers);
        model.addAttribute(PAGE_SIZE_MODEL, PAGE_SIZE);
        model.addAttribute(TOTAL_PAGES_MODEL, pageUsers.getTotalPages());
        model.addAttribute(QUERY_MODEL, query);
        // The search text also fills accountName, which is the same attribute name getAccountUsers
        // uses.
        model.addAttribute("accountName", query);
        model.addAttribute("accounts", String.join(",", accounts));
        model.addAttribute("insightsAccounts", String.join(",", insightsAccounts));
        model.addAttribute(SORT_BY_MODEL, sortBy);
        model.addAttribute(DIRECTION_MODEL, direction);
        model.addAttribute(ICON_MODEL, "svgs/profile.svg");
        model.addAttribute(SHOW_QUARTZ_PROFILE_MODEL, readabilityJobService.hasAccessToQuartzJobExecution());

        title.setNormalText("User Administration");
        title.setBoldText("");
        title.setIcon("../" + "svgs/profile.svg");
        return "sandboxAdmin/users";
    }

    /**
     * Registers one or more users in a named account with the chosen roles, either with a default
     * password or by sending them an invitation email. The per-user results go to the modal flash
     * key; failures go to the normal banner key.
     */
    @PostMapping({"/addUser"})
    public String addUser(Message message, RedirectAttributes ra,
                          @Param("userName") String userNames,
                          @Param("accountName") String accountName,
                          @Param("userPermission") boolean userPermission,
                          @Param("adminPermission") boolean adminPermission,
                          @Param("vtinsightsPermission") boolean vtinsightsPermission,
                          @Param("sysAdminPermission") boolean sysAdminPermission,
                          @Param("shareCollectionsPermission") boolean shareCollectionsPermission,
                          @Param("flagSendEmail") boolean flagSendEmail,
                          @Param("query") String query,
                          String defPassword) {
        try {

            // The password is hashed here, and only the hash goes further. A null or empty value
            // becomes null.
            String encryptedPassword = defPassword != null && !defPassword.isEmpty() ? CryptUtil.hashPassword(defPassword) : null;

            // Without a password and without the email option, no one can sign in, so the request
            // stops here and only the password message is shown.
            if (encryptedPassword == null && !flagSendEmail) {
                message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("Password must be minimum 8 characters long and contain at least 1 number, 1 uppercase and 1 lowercase letter.");
                ra.addFlashAttribute(MESSAGE_TEXT, message);
            } else {

                // When invites are emailed, any password that was typed is dropped, so the email
                // path always registers users without a default password.
                if (flagSendEmail) { //no default password is set when the users are sent an email
                    encryptedPassword = null;
                }

                UserRegistrationDTO userRegistration = DTOFactory.createUserRegistration(userNames, null, encryptedPassword, flagSendEmail);
                UserPermissionsDTO userPermissions = DTOFactory.createUserPermissions(userPermission, adminPermission, sysAdminPermission, vtinsightsPermission, shareCollectionsPermission);

                // The bound Message is replaced by the one the registration service builds from
                // the per-user results, so its type comes from the service.
                message = registrationService.registrationMessage(registrationService.registerMultipleUsers(userRegistration, accountName, userPermissions));
                message.setDurationMillis(7000);
                // The service's full text is copied into the normal text, which appears to be the
                // part that is displayed.
                message.setNormal(message.getFullMessage());

                // Results are flashed under "messageModal" rather than "message", so this success
                // path uses a different slot from the error branches below.
                ra.addFlashAttribute(MESSAGE_TEXT + "Modal", message);
            }
        } catch (VTInsightsNotEnabledException e1) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("The account " + accountName + " does not have VT Insights enabled. Please enable this in the account admin area first.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("VT Insights not enabled for the account ", e1);
        } catch (AccountDoesNotExistException e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("Error. The account specified does not exist.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (URISyntaxException e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("Error. Was not able to generate email due to issue generating URL link.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("There was an error creating the user.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error creating user", e);
        }
        return REDIRECT_SANDBOX_ADMIN_USERS + getEncodedQuery(query);
    }

    /**
     * Updates one user's email, optional password, account and roles. The service also receives
     * the signed-in user and decides whether the change is allowed.
     */
    @PostMapping({"/updateUser"})
    public String updateUser(Message message, RedirectAttributes ra,
                             @RequestParam Long userId,
                             @RequestParam String userEmail,
                             @Param("accountName") String accountName,
                             @Param("userPermission") boolean userPermission,
                             @Param("adminPermission") boolean adminPermission,
                             @RequestParam(required = false) boolean vtinsightsPermission,
                             @Param("sysAdminPermission") boolean sysAdminPermission,
                             @Param("shareCollectionsPermission") boolean shareCollectionsPermission,
                             @Param("query") String query,
                             String defPassword, @AuthenticationPrincipal User userSession) {
        try {
            // Same hashing rule as addUser; a blank field passes null, and the service decides
            // what that means for the stored password.
            String encryptedPassword = defPassword != null && !defPassword.isEmpty() ?
                    CryptUtil.hashPassword(defPassword) : null;

            String response = userManagementService.updateUser(userId, userEmail, encryptedPassword, accountName, userPermission, adminPermission,
                    vtinsightsPermission, sysAdminPermission, shareCollectionsPermission, userSession);

            // The banner colour depends on the service's reply text: any reply containing "Error"
            // (case-sensitive) is shown as DANGER, and anything else, such as "User updated", is
            // shown as SUCCESS.
            message.setDurationMillis(5000).setType(response.contains("Error") ? Message.Type.DANGER : Message.Type.SUCCESS).setNormal(response);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (UserDoesNotExistException ude) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("The user does not exist specified does not exist.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (AccountMaxedException e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("The account specified already has the maximum number of users.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (PermissionException pe) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("There was a permission exception. Remember each user must have a role and each account must have at " +
                    "least one user admin and one system admin.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("There was an error updating the user.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
            LOGGER.error("Error updating user", e);
        }
        return REDIRECT_SANDBOX_ADMIN_USERS + getEncodedQuery(query);
    }

    /**
     * Deletes one user by id and email on behalf of the signed-in admin, whose id the service
     * receives. Then it ends any sessions held by that email.
     */
    @PostMapping({"/deleteUser"})
    public String deleteUser(Message message, RedirectAttributes ra,
                             @RequestParam Long userId,
                             @RequestParam String userEmail,
                             @Param("query") String query,
                             @AuthenticationPrincipal User userSession) {
        try {
            registrationService.deleteUserByIdAndEmail(userId, userEmail, userSession.getId());
            // Sessions are ended only after the delete has returned normally; a failed delete
            // skips this step.
            authService.attemptLogoutUserByEmail(userEmail);
            message.setType(Message.Type.SUCCESS).setNormal(THE_USER_HAS_BEEN_SUCCESSFULLY_DELETED).setDurationMillis(5000);
        } catch (DeleteUserException e) {
            message.setType(Message.Type.DANGER).setNormal("There was an error, the user was not deleted.").setDurationMillis(5000);
        } catch (NullPointerException e) {
            message.setType(Message.Type.WARNING).setNormal(THE_USER_HAS_BEEN_SUCCESSFULLY_DELETED).setDurationMillis(5000);
        }
        ra.addFlashAttribute(MESSAGE_TEXT, message);
        return REDIRECT_SANDBOX_ADMIN_USERS + getEncodedQuery(query);
    }

    /**
     * Bulk deletion from a textarea with one email per line. Each address is looked up, deleted
     * and logged out independently, so one failure does not stop the rest. The results go back as
     * three comma-separated lists.
     */
    @PostMapping({"/deleteMultipleUsers"})
    public String deleteMultipleUsers(Message message, RedirectAttributes ra,
                                      @RequestParam String userNames,
                                      @Param("query") String query,
                                      @AuthenticationPrincipal User userSession) {

        // The pattern accepts both "\n" and "\r\n" line endings, so text pasted from any platform
        // splits cleanly.
        String[] userList = userNames.split("\\r?\\n");
        StringBuilder success = new StringBuilder();
        StringBuilder error = new StringBuilder();
        StringBuilder notFound = new StringBuilder();

        for (String userEmail : userList) {
            userEmail = userEmail.trim(); //trim string to remove spaces
            User user = userDao.findByUserEmailIgnoreCase(userEmail);

            if (user != null) {
                try {
                    registrationService.deleteUserByIdAndEmail(user.getId(), userEmail, userSession.getId());
                    authService.attemptLogoutUserByEmail(userEmail);
                    // The first entry is added bare and later ones with ", " in front, so deleting
                    // a then b gives "a, b". The notFound and error lists are built the same way.
                    success.append(success.toString().equals("") ? userEmail : ", " + userEmail);
                } catch (DeleteUserException e) {
                    error.append(error.toString().equals("") ? userEmail : ", " + userEmail);
                } catch (NullPointerException e) {
                    // A NullPointerException during deletion is reported with the addresses that
                    // were not found, not with the errors.
                    notFound.append(notFound.toString().equals("") ? userEmail : ", " + userEmail);
                }

            } else {
                // An address that matches no user is listed as not found, and no service call is
                // made for it.
                notFound.append(notFound.toString().equals("") ? userEmail : ", " + userEmail);
            }
        }

        // Tells the template to show the results panel when at least one of the three lists has an
        // entry.
        ra.addFlashAttribute("showDeleteResults", !success.toString().equals("") || !notFound.toString().equals("") || !error.toString().equals(""));
        // Each list is flashed only when it is non-empty, so the template can test whether each
        // one is present.
        if (!success.toString().equals("")) ra.addFlashAttribute("deletedUsers", success);
        if (!notFound.toString().equals("")) ra.addFlashAttribute("notFoundUsers", notFound);
        if (!error.toString().equals("")) ra.addFlashAttribute("errorUsers", error);

        // The bound Message is flashed unchanged; the per-user outcomes travel only in the
        // attributes above.
        ra.addFlashAttribute(MESSAGE_TEXT, message);
        return REDIRECT_SANDBOX_ADMIN_USERS + getEncodedQuery(query);
    }

    /**
     * Returns an account's domains as plain text, one per line, for the edit dialog.
     * editDomainList splits on line breaks, so ["a.com", "b.com"] goes out as "a.com\nb.com" and
     * comes back as the same two entries.
     */
    @GetMapping({"/getEmailDomains"})
    @ResponseBody
    public String getEmailDomains(@RequestParam Long accountId) {
        return String.join("\n", accountService.getEmailDomains(accountId));
    }


    /**
     * Replaces an account's email domains and its accept-unregistered setting after checking that
     * no other account already owns any of the new domains.
     */
    @PostMapping({"/editDomainList"})
    public String editDomainList(Message message, RedirectAttributes ra, @Param("acceptUnregistered") boolean acceptUnregistered,
                                 @Param("accountId") Long accountId, @Param("emailDomains") String emailDomains,
                                 @Param("query") String query) {
        try {
            // The explicit empty check matters because Guava splits "" into one empty entry [""];
            // here a cleared textarea becomes an empty list, which removes every domain.
            List<String> newEmailDomainList = emailDomains.equals("") ? new ArrayList<>() : Splitter.onPattern("\\r?\\n").splitToList(emailDomains);
            // Unlike the create check, this one is given the account id, so the service can tell
            // which account is being edited.
            if (accountService.checkForDuplicateDomainEdit(newEmailDomainList, accountId)) {
                throw new DuplicateDomainException();
            }
            // The service's reply text is added to the success message, so the user sees its
            // details.
            String response = accountService.editDomainList(accountId, newEmailDomainList, acceptUnregistered);
            message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal("The email settings were successfully updated. " + response);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (DuplicateDomainException dde) {
            message.setType(Message.Type.DANGER).setNormal("That email domain was not added, an existing account already has one of the added email domains.").setDurationMillis(5000);
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        } catch (Exception e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("There was an error updating the email domains for the account.");
            ra.addFlashAttribute(MESSAGE_TEXT, message);
        }
        return REDIRECT_SANDBOX_ADMIN + getEncodedQuery(query);
    }


    /**
     * Builds the writer revision rows for one account and hands them, with a download base name,
     * to the ExportRevisionCSV view, which renders the response instead of a template.
     */
    @PostMapping(path = "/exportReadabilityRevisions")
    public ModelAndView exportReadabilityRevisions(@RequestParam("accountId") Long accountId, Model model) {
        List<String[]> csvRows = revHistoryService.getCSVRowsForReadabilityRevisions(accountId,false);
        model.addAttribute("csvRows", csvRows);
        model.addAttribute("filename", "Writer-Revisions-Export");
        // model.asMap() passes csvRows and filename straight to the view as its model.
        return new ModelAndView(new ExportRevisionCSV(), model.asMap());
    }

    /**
     * Same export flow as the readability export, using the Insights revision rows and a different
     * file name.
     */
    @PostMapping(path = "/exportInsightsRevisions")
    public ModelAndView exportInsightRevisions(@RequestParam("accountId") Long accountId, Model model) {
        List<String[]> csvRows = revHistoryService.getCSVRowsForInsightsRevisions(accountId,false);
        model.addAttribute("csvRows", csvRows);
        model.addAttribute("filename", "Insights-Revisions-Export");
        return new ModelAndView(new ExportRevisionCSV(), model.asMap());
    }

    /**
     * Lists the scheduled Quartz jobs for users who have access and redirects everyone else to the
     * login page.
     */
    @GetMapping({"/quartz"})
    public String getQuartz(Model model, Message message, RedirectAttributes ra) {
        model.addAttribute(SHOW_QUARTZ_PROFILE_MODEL, readabilityJobService.hasAccessToQuartzJobExecution());
        if (readabilityJobService.hasAccessToQuartzJobExecution()) {
            try {
                // Only a SchedulerException is caught here; the page still renders, just without a
                // job list.
                List<String> listOfJobs = readabilityJobService.listJobs();
                model.addAttribute("listOfJobs", listOfJobs);
            } catch (SchedulerException e) {
                message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("There was an error listing the quartz jobs.");
                model.addAttribute(MESSAGE_TEXT, message);
            }

            return "sandboxAdmin/quartz";
        } else {
            return "redirect:/login";
        }
    }

    /**
     * Runs the named Quartz job when the current user has access, then shows the jobs page as
     * getQuartz does. Without access, nothing runs.
     */
    @GetMapping({"/launchQuartzJobs"})
    public String launchQuartzJobs(Model model, Message message, RedirectAttributes ra, @Param("quartzJob") String quartzJob) {

        try {
            if (readabilityJobService.hasAccessToQuartzJobExecution()) {
                readabilityJobService.executeJob(quartzJob);
            }
        } catch (SchedulerException e) {
            message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("There was an error executing the quartz jobs.");
            model.addAttribute(MESSAGE_TEXT, message);
        }

        return getQuartz(model, message, ra);
    }

    /**
     * Builds the query-string suffix for the redirects: null gives "", otherwise the text is
     * form-encoded as UTF-8, so "acme corp" becomes "?query=acme+corp". An empty query gives
     * "?query=" rather than "".
     */
    private String getEncodedQuery(@Param("query") String query) {
        String encodedQuery = null;
        if (query != null) {
            encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        return (encodedQuery == null) ? ("") : ("?query=" + encodedQuery);
    }

}
