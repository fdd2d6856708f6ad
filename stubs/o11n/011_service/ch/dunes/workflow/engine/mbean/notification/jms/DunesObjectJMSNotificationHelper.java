// Stand-in for the JMS change notifier of the server: logs the notifications the clients would receive.
package ch.dunes.workflow.engine.mbean.notification.jms;

import ch.dunes.model.dunes.DunesObject;

import com.vmware.o11n.security.context.JMSSessionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DunesObjectJMSNotificationHelper {
    private static final Logger log = LoggerFactory.getLogger(DunesObjectJMSNotificationHelper.class);

    public void notifyDunesObjectUpdated(DunesObject object, boolean notifyLocalClient) {
        log.debug("updated: {}", object);
    }

    public void notifyDunesObjectDeleted(DunesObject object, boolean notifyLocalClient) {
        log.debug("deleted: {}", object);
    }

    public void notifyDunesObjectInsertedInRoot(DunesObject object, boolean notifyLocalClient) {
        log.debug("inserted in root: {}", object);
    }

    public void notifyDunesObjectRemovedInRoot(DunesObject object, boolean notifyLocalClient) {
        log.debug("removed from root: {}", object);
    }

    public void notifyDunesParentObjectUpdated(String parentId, boolean notifyLocalClient) {
        log.debug("children of {} updated", parentId);
    }

    public void notifyDunesParentObjectUpdated(String parentId, boolean notifyLocalClient, JMSSessionContext context) {
        log.debug("children of {} updated", parentId);
    }
}
