/*
 * Persists a subscription tier from usage_tiers with its monthly URL, text and document
 * allowances, price and flags, and classifies a tier by its name against the constants declared
 * here. The classifiers compare the name exactly and case-sensitively, and a null name makes them
 * throw NullPointerException.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * This class represents a type of subscription with its monthly scan quotas.
 */
@Entity
@Table(name = "usage_tiers")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class UsageTier implements Serializable {

  public static final String PREMIUM_TRIAL = "Premium Single User Trial";
  public static final String PREMIUM_1 = "Premium 1";
  public static final String PREMIUM_SINGLE_USER = "Premium Single User";
  public static final String PREMIUM_SINGLE_USER_CC_PAYMENT = "Premium Single User CC";
  public static final String FREE = "FREE";
  public static final String TEAMS = "Teams";

  public static final String ENTERPRISE = "Enterprise";
  public static final String TRIAL = "Trial";

  /**
   * Ids come from the usage_tiers_id_seq database sequence.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE,
      generator = "usage_tiers_id_seq")
  @SequenceGenerator(
      name = "usage_tiers_id_seq",
      sequenceName = "usage_tiers_id_seq",
      allocationSize = 0)
  private Long id;
  private String name;
  private Integer urlScansPerMonth;
  private Integer textScansPerMonth;
  private Integer textRevisionsPerScan;
  private Integer docScansPerMonth;
  /**
   * Marks the tier that the store's default-tier query returns.
   */
  private Boolean flagDefault;
  private Integer pricingPerMonth;
  private String registrationMsg;
  /**
   * Lombok names this primitive boolean's accessors isLegacy() and setLegacy(); legacy tiers are
   * excluded by the store's in-use query.
   */
  private boolean isLegacy;

  @JsonIgnore
  public boolean isPremiumTrial() {
    return name.equals(PREMIUM_TRIAL);
  }

  @JsonIgnore
  public boolean isPremium() {
    return name.equals(PREMIUM_1) || name.equals(PREMIUM_TRIAL) || name.equals(PREMIUM_SINGLE_USER) || name.equals(PREMIUM_SINGLE_USER_CC_PAYMENT);
  }

  @JsonIgnore
  public boolean isFree() {
    return name.equals(FREE);
  }

  @JsonIgnore
  public boolean isUnlimited() {
    return name.equals(TEAMS);
  }
}
