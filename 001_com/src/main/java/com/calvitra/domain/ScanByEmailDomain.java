/*
 * Records an email domain against an account, and ScanByEmailDomainStore uses these records to
 * decide whether scan-by-email applies to a domain and which account owns it.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "scan_by_email_domain")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString
public class ScanByEmailDomain {

    /**
     * Assigned from scan_by_email_domain_id_seq when the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="scan_by_email_domain_id_seq")
    @SequenceGenerator(name="scan_by_email_domain_id_seq", sequenceName = "scan_by_email_domain_id_seq", allocationSize = 0)
    private Long id;

    @ManyToOne
    private Account account; // Account analysis was enabled on

    /**
     * The store always matches this case-insensitively, so the same domain in different case is
     * treated as one.
     */
    private String domainName;

}
