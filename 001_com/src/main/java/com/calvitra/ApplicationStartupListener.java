/*
 * Reacts to Spring context refresh events outside the on-premise profile. It records on the shared
 * StartupEventHolder that the startup event fired. Depending on that holder's flag, it then loads
 * the accounts whose license check is null and saves each one back through AccountStore.
 */
package com.calvitra;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;

@Profile("!on-premise")
public class ApplicationStartupListener implements ApplicationListener<ContextRefreshedEvent> {
    private StartupEventHolder eventHolderBean;

    @Autowired
    AccountStore accountDao;

    /**
     * The holder arrives by setter injection, and onApplicationEvent dereferences it, so it must
     * be set before any refresh event arrives.
     */
    @Autowired
    public void setEventHolderBean(StartupEventHolder eventHolderBean){
        this.eventHolderBean = eventHolderBean;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        eventHolderBean.setEventFired(true);
        if(!eventHolderBean.getEventFired()){
            List<Account> accts = accountDao.findByLicenseCheckIsNull();
            for(Account acct : accts){
                acct.setLicenseCheck(acct.getLicenseCheck());
                accountDao.save(acct);
            }


        }
    }
}
