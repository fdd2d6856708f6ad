/*
 * Maps one row of the users table as a JPA entity, including a many-to-one link to its Account.
 * The nested UserBuilder gathers values and passes them all to the protected constructor in one
 * call. Two transient flags, isCGSignup and addInLogin, live only in memory and are never
 * persisted. Both the no-arg constructor and build() take isCGSignup's default from the same
 * helper.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;

@Entity
@Table(name = "users")
public class User implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "users_id_seq")
	@SequenceGenerator(name = "users_id_seq", sequenceName = "users_id_seq", allocationSize = 0)
	private Long id;

	private String socialId;

	private boolean isEmailActivationRequired;

	private String firstName;

	private String lastName;

	private String userName;

	private String userPass;

	/**
	 * Bean Validation rejects a null, empty or malformed address when validation runs, for example
	 * on persist.
	 */
	@Email
	@NotNull
	@NotEmpty
	private String userEmail;

	/**
	 * The foreign key lives in this table's account_id column, so many users can share one
	 * Account.
	 */
	@ManyToOne
	@JoinColumn(name = "account_id")
	private Account account;

	private Date lastLoginTime;

	/**
	 * This field is mapped to payments_customer_id rather than the name JPA would derive from the
	 * field.
	 */
	@Column(name = "payments_customer_id")
	private String paymentCustomerId;

	@Transient
	private boolean isCGSignup = false;

	/**
	 * teamId is a plain column value, not a relationship, so changing it does not touch any team
	 * entity.
	 */
	private Long teamId;

	private Date teamModifiedDate;

	private String tempPassword;

	/**
	 * This flag is also transient, so it resets to false whenever a user is loaded or built
	 * without it.
	 */
	@Transient
	private boolean addInLogin;

	/**
	 * This constructor is reached only through UserBuilder.build(), which supplies every field in
	 * declaration order, so a new field must be added here, in the builder and in build().
	 */
	protected User(final Long id, final String socialId, final boolean isEmailActivationRequired,
			final String firstName, final String lastName, final String userName, final String userPass,
			final String userEmail, final Account account, final Date lastLoginTime, final String paymentCustomerId,
			final boolean isCGSignup, final Long teamId, final Date teamModifiedDate, final String tempPassword,
			final boolean addInLogin) {
		super();
		this.id = id;
		this.socialId = socialId;
		this.isEmailActivationRequired = isEmailActivationRequired;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userName = userName;
		this.userPass = userPass;
		this.userEmail = userEmail;
		this.account = account;
		this.lastLoginTime = lastLoginTime;
		this.paymentCustomerId = paymentCustomerId;
		this.isCGSignup = isCGSignup;
		this.teamId = teamId;
		this.teamModifiedDate = teamModifiedDate;
		this.tempPassword = tempPassword;
		this.addInLogin = addInLogin;
	}

	/**
	 * JPA needs this no-arg constructor to create instances. It sets the same isCGSignup default
	 * that the builder uses.
	 */
	public User() {
		super();
		this.isCGSignup = defaultIsCGSignup();
	}

	@Override
	public String toString() {
		return "User(super=" + super.toString() + ", id=" + this.getId() + ", socialId=" + this.getSocialId()
				+ ", isEmailActivationRequired=" + this.isEmailActivationRequired() + ", firstName="
				+ this.getFirstName() + ", lastName=" + this.getLastName() + ", userName=" + this.getUserName()
				+ ", userPass=" + this.getUserPass() + ", userEmail=" + this.getUserEmail() + ", account="
				+ this.getAccount() + ", lastLoginTime=" + this.getLastLoginTime() + ", paymentCustomerId="
				+ this.getPaymentCustomerId() + ", isCGSignup=" + this.isCGSignup() + ", teamId=" + this.getTeamId()
				+ ", teamModifiedDate=" + this.getTeamModifiedDate() + ", tempPassword=" + this.getTempPassword()
				+ ", addInLogin=" + this.isAddInLogin() + ")";
	}

	public Long getId() {
		return this.id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getSocialId() {
		return this.socialId;
	}

	public void setSocialId(final String socialId) {
		this.socialId = socialId;
	}

	public boolean isEmailActivationRequired() {
		return this.isEmailActivationRequired;
	}

	/**
	 * The property name is emailActivationRequired, matching isEmailActivationRequired(), while
	 * the stored field keeps its is prefix.
	 */
	public void setEmailActivationRequired(final boolean isEmailActivationRequired) {
		this.isEmailActivationRequired = isEmailActivationRequired;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public String getUserPass() {
		return this.userPass;
	}

	public void setUserPass(final String userPass) {
		this.userPass = userPass;
	}

	public String getUserEmail() {
		return this.userEmail;
	}

	public void setUserEmail(final String userEmail) {
		this.userEmail = userEmail;
	}

	public Account getAccount() {
		return this.account;
	}

	public void setAccount(final Account account) {
		this.account = account;
	}

	public Date getLastLoginTime() {
		return this.lastLoginTime;
	}

	public void setLastLoginTime(final Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getPaymentCustomerId() {
		return this.paymentCustomerId;
	}

	public void setPaymentCustomerId(final String paymentCustomerId) {
		this.paymentCustomerId = paymentCustomerId;
	}

	public boolean isCGSignup() {
		return this.isCGSignup;
	}

	/**
	 * Only the in-memory flag changes, because the field is transient.
	 */
	public void setCGSignup(final boolean isCGSignup) {
		this.isCGSignup = isCGSignup;
	}

	public Long getTeamId() {
		return this.teamId;
	}

	public void setTeamId(final Long teamId) {
		this.teamId = teamId;
	}

	public Date getTeamModifiedDate() {
		return this.teamModifiedDate;
	}

	public void setTeamModifiedDate(final Date teamModifiedDate) {
		this.teamModifiedDate = teamModifiedDate;
	}

	public String getTempPassword() {
		return this.tempPassword;
	}

	public void setTempPassword(final String tempPassword) {
		this.tempPassword = tempPassword;
	}

	public boolean isAddInLogin() {
		return this.addInLogin;
	}

	public void setAddInLogin(final boolean addInLogin) {
		this.addInLogin = addInLogin;
	}

	/**
	 * Every field left unset keeps its Java default (null or false), except isCGSignup, which
	 * takes the shared default.
	 */
	public static UserBuilder builder() {
		return new UserBuilder();
	}

	/**
	 * Both the no-arg constructor and UserBuilder.build() call this single source, so changing the
	 * value here changes both paths.
	 */
	private static boolean defaultIsCGSignup() {
		return false;
	}

	/**
	 * Each setter returns this, so calls chain. The constructor is package-private, so code
	 * outside this package must start from User.builder().
	 */
	public static class UserBuilder {
		private Long id;
		private String socialId;
		private boolean isEmailActivationRequired;
		private String firstName;
		private String lastName;
		private String userName;
		private String userPass;
		private String userEmail;
		private Account account;
		private Date lastLoginTime;
		private String paymentCustomerId;
		/**
		 * This flag records whether isCGSignup(...) was ever called, so an explicit false can be
		 * told apart from "not set".
		 */
		private boolean isCGSignup$set;
		private boolean isCGSignup$value;
		private Long teamId;
		private Date teamModifiedDate;
		private String tempPassword;
		private boolean addInLogin;

		UserBuilder() {
		}

		public UserBuilder id(final Long id) {
			this.id = id;
			return this;
		}

		public UserBuilder socialId(final String socialId) {
			this.socialId = socialId;
			return this;
		}

		public UserBuilder isEmailActivationRequired(final boolean isEmailActivationRequired) {
			this.isEmailActivationRequired = isEmailActivationRequired;
			return this;
		}

		public UserBuilder firstName(final String firstName) {
			this.firstName = firstName;
			return this;
		}

		public UserBuilder lastName(final String lastName) {
			this.lastName = lastName;
			return this;
		}

		public UserBuilder userName(final String userName) {
			this.userName = userName;
			return this;
		}

		public UserBuilder userPass(final String userPass) {
			this.userPass = userPass;
			return this;
		}

		public UserBuilder userEmail(final String userEmail) {
			this.userEmail = userEmail;
			return this;
		}

		public UserBuilder account(final Account account) {
			this.account = account;
			return this;
		}

		public UserBuilder lastLoginTime(final Date lastLoginTime) {
			this.lastLoginTime = lastLoginTime;
			return this;
		}

		public UserBuilder paymentCustomerId(final String paymentCustomerId) {
			this.paymentCustomerId = paymentCustomerId;
			return this;
		}

		/**
		 * Sets both the value and the flag. For example, isCGSignup(false) marks the value as set,
		 * so build() keeps false instead of the default.
		 */
		public UserBuilder isCGSignup(final boolean isCGSignup) {
			this.isCGSignup$value = isCGSignup;
			this.isCGSignup$set = true;
			return this;
		}

		public UserBuilder teamId(final Long teamId) {
			this.teamId = teamId;
			return this;
		}

		public UserBuilder teamModifiedDate(final Date teamModifiedDate) {
			this.teamModifiedDate = teamModifiedDate;
			return this;
		}

		public UserBuilder tempPassword(final String tempPassword) {
			this.tempPassword = tempPassword;
			return this;
		}

		public UserBuilder addInLogin(final boolean addInLogin) {
			this.addInLogin = addInLogin;
			return this;
		}

		/**
		 * Uses the stored value only when the flag is set. So builder().build() gets
		 * defaultIsCGSignup(), which is false, and builder().isCGSignup(true).build() gets true.
		 */
		public User build() {
			boolean isCGSignup$value = this.isCGSignup$value;
			if (!this.isCGSignup$set) {
				isCGSignup$value = User.defaultIsCGSignup();
			}
			return new User(this.id, this.socialId, this.isEmailActivationRequired, this.firstName, this.lastName,
					this.userName, this.userPass, this.userEmail, this.account, this.lastLoginTime,
					this.paymentCustomerId, isCGSignup$value, this.teamId, this.teamModifiedDate, this.tempPassword,
					this.addInLogin);
		}

		@Override
		public String toString() {
			return "User.UserBuilder(id=" + this.id + ", socialId=" + this.socialId + ", isEmailActivationRequired="
					+ this.isEmailActivationRequired + ", firstName=" + this.firstName + ", lastName=" + this.lastName
					+ ", userName=" + this.userName + ", userPass=" + this.userPass + ", userEmail=" + this.userEmail
					+ ", account=" + this.account + ", lastLoginTime=" + this.lastLoginTime + ", paymentCustomerId="
					+ this.paymentCustomerId + ", isCGSignup$value=" + this.isCGSignup$value + ", teamId=" + this.teamId
					+ ", teamModifiedDate=" + this.teamModifiedDate + ", tempPassword=" + this.tempPassword
					+ ", addInLogin=" + this.addInLogin + ")";
		}
	}
}
