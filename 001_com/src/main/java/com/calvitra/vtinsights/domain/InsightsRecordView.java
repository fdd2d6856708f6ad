/*
 * Read-only JPA entity mapped to the vw_insights_record view, with one row per scan, keyed by
 * scanId. Each row carries document statistics, readability scores with their threshold ratings,
 * source-type flags, and user and team details. Lombok generates the accessors, builder and
 * constructors. A few transient helpers derive display values from the loaded fields, such as a
 * dated team label and a URL-encoded team name.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "vw_insights_record", schema = "public")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class InsightsRecordView {

  private static final Logger LOGGER = LoggerFactory.getLogger(InsightsRecordView.class);

  @Id private Long scanId;

  private long dateId;

  private long userId;

  private int scanType;

  private int productType;

  private String language;

  private int wordCount;

  private int paragraphCount;

  private int sentenceCount;

  private int averageSentenceLength;

  private double passiveVoicePercent;

  private double longSentencePercent;

  private double veryLongSentencePercent;

  private double watchWordPercent;

  private double totalLongSentencePercent;

  /**
   * Boxed Integer so a row without a Flesch score maps to null instead of 0.
   */
  @Column(nullable = true)
  private Integer fleschReadabilityScore;

  @Column(nullable = true)
  private Integer lixReadabilityScore;

  private double readingLevel;

  private String longSentenceThresholdRating;

  private String passiveSentenceThresholdRating;

  private String fleschReadabilityScoreThresholdRating;

  private String lixReadabilityScoreThresholdRating;

  private String readingLevelThresholdRating;

  private String userEmail;

  private String teamName;

  private String firstName;

  private String lastName;

  private String department;

  private String scanTitle;

  private Date subscriptionDate;

  private Date deletionDate;

  // Source-type flags are read-only; they are set through the constructor or builder only
  @Setter(AccessLevel.NONE)
  private boolean isDoc;
  @Setter(AccessLevel.NONE)
  private boolean isWordDoc;
  @Setter(AccessLevel.NONE)
  private boolean isPdfDoc;
  @Setter(AccessLevel.NONE)
  private boolean isUrl;
  @Setter(AccessLevel.NONE)
  private boolean isText;
  @Setter(AccessLevel.NONE)
  private boolean isByEmail;

  private int watchwordCount;
  private String watchwordWords;
  private Date dateActual;

  private Long insightsAccountId;
  private Long revId;
  /**
   * Boxed Boolean, so an unset value stays null rather than false.
   */
  private Boolean isLatestRevision;

  private int longSentenceCount;

  private int veryLongSentenceCount;

  private int passiveVoiceCount;
  private int totalLongSentenceCount;
  private Date scanTimestamp;



  /**
   * True when any of the three document flags is set; URL, text and email sources give false.
   */
  @Transient
  public boolean isDocType() {
    return isDoc || isPdfDoc || isWordDoc;
  }

  @Transient
  public String formattedTeamName() {
    String formattedName = teamName;
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. MMM
    // renders the month name in the default locale.
    final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
    // Without a deletion date the team name is returned as loaded, for example "Sales"; with one
    // it becomes "Sales (Deleted on …)".
    if (deletionDate != null) {
      formattedName += " (Deleted on " + sdf.format(deletionDate) + ")";
    }
    return formattedName;
  }

  @Transient
  public String urlFormattedTeamName() {
    String formattedName = teamName;
    try {
      // Form encoding turns "R&D Team" into "R%26D+Team", and the next line then yields
      // "R%26D%20Team".
      formattedName = URLEncoder.encode(formattedName, "UTF-8");
      // Encode spaces as %20 rather than the form-encoding '+'
      formattedName = formattedName.replace("+", "%20");
    } catch (final UnsupportedEncodingException e) {
      // If encoding fails, the method falls back to returning the unencoded team name.
      LOGGER.error("Error encoding team name: " + teamName, e);
    }
    return formattedName;
  }
}
