/*
 * Defines the configuration keys, display labels, mode values and numeric minimums and defaults
 * for standalone versus cluster operation. It also maps each of the four keys to its label:
 * getConfigName looks a key up in that map, and shutdownOnHeartbeatError reads a JVM system
 * property.
 */
package com.vmware.o11n.model.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerModeConstants {

    public static final String SERVER_MODE = "com.vmware.o11n.server.mode";

    public static final String CLUSTER_HEARTBEAT_INTERVAL = "com.vmware.o11n.cluster.heartbeat.interval";

    public static final String CLUSTER_FAILOVER_HEARTBEATS = "com.vmware.o11n.cluster.failover.heartbeats";

    public static final String CLUSTER_ACTIVE_NODES = "com.vmware.o11n.cluster.active.nodes";

    public static final String SERVER_MODE_NAME = "SERVER MODE";

    public static final String ACTIVE_NODES_NAME = "ACTIVE NODES";

    public static final String HEARTBEAT_INTERVAL_NAME = "HEARTBEAT INTERVAL";

    public static final String FAILOVER_HEARTBEATS_NAME = "FAILOVER HEARTBEATS";


    public static final String STANDALONE_MODE = "standalone";

    public static final String CLUSTER_MODE = "cluster";

    public static final String VIRTUAL_NODE_ID = "_virtual_";


    public static final int MIN_CLUSTER_HEARTBEAT_INTERVAL = 1000;

    public static final int MIN_CLUSTER_FAILOVER_HEARTBEATS = 1;

    public static final int DEFAULT_CLUSTER_HEARTBEAT_INTERVAL = 5000;

    public static final int DEFAULT_CLUSTER_FAILOVER_HEARTBEATS = 12;

    public static final int DEFAULT_ACTIVE_NODES = 1;


    private static final Map<String,String> configNames;

    static {
        // The double-brace initializer builds an anonymous HashMap subclass, and the unmodifiable
        // wrapper makes any later put through configNames throw UnsupportedOperationException.
        configNames = Collections.unmodifiableMap(new HashMap<String,String>() {{
            put(SERVER_MODE, SERVER_MODE_NAME);
            put(CLUSTER_ACTIVE_NODES, ACTIVE_NODES_NAME);
            put(CLUSTER_HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL_NAME);
            put(CLUSTER_FAILOVER_HEARTBEATS, FAILOVER_HEARTBEATS_NAME);
        }});
    }

    private ServerModeConstants() {
        // constants class - prevent instantiation
    }

    /**
     * Any key other than the four mapped ones, such as STANDALONE_MODE or null, returns null.
     */
    public static String getConfigName(String configKey) {
        return configNames.get(configKey);
    }

    /**
     * Boolean.getBoolean yields true only when the property is set and equals "true", ignoring
     * case; an unset property or any other value gives false.
     */
    public static boolean shutdownOnHeartbeatError() {
        return Boolean.getBoolean("com.vmware.o11n.cluster.heartbeat.shutdownOnError");
    }

}
