/*
 * Releases every editor account lock once, while Spring builds this bean during startup, so no
 * lock carries over into the new run.
 */
package com.calvitra;

import com.calvitra.locksystem.domain.AccountLockEntityDAO;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReleaseEditorLocks
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseEditorLocks.class);

    private final AccountLockEntityDAO accountLockEntityDAO;

    @PostConstruct
    public void executeOnApplicationStartup()
    {
        LOGGER.info("Clearing editor locks");
        accountLockEntityDAO.releaseAllLocks();
    }

    public ReleaseEditorLocks(final AccountLockEntityDAO accountLockEntityDAO) {
        this.accountLockEntityDAO = accountLockEntityDAO;
    }
}
