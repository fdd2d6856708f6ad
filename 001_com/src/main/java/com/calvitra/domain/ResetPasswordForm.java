/*
 * Reset-password form whose fields are checked with Bean Validation before use: a new password and
 * a non-empty token.
 */
package com.calvitra.domain;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ResetPasswordForm {
	@NotEmpty
	@Pattern(regexp="(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}", message="Password must be minimum 8 characters long and contain at least 1 number, 1 uppercase and 1 lowercase letter.")
    @Size(max=100, min=8, message="Password size must be between 8 and 100")
	private String password;
	/**
	 * The token must be present and non-empty for the form to validate.
	 */
	@NotEmpty
	private String token;
}
