/*
 * Records one user event as a JPA entity, linked lazily to its User. The completion time can be
 * read raw or as a formatted string.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "user_activity")

@Getter @Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserActivity {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE , generator = "user_activity_id_seq")
	@SequenceGenerator(name = "user_activity_id_seq", sequenceName = "user_activity_id_seq", allocationSize = 0)
	private Long id;
	 
	/**
	 * The user is loaded only on first access, which needs an open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	private User user;
	 
	private Integer eventType;

	private String description;
	
	private Date completedDate;

	private String appInfo;
	
	/**
	 * Returns null when completedDate is unset. A new SimpleDateFormat is built on each call,
	 * because that class is not thread-safe. It uses the default locale and time zone, which
	 * affects the month abbreviation.
	 */
	public String getCompletedDateFormatted() {

		String dateFormatted = null;
		if (this.completedDate != null) {
			dateFormatted = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(this.completedDate);
		}
		return dateFormatted;
	}
}
