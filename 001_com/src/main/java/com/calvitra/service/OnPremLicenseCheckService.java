/*
 * Active only under the on-premise profile, this implements the license check as a password-style
 * hash of an account's expiry timestamp text followed by its user limit.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.utils.CryptUtil;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile({"on-premise"})
@Service
public class OnPremLicenseCheckService implements LicenseTamperCheckService {

    Logger logger = LoggerFactory.getLogger(OnPremLicenseCheckService.class);

    @Override
    public boolean isLicenseValid(final Account acc) {
        // Rebuilds the same concatenation that createLicenseCheck hashes, with null parts as empty
        // strings, and verifies it against the stored licenseCheck. For example, no expiry and 10
        // users checks the text "10".
        boolean valid =  CryptUtil.checkHashedPassword((acc.getExpiresOn() == null ? "" : acc.getExpiresOn().toString()).toString()
                + (acc.getMaxUsers() == null ? "" : acc.getMaxUsers()).toString(), acc.getLicenseCheck());
        if (!valid) {
            logger.info("License is invalid");
        }
        return valid;
    }

    @Override
    public String createLicenseCheck(final Timestamp expiresOn, final Integer userCount) {
        // Must concatenate exactly as isLicenseValid does, or stored checks will no longer verify.
        return CryptUtil.hashPassword((expiresOn == null ? "" : expiresOn.toString())
                + (userCount == null ? "" : userCount).toString());
    }

}
