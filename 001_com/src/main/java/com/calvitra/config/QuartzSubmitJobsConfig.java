/*
 * Registers the application's Quartz jobs, pairing each JobDetail bean with a trigger bean that
 * receives it by qualifier on the job bean's name. Job and trigger objects come from QuartzConfig
 * helpers, and this class only chooses the job class, display name and schedule. Cron schedules
 * use Quartz's seconds-first format, and the two simple triggers take a start delay and a repeat
 * interval. Some pairs register only under a profile or condition, and a job and its trigger must
 * carry the same one, or the trigger's qualified dependency is missing.
 */
package com.calvitra.config;

import com.calvitra.condition.ProdProfileCondition;
import com.calvitra.jobs.AutoDeleteExpiredAccountsJob;
import com.calvitra.jobs.AutoDeleteScansJob;
import com.calvitra.jobs.MonthlyReportJob;
import com.calvitra.jobs.NightlyLicenseCheckJob;
import com.calvitra.jobs.OnPremiseEmailPollerJob;
import com.calvitra.vtinsights.jobs.RequestForReadabilityInfoJob;

import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Nothing here registers unless spring.quartz.enabled is set to a value other than false.
 */
@Configuration
@ConditionalOnProperty(name = "spring.quartz.enabled")
public class QuartzSubmitJobsConfig {

    @Bean(name = "doMonthlyReport")
    public JobDetailFactoryBean jobMonthlyReport() {
        return QuartzConfig.createJobDetail(MonthlyReportJob.class, "Monthly Report Job");
    }

    @Bean(name = "doMonthlyReportTrigger")
    public CronTriggerFactoryBean triggerMonthlyReport(@Qualifier("doMonthlyReport") JobDetail jobDetail) {
        // The fields are second, minute, hour, day-of-month, month and day-of-week, so this fires
        // every day at 00:05:00.
        return QuartzConfig.createCronTrigger(jobDetail, "0 5 0 * * ?", "Monthly Report Trigger");
    }

    @Bean(name = "autoDeleteScans")
    public JobDetailFactoryBean jobAutoDeleteScans() {
        return QuartzConfig.createJobDetail(AutoDeleteScansJob.class, "Auto Delete Scans Job");
    }

    @Bean(name = "autoDeleteExpiredAccounts")
    public JobDetailFactoryBean jobAutoDeleteExpiredAccounts() {
        return QuartzConfig.createJobDetail(AutoDeleteExpiredAccountsJob.class, "Auto Delete Expired Accounts Job");
    }

    @Bean(name = "autoDeleteScansTrigger")
    public CronTriggerFactoryBean triggerAutoDeleteScans(@Qualifier("autoDeleteScans") JobDetail jobDetail) {
        // Fires every day at 00:15:00, ten minutes after the report trigger.
        return QuartzConfig.createCronTrigger(jobDetail, "0 15 0 * * ?", "Auto Delete Scans Trigger");
    }

    @Bean(name = "autoDeleteExpiredAccountsTrigger")
    public CronTriggerFactoryBean triggerAutoDeleteExpiredAccounts(@Qualifier("autoDeleteExpiredAccounts") JobDetail jobDetail) {
        // ? leaves day-of-month free, so this fires at 00:30:00 each Saturday, with the optional
        // year field set to any.
        return QuartzConfig.createCronTrigger(jobDetail, "0 30 0 ? * SAT *", "Auto Delete Expired Accounts Trigger");
    }

    /**
     * The job and trigger share ProdProfileCondition, so they register together or not at all.
     */
    @Bean(name = "nightlyLicenseCheck")
    @Conditional(ProdProfileCondition.class)
    public JobDetailFactoryBean jobNightlyLicenseCheck() {
        return QuartzConfig.createJobDetail(NightlyLicenseCheckJob.class, "Nightly License Check Job");
    }

    @Bean(name = "nightlyLicenseCheckTrigger")
    @Conditional(ProdProfileCondition.class)
    public CronTriggerFactoryBean triggerNightlyLicenseCheck(@Qualifier("nightlyLicenseCheck") JobDetail jobDetail) {
        // Fires every day at midnight.
        return QuartzConfig.createCronTrigger(jobDetail, "0 0 0 * * ?", "Nightly License Check Trigger");
    }

    @Bean(name = "requestForReadabilityInfo")
    public JobDetailFactoryBean jobRequestForReadabilityInfo() {
        return QuartzConfig.createJobDetail(RequestForReadabilityInfoJob.class, "Request For Readability Info Job");
    }

    /**
     * The delay and interval come from insights.* properties and are passed to createTrigger in
     * that order; startup fails if either property is missing or is not a long.
     */
    @Bean(name = "requestForReadabilityInfoTrigger")
    public SimpleTriggerFactoryBean triggerRequestForReadabilityInfo(@Qualifier("requestForReadabilityInfo") JobDetail jobDetail,
                                                                         @Value("${insights.data_retrieval_initial_delay}") long requestForReadabilityInfoDelay,
                                                                         @Value("${insights.data_retrieval_interval}") long requestForReadabilityInfoInterval) {
        return QuartzConfig.createTrigger(jobDetail, requestForReadabilityInfoDelay, requestForReadabilityInfoInterval, "Request For Readability Info Trigger");
    }

    /**
     * Registered only when the on-premise profile is active, matching its trigger.
     */
    @Bean(name = "onPremiseEmailPoller")
    @Profile("on-premise")
    public JobDetailFactoryBean jobOnPremiseEmailPoller() {
        return QuartzConfig.createJobDetail(OnPremiseEmailPollerJob.class, "On Premise Email Poller Job");
    }

    @Bean(name = "onPremiseEmailPollerTrigger")
    @Profile("on-premise")
    public SimpleTriggerFactoryBean triggerOnPremiseEmailPoller(@Qualifier("onPremiseEmailPoller") JobDetail jobDetail) {
        // The same value is used for delay and interval: the first run comes after 10000, then
        // every 10000, in the units createTrigger uses.
        return QuartzConfig.createTrigger(jobDetail, 10000L, 10000L, "On Premise Email Poller Job Trigger");
    }


}
