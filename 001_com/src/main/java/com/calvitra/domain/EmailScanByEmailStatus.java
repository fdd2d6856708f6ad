/*
 * Stores a message ID with a flagSent boolean as a JPA entity in the email_scan_by_email_status
 * table, looked up by message ID through EmailScanByEmailStatusStore. Instances come from the
 * builder or the all-arguments constructor, while JPA uses the no-argument one when loading rows.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "email_scan_by_email_status")
public class EmailScanByEmailStatus {

  /**
   * The id comes from the named database sequence when the entity is first persisted, so leave it
   * null on new instances.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "email_scan_by_email_status_id_seq")
  @SequenceGenerator(name = "email_scan_by_email_status_id_seq", sequenceName = "email_scan_by_email_status_id_seq", allocationSize = 0)
  private Long id;
  /**
   * Nothing here makes this value unique, yet the store's single-result lookup by it throws if two
   * rows share the same ID.
   */
  private String messageId;
  /**
   * Primitive boolean, so it is false unless set, including on instances built without calling
   * flagSent.
   */
  private boolean flagSent;

  public static EmailScanByEmailStatusBuilder builder() {return new EmailScanByEmailStatusBuilder();}

  public EmailScanByEmailStatus(final Long id, final String messageId, final boolean flagSent) {
    this.id = id;
    this.messageId = messageId;
    this.flagSent = flagSent;
  }

  public EmailScanByEmailStatus() {
  }

  public Long getId() {
    return this.id;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public String getMessageId() {
    return this.messageId;
  }

  public void setMessageId(final String messageId) {
    this.messageId = messageId;
  }

  public boolean isFlagSent() {
    return this.flagSent;
  }

  public void setFlagSent(final boolean flagSent) {
    this.flagSent = flagSent;
  }

  /**
   * Unset builder values give a null id, a null messageId and flagSent false.
   */
  public static class EmailScanByEmailStatusBuilder {
    private Long id;
    private String messageId;
    private boolean flagSent;

    EmailScanByEmailStatusBuilder() {
    }

    public EmailScanByEmailStatusBuilder id(final Long id) {
      this.id = id;
      return this;
    }

    public EmailScanByEmailStatusBuilder messageId(final String messageId) {
      this.messageId = messageId;
      return this;
    }

    public EmailScanByEmailStatusBuilder flagSent(final boolean flagSent) {
      this.flagSent = flagSent;
      return this;
    }

    public EmailScanByEmailStatus build() {
      return new EmailScanByEmailStatus(this.id, this.messageId, this.flagSent);
    }

    @Override
    public String toString() {
      return "EmailScanByEmailStatus.EmailScanByEmailStatusBuilder(id=" + this.id + ", messageId=" + this.messageId + ", flagSent=" + this.flagSent + ")";
    }
  }
}
