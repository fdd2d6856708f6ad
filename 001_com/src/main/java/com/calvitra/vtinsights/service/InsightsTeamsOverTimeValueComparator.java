/*
 * Orders map entries that pair a team with its insights data, so teams can be sorted by a chosen
 * column. The caller sets the column key, the direction and, for per-interval sorting, an interval
 * index through the setters. Every compare call reads those values from the instance, so all three
 * must be set before a sort starts and left unchanged while it runs. Each column reads one number
 * or the team name, applies the direction, and falls back to lowercased team names when values
 * tie. Keys that match no case sort by total scans.
 */
package com.calvitra.vtinsights.service;

import com.calvitra.domain.InsightsData;
import com.calvitra.vtinsights.domain.InsightsTeam;
import com.calvitra.vtinsights.domain.IntervalData;

import java.util.Comparator;
import java.util.Map;

public class InsightsTeamsOverTimeValueComparator implements Comparator<Map.Entry<InsightsTeam, InsightsData>> {

    /**
     * Column key, matched case-insensitively against the switch labels; a null key throws when
     * compare lowercases it.
     */
    String sortBy;
    /**
     * Position in each team's interval list, read only by the "interval" column; it must be valid
     * for every team being sorted.
     */
    int index;
    /**
     * Only "asc", in any letter case, selects the ascending branches; every other value sorts
     * descending, and null throws on the first equalsIgnoreCase call.
     */
    String direction;

    @Override
    public int compare(Map.Entry<InsightsTeam, InsightsData> entry1, Map.Entry<InsightsTeam, InsightsData> entry2) {

        // Boxed because each branch stores either an int from compareTo or a literal; it unboxes
        // on return.
        Integer result;

        // Lowercasing lets keys such as "Average" or "TOTAL" match the labels.
        switch (sortBy.toLowerCase()) {
            case "average":
                //sort by interval average
                Integer avg1 = entry1.getValue().getIntervalAverage().getScans();
                // The == 0 checks below unbox these Integers, so a null scan count throws
                // NullPointerException rather than sorting.
                Integer avg2 = entry2.getValue().getIntervalAverage().getScans();

                // The ascending path tests both teams' average scans. When both are zero,
                // lowercased names decide, so "alpha" against "beta" is negative. A zero average
                // on either side goes after the non-zero one. Otherwise averages compare, and
                // equal averages fall back to names in reverse order, so "beta" comes before
                // "alpha".
                if (direction.equalsIgnoreCase("asc")) {
                    //sort asc
                    if (avg1 == 0 && avg2 == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (avg1 == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (avg2 == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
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

                    // Equal averages in descending order compare total scans low to high: averages
                    // 5 and 5 with totals 10 and 20 give a negative result, so entry1 goes first.
                    // Only when the totals also match do lowercased names decide alphabetically.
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

                // Both teams' lists are read at the same index, so every list needs at least index
                // + 1 elements or the get call fails.
                Integer interval1 = entry1.getValue().getIntervals().get(index).getScans();
                Integer interval2 = entry2.getValue().getIntervals().get(index).getScans();

                // The ascending zero checks use total scans, not the interval value itself; the
                // two interval counts are compared only when both totals are non-zero.
                if (direction.equalsIgnoreCase("asc")) {

                    if (entry1.getValue().getIntervalTotal().getScans() == 0 && entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (entry1.getValue().getIntervalTotal().getScans() == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (entry2.getValue().getIntervalTotal().getScans() == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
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
                    // 12 give a negative result and entry1 first; lowercased names decide last,
                    // alphabetically.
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
                String team1 = entry1.getKey().getTeamName().toLowerCase();
                String team2 = entry2.getKey().getTeamName().toLowerCase();

                if (direction.equalsIgnoreCase("asc")) {
                    // Swapping the operands, rather than negating the result, reverses the order
                    // for descending sorts.
                    result = team1.compareTo(team2);
                } else {
                    result = team2.compareTo(team1);
                }
                return result;
            case "total_users":
                //sort by total users
                Integer users1 = entry1.getValue().getIntervalTotal().getTotalUsers();
                Integer users2 = entry2.getValue().getIntervalTotal().getTotalUsers();

                if (direction.equalsIgnoreCase("asc")) {
                    // In ascending order a zero count goes after any non-zero count on either
                    // side: 0 against 7 returns 1 and 7 against 0 returns -1, so teams with no
                    // users end up last. Two zeros are ordered by lowercased name.
                    if (users1 == 0 && users2 == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (users1 == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (users2 == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
                        result = -1;
                    } else {
                        //sort normally
                        result = users1.compareTo(users2);

                        if (result == 0) {
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = users2.compareTo(users1);

                    // A tie on user counts ends in an alphabetical comparison of the lowercased
                    // team names.
                    if (result == 0) {
                        result = users2.compareTo(users1);
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
            case "active_users":
                //sort by active users

                Integer active1 = entry1.getValue().getIntervalTotal().getActiveUsers();
                // Active counts also come from the interval total and unbox in the == 0 checks, so
                // they must be non-null.
                Integer active2 = entry2.getValue().getIntervalTotal().getActiveUsers();

                if (direction.equalsIgnoreCase("asc")) {
                    if (active1 == 0 && active2 == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (active1 == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (active2 == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
                        result = -1;
                    } else {
                        //sort normally
                        result = active1.compareTo(active2);

                        if (result == 0) {
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = active2.compareTo(active1);

                    // A tie on active counts is settled alphabetically by lowercased team name.
                    if (result == 0) {
                        result = active2.compareTo(active1);
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
            case "active_percent":
                //sort by share of active users

                double usersOne = entry1.getValue().getIntervalTotal().getTotalUsers();
                double usersTwo = entry2.getValue().getIntervalTotal().getTotalUsers();

                // Divides active users by total users as a double, replacing a total of zero or
                // less with 1 so there is never a division by zero; 3 active out of 12 users gives
                // 0.25.
                Double activePercent1 = (entry1.getValue().getIntervalTotal().getActiveUsers() / ((usersOne > 0) ? usersOne : 1));
                Double activePercent2 = (entry2.getValue().getIntervalTotal().getActiveUsers() / ((usersTwo > 0) ? usersTwo : 1));

                if (direction.equalsIgnoreCase("asc")) {
                    if (activePercent1 == 0 && activePercent2 == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (activePercent1 == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (activePercent2 == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
                        result = -1;
                    } else {
                        //sort normally
                        result = activePercent1.compareTo(activePercent2);

                        if (result == 0) {
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = activePercent2.compareTo(activePercent1);

                    // Equal fractions in descending order are settled alphabetically by lowercased
                    // team name.
                    if (result == 0) {
                        result = activePercent2.compareTo(activePercent1);
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
            case "inactive_users":
                //sort by inactive users

                Integer inactive1 = entry1.getValue().getIntervalTotal().getInactiveUsers();
                // Inactive counts take the same path as total users, including the zero checks on
                // both sides.
                Integer inactive2 = entry2.getValue().getIntervalTotal().getInactiveUsers();

                if (direction.equalsIgnoreCase("asc")) {
                    // Zero inactive counts on either side go last in ascending order; 0 against 4
                    // returns 1, and 4 against 0 returns -1.
                    if (inactive1 == 0 && inactive2 == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (inactive1 == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (inactive2 == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
                        result = -1;
                    } else {
                        //sort normally
                        result = inactive1.compareTo(inactive2);

                        if (result == 0) {
                            //tie break on team name
                            result = entry2.getKey().getTeamName().toLowerCase().compareTo(entry1.getKey().getTeamName().toLowerCase());
                        }
                    }
                } else {
                    //sort desc
                    result = inactive2.compareTo(inactive1);

                    // Equal inactive counts are ordered alphabetically by lowercased team name.
                    if (result == 0) {
                        result = inactive2.compareTo(inactive1);
                        //tie break on team name
                        if (result == 0) {
                            result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                        }
                    }
                }
                return result;
            // "total" and every key not matched above land here, so a misspelled key sorts by
            // total scans without any error.
            case "total":
            default:
                //sort by scans
                Integer total1 = entry1.getValue().getIntervalTotal().getScans();
                Integer total2 = entry2.getValue().getIntervalTotal().getScans();

                if (direction.equalsIgnoreCase("asc")) {
                    //sort asc
                    if (total1 == 0 && total2 == 0) {
                        //both requested teams are 0 -- tie break on team name
                        result = entry1.getKey().getTeamName().toLowerCase().compareTo(entry2.getKey().getTeamName().toLowerCase());
                    } else if (total1 == 0) {
                        //team 1 is 0 -- put team 1 second
                        result = 1;
                    } else if (total2 == 0) {
                        //team 2 is 0 -- put team 2 second (so team 1 comes first)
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

                    // Equal totals in descending order are settled alphabetically by lowercased
                    // team name.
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
     * Read only by the "interval" column, as a position in each team's interval list.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Compared with equalsIgnoreCase against "asc"; any other non-null value means descending.
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }

}
