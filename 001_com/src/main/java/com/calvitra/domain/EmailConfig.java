/*
 * Stores mail settings as a JPA entity mapped to the email_config table, with a builder for
 * creating instances in code. Inbound authentication lives in two objects that Hibernate stores as
 * JSON in jsonb columns, while the SMTP, sender, domain and URL settings are plain columns. The
 * SMTP password is held encrypted in its field: setSmtpPassword encrypts through CryptUtil and
 * getSmtpPassword decrypts on every read, so callers of the accessors work with plain text while
 * the column holds ciphertext. The builder and the protected constructor bypass that encryption
 * and assign every value as given.
 */
package com.calvitra.domain;

import com.calvitra.domain.onprem.email.GraphAuth;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.utils.CryptUtil;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "email_config")
public class EmailConfig {
  /**
   * The mapping annotations sit on fields, so JPA uses field access: it reads and writes these
   * fields directly and never calls the getters or setters, which means a loaded smtpPassword
   * stays encrypted until getSmtpPassword is called.
   */
  @Id
  @SequenceGenerator(name = "email_config_id_seq", sequenceName = "email_config_id_seq", allocationSize = 0)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "email_config_id_seq")
  private Long id;
  /**
   * Hibernate serialises the GraphAuth object to JSON for this column and rebuilds it from the
   * JSON on load.
   */
  @JdbcTypeCode(SqlTypes.JSON)
  @Column(name = "inbound_auth_graph", columnDefinition = "jsonb")
  private GraphAuth inboundAuthGraph;
  /**
   * Same JSON mapping as inboundAuthGraph, applied to the ImapPopAuth settings.
   */
  @JdbcTypeCode(SqlTypes.JSON)
  @Column(name = "inbound_auth_imap_pop", columnDefinition = "jsonb")
  private ImapPopAuth inboundAuthNonGraph;
  private String inboundEmailProtocol;
  /**
   * Marked lazy so loading the entity need not pull the certificate bytes, though Hibernate
   * honours lazy basic attributes only with bytecode enhancement and otherwise loads them eagerly;
   * optional = false tells the provider the value is required.
   */
  @Basic(fetch = FetchType.LAZY, optional = false)
  private byte[] pfxCert;
  private String smtpServer;
  /**
   * Primitive int, so an entity made without a port, through the builder or the no-argument
   * constructor, holds 0.
   */
  private int smtpPort;
  private String smtpUsername;
  /**
   * Holds the encrypted form once set through setSmtpPassword; read it through getSmtpPassword to
   * get plain text.
   */
  private String smtpPassword;
  private String mailFrom;
  private String acceptedDomains;
  /**
   * Boxed Boolean, so it can be null as well as true or false, and callers must handle the null
   * case.
   */
  private Boolean acceptUnregistered;
  private String baseUrl;
  private String inboundOverrides;

  /**
   * With one argument isNoneEmpty is true only for a non-null, non-empty string, so both null and
   * "" stored values give null; any other value goes to CryptUtil.decryptPassword, whose
   * PasswordEncryptionException propagates to the caller.
   */
  public String getSmtpPassword() throws PasswordEncryptionException {
    if(StringUtils.isNoneEmpty(smtpPassword)) {
      return CryptUtil.decryptPassword(smtpPassword);
    }
    return null;
  }

  /**
   * Encrypts before storing, so the field never holds the plain value passed here; if
   * encryptPassword throws, the assignment never runs and the previous value stays.
   */
  public void setSmtpPassword(String smtpPassword) throws PasswordEncryptionException {
    this.smtpPassword = CryptUtil.encryptPassword(smtpPassword);
  }

  /**
   * Each call starts a fresh builder; fields left unset keep Java defaults, null or 0 for
   * smtpPort.
   */
  public static EmailConfigBuilder builder() {return new EmailConfigBuilder();}

  /**
   * JPA needs this no-argument constructor to instantiate the entity when loading rows.
   */
  public EmailConfig() {
  }

  /**
   * Assigns every argument as given, so smtpPassword must already be in the encrypted form
   * getSmtpPassword expects, and the pfxCert array is kept by reference, so later changes to the
   * caller's array show through.
   */
  protected EmailConfig(final Long id, final GraphAuth inboundAuthGraph, final ImapPopAuth inboundAuthNonGraph, final String inboundEmailProtocol, final byte[] pfxCert, final String smtpServer, final int smtpPort, final String smtpUsername, final String smtpPassword, final String mailFrom, final String acceptedDomains, final Boolean acceptUnregistered, final String baseUrl, final String inboundOverrides) {
    this.id = id;
    this.inboundAuthGraph = inboundAuthGraph;
    this.inboundAuthNonGraph = inboundAuthNonGraph;
    this.inboundEmailProtocol = inboundEmailProtocol;
    this.pfxCert = pfxCert;
    this.smtpServer = smtpServer;
    this.smtpPort = smtpPort;
    this.smtpUsername = smtpUsername;
    this.smtpPassword = smtpPassword;
    this.mailFrom = mailFrom;
    this.acceptedDomains = acceptedDomains;
    this.acceptUnregistered = acceptUnregistered;
    this.baseUrl = baseUrl;
    this.inboundOverrides = inboundOverrides;
  }

  public Long getId() {
    return this.id;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public GraphAuth getInboundAuthGraph() {
    return this.inboundAuthGraph;
  }

  public void setInboundAuthGraph(final GraphAuth inboundAuthGraph) {
    this.inboundAuthGraph = inboundAuthGraph;
  }

  public ImapPopAuth getInboundAuthNonGraph() {
    return this.inboundAuthNonGraph;
  }

  public void setInboundAuthNonGraph(final ImapPopAuth inboundAuthNonGraph) {
    this.inboundAuthNonGraph = inboundAuthNonGraph;
  }

  public String getInboundEmailProtocol() {
    return this.inboundEmailProtocol;
  }

  public void setInboundEmailProtocol(final String inboundEmailProtocol) {
    this.inboundEmailProtocol = inboundEmailProtocol;
  }

  /**
   * Returns the stored array itself, not a copy, so a caller changing its elements alters this
   * entity's certificate bytes.
   */
  public byte[] getPfxCert() {
    return this.pfxCert;
  }

  public void setPfxCert(final byte[] pfxCert) {
    this.pfxCert = pfxCert;
  }

  public String getSmtpServer() {
    return this.smtpServer;
  }

  public void setSmtpServer(final String smtpServer) {
    this.smtpServer = smtpServer;
  }

  public int getSmtpPort() {
    return this.smtpPort;
  }

  public void setSmtpPort(final int smtpPort) {
    this.smtpPort = smtpPort;
  }

  public String getSmtpUsername() {
    return this.smtpUsername;
  }

  public void setSmtpUsername(final String smtpUsername) {
    this.smtpUsername = smtpUsername;
  }

  public String getMailFrom() {
    return this.mailFrom;
  }

  public void setMailFrom(final String mailFrom) {
    this.mailFrom = mailFrom;
  }

  public String getAcceptedDomains() {
    return this.acceptedDomains;
  }

  public void setAcceptedDomains(final String acceptedDomains) {
    this.acceptedDomains = acceptedDomains;
  }

  public Boolean getAcceptUnregistered() {
    return this.acceptUnregistered;
  }

  public void setAcceptUnregistered(final Boolean acceptUnregistered) {
    this.acceptUnregistered = acceptUnregistered;
  }

  public String getBaseUrl() {
    return this.baseUrl;
  }

  public void setBaseUrl(final String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getInboundOverrides() {
    return this.inboundOverrides;
  }

  public void setInboundOverrides(final String inboundOverrides) {
    this.inboundOverrides = inboundOverrides;
  }

  /**
   * Collects values through chained calls and hands them all to the protected constructor in
   * build(); every build() makes a new entity, so one builder can produce several instances that
   * share the same pfxCert array.
   */
  public static class EmailConfigBuilder {
    private Long id;
    private GraphAuth inboundAuthGraph;
    private ImapPopAuth inboundAuthNonGraph;
    private String inboundEmailProtocol;
    private byte[] pfxCert;
    private String smtpServer;
    private int smtpPort;
    private String smtpUsername;
    private String smtpPassword;
    private String mailFrom;
    private String acceptedDomains;
    private Boolean acceptUnregistered;
    private String baseUrl;
    private String inboundOverrides;

    EmailConfigBuilder() {
    }

    public EmailConfigBuilder id(final Long id) {
      this.id = id;
      return this;
    }

    public EmailConfigBuilder inboundAuthGraph(final GraphAuth inboundAuthGraph) {
      this.inboundAuthGraph = inboundAuthGraph;
      return this;
    }

    public EmailConfigBuilder inboundAuthNonGraph(final ImapPopAuth inboundAuthNonGraph) {
      this.inboundAuthNonGraph = inboundAuthNonGraph;
      return this;
    }

    public EmailConfigBuilder inboundEmailProtocol(final String inboundEmailProtocol) {
      this.inboundEmailProtocol = inboundEmailProtocol;
      return this;
    }

    public EmailConfigBuilder pfxCert(final byte[] pfxCert) {
      this.pfxCert = pfxCert;
      return this;
    }

    public EmailConfigBuilder smtpServer(final String smtpServer) {
      this.smtpServer = smtpServer;
      return this;
    }

    public EmailConfigBuilder smtpPort(final int smtpPort) {
      this.smtpPort = smtpPort;
      return this;
    }

    public EmailConfigBuilder smtpUsername(final String smtpUsername) {
      this.smtpUsername = smtpUsername;
      return this;
    }

    /**
     * Stored as given and passed to the constructor unencrypted, unlike a value set through
     * setSmtpPassword.
     */
    public EmailConfigBuilder smtpPassword(final String smtpPassword) {
      this.smtpPassword = smtpPassword;
      return this;
    }

    public EmailConfigBuilder mailFrom(final String mailFrom) {
      this.mailFrom = mailFrom;
      return this;
    }

    public EmailConfigBuilder acceptedDomains(final String acceptedDomains) {
      this.acceptedDomains = acceptedDomains;
      return this;
    }

    public EmailConfigBuilder acceptUnregistered(final Boolean acceptUnregistered) {
      this.acceptUnregistered = acceptUnregistered;
      return this;
    }

    public EmailConfigBuilder baseUrl(final String baseUrl) {
      this.baseUrl = baseUrl;
      return this;
    }

    public EmailConfigBuilder inboundOverrides(final String inboundOverrides) {
      this.inboundOverrides = inboundOverrides;
      return this;
    }

    /**
     * Leaving id null lets the sequence generator assign one when the entity is first persisted.
     */
    public EmailConfig build() {
      return new EmailConfig(this.id, this.inboundAuthGraph, this.inboundAuthNonGraph, this.inboundEmailProtocol, this.pfxCert, this.smtpServer, this.smtpPort, this.smtpUsername, this.smtpPassword, this.mailFrom, this.acceptedDomains, this.acceptUnregistered, this.baseUrl, this.inboundOverrides);
    }

    @Override
    public String toString() {
      // Arrays.toString prints the certificate bytes element by element instead of the array's
      // identity hash.
      return "EmailConfig.EmailConfigBuilder(id=" + this.id + ", inboundAuthGraph=" + this.inboundAuthGraph + ", inboundAuthNonGraph=" + this.inboundAuthNonGraph + ", inboundEmailProtocol=" + this.inboundEmailProtocol + ", pfxCert=" + Arrays.toString(this.pfxCert) + ", smtpServer=" + this.smtpServer + ", smtpPort=" + this.smtpPort + ", smtpUsername=" + this.smtpUsername + ", smtpPassword=" + this.smtpPassword + ", mailFrom=" + this.mailFrom + ", acceptedDomains=" + this.acceptedDomains + ", acceptUnregistered=" + this.acceptUnregistered + ", baseUrl=" + this.baseUrl + ", inboundOverrides=" + this.inboundOverrides + ")";
    }
  }
}
