/*
 * Spring Data repository for scheduled tasks, adding ownership claims, batch lookup by id and a
 * bulk state change.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoTask;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaskRepository extends VcoCustomRepository<VmoTask> {
	List<VmoTask> findByWorkflowIdOrderByExecutionDateAsc(String workflowId);

    /**
     * Sets the owner only if the task is unowned or still owned by currentRunningInstanceId, so a
     * return of 0 means another instance holds it or the id matched nothing.
     */
    @Modifying
    @Query("update VmoTask t set t.runningInstanceId  = ?2 where t.id = ?1 and ( t.runningInstanceId is null or t.runningInstanceId = ?3 )")
    int adoptTask(String taskId, String providedId, String currentRunningInstanceId);
    
    @Query("from VmoTask t where t.id in ( :ids  )")
    List<VmoTask> findByTaskIds( @Param("ids") List<String> taskIds );

    /**
     * Sets taskState to 4 on every task row, with no filter.
     */
    @Modifying
    @Query("update VmoTask t set t.taskState = 4")
    int suspendAll();
}
