/*
 * JPA entity holding one row of threshold settings per insights account. The account id is the
 * key. The thresholds object is stored in a Postgres jsonb column, converting to and from JSON
 * through ThresholdsConverter, and an MD5 hash string sits alongside it.
 */
package com.calvitra.vtinsights.domain;

import com.calvitra.domain.BaseEntity;
import com.calvitra.domain.jpaconverters.ThresholdsConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "insights_account_threshold_settings")
@ToString
@AllArgsConstructor(access=AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@Getter
@Setter
public class InsightsAccountThresholdSettings extends BaseEntity {
	/**
	 * The key is not generated, so callers must set the account id before saving; saving again
	 * with the same id targets the same row.
	 */
	@Id
	private Long insightsAccountId;
	@Column(columnDefinition = "jsonb", name = "thresholds")
	@Convert(converter = ThresholdsConverter.class)
	private InsightsThresholds thresholds;
	/**
	 * Stored as set by the caller; nothing in this entity recomputes it when thresholds change.
	 */
	@Column(name = "threshold_md5_hash")
	private String thresholdMd5Hash;
}
