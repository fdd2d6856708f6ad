/*
 * Carries registration input (user names, password, team and whether to send email) through
 * getters only, so values are set once through the builder or the all-argument constructor.
 */
package com.calvitra.domain.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserRegistrationDTO {

    @Getter
    private String userNames;

    @Getter
    private String password;

    @Getter
    private String team;

    @Getter
    @SuppressWarnings("PMD.BooleanGetMethodName")
    private boolean flagSendEmail;
}
