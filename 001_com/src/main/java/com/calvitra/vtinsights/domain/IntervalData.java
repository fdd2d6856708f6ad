/*
 * Holds one team's metrics for a single time interval and is persisted as an entity, while the
 * transient fields live only in memory beside the stored counts and percentages;
 * urlFormattedTeamName turns the team name into a string safe for URL paths.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Transient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@IdClass(IntervalDataKey.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IntervalData
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IntervalData.class);

    /**
     * With teamName, this forms the composite key described by the IdClass; Lombok makes no setter
     * for it, so it is set only through the constructors or builder.
     */
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;
    /**
     * Persistence skips transient fields, so they stay null on loaded rows until code fills them.
     */
    @Transient
    private String name;

    @Transient
    private List<InsightsUserInfo> users;

    @Transient
    private Integer totalUsers;
    @Transient
    private Integer inactiveUsers;

    private Integer activeUsers;

    private Integer scans;

    private Integer words;

    private Integer docScans;

    private Integer urlScans;

    private Integer textScans;

    private Integer totalScans;

    private Integer readabilityScore;

    private Integer readabilityLix;

    private Double gradeLevel;

    private Double longSentPercent;

    private Double passiveVoicePercent;

    private Double totalLongSentPercent;

    private Double watchWordPercent;

    private Integer watchWordHits;

    private Integer index;

    private Integer yearActual;

    private Date actualEndDate;

    @Transient
    private Date startDate;
    @Transient
    private Date endDate;

    @Id
    private String teamName;

    @Transient
    public String urlFormattedTeamName()
    {
        String formattedName = teamName;

        try
        {
            // Encoding first turns a literal plus into %2B, so the replace below changes only
            // spaces: "Sales Team" becomes "Sales%20Team".
            formattedName = URLEncoder.encode(formattedName, "UTF-8");

            // URLEncoder by default encodes spaces to +
            // We really want them to be %20
            formattedName = formattedName.replace("+", "%20");

        } catch (UnsupportedEncodingException e)
        {
            // On failure the team name is returned unencoded.
            LOGGER.error("Error encoding team name: " + teamName, e);
        }

        return formattedName;
    }
}
