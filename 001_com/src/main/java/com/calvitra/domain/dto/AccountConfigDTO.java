/*
 * Holds an account's configuration (name, expiry, usage tier, user cap, and the team and
 * vtiEnabled flags) as a Lombok-built value with getters and no setters.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.UsageTier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class AccountConfigDTO {

	private String accountName;

	private String expireDate;

	private UsageTier usageTier;

	private int maxUsers;

	private boolean teamAccount;

	private boolean vtiEnabled;

}
