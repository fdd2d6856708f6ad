package ch.dunes.model.ejb.util;

import java.util.Hashtable;

/**
 * This class keeps information about the user sessions (session id and
 * name of the user).
 */
public class VSOFactorySessionInfo {

        /** Total number of sessions for this object*/
        public static int totalSessions = 0;

        /** Total active sessions for this object*/
        public static int activeSessions = 0;

        /** Users currently using this object*/
        public static Hashtable<String,String> sessions = new Hashtable<String,String>();

        /**
         * A duplicate sid replaces the stored name. Hashtable rejects a null sid or name with
         * NullPointerException. The counters are not touched here.
         */
        public static void addSession( String sid, String name) {
            synchronized(sessions) {
                sessions.put(sid, name);
            }
        }

        /**
         * Removing an unknown sid does nothing.
         */
        public static void removeSession( String sid) {
            synchronized(sessions) {
                sessions.remove(sid);
            }
        }

}
