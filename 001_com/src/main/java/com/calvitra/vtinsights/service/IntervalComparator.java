/*
 * Orders interval rows in ascending order by one field named in sortBy. Rows fall back to year
 * first and then interval index; grouping affects only the "period" key.
 */
package com.calvitra.vtinsights.service;

import com.calvitra.vtinsights.domain.IntervalData;

import java.util.Comparator;

public class IntervalComparator implements Comparator<IntervalData> {

    /**
     * Both are set after construction. sortBy must be non-null before compare runs, and grouping
     * is read only when sortBy is "period".
     */
    private String grouping, sortBy;

    public IntervalComparator() {}

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public int compare(IntervalData o1, IntervalData o2) {

        // Keys must match exactly and in the same case. No direction is applied, so descending
        // order needs a reversed comparator.
        if (sortBy.equals("total_users")) {

            return o1.getTotalUsers().compareTo(o2.getTotalUsers());

        } else if (sortBy.equals("active_users")) {

            return o1.getActiveUsers().compareTo(o2.getActiveUsers());

        } else if (sortBy.equals("inactive_users")) {

            return o1.getInactiveUsers().compareTo(o2.getInactiveUsers());

        } else if (sortBy.equals("words")) {

            return o1.getWords().compareTo(o2.getWords());

        } else if (sortBy.equals("scans")) {

            return o1.getScans().compareTo(o2.getScans());

        } else if (sortBy.equals("total_scans")) {

            return o1.getTotalScans().compareTo(o2.getTotalScans());

        } else if (sortBy.equals("text_scanned")) {

            return o1.getTextScans().compareTo(o2.getTextScans());

        } else if (sortBy.equals("docs_scanned")) {

            return o1.getDocScans().compareTo(o2.getDocScans());

        } else if (sortBy.equals("urls_scanned")) {

            return o1.getUrlScans().compareTo(o2.getUrlScans());

        } else if (sortBy.equals("grade_level")) {

            return o1.getGradeLevel().compareTo(o2.getGradeLevel());

        } else if (sortBy.equals("readability_level")) {

            return o1.getReadabilityScore().compareTo(o2.getReadabilityScore());

        } else if (sortBy.equals("long_sent_percent")) {

            return o1.getLongSentPercent().compareTo(o2.getLongSentPercent());

        } else if (sortBy.equals("passive_voice_percent")) {

            return o1.getPassiveVoicePercent().compareTo(o2.getPassiveVoicePercent());

        } else if (sortBy.equals("watch_word_hits")) {

            return o1.getWatchWordHits().compareTo(o2.getWatchWordHits());

        } else if (sortBy.equals("watch_word_percent")) {

            return o1.getWatchWordPercent().compareTo(o2.getWatchWordPercent());

        } else if (sortBy.equals("team_name")) {

            // String.compareTo is case-sensitive, so uppercase initials sort before lowercase
            // ones: "Zeta" comes before "alpha".
            return o1.getTeamName().compareTo(o2.getTeamName());

        } else if (sortBy.equals("period") && grouping.contains("y")) {

            // The && short-circuits, so a null grouping throws only for "period". With a "y" in
            // grouping only years compare, so rows in the same year tie.
            return o1.getYearActual().compareTo(o2.getYearActual());

        } else {

            // Every other key, including "period" when grouping has no "y", sorts by year and then
            // by index within the year. Two rows from the same year with indexes 3 and 5 give a
            // negative result.
            Integer l1Year, l2Year, l1I, l2I;

            l1Year = o1.getYearActual();
            l2Year = o2.getYearActual();
            int comp_year = l1Year.compareTo(l2Year);
            if (comp_year!=0)
                return comp_year;

            l1I = o1.getIndex();
            l2I = o2.getIndex();

            return l1I.compareTo(l2I);

        }
    }
}
