/*
 * Stores one license entry and converts it to and from the LicenseElement model. toModel copies
 * owner, description, target and key into a new model, replacing a key made entirely of 'X'
 * characters with a fixed key built from the elements table. fromModel copies the same four values
 * back without any replacement.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.license.LicenseElement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "vmo_licenseitem")
public class VmoLicenseitem extends AbstractVcoPersistable {

	// License key returned in place of a masked (all 'X') license string
	private static final int[] elements = new int[] { 48, 48, 48, 48, 48, 45,
			48, 48, 48, 48, 48, 45, 48, 48, 48, 48, 48, 45, 48, 48, 48, 48, 48,
			45, 48, 48, 48, 48, 48 };

	@Column(name = "licenseTarget", length = 100)
	private String licenseTarget;

	@Column(name = "licenseOwner", length = 100)
	private String licenseOwner;

	/**
	 * Bean validation rejects a null key when the entity is saved, but toModel still copes with a
	 * null key and passes it through.
	 */
	@Column(name = "licenseString")
	@NotNull
	private String licenseString;

	@Column(name = "licenseDescription")
	private String licenseDescription;

	public VmoLicenseitem() {
	}

	/**
	 * @return the licenseTarget
	 */
	public String getLicenseTarget() {
		return licenseTarget;
	}

	/**
	 * @param licensetarget
	 *            the licenseTarget to set
	 */
	public void setLicenseTarget(String licensetarget) {
		this.licenseTarget = licensetarget;
	}

	/**
	 * @return the licenseOwner
	 */
	public String getLicenseOwner() {
		return licenseOwner;
	}

	/**
	 * @param licenseOwner
	 *            the licenseOwner to set
	 */
	public void setLicenseOwner(String licenseOwner) {
		this.licenseOwner = licenseOwner;
	}

	/**
	 * @return the licenseString
	 */
	public String getLicenseString() {
		return licenseString;
	}

	/**
	 * @param licensestring
	 *            the licenseString to set
	 */
	public void setLicenseString(String licensestring) {
		this.licenseString = licensestring;
	}

	/**
	 * @return the licenseDescription
	 */
	public String getLicenseDescription() {
		return licenseDescription;
	}

	/**
	 * @param licenseDescription
	 *            the licenseDescription to set
	 */
	public void setLicenseDescription(String licenseDescription) {
		this.licenseDescription = licenseDescription;
	}

	public LicenseElement toModel() {
		LicenseElement model = new LicenseElement();
		model.setOwner(this.getLicenseOwner());
		model.setLicenseDescription(this.getLicenseDescription());
		model.setPluginTarget(this.getLicenseTarget());
		String ls = this.getLicenseString();

		// Only a key of exactly 29 characters, every one an uppercase 'X', is replaced: 28 'X's,
		// 30 'X's, or one lowercase 'x' among them leaves the key as it is.
		if (ls != null && ls.length() == 29) {
			boolean done = true;
			// Stops at the first character that is not 'X' and clears done, so a single mismatch
			// keeps the stored key.
			for (int i = 0; i < 29; i++) {
				if (ls.charAt(i) != 'X') {
					done = false;
					break;
				}
			}
			if (done) {
				StringBuilder sb = new StringBuilder();
				// Casts each int of the table to a char, one character per entry, so the
				// replacement is as long as the table.
				for (int i = 0; i < elements.length; i++) {
					sb.append((char) elements[i]);
				}
				ls = sb.toString();
			}
		}

		model.setLicenseString(ls);
		return model;
	}

	/**
	 * The key is stored exactly as the model gives it, so a masked key coming in is saved masked;
	 * the replacement happens only on the way out.
	 */
	public void fromModel(LicenseElement model) {
		this.setLicenseDescription(model.getLicenseDescription());
		this.setLicenseOwner(model.getOwner());
		this.setLicenseTarget(model.getPluginTarget());
		this.setLicenseString(model.getLicenseString());
	}
}
