/*
 * Registers the application's servlet filters with Spring Boot, mapping each to every path and
 * giving it an order that places it in the chain. Lower numbers run earlier. The encoding,
 * entity-manager and proxy-header filters share the top slot, the SSL filter follows at -500, and
 * the remaining filters all share the lowest slot. Beans marked with the on-premise profile are
 * registered only when that profile is active.
 */
package com.calvitra.filter;

import com.calvitra.config.CustomRequestLoggingFilter;
import com.calvitra.config.EnsureSSLServletFilter;
import com.calvitra.config.ExpiredAccountFilter;
import com.calvitra.config.LicenseCheckerFilter;
import com.calvitra.config.MdcFilter;
import com.calvitra.config.ProxyHeadersFilter;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.UserStore;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.service.AddInServiceFilter;

import jakarta.servlet.Filter;

import org.springframework.boot.servlet.filter.OrderedCharacterEncodingFilter;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.web.filter.CharacterEncodingFilter;

@Configuration
public class VTWriterFiltersRegister {

    private <T extends Filter> FilterRegistrationBean<T> createRegisterFilter(T filter, int order) {
        FilterRegistrationBean<T> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(filter);
        registrationBean.addUrlPatterns("/*");
        registrationBean.setOrder(order);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<CharacterEncodingFilter> addCharacterEncodingFilter() {
        // Forcing both encodings sets UTF-8 on requests and responses even when a charset is
        // already set. Parameters are therefore decoded as UTF-8 before later filters read them.
        CharacterEncodingFilter filter = new OrderedCharacterEncodingFilter();
        filter.setEncoding("UTF-8");
        filter.setForceRequestEncoding(true);
        filter.setForceResponseEncoding(true);
        // Ordered.HIGHEST_PRECEDENCE equals Integer.MIN_VALUE, the value used by the next two
        // registrations, so these numbers alone do not fix their relative order.
        return createRegisterFilter(filter, Ordered.HIGHEST_PRECEDENCE);
    }

    @Bean
    public FilterRegistrationBean<SelectiveOpenEntityManagerInViewFilter> addSelectiveOpenEntityManagerInViewFilter() {
        // Built with new rather than injected; its interceptor is looked up when the container
        // initialises this instance.
        return createRegisterFilter(new SelectiveOpenEntityManagerInViewFilter(), Integer.MIN_VALUE);
    }

    @Bean
    @Profile("on-premise")
    public FilterRegistrationBean<ProxyHeadersFilter> addProxyHeaderFilter() {
        return createRegisterFilter(new ProxyHeadersFilter(), Integer.MIN_VALUE);
    }

    @Bean
    public FilterRegistrationBean<EnsureSSLServletFilter> addEnsureSSLServletFilter() {
        return createRegisterFilter(new EnsureSSLServletFilter(), -500);
    }

    @Bean
    public FilterRegistrationBean<CustomRequestLoggingFilter> addCustomRequestLoggingFilter() {
        // Filters that share LOWEST_PRECEDENCE get no order among themselves from these values. If
        // one must run before another, it needs a distinct number here.
        return createRegisterFilter(new CustomRequestLoggingFilter(), Ordered.LOWEST_PRECEDENCE);
    }

    @Bean
    @Profile("on-premise")
    public FilterRegistrationBean<LicenseCheckerFilter> addLicenseCheckerFilter(AccountInfo accountInfo,
                                                                                UserStore userDao) {
        return createRegisterFilter(new LicenseCheckerFilter(accountInfo, userDao), Ordered.LOWEST_PRECEDENCE);
    }

    @Bean
    public FilterRegistrationBean<MdcFilter> addMdcFilter() {
        return createRegisterFilter(new MdcFilter(), Ordered.LOWEST_PRECEDENCE);
    }

    @Bean
    public FilterRegistrationBean<ExpiredAccountFilter> addExpiredAccountFilter(SessionDetails sessionDetails,
                                                                                ProfileInfo profileInfo) {
        return createRegisterFilter(new ExpiredAccountFilter(sessionDetails, profileInfo), Ordered.LOWEST_PRECEDENCE);
    }

    @Bean
    public FilterRegistrationBean<AddInFilter> addAddInFilter(final AddInServiceFilter addInServiceFilter) {
        return createRegisterFilter(new AddInFilter(addInServiceFilter), Ordered.LOWEST_PRECEDENCE);
    }

    @Bean
    public FilterRegistrationBean<LockSystemPageRedirectFilter> addLockSystemPageRedirectFilter(
            final SessionDetails sessionDetails,
            final AccountLockEntityService entityService) {
        return createRegisterFilter(new LockSystemPageRedirectFilter(sessionDetails, entityService), Ordered.LOWEST_PRECEDENCE);
    }

}
