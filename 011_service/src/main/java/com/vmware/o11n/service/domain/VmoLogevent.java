/*
 * Stores one server log event and maps it to and from the LogEvent model, turning severity between
 * a BigDecimal column and an int. The two abbreviate helpers shorten text to the description
 * column lengths. They do not set any field, so a caller passes their result to the matching
 * setter before saving. They log at debug level whenever text was cut. toModel and fromModel copy
 * every column except the id, which only toModel passes through.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.dunes.LogEvent;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.format.annotation.DateTimeFormat;

@Entity
@Table(name = "vmo_logevent")
@DunesName("LogEvent")
public class VmoLogevent extends AbstractVcoPersistable implements
		ModelAware<LogEvent> {

	// Maximum lengths of the short/long description columns
	private static final int MAX_LONG_DESCRIPTION = 1024;
	/**
	 * The same constants size the columns and drive the abbreviate helpers, so changing one keeps
	 * truncation and column width in step.
	 */
	private static final int MAX_SHORT_DESCRIPTION = 255;

	/**
	 * Precision 1 with scale 0 allows a single whole digit. fromModel builds the value from an int
	 * and toModel reads it back with intValue.
	 */
	@Column(name = "severity", scale = 0, precision = 1)
	@NotNull
	private java.math.BigDecimal severity;

	@Column(name = "logtimestamp")
	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	@DateTimeFormat(style = "M-")
	private java.util.Date logTimeStamp;

	@Column(name = "shortdescription", length = MAX_SHORT_DESCRIPTION)
	@NotNull
	private String shortDescription;

	@Column(name = "longdescription", length = MAX_LONG_DESCRIPTION)
	private String longDescription;

	@Column(name = "originatoruri", length = 1024)
	private String originatorUri;

	/**
	 * Originator columns are not truncated by this class, so longer values must be shortened
	 * before saving.
	 */
	@Column(name = "originatorusername", length = 32)
	private String originatorUserName;

	@Column(name = "originatorid", length = 100)
	@NotNull
	private String originatorId;

	@Column(name = "originatortype", length = 100)
	private String originatorType;

	public VmoLogevent() {
	}

	/**
	 * @return the severity
	 */
	public java.math.BigDecimal getSeverity() {
		return severity;
	}

	/**
	 * @param severity
	 *            the severity to set
	 */
	public void setSeverity(java.math.BigDecimal severity) {
		this.severity = severity;
	}

	/**
	 * @return the logTimeStamp
	 */
	public java.util.Date getLogTimeStamp() {
		return logTimeStamp;
	}

	/**
	 * @param logTimeStamp
	 *            the logTimeStamp to set
	 */
	public void setLogTimeStamp(java.util.Date logTimeStamp) {
		this.logTimeStamp = logTimeStamp;
	}

	/**
	 * @return the shortDescription
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * @param shortDescription
	 *            the shortDescription to set
	 */
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/**
	 * @return abbreviated definition of short description used for vmo_logevent
	 *         persistence
	 */
	public String abbreviateShortDescription(String shortDescription, Logger log) {
		// StringUtils.abbreviate returns text of up to 255 characters unchanged. Longer text is
		// cut to 252 characters plus "...", so a 300-character string becomes exactly 255. Null
		// stays null. The method reads no instance state.
		String abbreviated = StringUtils.abbreviate(shortDescription,
				MAX_SHORT_DESCRIPTION);
		// The logger may be null, in which case truncation happens silently. The message is
		// written only when the result differs from the input.
		if (log != null
				&& !StringUtils.equals(shortDescription, abbreviated)) {
			log.debug("Server.log() event has been truncated to prevent overflow");
		}
		return abbreviated;
	}

	/**
	 * @return the longDescription
	 */
	public String getLongDescription() {
		return longDescription;
	}

	/**
	 * @param longDescription
	 *            the longDescription to set
	 */
	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	/**
	 * Works like abbreviateShortDescription with a limit of 1024: a 2000-character text becomes
	 * its first 1021 characters followed by "...".
	 */
	public String abbreviateLongDescription(String longDescription, Logger log) {
		String abbreviated = StringUtils.abbreviate(longDescription,
				MAX_LONG_DESCRIPTION);
		if (log != null
				&& !StringUtils.equals(longDescription, abbreviated)) {
			log.debug("Server.log() event has been truncated to prevent overflow");
		}
		return abbreviated;
	}

	/**
	 * @return the originatorUri
	 */
	public String getOriginatorUri() {
		return originatorUri;
	}

	/**
	 * @param originatorUri
	 *            the originatorUri to set
	 */
	public void setOriginatorUri(String originatorUri) {
		this.originatorUri = originatorUri;
	}

	/**
	 * @return the originatorUserName
	 */
	public String getOriginatorUserName() {
		return originatorUserName;
	}

	/**
	 * @param originatorUserName
	 *            the originatorUserName to set
	 */
	public void setOriginatorUserName(String originatorUserName) {
		this.originatorUserName = originatorUserName;
	}

	/**
	 * @return the originatorId
	 */
	public String getOriginatorId() {
		return originatorId;
	}

	/**
	 * @param originatorId
	 *            the originatorId to set
	 */
	public void setOriginatorId(String originatorId) {
		this.originatorId = originatorId;
	}

	/**
	 * @return the originatorType
	 */
	public String getOriginatorType() {
		return originatorType;
	}

	/**
	 * @param originatorType
	 *            the originatorType to set
	 */
	public void setOriginatorType(String originatorType) {
		this.originatorType = originatorType;
	}

	@Override
	public LogEvent toModel() {
		// The model is built with the persisted id, so an entity that has not been saved yet
		// passes whatever getId returns before persistence.
		LogEvent newLogEventData = new LogEvent(this.getId());
		// Severity must be set before conversion, because intValue is called on it directly.
		newLogEventData.setSeverity(this.getSeverity().intValue());
		newLogEventData.setLogTimeStamp(this.getLogTimeStamp());
		newLogEventData.setShortDescription(this.getShortDescription());
		newLogEventData.setLongDescription(this.getLongDescription());
		newLogEventData.setOriginatorUri(this.getOriginatorUri());
		newLogEventData.setOriginatorUserName(this.getOriginatorUserName());
		newLogEventData.setOriginatorId(this.getOriginatorId());
		newLogEventData.setOriginatorType(this.getOriginatorType());
		return newLogEventData;
	}

	@Override
	public void fromModel(LogEvent model) {
		// new BigDecimal(int) is exact. For a value to fit the one-digit column, severity must lie
		// between -9 and 9.
		this.setSeverity(new BigDecimal(model.getSeverity()));
		this.setLogTimeStamp(model.getLogTimeStamp());
		this.setShortDescription(model.getShortDescription());
		this.setLongDescription(model.getLongDescription());
		this.setOriginatorUri(model.getOriginatorUri());
		this.setOriginatorUserName(model.getOriginatorUserName());
		this.setOriginatorId(model.getOriginatorId());
		this.setOriginatorType(model.getOriginatorType());
	}

}
