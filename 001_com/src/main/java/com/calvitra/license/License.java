/*
 * JAXB binding for the decrypted license XML: a CalviTraLicense root with a UniqueId attribute and
 * one nested ReadabilityLicense element. That element's attributes carry the user limit,
 * generation and expiry times, email support and the insights flag. The annotations sit on the
 * setters, so unmarshalling fills the fields through them. LicenseUtil then reads the values to
 * update the account.
 */
package com.calvitra.license;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * 
 *         On Premise feature.
 * 
 *         This class is used to store and unmarshal/marshal an XML document.
 * 
 *         Bean used for storing CalviTraLicense which contains the below
 *         fields: 1. UniqueId 2. ReadabilityLicense
 */

@XmlRootElement(name = "CalviTraLicense")
public class License {

	private String uniqueId;
	private ReadabilityLicense subscriptionLicense;

	public String getUniqueId() {
		return uniqueId;
	}

	@XmlAttribute(name = "UniqueId")
	public void setUniqueId(String id) {
		this.uniqueId = id;
	}

	public ReadabilityLicense getReadabilityLicense() {
		return subscriptionLicense;
	}

	@XmlElement(name = "ReadabilityLicense")
	public void setSubscriptionLicense(ReadabilityLicense subscriptionLicense) {
		this.subscriptionLicense = subscriptionLicense;
	}

	@XmlRootElement(name = "ReadabilityLicense")
	public static class ReadabilityLicense {
		/**
		 * Stays null when the Users attribute is absent; LicenseUtil unboxes it to int, so a
		 * license must carry that attribute.
		 */
		private Integer maxUsers;
		private Long generatedMilis;
		/**
		 * Epoch milliseconds. LicenseUtil treats the license as expired once the current time
		 * passes this value, and turns it into the account's expiry Timestamp.
		 */
		private Long expireMilis;
		/**
		 * Unboxed to boolean by LicenseUtil, so the emailSupport attribute must be present.
		 */
		private Boolean emailSupport;
		/**
		 * Defaults to false, so a license without the optional vtInsightsEnabled attribute leaves
		 * insights off.
		 */
		private Boolean vtiEnabled = false;
		public Boolean getEmailSupport() {
			return this.emailSupport;
		}

		@XmlAttribute(name = "emailSupport")
		public void setEmailSupport(Boolean EmailSupport) {
			this.emailSupport = EmailSupport;
		}

		@XmlAttribute(name = "vtInsightsEnabled",required = false)
		public void setVtiEnabled(Boolean enabled) {
			vtiEnabled = enabled;
		}

		public Boolean isVTInsightsEnabled() {
			return vtiEnabled;
		}

		public Integer getMaxUsers() {
			return maxUsers;
		}

		@XmlAttribute(name = "Users")
		public void setMaxUsers(Integer maxUsers) {
			this.maxUsers = maxUsers;
		}

		public Long getGeneratedMilis() {
			return generatedMilis;
		}

		@XmlAttribute(name = "generated")
		public void setGeneratedMilis(Long generated) {
			this.generatedMilis = generated;
		}

		public Long getExpireMilis() {
			return expireMilis;
		}

		@XmlAttribute(name = "expiry",required = false)
		public void setExpireMilis(Long expire) {
			this.expireMilis = expire;
		}

	}
}
