/*
 * Lombok-generated builder and accessors for the outcome of a hosted checkout: whether it
 * succeeded and the message shown to the user.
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
public class CheckoutResult {

	private boolean success;

	private String message;
}
