/*
 * Repository for authentication_settings; findFirstByOrderByIdAsc returns the row with the lowest
 * id, or null if the table is empty.
 */
package com.calvitra.domain;

import org.springframework.data.repository.CrudRepository;

public interface AuthenticationSettingStore extends CrudRepository<AuthenticationSetting, Long> {

    AuthenticationSetting findOneByAccountid(Long accountId);
    AuthenticationSetting findFirstByOrderByIdAsc();
}
