/*
 * Outside the on-premise profile, every account passes the license check and no check token is
 * produced, so callers of LicenseTamperCheckService need no special case for hosted deployments.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;

import java.sql.Timestamp;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Cloud/SaaS implementation of LicenseTamperCheckService.
 * This service is active only when NOT running in on-premise mode.
 * Every license is treated as valid and no license check is created.
 */
@Profile("!on-premise")
@Service
public class CloudLicenseCheckService implements LicenseTamperCheckService {

    @Override
    public boolean isLicenseValid(Account acc) {
        return true;
    }

    @Override
    public String createLicenseCheck(Timestamp expiresOn, Integer userCount) {
        // Always an empty string, whatever expiry and user count are passed.
        return "";
    }

}
