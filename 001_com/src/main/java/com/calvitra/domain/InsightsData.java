/*
 * Holds the assembled result of an insights query: per-interval data with its average and total,
 * users and teams split into active, inactive and all, language breakdowns, and scans both as
 * stored views and as display records. Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.calvitra.domain;

import com.calvitra.vtinsights.domain.InsightsLanguage;
import com.calvitra.vtinsights.domain.InsightsRecordView;
import com.calvitra.vtinsights.domain.InsightsUserInfo;
import com.calvitra.vtinsights.domain.IntervalData;

import lombok.Data;

import java.util.List;

@Data
public class InsightsData {


    private List<IntervalData> intervals;
    private List<InsightsUserInfo> activeUsers;
    private List<InsightsUserInfo> inactiveUsers;
    private List<InsightsUserInfo> allUsers;
    private List<InsightsUserInfo> activeTeams;
    private List<InsightsUserInfo> inactiveTeams;
    private List<InsightsUserInfo> allTeams;
    private IntervalData intervalAverage;
    private IntervalData intervalTotal;
    private List<InsightsLanguage> languages;
    private InsightsLanguage averageLanguages;
    private InsightsLanguage totalLanguages;
    /**
     * Scans in the stored view form; the scans list below holds InsightsRecordFront, which adds
     * display text to the same view.
     */
    private List<InsightsRecordView> dbScans;
    private List<InsightsRecordFront> scans;
    private String name;

}
