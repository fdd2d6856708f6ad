/*
 * Defines checking an account's stored license value and creating one from an expiry and a user
 * count.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;

import java.sql.Timestamp;

import org.springframework.stereotype.Service;

@Service
public interface LicenseTamperCheckService {

    boolean isLicenseValid(Account account);

    String createLicenseCheck(Timestamp expiresOn, Integer userCount);

}
