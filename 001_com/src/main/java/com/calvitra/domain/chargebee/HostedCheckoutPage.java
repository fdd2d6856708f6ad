/*
 * Lombok-generated builder, accessors and constructor for a hosted checkout page's URL, ids, site
 * name, success flag and message.
 */
package com.calvitra.domain.chargebee;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class HostedCheckoutPage {

	private String url;
	private String hostedPageId;
	private String siteName;
	private boolean pageOk;
	
	private String message;
}
