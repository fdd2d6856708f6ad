/*
 * Holds five boolean permission flags that have getters but no setters, so the builder or
 * all-argument constructor fixes them, and the no-argument constructor leaves every flag false.
 */
package com.calvitra.domain.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@SuppressWarnings("PMD.BooleanGetMethodName")
public class UserPermissionsDTO {

    @Getter
    private boolean userPermission;

    @Getter
    private boolean adminPermission;

    @Getter
    private boolean systemAdminPermission;

    @Getter
    private boolean insightsUserPermission;

    @Getter
    private boolean shareCollectionsPermission;

}
