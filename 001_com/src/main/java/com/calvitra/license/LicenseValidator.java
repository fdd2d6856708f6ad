/*
 * Records whether any account admin exists and triggers a license reload. Any license failure is
 * logged, not propagated, so startup carries on. Both steps run only when init is called, and
 * hasAdminUser returns false until then.
 */
package com.calvitra.license;

import com.calvitra.domain.AccountStore;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.service.AccountService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("on-premise")
public class LicenseValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidator.class.getSimpleName());

	@Autowired
	private AccountStore accountDao;

	@Autowired
	private AccountService accountService;
	
	@Autowired
	public UserRoleStore userRoleDao;

	@Autowired
	private LicenseUtil licenseUtil;
	
	/**
	 * A snapshot taken in init that is not refreshed when admins are added later.
	 */
	private boolean hasAdminUser;

	public void init() {
		hasAdminUser = userRoleDao.hasAnyAccountAdminUser();
		loadLicense();
	}

	private void loadLicense() {
		try {
			licenseUtil.reload();
		} catch (Exception e) {
			LOGGER.error("We've hit a problem initializing LicenseValidator bean. Please, check your license file", e);
		}
	}

	public boolean hasAdminUser() {
		return hasAdminUser;
	}

}
