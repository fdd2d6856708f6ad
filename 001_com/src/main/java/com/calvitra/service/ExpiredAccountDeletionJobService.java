/*
 * Runs a cull of old accounts. It computes two cutoffs from the current time: six months back for
 * the expired cutoff and one year back for the inactive cutoff. It fetches up to accountLimit
 * matching account ids from the store, logs each account's users, then deletes each account
 * through AccountService. The two getExpiredAccountIds overloads differ only in taking Joda or
 * java.util dates.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpiredAccountDeletionJobService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExpiredAccountDeletionJobService.class);

    @Autowired
    private AccountStore accountDao;
    
    @Autowired
    private UserStore userDao;
    
    @Autowired
    private AccountService accountService;
    
    /**
     * Caps the number of account ids returned per run at 500, so any remaining accounts are
     * handled by later runs.
     */
    private int accountLimit = 500;
    
	public List<Long> getExpiredAccountIds(DateTime expiredCutoff, DateTime inactiveCutoff) {
		return accountDao.findAllExpiredOrInactiveAccounts(expiredCutoff.toDate(), inactiveCutoff.toDate(), accountLimit);
	}
	
	@SuppressWarnings("deprecation")
	public List<Long> getExpiredAccountIds(Date expiredCutoff, Date inactiveCutoff) {
		return accountDao.findAllExpiredOrInactiveAccounts(expiredCutoff, inactiveCutoff, accountLimit);
	}
	
	public void deleteExpiredAccounts() {
		Long startDeleteTime = new DateTime().getMillis();
		LOGGER.info("Weekly Account cull starting at {}",new DateTime());
		DateTime currentDate= new DateTime(System.currentTimeMillis());
		DateTime sixMonthsPrior = currentDate.minusMonths(6);
		DateTime oneYearPrior = currentDate.minusYears(1);
		
		List<Long> accountIds = getExpiredAccountIds(sixMonthsPrior,oneYearPrior);
		if (accountIds != null && !accountIds.isEmpty()) {
			for (Long id : accountIds) {
				List<User> users = userDao.findByAccountId(id);
				for (User u : users) {
					// The account is looked up again for each user just to log its name.
					// orElseThrow raises NoSuchElementException if the account is missing, which
					// aborts the rest of the run.
					LOGGER.info("Deleting user {} from account {}",u.getUserEmail(), accountDao.findById(id).orElseThrow().getAccountName());
				}
				Account account = accountDao.findById(id).orElseThrow();
				LOGGER.info("Deleting account {}",account.getAccountName());
				this.accountService.deleteAccount(id);
		    }
		}
		Long endDeleteTime = new DateTime().getMillis();
		// A null id list is logged as 0 accounts.
		LOGGER.info("Weekly Account cull took {} ms to cull {} accounts",(endDeleteTime-startDeleteTime),accountIds != null ? accountIds.size() : 0);
	}	
}
