/*
 * Base controller that adds shared page-layout data to every view model through @ModelAttribute
 * methods, which Spring runs before each handler in a subclass. The data are the application
 * version, a Title built from the header text, icon and version, an empty Message, and a greeting
 * chosen from the server's current hour. Subclasses change the header by setting icon, normalText
 * and boldText, whose defaults are fixed here. getTitle reads those fields on every request, so a
 * change takes effect on the next render.
 */
package com.calvitra.web;

import com.calvitra.domain.Message;
import com.calvitra.domain.Title;

import java.util.Calendar;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ModelAttribute;

public abstract class AbstractDefaultLayout extends ExceptionHandlingController {
    private static final String DEFAULT_ICON = "home_screen_icon_header.svg";

    private static final String DEFAULT_NORMAL_TEXT = "Welcome to CalviTra |";

    private static final String DEFAULT_BOLD_TEXT = "Writer";

    protected String icon;
    protected String normalText = DEFAULT_NORMAL_TEXT;
    protected String boldText = DEFAULT_BOLD_TEXT;

    /**
     * Uses the default after the colon when info.app.version is not set.
     */
    @Value("${info.app.version: dev}")
    private String version;

    @ModelAttribute("version")
    public String getVersion() {
        return version;
    }

    protected AbstractDefaultLayout() {
        icon = DEFAULT_ICON;
    }

    @ModelAttribute("title")
    public Title getTitle() {
        // The version is prefixed with "v.", so a version of 2.3 shows as "v.2.3".
        return Title.builder()
                .normalText(normalText)
                .boldText(boldText)
                .version("v." + version)
                .icon(icon)
                .build();
    }

    @ModelAttribute("message")
    public Message getMessage() {
        return new Message();
    }

    @ModelAttribute("timeOfDay")
    public String timeOfDay() {
        // Calendar.getInstance uses the JVM's default time zone, so the greeting follows the
        // server clock, not the user's.
        Calendar calendar=java.util.Calendar.getInstance();
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs from 0 to 23, so 11 gives "Good Morning", 15 "Good Afternoon", 20 "Good
        // Evening" and 21 "Good Night".
        if(timeOfDay >= 0 && timeOfDay < 12)
            return "Good Morning";
        else if(timeOfDay >= 12 && timeOfDay < 16)
            return "Good Afternoon";
        else if(timeOfDay >= 16 && timeOfDay < 21)
            return "Good Evening";
        else if(timeOfDay >= 21 && timeOfDay < 24)
            return "Good Night";
        else
            return "";
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public String getNormalText() {
        return normalText;
    }

    public void setNormalText(final String normalText) {
        this.normalText = normalText;
    }

    public String getBoldText() {
        return boldText;
    }

    public void setBoldText(final String boldText) {
        this.boldText = boldText;
    }

}
