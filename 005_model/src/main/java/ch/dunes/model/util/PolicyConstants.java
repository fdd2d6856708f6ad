package ch.dunes.model.util;

import ch.dunes.util.EncryptHelper;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A bunch of constants with global use in the applciation.
 */
public class PolicyConstants
{
    /**
     * JMS QUEUE NAME TO BE USED FOR POLICIES
     */
    public static final String QUEUE_JNDI_PREFIX        = "queue/";
    public static final String QUEUE_JNDI_NAME          = "Policy";

    /**
     * JBOSS bind address entry
     */
    public static final String JBOSS_BIND_ADDRESS       = "server.bind.address";
    
    /**
     * TOPIC NAME FOR MANAGEEVENT NOTIFICATION* 
     */
    public static final String TOPIC_JNDI_PREFIX        = "topic/";
    public static final String TOPIC_NOTIF_JNDI_NAME    = "NotificationTopic";
    /**
     * Resolves to "topic/NotificationTopic".
     */
    public static final String TOPIC_NOTIF_FULL_NAME    = TOPIC_JNDI_PREFIX + TOPIC_NOTIF_JNDI_NAME;

    /**
     * TOPIC NAME FOR POLICY LOG EVENTS
     */
    public static final String POLICY_LOG_TOPIC         = "PolicyLogTopic";
    
    /**
     * Sync. topic for distributed VSOEvent type enablement/disablement
     */
    public static final String POLICY_EVENT_BUS_TOPIC   = "PolicyEventBusTopic";

    /**
     * Topic for overlapping policies change
     */
    public static final String POLICY_CHANGES_TOPIC     = "PolicyChangesTopic";
    
    /**
     * QUEUE NAME FOR THE WORKFLOWS
     */
    public static final String WORKFLOWS_QUEUE          = "WorkflowsQueue";

    /**
     * TOPIC NAME FOR THE SDK NOTIFICATION
     */
    public static final String SDK_NOTIFICAITON_TOPIC   = "SDKNotificationTopic";

    /**
     * VC Connection's Settings
     */
    public static final String VC_CONNECTION_URL            = "ch.dunes.vc-connection-url";
    public static final String VC_CONNECTION_USERNAME       = "ch.dunes.vc-connection-username";
    public static final String VC_CONNECTION_PASSWORD       = "ch.dunes.vc-connection-password";
    public static final String VC_CONNECTION_DOMAIN         = "ch.dunes.vc-connection-domain";
    public static final String VC_CONNECTION_DOMAIN_USE     = "ch.dunes.force-domain";

    /**
     * MVS Connection's Settings
     */
    public static final String MVS_CONNECTION_URL           = "ch.dunes.mvs-center-connection-url";
    public static final String MVS_CONNECTION_USERNAME      = "ch.dunes.mvs-center-connection-username";
    public static final String MVS_CONNECTION_PASSWORD      = "ch.dunes.mvs-center-connection-password";

    /**
     * MVS & VC availability settings
     */
    public static final String MVS_AVAILABLE                = "ch.dunes.mvs-center.available";
    public static final String VC_AVAILABLE                 = "ch.dunes.vc.available";

    /**
     * Number of days after which the log events can be purged
     */
    private static final String LOG_EVENTS_EXPIRATION_DAYS = "com.vmware.o11n.log-events-expiration-days";

    /**
     * Defaul maximum number of days after which the log events can be purged
     */
     private static final int DEFAULT_LOG_EVENTS_EXPIRATION_DAYS = 15;

    /**
     * Maximum number of log events present on modifications queue.
     */
    private static final String MAX_LOG_EVENTS_PROPERTY = "ch.dunes.max-log-events";

    /**
     * Defaul maximum number of log events present on modifications queue.
     */
     private static final int DEFAULT_MAX_LOG_EVENTS = 5000;

    /**
     * Maximum number of tokens on the modifications queue for task DTOs.
     */
    private static final String MAX_TASKWFTOKENS_PROPERTY = "ch.dunes.task.max-workflow-tokens";

    /**
     * Default maximum number of tokens on the modifications queue for task DTOs.
     */
    private static final int DEFAULT_MAX_TASKWFTOKENS_EVENTS = 100;

    /**
     * Executions batch size used by Execution History cleanup job.
     */
    private static final String PURGE_EXECUTIONS_BATCH_SIZE = "com.vmware.o11n.purge.executions.batchSize";

    /**
     * Default executions batch size used by Execution History cleanup job.
     */
    private static final int PURGE_EXECUTIONS_BATCH_SIZE_DEFAULT = 1000;

    /**
     * LDAP ADMIN SETTINGS
     */
    public static final String LDAP_VSO_ADMIN_GROUP = "ch.dunes.ldap.vso-admin-group";

    /**
     * Used for prioritizing the actions comming from tasks, workflow and policies.
     */
    public static int TASK_PRIORITY = 4;
    /**
     * These are not final, so any code can change them at runtime. Policies get 5, tasks and
     * workflows 4.
     */
    public static int WORKFLOW_PRIORITY = 4;
    public static int POLICY_PRIORITY = 5;

    /**
     * Defines the fact that the safe mode of DUNES is on or off.
     */
    public static final String DUNES_SAFE_MODE = "ch.dunes.safe-mode";

    /**
     * Defines the fact that debug mode is enabled on admin pages.
     */
    public static final String DUNES_DEBUG_MODE_ENABLED = "ch.dunes.debug-mode-enabled";

    /**
     * Hard limit for the number of log events fetched from the storage engine.
     */
    private static final String LOGEVENTS_HARD_FETCH_LIMIT_PROPERTY = "ch.dunes.logevents.hard-fetch-limit";

    /**
     * Default hard limit of log events.
     */
    public static final int DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT = 1000;

    /**
     * Workflow Engine executors count property
     */
    private static final String WORKFLOW_EXECUTORS_COUNT_PROPERTY = "com.vmware.vco.workflow-engine.executors-count";
    private static final int DEFAULT_WORKFLOW_EXECUTORS_COUNT = 300;

    /**
     * Workflow Engine executors max queue size property
     */
    private static final String WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY =
                                                        "com.vmware.vco.workflow-engine.executors-max-queue-size";
    private static final int DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE = 10000;

    /**
     * Enabled whenever the property is set at all, even to an empty, negative or non-numeric
     * value. The value itself is never checked here.
     */
    public static boolean isLogEventPurgingByTimestampEnabled()
    {
        String expDays = System.getProperty(LOG_EVENTS_EXPIRATION_DAYS);
        if (expDays != null) {
            return true;
        }
        return false;
    }

    public static int getLogEventsExpirationDays()
    {
        // Integer.getInteger falls back to 15 when the property is missing or unparseable. It
        // decodes hex, so "0x10" gives 16. A negative value is raised to 0, so "-3" gives 0.
        int expirationDays = Integer.getInteger(LOG_EVENTS_EXPIRATION_DAYS, DEFAULT_LOG_EVENTS_EXPIRATION_DAYS);
        if (expirationDays < 0) {
            expirationDays = 0;
        }
        return expirationDays;
    }

    /**
     * A missing or non-numeric value gives 5000. A negative value is raised to 0 rather than
     * reset, so 0 is a possible result. For example, "-1" gives 0. Integer.parseInt rejects "0x10"
     * and " 20", so those give 5000.
     */
    public static int getMaxLogEvents()
    {
        int retMaxLogEvents = DEFAULT_MAX_LOG_EVENTS;
        String val = System.getProperty(MAX_LOG_EVENTS_PROPERTY);
        if (val != null) {
            try {
                retMaxLogEvents = Integer.parseInt(val);
                if (retMaxLogEvents < 0) {
                    retMaxLogEvents = 0;
                }
            } catch (NumberFormatException ex) {
                retMaxLogEvents = DEFAULT_MAX_LOG_EVENTS;
            }
        }
        return retMaxLogEvents;
    }

    /**
     * Returns null when the property is unset. A malformed value throws MalformedURLException
     * instead of falling back.
     */
    public static URL getVirtualCenterConnectionUrl() throws MalformedURLException
    {
        URL vcConnectionUrl = null;
        String vcConnection = System.getProperty(VC_CONNECTION_URL);
        if (vcConnection != null) {
            vcConnectionUrl = new URL( vcConnection );
        }
        return vcConnectionUrl;
    }

    /**
     * Returns null when the property is unset. A malformed value throws rather than falling back.
     */
    public static URL getMSVirtualCenterConnectionUrl() throws MalformedURLException
    {
        URL mvsCenterConnectionUrl = null;
        String mvsConnection = System.getProperty(MVS_CONNECTION_URL);
        if (mvsConnection != null) {
            mvsCenterConnectionUrl = new URL(mvsConnection);
        }
        return mvsCenterConnectionUrl;
    }

    /**
     * Only "true", in any case, yields true. Any other text, such as "yes" or "1", yields false.
     */
    public static boolean isMVSAvailable()
    {
        String mvsAvailable = System.getProperty(MVS_AVAILABLE);
        if (mvsAvailable != null) {
            return new Boolean(mvsAvailable).booleanValue();
        }
        return false;
    }

    public static boolean isVCAvailable()
    {
        String vcAvailable = System.getProperty(VC_AVAILABLE);
        if (vcAvailable != null) {
            // The Boolean is auto-unboxed. This gives the same result as booleanValue(), so only
            // "true", in any case, yields true.
            return new Boolean(vcAvailable);
        }
        return false;
    }

    public static String getVirtualCenterConnectionUserName()
    {
        return System.getProperty(VC_CONNECTION_USERNAME);
    }

    /**
     * The property is passed through EncryptHelper.decrypt on every call, so it is expected in
     * encrypted form.
     */
    public static String getVirtualCenterConnectionPassword()
    {
        return EncryptHelper.decrypt(System.getProperty(VC_CONNECTION_PASSWORD));
    }

    public static String getMSVirtualServerConnectionUserName()
    {
        return System.getProperty(MVS_CONNECTION_USERNAME);
    }

    /**
     * The property is passed through EncryptHelper.decrypt on every call, so it is expected in
     * encrypted form.
     */
    public static String getMSVirtualServerConnectionPassword()
    {
        return EncryptHelper.decrypt(System.getProperty(MVS_CONNECTION_PASSWORD));
    }

    /**
     * Same rules as getMaxLogEvents. Missing or non-numeric gives 100, and a negative value gives
     * 0.
     */
    public static int getMaxTaskWorkflowTokens()
    {
        int retMaxTaskWfTokens = DEFAULT_MAX_TASKWFTOKENS_EVENTS;
        String val = System.getProperty(PolicyConstants.MAX_TASKWFTOKENS_PROPERTY);
        if (val != null) {
            try {
                retMaxTaskWfTokens = Integer.parseInt(val);
                if (retMaxTaskWfTokens < 0) {
                    retMaxTaskWfTokens = 0;
                }
            }
            catch (NumberFormatException ex) {
                retMaxTaskWfTokens = DEFAULT_MAX_TASKWFTOKENS_EVENTS;
            }
        }
        return retMaxTaskWfTokens;
    }

    public static int getPurgeExecutionsBatchSize()
    {
        // A missing or unparseable value gives 1000. Any parsed int, including 0 or a negative
        // one, is returned unchanged. Hex is accepted, so "0x10" gives 16.
        return Integer.getInteger(PURGE_EXECUTIONS_BATCH_SIZE, PURGE_EXECUTIONS_BATCH_SIZE_DEFAULT);
    }

    /**
     * Only "true", in any case, turns safe mode on. An unset property means off.
     */
    public static boolean isSafeMode()
    {
        String safeMode = System.getProperty(PolicyConstants.DUNES_SAFE_MODE);
        if (safeMode != null) {
            return new Boolean(safeMode).booleanValue();
        }
        return false;
    }

    public static boolean isDebugModeEnabled()
    {
        String debugModeEnabled = System.getProperty(PolicyConstants.DUNES_DEBUG_MODE_ENABLED);
        if (debugModeEnabled != null) {
            return new Boolean(debugModeEnabled).booleanValue();
        }
        return false;
    }

    /**
     * Unlike the queue limits above, zero or a negative value falls back to 1000 instead of
     * becoming 0. The result is therefore always positive.
     */
    public static int getLogEventsHardFetchLimit()
    {
        int hardFetchLimit = DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT;
        String val = System.getProperty(LOGEVENTS_HARD_FETCH_LIMIT_PROPERTY);
        if (val != null) {
            try {
                hardFetchLimit = Integer.parseInt(val);
                if (hardFetchLimit <= 0) {
                    hardFetchLimit = DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT;
                }
            }
            catch (NumberFormatException ex) {
                hardFetchLimit = DEFAULT_LOGEVENTS_HARD_FETCH_LIMIT;
            }
        }
        return hardFetchLimit;
    }

    /**
     * The result is always positive. Missing, non-numeric, zero or negative values all give 300.
     */
    public static int getExecutorsCount()
    {
        int value = DEFAULT_WORKFLOW_EXECUTORS_COUNT;
        String val = System.getProperty(WORKFLOW_EXECUTORS_COUNT_PROPERTY);
        if (val != null) {
            try {
                value = Integer.parseInt(val);
                if (value <= 0) {
                    value = DEFAULT_WORKFLOW_EXECUTORS_COUNT;
                }
            } catch (NumberFormatException ex) {
                value = DEFAULT_WORKFLOW_EXECUTORS_COUNT;
            }
        }
        return value;
    }

    /**
     * The result is always positive. Missing, non-numeric, zero or negative values all give 10000.
     */
    public static int getExecutorsMaxQueueSize()
    {
        int value = DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE;
        String val = System.getProperty(WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY);
        if (val != null) {
            try {
                value = Integer.parseInt(val);
                if (value <= 0) {
                    value = DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE;
                }
            } catch (NumberFormatException ex) {
                value = DEFAULT_WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE;
            }
        }
        return value;
    }
}
