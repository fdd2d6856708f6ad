package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoLogevent;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;

import java.sql.Timestamp;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Log events; the purge queries of LogEventRepositoryCustom are in support.LogEventRepositoryImpl.
 */
public interface LogEventRepository extends VcoCustomRepository<VmoLogevent>, LogEventRepositoryCustom {

    /**
     * Deletes the events logged before the timestamp; returns their number.
     */
    @Modifying
    @Query("delete from VmoLogevent e where e.logTimeStamp < ?1")
    int deleteExpireLogEvents(Timestamp expired);
}
