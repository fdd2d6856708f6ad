/*
 * Builds the account, permission, email and registration DTOs through their builders, so callers
 * pass plain values instead of chaining builder calls. Every method copies its arguments straight
 * into the builder; the only change made is trimming the account name.
 */
package com.calvitra.utils;

import com.calvitra.domain.UsageTier;
import com.calvitra.domain.dto.AccountConfigDTO;
import com.calvitra.domain.dto.EmailConfigDTO;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;

import java.util.List;

public class DTOFactory {

    private DTOFactory() {
    }

    /**
     * accountName is trimmed, so a null name throws; expireDate is passed through as text without
     * parsing.
     */
    public static AccountConfigDTO createAccountConfig(String accountName, String expireDate, boolean teamAccount, boolean vtinsightsEnabled, UsageTier tier, int maxUsers) {
        return AccountConfigDTO.builder()
                               .accountName(accountName.trim())
                               .expireDate(expireDate)
                               .usageTier(tier)
                               .maxUsers(maxUsers)
                               .teamAccount(teamAccount)
                               .vtiEnabled(vtinsightsEnabled)
                               .build();
    }

    public static UserPermissionsDTO createUserPermissions(
        boolean userPermission, boolean adminPermission, boolean systemAdminPermission, boolean insightsUserPermission, boolean shareCollectionsPermission
    ) {
        return UserPermissionsDTO.builder()
                                 .userPermission(userPermission)
                                 .adminPermission(adminPermission)
                                 .systemAdminPermission(systemAdminPermission)
                                 .insightsUserPermission(insightsUserPermission)
                                 .shareCollectionsPermission(shareCollectionsPermission)
                                 .build();
    }

    /**
     * The list is handed to the builder as given, without checking for null or empty.
     */
    public static EmailConfigDTO createEmailConfig(boolean emailEnabled, List<String> emailList) {
        return EmailConfigDTO.builder()
                             .emailEnabled(emailEnabled)
                             .emailList(emailList)
                             .build();
    }

    /**
     * The password is stored as given; no hashing or encryption happens here.
     */
    public static UserRegistrationDTO createUserRegistration(
        String usernames, String team, String password, boolean flagSendEmail
    ) {
        return UserRegistrationDTO.builder()
                                  .userNames(usernames)
                                  .team(team)
                                  .password(password)
                                  .flagSendEmail(flagSendEmail)
                                  .build();
    }
}
