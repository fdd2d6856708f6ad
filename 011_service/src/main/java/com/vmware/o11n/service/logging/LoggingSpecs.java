/*
 * Builds Spring Data JPA specifications over log events. Each factory returns an anonymous
 * Specification whose toPredicate compares one attribute, and buildQuery chains them with and. The
 * attribute names given to root.get must match VmoLogevent's fields, because they are resolved
 * only when the query runs.
 */
package com.vmware.o11n.service.logging;

import ch.dunes.model.client.LogQuery;

import com.vmware.o11n.service.domain.VmoLogevent;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;

/**
 * Query parts over log events.
 */
public class LoggingSpecs {

    /**
     * All criteria set in the query, joined with and; an empty query matches every event.
     */
    public static Specifications<VmoLogevent> buildQuery(LogQuery query) {
        // The minimum severity is an int, so it is always part of the query. The other three
        // criteria are added only when non-null. For example, from 10:00 to 11:00 with no
        // originator gives severity >= min and a log time between 10:00 and 11:00, both ends
        // included.
        Specifications<VmoLogevent> spec = Specifications.where(withSeverityGreaterThanOrEqualTo(query.getMinSeverity()));
        if (query.getOriginatorId() != null) {
            spec = spec.and(withOriginatorId(query.getOriginatorId()));
        }
        if (query.getFrom() != null) {
            spec = spec.and(withLogTimeAfter(query.getFrom()));
        }
        if (query.getTo() != null) {
            spec = spec.and(withLogTimeBefore(query.getTo()));
        }
        return spec;
    }

    public static Specification<VmoLogevent> withOriginatorId(final String originatorId) {
        return new Specification<VmoLogevent>() {
            @Override
            public Predicate toPredicate(Root<VmoLogevent> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Exact equality on the stored originator id.
                return cb.equal(root.<String> get("originatorId"), originatorId);
            }
        };
    }

    public static Specification<VmoLogevent> withSeverityGreaterThanOrEqualTo(final int severity) {
        return new Specification<VmoLogevent>() {
            @Override
            public Predicate toPredicate(Root<VmoLogevent> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // The severity column is compared as BigDecimal, so the int is wrapped; for
                // example, 2 becomes BigDecimal 2.
                return cb.greaterThanOrEqualTo(root.<BigDecimal> get("severity"), new BigDecimal(severity));
            }
        };
    }

    /**
     * Events logged at or after the date.
     */
    public static Specification<VmoLogevent> withLogTimeAfter(final Date from) {
        return new Specification<VmoLogevent>() {
            @Override
            public Predicate toPredicate(Root<VmoLogevent> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Inclusive lower bound. Combined with a to date earlier than from, the query
                // matches nothing.
                return cb.greaterThanOrEqualTo(root.<Date> get("logTimeStamp"), from);
            }
        };
    }

    /**
     * Events logged at or before the date.
     */
    public static Specification<VmoLogevent> withLogTimeBefore(final Date to) {
        return new Specification<VmoLogevent>() {
            @Override
            public Predicate toPredicate(Root<VmoLogevent> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Inclusive upper bound, so an event stamped exactly at the date is returned.
                return cb.lessThanOrEqualTo(root.<Date> get("logTimeStamp"), to);
            }
        };
    }
}
