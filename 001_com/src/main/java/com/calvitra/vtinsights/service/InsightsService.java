/*
 * Turns compact period codes such as "tr_m6" into date ranges, loads per-interval, per-user,
 * per-team, per-language and per-scan figures from the injected stores, and derives averages,
 * totals, labels and sentences from them for dashboard views and spreadsheet exports. The period
 * parsers (type, modifier, length) feed dateRange, and every populate or get method uses its
 * result unless the caller supplies an explicit IntervalRange, which always wins. getInsightsData
 * dispatches on a category and type and fills only the InsightsData fields that view needs.
 * populateInsightsExcel either calls it or calls the interval helpers directly, then appends a
 * header row, one row per record and optional Average and Total footers to the caller's row list.
 * Most methods take the account from the session user, so they need an authenticated session, and
 * the two static number formats are shared by every call.
 */
package com.calvitra.vtinsights.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.calvitra.domain.InsightsData;
import com.calvitra.domain.InsightsRecordFront;
import com.calvitra.domain.Team;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.User;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.service.AuthenticationService;
import com.calvitra.vtinsights.domain.InsightsDate;
import com.calvitra.vtinsights.domain.InsightsDateStore;
import com.calvitra.vtinsights.domain.InsightsLanguage;
import com.calvitra.vtinsights.domain.InsightsLanguageStore;
import com.calvitra.vtinsights.domain.InsightsRecordView;
import com.calvitra.vtinsights.domain.InsightsRecordViewStore;
import com.calvitra.vtinsights.domain.InsightsTeam;
import com.calvitra.vtinsights.domain.InsightsTeamStore;
import com.calvitra.vtinsights.domain.InsightsUserInfo;
import com.calvitra.vtinsights.domain.InsightsUserInfoStore;
import com.calvitra.vtinsights.domain.IntervalData;
import com.calvitra.vtinsights.domain.IntervalDataStore;
import com.calvitra.vtinsights.domain.IntervalRange;
import com.calvitra.vtinsights.domain.TeamIntervalDataStore;

import java.lang.reflect.InvocationTargetException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Spring keeps one shared instance and injects every collaborator into a field, so the class only
 * works inside a Spring context. The only state it changes between calls is the rounding mode of
 * the two static number formats, which is set to UP before they are used.
 */
@Service
public class InsightsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsService.class);

    /**
     * Pattern for every date label produced here, such as day labels in uniqueIntervalName and
     * range messages; each use builds its own SimpleDateFormat from it instead of sharing one
     * instance.
     */
    public static final String DD_MMM_YYYY = "dd-MMM-yyyy";
    /**
     * Passed straight into Sort.by for the interval queries, which are sorted by year first, so it
     * has to name a property the stores can sort on.
     */
    public static final String YEAR_ACTUAL = "year_actual";
    /**
     * Default sort key for active users, active teams, quality by users and by teams, and the
     * language list when the caller gives no orderBy.
     */
    public static final String TOTAL_SCANS = "total_scans";
    /**
     * The category and type keys from USERS down to BY_TEAM_CONTENT are matched by the switch
     * statements in getInsightsData and populateInsightsExcel; a request string that matches none
     * of them yields an empty InsightsData or no rows.
     */
    public static final String USERS = "users";
    public static final String OVER_TIME = "over-time";
    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";
    public static final String TEAMS = "teams";
    public static final String CONTENT = "content";
    public static final String BY_LANGUAGE = "by-language";
    public static final String QUALITY = "quality";
    public static final String BY_USERS = "by-users";
    public static final String WATCH_WORDS = "watch-words";
    public static final String BY_TEAMS = "by-teams";
    public static final String BY_CONTENT = "by-content";
    public static final String BY_TEAM_CONTENT = "by-team-content";
    /**
     * Column captions from PEOPLE down to URLS_SCANNED are written as header cells by the populate
     * methods; WATCH_WORDS_HITS and WATCH_WORD_HITS hold the same text.
     */
    public static final String PEOPLE = "People";
    public static final String DENSITY = "Density";
    public static final String WORDS = "Words";
    public static final String WATCH_WORDS_HITS = "Watchword Hits";
    public static final String SCANS = "Scans";
    public static final String AVERAGE = "Average";
    public static final String TOTAL = "Total";
    public static final String TOTAL_SCANS_LABEL = "Total Scans";
    public static final String GRADE_LEVEL = "Grade Level";
    public static final String READABILITY_FLESCH = "Readability(Flesch)";
    public static final String LONG_SENTENCES = "Long Sentences";
    public static final String PASSIVE_VOICE = "Passive Voice";
    public static final String TEAM = "Team";
    public static final String TEXT_SCANNED = "Text Scanned";
    public static final String DOCS_SCANNED = "Docs Scanned";
    public static final String URLS_SCANNED = "URLs Scanned";
    /**
     * Default sort key for content lists, newest scan first through the DESC default.
     */
    public static final String SCAN_TIMESTAMP = "scan_timestamp";
    /**
     * getSort treats only the exact text of DESC as descending, so these are the two direction
     * values callers should pass.
     */
    public static final String DESC = "DESC";
    public static final String ASC = "ASC";
    public static final String WATCH_WORD_HITS = "Watchword Hits";

    /**
     * Unit of a period code, chosen by getPeriodType from the marker after the underscore;
     * DATERANGE is what any code without a recognised marker becomes.
     */
    private enum periodTypes {YEAR, QUARTER, MONTH, WEEK, DAY, ALLTIME, DATERANGE}

    /**
     * How a period is anchored to today, chosen from the code's prefix: LAST is the whole previous
     * unit, THIS and TODATE run from the start of the current unit to today, and TRAILING counts a
     * number of units back from now.
     */
    private enum periodModifiers {LAST, THIS, TODATE, TRAILING}

    /**
     * Calendar rows looked up by year, quarter, month, week or day number. Labels, LAST boundaries
     * and range messages all come from it, and the returned rows are dereferenced without null
     * checks, so it must hold a row for every date asked for.
     */
    @Autowired
    private InsightsDateStore insightsDateDao;

    /**
     * Scan-record store used for content lists, scan counts, grade-level figures and the account's
     * first scan date.
     */
    @Autowired
    private InsightsRecordViewStore irvDao;

    /**
     * Per-interval activity rows for the whole account, for one user or for one team;
     * getUserIntervals and getTeamIntervals choose among its queries.
     */
    @Autowired
    private IntervalDataStore intervalDao;

    /**
     * Per-team interval rows, for teams with activity and for inactive teams, used by the
     * teams-over-time views.
     */
    @Autowired
    private TeamIntervalDataStore teamIntervalDao;

    /**
     * User and team summary rows, plus the inactive-user counts filled into each interval.
     */
    @Autowired
    private InsightsUserInfoStore userInfoDao;

    @Autowired
    private InsightsLanguageStore langDao;

    /**
     * Supplies the session user; most methods scope every query to that user's account id.
     */
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Consulted only to check whether a team has a deletion date, in which case export rows show
     * the record's formattedTeamName instead of the stored name.
     */
    @Autowired
    private TeamStore teamDao;

    /**
     * Maps an account id and team name to an InsightsTeam and finds the account's general team,
     * whose intervals set the column captions of the teams-over-time export.
     */
    @Autowired
    private InsightsTeamStore insightsTeamDao;

    /**
     * The four MAX_ values are where dateRange wraps when the current quarter, month, week or day
     * is the first of its year: LAST then uses that last unit of the previous year.
     */
    public static final int MAX_QUARTERS = 4;
    public static final int MAX_MONTHS = 12;
    public static final int MAX_WEEKS = 52;
    public static final int MAX_DAYS = 365;
    /**
     * Team cap referenced by discardInactiveTeams.
     */
    public static final int MAX_TEAMS_OVER_TIME_DISPLAY = 10;

    /**
     * Period used whenever a method receives null: prefix tr (trailing), unit m (month) and length
     * 6, which gives the six months up to today.
     */
    public static final String DEFAULT_QUERY = "tr_m6";
    /**
     * Monthly grouping; any grouping string without w, q, y, d or at also ends up in the monthly
     * branches.
     */
    public static final String DEFAULT_INTERVAL = "m";
    /**
     * Ordering defaults: getSortedIntervals sorts by period, getSort falls back to user_email, and
     * both default to descending.
     */
    private static final String DEFAULT_ORDER_BY = "period";
    private static final String DEFAULT_ORDER_BY_USER = "user_email";
    private static final String DEFAULT_ORDER_DIR = "DESC";

    /**
     * Page sizes for paged lists: PAGE_SIZE / 2 (100) is used for active users, active teams and
     * inactive teams, PAGE_SIZE (200) for the others, and the language query asks for PAGE_SIZE *
     * 5 (1000) rows at once.
     */
    public static final int PAGE_SIZE = 200;
    public static final int HALF_PAGE_SIZE = 100;

    /**
     * Static formats shared by every call: df2 gives two decimals for percentages and densities,
     * df1 one decimal for grade levels. Their rounding mode is set to UP before use, so 2.01
     * formats as 2.1 with df1 and 12.341 as 12.35 with df2.
     */
    private static final DecimalFormat df2 = new DecimalFormat("0.00");
    private static final DecimalFormat df1 = new DecimalFormat("0.0");

    /**
     * Finds the unit with substring tests in a fixed order, so the first match wins: "tr_m6"
     * contains "_m" and gives MONTH, a code containing "_at" gives ALLTIME, and a string with none
     * of the markers gives DATERANGE. The marker may sit anywhere in the string, and null is read
     * as DEFAULT_QUERY.
     */
    private periodTypes getPeriodType(String period) {
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        periodTypes periodType;
        if (period.contains("_y")) {
            periodType = periodTypes.YEAR;
        } else if (period.contains("_q")) {
            periodType = periodTypes.QUARTER;
        } else if (period.contains("_m")) {
            periodType = periodTypes.MONTH;
        } else if (period.contains("_w")) {
            periodType = periodTypes.WEEK;
        } else if (period.contains("_d")) {
            periodType = periodTypes.DAY;
        } else if (period.contains("_at")) {
            periodType = periodTypes.ALLTIME;
        } else {
            periodType = periodTypes.DATERANGE;
        }
        return periodType;
    }

    /**
     * Reads only the prefix: l means LAST, th THIS, td TODATE, tr TRAILING. Any other prefix keeps
     * the THIS default, and a null period is read as DEFAULT_QUERY, which gives TRAILING.
     */
    private periodModifiers getPeriodModifier(String period) {
        periodModifiers modifier = periodModifiers.THIS;
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        if (period.startsWith("l")) {
            modifier = periodModifiers.LAST;
        } else if (period.startsWith("th")) {
            modifier = periodModifiers.THIS;
        } else if (period.startsWith("td")) {
            modifier = periodModifiers.TODATE;
        } else if (period.startsWith("tr")) {
            modifier = periodModifiers.TRAILING;
        }
        return modifier;
    }

    /**
     * Builds the display label of one interval from its index and year by looking up the matching
     * calendar row, so every label costs a store query. The grouping letters are tested in the
     * order w, q, y, d, at, and anything else is treated as a month, labelled with the abbreviated
     * month name, a space and the year.
     */
    private String uniqueIntervalName(IntervalData x, String intervalGroup) {
        String name;
        if (intervalGroup == null) {
            intervalGroup = DEFAULT_INTERVAL;
        }
        // A week label reads "Wk", the week number, " - " and the year, so week 5 becomes "Wk5 - "
        // followed by the year; the calendar row must exist or the dereference throws.
        if (intervalGroup.contains("w")) {
            InsightsDate id = insightsDateDao.findOneByWeekOfYearAndYearActual(x.getIndex(), x.getYearActual());
            name = "Wk" + id.getWeekOfYear() + " - " + id.getYearActual();
        } else if (intervalGroup.contains("q")) {
            InsightsDate id = insightsDateDao.findOneByQuarterActualAndYearActual(x.getIndex(), x.getYearActual());
            name = "Q" + id.getQuarterActual() + " - " + id.getYearActual();
        } else if (intervalGroup.contains("y")) {
            InsightsDate id = insightsDateDao.findOneByYearActual(x.getYearActual());
            name = String.format("%d", id.getYearActual());
        } else if (intervalGroup.contains("d")) {
            SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY);
            InsightsDate id = insightsDateDao.findOneByDayOfYearAndYearActual(x.getIndex(), x.getYearActual());
            // A day label is the first three characters of the day name, " - " and the date in
            // dd-MMM-yyyy; substring(0, 3) needs a day name of at least three characters.
            name = id.getDayName().substring(0, 3) + " - " + format.format(id.getDateActual());
        } else if (intervalGroup.contains("at")) {
            // Per-team grouping has no calendar row: the label is the team name, or the interval's
            // existing name when no team name is set.
            name = x.getTeamName() != null ? x.getTeamName() : x.getName();
        } else {
            InsightsDate id = insightsDateDao.findOneByMonthActualAndYearActual(x.getIndex(), x.getYearActual());
            name = id.getMonthNameAbbreviated() + " " + id.getYearActual();
        }
        return name;
    }

    /**
     * Caption for a grouping code, tested in the same w, q, y, d order as uniqueIntervalName. An
     * empty string gives an empty caption, while null and every other code, "at" included, give
     * "Month".
     */
    public String getIntervalTypeName(String intervalGroup) {
        String name;
        if (intervalGroup == null) {
            intervalGroup = DEFAULT_INTERVAL;
        }
        if (intervalGroup.contains("w")) {
            name = "Week";
        } else if (intervalGroup.contains("q")) {
            name = "Quarter";
        } else if (intervalGroup.contains("y")) {
            name = "Year";
        } else if (intervalGroup.contains("d")) {
            name = "Day";
        } else if (intervalGroup.equals("")) {
            name = "";
        } else {
            name = "Month";
        }
        return name;
    }

    /**
     * Counts the units in a period by deleting every non-digit and parsing what is left, so digits
     * from anywhere in the string are joined: "tr_m6" gives 6 and "tr_m12" gives 12. A code
     * without digits leaves an empty string, parseInt throws and the swallowed exception leaves 0;
     * a digit run too long for an int also ends as 0.
     */
    private int getPeriodLength(String period) {
        int length = 0;
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        try {
            length = Integer.parseInt(period.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
        }
        return length;
    }

    /**
     * Singular unit word for messages; unlike getPeriodType there is no separate date-range case,
     * so every code without a unit marker, including one with "_at", reads as "all time".
     */
    private String getPeriodTypeName(String period) {
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        if (period.contains("_y")) {
            return "year";
        } else if (period.contains("_q")) {
            return "quarter";
        } else if (period.contains("_m")) {
            return "month";
        } else if (period.contains("_w")) {
            return "week";
        } else if (period.contains("_d")) {
            return "day";
        } else {
            return "all time";
        }
    }

    /**
     * Length plus unit, pluralised when the length exceeds one: "tr_m6" gives "6 months", and a
     * year code without digits gives "year".
     */
    public String getPeriodFormatted(String period) {
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        // A day code with no digits stands for a single day, which the modifier text already words
        // as today or yesterday, so an empty string is returned here.
        if (getPeriodLength(period) < 1 && getPeriodType(period) == periodTypes.DAY) {
            return "";
        } else {
            return (getPeriodLength(period) > 0 ? getPeriodLength(period) + " " : "") + getPeriodTypeName(period) +
                    (getPeriodLength(period) > 1 ? "s" : "");
        }
    }

    /**
     * Word placed before the length in messages, returned with a trailing space: "previous " for
     * tr, "last " for l, "this " for th, and for td either "this  " or just " " when the code
     * contains "all". A lengthless day code returns "yesterday" for LAST or "today" for THIS, with
     * no trailing space.
     */
    public String getPeriodModifierFormatted(String period) {
        String name = "";
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        if (getPeriodLength(period) < 1 && getPeriodType(period) == periodTypes.DAY) {
            if (getPeriodModifier(period) == periodModifiers.LAST) {
                return "yesterday";
            } else if (getPeriodModifier(period) == periodModifiers.THIS) {
                return "today";
            }
        }
        if (period.startsWith("l")) {
            name = "last";
        } else if (period.startsWith("th")) {
            name = "this";
        } else if (period.startsWith("td")) {
            if (period.contains("all")) {
                name = "";
            } else {
                name = "this ";
            }
        } else if (period.startsWith("tr")) {
            name = "previous";
        }
        return name + " ";
    }

    /**
     * Appends the connecting words a message needs before the period text: " in the" for trailing
     * codes, " over" for codes containing "all", nothing otherwise; the tr test wins when both
     * apply.
     */
    public String getFilterMessage(String period, String base) {
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        if (period.startsWith("tr")) {
            return base + " in the";
        } else if (period.contains("all")) {
            return base + " over";
        } else {
            return base;
        }
    }

    /**
     * Formats a custom range as start " to " end in dd-MMM-yyyy. Each end is resolved through its
     * calendar row and dereferenced directly, so the range must be non-null and both dates must be
     * in the calendar table.
     */
    public String getDateRangeMessage(IntervalRange range) {
        SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY);
        return format.format(insightsDateDao.findByDateActual(range.getStart()).getDateActual()) + " to " +
                format.format(insightsDateDao.findByDateActual(range.getEnd()).getDateActual());
    }

    /**
     * Single-key sort; delegates with no secondary key.
     */
    public Sort getSort(String orderBy, String orderDir) {
        return getSort(orderBy, orderDir, null, null);
    }

    /**
     * Builds a Spring Data Sort, defaulting the key to user_email and the direction to descending.
     * A secondary key is appended after the primary one, so it only orders rows that tie on the
     * primary key; secondarySortDir must then be non-null, because its equals is called without a
     * check.
     */
    public Sort getSort(String orderBy, String orderDir, String secondarySortBy, String secondarySortDir) {
        if (orderBy == null) {
            orderBy = DEFAULT_ORDER_BY_USER;
        }
        if (orderDir == null) {
            orderDir = DEFAULT_ORDER_DIR;
        }
        // Only the exact string "DESC" sorts descending; "desc" or any other text sorts ascending,
        // unlike getSortedIntervals, which ignores case.
        Sort.Direction sortDirection = orderDir.equals(DEFAULT_ORDER_DIR) ? Sort.Direction.DESC : Sort.Direction.ASC;
        if (secondarySortBy != null) {
            return Sort.by(sortDirection, orderBy)
                    .and(Sort.by(secondarySortDir.equals("DESC") ? Sort.Direction.DESC : Sort.Direction.ASC, secondarySortBy));
        } else {
            return Sort.by(sortDirection, orderBy);
        }
    }

    /**
     * Returns false for a lengthless day code, that is today or yesterday, and true when no range
     * is given and the code is anything else.
     */
    public boolean intervalCheck(IntervalRange range, String period) {
        if (period != null && getPeriodLength(period) < 1 && getPeriodType(period) == periodTypes.DAY) {
            return false;
        } else {
            return range == null || !Objects.equals(range.getStart(), range.getEnd());
        }
    }

    /**
     * Returns a sorted copy and never reorders the caller's list. The order comes from
     * IntervalComparator configured with the sort key and grouping, and a descending request
     * reverses the comparator's order. Null arguments fall back to sorting by period, descending,
     * with monthly grouping.
     */
    public List<IntervalData> getSortedIntervals(String orderBy, String intervalGroup, List<IntervalData> intervalsIn, String orderDir) {
        List<IntervalData> intervals = new ArrayList<>(intervalsIn);
        if (orderBy == null) {
            orderBy = DEFAULT_ORDER_BY;
        }
        if (orderDir == null) {
            orderDir = DEFAULT_ORDER_DIR;
        }
        if (intervalGroup == null) {
            intervalGroup = DEFAULT_INTERVAL;
        }
        IntervalComparator comp = new IntervalComparator();
        comp.setSortBy(orderBy);
        comp.setGrouping(intervalGroup);
        intervals.sort(comp);
        if (orderDir.equalsIgnoreCase(DEFAULT_ORDER_DIR)) {
            // Lists.reverse gives a reversed view of the sorted copy, not a new list; the
            // direction test here ignores case, so "desc" also reverses.
            return Lists.reverse(intervals);
        } else {
            return intervals;
        }
    }

    public String getNormalText(String uniqueText, String spanText, String period, String intervalGroup, boolean intervalBased) {
        return getNormalText(uniqueText, spanText, period, intervalGroup, intervalBased, false);
    }

    /**
     * Builds a sentence from the caller's leading text and the period code; null is read as
     * DEFAULT_QUERY.
     */
    public String getNormalText(String uniqueText, String spanText, String period, String intervalGroup, boolean intervalBased, boolean specifyActivity) {
        if (period == null) {
            period = DEFAULT_QUERY;
        }
        // A lengthless day code short-circuits to the leading text plus " today" or " yesterday",
        // but only for THIS and LAST; other modifiers fall through to the full sentence below.
        if (getPeriodLength(period) < 1 && getPeriodType(period) == periodTypes.DAY) {
            if (getPeriodModifier(period) == periodModifiers.LAST) {
                return uniqueText + " yesterday";
            } else if (getPeriodModifier(period) == periodModifiers.THIS) {
                return uniqueText + " today";
            }
        }
        // Parts in order: caller text, span text, the lower-case interval caption when
        // intervalBased, " with activity " when asked, " over" for codes containing "all", " in
        // the" for codes containing "tr", the modifier word, the length when positive, and the
        // unit with an s when the length exceeds one. For "tr_m6" with grouping m and
        // intervalBased the tail reads month, in the, previous, 6, months.
        return uniqueText + spanText +
                (intervalBased ? getIntervalTypeName(intervalGroup).toLowerCase() : "") +
                (specifyActivity ? " with activity " : "") +
                (period.contains("all") ? " over" : "") +
                (period.contains("tr") ? " in the" : "") + " " +
                getPeriodModifierFormatted(period) + " " +
                (getPeriodLength(period) > 0 ? String.valueOf(getPeriodLength(period)) : "") + " " +
                getPeriodTypeName(period) +
                (getPeriodLength(period) > 1 ? "s" : "");
    }

    public String getNormalText(String uniqueText, String spanText, IntervalRange range, String intervalGroup, boolean intervalBased) {
        return getNormalText(uniqueText, spanText, range, intervalGroup, intervalBased, false);
    }

    /**
     * Range variant for custom dates: the same leading parts, then " from " and both ends in
     * dd-MMM-yyyy looked up through the calendar table. In this variant specifyActivity adds "
     * with activity" without the trailing space.
     */
    public String getNormalText(String uniqueText, String spanText, IntervalRange range, String intervalGroup, boolean intervalBased, boolean specifyActivity) {
        SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY);
        return uniqueText + spanText +
                (intervalBased ? getIntervalTypeName(intervalGroup).toLowerCase() : "") +
                (specifyActivity ? " with activity" : "") +
                " from " +
                format.format(insightsDateDao.findByDateActual(range.getStart()).getDateActual()) + " to " +
                format.format(insightsDateDao.findByDateActual(range.getEnd()).getDateActual());
    }

    /**
     * Public entry that parses a period code into length, unit and modifier and returns the
     * resulting range. It reads the session user on every call, so it needs an authenticated
     * session even for codes that never use the account.
     */
    public IntervalRange dateRange(String period) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        return dateRange(type, modifier, amount);
    }

    /**
     * Converts unit, modifier and length into start and end dates anchored on today's calendar
     * row. Combinations a modifier does not handle leave start, and for LAST also end, null, so a
     * caller can receive a range with null ends, for example LAST with ALLTIME.
     */
    private IntervalRange dateRange(periodTypes periodType, periodModifiers modifier, int amount) {
        InsightsDate base = insightsDateDao.findByDateActual(new Date());
        // Read for every call so the to-date all-time branch has it; it needs a session user with
        // an account.
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        Date end = null;
        Date start = null;
        switch (modifier) {
            // LAST means the whole previous unit; both ends come from calendar rows rather than
            // date arithmetic, so the boundaries match the calendar table.
            case LAST:
                if (periodType == periodTypes.YEAR) {
                    end = insightsDateDao.findOneByYearActual((base.getYearActual() - 1)).getLastDayOfYear();
                    start = insightsDateDao.findOneByYearActual((base.getYearActual() - 1)).getFirstDayOfYear();
                } else if (periodType == periodTypes.QUARTER) {
                    // In the first quarter the range wraps to quarter MAX_QUARTERS of the previous
                    // year and ends on that year's last day; otherwise it is the whole preceding
                    // quarter of this year.
                    if (base.getQuarterActual() <= 1) {
                        end = insightsDateDao.findOneByYearActual((base.getYearActual() - 1)).getLastDayOfYear();
                        start = insightsDateDao.findOneByQuarterActualAndYearActual(MAX_QUARTERS, (base.getYearActual() - 1)).getFirstDayOfQuarter();
                    } else {
                        end = insightsDateDao.findOneByQuarterActualAndYearActual((base.getQuarterActual() - 1), (base.getYearActual())).getLastDayOfQuarter();
                        start = insightsDateDao.findOneByQuarterActualAndYearActual((base.getQuarterActual() - 1), (base.getYearActual())).getFirstDayOfQuarter();
                    }
                } else if (periodType == periodTypes.MONTH) {
                    // Same wrap for months: in month 1 the range is month MAX_MONTHS of the
                    // previous year up to that year's last day, otherwise the whole preceding
                    // month.
                    if (base.getMonthActual() <= 1) {
                        end = insightsDateDao.findOneByYearActual((base.getYearActual() - 1)).getLastDayOfYear();
                        start = insightsDateDao.findOneByMonthActualAndYearActual(MAX_MONTHS, (base.getYearActual() - 1)).getFirstDayOfMonth();
                    } else {
                        end = insightsDateDao.findOneByMonthActualAndYearActual((base.getMonthActual() - 1), (base.getYearActual())).getLastDayOfMonth();
                        start = insightsDateDao.findOneByMonthActualAndYearActual((base.getMonthActual() - 1), (base.getYearActual())).getFirstDayOfMonth();
                    }
                } else if (periodType == periodTypes.WEEK) {
                    // In week 1 the range starts at week MAX_WEEKS of the previous year and ends
                    // on that year's last day; later weeks use the whole preceding week.
                    if (base.getWeekOfYear() <= 1) {
                        end = insightsDateDao.findOneByYearActual((base.getYearActual() - 1)).getLastDayOfYear();
                        start = insightsDateDao.findOneByWeekOfYearAndYearActual(MAX_WEEKS, (base.getYearActual() - 1)).getFirstDayOfWeek();
                    } else {
                        end = insightsDateDao.findOneByWeekOfYearAndYearActual((base.getWeekOfYear() - 1), (base.getYearActual())).getLastDayOfWeek();
                        start = insightsDateDao.findOneByWeekOfYearAndYearActual((base.getWeekOfYear() - 1), (base.getYearActual())).getFirstDayOfWeek();
                    }
                } else if (periodType == periodTypes.DAY) {
                    // Yesterday: on day 1 the start is day MAX_DAYS of the previous year and the
                    // end is that year's last day; otherwise both ends are the previous day's
                    // date, so start equals end.
                    if (base.getDayOfYear() <= 1) {
                        end = insightsDateDao.findOneByYearActual((base.getYearActual() - 1)).getLastDayOfYear();
                        start = insightsDateDao.findOneByDayOfYearAndYearActual(MAX_DAYS, (base.getYearActual() - 1)).getDateActual();
                    } else {
                        end = insightsDateDao.findOneByDayOfYearAndYearActual((base.getDayOfYear() - 1), (base.getYearActual())).getDateActual();
                        start = insightsDateDao.findOneByDayOfYearAndYearActual((base.getDayOfYear() - 1), (base.getYearActual())).getDateActual();
                    }
                }
                break;
            // THIS runs from the first day of the current unit to today; units other than those
            // listed leave start null.
            case THIS:
                // The end is today's calendar date in every THIS case.
                end = base.getDateActual();
                if (periodType == periodTypes.YEAR) {
                    start = base.getFirstDayOfYear();
                } else if (periodType == periodTypes.QUARTER) {
                    start = base.getFirstDayOfQuarter();
                } else if (periodType == periodTypes.MONTH) {
                    start = base.getFirstDayOfMonth();
                } else if (periodType == periodTypes.WEEK) {
                    start = base.getFirstDayOfWeek();
                } else if (periodType == periodTypes.DAY) {
                    // The start is read back from the calendar by today's day number and year,
                    // which gives today again, so start and end are the same day.
                    start = insightsDateDao.findOneByDayOfYearAndYearActual(base.getDayOfYear(), base.getYearActual()).getDateActual();
                }
                break;
            // TODATE matches THIS for year, quarter, month and week; every other unit, DAY
            // included, falls to the all-time branch below.
            case TODATE:
                end = base.getDateActual();
                if (periodType == periodTypes.YEAR) {
                    start = base.getFirstDayOfYear();
                } else if (periodType == periodTypes.QUARTER) {
                    start = base.getFirstDayOfQuarter();
                } else if (periodType == periodTypes.MONTH) {
                    start = base.getFirstDayOfMonth();
                } else if (periodType == periodTypes.WEEK) {
                    start = base.getFirstDayOfWeek();
                } else {
                    // All time starts at the account's first scan
                    if (irvDao.findFirstDateForAccount(accountId) != null) {
                        // An account with no scan record starts at the current moment instead, so
                        // the range covers no more than today.
                        start = irvDao.findFirstDateForAccount(accountId).getDateActual();
                    } else {
                        start = new Date();
                    }
                }
                break;
            // TRAILING counts back from the current moment, so the start keeps the current time of
            // day while the end is today's calendar date; for "tr_m6" the start is six months
            // before now. ALLTIME and DATERANGE are not handled here and leave start null.
            case TRAILING:
                end = base.getDateActual();
                Calendar cal = Calendar.getInstance();
                if (periodType == periodTypes.MONTH) {
                    // Calendar.add with a negative amount moves back in the default time zone and
                    // rolls into the previous year when needed.
                    cal.add(Calendar.MONTH, -amount);
                    start = cal.getTime();
                } else if (periodType == periodTypes.WEEK) {
                    cal.add(Calendar.WEEK_OF_YEAR, -amount);
                    start = cal.getTime();
                } else if (periodType == periodTypes.DAY) {
                    cal.add(Calendar.DAY_OF_YEAR, -amount);
                    start = cal.getTime();
                } else if (periodType == periodTypes.YEAR) {
                    cal.add(Calendar.YEAR, -amount);
                    start = cal.getTime();
                } else if (periodType == periodTypes.QUARTER) {
                    // A quarter is taken as three months, so "tr_q2" moves the start back six
                    // months.
                    cal.add(Calendar.MONTH, -(amount * 3));
                    start = cal.getTime();
                }
                break;
        }
        // Both ends are passed on as computed, nulls included; no check is made that start
        // precedes end.
        return IntervalRange.builder().start(start).end(end).build();
    }

    /**
     * Account-wide intervals with no user filter, an empty scan type (the same value
     * getScanTypeName returns for a null array) and all revisions.
     */
    private List<IntervalData> populateIntervals(String period, String intervalGroup, IntervalRange dateRange) {
        return populateIntervals(period, intervalGroup, dateRange, null, "", false);
    }

    /**
     * Intervals for one user, or for the whole account when userEmail is null, with an empty scan
     * type and all revisions.
     */
    private List<IntervalData> populateIntervals(String period, String intervalGroup, IntervalRange dateRange, String userEmail) {
        return populateIntervals(period, intervalGroup, dateRange, userEmail, false, false, false, "");
    }

    /**
     * Variant used by the quality views: user filter plus scan type and the latest-revision flag,
     * without team grouping.
     */
    private List<IntervalData> populateIntervals(String period, String intervalGroup, IntervalRange dateRange, String userEmail, String scanType, boolean isLatestRevision) {
        return populateIntervals(period, intervalGroup, dateRange, userEmail, false, false, isLatestRevision, scanType);
    }

    /**
     * Core interval builder. It resolves the range, defaults the grouping to monthly, fetches rows
     * for the session account, then names each interval, clips its dates to the range and fills
     * inactive-user counts. When isTeamFilter is set the userEmail argument carries a team name.
     */
    private List<IntervalData> populateIntervals(String period, String intervalGroup, IntervalRange dateRange, String userEmail,
                                                 boolean needIntervalsIndexedByTeam, boolean isTeamFilter, boolean isLatestRevision, String scanType) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        List<IntervalData> intervals = new ArrayList<>();
        if (intervalGroup == null) {
            intervalGroup = DEFAULT_INTERVAL;
        }
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        // The first page of up to 1000 rows is requested, sorted by year; getUserIntervals
        // replaces this Pageable with a finer sort for most groupings, and the team paths do not
        // use it.
        int pageAmount = 1000;
        Sort sort = Sort.by(YEAR_ACTUAL);
        Pageable pageable = PageRequest.of(0, pageAmount, sort);
        // Source selection: neither flag gives user or account intervals, isTeamFilter alone gives
        // one team's intervals, and needIntervalsIndexedByTeam alone gives every team's active
        // intervals. With both flags set no branch runs and the empty list is returned after the
        // loop below finds nothing to do.
        if (!needIntervalsIndexedByTeam && !isTeamFilter) {
            intervals = getUserIntervals(intervalGroup, userEmail, end, start, accountId, scanType, isLatestRevision, pageAmount, pageable);
        } else if (!needIntervalsIndexedByTeam && isTeamFilter) {
            intervals = getTeamIntervals(intervalGroup, userEmail, end, start, accountId, scanType, isLatestRevision);
        } else if (needIntervalsIndexedByTeam && !isTeamFilter) {
            // Inactive-team rows are appended after the active ones, so the list is grouped by
            // source rather than by team, and the list the store returns must accept addAll;
            // getInsightsDataIndexedByTeam regroups the rows by name.
            intervals = getTeamOverTimeIntervals(intervalGroup, end, start, accountId, isLatestRevision);
            intervals.addAll(getInactiveTeamOverTimeIntervals(intervalGroup, end, start, accountId));
        }
        // The post-processing time is logged at info level in milliseconds.
        long starttime = new Date().getTime();
        // Runs after the fetch because naming, date clipping and inactive counts all need the
        // rows; passing false means inactive counts and totalUsers are filled in.
        settingInactiveUsersPerInterval(intervals, intervalGroup, range, end, start, accountId, false);
        LOGGER.info("find users took {}", new Date().getTime() - starttime);
        return intervals;
    }

    /**
     * Teams-over-time counterpart of populateIntervals: it always fetches every team's active and
     * inactive rows for the session account and passes true below, so intervals get names and
     * clipped dates but no inactive counts and no recomputed totalUsers.
     */
    private List<IntervalData> populateIntervalsTeamsOverTime(String period, String intervalGroup, IntervalRange dateRange, boolean isLatestRevision) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        if (intervalGroup == null) {
            intervalGroup = DEFAULT_INTERVAL;
        }
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        List<IntervalData> intervals = getTeamOverTimeIntervals(intervalGroup, end, start, accountId, isLatestRevision);
        intervals.addAll(getInactiveTeamOverTimeIntervals(intervalGroup, end, start, accountId));
        long starttime = new Date().getTime();
        settingInactiveUsersPerInterval(intervals, intervalGroup, range, end, start, accountId, true);
        LOGGER.info("find users took {}", new Date().getTime() - starttime);
        return intervals;
    }

    /**
     * Post-processes fetched intervals in place. For each one it sets the display name, resolves
     * the team id when the row names a team, works out the query window of the interval's calendar
     * unit clipped to [start, end], asks for inactive users in that window, stores the window as
     * the interval's dates and finally clips them to the range again. A month interval whose range
     * starts on the 10th is queried and stored from the 10th to the month's last day.
     */
    private void settingInactiveUsersPerInterval(List<IntervalData> intervals, String intervalGroup, IntervalRange range,
                                                 Date end, Date start, Long accountId, boolean isTeamsOverTime) {
        for (IntervalData x : intervals) {
            x.setName(uniqueIntervalName(x, intervalGroup));
            Long teamId = null;
            // An empty team name counts as no team and uses the account-wide inactive count; a
            // named team must exist in insightsTeamDao for this account, because the lookup result
            // is dereferenced directly.
            if (x.getTeamName() != null && !x.getTeamName().equals("")) {
                teamId = insightsTeamDao.findByAccountIdAndTeamName(accountId, x.getTeamName()).getOriginTeamId();
            }
            // Week rows store the calendar week boundaries, clipped to the range, before the query
            // window is taken from them; the other units compute the window first and store it
            // afterwards.
            if (intervalGroup.contains("w")) {
                InsightsDate date = insightsDateDao.findOneByWeekOfYearAndYearActual(x.getIndex(), x.getYearActual());
                x.setStartDate(date.getFirstDayOfWeek());
                x.setEndDate(date.getLastDayOfWeek());
                if (date.getLastDayOfWeek().after(end)) {
                    x.setEndDate(end);
                }
                if (date.getFirstDayOfWeek().before(start)) {
                    x.setStartDate(start);
                }
                Date queryStart = x.getStartDate();
                Date queryEnd = x.getEndDate();
                if (x.getStartDate().before(start)) {
                    queryStart = start;
                }
                if (x.getEndDate().after(end)) {
                    queryEnd = end;
                }
                setInactiveUsersForInterval(accountId, x, teamId, queryStart, queryEnd, isTeamsOverTime);
            } else if (intervalGroup.contains("q")) {
                // Quarter, year and month windows start as the whole calendar unit and are clipped
                // to the range before the inactive query; the clipped window becomes the
                // interval's dates.
                InsightsDate date = insightsDateDao.findOneByQuarterActualAndYearActual(x.getIndex(), x.getYearActual());
                Date queryStart = date.getFirstDayOfQuarter();
                Date queryEnd = date.getLastDayOfQuarter();
                if (queryStart.before(start)) {
                    queryStart = start;
                }
                if (queryEnd.after(end)) {
                    queryEnd = end;
                }
                setInactiveUsersForInterval(accountId, x, teamId, queryStart, queryEnd, isTeamsOverTime);
                x.setStartDate(queryStart);
                x.setEndDate(queryEnd);
            } else if (intervalGroup.contains("y")) {
                InsightsDate date = insightsDateDao.findOneByYearActual(x.getYearActual());
                Date queryStart = date.getFirstDayOfYear();
                Date queryEnd = date.getLastDayOfYear();
                if (queryStart.before(start)) {
                    queryStart = start;
                }
                if (queryEnd.after(end)) {
                    queryEnd = end;
                }
                setInactiveUsersForInterval(accountId, x, teamId, queryStart, queryEnd, isTeamsOverTime);
                x.setStartDate(queryStart);
                x.setEndDate(queryEnd);
            } else if (intervalGroup.contains("d")) {
                // Daily rows use the row's actual end date for both ends of the query and for the
                // stored dates, with no calendar lookup and no clipping here; only the final clip
                // below applies.
                Date queryStart = x.getActualEndDate();
                Date queryEnd = x.getActualEndDate();
                setInactiveUsersForInterval(accountId, x, teamId, queryStart, queryEnd, isTeamsOverTime);
                x.setStartDate(x.getActualEndDate());
                x.setEndDate(x.getActualEndDate());
            } else if (intervalGroup.contains("at")) {
                Date queryStart = range.getStart();
                Date queryEnd = range.getEnd();
                setInactiveUsersForInterval(accountId, x, teamId, queryStart, queryEnd, isTeamsOverTime);
                x.setStartDate(x.getActualEndDate());
                x.setEndDate(x.getActualEndDate());
            } else {
                InsightsDate date = insightsDateDao.findOneByMonthActualAndYearActual(x.getIndex(), x.getYearActual());
                Date queryStart = date.getFirstDayOfMonth();
                Date queryEnd = date.getLastDayOfMonth();
                if (queryStart.before(start)) {
                    queryStart = start;
                }
                if (queryEnd.after(end)) {
                    queryEnd = end;
                }
                setInactiveUsersForInterval(accountId, x, teamId, queryStart, queryEnd, isTeamsOverTime);
                x.setStartDate(queryStart);
                x.setEndDate(queryEnd);
            }
            // totalUsers becomes active plus inactive; both values are unboxed, so they must be
            // non-null here. Teams-over-time rows skip this and keep the totalUsers the store
            // returned.
            if (!isTeamsOverTime) {
                x.setTotalUsers(x.getActiveUsers() + x.getInactiveUsers());
            }
            // Last clip against the range itself, which also bounds the daily and per-team
            // branches that did not clip.
            if (x.getStartDate().before(range.getStart())) {
                x.setStartDate(range.getStart());
            }
            if (x.getEndDate().after(range.getEnd())) {
                x.setEndDate(range.getEnd());
            }
        }
    }

    /**
     * Fills inactiveUsers only outside the teams-over-time view: the account-wide count when
     * teamId is null, otherwise the count for that team within the same window.
     */
    private void setInactiveUsersForInterval(Long accountId, IntervalData x, Long teamId, Date queryStart, Date queryEnd, boolean isTeamsOverTime) {
        if (!isTeamsOverTime) {
            if (teamId == null) {
                x.setInactiveUsers(userInfoDao.findInactiveUsersCount(queryStart, queryEnd, accountId));
            } else {
                x.setInactiveUsers(userInfoDao.findInactiveUsersCount(queryStart, queryEnd, accountId, teamId));
            }
        }
    }

    /**
     * Chooses the interval query by grouping letter (w, q, y, d, else month) and by whether a user
     * email is given. Each non-year branch builds its own first page of pageAmount rows sorted by
     * year and then by the unit number, so rows arrive in calendar order. A grouping without one
     * of these letters, "at" included, uses the monthly queries.
     */
    private List<IntervalData> getUserIntervals(String intervalGroup, String userEmail, Date end,
                                                Date start, Long accountId, String scanType,
                                                boolean isLatestRevision, int pageAmount, Pageable pageable) {
        long starttime = new Date().getTime();
        List<IntervalData> intervals;
        if (intervalGroup.contains("w")) {
            Sort sort = Sort.by(YEAR_ACTUAL).and(Sort.by("week_of_year"));
            pageable = PageRequest.of(0, pageAmount, sort);
            intervals = userEmail == null ? intervalDao.findIntervalsByWeek(start, end, accountId, scanType, isLatestRevision, pageable) :
                    intervalDao.findIntervalsByWeekForUser(start, end, accountId, scanType, userEmail, isLatestRevision, pageable);
        } else if (intervalGroup.contains("q")) {
            Sort sort = Sort.by(YEAR_ACTUAL).and(Sort.by("quarter_actual"));
            pageable = PageRequest.of(0, pageAmount, sort);
            intervals = userEmail == null ? intervalDao.findIntervalsByQuarter(start, end, accountId, scanType, isLatestRevision, pageable) :
                    intervalDao.findIntervalsByQuarterForUser(start, end, accountId, scanType, userEmail, isLatestRevision, pageable);
        } else if (intervalGroup.contains("y")) {
            // Yearly rows keep the incoming Pageable, whose sort is by year only.
            intervals = userEmail == null ? intervalDao.findIntervalsByYear(start, end, accountId, scanType, isLatestRevision, pageable) :
                    intervalDao.findIntervalsByYearForUser(start, end, accountId, scanType, userEmail, isLatestRevision, pageable);
        } else if (intervalGroup.contains("d")) {
            Sort sort = Sort.by(YEAR_ACTUAL).and(Sort.by("day_of_year"));
            pageable = PageRequest.of(0, pageAmount, sort);
            intervals = userEmail == null ? intervalDao.findIntervalsByDay(start, end, accountId, scanType, isLatestRevision, pageable) :
                    intervalDao.findIntervalsByDayForUser(start, end, accountId, scanType, userEmail, isLatestRevision, pageable);
        } else {
            Sort sort = Sort.by(YEAR_ACTUAL).and(Sort.by("month_actual"));
            pageable = PageRequest.of(0, pageAmount, sort);
            intervals = userEmail == null ? intervalDao.findIntervalsByMonth(start, end, accountId, scanType, isLatestRevision, pageable) :
                    intervalDao.findIntervalsByMonthForUser(start, end, accountId, scanType, userEmail, isLatestRevision, pageable);
        }
        LOGGER.info("find intervals took {}", new Date().getTime() - starttime);
        return intervals;
    }

    /**
     * One team's intervals chosen by grouping letter, without paging; the team name goes where the
     * user queries take an email. As with users, "at" and unknown groupings use the monthly query.
     */
    protected List<IntervalData> getTeamIntervals(String intervalGroup, String teamName, Date end, Date start, Long accountId,
                                                  String scanType, boolean isLatestRevision) {
        long starttime = new Date().getTime();
        List<IntervalData> intervals;
        if (intervalGroup.contains("w")) {
            intervals = intervalDao.findIntervalsByWeekForTeam(start, end, accountId, scanType, teamName, isLatestRevision);
        } else if (intervalGroup.contains("q")) {
            intervals = intervalDao.findIntervalsByQuarterForTeam(start, end, accountId, scanType, teamName, isLatestRevision);
        } else if (intervalGroup.contains("y")) {
            intervals = intervalDao.findIntervalsByYearForTeam(start, end, accountId, scanType, teamName, isLatestRevision);
        } else if (intervalGroup.contains("d")) {
            intervals = intervalDao.findIntervalsByDayForTeam(start, end, accountId, scanType, teamName, isLatestRevision);
        } else {
            intervals = intervalDao.findIntervalsByMonthForTeam(start, end, accountId, scanType, teamName, isLatestRevision);
        }
        LOGGER.info("find intervals took {} for team: {}", new Date().getTime() - starttime, teamName);
        return intervals;
    }

    /**
     * Every team's active intervals for the account, grouped by the same letters; "at" gives one
     * row per team over the whole range and anything unmatched is monthly.
     */
    private List<IntervalData> getTeamOverTimeIntervals(String intervalGroup, Date end, Date start, Long accountId, boolean isLatestRevision) {
        long starttime = new Date().getTime();
        List<IntervalData> intervals;
        if (intervalGroup.contains("w")) {
            intervals = teamIntervalDao.findTeamIntervalsByWeek(start, end, accountId, isLatestRevision);
        } else if (intervalGroup.contains("q")) {
            intervals = teamIntervalDao.findTeamIntervalsByQuarter(start, end, accountId, isLatestRevision);
        } else if (intervalGroup.contains("y")) {
            intervals = teamIntervalDao.findTeamIntervalsByYear(start, end, accountId, isLatestRevision);
        } else if (intervalGroup.contains("d")) {
            intervals = teamIntervalDao.findTeamIntervalsByDay(start, end, accountId, isLatestRevision);
        } else if (intervalGroup.contains("at")) {
            intervals = teamIntervalDao.findTeamIntervalsByTeam(start, end, accountId, isLatestRevision);
        } else {
            intervals = teamIntervalDao.findTeamIntervalsByMonth(start, end, accountId, isLatestRevision);
        }
        LOGGER.info("find intervals for Teams Over-Time took {}", new Date().getTime() - starttime);
        return intervals;
    }

    /**
     * Same grouping choice for inactive teams; these queries take no latest-revision flag.
     */
    private List<IntervalData> getInactiveTeamOverTimeIntervals(String intervalGroup, Date end, Date start, Long accountId) {
        long starttime = new Date().getTime();
        List<IntervalData> intervals;
        if (intervalGroup.contains("w")) {
            intervals = teamIntervalDao.findInactiveTeamIntervalsByWeek(start, end, accountId);
        } else if (intervalGroup.contains("q")) {
            intervals = teamIntervalDao.findInactiveTeamIntervalsByQuarter(start, end, accountId);
        } else if (intervalGroup.contains("y")) {
            intervals = teamIntervalDao.findInactiveTeamIntervalsByYear(start, end, accountId);
        } else if (intervalGroup.contains("d")) {
            intervals = teamIntervalDao.findInactiveTeamIntervalsByDay(start, end, accountId);
        } else if (intervalGroup.contains("at")) {
            intervals = teamIntervalDao.findInactiveTeamIntervalsByTeam(start, end, accountId);
        } else {
            intervals = teamIntervalDao.findInactiveTeamIntervalsByMonth(start, end, accountId);
        }
        LOGGER.info("find intervals for Inactive Teams Over-Time took {}", new Date().getTime() - starttime);
        return intervals;
    }

    /**
     * Builds one IntervalData whose fields are the positive-entry averages of each column (see
     * getAverageOf), truncated to int for counts and scores. Null user, word, watchword and
     * quality values are read as 0, which also keeps them out of the divisor.
     */
    private IntervalData getAverageOfIntervals(List<IntervalData> intervals) {
        int words = (int) getAverageOf(intervals.stream().mapToInt(x -> x.getWords() == null ? 0 : x.getWords()).toArray());
        int watchwords = (int) getAverageOf(intervals.stream().mapToInt(x -> x.getWatchWordHits() == null ? 0 : x.getWatchWordHits()).toArray());
        // Sets the rounding mode on the shared format before the grade level is rounded up to one
        // decimal and parsed back to a Double: an average of 8.04 becomes 8.1.
        synchronized (df1) { df1.setRoundingMode(RoundingMode.UP); }
        return IntervalData.builder()
                .totalUsers((int) getAverageOf(intervals.stream().mapToInt(x -> x.getTotalUsers() == null ? 0 : x.getTotalUsers()).toArray()))
                .activeUsers((int) getAverageOf(intervals.stream().mapToInt(x -> x.getActiveUsers() == null ? 0 : x.getActiveUsers()).toArray()))
                .inactiveUsers((int) getAverageOf(intervals.stream().mapToInt(x -> x.getInactiveUsers() == null ? 0 : x.getInactiveUsers()).toArray()))
                .scans((int) getAverageOf(intervals.stream().mapToInt(IntervalData::getScans).toArray()))
                .words(words)
                .docScans((int) getAverageOf(intervals.stream().mapToInt(IntervalData::getDocScans).toArray()))
                .urlScans((int) getAverageOf(intervals.stream().mapToInt(IntervalData::getUrlScans).toArray()))
                .textScans((int) getAverageOf(intervals.stream().mapToInt(IntervalData::getTextScans).toArray()))
                .gradeLevel(Double.valueOf(formatNumber(df1, getAverageOf(intervals.stream().mapToDouble(x -> x.getGradeLevel() == null ? 0 : x.getGradeLevel()).toArray()))))
                .readabilityScore((int) getAverageOf(intervals.stream().mapToDouble(x -> x.getReadabilityScore() == null ? 0 : x.getReadabilityScore()).toArray()))
                .longSentPercent(getAverageOf(intervals.stream().mapToDouble(x -> x.getLongSentPercent() == null ? 0 : x.getLongSentPercent()).toArray()))
                .totalLongSentPercent(getAverageOf(intervals.stream().mapToDouble(x -> x.getTotalLongSentPercent() == null ? 0 : x.getTotalLongSentPercent()).toArray()))
                .passiveVoicePercent(getAverageOf(intervals.stream().mapToDouble(x -> x.getPassiveVoicePercent() == null ? 0 : x.getPassiveVoicePercent()).toArray()))
                .watchWordHits(watchwords)
                .watchWordPercent(getAverageOf(intervals.stream().mapToDouble(x -> x.getWatchWordPercent() == null ? 0 : x.getWatchWordPercent()).toArray()))
                .build();
    }

    /**
     * Teams-over-time rows only show scans, so the average carries just the positive-entry average
     * of scans: scans of 4, 0 and 2 average to 3.
     */
    private IntervalData getAverageIntervalForTeamsOverTime(List<IntervalData> intervals) {
        return IntervalData.builder()
                .scans((int) getAverageOf(intervals.stream().mapToInt(IntervalData::getScans).toArray()))
                .build();
    }

    /**
     * Plain sum of scans across a team's intervals: 4, 0 and 2 give 6.
     */
    private IntervalData getTotalIntervalForTeamsOverTime(List<IntervalData> intervals) {
        return IntervalData.builder()
                .scans(intervals.stream().mapToInt(IntervalData::getScans).sum())
                .build();
    }

    // Sum divided by the number of positive entries, so empty intervals don't pull the average down
    private double getAverageOf(double[] inputs) {
        int count = 0;
        double sum = 0;
        for (double d : inputs) {
            sum += d;
            if (d > 0) {
                ++count;
            }
        }
        if (count == 0) {
            return 0;
        }
        // Worked example: 4.0, 0.0 and 2.0 give a sum of 6.0 over two positive entries, so 3.0. A
        // negative value is added to the sum but not counted, and an empty or all-zero array
        // returns 0.
        return sum / count;
    }

    /**
     * Integer counterpart: the sum is kept as an int and cast to double before dividing, so 5, 0,
     * 0 and 2 give 7 / 2 = 3.5 rather than 3.
     */
    private double getAverageOf(int[] inputs) {
        int count = 0;
        int sum = 0;
        for (int i : inputs) {
            sum += i;
            if (i > 0) {
                ++count;
            }
        }
        if (count == 0) {
            return 0;
        }
        return (double) sum / count;
    }

    /**
     * Totals without a team name on the result.
     */
    private IntervalData getTotalOfIntervals(List<IntervalData> intervals) {
        return getTotalOfIntervals(intervals, null);
    }

    /**
     * Sums each count column across the intervals and tags the result with teamName. Only
     * watchword hits and total users treat null as 0. Scores such as grade level are not summed,
     * so the result leaves them unset.
     */
    private IntervalData getTotalOfIntervals(List<IntervalData> intervals, String teamName) {
        int words = intervals.stream().mapToInt(IntervalData::getWords).sum();
        int watchwords = intervals.stream().mapToInt(x -> x.getWatchWordHits() == null ? 0 : x.getWatchWordHits()).sum();
        return IntervalData.builder()
                .totalUsers(intervals.stream().mapToInt(x -> x.getTotalUsers() == null ? 0 : x.getTotalUsers()).sum())
                .words(words)
                .scans(intervals.stream().mapToInt(IntervalData::getScans).sum())
                .docScans(intervals.stream().mapToInt(IntervalData::getDocScans).sum())
                .urlScans(intervals.stream().mapToInt(IntervalData::getUrlScans).sum())
                .textScans(intervals.stream().mapToInt(IntervalData::getTextScans).sum())
                .watchWordHits(watchwords)
                .teamName(teamName)
                .activeUsers(intervals.stream().mapToInt(IntervalData::getActiveUsers).sum())
                .inactiveUsers(intervals.stream().mapToInt(IntervalData::getInactiveUsers).sum())
                .build();
    }

    /**
     * Active users, or active teams when isTeam is true, for the resolved range and session
     * account. A non-null teamName limits the result to that team, and getInsightsData passes its
     * userEmail argument into this slot; the Pageable sets size and order.
     */
    public List<InsightsUserInfo> populateUserInfo(String period, IntervalRange dateRange, boolean isTeam, Pageable page, String teamName) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();

        if (teamName == null) {
            return userInfoDao.findAllActiveUsersBetweenDates(start, end, accountId, isTeam, page);
        } else {
            return userInfoDao.findAllActiveUsersBetweenDatesForTeam(start, end, accountId, isTeam, teamName, page);
        }
    }

    /**
     * Inactive users in the resolved range, optionally for one named team; like populateUserInfo
     * it receives the caller's userEmail argument as the team filter.
     */
    private List<InsightsUserInfo> getInactiveUsers(String period, IntervalRange dateRange, Pageable page, String teamName) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();

        if (teamName == null) {
            return userInfoDao.getAllInactiveUsersBetweenDates(start, end, accountId, page);
        } else {
            return userInfoDao.getAllInactiveUsersBetweenDatesForTeam(start, end, accountId, teamName, page);
        }
    }

    /**
     * Teams with no activity in the resolved range for the session account, in the order and size
     * the Pageable sets.
     */
    private List<InsightsUserInfo> getInactiveTeams(String period, IntervalRange dateRange, Pageable page) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        return userInfoDao.getAllInactiveTeamsBetweenDates(start, end, accountId, page);
    }

    /**
     * All users with an empty scan type and all revisions.
     */
    private List<InsightsUserInfo> getAllUsers(String period, IntervalRange dateRange, Pageable page) {
        return getAllUsers(period, dateRange, page, "", false);
    }

    /**
     * All users for the resolved range with the given scan type and revision flag; isTeam is
     * passed as false, while getAllTeams passes true to the team query.
     */
    private List<InsightsUserInfo> getAllUsers(String period, IntervalRange dateRange, Pageable page, String scanType, boolean isLatestRevision) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        return userInfoDao.getAllUsersBetweenDatesIncInactiveScans(start, end, accountId, false, scanType, isLatestRevision, page);
    }

    /**
     * All teams with an empty scan type and all revisions.
     */
    private List<InsightsUserInfo> getAllTeams(String period, IntervalRange dateRange, Pageable page) {
        return getAllTeams(period, dateRange, false, page, "");
    }

    /**
     * All teams for the resolved range; the latest-revision flag is a Boolean here and is passed
     * on as it is.
     */
    private List<InsightsUserInfo> getAllTeams(String period, IntervalRange dateRange, Boolean isLatestRevision, Pageable page, String scanType) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        return userInfoDao.getAllTeamsBetweenDatesIncInactiveScans(start, end, accountId, true, scanType, isLatestRevision, page);
    }

    /**
     * Scan records for the watchword content view: the whole account when userEmail is null,
     * otherwise one user, always through the queries that include watchword data.
     */
    private List<InsightsRecordView> populateIndividualScans(String period, String userEmail, IntervalRange dateRange, Pageable page) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();

        return userEmail == null ? irvDao.findAllForAccountWithWatchWords(start, end, accountId, page) :
                irvDao.findAllForUserWithWatchWords(start, end, accountId, userEmail, page);
    }

    /**
     * Picks one of eight queries from three questions: is a user given, is a language given, and
     * is there a non-empty scan-type array. A null or empty array means no type filter, so a user
     * with a language and an empty array uses the user-language query. The account comes from the
     * argument, not from the session.
     */
    private List<InsightsRecordView> getAllNonWatchwords(IntervalRange range, Long accountId, String userEmail, String lang, int[] scanTypeArray, Boolean isLatestRevision, Pageable page) {
        List<InsightsRecordView> scans;
        if (userEmail == null) {
            if (lang != null && scanTypeArray != null && scanTypeArray.length > 0) {
                scans = irvDao.findAllForAccountForScanTypeForLang(range.getStart(), range.getEnd(), accountId, scanTypeArray, lang, isLatestRevision, page);
            } else if (lang == null && scanTypeArray != null && scanTypeArray.length > 0) {
                scans = irvDao.findAllForAccountForScanType(range.getStart(), range.getEnd(), accountId, scanTypeArray, isLatestRevision, page);
            } else if (lang != null) {
                scans = irvDao.findAllForAccountForLanguage(range.getStart(), range.getEnd(), accountId, lang, isLatestRevision, page);
            } else {
                scans = irvDao.findAllForAccount(range.getStart(), range.getEnd(), accountId, isLatestRevision, page);
            }
        } else {
            if (lang != null && scanTypeArray != null && scanTypeArray.length > 0) {
                scans = irvDao.findAllForUserForScanTypeForLang(range.getStart(), range.getEnd(), userEmail, accountId, scanTypeArray, lang, isLatestRevision, page);
            } else if (lang == null && scanTypeArray != null && scanTypeArray.length > 0) {
                scans = irvDao.findAllForUserForScanType(range.getStart(), range.getEnd(), userEmail, accountId, scanTypeArray, isLatestRevision, page);
            } else if (lang != null) {
                scans = irvDao.findAllForUserForLanguage(range.getStart(), range.getEnd(), userEmail, accountId, lang, isLatestRevision, page);
            } else {
                scans = irvDao.findAllForUser(range.getStart(), range.getEnd(), userEmail, accountId, isLatestRevision, page);
            }
        }
        return scans;
    }

    /**
     * Team content list with the same language and scan-type selection as getAllNonWatchwords; the
     * watchWords flag is only consulted when neither filter applies.
     */
    private List<InsightsRecordView> getTeamsContent(IntervalRange range, Long id, String teamname, String lang,
                                                     int[] scanTypeArray, Pageable page, boolean watchWords, boolean isLatestRevision) {
        List<InsightsRecordView> scans;
        // Language plus a non-empty type array is tested first, so both filters apply together.
        if (lang != null && scanTypeArray != null && scanTypeArray.length > 0) {
            scans = irvDao.findAllForTeamForScanTypeForLang(range.getStart(), range.getEnd(), id, teamname,
                    scanTypeArray, lang, isLatestRevision, page);
        } else if (lang == null && scanTypeArray != null && scanTypeArray.length > 0) {
            scans = irvDao.findAllForTeamForScanType(range.getStart(), range.getEnd(), id, teamname,
                    scanTypeArray, isLatestRevision, page);
        } else if (lang != null) {
            scans = irvDao.findAllForTeamForLanguage(range.getStart(), range.getEnd(), id, teamname,
                    lang, isLatestRevision, page);
        } else if (watchWords) {
            scans = irvDao.findAllForTeamWithWatchWords(range.getStart(), range.getEnd(), id, teamname, isLatestRevision, page);
        } else {
            scans = irvDao.findAllForTeam(range.getStart(), range.getEnd(), id, teamname, isLatestRevision, page);
        }
        return scans;
    }

    /**
     * Per-language totals for the resolved range, one page of up to 1000 rows sorted by
     * total_scans descending unless the caller gives another order.
     */
    private List<InsightsLanguage> populateLanguages(String period, String orderBy, String orderDir, IntervalRange dateRange) {
        int amount = getPeriodLength(period);
        periodTypes type = getPeriodType(period);
        periodModifiers modifier = getPeriodModifier(period);
        IntervalRange range;
        if (dateRange == null) {
            range = dateRange(type, modifier, amount);
        } else {
            range = dateRange;
        }
        Date end = range.getEnd();
        Date start = range.getStart();
        Long accountId = authenticationService.getSessionUser().getAccount().getId();
        if (orderBy == null) {
            orderBy = TOTAL_SCANS;
        }
        if (orderDir == null) {
            orderDir = DESC;
        }
        Pageable page = PageRequest.of(0, PAGE_SIZE * 5, getSort(orderBy, orderDir));
        return langDao.findByLanguage(start, end, accountId, page);
    }

    /**
     * Unlike getAverageOf, IntStream.average divides by every language, zeros included: word
     * counts of 10 and 0 average to 5, and an empty list gives 0 through orElse.
     */
    private InsightsLanguage getAverageOfLanguages(List<InsightsLanguage> languages) {
        return InsightsLanguage.builder()
                .words((int) languages.stream().mapToInt(InsightsLanguage::getWords).average().orElse(0))
                .docsScanned((int) languages.stream().mapToInt(InsightsLanguage::getDocsScanned).average().orElse(0))
                .urlsScanned((int) languages.stream().mapToInt(InsightsLanguage::getUrlsScanned).average().orElse(0))
                .textScanned((int) languages.stream().mapToInt(InsightsLanguage::getTextScanned).average().orElse(0))
                .totalScans((int) languages.stream().mapToInt(InsightsLanguage::getTotalScans).average().orElse(0))
                .build();
    }

    /**
     * Column sums across all languages, used as the Total footer of the language sheet.
     */
    private InsightsLanguage getTotalOfLanguages(List<InsightsLanguage> languages) {
        return InsightsLanguage.builder()
                .words(languages.stream().mapToInt(InsightsLanguage::getWords).sum())
                .docsScanned(languages.stream().mapToInt(InsightsLanguage::getDocsScanned).sum())
                .urlsScanned(languages.stream().mapToInt(InsightsLanguage::getUrlsScanned).sum())
                .textScanned(languages.stream().mapToInt(InsightsLanguage::getTextScanned).sum())
                .totalScans(languages.stream().mapToInt(InsightsLanguage::getTotalScans).sum())
                .build();
    }

    /**
     * Export dispatcher that appends the rows of one table to the caller's list. type and subtype
     * select the table and are switched on, so neither may be null. Most tables are loaded through
     * getInsightsData; the quality over-time tables call populateIntervals directly to pass the
     * user or team, scan type and revision flag. intGroup is only the caption of the first column,
     * and index is handed to the team comparator.
     */
    public void populateInsightsExcel(List<String[]> rows, String type, String subtype, String period, String intervalGroup,
                                      String orderBy, String orderDirection, IntervalRange range, String intGroup,
                                      String useremail, String teamname, String lang, int[] scanTypeArray, Long accountId,
                                      int index, boolean isLatestRevision) throws InvocationTargetException, IllegalAccessException, ParseException {
        // The shared formats are set to round up before any row is formatted.
        synchronized (df1) { df1.setRoundingMode(RoundingMode.UP); }
        synchronized (df2) { df2.setRoundingMode(RoundingMode.UP); }

        InsightsData insightsData;
        switch (type) {
            case USERS:
                switch (subtype) {
                    case OVER_TIME:
                        // The short getInsightsData overload passes no scan types, so the scan
                        // type reads as empty.
                        insightsData = getInsightsData(USERS, OVER_TIME, period, intervalGroup, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateUserOverTime(rows, getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection), insightsData.getIntervalAverage(), intGroup);
                        break;
                    case ACTIVE:
                        insightsData = getInsightsData(USERS, ACTIVE, period, null, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateUserActive(rows, insightsData.getActiveUsers());
                        break;
                    case INACTIVE:
                        insightsData = getInsightsData(USERS, INACTIVE, period, null, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateUserInactive(rows, insightsData.getInactiveUsers());
                        break;
                }
                break;
            case TEAMS:
                switch (subtype) {
                    case OVER_TIME:
                        // Teams over time: per-team scan intervals, sorted, with deleted teams
                        // that had no scans removed, written as one row per team and one column
                        // per interval.
                        Map<InsightsTeam, InsightsData> teamTableMap = getInsightsDataIndexedByTeam(period, intervalGroup, range, orderDirection,
                                getScanTypeName(scanTypeArray), true);
                        Map<InsightsTeam, InsightsData> sortedTeamTableMap = sortByValueAndCullInactiveDeletedTeams(teamTableMap, orderBy, orderDirection, index);
                        populateTeamsOverTime(rows, sortedTeamTableMap);
                        break;
                    // Team activity by users; the defaults sort by total_users descending.
                    case "active-by-users":
                        if (orderBy == null) orderBy = "total_users";
                        if (orderDirection == null) orderDirection = DESC;
                        // The per-team grouping "at" with isTeamsOverTime false gives each team a
                        // single interval with full totals, active and inactive users included.
                        teamTableMap = getInsightsDataIndexedByTeam(period, "at", range, orderDirection, getScanTypeName(scanTypeArray), false);
                        sortedTeamTableMap = sortByValueAndCullInactiveDeletedTeams(teamTableMap, orderBy, orderDirection, index);
                        populateTeamsActiveByUsers(rows, sortedTeamTableMap);
                        break;
                    case "active-teams":
                        insightsData = getInsightsData(TEAMS, ACTIVE, period, null, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateTeamsActive(rows, insightsData.getActiveTeams());
                        break;
                    case "inactive-teams":
                        insightsData = getInsightsData(TEAMS, INACTIVE, period, null, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateTeamsInactive(rows, insightsData.getInactiveTeams());
                        break;
                }
                break;
            case CONTENT:
                if (subtype.equals(OVER_TIME)) {
                    insightsData = getInsightsData(CONTENT, OVER_TIME, period, intervalGroup, range, orderBy, orderDirection, null, false, false, null, null, false);
                    populateContentOverTime(rows, getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection), insightsData.getIntervalAverage(), insightsData.getIntervalTotal(), intGroup, false);
                } else if (subtype.equals(BY_LANGUAGE)) {
                    insightsData = getInsightsData(CONTENT, BY_LANGUAGE, period, intervalGroup, range, orderBy, orderDirection, null, false, false, null, null, false);
                    populateContentByLanguage(rows, insightsData.getLanguages(), insightsData.getAverageLanguages(), insightsData.getTotalLanguages());
                }
                break;
            case QUALITY:
                switch (subtype) {
                    case "over-time":
                        // Quality over time for one user or the whole account, filtered by the
                        // upper-cased scan type name (DOC, URL, TEXT or empty) and by revision;
                        // average and total are computed here rather than by getInsightsData.
                        List<IntervalData> intervals = populateIntervals(period, intervalGroup, range, useremail,
                                getScanTypeName(scanTypeArray).toUpperCase(), isLatestRevision);
                        IntervalData average = getAverageOfIntervals(intervals);
                        IntervalData total = getTotalOfIntervals(intervals);
                        populateQualityOverTime(rows, getSortedIntervals(orderBy, intervalGroup, intervals, orderDirection), total, average, intGroup);
                        break;
                    case "over-time-teams":
                        // Team variant: the team name goes in the user slot with isTeamFilter set,
                        // which routes populateIntervals to getTeamIntervals.
                        intervals = populateIntervals(period, intervalGroup, range, teamname, false, true, isLatestRevision, getScanTypeName(scanTypeArray).toUpperCase());
                        average = getAverageOfIntervals(intervals);
                        total = getTotalOfIntervals(intervals);
                        populateQualityOverTime(rows, getSortedIntervals(orderBy, intervalGroup, intervals, orderDirection), total, average, intGroup);
                        break;
                    case BY_USERS:
                        insightsData = getInsightsData(QUALITY, BY_USERS, period, null, range, orderBy, orderDirection, null, false, isLatestRevision, null, null, false);
                        populateQualityByUsers(rows, insightsData.getActiveUsers());
                        break;
                    case BY_TEAMS:
                        insightsData = getInsightsData(QUALITY, BY_TEAMS, period, null, range, orderBy, orderDirection, null, false, isLatestRevision, null, null, false);
                        populateQualityByTeams(rows, insightsData.getAllTeams());
                        break;
                    case BY_CONTENT:
                        // Content tables switch to the team content type when a team name is given
                        // and pass that name in the user slot; otherwise the user email, or null
                        // for the whole account, is passed. The account id comes from the
                        // argument.
                        insightsData = getInsightsData(QUALITY, teamname != null ? BY_TEAM_CONTENT : BY_CONTENT, period, intervalGroup, range, orderBy, orderDirection,
                                teamname != null ? teamname : useremail, false, null, lang, scanTypeArray, isLatestRevision, accountId, null, false);
                        populateQualityByContent(rows, insightsData.getScans());
                        break;
                }
                break;
            case WATCH_WORDS:
                switch (subtype) {
                    case OVER_TIME:
                        insightsData = getInsightsData(WATCH_WORDS, OVER_TIME, period, intervalGroup, range, orderBy, orderDirection, useremail, false, false, null, null, false);
                        populateWatchWordsOverTime(rows, getSortedIntervals(orderBy, intervalGroup, insightsData.getIntervals(), orderDirection),
                                insightsData.getIntervalTotal(), insightsData.getIntervalAverage(), intGroup);
                        break;
                    case BY_USERS:
                        insightsData = getInsightsData(WATCH_WORDS, BY_USERS, period, null, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateWatchWordsByUsers(rows, insightsData.getActiveUsers());
                        break;
                    case BY_TEAMS:
                        insightsData = getInsightsData(WATCH_WORDS, BY_TEAMS, period, null, range, orderBy, orderDirection, null, false, false, null, null, false);
                        populateWatchWordsByTeams(rows, insightsData.getAllTeams());
                        break;
                    case BY_CONTENT:
                        // Watchword content follows the same team-or-user choice but always with
                        // the latest-revision flag false.
                        insightsData = getInsightsData(WATCH_WORDS, teamname != null ? BY_TEAM_CONTENT : BY_CONTENT, period, intervalGroup, range,
                                orderBy, orderDirection, teamname != null ? teamname : useremail,
                                false, null, lang, scanTypeArray, false, accountId, null, false);
                        populateWatchWordsByContent(rows, insightsData.getScans());
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Watchword content sheet: one row per scan with user, team, timestamp, scan type, language,
     * counts, title, hit count, the full watchword list under a blank caption, and the density.
     */
    private void populateWatchWordsByContent(List<String[]> rows, List<InsightsRecordFront> allScans) {
        User user = authenticationService.getSessionUser();
        String[] header = {PEOPLE, TEAM, "Scan Date", "Scan Type", "Lang", "Num Words", "Num Sentences",
                "Content", WATCH_WORDS_HITS, "", DENSITY};
        rows.add(header);
        for (InsightsRecordFront scan : allScans) {
            // One team lookup per scan row; a team with a deletion date is relabelled through
            // formattedTeamName, and a name with no team record keeps its stored name.
            Team team = teamDao.findAllByAccountIdAndTeamName(user.getAccount().getId(), scan.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                scan.setTeamName(scan.formattedTeamName());
            }
            // A new format per row; timestamps show hours and minutes after the date.
            SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY + " HH:mm");
            // Density is two decimals rounded up and becomes a dash when dash turns the scan type
            // text into "-", that is when it is null or "0".
            String[] row = {scan.getUserEmail(), scan.getTeamName(),
                    formatDate(dash(scan.getScanTimestamp()), format), dash(scan.getScanTypeText()), dash(scan.getLanguage()),
                    dash(scan.getWordCount()), dash(scan.getSentenceCount()), scan.getScanTitle(), dash(scan.getWatchwordCount()),
                    scan.getFullWatchwords(), zero(formatNumber(df2, scan.getWatchWordPercent()), dash(scan.getScanTypeText()).equals("-"))};
            rows.add(row);
        }
    }

    /**
     * Watchword sheet per user: words, scans, hits and two-decimal density; the density is a dash
     * when the word count is null or zero.
     */
    private void populateWatchWordsByUsers(List<String[]> rows, List<InsightsUserInfo> insightsUsers) {
        String[] header = {PEOPLE, TEAM, WORDS, SCANS, WATCH_WORDS_HITS, DENSITY};
        rows.add(header);
        for (InsightsUserInfo interval : insightsUsers) {
            String[] row = {interval.getUserEmail(), interval.getTeamName(), dash(interval.getWords()), dash(interval.getTotalScans())
                    , dash(interval.getWatchWordHits()), zero(formatNumber(df2, interval.getWatchWordPercent()), dash(interval.getWords()).equals("-"))};
            rows.add(row);
        }
    }

    /**
     * Watchword sheet over time: one row per interval with the density written unformatted, then
     * an Average row from the positive-entry averages and a four-column Total row without density,
     * which getTotalOfIntervals leaves unset.
     */
    private void populateWatchWordsOverTime(List<String[]> rows, List<IntervalData> intervals, IntervalData total, IntervalData average, String intGroup) {
        String[] header = {intGroup, WORDS, SCANS, WATCH_WORDS_HITS, DENSITY};
        rows.add(header);
        for (IntervalData interval : intervals) {
            String[] row = {interval.getName(), dash(interval.getWords()), dash(interval.getScans()),
                    dash(interval.getWatchWordHits()), zero(interval.getWatchWordPercent(), dash(interval.getWords()).equals("-"))};
            rows.add(row);
        }
        String[] averageFooter = {AVERAGE, dash(average.getWords()), dash(average.getScans()),
                dash(average.getWatchWordHits()), zero(average.getWatchWordPercent(), dash(average.getWords()).equals("-"))};
        rows.add(averageFooter);
        String[] totalFooter = {TOTAL, dash(total.getWords()), dash(total.getScans()), dash(total.getWatchWordHits())};
        rows.add(totalFooter);
    }

    /**
     * Watchword sheet per team with deleted teams relabelled; here the density dash depends on the
     * hit count rather than the word count.
     */
    private void populateWatchWordsByTeams(List<String[]> rows, List<InsightsUserInfo> allUsers) {
        User user = authenticationService.getSessionUser();
        String[] header = {TEAM, WORDS, TOTAL_SCANS_LABEL, WATCH_WORDS_HITS, "%"};
        rows.add(header);
        for (InsightsUserInfo allUser : allUsers) {
            Team team = teamDao.findAllByAccountIdAndTeamName(user.getAccount().getId(), allUser.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                allUser.setTeamName(allUser.formattedTeamName());
            }
            String[] row = {allUser.getTeamName(), dash(allUser.getWords()), dash(allUser.getTotalScans()),
                    dash(allUser.getWatchWordHits()), zero(formatNumber(df2, allUser.getWatchWordPercent()), dash(allUser.getWatchWordHits()).equals("-"))};
            rows.add(row);
        }
    }

    /**
     * Quality content sheet: one row per scan with revision id, counts, average sentence length,
     * grade level with one decimal rounded up, Flesch score, long-sentence count and percentage,
     * and passive count and percentage. Each scored value becomes a dash when the word count is
     * null or zero, so empty scans show no scores.
     */
    private void populateQualityByContent(List<String[]> rows, List<InsightsRecordFront> scans) {
        User user = authenticationService.getSessionUser();
        String[] header = {"User Email", TEAM, "Scan Date", "Revision ID", "Scan Type", "Lang", "Num Words",
                "Num Sentences", "Content", "Avg Sentence Length", GRADE_LEVEL, "Readability",
                "Num Long Sentences", "Long Sentences (%)", "Passive Sentences", "Passive Sentences (%)"};
        rows.add(header);
        for (InsightsRecordFront scan : scans) {
            Team team = teamDao.findAllByAccountIdAndTeamName(user.getAccount().getId(), scan.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                scan.setTeamName(scan.formattedTeamName());
            }
            // Readability and passive voice are only reported for English scans
            String readabilityFlesch = !scan.getLanguage().equalsIgnoreCase("EN") ? "-" :
                    zero(scan.getFleschReadabilityScore(), dash(scan.getWordCount()).equals("-"));
            // The language must be non-null, since equalsIgnoreCase is called on it.
            String passive = !scan.getLanguage().equalsIgnoreCase("EN") ? "-" :
                    zero(scan.getPassiveVoiceCount(), dash(scan.getWordCount()).equals("-"));
            String passivePercent = !scan.getLanguage().equalsIgnoreCase("EN") ? "-" :
                    zero(formatNumber(df2, scan.getPassiveVoicePercent()), dash(scan.getWordCount()).equals("-"));
            SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY + " HH:mm");
            String[] row = {scan.getUserEmail(), scan.getTeamName(),
                    formatDate(dash(scan.getScanTimestamp()), format), dash(scan.getRevId()), scan.getScanTypeText(), dash(scan.getLanguage()),
                    dash(scan.getWordCount()), dash(scan.getSentenceCount()), scan.getScanTitle(), dash(scan.getAverageSentenceLength()),
                    zero(formatNumber(df1, scan.getReadingLevel()), dash(scan.getWordCount()).equals("-")),
                    readabilityFlesch, dash(scan.getTotalLongSentenceCount()),
                    zero(formatNumber(df2, scan.getTotalLongSentencePercent()), dash(scan.getWordCount()).equals("-")),
                    passive, passivePercent};
            rows.add(row);
        }
    }

    /**
     * Quality per user from the getAllUsers rows: grade level with one decimal, readability as
     * stored, long-sentence and passive-voice percentages with two decimals, all dashed when the
     * word count is null or zero.
     */
    private void populateQualityByUsers(List<String[]> rows, List<InsightsUserInfo> activeUsers) {
        String[] header = {PEOPLE, TEAM, WORDS, SCANS, GRADE_LEVEL, READABILITY_FLESCH, LONG_SENTENCES, PASSIVE_VOICE};
        rows.add(header);
        for (InsightsUserInfo activeUser : activeUsers) {
            String[] row = {activeUser.getUserEmail(), activeUser.getTeamName(), dash(activeUser.getWords()), dash(activeUser.getTotalScans()),
                    zero(formatNumber(df1, activeUser.getGradeLevel()), dash(activeUser.getWords()).equals("-")),
                    zero(activeUser.getReadabilityScore(), dash(activeUser.getWords()).equals("-")),
                    zero(formatNumber(df2, activeUser.getTotalLongSentPercent()), dash(activeUser.getWords()).equals("-")),
                    zero(formatNumber(df2, activeUser.getPassiveVoicePercent()), dash(activeUser.getWords()).equals("-"))};
            rows.add(row);
        }
    }

    /**
     * Quality per team with the same columns minus the person, deleted teams relabelled first.
     */
    private void populateQualityByTeams(List<String[]> rows, List<InsightsUserInfo> allUsers) {
        User user = authenticationService.getSessionUser();
        String[] header = {TEAM, WORDS, SCANS, GRADE_LEVEL, READABILITY_FLESCH, LONG_SENTENCES, PASSIVE_VOICE};
        rows.add(header);
        for (InsightsUserInfo allUser : allUsers) {
            Team team = teamDao.findAllByAccountIdAndTeamName(user.getAccount().getId(), allUser.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                allUser.setTeamName(allUser.formattedTeamName());
            }
            String[] row = {allUser.getTeamName(), dash(allUser.getWords()), dash(allUser.getTotalScans()),
                    zero(formatNumber(df1, allUser.getGradeLevel()), dash(allUser.getWords()).equals("-")),
                    zero(allUser.getReadabilityScore(), dash(allUser.getWords()).equals("-")),
                    zero(formatNumber(df2, allUser.getTotalLongSentPercent()), dash(allUser.getWords()).equals("-")),
                    zero(formatNumber(df2, allUser.getPassiveVoicePercent()), dash(allUser.getWords()).equals("-"))};
            rows.add(row);
        }
    }

    /**
     * Quality over time: interval rows, an Average row with the same scored columns, and a Total
     * row with only words and scans because getTotalOfIntervals leaves the scores unset.
     */
    private void populateQualityOverTime(List<String[]> rows, List<IntervalData> intervals, IntervalData total, IntervalData average, String intGroup) {
        String[] header = {intGroup, WORDS, SCANS, GRADE_LEVEL, READABILITY_FLESCH, LONG_SENTENCES, PASSIVE_VOICE};
        rows.add(header);
        for (IntervalData interval : intervals) {
            String[] row = {interval.getName(), dash(interval.getWords()), dash(interval.getScans()),
                    zero(formatNumber(df1, interval.getGradeLevel()), dash(interval.getWords()).equals("-")),
                    zero(interval.getReadabilityScore(), dash(interval.getWords()).equals("-")),
                    zero(formatNumber(df2, interval.getTotalLongSentPercent()), dash(interval.getWords()).equals("-")),
                    zero(formatNumber(df2, interval.getPassiveVoicePercent()), dash(interval.getWords()).equals("-"))};
            rows.add(row);
        }
        String[] averageFooter = {AVERAGE, dash(average.getWords()), dash(average.getScans()),
                zero(formatNumber(df1, average.getGradeLevel()), dash(average.getWords()).equals("-")),
                zero(average.getReadabilityScore(), dash(average.getWords()).equals("-")),
                zero(formatNumber(df2, average.getTotalLongSentPercent()), dash(average.getWords()).equals("-")),
                zero(formatNumber(df2, average.getPassiveVoicePercent()), dash(average.getWords()).equals("-"))};
        rows.add(averageFooter);
        String[] totalFooter = {TOTAL, dash(total.getWords()), dash(total.getScans())};
        rows.add(totalFooter);
    }

    /**
     * Language sheet: one row per language in query order, then the Average row (plain mean over
     * all languages) and the Total row.
     */
    private void populateContentByLanguage(List<String[]> rows, List<InsightsLanguage> languages, InsightsLanguage average, InsightsLanguage total) {
        String[] header = {"Language", SCANS, WORDS, TEXT_SCANNED, DOCS_SCANNED, URLS_SCANNED};
        rows.add(header);
        for (InsightsLanguage language : languages) {
            String[] row = {language.getLanguage(), dash(language.getTotalScans()), dash(language.getWords()),
                    dash(language.getTextScanned()), dash(language.getDocsScanned()), dash(language.getUrlsScanned())};
            rows.add(row);
        }
        String[] averageFooter = {AVERAGE, dash(average.getTotalScans()), dash(average.getWords()),
                dash(average.getTextScanned()), dash(average.getDocsScanned()), dash(average.getUrlsScanned())};
        rows.add(averageFooter);
        String[] totalFooter = {TOTAL, dash(total.getTotalScans()), dash(total.getWords()),
                dash(total.getTextScanned()), dash(total.getDocsScanned()), dash(total.getUrlsScanned())};
        rows.add(totalFooter);
    }

    /**
     * Content over time; the Users column shows active users unless showTotalUsers is true, and
     * the export always passes false.
     */
    private void populateContentOverTime(List<String[]> rows, List<IntervalData> intervals,
                                         IntervalData average, IntervalData total, String intGroup, boolean showTotalUsers) {
        String[] header = {intGroup, "Users", WORDS, SCANS, TEXT_SCANNED, DOCS_SCANNED, URLS_SCANNED};
        rows.add(header);
        for (IntervalData interval : intervals) {
            String[] row = {interval.getName(), dash(showTotalUsers ? interval.getTotalUsers() : interval.getActiveUsers()),
                    dash(interval.getWords()), dash(interval.getScans()), dash(interval.getTextScans()),
                    dash(interval.getDocScans()), dash(interval.getUrlScans())};
            rows.add(row);
        }
        String[] averageFooter = {AVERAGE, dash(showTotalUsers ? average.getTotalUsers() : average.getActiveUsers()),
                dash(average.getWords()), dash(average.getScans()), dash(average.getTextScans()),
                dash(average.getDocScans()), dash(average.getUrlScans())};
        rows.add(averageFooter);
        String[] totalFooter = {TOTAL, dash(showTotalUsers ? total.getTotalUsers() : total.getActiveUsers()),
                dash(total.getWords()), dash(total.getScans()), dash(total.getTextScans()),
                dash(total.getDocScans()), dash(total.getUrlScans())};
        rows.add(totalFooter);
    }

    /**
     * Inactive users sheet; last-seen and sign-up values go through dash first, so a missing date
     * stays "-" and formatDate leaves it alone.
     */
    private void populateUserInactive(List<String[]> rows, List<InsightsUserInfo> userInfo) {
        User sessionUser = authenticationService.getSessionUser();
        SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY);
        String[] header = {"User", TEAM, "Last Seen", "Signed Up", "Scans All Time"};
        rows.add(header);
        for (InsightsUserInfo user : userInfo) {
            Team team = teamDao.findAllByAccountIdAndTeamName(sessionUser.getAccount().getId(), user.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                user.setTeamName(user.formattedTeamName());
            }
            String[] row = {user.getUserEmail(), user.getTeamName(),
                    formatDate(dash(user.getLastSeen()), format), formatDate(dash(user.getSubscriptionDate()), format),
                    dash(user.getTotalScans())};
            rows.add(row);
        }
    }

    /**
     * Active users sheet with per-user scans, words and the three scan-type counts, deleted teams
     * relabelled.
     */
    private void populateUserActive(List<String[]> rows, List<InsightsUserInfo> userInfo) {
        User sessionUser = authenticationService.getSessionUser();
        String[] header = {PEOPLE, TEAM, SCANS, WORDS, TEXT_SCANNED, DOCS_SCANNED, URLS_SCANNED};
        rows.add(header);
        for (InsightsUserInfo user : userInfo) {
            Team team = teamDao.findAllByAccountIdAndTeamName(sessionUser.getAccount().getId(), user.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                user.setTeamName(user.formattedTeamName());
            }
            String[] row = {user.getUserEmail(), user.getTeamName(), dash(user.getTotalScans()), dash(user.getWords()),
                    dash(user.getTextScanned()), dash(user.getDocsScanned()), dash(user.getUrlsScanned())};
            rows.add(row);
        }
    }

    /**
     * Users over time: total, active and inactive users, words and scans per interval, followed by
     * an Average row only; no Total row is written.
     */
    private void populateUserOverTime(List<String[]> rows, List<IntervalData> intervals, IntervalData average, String intGroup) {
        String[] header = {intGroup, "Total Users", "Active Users", "Inactive Users", WORDS, SCANS};
        rows.add(header);
        for (IntervalData interval : intervals) {
            String[] row = {interval.getName(), dash(interval.getTotalUsers()), dash(interval.getActiveUsers()),
                    dash(interval.getInactiveUsers()), dash(interval.getWords()), dash(interval.getScans())};
            rows.add(row);
        }
        String[] averageFooter = {AVERAGE, dash(average.getTotalUsers()), dash(average.getActiveUsers()),
                dash(average.getInactiveUsers()), dash(average.getWords()), dash(average.getScans())};
        rows.add(averageFooter);
    }

    /**
     * Inactive teams sheet; the creation-date column is filled from the row's subscription date
     * and the last-activity column from last seen.
     */
    private void populateTeamsInactive(List<String[]> rows, List<InsightsUserInfo> userInfo) {
        SimpleDateFormat format = new SimpleDateFormat(DD_MMM_YYYY);
        User sessionUser = authenticationService.getSessionUser();
        String[] header = {TEAM, "Team Creation Date", "Last User Activity", "Total Scans All Time"};
        rows.add(header);
        for (InsightsUserInfo user : userInfo) {
            Team team = teamDao.findAllByAccountIdAndTeamName(sessionUser.getAccount().getId(), user.getTeamName());
            if (team != null && team.getDeletionDate() != null) {
                user.setTeamName(user.formattedTeamName());
            }
            String[] row = {user.getTeamName(), formatDate(dash(user.getSubscriptionDate()), format),
                    formatDate(dash(user.getLastSeen()), format), dash(user.getTotalScans())};
            rows.add(row);
        }
    }

    /**
     * Active teams sheet with totals per team, deleted teams relabelled.
     */
    private void populateTeamsActive(List<String[]> rows, List<InsightsUserInfo> userInfo) {
        User sessionUser = authenticationService.getSessionUser();
        String[] header = {TEAM, "Total Scans", WORDS, TEXT_SCANNED, DOCS_SCANNED, URLS_SCANNED};
        rows.add(header);
        for (InsightsUserInfo team : userInfo) {
            Team delTeam = teamDao.findAllByAccountIdAndTeamName(sessionUser.getAccount().getId(), team.getTeamName());
            if (delTeam != null && delTeam.getDeletionDate() != null) {
                team.setTeamName(team.formattedTeamName());
            }
            String[] row = {team.getTeamName(), dash(team.getTotalScans()), dash(team.getWords()),
                    dash(team.getTextScanned()), dash(team.getDocsScanned()), dash(team.getUrlsScanned())};
            rows.add(row);
        }
    }

    /**
     * Team activity by users: one row per team in the sorted map's order, all read from each
     * team's interval total.
     */
    private void populateTeamsActiveByUsers(List<String[]> rows, Map<InsightsTeam, InsightsData> sortedTeamTableMap) {
        List<String> header = new ArrayList<>(Arrays.asList("Teams", "Total Users", "Active Users",
                "Active %", "Inactive Users", TOTAL_SCANS_LABEL, WORDS));
        User sessionUser = authenticationService.getSessionUser();
        rows.add(header.toArray(new String[0]));
        for (InsightsTeam team : sortedTeamTableMap.keySet()) {
            List<String> row = new ArrayList<>();
            Team delTeam = teamDao.findAllByAccountIdAndTeamName(sessionUser.getAccount().getId(), team.getTeamName());
            if (delTeam != null && delTeam.getDeletionDate() != null) {
                team.setTeamName(team.formattedTeamName());
            }
            row.add(team.getTeamName());
            row.add(dash(sortedTeamTableMap.get(team).getIntervalTotal().getTotalUsers()));
            row.add(dash(sortedTeamTableMap.get(team).getIntervalTotal().getActiveUsers()));
            int divideBy = sortedTeamTableMap.get(team).getIntervalTotal().getTotalUsers();
            // Active share as a percentage of total users, dividing by 1 when there are none: 3
            // active of 4 gives "75.0%", and 0 of 0 gives "0.0%", which dash keeps because it is
            // not "0". totalUsers is unboxed, so it must be non-null.
            String activePercent = sortedTeamTableMap.get(team).getIntervalTotal().getActiveUsers() / (double) (divideBy > 0 ? divideBy : 1) * 100 + "%";
            row.add(dash(activePercent));
            row.add(dash(sortedTeamTableMap.get(team).getIntervalTotal().getInactiveUsers()));
            row.add(dash(sortedTeamTableMap.get(team).getIntervalTotal().getScans()));
            row.add(dash(sortedTeamTableMap.get(team).getIntervalTotal().getWords()));
            rows.add(row.toArray(new String[0]));
        }
    }

    /**
     * Teams over time sheet: the header is Team, Average, Total and one caption per interval of
     * the account's general team, then each team's average, total and per-interval scans. Cells
     * line up with the captions only when every team's intervals come in the same order as the
     * general team's.
     */
    private void populateTeamsOverTime(List<String[]> rows, Map<InsightsTeam, InsightsData> sortedTeamTableMap) {
        List<String> header = new ArrayList<>(Arrays.asList(TEAM, AVERAGE, TOTAL));
        User user = authenticationService.getSessionUser();
        InsightsTeam defaultTeam = insightsTeamDao.findGeneralTeamForAccountId(user.getAccount().getId());
        // The general team must be a key of the map; otherwise get returns null and the loop
        // throws.
        for (IntervalData data : sortedTeamTableMap.get(defaultTeam).getIntervals()) {
            header.add(data.getName());
        }
        rows.add(header.toArray(new String[0]));
        for (InsightsTeam team : sortedTeamTableMap.keySet()) {
            List<String> row = new ArrayList<>();
            Team delTeam = teamDao.findAllByAccountIdAndTeamName(user.getAccount().getId(), team.getTeamName());
            if (delTeam != null && delTeam.getDeletionDate() != null) {
                team.setTeamName(team.formattedTeamName());
            }
            row.add(team.getTeamName());
            row.add(dash(sortedTeamTableMap.get(team).getIntervalAverage().getScans()));
            row.add(dash(sortedTeamTableMap.get(team).getIntervalTotal().getScans()));
            for (IntervalData data : sortedTeamTableMap.get(team).getIntervals()) {
                row.add(dash(data.getScans()));
            }
            rows.add(row.toArray(new String[0]));
        }
    }

    // Formats with one of the shared number formats while holding its lock
    private static String formatNumber(DecimalFormat format, Object value) {
        synchronized (format) {
            return format.format(value);
        }
    }

    // A dash when the value is missing or the row has no content
    private String zero(Object number, boolean isEmpty) {
        // Unlike dash, a zero value is kept: zero(0, false) gives "0", zero(3.5, false) gives
        // "3.5", and zero(3.5, true) gives "-".
        return number != null && !isEmpty ? String.valueOf(number) : "-";
    }

    // Null and zero values are shown as a dash
    public String dash(Object number) {
        // Only the text "0" counts as zero: dash(0) and dash(null) give "-", dash(5) gives "5",
        // but dash(0.0) gives "0.0" and dash("0.00") stays "0.00".
        return number != null && !number.toString().equals("0") ? String.valueOf(number) : "-";
    }

    /**
     * Turns stored scan records into display records: copies matching bean properties, sets the
     * scan type caption, and builds two watchword strings from the record's JSON list, a full list
     * and a display list capped at 25 entries. Output order matches input order, one display
     * record per stored record.
     */
    private List<InsightsRecordFront> scanTypeText(List<InsightsRecordView> dbScans) throws InvocationTargetException, IllegalAccessException {
        List<InsightsRecordFront> scans = new ArrayList<>();
        for (InsightsRecordView item : dbScans) {
            int displaySize = 25;
            Date date = item.getScanTimestamp();
            StringBuilder frontWatchwordList = new StringBuilder();
            StringBuilder fullWatchwordList = new StringBuilder();
            InsightsRecordFront front = new InsightsRecordFront();
            // BeanUtils.copyProperties takes the destination first, so values flow from the stored
            // record into the new display object; the timestamp is then set from the Date read
            // before the copy.
            BeanUtils.copyProperties(front, item);
            front.setScanTimestamp(date);
            // Scan type codes 1 to 3 read as Doc, 4 as URL, 5 as Text and 6 to 8 as Email; any
            // other code leaves the caption as it stands after the property copy.
            switch (item.getScanType()) {
                case 1:
                case 2:
                case 3:
                    front.setScanTypeText("Doc");
                    break;
                case 4:
                    front.setScanTypeText("URL");
                    break;
                case 5:
                    front.setScanTypeText("Text");
                    break;
                case 6:
                case 7:
                case 8:
                    front.setScanTypeText("Email");
                    break;
                default:
                    break;
            }
            ObjectMapper mapper = new ObjectMapper();
            List<WatchWordEntry> wwList = new ArrayList<>();
            try {
                // Any failure here, including missing or malformed JSON, is logged and leaves the
                // list empty, so the record gets two empty watchword strings instead of an error.
                wwList = mapper.readValue(item.getWatchwordWords(), new TypeReference<List<WatchWordEntry>>() {
                });
            } catch (Exception e) {
                LOGGER.error("Error parsing watchword words", e);
            }

            // Most frequent watchwords first
            wwList.sort((o1, o2) -> o2.getOccurrences() - o1.getOccurrences());
            // The cap shrinks to the list size so the display loop never reads past the end.
            displaySize = Math.min(displaySize, wwList.size());
            int j = 0;
            // Full list: every entry as pattern(occurrences), comma-separated, most frequent
            // first.
            for (WatchWordEntry wwEntry : wwList) {
                fullWatchwordList.append(wwEntry.getPattern()).append("(")
                        .append(wwEntry.getOccurrences()).append(")");
                if (j < wwList.size() - 1) {
                    fullWatchwordList.append(", ");
                }
                j++;
            }
            // Display list: the same format for at most displaySize entries, with no comma after
            // the last one shown.
            for (int i = 0; i < displaySize; i++) {
                frontWatchwordList.append(wwList.get(i).getPattern()).append("(")
                        .append(wwList.get(i).getOccurrences()).append(")");
                if (i < displaySize - 1) {
                    frontWatchwordList.append(", ");
                }
            }
            // With 30 entries the display list holds the first 25 and ends with " and 5 more.";
            // with 25 or fewer no suffix is added.
            if (wwList.size() > displaySize) {
                frontWatchwordList.append(" and ").append(wwList.size() - displaySize).append(" more.");
            }
            front.setFrontWatchwords(frontWatchwordList.toString());
            front.setFullWatchwords(fullWatchwordList.toString());
            scans.add(front);
        }
        return scans;
    }

    /**
     * Reformats a stored timestamp string in yyyy-MM-dd HH:mm:ss.SSS with the given pattern. "-"
     * is left as it is, and text that does not parse is returned unchanged because the
     * ParseException is swallowed; date must be non-null, which dash ensures.
     */
    private String formatDate(String date, SimpleDateFormat format) {
        String result = date;
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            if (!result.equals("-")) {
                result = format.format(dbFormat.parse(date));
            }
        } catch (ParseException ignored) {
        }
        return result;
    }

    /**
     * Scan count for the range from one of twelve queries: user first, then team, then account,
     * each split by language and scan-type filters as in getAllNonWatchwords. scanTypeArray must
     * be non-null because its length is read, and an empty array means no type filter; the user
     * queries take no account id.
     */
    public int getTotalScans(IntervalRange range, Long id, String lang, int[] scanTypeArray,
                             String userEmail, String teamname, boolean isLatestRevision) {
        int totalScans;
        if (userEmail != null) {
            // With a user given, the team name is ignored.
            if (lang != null && scanTypeArray.length > 0) {
                totalScans = irvDao.getAllScansForUserForRangeForScanTypeForLanguage(range.getStart(), range.getEnd(),
                        lang, userEmail, scanTypeArray, isLatestRevision);
            } else if (lang == null && scanTypeArray.length > 0) {
                totalScans = irvDao.getAllScansForUserForRangeForScanType(range.getStart(), range.getEnd(), userEmail, scanTypeArray, isLatestRevision);
            } else if (lang != null) {
                totalScans = irvDao.getAllScansForUserForRangeForLang(range.getStart(), range.getEnd(), userEmail, lang, isLatestRevision);
            } else {
                totalScans = irvDao.getAllScansForUserForRange(range.getStart(), range.getEnd(), userEmail, isLatestRevision);
            }
        } else {
            // Without a user, a team name narrows the count to that team within the account;
            // otherwise the whole account is counted.
            if (teamname != null) {
                if (lang != null && scanTypeArray.length > 0) {
                    totalScans = irvDao.getAllScansForTeamForRangeForScanTypeForLanguage(range.getStart(), range.getEnd(), id,
                            lang, teamname, scanTypeArray, isLatestRevision);
                } else if (lang == null && scanTypeArray.length > 0) {
                    totalScans = irvDao.getAllScansForTeamForRangeForScanType(range.getStart(), range.getEnd(), id, teamname, scanTypeArray, isLatestRevision);
                } else if (lang != null) {
                    totalScans = irvDao.getAllScansForTeamForRangeForLang(range.getStart(), range.getEnd(), id, teamname, lang, isLatestRevision);
                } else {
                    totalScans = irvDao.getAllScansForTeamForRange(range.getStart(), range.getEnd(), id, teamname, isLatestRevision);
                }
            } else {
                if (lang != null && scanTypeArray.length > 0) {
                    totalScans = irvDao.getAllScansForAccountForRangeForScanTypeForLanguage(range.getStart(), range.getEnd(),
                            lang, id, scanTypeArray, isLatestRevision);
                } else if (lang == null && scanTypeArray.length > 0) {
                    totalScans = irvDao.getAllScansForAccountForRangeForScanType(range.getStart(), range.getEnd(), id, scanTypeArray, isLatestRevision);
                } else if (lang != null) {
                    totalScans = irvDao.getAllScansForAccountForRangeForLang(range.getStart(), range.getEnd(), id, lang, isLatestRevision);
                } else {
                    totalScans = irvDao.getAllScansForAccountForRange(range.getStart(), range.getEnd(), id, isLatestRevision);
                }
            }
        }
        return totalScans;
    }

    /**
     * Same twelve-way selection as getTotalScans, but every branch calls a getGradeLevelOf query,
     * so the returned double is that grade-level figure; scanTypeArray must again be non-null.
     */
    public double getAverageScans(IntervalRange range, Long id, String lang, int[] scanTypeArray,
                                  String userEmail, String teamname, boolean isLatestRevision) {
        double averageScans;
        if (userEmail != null) {
            if (lang != null && scanTypeArray.length > 0) {
                averageScans = irvDao.getGradeLevelOfAllScansForUserForLangForScanType(range.getStart(), range.getEnd(), userEmail,
                        lang, scanTypeArray, isLatestRevision);
            } else if (lang == null && scanTypeArray.length > 0) {
                averageScans = irvDao.getGradeLevelOfAllScansForUserForScanType(range.getStart(), range.getEnd(),
                        userEmail, scanTypeArray, isLatestRevision);
            } else if (lang != null) {
                averageScans = irvDao.getGradeLevelOfAllScansForUserForLang(range.getStart(), range.getEnd(), userEmail, lang, isLatestRevision);
            } else {
                averageScans = irvDao.getGradeLevelOfAllScansForUser(range.getStart(), range.getEnd(), userEmail, isLatestRevision);
            }
        } else {
            if (teamname != null) {
                if (lang != null && scanTypeArray.length > 0) {
                    averageScans = irvDao.getGradeLevelOfAllScansForTeamForLangForScanType(range.getStart(), range.getEnd(), id,
                            teamname, lang, scanTypeArray, isLatestRevision);
                } else if (lang == null && scanTypeArray.length > 0) {
                    averageScans = irvDao.getGradeLevelOfAllScansForTeamForScanType(range.getStart(), range.getEnd(), id, teamname,
                            scanTypeArray, isLatestRevision);
                } else if (lang != null) {
                    averageScans = irvDao.getGradeLevelOfAllScansForTeamForLang(range.getStart(), range.getEnd(), id, teamname, lang, isLatestRevision);
                } else {
                    averageScans = irvDao.getGradeLevelOfAllScansForTeam(range.getStart(), range.getEnd(), id, teamname, isLatestRevision);
                }
            } else {
                if (lang != null && scanTypeArray.length > 0) {
                    averageScans = irvDao.getGradeLevelOfAllScansForAccountForLangForScanType(range.getStart(), range.getEnd(),
                            id, lang, scanTypeArray, isLatestRevision);
                } else if (lang == null && scanTypeArray.length > 0) {
                    averageScans = irvDao.getGradeLevelOfAllScansForAccountForScanType(range.getStart(), range.getEnd(), id, scanTypeArray,
                            isLatestRevision);
                } else if (lang != null) {
                    averageScans = irvDao.getGradeLevelOfAllScansForAccountForLang(range.getStart(), range.getEnd(), id, lang, isLatestRevision);
                } else {
                    averageScans = irvDao.getGradeLevelOfAllScansForAccount(range.getStart(), range.getEnd(), id, isLatestRevision);
                }
            }
        }
        return averageScans;
    }

    /**
     * Per-team view of the intervals: fetches every team's intervals (teams-over-time rows or full
     * per-team rows, by the flag), groups them by team name in first-seen order, sorts each group
     * and attaches an average and a total. Teams-over-time groups get scan-only summaries, the
     * others full averages and totals carrying the team name. Each key is the InsightsTeam found
     * for the session account and that name.
     */
    public Map<InsightsTeam, InsightsData> getInsightsDataIndexedByTeam(String period, String intervalGroup, IntervalRange range, String orderDirection,
                                                                        String scanType, boolean isTeamsOverTime) {
        LinkedHashMap<InsightsTeam, InsightsData> teamIntervalsToReturn = new LinkedHashMap<>();
        List<IntervalData> teamIntervals = chooseTeamIntervalSource(period, intervalGroup, range, scanType, isTeamsOverTime);
        User user = authenticationService.getSessionUser();
        LinkedHashMap<String, List<IntervalData>> teamTableMap = new LinkedHashMap<>();
        // Group the intervals by team name, keeping first-seen order
        teamIntervals.stream().map(IntervalData::getTeamName).distinct().forEach(teamName ->
            teamTableMap.put(teamName, teamIntervals.stream().filter(object -> teamName.equals(object.getTeamName())).collect(Collectors.toList())));
        // The grouping above scans the whole list once per distinct name, and equals is called on
        // each name, so every row must carry a non-null team name.
        for (Map.Entry<String, List<IntervalData>> entry : teamTableMap.entrySet()) {
            String team = entry.getKey();
            List<IntervalData> intervals = entry.getValue();
            InsightsData teamData = new InsightsData();
            // The sort key is fixed to "period", so a caller's orderBy never changes the order of
            // intervals within a team.
            List<IntervalData> sortedIntervals = getSortedIntervals("period", intervalGroup, intervals, orderDirection);
            teamData.setIntervals(sortedIntervals);
            if (isTeamsOverTime) {
                teamData.setIntervalAverage(getAverageIntervalForTeamsOverTime(sortedIntervals));
                teamData.setIntervalTotal(getTotalIntervalForTeamsOverTime(sortedIntervals));
            } else {
                teamData.setIntervalAverage(getAverageOfIntervals(sortedIntervals));
                teamData.setIntervalTotal(getTotalOfIntervals(sortedIntervals, team));
            }
            teamIntervalsToReturn.put(insightsTeamDao.findByAccountIdAndTeamName(user.getAccount().getId(), team), teamData);
        }
        return teamIntervalsToReturn;
    }

    /**
     * Teams-over-time rows always use all revisions and no scan type; the other path asks
     * populateIntervals for team-indexed rows filtered by scanType.
     */
    private List<IntervalData> chooseTeamIntervalSource(String period, String intervalGroup, IntervalRange range, String scanType, boolean isTeamsOverTime) {
        List<IntervalData> teamIntervals;
        if (isTeamsOverTime) {
            teamIntervals = populateIntervalsTeamsOverTime(period, intervalGroup, range, false);
        } else {
            teamIntervals = populateIntervals(period, intervalGroup, range, null, true, false, false, scanType);
        }
        return teamIntervals;
    }

    /**
     * Short overload: no language, no scan types and no account id, so the scan type reads as
     * empty and content types reached through it query with a null account id.
     */
    public InsightsData getInsightsData(String category, String type, String period, String intervalGroup, IntervalRange range,
                                        String orderBy, String orderDirection, String userEmail, boolean isPageable,
                                        Boolean isLatestRevision, String page, String teamName, boolean isUsersByTeam)
            throws InvocationTargetException, IllegalAccessException {
        return getInsightsData(category, type, period, intervalGroup, range, orderBy, orderDirection,
                userEmail, isPageable, page, null, null, isLatestRevision, null, teamName, isUsersByTeam);
    }

    /**
     * Central dispatcher keyed by category and type; category must be non-null because it is
     * switched on. List views default their sort key and direction, then load everything as one
     * page of Integer.MAX_VALUE rows or, when isPageable, the page numbered by page, which is
     * parsed from text and must be numeric. An unknown category or type returns an empty
     * InsightsData.
     */
    public InsightsData getInsightsData(String category, String type, String period, String intervalGroup, IntervalRange range,
                                        String orderBy, String orderDirection, String userEmail, boolean isPageable, String page,
                                        String language, int[] scanType, Boolean isLatestRevision,
                                        Long accountId, String teamName, boolean isUsersByTeam)
            throws InvocationTargetException, IllegalAccessException {
        InsightsData insightsData = new InsightsData();
        Pageable pageable;
        switch (category) {
            // The "index" category gives account-wide intervals with average and total and no
            // filters.
            case "index":
                List<IntervalData> intervals = populateIntervals(period, intervalGroup, range);
                insightsData.setIntervals(intervals);
                insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                break;
            case USERS:
                switch (type) {
                    case OVER_TIME:
                        // A team name is used only when isUsersByTeam is also set; it then takes
                        // the user slot and routes populateIntervals to team intervals.
                        if (teamName != null && isUsersByTeam) {
                            intervals = populateIntervals(period, intervalGroup, range, teamName, false, true,
                                    false, getScanTypeName(scanType).toUpperCase());
                        } else {
                            intervals = populateIntervals(period, intervalGroup, range, null, false, false,
                                    false, getScanTypeName(scanType).toUpperCase());
                        }
                        insightsData.setIntervals(intervals);
                        insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                        insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                        break;
                    case ACTIVE:
                        if (orderBy == null) {
                            orderBy = TOTAL_SCANS;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        // Active users come in pages of 100; inactive users below use pages of
                        // 200.
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE / 2, getSort(orderBy, orderDirection));
                        insightsData.setActiveUsers(populateUserInfo(period, range, false, pageable, userEmail));
                        break;
                    case INACTIVE:
                        if (orderBy == null) {
                            orderBy = "last_seen";
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        insightsData.setInactiveUsers(getInactiveUsers(period, range, pageable, userEmail));
                        break;
                }
                break;
            case TEAMS:
                switch (type) {
                    // Team activity by users loads account-wide intervals here; the export reaches
                    // this view through getInsightsDataIndexedByTeam instead.
                    case "active-by-users":
                        intervals = populateIntervals(period, intervalGroup, range, null,
                                false, false, false, getScanTypeName(scanType).toUpperCase());
                        insightsData.setIntervals(intervals);
                        insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                        insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                        break;
                    case ACTIVE:
                        if (orderBy == null) {
                            orderBy = TOTAL_SCANS;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE / 2, getSort(orderBy, orderDirection));
                        insightsData.setActiveTeams(populateUserInfo(period, range, true, pageable, userEmail));
                        break;
                    case INACTIVE:
                        if (orderBy == null) {
                            orderBy = "subscription_date";
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE / 2, getSort(orderBy, orderDirection));
                        insightsData.setInactiveTeams(getInactiveTeams(period, range, pageable));
                        break;
                }
                break;
            case CONTENT:
                if (type.equals(OVER_TIME)) {
                    intervals = populateIntervals(period, intervalGroup, range);
                    insightsData.setIntervals(intervals);
                    insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                    insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                } else {
                    if (type.equals(BY_LANGUAGE)) {
                        List<InsightsLanguage> languages = populateLanguages(period, orderBy, orderDirection, range);
                        insightsData.setLanguages(languages);
                        insightsData.setAverageLanguages(getAverageOfLanguages(languages));
                        insightsData.setTotalLanguages(getTotalOfLanguages(languages));
                    }
                }
                break;
            case QUALITY:
                switch (type) {
                    case OVER_TIME:
                        intervals = populateIntervals(period, intervalGroup, range, userEmail,
                                getScanTypeName(scanType).toUpperCase(), isLatestRevision);
                        insightsData.setIntervals(intervals);
                        insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                        insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                        break;
                    // Team variant: userEmail carries the team name and isTeamFilter routes
                    // populateIntervals to getTeamIntervals.
                    case "teams-over-time":
                        intervals = populateIntervals(period, intervalGroup, range, userEmail, false, true,
                                isLatestRevision, getScanTypeName(scanType).toUpperCase());
                        insightsData.setIntervals(intervals);
                        insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                        insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                        break;
                    case BY_USERS:
                        if (orderBy == null) {
                            orderBy = TOTAL_SCANS;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        // Quality per user passes the upper-cased scan type and the revision flag
                        // into the all-users query; the watchword per-user view below uses
                        // neither.
                        insightsData.setActiveUsers(getAllUsers(period, range, pageable, getScanTypeName(scanType).toUpperCase(), isLatestRevision));
                        break;
                    case BY_TEAMS:
                        if (orderBy == null) {
                            orderBy = TOTAL_SCANS;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        // Teams get the same scan-type and revision filters through getAllTeams.
                        insightsData.setAllTeams(getAllTeams(period, range, isLatestRevision, pageable, getScanTypeName(scanType).toUpperCase()));
                        break;
                    case BY_CONTENT:
                        if (orderBy == null) {
                            orderBy = SCAN_TIMESTAMP;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        // Non-watchword content uses the account id argument; scanTypeText builds
                        // display records from the same rows, and both lists are kept.
                        List<InsightsRecordView> dbScans = getAllNonWatchwords(range, accountId, userEmail, language, scanType, isLatestRevision, pageable);
                        insightsData.setDbScans(dbScans);
                        insightsData.setScans(scanTypeText(dbScans));
                        break;
                    case BY_TEAM_CONTENT:
                        if (orderBy == null) {
                            orderBy = SCAN_TIMESTAMP;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        // userEmail is the team name here, and watchWords false selects the plain
                        // team query when no filter applies.
                        dbScans = getTeamsContent(range, accountId, userEmail, language, scanType, pageable, false, isLatestRevision);
                        insightsData.setDbScans(dbScans);
                        insightsData.setScans(scanTypeText(dbScans));
                        break;
                }
                break;
            case WATCH_WORDS:
                switch (type) {
                    case OVER_TIME:
                        intervals = populateIntervals(period, intervalGroup, range, userEmail);
                        insightsData.setIntervals(intervals);
                        insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                        insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                        break;
                    // Unlike the quality team view, the scan type name is passed without
                    // upper-casing, so it reads "Doc", "Url", "Text" or "".
                    case "teams-over-time":
                        intervals = populateIntervals(period, intervalGroup, range, userEmail, false, true,
                                false, getScanTypeName(scanType));
                        insightsData.setIntervals(intervals);
                        insightsData.setIntervalAverage(getAverageOfIntervals(intervals));
                        insightsData.setIntervalTotal(getTotalOfIntervals(intervals));
                        break;
                    case BY_USERS:
                        if (orderBy == null) {
                            orderBy = "watch_word_hits";
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        // Ties on the primary key are broken by user_email ascending, so users
                        // with equal hit counts keep an alphabetical order across pages.
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection, DEFAULT_ORDER_BY_USER, ASC)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection, DEFAULT_ORDER_BY_USER, ASC));
                        insightsData.setActiveUsers(getAllUsers(period, range, pageable));
                        break;
                    case BY_TEAMS:
                        if (orderBy == null) {
                            orderBy = "watch_word_hits";
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        insightsData.setAllTeams(getAllTeams(period, range, pageable));
                        break;
                    case BY_CONTENT:
                        if (orderBy == null) {
                            orderBy = SCAN_TIMESTAMP;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        List<InsightsRecordView> dbScans = populateIndividualScans(period, userEmail, range, pageable);
                        insightsData.setDbScans(dbScans);
                        insightsData.setScans(scanTypeText(dbScans));
                        break;
                    case BY_TEAM_CONTENT:
                        if (orderBy == null) {
                            orderBy = SCAN_TIMESTAMP;
                        }
                        if (orderDirection == null) {
                            orderDirection = DESC;
                        }
                        pageable = !isPageable ? PageRequest.of(0, Integer.MAX_VALUE, getSort(orderBy, orderDirection)) :
                                PageRequest.of(Integer.parseInt(page), PAGE_SIZE, getSort(orderBy, orderDirection));
                        // Team watchword content always uses all revisions, and the watchword
                        // query when neither a language nor a scan-type filter is given.
                        dbScans = getTeamsContent(range, accountId, userEmail, language, scanType, pageable, true, false);
                        insightsData.setDbScans(dbScans);
                        insightsData.setScans(scanTypeText(dbScans));
                        break;
                }
                break;
        }
        return insightsData;
    }

    /**
     * Keeps, in the original order, only teams whose interval total has at least one scan; the
     * result is a new LinkedHashMap and the input map is not changed.
     */
    public Map<InsightsTeam, InsightsData> discardInactiveTeams(Map<InsightsTeam, InsightsData> map) {
        List<Map.Entry<InsightsTeam, InsightsData>> list = new LinkedList<>(map.entrySet());
        Map<InsightsTeam, InsightsData> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<InsightsTeam, InsightsData> entry : list) {
            if (entry.getValue().getIntervalTotal().getScans() != 0) {
                sortedMap.put(entry.getKey(), entry.getValue());
            }
        }
        if (list.size() > MAX_TEAMS_OVER_TIME_DISPLAY) {
            list = list.subList(0, MAX_TEAMS_OVER_TIME_DISPLAY);
        } else {
            list = list.subList(0, list.size());
        }
        list.sort(Comparator.comparing(entry -> entry.getKey().getTeamName().toLowerCase()));
        return sortedMap;
    }

    /**
     * Orders teams with InsightsTeamsOverTimeValueComparator configured by index, sort key and
     * direction (defaults "" and "desc"), drops deleted teams that had no scans, and returns the
     * others in that order. Teams without scans that are not deleted stay.
     */
    public Map<InsightsTeam, InsightsData> sortByValueAndCullInactiveDeletedTeams(Map<InsightsTeam, InsightsData> map,
                                                                                  String sortBy, String sortDirection, int index) throws ParseException {
        List<Map.Entry<InsightsTeam, InsightsData>> list = new LinkedList<>(map.entrySet());
        SimpleDateFormat resultFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (sortBy == null) {
            sortBy = "";
        }
        if (sortDirection == null) {
            sortDirection = "desc";
        }
        InsightsTeamsOverTimeValueComparator comparator = new InsightsTeamsOverTimeValueComparator();
        comparator.setIndex(index);
        comparator.setSortBy(sortBy);
        comparator.setDirection(sortDirection);
        list.sort(comparator);
        Map<InsightsTeam, InsightsData> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<InsightsTeam, InsightsData> entry : list) {
            // Deleted teams without any scans are left out
            if (entry.getValue().getIntervalTotal().getScans() == 0 && entry.getKey().getDeletionDate() != null) {
                continue;
            }
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        // Strip the time of day from the interval dates
        for (InsightsData data : sortedMap.values()) {
            for (IntervalData iData : data.getIntervals()) {
                Date startDate = iData.getStartDate();
                Date endDate = iData.getEndDate();
                // Formatting to yyyy-MM-dd and parsing back truncates to midnight in the default
                // time zone, so a 14:30 start becomes 00:00 of the same day. The IntervalData
                // objects are changed in place, so the caller's original map sees the same dates.
                startDate = resultFormat.parse(resultFormat.format(startDate));
                endDate = resultFormat.parse(resultFormat.format(endDate));
                iData.setStartDate(startDate);
                iData.setEndDate(endDate);
            }
        }
        return sortedMap;
    }

    /**
     * Returns the interval count of the account's general team; that team must be a key of the
     * map, or get returns null and the call throws.
     */
    public int getNumberOfIntervalsInTeamMapEntries(Map<InsightsTeam, InsightsData> map) {
        User user = authenticationService.getSessionUser();
        InsightsTeam defaultTeam = insightsTeamDao.findGeneralTeamForAccountId(user.getAccount().getId());
        return map.get(defaultTeam).getIntervals().size();
    }

    /**
     * Maps a scan type caption to its codes: "Doc" to 1, 2 and 3, "URL" to 4, "Text" to 5.
     * Matching is case-sensitive; null or any other caption gives an empty array, which this
     * class's query selection treats as no type filter, and no caption maps to the Email codes 6
     * to 8.
     */
    public int[] getScanTypeNumbers(String scanType) {
        int[] scanTypeArray = new int[0];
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
        return scanTypeArray;
    }

    /**
     * Reverse mapping from codes to a caption: 4 gives "Url", 5 "Text" and anything else "Doc", so
     * {1, 2, 3} gives "Doc". A null or empty array gives "", which callers upper-case into an
     * empty scan type.
     */
    public String getScanTypeName(int[] scanTypeArray) {
        String result = "";
        if (scanTypeArray == null) {
            return result;
        }
        for (int i : scanTypeArray) {
            String s;
            switch (i) {
                case 4:
                    s = "Url";
                    break;
                case 5:
                    s = "Text";
                    break;
                default:
                    s = "Doc";
                    break;
            }
            // Each code overwrites result, so only the last one in the array decides the caption.
            result = s;
        }
        return result;
    }

    /**
     * Display name for a team: the record's formattedTeamName when the account has a team of that
     * name, otherwise the name passed in.
     */
    public String getFormattedTeamName(final Long id, final String teamName) {
        InsightsTeam x = insightsTeamDao.findByAccountIdAndTeamName(id, teamName);
        if (x == null) {
            return teamName;
        }
        return x.formattedTeamName();
    }
}
