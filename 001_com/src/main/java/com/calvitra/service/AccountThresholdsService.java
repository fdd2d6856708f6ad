/*
 * Keeps per-account threshold settings and copies them into each user's Thresholds row. Account
 * values are saved as AccountThresholds. setAccountThresholdsForAllUsers and
 * initializeUserThresholds then rebuild a user's Thresholds from the account row, reusing the
 * user's existing row id so the save overwrites that row instead of adding one. Two private
 * mappers copy the same fifteen fields between the two entity types, taking lastModified from the
 * source object.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AccountThresholds;
import com.calvitra.domain.AccountThresholdsStore;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountThresholdsService {
	@Autowired
	AccountThresholdsStore accountThresholdsDao;
	@Autowired
	UserStore userDao;
	@Autowired
	ThresholdsStore thresholdsDao;
	@Autowired
	ThresholdService thresholdsService;
	@Autowired
	AccountStore accountDao;

	/**
	 * Seeds an account's thresholds from ThresholdService defaults and saves them. It throws
	 * NoSuchElementException when the account id is unknown, and it does not touch the users'
	 * rows.
	 */
	public void newAccountThresholds(Long accountId) {
		Account account = accountDao.findById(accountId).orElseThrow();
		AccountThresholds accountThresholds = thresholdsToAccountThresholds(accountId, thresholdsService.setDefaults());
		AccountThresholds.builder().account(account).build();
		accountThresholdsDao.save(accountThresholds);
	}

	public void setAccountThresholds(Long accountId, Thresholds thresholds) {
		AccountThresholds accountThresholds = null;

		try {
			accountThresholds = accountThresholdsDao.findByAccountId(accountId);
		} catch (Exception e) {
			// a missing row yields null; any other failure propagates
			throw e;
		}

		if (accountThresholds != null) {
			AccountThresholds newAccountThresholds = thresholdsToAccountThresholds(accountId, thresholds);
			// Copying the stored id makes save update the existing account row rather than insert
			// a second row for the same account.
			newAccountThresholds.setId(accountThresholds.getId());
			accountThresholdsDao.save(newAccountThresholds);
		} else {
			accountThresholdsDao.save(thresholdsToAccountThresholds(accountId, thresholds));
		}

		// Runs after the account row is saved, so every user of the account receives the new
		// values.
		setAccountThresholdsForAllUsers(accountId);
	}

	/**
	 * The account must already have a thresholds row, because the mapper reads every field from
	 * it. The user must exist, or findById throws.
	 */
	public void initializeUserThresholds(Long accountId, Long userId) {
		Thresholds userThresholds = thresholdsDao.findByUserId(userId);
		Thresholds accountThresholds = accountThresholdsToThresholds(userId, accountThresholdsDao.findByAccountId(accountId));
		// With no id the save inserts a new row. With the user's existing id it replaces that row.
		if (userThresholds != null)
			accountThresholds.setId(userThresholds.getId());
		thresholdsDao.save(accountThresholds);
	}

	public void setAccountThresholdsForAllUsers(Long accountId) {
		List<User> users = userDao.findByAccountId(accountId);
		for (User u : users) {
			Thresholds userThresholds = thresholdsDao.findByUserId(u.getId());

			// Each user receives the account values, including the account row's lastModified.
			Thresholds accountThresholds = accountThresholdsToThresholds(u.getId(), accountThresholdsDao.findByAccountId(accountId));
			if (userThresholds != null)
				accountThresholds.setId(userThresholds.getId());
			thresholdsDao.save(accountThresholds);
		}
	}

	public Thresholds getAccountThresholds(String email, Long accountId) {
		// Matches the email case-insensitively and returns an unsaved Thresholds for that user
		// that carries the account values.
		return accountThresholdsToThresholds(userDao.findByUserEmailIgnoreCase(email).getId(), accountThresholdsDao.findByAccountId(accountId));
	}

	/**
	 * The result has no id, so a caller that must update an existing row sets the id itself.
	 */
	private AccountThresholds thresholdsToAccountThresholds(Long accountId, Thresholds thresholds) {
		Account account = accountDao.findById(accountId).orElseThrow();

		return AccountThresholds.builder().account(account).longSentenceGood(thresholds.getLongSentenceGood())
				.longSentenceBad(thresholds.getLongSentenceBad()).avgSentenceGood(thresholds.getAvgSentenceGood())
				.avgSentenceBad(thresholds.getAvgSentenceBad()).passiveGood(thresholds.getPassiveGood()).passiveBad(thresholds.getPassiveBad())
				.readabilityBad(thresholds.getReadabilityBad()).readabilityGood(thresholds.getReadabilityGood()).lixBad(thresholds.getLixBad())
				.lixGood(thresholds.getLixGood()).longSentenceCutoff(thresholds.getLongSentenceCutoff())
				.veryLongSentenceCutoff(thresholds.getVeryLongSentenceCutoff()).gradeLevelGood(thresholds.getGradeLevelGood())
				.gradeLevelBad(thresholds.getGradeLevelBad()).lastModified(thresholds.getLastModified()).build();
	}

	private Thresholds accountThresholdsToThresholds(Long userId, AccountThresholds thresholds) {
		User user = userDao.findById(userId).orElseThrow();

		return Thresholds.builder().user(user).longSentenceGood(thresholds.getLongSentenceGood()).longSentenceBad(thresholds.getLongSentenceBad())
				.avgSentenceGood(thresholds.getAvgSentenceGood()).avgSentenceBad(thresholds.getAvgSentenceBad()).passiveGood(thresholds.getPassiveGood())
				.passiveBad(thresholds.getPassiveBad()).readabilityBad(thresholds.getReadabilityBad()).readabilityGood(thresholds.getReadabilityGood())
				.lixBad(thresholds.getLixBad()).lixGood(thresholds.getLixGood()).longSentenceCutoff(thresholds.getLongSentenceCutoff())
				.veryLongSentenceCutoff(thresholds.getVeryLongSentenceCutoff()).gradeLevelGood(thresholds.getGradeLevelGood())
				.gradeLevelBad(thresholds.getGradeLevelBad()).lastModified(thresholds.getLastModified()).build();
	}
}
