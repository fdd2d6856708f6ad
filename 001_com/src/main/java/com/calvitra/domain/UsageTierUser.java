/*
 * Persists, in usage_tiers_users, which usage tier a user holds, along with the subscription start
 * time and subscription id.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * This class links a user to the usage tier they subscribed to.
 */
@Entity
@Table(name = "usage_tiers_users")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UsageTierUser {

  /**
   * Ids come from the usage_tiers_users_id_seq sequence.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE,
      generator = "usage_tiers_users_id_seq")
  @SequenceGenerator(
      name = "usage_tiers_users_id_seq",
      sequenceName = "usage_tiers_users_id_seq",
      allocationSize = 0)
  private Long id;
  private Timestamp startDate;

  /**
   * Both join columns are written on insert but left out of updates, so saving a changed user or
   * tier on an existing row does not alter the stored link.
   */
  @ManyToOne
  @JoinColumn(name = "user_id", insertable = true, updatable = false)
  private User user;

  @ManyToOne
  @JoinColumn(name = "tier_id", insertable = true, updatable = false)
  private UsageTier usageTier;

  private String subscriptionId;
}
