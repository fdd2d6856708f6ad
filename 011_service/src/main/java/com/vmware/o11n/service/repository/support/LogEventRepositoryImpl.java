/*
 * Trims stored log events with three operations that share the injected entity manager. The first
 * lists originators with too many events, and the second deletes the older events of one
 * originator. The third removes events whose owning workflow, resource element or policy row is
 * gone. The two delete operations run bulk updates, which JPA only allows inside an active
 * transaction.
 */
package com.vmware.o11n.service.repository.support;

import com.vmware.o11n.service.repository.LogEventRepositoryCustom;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class LogEventRepositoryImpl implements LogEventRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<String> findLogEvenCandidatesToDelete(int maxEvents) {

        String findCandidates = "select originatorid from vmo_logevent group by originatorid having count(*) > " + maxEvents;

        return entityManager.createNativeQuery(findCandidates).getResultList();
    }

    @Override
    public int deleteLogEventsPerOriginator(String originator, int maxEvents) {
        // Picks the cutoff timestamp at zero-based position maxEvents in newest-first order; with
        // maxEvents 3 and times t5>t4>t3>t2>t1 it skips t5, t4, t3 and returns t2.
        Query query = entityManager
                .createQuery("select logTimeStamp" +
                        " from VmoLogevent" +
                        " where originatorId = :originatorid" +
                        " order by logTimeStamp desc").setFirstResult(maxEvents).setMaxResults(1);

        // Deletes only rows strictly older than the cutoff, so in that example only t1 goes and
        // four rows remain, as do any rows sharing the cutoff time.
        Query delete = entityManager
                .createQuery("delete from VmoLogevent" +
                        " where originatorId = :originatorid" +
                        " and logTimeStamp < :logtimestamp");


        List list = query.setParameter("originatorid", originator).getResultList();
        int res = 0;
        // An empty result means the originator has maxEvents rows or fewer, so nothing is deleted
        // and 0 is returned.
        if (!list.isEmpty()){
            Timestamp ts = (Timestamp) list.get(0);
            res = delete.setParameter("originatorid", originator).setParameter("logtimestamp", ts).executeUpdate();
        }

        return res;
    }

    @Override
    public int deleteOrphanedLogEvents() {

        // Each delete uses a left join with a null check to find events whose URI prefix marks
        // their kind but whose id has no row in that kind's table; the counts of the three deletes
        // are summed.
        int res = 0;
        // workflow events
        Query q = entityManager.createNativeQuery("delete from vmo_logevent where id in (\n" +
                "SELECT ev.id\n" +
                "FROM vmo_logevent ev\n" +
                "LEFT JOIN vmo_workflow wf ON wf.id = ev.originatorid\n" +
                "WHERE ev.originatoruri LIKE 'dunes://service.dunes.ch/Workflow%'\n" +
                "  AND wf.id IS NULL)");
        res += q.executeUpdate();

        // resourcelement events
        q = entityManager.createNativeQuery("delete from vmo_logevent where id in (\n" +
                "SELECT ev.id\n" +
                "FROM vmo_logevent ev\n" +
                "LEFT JOIN vmo_resourceelement re ON re.id = ev.originatorid\n" +
                "WHERE ev.originatoruri LIKE 'dunes://service.dunes.ch/ResourceElement?%'\n" +
                "  AND re.id IS NULL)");
        res += q.executeUpdate();

        // policy events
        q = entityManager.createNativeQuery("delete from vmo_logevent where id in (\n" +
                "SELECT ev.id\n" +
                "FROM vmo_logevent ev\n" +
                "LEFT JOIN vmo_policy po ON po.id = ev.originatorid\n" +
                "WHERE ev.originatoruri LIKE 'dunes://service.dunes.ch/Policy?%'\n" +
                "  AND po.id IS NULL)");
        res += q.executeUpdate();

        return res;
    }

}
