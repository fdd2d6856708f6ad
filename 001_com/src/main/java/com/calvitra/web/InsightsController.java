/*
 * Serves the Insights analytics pages under /insights: a dashboard; usage, content, team, quality
 * and watchword reports; the table fragments those pages load a page at a time; CSV exports; and
 * per-user saved views. Each full-page handler resolves the session user, gathers aggregates
 * through InsightsService and the DAO stores, fills the Model and the Title headline, and on most
 * pages records the visit through IntercomService. When isCSV is true, a handler skips all of that
 * and calls returnCSVWithModelAndView, whose retrieveCSVData re-parses the request URL into a
 * report type, subtype and filters. Shared state is limited to injected collaborators, one
 * lock-guarded DecimalFormat and a dashboard session flag.
 */
package com.calvitra.web;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.calvitra.domain.Account;
import com.calvitra.domain.InsightsData;
import com.calvitra.domain.Message;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.TeamService;
import com.calvitra.service.ThresholdService;
import com.calvitra.service.UserRoleService;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.utils.DateUtils;
import com.calvitra.utils.HTMLSanitizationUtil;
import com.calvitra.utils.HttpUtils;
import com.calvitra.vtinsights.domain.InsightTeamNameFormatter;
import com.calvitra.vtinsights.domain.InsightsAccountThresholdSettings;
import com.calvitra.vtinsights.domain.InsightsAccountThresholdSettingsStore;
import com.calvitra.vtinsights.domain.InsightsRecordViewStore;
import com.calvitra.vtinsights.domain.InsightsTeam;
import com.calvitra.vtinsights.domain.InsightsTeamStore;
import com.calvitra.vtinsights.domain.InsightsThresholds;
import com.calvitra.vtinsights.domain.InsightsUser;
import com.calvitra.vtinsights.domain.InsightsUserInfo;
import com.calvitra.vtinsights.domain.InsightsUserInfoStore;
import com.calvitra.vtinsights.domain.InsightsUserStore;
import com.calvitra.vtinsights.domain.IntervalData;
import com.calvitra.vtinsights.domain.IntervalRange;
import com.calvitra.vtinsights.domain.SavedView;
import com.calvitra.vtinsights.domain.SavedViewStore;
import com.calvitra.vtinsights.service.InsightsService;
import com.calvitra.vtinsights.view.InsightsCSVExportView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Spring creates a single instance of this controller and calls it from concurrent requests. Its
 * fields therefore hold only injected collaborators and configuration. Anything specific to one
 * request lives in local variables, the Model, the Title, or the HTTP session.
 */
@Controller
@RequestMapping(value = "/insights")
public class InsightsController extends AbstractDefaultUserSessionLayout {

	/**
	 * Shown both for a blank view name and when the submitted URL fails the base-URL check in
	 * saveView, so the same text covers two different rejections.
	 */
	public static final String PLEASE_ENTER_A_VALID_NAME = "Please enter a valid name.";
	private static final Logger LOGGER = LoggerFactory.getLogger(InsightsController.class);
	/**
	 * The private constants from here on are either Model attribute keys the templates read, or
	 * text fragments joined into page titles. Fragments with a leading or trailing space rely on
	 * that space when concatenated, so trimming them would run words together in the titles.
	 */
	private static final String WATCH_WORDS_CAMELCASE = "watchWords";
	private static final String TOTAL_SCANS = "total_scans";
	private static final String TOTAL_PAGES = "totalPages";
	private static final String THRESHOLDS = "thresholds";
	private static final String TEAMS = "teams";
	private static final String TABLE_DATA = "tableData";
	private static final String SHOW_REVISION_FILTER = "showRevisionFilter";
	private static final String S_WERE = "s were";
	private static final String QUALITY_LOWERCASE = "quality";
	private static final String PERIOD_MESSAGE = "periodMessage";
	private static final String PERIOD_MODIFIER = "periodModifier";
	private static final String PAGE_INFO = "pageInfo";
	private static final String MAX_SCANS_VAL = "maxScansVal";
	private static final String LANGUAGE = "language";
	private static final String IS_LATEST_REVISION = "isLatestRevision";
	private static final String INTERVALS = "intervals";
	private static final String INACTIVE = "inactive";
	/**
	 * Pattern for the start and end dates sent with each tracking event: a two-digit day, a month
	 * name abbreviated in the JVM default locale, and a four-digit year, joined by hyphens.
	 */
	private static final String DATE_FORMAT_DD_MMM_YYYY = "dd-MMM-yyyy";
	private static final String DATE_RANGE = "dateRange";
	private static final String FILENAME = "filename";
	private static final String CSV_ROWS = "csvRows";
	private static final String CONTENT = "content";
	private static final String TEAM_ACCOUNT = "teamAccount";
	private static final String FILTER_TYPE = "filterType";
	private static final String FEATURE = "feature";
	private static final String CHART_DATA = "chartData";
	private static final String SHOW_INTERVAL_FILTER = "showIntervalFilter";
	private static final String SHOW_INTERVAL_FILTER_BY_TEAM = "showIntervalFilterByTeam";
	private static final String INTERVAL_TYPE = "intervalType";
	private static final String TOTAL_INTERVAL_DATA = "totalIntervalData";
	private static final String AVERAGE_INTERVAL_DATA = "averageIntervalData";
	private static final String ACTIVE = "active";
	private static final String WATCH_WORDS_UPPERCASE = "Watchwords";
	private static final String USAGE = "Usage";
	private static final String USAGE_FROM = "Usage from";
	private static final String QUALITY_UPPERCASE = "Quality";
	private static final String CONTENT_ANALYZED = "Content analyzed";
	/**
	 * Title fragments. Each starts or ends with a space so that pieces such as FOR + teamName +
	 * TEAM read as " for Sales team" without extra glue. A_TOTAL_OF ends with a space because it
	 * precedes the bold count.
	 */
	private static final String A_TOTAL_OF = "A total of ";
	private static final String USED_WATCH_WORDS = " used watchwords ";
	private static final String TEAM = " team";
	private static final String INACTIVE_WITH_TRAILING_SPACE = " inactive ";
	private static final String FOR = " for ";
	private static final String ANALYZED = " analyzed ";
	private static final String WATCH_WORDS_HYPHENATED = "watch-words";
	private static final String USERS = "users";
	private static final String OVER_TIME = "over-time";
	private static final String LOGGED_TODAY = "loggedToday";
	private static final String INDEX = "index";
	private static final String FOR_EACH = "for each ";
	private static final String SUCCESS = "Success!";
	private static final String AVERAGE_GRADE_LEVEL_FOR = "Average grade level for ";
	private static final String USER = " user";
	private static final String SCANS_FOR = " scans for ";
	private static final String ON_AVERAGE = " on average ";
	private static final String ACTIVE_WITH_TRAILING_SPACE = " active ";
	/**
	 * Public constants. MONTH is the default interval label in the CSV export and on the locked
	 * dashboard. EACH_STR is the per-interval phrase for dashboard titles. REQUEST_URI keys the
	 * current request path in the model.
	 */
	public static final String USAGE_STR = "usage";
	public static final String MONTH = "Month";
	public static final String EACH_STR = "each ";
	public static final String ERROR = "Error!";
	public static final String REQUEST_URI = "requestURI";
	/**
	 * Supplies the session user. Handlers derive the account id that scopes every query from this
	 * user rather than from request parameters.
	 */
	@Autowired
	AuthenticationService authenticationService;

	/**
	 * Per-account threshold settings. findByInsightsAccountId returns null when an account has
	 * saved none, and every caller in this controller then falls back to
	 * threshServ.getDefaultsInsights().
	 */
	@Autowired
	private InsightsAccountThresholdSettingsStore thresholdDao;

	/**
	 * Scan-level store: the highest scan count per user or team, counts of users with watchwords,
	 * and watchword hits or matching scans for an account, team or single user.
	 */
	@Autowired
	private InsightsRecordViewStore irvDao;

	/**
	 * Aggregates per user and team: user counts that size the paging, average grade levels, active
	 * user or team counts, and teams with watchwords.
	 */
	@Autowired
	private InsightsUserInfoStore insightsUserInfoDao;

	/**
	 * Maps the session user's email to the Insights user. A null result means the user has no
	 * Insights record yet, which get() turns into a redirect and which saveView and updateView
	 * rely on not happening.
	 */
	@Autowired
	private InsightsUserStore insightsUserDao;

	/**
	 * Does most of the data work. getInsightsData dispatches on a type and subtype string pair
	 * through a 13-argument and a 16-argument overload. The other calls build date ranges, sorts,
	 * interval names and the period phrases joined into titles.
	 */
	@Autowired
	private InsightsService insightsServ;

	/**
	 * Records which report was viewed, by whom, with sort order and dates. It is called after the
	 * model is filled, so an exception earlier in a handler means no event is sent.
	 */
	@Autowired
	private IntercomService intercomServ;

	@Autowired
	private ThresholdService threshServ;

	@Autowired
	private TeamService teamServ;

	/**
	 * Saved views, keyed by Insights user id. saveView and updateView write to it, and get() lists
	 * a user's views ordered by id.
	 */
	@Autowired
	private SavedViewStore savedViewDao;

	/**
	 * Team list for the account. It feeds the dashboard's team attribute and the team selector on
	 * the users-over-time page.
	 */
	@Autowired
	private InsightsTeamStore insightsTeamStore;

	/**
	 * Role lookup that gates the dashboard together with the account's Insights flag.
	 */
	@Autowired
	private UserRoleService userRoleService;

	/**
	 * Passed with baseUrlCloud to HttpUtils.getBaseUrl when validating the URL of a view being
	 * saved.
	 */
	@Autowired
	private ProfileInfo profileInfo;

	/**
	 * Shared by all requests. DecimalFormat is not thread-safe, so formatGrade serializes every
	 * use of this instance by locking on it.
	 */
	private static DecimalFormat df1 = new DecimalFormat("0.0");

	/**
	 * Formats a grade to one decimal place, rounding away from zero. For example, 4.21 becomes
	 * "4.3", -4.21 becomes "-4.3" and 0 becomes "0.0". The value is taken as Object so boxed
	 * getter or DAO results pass straight in. DecimalFormat.format rejects a null Object with
	 * IllegalArgumentException.
	 */
	private static String formatGrade(Object value) {
		synchronized (df1) {
			df1.setRoundingMode(RoundingMode.UP);
			return df1.format(value);
		}
	}

	/**
	 * Delay of the Insights data pull, treated as milliseconds. get() divides it by 60000 or 1000
	 * when telling a newly granted user how long to wait.
	 */
	@Value("${insights.data_retrieval_interval}")
	private int pullDelay;

	/**
	 * Activation URL handed to HttpUtils.getBaseUrl. The base URL that call yields is what a saved
	 * view's URL must contain.
	 */
	@Value("${calvitra.activation_url}")
	private String baseUrlCloud;

	/**
	 * Renders the dashboard, and the order of checks matters. The expiry notice is decided first.
	 * Then an account without Insights, or a user without the role, gets a demo dashboard built
	 * from bundled JSON. Only after that is a missing Insights user redirected home, and real data
	 * is loaded last.
	 */
	@GetMapping
	public String get(
			final HttpServletRequest request,
			final RedirectAttributes attributes,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {


		//Show expiry notice if the client is using a temporary license and it expires in 10 days or less
		Account account = authenticationService.getSessionUser().getAccount();

		// Whole days from today's midnight to the expiry date's midnight, so the time of day is
		// ignored. Expiry 7 days ahead gives 7, and a past expiry gives a negative number that
		// still passes the check below. With no expiry date, 99999999 keeps the notice from ever
		// showing.
		long dayDifference = account.getExpiresOn() != null ? Duration.between(LocalDate.now().atStartOfDay(),
				account.getExpiresOn().toLocalDateTime().toLocalDate().atStartOfDay()).toDays() : 99999999;
		// A missing session flag counts as true, so only a flag explicitly stored as false can
		// trigger the notice.
		boolean loggedToday = request.getSession().getAttribute(LOGGED_TODAY) == null
				|| (boolean) request.getSession().getAttribute(LOGGED_TODAY);

		User user = authenticationService.getSessionUser();

		// Looked up before the access check but used only after it. A null here matters only to
		// users who do have access.
		InsightsUser insightsUser = insightsUserDao.findByClearTextUserEmail(user.getUserEmail());

		// Show the expiry message when the license expires in 10 days or less and the session flag is false
		if((dayDifference <= 10) && (loggedToday == false)){
			// Example: an expiry 3 days away with the flag stored as false gives 3 <= 10 and a
			// five-second warning. The same expiry with no flag in the session shows nothing.
			message.setType(Message.Type.WARNING)
					.setStrong("License about to expire!")
					.setDurationMillis(5000)
					.setNormal("Your VT Writer license will expire on " + account.getExpiresOnFormatted());
		}
		// Removing the flag makes later loads in this session read null, which counts as true. The
		// warning therefore appears on the first dashboard load after the flag is set, and not
		// again.
		request.getSession().removeAttribute(LOGGED_TODAY);

		// These attributes are set before the access check, so both the demo and the real
		// dashboard receive them.
		model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
		model.addAttribute(FEATURE, "home");
		model.addAttribute(FILTER_TYPE, USAGE);
		model.addAttribute(REQUEST_URI, request.getRequestURI());

		// Check if a user has an active vt insights subscription and a ROLE
		// where they can access insights
		boolean isInsightsUser = userRoleService.isUserThisRole(user.getId(), UserRole.Role.VT_INSIGHTS_USER);

		// Either a disabled account or a missing role leads here. This check comes before the
		// insightsUser check, so users without access see the demo rather than the provisioning
		// redirect.
		if (!account.isVtinsightsEnabled() || !isInsightsUser) {
			// set all variables to default values to populate the dashboard page
			model.addAttribute("showAccessModal", true);
			// The demo chart comes from a classpath resource. If reading it throws an IOException,
			// the error is logged and the chart gets the empty list created just before.
			ObjectMapper objectMapper = new ObjectMapper();
			ArrayList<IntervalData> intervals = new ArrayList<>();
			try (InputStream is = getClass().getClassLoader()
					.getResourceAsStream("data/defaultInsightsDashboardStats.json")) {
				intervals = objectMapper.readValue(is, new TypeReference<ArrayList<IntervalData>>() {
				});
			} catch (IOException e) {
				LOGGER.info("Error reading intervals.json", e);
			}
			model.addAttribute(CHART_DATA, intervals);
			// Both average and total receive this same IntervalData, built with only scans set to
			// 1.
			IntervalData totalIntervalData = IntervalData.builder().scans(1).build();
			model.addAttribute(AVERAGE_INTERVAL_DATA, totalIntervalData);
			model.addAttribute(TOTAL_INTERVAL_DATA, totalIntervalData);
			model.addAttribute(INTERVAL_TYPE, MONTH);
			model.addAttribute(SHOW_INTERVAL_FILTER, false);
			// Default thresholds are used here without looking up the account's own settings.
			model.addAttribute(THRESHOLDS, threshServ.getDefaultsInsights());
			model.addAttribute(DATE_RANGE, insightsServ.dateRange(period));
			model.addAttribute("savedViews", null);
			// intervalCheck is given a null range, so in the demo its result depends on the period
			// alone.
			title.setNormalText(insightsServ.getNormalText("", EACH_STR, period, intervalGroup, insightsServ.intervalCheck(null, period)));
			return "insights/index";
		}
		// Reached only when access is granted. The Insights user record can be missing even then,
		// and until it exists the user is sent home with a flash message instead of seeing the
		// dashboard.
		if (insightsUser == null) {
			// The wait is rendered from pullDelay with integer division. 120000 gives "2
			// minutes.", 90000 gives "1 minutes.", and 60000, which is not above 60000, gives "60
			// seconds.".
			message.setNormal("You were granted access to Insights a short while ago. However, we are still configuring your permissions. This can take up to "
					+ (pullDelay > 60000 ? pullDelay / 60000 + " minutes." : pullDelay / 1000 + " seconds.")
					+ " Check back again in a short while.")
					.setType(Message.Type.INFO)
					.setDurationMillis(5000);
			// A flash attribute survives the redirect, so the message appears on the page at "/".
			attributes.addFlashAttribute("message", message);
			return "redirect:/";
		}
		// A custom range needs from. To is taken as given. With no from, range stays null and the
		// period parameter alone decides the dates.
		IntervalRange range = from == null ? null
				: IntervalRange.builder().start(from).end(to).build();

		// One call supplies everything the dashboard charts. The chart, average and total
		// attributes below all come from this result.
		InsightsData insightsData = insightsServ.getInsightsData(INDEX, null, period, intervalGroup, range, orderBy,
				orderDirection, null, false, false, null, null, false);

		model.addAttribute(CHART_DATA, insightsData.getIntervals());
		model.addAttribute(AVERAGE_INTERVAL_DATA, insightsData.getIntervalAverage());
		model.addAttribute(TOTAL_INTERVAL_DATA, insightsData.getIntervalTotal());
		model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));
		// The account's teams go to the dashboard whatever the period or range.
		model.addAttribute(TEAMS, insightsTeamStore.findAllTeamsForAccountId(account.getId()));
		model.addAttribute(SHOW_INTERVAL_FILTER, insightsServ.intervalCheck(range, period));

		// Uses the account's thresholds, or the defaults when none are saved. The same lookup
		// recurs in several handlers and in setThresholds.
		InsightsAccountThresholdSettings thresh = thresholdDao
				.findByInsightsAccountId(user.getAccount().getId());
		InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();
		model.addAttribute(THRESHOLDS, it);

		// With a custom range, the period modifier is blank and the period message describes the
		// range. Otherwise the filter label, modifier and message all derive from the period
		// string.
		if (range != null) {
			model.addAttribute(FILTER_TYPE, USAGE);
			model.addAttribute(PERIOD_MODIFIER, "");
			model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
			title.setNormalText(insightsServ.getNormalText("", EACH_STR, range, intervalGroup, insightsServ.intervalCheck(range, period)));
		} else {
			model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
			model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
			model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
			title.setNormalText(insightsServ.getNormalText("", EACH_STR, period, intervalGroup, insightsServ.intervalCheck(range, period)));
		}
		// The displayed range is the custom one when given, otherwise the range the period
		// resolves to.
		model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));
		// Saved views are keyed by the Insights user's id, which is why the null check above had
		// to come first.
		model.addAttribute("savedViews", savedViewDao.findByUserIdOrderById(insightsUser.getId()));

		// A new SimpleDateFormat is built per request because that class is not thread-safe. The
		// tracked start and end come from dateRange(period) even when from and to were given, here
		// and in the other handlers that track views.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);
		intercomServ.insightsAction("insights dashboard", user.getId().toString(), orderBy, orderDirection,
				"", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

		return "insights/index";
	}

	/**
	 * Users-over-time report, or its CSV export when isCSV is true. A missing isCSV binds to
	 * false, because Spring maps an absent optional primitive boolean to false.
	 */
	@GetMapping(value = "/users/over-time")
	public ModelAndView getUsageUsersTime(
			HttpServletRequest request,
			HttpServletResponse response,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV,
			@RequestParam(value = "teamName", required = false) String teamName)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		// Page branch. Everything up to the return builds the HTML view, and the CSV path below
		// shares none of it.
		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, "usage");

			// A non-empty team name switches the query to per-team mode. An empty string counts
			// the same as no team.
			boolean isUsersByTeam = teamName != null && !teamName.isEmpty();

			// The selector list starts with an "All Teams" entry built with only a name, followed
			// by the account's real teams.
			List<InsightsTeam> teamsWithAllTeams = new ArrayList<>();
			teamsWithAllTeams.add(InsightsTeam.builder().teamName("All Teams").build());
			teamsWithAllTeams.addAll(insightsTeamStore.findAllTeamsForAccountId(user.getAccount().getId()));

			// Without from, range is null and the service works from the period alone, as on the
			// dashboard.
			IntervalRange range = from == null ? null : IntervalRange.builder().start(from).end(to).build();

			// The team name and the per-team flag go in the last two arguments. The other
			// users-level handlers pass null and false there.
			InsightsData insightsData = insightsServ.getInsightsData(USERS, OVER_TIME, period, intervalGroup, range,
					orderBy, orderDirection, null, false, false, null, teamName, isUsersByTeam);

			//sort intervals for the table
			long start = new Date().getTime();
			// The table gets the list returned by getSortedIntervals, while the chart below
			// receives insightsData.getIntervals() as it came from the service. The time this sort
			// takes is logged in milliseconds.
			List<IntervalData> tableIntervals = insightsServ.getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection);

			LOGGER.info("getsortedintervals took {}", new Date().getTime() - start);

			model.addAttribute(CHART_DATA, insightsData.getIntervals());
			model.addAttribute(TABLE_DATA, tableIntervals);
			model.addAttribute(AVERAGE_INTERVAL_DATA, insightsData.getIntervalAverage());
			model.addAttribute(TOTAL_INTERVAL_DATA, insightsData.getIntervalTotal());
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));
			// The label falls back to "All Teams" under the same null-or-empty rule as
			// isUsersByTeam.
			String currentTeamName = teamName != null && !teamName.isEmpty() ? teamName : "All Teams";
			model.addAttribute("currentTeamName", currentTeamName);
			model.addAttribute(TEAMS, teamsWithAllTeams);
			title.setQuestion("How many users analyzed content?");
			// The headline is the average active users with grouping separators, so 1234 becomes
			// "1,234".
			title.setBoldText(String.format("%,d", insightsData.getIntervalAverage().getActiveUsers()));
			title.setPrefixText("An average of ");

			// Both filter flags take the same intervalCheck result.
			model.addAttribute(SHOW_INTERVAL_FILTER, insightsServ.intervalCheck(range, period));
			model.addAttribute(SHOW_INTERVAL_FILTER_BY_TEAM, insightsServ.intervalCheck(range, period));

			if (range != null) {
				model.addAttribute(FILTER_TYPE, USAGE_FROM);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// The phrase depends on the average active users. With 1 it reads "user on average
				// was active ", and with 3 "users on average were active ". When intervalCheck is
				// true, " on average " shrinks to a single space. The last argument tells
				// getNormalText whether the average is above zero.
				title.setNormalText(insightsServ.getNormalText("user"
								+ (insightsData.getIntervalAverage().getActiveUsers() != 1 ? "s" : "")
								+ (insightsServ.intervalCheck(range, period) ? " " : " on average ")
								+ (insightsData.getIntervalAverage().getActiveUsers() != 1 ? "were" : "was") + " active ",
						"for each ", range, intervalGroup, insightsServ.intervalCheck(range, period), insightsData.getIntervalAverage().getActiveUsers() > 0));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("user"
								+ (insightsData.getIntervalAverage().getActiveUsers() != 1 ? "s" : "")
								+ (insightsServ.intervalCheck(range, period) ? " " : " on average ")
								+ (insightsData.getIntervalAverage().getActiveUsers() != 1 ? "were" : "was") + " active ",
						"for each ", period, intervalGroup, insightsServ.intervalCheck(range, period), insightsData.getIntervalAverage().getActiveUsers() > 0));
			}
			// The custom range when given, otherwise the period's range.
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			// Tracks the view under a fixed label, with the requested sort and the period's dates.
			intercomServ.insightsAction("usage and adoption -> over time", user.getId().toString(), orderBy,
					orderDirection, "", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/users-over-time", model.asMap());
		}
		// CSV branch. Nothing above runs, and the export is rebuilt from the request URL, so every
		// filter must be in the query string.
		return returnCSVWithModelAndView(request, model, "Insights-Users-OverTime");
	}

	/**
	 * Active-users report. Sorting defaults to total_scans descending. Without from, the range
	 * comes from the period, so range is never left null as it is on the over-time pages.
	 */
	@GetMapping(value = "/users/active")
	public ModelAndView getActiveUsers(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, USAGE_STR);

			if (orderBy == null) {
				orderBy = TOTAL_SCANS;
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from)
					.end(to).build();

			// The team filter goes in the eighth argument here, unlike users over time, which
			// passes it near the end.
			InsightsData insightsData = insightsServ.getInsightsData(USERS, ACTIVE, period, null, range, orderBy,
					orderDirection, teamName, false, false, null, null, false);

			// The count is the size of the whole list returned by the service, and it drives the
			// headline, the plural and the page count.
			int activeUsersCount = insightsData.getActiveUsers().size();

			// The page info points at page 0 with HALF_PAGE_SIZE rows, sorted by the chosen column
			// and direction.
			Pageable page = PageRequest.of(0, InsightsService.HALF_PAGE_SIZE, insightsServ.getSort(orderBy, orderDirection));

			// Pages are rounded up. With a page size of 10, 23 users give ceil(2.3) = 3 pages, and
			// 0 users give 0.
			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(activeUsersCount / (double) InsightsService.HALF_PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			// Takes at most the first 15 users in the returned order and reverses them. With 20
			// users sorted descending, the list runs from the 15th down to the 1st. subList and
			// Lists.reverse are both views over the service's list, not copies.
			List<InsightsUserInfo> topUsers = Lists.reverse(insightsData.getActiveUsers().size() > 15 ? insightsData.getActiveUsers().subList(0, 15) : insightsData.getActiveUsers());
			title.setQuestion("Who were the most active users?");
			title.setBoldText(String.format("%,d", activeUsersCount));
			title.setPrefixText("A total of ");
			model.addAttribute("topUsers", topUsers);

			// The branch keys on from, not on range, because range is set in both cases.
			if (from != null) {
				model.addAttribute(FILTER_TYPE, USAGE_FROM);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 1 user with team "Sales" gives "user was active " plus the period text
				// and " for Sales team". A null team adds nothing.
				title.setNormalText(insightsServ.getNormalText("user" + (activeUsersCount != 1 ? "s were" : " was") + " active ", "", range, intervalGroup, false) + (teamName != null ? FOR + teamName + TEAM : ""));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				// The same sentence as above, with S_WERE and the padded " active " constant in
				// place of the literals.
				title.setNormalText(insightsServ.getNormalText("user" + (activeUsersCount != 1 ? S_WERE : " was") + ACTIVE_WITH_TRAILING_SPACE, "", period, intervalGroup, false) + (teamName != null ? FOR + teamName + TEAM : ""));
			}
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("usage and adoption -> active users", user.getId().toString(), orderBy,
					orderDirection, "", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/users-active-users", model.asMap());
		}
		// Exports the active-users table under its own base filename.
		return returnCSVWithModelAndView(request, model, "Insights-Users-Active");
	}

	/**
	 * Inactive-users report. Sorting defaults to last_seen descending, and the range comes from
	 * the period when from is absent.
	 */
	@GetMapping(value = "/users/inactive")
	public ModelAndView getInactiveUsers(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, USAGE_STR);
			// FILTER_TYPE is set here and again in both branches below. The branch value is the
			// one the view receives.
			model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));

			if (orderBy == null) {
				orderBy = "last_seen";
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			// The page info asks for 1000 rows on page 0.
			Pageable page = PageRequest.of(0, 1000, insightsServ.getSort(orderBy, orderDirection));

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from)
					.end(to).build();

			InsightsData insightsData = insightsServ.getInsightsData(USERS, INACTIVE, period, null, range, orderBy,
					orderDirection, teamName, false, false, null, null, false);

			// The size of the full inactive list drives the headline, the plural and the page
			// count.
			int inactiveUserCount = insightsData.getInactiveUsers().size();

			// Pages are the count divided by PAGE_SIZE and rounded up.
			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(inactiveUserCount / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			title.setQuestion("Which users were not active?");
			title.setBoldText(String.format("%,d", inactiveUserCount));
			title.setPrefixText(A_TOTAL_OF);

			if (from != null) {
				model.addAttribute(FILTER_TYPE, USAGE_FROM);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 1 inactive user gives "user was inactive ", and 4 give "users were
				// inactive ". A team suffix follows as on the active page.
				title.setNormalText(insightsServ.getNormalText("user" + (inactiveUserCount != 1 ? S_WERE : " was") + INACTIVE_WITH_TRAILING_SPACE, "", range, intervalGroup, false) + (teamName != null ? FOR + teamName + TEAM : ""));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("user" + (inactiveUserCount != 1 ? S_WERE : " was") + INACTIVE_WITH_TRAILING_SPACE, "", period, intervalGroup, false) + (teamName != null ? FOR + teamName + TEAM : ""));
			}

			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("usage and adoption -> inactive users", user.getId().toString(), orderBy,
					orderDirection, "", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/users-inactive-users", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Users-Inactive");
	}

	/**
	 * Content-over-time report: chart and table of scans per interval, with the total as headline.
	 */
	@GetMapping(value = "/content/over-time")
	public ModelAndView getContentOverTime(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, "content");

			// The range stays null without from, so the period alone drives the query.
			IntervalRange range = from == null ? null : IntervalRange.builder().start(from).end(to).build();

			// Content query with the ninth argument true and no team filter.
			InsightsData insightsData = insightsServ.getInsightsData("content", OVER_TIME, period, intervalGroup, range,
					orderBy, orderDirection, null, true, false, null, null, false);

			//sort intervals for the table
			List<IntervalData> tableIntervals = insightsServ.getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection);

			model.addAttribute(CHART_DATA, insightsData.getIntervals());
			model.addAttribute(TABLE_DATA, tableIntervals);
			model.addAttribute(AVERAGE_INTERVAL_DATA, insightsData.getIntervalAverage());
			model.addAttribute(TOTAL_INTERVAL_DATA, insightsData.getIntervalTotal());
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));
			model.addAttribute(SHOW_INTERVAL_FILTER, insightsServ.intervalCheck(range, period));

			title.setQuestion("How much content was analyzed?");
			// The headline is the total scan count. The plural "items" below is chosen from the
			// average scans per interval, not from the total.
			title.setBoldText(String.format("%,d", insightsData.getIntervalTotal().getScans()));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, CONTENT_ANALYZED);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: an average of 4 scans with intervalCheck false gives "items of content
				// on average analyzed ".
				title.setNormalText(insightsServ.getNormalText("item" + (insightsData.getIntervalAverage().getScans() != 1 ? "s" : "") + " of content" + (insightsServ.intervalCheck(range, period) ? " " : " on average ") + "analyzed ", "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, CONTENT_ANALYZED));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("item" + (insightsData.getIntervalAverage().getScans() != 1 ? "s" : "") + " of content" + (insightsServ.intervalCheck(range, period) ? " " : " on average ") + "analyzed ", "", period, intervalGroup, false));
			}
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			// Tracks the view under the content label, with the period's dates.
			intercomServ.insightsAction("volume of content -> over time", user.getId().toString(), orderBy,
					orderDirection, "", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/content-over-time", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Content-Over-Time");
	}

	/**
	 * Renders the content-by-teams template with a fixed title. It reads no period or filter
	 * parameters and queries no data.
	 */
	@GetMapping(value = "/content/by-teams")
	public String getContentByTeams(@ModelAttribute("message") Message message, Model model,
			@ModelAttribute("title") Title title) {
		User user = authenticationService.getSessionUser();
		model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
		model.addAttribute(FEATURE, "content");
		model.addAttribute(FILTER_TYPE, CONTENT_ANALYZED);
		title.setBoldText("333");
		title.setNormalText("items of content analyzed in the previous 456 months");
		return "insights/content-by-teams";
	}

	/**
	 * Languages report. Sorting defaults to total_scans descending, and without from the range is
	 * null.
	 */
	@GetMapping(value = "/content/by-language")
	public ModelAndView getContentByLanguage(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());

			if (orderBy == null) {
				orderBy = TOTAL_SCANS;
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			IntervalRange range = from == null ? null : IntervalRange.builder().start(from).end(to).build();

			// The same content query as over time, with the by-language subtype.
			InsightsData insightsData = insightsServ.getInsightsData("content", "by-language", period, intervalGroup,
					range, orderBy, orderDirection, null, true, false, null, null, false);

			model.addAttribute(FEATURE, "content");
			// Per-language rows, plus average and total language aggregates, for the table.
			model.addAttribute(INTERVALS, insightsData.getLanguages());
			model.addAttribute("average", insightsData.getAverageLanguages());
			model.addAttribute("total", insightsData.getTotalLanguages());
			title.setQuestion("Which languages were analyzed?");
			title.setBoldText(String.format("%,d", insightsData.getLanguages().size()));
			// Replaced in both branches below. With from given, the replacement uses the range
			// instead of the period.
			title.setNormalText(insightsServ.getNormalText("language" + (insightsData.getLanguages().size() != 1 ? "s" : "") + " analyzed ", "", period, intervalGroup, false));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, "Languages analyzed");
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 1 language gives "language analyzed ", and 3 give "languages analyzed
				// ".
				title.setNormalText(insightsServ.getNormalText("language" + (insightsData.getLanguages().size() != 1 ? "s" : "") + ANALYZED, "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, "Languages analyzed"));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("language" + (insightsData.getLanguages().size() != 1 ? "s" : "") + ANALYZED, "", period, intervalGroup, false));
			}
			// The custom range when given, otherwise the period's range.
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("volume of content -> by language", user.getId().toString(), orderBy,
					orderDirection, "", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/content-by-language", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Content-ByLanguage");
	}

	/**
	 * Teams-over-time report. Teams are compared interval by interval, and an index parameter
	 * picks which interval the table sorts on.
	 */
	@GetMapping(value = "/teams/over-time")
	public ModelAndView getTeamsOverTime(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = INDEX, required = false) Integer index,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {


		if (!isCSV) {
			// Teams over time never offers a daily interval. The flag tells the view to disable
			// it, and a "d" in any case becomes "w" before any query or label uses intervalGroup.
			model.addAttribute("disableDaysInterval", true);
			if (intervalGroup != null) {
				if (intervalGroup.equalsIgnoreCase("d")) {
					intervalGroup = "w";
				}
			}
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			// The account's thresholds, or the defaults, go to the view with the team data.
			InsightsAccountThresholdSettings thresh = thresholdDao
					.findByInsightsAccountId(user.getAccount().getId());
			InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();

			model.addAttribute(THRESHOLDS, it);

			// Without from, range is null and the period alone drives the team query.
			IntervalRange range = from == null ? null : IntervalRange.builder().start(from).end(to).build();

			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));
			model.addAttribute(SHOW_INTERVAL_FILTER, insightsServ.intervalCheck(range, period));


			// The scan type text becomes numeric codes, which are then turned back into a name for
			// the team query.
			int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

			// One InsightsData per team, keyed by team. The empty-string and true arguments differ
			// from the "at" and false used on the active-by-users page.
			Map<InsightsTeam, InsightsData> teamTableMap = insightsServ.getInsightsDataIndexedByTeam(period,
					intervalGroup, range, "", insightsServ.getScanTypeName(scanTypeArray), true);

			// Clamps the selected interval. Null or negative becomes 0, and a value past the end
			// becomes the last index, so 9 with 5 intervals becomes 4. With no intervals at all,
			// any non-negative index ends at -1.
			if (index != null && index >= 0) {
				if (index > insightsServ.getNumberOfIntervalsInTeamMapEntries(teamTableMap) - 1) {
					index = insightsServ.getNumberOfIntervalsInTeamMapEntries(teamTableMap) - 1;
				}
			} else {
				index = 0;
			}

			// Table map, sorted by the chosen column at the chosen interval index, with inactive
			// and deleted teams culled.
			Map<InsightsTeam, InsightsData> sortedTeamTableMap = insightsServ.sortByValueAndCullInactiveDeletedTeams(teamTableMap, orderBy, orderDirection, index);

			// Chart map: the table map without inactive teams, copied into a LinkedHashMap. Names
			// and intervals below are then read from one map and line up by position.
			Map<InsightsTeam, InsightsData> sortedTeamChartMap =  new LinkedHashMap<>(insightsServ.discardInactiveTeams(sortedTeamTableMap));

			// Split the maps into key and value lists for the view; the chart leaves out inactive teams
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));
			// Chart labels use each team's formatted name. The table below gets the team objects
			// themselves.
			model.addAttribute("chartTeamNames", sortedTeamChartMap.keySet().stream().map(InsightTeamNameFormatter::formattedTeamName).collect(Collectors.toList()));
			model.addAttribute("chartIntervals", sortedTeamChartMap.values());
			model.addAttribute("teamNames", sortedTeamTableMap.keySet());
			model.addAttribute(INTERVALS, sortedTeamTableMap.values());
			// Overrides the account flag set earlier, so this view always sees a team account.
			model.addAttribute(TEAM_ACCOUNT, true);
			model.addAttribute(FEATURE, "teams");
			model.addAttribute(FILTER_TYPE, "Team usage");

			// Active teams are counted from the unsorted, unculled map. Any team whose total has
			// more than zero scans counts.
			int activeTeams = 0;
			for (Map.Entry<InsightsTeam, InsightsData> e : teamTableMap.entrySet()) {
				if (e.getValue().getIntervalTotal().getScans() > 0) {
					activeTeams++;
				}
			}

			title.setQuestion("What teams analyzed content?");
			// The headline is the raw count, with no grouping separators.
			title.setBoldText("" + activeTeams);

			if (from != null) {
				model.addAttribute(FILTER_TYPE, USAGE_FROM);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 1 active team gives "team analyzed content ", and 5 give "teams
				// analyzed content ".
				title.setNormalText(insightsServ.getNormalText("team" + (activeTeams != 1 ? "s" : "") + " analyzed content ",
						"", range,
						intervalGroup,
						false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("team" + (activeTeams != 1 ? "s" : "") + " analyzed content ",
						"", period,
						intervalGroup,
						false));
			}

			return new ModelAndView("insights/teams-over-time", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Teams-Over-Time");
	}

	/**
	 * Teams ranked by active users. Sorting defaults to total_users descending, and without from
	 * the range comes from the period.
	 */
	@GetMapping(value = "/teams/active-by-users")
	public ModelAndView getActiveTeamsByUser(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = INDEX, required = false) Integer index,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, "teams");

			if (orderBy == null) {
				orderBy = "total_users";
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// range is already set by both arms of the assignment above, so this falls back to the
			// period only if dateRange itself returns null.
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

			// The team query uses the fixed interval code "at", passes the sort direction where
			// teams over time passes an empty string, and ends with false.
			Map<InsightsTeam, InsightsData> teamTableMap = insightsServ.getInsightsDataIndexedByTeam(period, "at",
					range, orderDirection, insightsServ.getScanTypeName(scanTypeArray), false);

			int averageTeamsUsers = 0;

			// Same clamping as teams over time: null or negative gives 0, and too large gives the
			// last interval index.
			if (index != null && index >= 0) {
				if (index > insightsServ.getNumberOfIntervalsInTeamMapEntries(teamTableMap) - 1) {
					index = insightsServ.getNumberOfIntervalsInTeamMapEntries(teamTableMap) - 1;
				}
			} else {
				index = 0;
			}

			// Sorted at the clamped index, with inactive and deleted teams removed.
			Map<InsightsTeam, InsightsData> sortedTeamTableMap = insightsServ.sortByValueAndCullInactiveDeletedTeams(teamTableMap, orderBy, orderDirection, index);

			// Copies each team's raw and formatted names into its total row, because only the
			// totals reach the view. It also sums active users across all kept teams, including
			// any with zero scans.
			for (Map.Entry<InsightsTeam, InsightsData> x : sortedTeamTableMap.entrySet()) {
				x.getValue().getIntervalTotal().setTeamName(x.getKey().getTeamName());
				x.getValue().getIntervalTotal().setName(x.getKey().formattedTeamName());
				averageTeamsUsers += x.getValue().getIntervalTotal().getActiveUsers();
			}

			//Extracting IntervalTotal from the sorted Map entry
			List<IntervalData> teamIntervalTotals = sortedTeamTableMap.values().stream()
					.map(InsightsData::getIntervalTotal)
					.collect(Collectors.toList());

			// One total row per team, in the sorted map's order.
			model.addAttribute(INTERVALS, teamIntervalTotals);

			// A team counts as active when its total has at least one scan.
			long activeTeamsCount = sortedTeamTableMap.values().stream()
					.filter(x -> x.getIntervalTotal().getScans() > 0)
					.count();
			model.addAttribute("activeTeamsCount", activeTeamsCount);

			// Integer average over active teams. For example, 7 users over 2 active teams gives 3.
			// With no active teams, the sum is divided by 1.
			averageTeamsUsers = (int) (averageTeamsUsers
					/ (activeTeamsCount > 0 ? activeTeamsCount : 1));
			// Builds the bolded clause. An average of 3 gives " with an average of <b>3</b> users
			// per team were active ", and an average of 1 uses "user" and "was".
			String averageUsers = " with an average of <b>" + (averageTeamsUsers == 0 ? "0" : averageTeamsUsers) + "</b>"
					+ " user" + (averageTeamsUsers == 1 ? "" : "s") + " per team " + (averageTeamsUsers == 1 ? "was" : "were") + " active ";

			title.setQuestion("Which teams had most users active?");
			title.setBoldText(String.format("%,d", activeTeamsCount));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, "Team usage from");
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// The team count's plural is added before the average clause, so 2 teams read
				// "teams with an average of ...".
				title.setNormalText(insightsServ.getNormalText("team" + (activeTeamsCount != 1 ? "s" : "") + averageUsers, "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, "Team usage"));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("team" + (activeTeamsCount != 1 ? "s" : "") + averageUsers, "", period, intervalGroup, false));
			}

			return new ModelAndView("insights/teams-active-teams-by-user", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Teams-Active-By-User");
	}

	/**
	 * Most active teams report. Sorting defaults to total_scans descending, and the range comes
	 * from the period when from is absent.
	 */
	@GetMapping(value = "/teams/active-teams")
	public ModelAndView getActiveTeams(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, "teams");

			if (orderBy == null) {
				orderBy = TOTAL_SCANS;
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			InsightsData insightsData = insightsServ.getInsightsData("teams", ACTIVE, period, null, range, orderBy,
					orderDirection, null, false, false, null, null, false);

			// The size of the full active-teams list drives the headline and the paging.
			int activeTeamsCount = insightsData.getActiveTeams().size();

			// Total words across the returned teams, formatted with the default locale's grouping
			// and wrapped in <b> tags. In an English locale, 12345 becomes "<b>12,345</b>".
			int totalWords = teamServ.getTotalWords(insightsData);
			String formattedTotalWords = "<b>" + NumberFormat.getIntegerInstance().format(totalWords) + "</b>";

			Pageable page = PageRequest.of(0, InsightsService.HALF_PAGE_SIZE, insightsServ.getSort(orderBy, orderDirection));

			// Pages are the count divided by HALF_PAGE_SIZE and rounded up, matching the page size
			// above.
			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(activeTeamsCount / (double) InsightsService.HALF_PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			// The first 15 teams in returned order, reversed, as on the active-users page.
			List<InsightsUserInfo> topTeams = Lists.reverse(insightsData.getActiveTeams().size() > 15 ? insightsData.getActiveTeams().subList(0, 15) : insightsData.getActiveTeams());

			// Overwrites each listed team's name with its formatted form. The reversed view shares
			// its objects with insightsData, so the change shows through that list as well.
			for (InsightsUserInfo i : topTeams) {
				i.setTeamName(i.formattedTeamName());
			}
			title.setQuestion("Who were the most active teams analyzing content?");
			title.setBoldText(String.format("%,d", activeTeamsCount));
			title.setPrefixText(A_TOTAL_OF);

			model.addAttribute("topTeams", topTeams);

			if (from != null) {
				model.addAttribute(FILTER_TYPE, USAGE_FROM);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// The plural adds "s " after "team", and the word total is inserted with its <b>
				// tags.
				title.setNormalText(insightsServ.getNormalText("team"
						+ (activeTeamsCount != 1 ? "s " : "") + " analyzed " + formattedTotalWords + " words ", "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("team"
						+ (activeTeamsCount != 1 ? "s " : "") + " analyzed " + formattedTotalWords + " words ", "", period, intervalGroup, false));
			}
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			return new ModelAndView("insights/teams-active-teams", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Teams-Active");
	}

	/**
	 * Inactive-teams report. Sorting defaults to subscription_date descending, and the page info
	 * asks for 1000 rows on page 0.
	 */
	@GetMapping(value = "/teams/inactive-teams")
	public ModelAndView getInactiveTeams(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, "teams");
			model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));

			if (orderBy == null) {
				orderBy = "subscription_date";
			}

			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			Pageable page = PageRequest.of(0, 1000, insightsServ.getSort(orderBy, orderDirection));

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// The same teams query as active teams, with the inactive subtype and the eighth
			// argument null.
			InsightsData insightsData = insightsServ.getInsightsData("teams", INACTIVE, period, null, range, orderBy,
					orderDirection, null, false, false, null, null, false);

			int inactiveTeamCount = insightsData.getInactiveTeams().size();

			// Pages are the inactive count divided by HALF_PAGE_SIZE and rounded up.
			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(inactiveTeamCount / (double) InsightsService.HALF_PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			title.setQuestion("Which teams were not active?");
			title.setBoldText(String.format("%,d", inactiveTeamCount));
			title.setPrefixText(A_TOTAL_OF);

			if (from != null) {
				model.addAttribute(FILTER_TYPE, USAGE_FROM);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 2 inactive teams give "teams were inactive ", and 1 gives "team was
				// inactive ".
				title.setNormalText(insightsServ.getNormalText("team"
						+ (inactiveTeamCount != 1 ? S_WERE : " was") + INACTIVE_WITH_TRAILING_SPACE, "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, USAGE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("team"
						+ (inactiveTeamCount != 1 ? S_WERE : " was") + INACTIVE_WITH_TRAILING_SPACE, "", period, intervalGroup, false));
			}
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			// Unlike the other handlers, this event is sent with the user's team id instead of the
			// user id.
			intercomServ.insightsAction("usage and adoption -> inactive teams", user.getTeamId().toString(), orderBy,
					orderDirection, "", format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/teams-inactive-teams", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Teams-Inactive");
	}

	/**
	 * Quality-over-time report. Grade level per interval, for the account, one team or one user,
	 * filtered by scan type and revision.
	 */
	@GetMapping(value = "/quality/over-time")
	public ModelAndView getQualityOverTime(HttpServletRequest request,
			HttpServletResponse response,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "useremail", required = false) String userEmail,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "isCSV", required = false) boolean isCSV,
			@RequestParam(value = IS_LATEST_REVISION, required = false) boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		// Sanitized before the isCSV branch. The CSV path re-reads the team name from the URL
		// instead of using this value.
		String santizedTeamName = HTMLSanitizationUtil.sanitize(teamName);

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, QUALITY_LOWERCASE);

			InsightsAccountThresholdSettings thresh = thresholdDao
					.findByInsightsAccountId(user.getAccount().getId());
			InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();

			model.addAttribute(THRESHOLDS, it);

			// Without from, the range comes from the period, so range is set in both cases here.
			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

			// The sanitized name picks the "teams-over-time" subtype. The filter is the team name
			// when given, otherwise the user email. The 16-argument overload also takes the scan
			// codes, the revision flag and the account id.
			InsightsData insightsData = insightsServ.getInsightsData("quality",
					santizedTeamName != null ? "teams-over-time" : OVER_TIME,
					period,
					intervalGroup,
					range,
					orderBy,
					orderDirection,
					teamName != null ? teamName : userEmail,
					true,
					null,
					null,
					scanTypeArray,
					isLatestRevision,
					user.getAccount().getId(),
					null,
					false);

			//sort intervals for the table
			List<IntervalData> tableIntervals = insightsServ.getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection);

			// From here on, teamName holds the formatted name, used only in the title.
			if (santizedTeamName != null) {
				teamName = insightsServ.getFormattedTeamName(user.getAccount().getId(), santizedTeamName);
			}

			model.addAttribute(CHART_DATA, insightsData.getIntervals());
			model.addAttribute(TABLE_DATA, tableIntervals);
			model.addAttribute(AVERAGE_INTERVAL_DATA, insightsData.getIntervalAverage());
			model.addAttribute(TOTAL_INTERVAL_DATA, insightsData.getIntervalTotal());
			title.setQuestion("What are the quality scores for our content?");
			title.setBoldText("");
			// The headline grade is the average interval's grade level, rounded away from zero to
			// one decimal by formatGrade.
			title.setColouredBoldText("" + formatGrade(insightsData.getIntervalAverage().getGradeLevel()));
			model.addAttribute(SHOW_INTERVAL_FILTER, insightsServ.intervalCheck(range, period));
			// PERIOD_MESSAGE is set here and then replaced in whichever branch runs.
			model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, QUALITY_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Suffix rules: a scan type adds " for Doc scans ", and an email is named only
				// when no team is given, so a team wins over an email. The final true is passed to
				// getNormalText as its last argument.
				title.setNormalText(insightsServ.getNormalText("was the average grade level ", FOR_EACH, range, intervalGroup, insightsServ.intervalCheck(range, period), true)
						+ (scanType != null ? FOR + scanType + " scans " : "")
						+ (userEmail != null && teamName == null ? " for " + userEmail : (teamName != null ? " for " + teamName : "")));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, QUALITY_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText("was the average grade level ", FOR_EACH, period, intervalGroup, insightsServ.intervalCheck(range, period), true)
						+ (scanType != null ? FOR + scanType + " scans " : "")
						+ (userEmail != null && teamName == null ? " for " + userEmail : (teamName != null ? " for " + teamName : "")));
			}
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("quality -> over time", user.getId().toString(), orderBy,
					orderDirection, userEmail, format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));
			// Quality pages show the revision filter and echo the current isLatestRevision choice.
			model.addAttribute(SHOW_REVISION_FILTER, true);
			model.addAttribute(IS_LATEST_REVISION, isLatestRevision);

			return new ModelAndView("insights/quality-over-time", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Quality-Overtime");
	}

	/**
	 * Quality-by-users report. The headline is the account-wide average grade, and the table is
	 * paged by all users with data in the range.
	 */
	@GetMapping(value = "/quality/by-users")
	public ModelAndView getQualityByUsers(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "isCSV", required = false) boolean isCSV,
			@RequestParam(value = IS_LATEST_REVISION, required = false) boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, QUALITY_LOWERCASE);
			if (orderBy == null) {
				orderBy = TOTAL_SCANS;
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			// First page of PAGE_SIZE rows, sorted by the chosen column, which defaults to
			// total_scans descending.
			Pageable page = PageRequest.of(0, InsightsService.PAGE_SIZE, insightsServ.getSort(orderBy, orderDirection));

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// Pages come from a count of all users with data in the range for the account, divided
			// by PAGE_SIZE and rounded up.
			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(
					insightsUserInfoDao.getAllUsersCountForAccountForRange(range.getStart(), range.getEnd(), user.getAccount().getId()) / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			InsightsAccountThresholdSettings thresh = thresholdDao
					.findByInsightsAccountId(user.getAccount().getId());
			InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();

			model.addAttribute(THRESHOLDS, it);

			int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

			// The highest scan count for any user in the range and scan type, stored as
			// MAX_SCANS_VAL. The scan type name is upper-cased for the query.
			Integer maxScans = irvDao.getHighestScanCountForAccount(range.getStart(), range.getEnd(), user.getAccount().getId(), insightsServ.getScanTypeName(scanTypeArray).toUpperCase());
			model.addAttribute(MAX_SCANS_VAL, maxScans);

			title.setQuestion("How does overall content quality look for users?");
			title.setBoldText("");
			// The grade is the average for the whole account in the range, scan type and revision,
			// formatted by formatGrade.
			title.setColouredBoldText(""
					+ formatGrade(insightsUserInfoDao.getAverageGradeLevelForAccount(range.getStart(), range.getEnd(), user.getAccount().getId(), insightsServ.getScanTypeName(scanTypeArray).toUpperCase(), isLatestRevision)));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			// The active user count for the range, rounded to an int. A count of 0 is written as
			// "No" below.
			int activeUserCount = Math
					.round(insightsUserInfoDao.getActiveUserCount(
							range.getStart(),
							range.getEnd(),
							user.getAccount().getId(),
							isLatestRevision));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, QUALITY_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));

				// Example: scanType "Doc" with 3 active users gives "Average grade level for Doc
				// scans for 3 users ". With no scanType and 1 user, it reads "Average grade level
				// for 1 user ".
				title.setNormalText(insightsServ.getNormalText(AVERAGE_GRADE_LEVEL_FOR + (scanType != null ? scanType + SCANS_FOR : "")
						+ (activeUserCount == 0 ? "No" : activeUserCount) + USER + (activeUserCount != 1 ? "s " : " "), "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, QUALITY_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));

				title.setNormalText(insightsServ.getNormalText(AVERAGE_GRADE_LEVEL_FOR + (scanType != null ? scanType + SCANS_FOR : "")
						+ (activeUserCount == 0 ? "No" : activeUserCount) + USER + (activeUserCount != 1 ? "s " : " "), "", period, intervalGroup, false));
			}
			// Stored as computed, with no period fallback, since both arms of the range assignment
			// produce a value.
			model.addAttribute(DATE_RANGE, range);

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("quality -> by users", user.getId().toString(), orderBy, orderDirection, "",
					format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			model.addAttribute(SHOW_REVISION_FILTER, true);
			model.addAttribute(IS_LATEST_REVISION, isLatestRevision);

			return new ModelAndView("insights/quality-by-users", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Quality-ByUsers");
	}

	/**
	 * Quality-by-teams report. It has the same structure as quality by users, but counts teams and
	 * takes the highest scan count per team.
	 */
	@GetMapping(value = "/quality/by-teams")
	public ModelAndView getQualityByTeams(
			HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "isCSV", required = false) boolean isCSV,
			@RequestParam(value = IS_LATEST_REVISION, required = false) boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, QUALITY_LOWERCASE);

			if (orderBy == null) {
				orderBy = TOTAL_SCANS;
			}

			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			Pageable page = PageRequest.of(0, InsightsService.PAGE_SIZE, insightsServ.getSort(orderBy, orderDirection));

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// Page count is again based on all users in the range, not on teams.
			model.addAttribute(TOTAL_PAGES,
					(int) Math.ceil(insightsUserInfoDao.getAllUsersCountForAccountForRange(range.getStart(), range.getEnd(), user.getAccount().getId()) / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			InsightsAccountThresholdSettings thresh = thresholdDao
					.findByInsightsAccountId(user.getAccount().getId());
			InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();

			model.addAttribute(THRESHOLDS, it);

			int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

			// The team-level highest scan count for the range and scan type.
			Integer maxScans = irvDao.getHighestScanCountForAccountTeam(range.getStart(), range.getEnd(), user.getAccount().getId(), insightsServ.getScanTypeName(scanTypeArray).toUpperCase());
			model.addAttribute(MAX_SCANS_VAL, maxScans);

			title.setQuestion("How does overall content quality look for teams?");
			title.setBoldText("");
			// The headline grade is the same account-wide average shown on quality by users.
			title.setColouredBoldText(""
					+ formatGrade(insightsUserInfoDao.getAverageGradeLevelForAccount(range.getStart(), range.getEnd(), user.getAccount().getId(), insightsServ.getScanTypeName(scanTypeArray).toUpperCase(), isLatestRevision)));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			// The active team count for the range, rounded to an int.
			int activeTeamCount = Math
					.round(insightsUserInfoDao.getActiveTeamCount(
							range.getStart(),
							range.getEnd(),
							user.getAccount().getId(),
							isLatestRevision));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, QUALITY_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));

				// Uses "> 0" where the users page uses "== 0", which gives the same wording for
				// non-negative counts. For example, 2 teams read "2 active teams ", and none reads
				// "No active team ".
				title.setNormalText(insightsServ.getNormalText(AVERAGE_GRADE_LEVEL_FOR + (scanType != null ? scanType + SCANS_FOR : "")
						+ (activeTeamCount > 0 ? activeTeamCount : "No") + " active team" + (activeTeamCount != 1 ? "s " : " "), "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, QUALITY_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText(AVERAGE_GRADE_LEVEL_FOR + (scanType != null ? scanType + SCANS_FOR : "")
						+ (activeTeamCount > 0 ? activeTeamCount : "No") + " active team" + (activeTeamCount != 1 ? "s " : " "), "", period, intervalGroup, false));
			}
			model.addAttribute(DATE_RANGE, range);

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("quality -> by teams", user.getId().toString(), orderBy, orderDirection, "",
					format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			model.addAttribute(SHOW_REVISION_FILTER, true);
			model.addAttribute(IS_LATEST_REVISION, isLatestRevision);

			LOGGER.info("Rendering");

			return new ModelAndView("insights/quality-by-teams", model.asMap());
		}

		return returnCSVWithModelAndView(request, model, "Insights-Quality-ByTeams");
	}

	/**
	 * Quality-by-content report. Grade and scan totals for single scans, optionally narrowed by
	 * user, team, language and scan type.
	 */
	@GetMapping(value = "/quality/by-content")
	public ModelAndView getQualityByContent(HttpServletRequest request,
			HttpServletResponse response,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "useremail", required = false) String userEmail,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "lang", required = false) String language,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "isCSV", required = false) boolean isCSV,
			@RequestParam(value = IS_LATEST_REVISION, required = false) boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		// Language codes are upper-cased for the queries. LanguageEnum.find below receives them
		// lower-cased again.
		language = language == null ? null : language.toUpperCase();

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, QUALITY_LOWERCASE);

			InsightsAccountThresholdSettings thresh = thresholdDao
					.findByInsightsAccountId(user.getAccount().getId());
			InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();

			model.addAttribute(THRESHOLDS, it);

			// A missing period defaults to "tr_m6" here, so the range, the period labels and the
			// tracking dates all use that value.
			if (period == null) {
				period = "tr_m6";
			}

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// Scan type words map to code arrays: "Doc" to {1, 2, 3}, "URL" to {4} and "Text" to
			// {5}. Matching is case-sensitive, and any other value leaves the empty array, as null
			// does. The same mapping appears in retrieveCSVData and getQualityByContentPage.
			int[] scanTypeArray = {};

			if (scanType != null) {
				switch (scanType) {
					case "Doc":
						scanTypeArray = new int[]{1, 2, 3};
						break;
					case "URL":
						scanTypeArray = new int[]{4};
						break;
					case "Text":
						scanTypeArray = new int[]{5};
						break;
				}
			}

			// The average grade and total scans share one filter set: range, account, language,
			// scan codes, user email, team name and revision flag.
			double averageGrade = insightsServ.getAverageScans(range,
					user.getAccount().getId(),
					language,
					scanTypeArray,
					userEmail,
					teamName,
					isLatestRevision);
			// Total scans also size the paging below, so the table pages cover exactly these
			// scans.
			int totalScans = insightsServ.getTotalScans(range,
					user.getAccount().getId(),
					language,
					scanTypeArray,
					userEmail,
					teamName,
					isLatestRevision);

			title.setQuestion("How does content quality look by scan?");
			title.setBoldText("");
			title.setColouredBoldText("" + formatGrade(averageGrade));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			// Formatted team name for the title
			if (teamName != null) {
				// Replaced only after the queries above, which used the team name as given.
				teamName = insightsServ.getFormattedTeamName(user.getAccount().getId(), teamName);
			}

			// The language and scan type texts each start with a space. The scan type is
			// lower-cased in the title.
			String languageText = language != null ? " " + LanguageEnum.find(language.toLowerCase()) : "";
			String scanTypeText = scanType != null ? " " + scanType : "";

			if (from != null) {
				model.addAttribute(FILTER_TYPE, QUALITY_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 1234 URL scans with no language give "Average grade level for 1,234 url
				// scans". Then an email adds " for" plus the email, or a team adds " for" plus the
				// team and " team". Here an email wins over a team, the reverse of quality over
				// time.
				title.setNormalText(insightsServ.getNormalText(AVERAGE_GRADE_LEVEL_FOR
						+ (totalScans > 0 ? String.format("%,d", totalScans) : "No ")
						+ languageText
						+ scanTypeText.toLowerCase()
						+ " scan" + (totalScans == 1 ? "" : "s"), "", range, intervalGroup, false)
						+ (userEmail != null ? " for " + userEmail : teamName != null ? " for " + teamName + " team" : ""));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, QUALITY_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText(AVERAGE_GRADE_LEVEL_FOR
						+ (totalScans > 0 ? String.format("%,d", totalScans) : "No ")
						+ languageText
						+ scanTypeText.toLowerCase()
						+ " scan" + (totalScans == 1 ? "" : "s"), "", period, intervalGroup, false)
						+ (userEmail != null ? " for " + userEmail : teamName != null ? " for " + teamName + " team" : ""));
			}

			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			// The paging here has no sort, and its page count divides total scans by PAGE_SIZE.
			Pageable pageInfo = PageRequest.of(0, InsightsService.PAGE_SIZE);

			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(totalScans / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, pageInfo);

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			intercomServ.insightsAction("quality -> by content", user.getId().toString(), orderBy, orderDirection,
					userEmail, format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			model.addAttribute(SHOW_REVISION_FILTER, true);
			model.addAttribute(IS_LATEST_REVISION, isLatestRevision);

			return new ModelAndView("insights/quality-by-content", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Quality-ByContent");
	}

	/**
	 * Watchwords-over-time report. Watchword hits per interval for the account, one team or one
	 * user.
	 */
	@GetMapping(value = "/watch-words/over-time")
	public ModelAndView getWatchWordsOverTime(HttpServletRequest request,
			HttpServletResponse response,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "useremail", required = false) String userEmail,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		// Sanitized before the isCSV branch, for the page path only.
		String santizedTeamName = HTMLSanitizationUtil.sanitize(teamName);

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, WATCH_WORDS_CAMELCASE);

			// Without from, range is null and the period alone drives the query.
			IntervalRange range = from == null ? null : IntervalRange.builder().start(from).end(to).build();

			// The sanitized team name decides both the subtype and the filter value. Without a
			// team, the user email filters.
			InsightsData insightsData = insightsServ.getInsightsData(WATCH_WORDS_HYPHENATED,
					santizedTeamName != null ? "teams-over-time" : OVER_TIME,
					period,
					intervalGroup,
					range,
					orderBy,
					orderDirection,
					santizedTeamName != null ? santizedTeamName : userEmail,
					true,
					false,
					null,
					null,
					false);

			//sort intervals for the table
			List<IntervalData> tableIntervals = insightsServ.getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection);

			model.addAttribute(CHART_DATA, insightsData.getIntervals());
			model.addAttribute(TABLE_DATA, tableIntervals);
			// This page uses the "average" and "total" keys instead of the interval keys used by
			// the other over-time pages.
			model.addAttribute("average", insightsData.getIntervalAverage());
			model.addAttribute("total", insightsData.getIntervalTotal());
			title.setQuestion("How many watchwords were used?");
			// The headline is the total watchword hits in the chosen span.
			title.setBoldText(String.format("%,d", insightsData.getIntervalTotal().getWatchWordHits()));
			model.addAttribute(SHOW_INTERVAL_FILTER, insightsServ.intervalCheck(range, period));
			model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));
			// Set again in both branches below, and the branch value wins.
			model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));

			//Team name also needs to be formatted for the title
			if (santizedTeamName != null) {
				// The formatted name is used only in the title suffix below.
				teamName = insightsServ.getFormattedTeamName(user.getAccount().getId(), santizedTeamName);
			}

			if (from != null) {
				model.addAttribute(FILTER_TYPE, WATCH_WORDS_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// With a custom range, the phrase uses "for each " and the interval group. The
				// period branch below passes empty strings for both. Plural and headline both use
				// the total hits.
				title.setNormalText(insightsServ.getNormalText("watchword" + (insightsData.getIntervalTotal().getWatchWordHits() != 1 ? "s" : "") + " seen ", FOR_EACH, range, intervalGroup, insightsServ.intervalCheck(range, period))
						+ (userEmail != null && teamName == null ? " for " + userEmail : (teamName != null ? " for " + teamName : "")));

			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, WATCH_WORDS_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				// Example: 1 hit with team "Sales" gives "watchword seen" plus the period text and
				// " for Sales".
				title.setNormalText(insightsServ.getNormalText("watchword" + (insightsData.getIntervalTotal().getWatchWordHits() != 1 ? "s" : "") + " seen", "", period, "", insightsServ.intervalCheck(range, period))
						+ (userEmail != null && teamName == null ? " for " + userEmail : (teamName != null ? " for " + teamName : "")));
			}
			model.addAttribute(DATE_RANGE, range != null ? range : insightsServ.dateRange(period));

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			LOGGER.info("Watchwords - Over Time {}", authenticationService.getSessionUser().getUserEmail());

			intercomServ.insightsAction("watchwords -> over time", user.getId().toString(), orderBy,
					orderDirection, userEmail, format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/watch-words-over-time", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Watch-Words-OverTime");
	}

	/**
	 * Watchwords-by-users report. Its headline counts users with watchwords in the range.
	 */
	@GetMapping(value = "/watch-words/by-users")
	public ModelAndView getWatchWordsByUsers(HttpServletRequest request,
			HttpServletResponse response,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, WATCH_WORDS_CAMELCASE);

			Pageable page = PageRequest.of(0, InsightsService.PAGE_SIZE, insightsServ.getSort(orderBy, orderDirection));

			// Without from, the range comes from the period, so the DAO calls below always receive
			// start and end.
			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// Page count is based on all users with data in the range, divided by PAGE_SIZE and
			// rounded up.
			model.addAttribute(TOTAL_PAGES,
					(int) Math.ceil(insightsUserInfoDao.getAllUsersCountForAccountForRange(range.getStart(), range.getEnd(), user.getAccount().getId()) / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			// The number of users with watchwords in the range drives both the headline and the
			// plural.
			Integer wwUsers = irvDao.getWWUsersCount(range.getStart(), range.getEnd(), user.getAccount().getId());

			title.setQuestion("How many users used watchwords?");
			title.setBoldText(String.format("%,d", wwUsers));
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, WATCH_WORDS_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// The phrase starts with a space, so 2 users give " users used watchwords ".
				title.setNormalText(insightsServ.getNormalText(" user"
						+ (wwUsers != 1 ? "s" : "") + USED_WATCH_WORDS, "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, WATCH_WORDS_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText(" user"
						+ (wwUsers != 1 ? "s" : "") + USED_WATCH_WORDS, "", period, intervalGroup, false));
			}
			model.addAttribute(DATE_RANGE, range);

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			LOGGER.info("Watchwords - By Users {}", authenticationService.getSessionUser().getUserEmail());

			intercomServ.insightsAction("watchwords -> by users", user.getId().toString(), orderBy, orderDirection, "",
					format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/watch-words-by-users", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Watch-Words-ByUsers");
	}

	/**
	 * Watchwords-by-teams report. Its headline counts teams that used watchwords.
	 */
	@GetMapping(value = "/watch-words/by-teams")
	public ModelAndView getWatchWordsByTeams(HttpServletRequest request,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			// Set to the quality feature here and replaced by the watchword feature near the end
			// of this branch.
			model.addAttribute(FEATURE, QUALITY_LOWERCASE);

			if (orderBy == null) {
				orderBy = TOTAL_SCANS;
			}
			if (orderDirection == null) {
				orderDirection = "DESC";
			}

			Pageable page = PageRequest.of(0, InsightsService.PAGE_SIZE, insightsServ.getSort(orderBy, orderDirection));

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			// Page count uses all users in the range, as on the users pages.
			model.addAttribute(TOTAL_PAGES,
					(int) Math.ceil(insightsUserInfoDao.getAllUsersCountForAccountForRange(range.getStart(), range.getEnd(), user.getAccount().getId()) / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, page);

			// Active teams with watchwords in the range, for the account.
			int teamCount = insightsUserInfoDao.countActiveTeamsWithWatchWords(range.getStart(), range.getEnd(), user.getAccount().getId(), true);

			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			if (from != null) {
				model.addAttribute(FILTER_TYPE, WATCH_WORDS_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));
				// Example: 3 teams give " teams used watchwords ".
				title.setNormalText(insightsServ.getNormalText(" team"
						+ (teamCount != 1 ? "s" : "") + USED_WATCH_WORDS, "", range, intervalGroup, false));
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, WATCH_WORDS_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));
				title.setNormalText(insightsServ.getNormalText(" team"
						+ (teamCount != 1 ? "s" : "") + USED_WATCH_WORDS, "", period, intervalGroup, false));
			}
			// Replaces the feature set at the start, so the view sees the watchword feature.
			model.addAttribute(FEATURE, WATCH_WORDS_CAMELCASE);
			model.addAttribute(DATE_RANGE, range);

			// Zero teams shows as "No" in the headline.
			title.setBoldText(teamCount > 0 ? "" + teamCount : "No");
			title.setQuestion("How many teams used watchwords?");

			return new ModelAndView("insights/watch-words-by-teams", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Watch-Words-ByTeams");
	}

	/**
	 * Watchwords-by-content report. It reports hit counts and the number of scans containing
	 * watchwords, for the account, one team or one user.
	 */
	@GetMapping(value = "/watch-words/by-content")
	public ModelAndView getWatchWordsByContent(HttpServletRequest request,
			HttpServletResponse response,
			@ModelAttribute("message") Message message,
			Model model,
			@ModelAttribute("title") Title title,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDirection,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "useremail", required = false) String userEmail,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "isCSV", required = false) boolean isCSV)
			throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		// Sanitized before the isCSV branch. The CSV path re-reads the team name from the URL.
		String sanitizedTeamName = HTMLSanitizationUtil.sanitize(teamName);

		if (!isCSV) {
			User user = authenticationService.getSessionUser();
			model.addAttribute(TEAM_ACCOUNT, user.getAccount().isTeamAccount());
			model.addAttribute(FEATURE, WATCH_WORDS_CAMELCASE);
			model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, WATCH_WORDS_UPPERCASE));

			IntervalRange range = from == null ? insightsServ.dateRange(period)
					: IntervalRange.builder().start(from).end(to).build();

			Pageable pageInfo = PageRequest.of(0, InsightsService.PAGE_SIZE);

			int watchWordCount;
			title.setQuestion("Which content contained watchwords?");

			int totalScans;
			// Three scopes. Neither filter gives the whole account, a team without an email gives
			// that team, and any email gives that user even when a team is also given. Hits and
			// the scan count used for paging come from the same scope.
			if (userEmail == null && sanitizedTeamName == null) {
				watchWordCount = irvDao
						.getWatchWordCountOfAllScansForAccount(range.getStart(), range.getEnd(), user.getAccount().getId());

				totalScans = irvDao
						.getAllScansForAccountForRangeWithWatchWords(range.getStart(), range.getEnd(), user.getAccount().getId());
			} else if (userEmail == null) {
				watchWordCount = irvDao
						.getWatchWordCountOfAllScansForTeam(range.getStart(), range.getEnd(), sanitizedTeamName, user.getAccount().getId());

				totalScans = irvDao.getAllScansForTeamForRangeWithWatchWords(range.getStart(), range.getEnd(), sanitizedTeamName, user.getAccount().getId());
			} else {
				watchWordCount = irvDao.getWatchWordCountOfAllScansForUser(range.getStart(), range.getEnd(), userEmail);

				totalScans = irvDao.getAllScansForUserForRangeWithWatchWords(range.getStart(), range.getEnd(), userEmail);
			}

			// Getting properly formatted team name for the title
			if (sanitizedTeamName != null) {
				// Formatted only for the title suffix, after the queries have used the sanitized
				// name.
				teamName = insightsServ.getFormattedTeamName(user.getAccount().getId(), sanitizedTeamName);
			}

			// Pages are scans with watchwords divided by PAGE_SIZE and rounded up.
			model.addAttribute(TOTAL_PAGES, (int) Math.ceil(totalScans / (double) InsightsService.PAGE_SIZE));
			model.addAttribute(PAGE_INFO, pageInfo);
			model.addAttribute(INTERVAL_TYPE, insightsServ.getIntervalTypeName(intervalGroup));

			// The title suffix prefers the email: " for " plus the email, otherwise " for " plus
			// the formatted team and " team".
			String userTeamsTitle = userEmail != null ? FOR + userEmail : (teamName != null ? FOR + teamName + TEAM : "");

			if (from != null) {
				model.addAttribute(FILTER_TYPE, WATCH_WORDS_UPPERCASE);
				model.addAttribute(PERIOD_MODIFIER, "");
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getDateRangeMessage(range));

				// With hits, the bold number is the hit count. With none, the bold text is "0" and
				// the phrase switches to scans that contained watchwords.
				if (watchWordCount > 0) {
					title.setBoldText(String.format("%,d", watchWordCount));
					title.setNormalText(insightsServ.getNormalText(" watchword hit"
							+ ((watchWordCount != 1) ? "s" : "") + " ", "", range, intervalGroup, false)
							+ userTeamsTitle);
				} else {
					title.setBoldText(String.format("%,d", 0));
					title.setNormalText(insightsServ.getNormalText(" scans contained watchwords ", "", range, intervalGroup, false)
							+ userTeamsTitle);
				}
			} else {
				model.addAttribute(FILTER_TYPE, insightsServ.getFilterMessage(period, WATCH_WORDS_UPPERCASE));
				model.addAttribute(PERIOD_MODIFIER, insightsServ.getPeriodModifierFormatted(period));
				model.addAttribute(PERIOD_MESSAGE, insightsServ.getPeriodFormatted(period));

				if (watchWordCount > 0) {
					title.setBoldText(String.format("%,d", watchWordCount));
					// Unlike the range branch, the phrase here ends without a trailing space
					// before the period text.
					title.setNormalText(insightsServ.getNormalText(" watchword hit"
							+ ((watchWordCount != 1) ? "s" : ""), "", period, intervalGroup, false)
							+ userTeamsTitle);
				} else {
					title.setBoldText(String.format("%,d", 0));
					title.setNormalText(insightsServ.getNormalText(" scans contained watchwords ", "", period, intervalGroup, false)
							+ userTeamsTitle);
				}
			}
			model.addAttribute(DATE_RANGE, range);

			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

			LOGGER.info("Watchwords - By Content {}", authenticationService.getSessionUser().getUserEmail());

			intercomServ.insightsAction("watchwords -> by content", user.getId().toString(), orderBy, orderDirection,
					userEmail, format.format(insightsServ.dateRange(period).getStart()), format.format(insightsServ.dateRange(period).getEnd()));

			return new ModelAndView("insights/watch-words-by-content", model.asMap());
		}
		return returnCSVWithModelAndView(request, model, "Insights-Watch-Words-ByContent");
	}

	/**
	 * Rebuilds the CSV rows for any report from the current request URL. Query parameters are
	 * split by hand into a map, filters are decoded and converted, the report is identified by the
	 * two path segments after /insights/, and populateInsightsExcel fills the rows.
	 */
	public List<String[]> retrieveCSVData(
			@RequestParam("url") HttpServletRequest request)
			throws ParseException, IOException, InvocationTargetException, IllegalAccessException {

		// The full URL plus the query string. Parsing below works on this text, not on the
		// request's parameter map.
		StringBuffer urlString = request.getRequestURL();

		if (request.getQueryString() != null) {
			urlString.append("?");
			urlString.append(request.getQueryString());
		}
		String url = urlString.toString();
		User user = authenticationService.getSessionUser();

		String type = "";
		String subtype = "";
		int index = 0;

		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String regex = ".*\\?(.*)";

		Map<String, String> attributeMap = new HashMap<>();

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(url);

		// Everything after the last "?" is the query. The loop peels pairs off the right end at
		// the last "&": "a=1&b=2&c=3" yields c, then b, and a is stored after the loop. Later puts
		// overwrite earlier ones, so for "a=1&a=2" the leftmost value, 1, wins.
		if (matcher.matches()) {
			String attributeString = matcher.group(1);
			if (!attributeString.equals("")) {
				while (attributeString != null && attributeString.contains("&")) {
					regex = "(.*)&(.*)";
					pattern = Pattern.compile(regex);
					matcher = pattern.matcher(attributeString);

					if (matcher.matches()) {
						// An empty right-hand piece, from "&&" or a trailing "&", is skipped. A
						// piece with no "=" makes indexOf return -1, and substring(0, -1) throws.
						if (!matcher.group(2).equals("")) {
							attributeMap.put(matcher.group(2).substring(0, matcher.group(2).indexOf("=")),
									matcher.group(2).substring(matcher.group(2).indexOf("=") + 1));
						}
						attributeString = matcher.group(1);
					}
				}
				// Stores the leftmost pair, or the only one. An empty query after "?" stores
				// nothing.
				attributeMap.put(attributeString.substring(0, attributeString.indexOf("=")),
						attributeString.substring(attributeString.indexOf("=") + 1));
			}
		}

		// Missing keys give null, which the service receives the same way the page handlers pass
		// absent parameters.
		String period = attributeMap.get("period");
		String intervalGroup = attributeMap.get("interval");
		String orderBy = attributeMap.get("orderby");
		String orderDirection = attributeMap.get("orderdir");

		String useremail = attributeMap.get("useremail");
		String teamName = attributeMap.get("teamname");

		// Only the email and team name are URL-decoded. Other values are used as they appear in
		// the URL, so a period containing %-escapes stays escaped.
		if (useremail != null) {
			useremail = URLDecoder.decode(useremail, StandardCharsets.UTF_8.name());
		}

		if (teamName != null) {
			teamName = URLDecoder.decode(teamName, StandardCharsets.UTF_8.name());
		}

		String lang = attributeMap.get("lang");
		String scanType = attributeMap.get("scanType");
		// An absent index means 0. A non-numeric one throws NumberFormatException.
		index = attributeMap.containsKey(INDEX) ? Integer.valueOf(attributeMap.get(INDEX)) : 0;

		// Dates must be yyyy-MM-dd. A malformed one throws ParseException, which
		// getCSVDataToExport logs and rethrows.
		Date from = attributeMap.get("from") != null ? simpleDateFormat.parse(attributeMap.get("from")) : null;

		Date to = attributeMap.get("to") != null ? simpleDateFormat.parse(attributeMap.get("to")) : null;

		// Only the text "true", in any case, turns the flag on.
		boolean isLatestRevision = "true".equalsIgnoreCase(attributeMap.get(IS_LATEST_REVISION));

		// As on the list pages, a missing from means the period decides the range.
		IntervalRange range = from == null ? insightsServ.dateRange(period)
				: IntervalRange.builder().start(from).end(to).build();

		String intGroup = "";

		int[] scanTypeArray = {};

		if (scanType != null) {
			switch (scanType) {
				case "Doc":
					scanTypeArray = new int[]{1, 2, 3};
					break;
				case "URL":
					scanTypeArray = new int[]{4};
					break;
				case "Text":
					scanTypeArray = new int[]{5};
					break;
			}
		}

		// Interval codes become labels: "d" Day, "w" Week, "m" Month, "q" Quarter and "y" Year. An
		// unknown code leaves an empty label, while a missing one defaults to Month.
		if (intervalGroup != null) {
			switch (intervalGroup) {
				case "d":
					intGroup = "Day";
					break;
				case "w":
					intGroup = "Week";
					break;
				case "m":
					intGroup = MONTH;
					break;
				case "q":
					intGroup = "Quarter";
					break;
				case "y":
					intGroup = "Year";
					break;
			}
		} else {
			intGroup = MONTH;
		}

		//Check if the URL has query strings
		regex = ".*/insights/(.*)/(.*)\\?.*";
		// The report type and subtype are the two path segments after /insights/. Because the CSV
		// is served by the page's own handler, /insights/users/over-time?isCSV=true yields type
		// "users" and subtype "over-time". The fallback pattern handles a URL with no "?".
		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(url);
		if (matcher.matches()) {
			type = matcher.group(1).toLowerCase();
			subtype = matcher.group(2).toLowerCase();
		} else {
			//If URL had no query strings
			regex = ".*/insights/(.*)/(.*)";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(url);
			if (matcher.matches()) {
				type = matcher.group(1).toLowerCase();
				subtype = matcher.group(2).toLowerCase();
			}
		}

		List<String[]> rows = new ArrayList<>();
		// A quality-over-time export filtered by team but not by email uses its own subtype,
		// "over-time-teams".
		if (type.equals("quality") && subtype.equals(OVER_TIME) && useremail == null && teamName != null) {
			subtype = "over-time-teams";
		}

		// rows is filled by populateInsightsExcel and returned as is.
		insightsServ.populateInsightsExcel(rows, type, subtype, period, intervalGroup, orderBy, orderDirection, range,
				intGroup, useremail, teamName, lang, scanTypeArray, user.getAccount().getId(), index, isLatestRevision);

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DD_MMM_YYYY);

		// Tracked as an export event naming the type and subtype, with the period's dates.
		intercomServ.insightsAction("CSV export for " + type + " -> " + subtype, user.getId().toString(), orderBy,
				orderDirection, useremail, format.format(insightsServ.dateRange(period).getStart()),
				format.format(insightsServ.dateRange(period).getEnd()));

		return rows;
	}

	/**
	 * Puts the account's thresholds, or the defaults, into the model. The table-fragment handlers
	 * call this first.
	 */
	private void setThresholds(Model model) {
		User user = authenticationService.getSessionUser();

		InsightsAccountThresholdSettings thresh = thresholdDao.findByInsightsAccountId(user.getAccount().getId());
		InsightsThresholds it = thresh != null ? thresh.getThresholds() : threshServ.getDefaultsInsights();
		model.addAttribute(THRESHOLDS, it);
	}

	/**
	 * Returns one page of the quality-by-content table body. page is a required string passed to
	 * the 16-argument overload where the full page passes null. A missing isLatestRevision is null
	 * as a Boolean and is read as false.
	 */
	@RequestMapping(value = "/quality/byContentTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getQualityByContentPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "useremail", required = false) String userEmail,
			@RequestParam(value = "teamname", required = false) String teamname,
			@RequestParam(value = "lang", required = false) String language,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = IS_LATEST_REVISION, required = false) Boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException {
		language = language == null ? null : language.toUpperCase();
		Long accountId = authenticationService.getSessionUser().getAccount().getId();
		// Same scan type mapping as getQualityByContent. An unrecognised word leaves the empty
		// array.
		int[] scanTypeArray = {};
		if (scanType != null) {
			switch (scanType) {
				case "Doc":
					scanTypeArray = new int[]{1, 2, 3};
					break;
				case "URL":
					scanTypeArray = new int[]{4};
					break;
				case "Text":
					scanTypeArray = new int[]{5};
					break;
			}
		}

		setThresholds(model);

		// Without from, the range comes from the period, matching the full page.
		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		// A team name selects "by-team-content" and becomes the filter. Otherwise the user email
		// filters the scans.
		InsightsData insightsData = insightsServ.getInsightsData(QUALITY_LOWERCASE,
				teamname != null ? "by-team-content" : "by-content",
				period,
				intervalGroup,
				range,
				orderBy,
				orderDir,
				teamname != null ? teamname : userEmail,
				true,
				page,
				language,
				scanTypeArray,
				isLatestRevision != null ? isLatestRevision : false,
				accountId,
				null,
				false
		);

		model.addAttribute(CONTENT, insightsData.getScans());

		return "insights/fragments/pageable/quality-by-content-table-body";
	}

	/**
	 * Watchword content table body. It uses the same team-or-email selection as the quality
	 * fragment, with no language, scan codes or revision flag.
	 */
	@RequestMapping(value = "/watch-words/byContentTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getWatchWordsByContentPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "interval", required = false) String intervalGroup,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = "useremail", required = false) String userEmail,
			@RequestParam(value = "teamname", required = false) String teamname)
			throws InvocationTargetException, IllegalAccessException {

		Long accountId = authenticationService.getSessionUser().getAccount().getId();

		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData(WATCH_WORDS_HYPHENATED,
				teamname != null ? "by-team-content" : "by-content",
				period,
				intervalGroup,
				range,
				orderBy,
				orderDir,
				teamname != null ? teamname : userEmail,
				true,
				page,
				null,
				null,
				false,
				accountId,
				null,
				false
		);

		model.addAttribute(CONTENT, insightsData.getScans());

		return "insights/fragments/pageable/watch-words-by-content-table-body";
	}


	/**
	 * Active-teams table body. page goes in the eleventh argument of the short overload, where the
	 * full page passes null, and the ninth argument is true here.
	 */
	@RequestMapping(value = "/teams/byActiveTeamsTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getActiveTeamsPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {


		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData("teams", ACTIVE, period, null, range, orderBy, orderDir, null, true, false, page, null, false);

		model.addAttribute("activeTeams", insightsData.getActiveTeams());

		return "insights/fragments/pageable/teams-active-table-body";
	}

	/**
	 * Inactive-teams table body, built the same way as the active-teams fragment.
	 */
	@RequestMapping(value = "/teams/byInactiveTeamsTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getInactiveTeamsPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {


		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData("teams", INACTIVE, period, null, range, orderBy, orderDir, null, true, false, page, null, false);

		model.addAttribute("inactiveTeams", insightsData.getInactiveTeams());

		return "insights/fragments/pageable/teams-inactive-table-body";
	}

	/**
	 * Active-users table body. The team name filters the users, as on the full page.
	 */
	@RequestMapping(value = "/usage/byActiveUserTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getActiveUsersPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {
		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData(USERS, ACTIVE, period, null, range, orderBy, orderDir, teamName, true, false, page, null, false);

		model.addAttribute("activeUsers", insightsData.getActiveUsers());
		return "insights/fragments/pageable/active-user-table-body";
	}

	/**
	 * Inactive-users table body, with the same team filter.
	 */
	@RequestMapping(value = "/usage/byInactiveUserTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getInactiveUsersPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "teamname", required = false) String teamName,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {

		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData(USERS, INACTIVE, period, null, range, orderBy, orderDir, teamName, true, false, page, null, false);

		model.addAttribute("inactiveUsers", insightsData.getInactiveUsers());

		return "insights/fragments/pageable/inactive-user-table-body";
	}

	/**
	 * Quality-by-users table body. The highest scan count is fetched again with the same range and
	 * scan type as the full page.
	 */
	@RequestMapping(value = "/quality/byQualityUserTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getQualityUsersPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = IS_LATEST_REVISION, required = false) boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException {

		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

		// This overload receives null as the account id here. The max-scan query below uses the
		// session account.
		InsightsData insightsData = insightsServ.getInsightsData(QUALITY_LOWERCASE, "by-users", period, null, range, orderBy, orderDir, null, true, page, null, scanTypeArray, isLatestRevision, null, null, false);

		model.addAttribute("allUsers", insightsData.getActiveUsers());
		User user = authenticationService.getSessionUser();
		Integer maxScans = irvDao.getHighestScanCountForAccount(range.getStart(), range.getEnd(), user.getAccount().getId(), insightsServ.getScanTypeName(scanTypeArray).toUpperCase());
		model.addAttribute(MAX_SCANS_VAL, maxScans);

		return "insights/fragments/pageable/quality-by-user-table-body";
	}

	/**
	 * Quality-by-teams table body, including the team-level highest scan count.
	 */
	@RequestMapping(value = "/quality/byQualityTeamsTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getQualityTeamsPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "scanType", required = false) String scanType,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
			@RequestParam(value = IS_LATEST_REVISION, required = false) boolean isLatestRevision)
			throws InvocationTargetException, IllegalAccessException {
		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		int[] scanTypeArray = insightsServ.getScanTypeNumbers(scanType);

		InsightsData insightsData = insightsServ.getInsightsData(QUALITY_LOWERCASE, "by-teams", period, null, range, orderBy, orderDir, null, true, page, null, scanTypeArray, isLatestRevision, null, null, false);

		User user = authenticationService.getSessionUser();
		model.addAttribute("allTeams", insightsData.getAllTeams());

		Integer maxScans = irvDao.getHighestScanCountForAccountTeam(range.getStart(), range.getEnd(), user.getAccount().getId(), insightsServ.getScanTypeName(scanTypeArray).toUpperCase());
		model.addAttribute(MAX_SCANS_VAL, maxScans);

		return "insights/fragments/pageable/quality-by-teams-table-body";
	}

	/**
	 * Watchword users table body. The rows come from the active-users list of the result.
	 */
	@RequestMapping(value = "/watch-words/byWatchWordsUserTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getWatchWordsUsersPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {


		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData(WATCH_WORDS_HYPHENATED, "by-users", period, null, range, orderBy, orderDir, null, true, false, page, null, false);

		model.addAttribute("users", insightsData.getActiveUsers());

		return "insights/fragments/pageable/watch-words-by-user-table-body";
	}

	/**
	 * Watchword teams table body, built from the result's full team list.
	 */
	@RequestMapping(value = "/watch-words/byWatchWordsTeamsTable", method = {RequestMethod.GET, RequestMethod.POST})
	public String getWatchWordsTeamsPage(
			Model model,
			@RequestParam String page,
			@RequestParam(value = "period", required = false) String period,
			@RequestParam(value = "orderby", required = false) String orderBy,
			@RequestParam(value = "orderdir", required = false) String orderDir,
			@RequestParam(value = "from", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
			@RequestParam(value = "to", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to)
			throws InvocationTargetException, IllegalAccessException {


		setThresholds(model);

		IntervalRange range = from == null ? insightsServ.dateRange(period) : IntervalRange.builder().start(from).end(to).build();

		InsightsData insightsData = insightsServ.getInsightsData(WATCH_WORDS_HYPHENATED, "by-teams", period, null, range, orderBy, orderDir, null, true, false, page, null, false);

		model.addAttribute("allTeams", insightsData.getAllTeams());

		return "insights/fragments/pageable/watch-words-by-teams-table-body";
	}

	/**
	 * Logs ParseException and IOException before rethrowing them unchanged. Reflection exceptions
	 * pass through without a log line.
	 */
	private List<String[]> getCSVDataToExport(HttpServletRequest request) throws InvocationTargetException, IllegalAccessException, ParseException, IOException {
		try {
			return retrieveCSVData(request);
		} catch (ParseException | IOException e) {
			LOGGER.error("Error generating CSV rows for Insight export.", e);
			throw e;
		}
	}


	/**
	 * Builds the CSV response. The filename gets a date appended by DateUtils, rows and filename
	 * go into the model under "csvRows" and "filename", and InsightsCSVExportView renders them.
	 */
	private ModelAndView returnCSVWithModelAndView(HttpServletRequest request, Model model, String filename)
			throws IOException, IllegalAccessException, ParseException, InvocationTargetException {
		String datedFilename = DateUtils.appendDateToFilename(filename);
		List<String[]> rows = getCSVDataToExport(request);
		model.addAttribute(CSV_ROWS, rows);
		model.addAttribute(FILENAME, datedFilename);
		return new ModelAndView(new InsightsCSVExportView(), model.asMap());
	}

	/**
	 * Saves a view URL under a trimmed name for the current Insights user. The outcome is reported
	 * as a Message in the response body instead of an HTTP error status.
	 */
	@PostMapping("/savedViews")
	@ResponseBody
	public Message saveView(HttpServletRequest request, @ModelAttribute("message") Message message, @RequestParam(name = "url") String url, @RequestParam(name = "name") String name) {
		User user = authenticationService.getSessionUser();

		InsightsUser insightsUser = insightsUserDao.findByClearTextUserEmail(user.getUserEmail());
		// Built before validation, and saved only if the checks below pass.
		SavedView savedView = new SavedView(insightsUser.getId(), url, name.trim());

		String baseUrl = null;
		// A URISyntaxException sets the error message and leaves baseUrl null, which the next
		// check rejects again with the same message.
		try {
			baseUrl = HttpUtils.getBaseUrl(request, profileInfo, baseUrlCloud);
		} catch (URISyntaxException e) {
			message.setType(Message.Type.DANGER).setStrong(ERROR).setNormal(PLEASE_ENTER_A_VALID_NAME)
					.setDurationMillis(5000);
		}

		// Rejects a blank name, a missing base URL, or a URL that does not contain the base URL as
		// a substring.
		if(name.trim().equals("") || baseUrl == null || !url.contains(baseUrl)) {
			message.setType(Message.Type.DANGER).setStrong(ERROR).setNormal(PLEASE_ENTER_A_VALID_NAME)
					.setDurationMillis(5000);
		} else {
			// A DataIntegrityViolationException from save is reported as a duplicate view name
			// instead of propagating.
			try {
				savedViewDao.save(savedView);
				message.setType(Message.Type.SUCCESS).setStrong(SUCCESS)
						.setNormal("The view has been saved correctly.")
						.setDurationMillis(5000);
			} catch (DataIntegrityViolationException ex) {
				message.setType(Message.Type.WARNING).setStrong("Warning!")
						.setNormal("That view name already exists, try with another one.")
						.setDurationMillis(5000);
			}
		}

		return message;
	}

	/**
	 * Renames a saved view, or deletes it when no name is sent. The view must belong to the
	 * session's Insights user: the filter drops another user's view, and orElseThrow then throws
	 * NoSuchElementException, as it does for an unknown id.
	 */
	@PutMapping("/savedViews")
	@ResponseBody
	public Message updateView(@ModelAttribute("message") Message message, @RequestParam(name = "id") Long id, @RequestParam(name = "name", required = false) String name) {
		Long insightsUserId = insightsUserDao.findByClearTextUserEmail(authenticationService.getSessionUser().getUserEmail()).getId();
		SavedView savedView = savedViewDao.findById(id).filter(view -> view.getUserId().equals(insightsUserId)).orElseThrow();
		if(savedView != null) {
			if (name != null) {
				// A blank name leaves the view unchanged and returns an error message.
				if(name.trim().equals("")) {
					message.setType(Message.Type.DANGER).setStrong(ERROR).setNormal(PLEASE_ENTER_A_VALID_NAME)
							.setDurationMillis(5000);
				} else {
					savedView.setViewName(name.trim());
					try {
						// As in saveView, a constraint violation on save is reported as a
						// duplicate name.
						savedViewDao.save(savedView);
						message.setType(Message.Type.SUCCESS).setStrong(SUCCESS)
								.setNormal("The view name has been updated correctly.")
								.setDurationMillis(5000);
					} catch (DataIntegrityViolationException ex) {
						message.setType(Message.Type.WARNING).setStrong("Warning!")
								.setNormal("That view name already exists, try with another one.")
								.setDurationMillis(5000);
					}
				}
			} else {
				// A request without the name parameter deletes the view.
				savedViewDao.delete(savedView);
				message.setType(Message.Type.SUCCESS).setStrong(SUCCESS)
						.setNormal("The view has been deleted correctly.")
						.setDurationMillis(5000);
			}
		}
		return message;
	}
}
