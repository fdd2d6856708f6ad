/*
 * Holds one account's quota limits and running usage counts for documents, URLs and text, and
 * derives usage percentages and remaining allowances from them. updateUsageSession overwrites this
 * instance in place from another session. Percentages stay within 0 to 100, but the
 * remaining-quota getters return raw differences.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @AllArgsConstructor @NoArgsConstructor
@Builder
@ToString
public class UsageSession {
  private String accountType;
  private int daysRemaining;
  private boolean accountExpired;
  private int docQuota;
  private int docsAnalyzed;
  private int urlQuota;
  private int urlAnalyzed;
  private int textQuota;
  private int textAnalyzed;
  private int textRevisionLimit;
  private String subscriptionId;

  private UsageTier usageSessionUsageTier;

  private Object objectMonitor;

  /**
   * Mutates this instance field by field, so anything holding a reference to it sees the copied
   * counters and tier.
   */
  public void updateUsageSession(final UsageSession usageSession) {
    this.accountType = usageSession.getAccountType();
    this.daysRemaining = usageSession.getDaysRemaining();
    this.accountExpired = usageSession.isAccountExpired();
    this.docQuota = usageSession.getDocQuota();
    this.docsAnalyzed = usageSession.getDocsAnalyzed();
    this.urlQuota = usageSession.getUrlQuota();
    this.urlAnalyzed = usageSession.getUrlAnalyzed();
    this.textQuota = usageSession.getTextQuota();
    this.textAnalyzed = usageSession.getTextAnalyzed();
    this.textRevisionLimit = usageSession.getTextRevisionLimit();
    this.subscriptionId = usageSession.getSubscriptionId();
    this.usageSessionUsageTier = usageSession.getUsageSessionUsageTier();
  }

  /**
   * Integer division truncates, and the result is capped at 100; a zero quota returns 0 instead of
   * dividing by zero. Example: 7 of 20 gives 700/20 = 35, while 30 of 20 gives 150, returned as
   * 100.
   */
  public int getDocUsagePercentage() {
    if (docQuota == 0) {
      return 0;
    }
    final int docPercentage = (100 * docsAnalyzed) / docQuota;
    if (docPercentage <= 100) {
      return docPercentage;
    }
    return 100;
  }

  public int getUrlUsagePercentage() {
    if (urlQuota == 0) {
      return 0;
    }
    final int urlPercentage = (100 * urlAnalyzed) / urlQuota;
    if (urlPercentage <= 100) {
      return urlPercentage;
    }
    return 100;
  }

  public int getTextUsagePercentage() {
    if (textQuota == 0) {
      return 0;
    }
    final int textPercentage = (100 * textAnalyzed) / textQuota;
    if (textPercentage <= 100) {
      return textPercentage;
    }
    return 100;
  }

  /**
   * True only while usage is strictly below the quota, so 10 of 10 reports none left.
   */
  public boolean hasDocQuotaLeft() {
    return (docQuota - docsAnalyzed) > 0;
  }

  public boolean hasUrlQuotaLeft() {
    return (urlQuota - urlAnalyzed) > 0;
  }

  public boolean hasTextQuotaLeft() {
    return (textQuota - textAnalyzed) > 0;
  }

  /**
   * Counts document and URL scans only; text quota and usage are left out of both totals.
   */
  public int totalScansQuota() {
    return getDocQuota() + getUrlQuota();
  }

  public int totalScansDone() {
    return getDocsAnalyzed() + getUrlAnalyzed();
  }

  /**
   * Not clamped: a quota of 5 with 8 used returns -3.
   */
  public int getTotalQuotaLeftByText() {
    return (textQuota - textAnalyzed);
  }

  public int getTotalQuotaLeftByDocs() {
    return (docQuota - docsAnalyzed);
  }

  public int getTotalQuotaLeftByUrls() {
    return (urlQuota - urlAnalyzed);
  }
}
