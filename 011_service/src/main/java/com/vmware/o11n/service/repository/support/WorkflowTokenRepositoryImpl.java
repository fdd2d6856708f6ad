package com.vmware.o11n.service.repository.support;

import com.vmware.o11n.service.repository.WorkflowTokenRepositoryCustom;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Custom JPA queries over workflow tokens.
 */
public class WorkflowTokenRepositoryImpl implements WorkflowTokenRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<String> findCompletedWorkflowTokenIdsOrderedByStartDate(String workflowId, int from, int count) {
        // the execution stack of a token starts with the id of its root workflow
        return entityManager
                .createQuery("select w.id from VmoWorkflowtoken w where w.wfExecutionStack like :stack"
                        + " and w.globalState in ('completed', 'failed', 'canceled') order by w.startDate", String.class)
                .setParameter("stack", workflowId + "%").setFirstResult(from).setMaxResults(count).getResultList();
    }
}
