/*
 * Plain JPA repository for workflow input assignees keyed by a String id, with only inherited
 * operations.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoWorkflowinputassignee;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WorkflowInputAssigneeRepository extends JpaRepository<VmoWorkflowinputassignee, String> {
}
