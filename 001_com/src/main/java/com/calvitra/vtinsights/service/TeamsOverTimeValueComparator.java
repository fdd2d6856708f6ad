/*
 * Orders map entries that pair a team with its insights data, for sorting teams by average scans,
 * by one interval's scans, by name, or by total scans. The setters store the key, the direction
 * and the interval index on the instance, and every compare call reads them, so they must be set
 * before sorting and stay fixed during it. Numeric ties fall back to total scans and then to
 * lowercased team names. Unknown keys sort by total scans.
 */
package com.calvitra.vtinsights.service;

import com.calvitra.domain.InsightsData;
import com.calvitra.vtinsights.domain.InsightsTeam;
import com.calvitra.vtinsights.domain.IntervalData;

import java.util.Comparator;
import java.util.Map;

public class TeamsOverTimeValueComparator implements Comparator<Map.Entry<InsightsTeam, InsightsData>> {

    /**
     * Matched case-insensitively against the switch labels; null throws on toLowerCase.
     */
    String sortBy;
    /**
     * Used only by the "interval" column; it must be a valid position in every team's interval
     * list.
     */
    int index;
    /**
     * Only "asc" in any case means ascending; any other non-null value means descending.
     */
    String direction;

    @Override
    public int compare(Map.Entry<InsightsTeam, InsightsData> entry1, Map.Entry<InsightsTeam, InsightsData> entry2) {

        Integer result;

        switch (sortBy.toLowerCase()) {
            case "average":
                //sort by interval average
                Integer avg1 = entry1.getValue().getIntervalAverage().getScans();
                Integer avg2 = entry2.getValue().getIntervalAverage().getScans();

                if (direction.equalsIgnoreCase("asc")) {
                    //sort asc
                    if (entry1.getValue().getIntervalTotal().getScans() == 0 && entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (entry1.getValue().getIntervalTotal().getScans() == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //team 2 is 0 -- put team 2 second
                        result = -1;
                    } else {
                        //sort normally
                        result = avg1.compareTo(avg2);

                        if (result == 0){
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = avg2.compareTo(avg1);

                    // Equal averages compare total scans low to high, so totals 10 and 20 put
                    // entry1 first; if totals also match, lowercased names decide alphabetically.
                    if (result == 0) {
                        //tie break on scans inverted
                        result = entry1.getValue().getIntervalTotal().getScans().compareTo(entry2.getValue().getIntervalTotal().getScans());
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
            case "interval":

                // Reads the scans at the same list position for both teams, so every list needs at
                // least index + 1 entries.
                Integer interval1 = entry1.getValue().getIntervals().get(index).getScans();
                Integer interval2 = entry2.getValue().getIntervals().get(index).getScans();

                if (direction.equalsIgnoreCase("asc")) {

                    // The zero checks use total and average scans; the interval counts themselves
                    // compare only when both totals are non-zero.
                    if (entry1.getValue().getIntervalTotal().getScans() == 0 && entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (entry1.getValue().getIntervalTotal().getScans() == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //team 2 is 0 -- put team 2 second
                        result = -1;
                    } else {
                        result = interval1.compareTo(interval2);

                        if (result == 0) {
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = interval2.compareTo(interval1);

                    // Equal interval counts fall back to total scans high to low, so totals 30 and
                    // 12 put entry1 first; lowercased names come last.
                    if (result == 0) {
                        //tie break on scans inverted
                        result = entry2.getValue().getIntervalTotal().getScans().compareTo(entry1.getValue().getIntervalTotal().getScans());
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
            case "team":
                //sort by team name
                String team1 = entry1.getKey().getTeamName();
                String team2 = entry2.getKey().getTeamName();

                if (direction.equalsIgnoreCase("asc")) {
                    result = team1.compareTo(team2);
                } else {
                    result = team2.compareTo(team1);
                }
                return result;
            // "total" and every unmatched key sort here by the interval total's scan count.
            case "total":
            default:
                //sort by scans
                Integer total1 = entry1.getValue().getIntervalTotal().getScans();
                Integer total2 = entry2.getValue().getIntervalTotal().getScans();

                if (direction.equalsIgnoreCase("asc")) {
                    //sort asc
                    if (entry1.getValue().getIntervalTotal().getScans() == 0 && entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (entry1.getValue().getIntervalTotal().getScans() == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //team 2 is 0 -- put team 2 second
                        result = -1;
                    } else {
                        //sort normally
                        result = total1.compareTo(total2);

                        if (result == 0){
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = total2.compareTo(total1);

                    // Equal totals are settled alphabetically by lowercased team name.
                    if (result == 0) {
                        //tie break on scans inverted
                        result = entry2.getValue().getIntervalTotal().getScans().compareTo(entry1.getValue().getIntervalTotal().getScans());
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
        }
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Read only by the "interval" column.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

}
