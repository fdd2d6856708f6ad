/*
 * Renders the usage page and answers quota checks before an analysis runs. Both handlers work on
 * the UsageSession held by usageTierService: usageStats reads it as it is, while checkQuota first
 * calls initializeUsageSession(null) and then reads it. A failed URL or text check also reports
 * the user's id to intercomService. The usage page adds the session user's monthly reports, newest
 * first.
 */
package com.calvitra.web;

import com.calvitra.domain.Message;
import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.Title;
import com.calvitra.domain.UsageSession;
import com.calvitra.domain.User;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.UsageTierService;
import com.calvitra.service.intercom.IntercomService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UsageTierController extends AbstractDefaultUserSessionLayout {

    @Autowired
    private UsageTierService usageTierService;

    @Autowired
    private MonthlyUsageReportStore monthlyUsageReportDao;

    @Autowired
    private AuthenticationService authService;

    /**
     * Used to notify Intercom when a user hits a quota.
     */
    @Autowired
    private IntercomService intercomService;

    @GetMapping({"/usage"})
    public String usageStats(HttpServletRequest request, HttpServletResponse response, Model model,
            @ModelAttribute("title") Title title) {
        // The session user is dereferenced directly, so this handler needs a logged-in user.
        User user = authService.getSessionUser();
        model.addAttribute("teamAccount", user.getAccount().isTeamAccount());
        // Overwrites the title bound from the request with a fixed Usage title.
        model.addAttribute("title", Title.builder().normalText("Usage").icon("nav_analysis_gray.svg").build());
        model.addAttribute("usage", usageTierService.getUsageSession());

        // Newest report first, ordered by start date.
        List<MonthlyUsageReport> monthlyUsageReports = monthlyUsageReportDao.findByUserIdOrderByStartDateDesc(user.getId());

        model.addAttribute("listMonthlyUsageReport", monthlyUsageReports);

        model.addAttribute("headerTagline", "Usage");

        return "results/usageStats";
    }


    /**
     * Checks whether the user has quota for the specified type of analysis.
     *
     * @param operation values doc, url or text
     * @return true or false
     */
    @PostMapping("/checkQuota/{operation}")
    public @ResponseBody Message checkQuota(@PathVariable(name="operation") String operation) {
        boolean hasQuota;

        // Initialize the usage session before reading it
        usageTierService.initializeUsageSession(null);

        UsageSession usageSession = usageTierService.getUsageSession();

        if (operation.equalsIgnoreCase("URL")) {
            hasQuota = usageSession.hasUrlQuotaLeft();
            if (!hasQuota) {
                intercomService.hitQuota(ScanType.URL, authService.getSessionUser().getId().toString());
            }
        } else if (operation.equalsIgnoreCase("DOC")) {
            // An exhausted document quota is not reported to intercomService, unlike URL and text.
            hasQuota = usageSession.hasDocQuotaLeft();
        } else {
            // TEXT and any other operation
            hasQuota = usageSession.hasTextQuotaLeft();
            if(!hasQuota) {
                intercomService.hitQuota(ScanType.TEXT, authService.getSessionUser().getId().toString());
            }
        }

        // The result goes back as the text "true" or "false" in a Message with no type set.
        return Message.builder().normal("" + hasQuota).build();
    }
}
