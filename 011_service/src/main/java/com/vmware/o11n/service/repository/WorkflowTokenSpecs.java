/*
 * Factories for criteria predicates over workflow tokens, sub-workflow tokens and tasks. Callers
 * pass them, alone or combined, to the specification queries of the token and task repositories.
 * Each factory captures its argument in a new anonymous Specification and builds its predicate
 * only when the query is created.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoSubworkflowtoken;
import com.vmware.o11n.service.domain.VmoTask;
import com.vmware.o11n.service.domain.VmoWorkflowtoken;

import java.util.Date;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Query parts over workflow tokens, sub-workflow tokens and tasks.
 */
public class WorkflowTokenSpecs {

    /**
     * Tokens whose execution stack starts with the id, i.e. runs of that workflow and their
     * sub-workflow runs.
     */
    public static Specification<VmoWorkflowtoken> tokenExecutionStackStartsWith(final String id) {
        return new Specification<VmoWorkflowtoken>() {
            @Override
            public Predicate toPredicate(Root<VmoWorkflowtoken> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // A prefix LIKE: for id "abc" the pattern becomes "abc%", so a stack equal to
                // "abc" or beginning with those three characters matches.
                return cb.like(root.<String> get("wfExecutionStack"), id + "%");
            }
        };
    }

    /**
     * Completed, failed or canceled tokens.
     */
    public static Specification<VmoWorkflowtoken> tokenIsInFinishedState() {
        return new Specification<VmoWorkflowtoken>() {
            @Override
            public Predicate toPredicate(Root<VmoWorkflowtoken> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // The state names are compared with the stored strings as written, so a token in
                // any other state is left out.
                return root.get("globalState").in("completed", "failed", "canceled");
            }
        };
    }

    public static Specification<VmoWorkflowtoken> tokenStartDateIsNotNull() {
        return new Specification<VmoWorkflowtoken>() {
            @Override
            public Predicate toPredicate(Root<VmoWorkflowtoken> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Tokens without a start date are left out, which keeps an ordering by start date
                // free of null values.
                return cb.isNotNull(root.get("startDate"));
            }
        };
    }

    public static Specification<VmoWorkflowtoken> tokenIsForTask(final String taskId) {
        return new Specification<VmoWorkflowtoken>() {
            @Override
            public Predicate toPredicate(Root<VmoWorkflowtoken> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Equality on the token's taskId field: the tokens linked to one task.
                return cb.equal(root.get("taskId"), taskId);
            }
        };
    }

    public static Specification<VmoSubworkflowtoken> subTokenHasParentWfTokenId(final String parentWfTokenId) {
        return new Specification<VmoSubworkflowtoken>() {
            @Override
            public Predicate toPredicate(Root<VmoSubworkflowtoken> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Selects the sub-workflow tokens whose parentWfTokenId equals the given parent
                // token id.
                return cb.equal(root.get("parentWfTokenId"), parentWfTokenId);
            }
        };
    }

    /**
     * Tasks planned between the two dates, both included.
     */
    public static Specification<VmoTask> taskExecutionDateBetween(final Date from, final Date to) {
        return new Specification<VmoTask>() {
            @Override
            public Predicate toPredicate(Root<VmoTask> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                return cb.between(root.<Date> get("executionDate"), from, to);
            }
        };
    }
}
