/*
 * Queries domain records case-insensitively to check enablement, find the owning account, and list
 * an account's domains.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface ScanByEmailDomainStore extends CrudRepository<ScanByEmailDomain, Long> {

    /**
     * True only when a matching domain exists and its account has scanByEmail set to true.
     */
    @Query("SELECT count(s.id) > 0 FROM ScanByEmailDomain s WHERE LOWER(s.domainName) = LOWER(?1) and s.account.scanByEmail = true ")
    boolean isDomainEmailAnalysisEnabled(String domainName);

    /**
     * Returns a single Account, so it expects at most one row for each domain, ignoring case.
     */
    @Query("SELECT s.account FROM ScanByEmailDomain s WHERE LOWER(s.domainName) = lower(?1)")
    Account findAccountByDomain(String domainName);

    @Query("SELECT s.domainName FROM ScanByEmailDomain s where s.account.id = ?1")
    List<String> findEmailDomainsByAccountId(Long accountId);

    ScanByEmailDomain findByDomainNameIgnoreCase(String domainName);
}
