/*
 * Password setup form of a registration: the confirmation token, the user's email and the new
 * password, checked with Bean Validation before use.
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
@ToString(exclude = "password")
public class RegisterForm {
	@NotEmpty
	private String token;

	private String email;

	@NotEmpty
	@Pattern(regexp="(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}", message="Password must be minimum 8 characters long and contain at least 1 number, 1 uppercase and 1 lowercase letter.")
	@Size(max=100, min=8, message="Password size must be between 8 and 100")
	private String password;
}
