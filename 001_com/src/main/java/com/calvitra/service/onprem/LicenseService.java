/*
 * Decides whether the on-premise install has a usable license by checking the first account
 * returned by AccountStore.findAll.
 */
package com.calvitra.service.onprem;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseService {

  	@Autowired
	private AccountStore accountDao;

	  /**
	   * Checks that an Account exists in the DB, has an expiry date and is not expired.
	   *
	   * @return true if the account and its license are valid
	   */
	  public boolean isValidAccountAndLicense() {
	  	    // There should only ever be one account
	        List<Account> accountEntities = accountDao.findAll();
	        // With no account stored, the license is invalid.
	        if(accountEntities.isEmpty()) {
	        	return false;
	        }

            Account accountEntity = accountEntities.get(0);//only one Account for on-premise
            // A null expiry date yields false, so an account without one counts as unlicensed.
            // Otherwise the result is the negation of checkAccountExpired.
            return Optional.ofNullable(accountEntity.getExpiresOn())
						   .map(expiresOn -> !accountEntity.checkAccountExpired())
						   .orElse(false);

	}

}
