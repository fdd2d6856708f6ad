/*
 * Pushes events to a user's open client connections. complete sends the final data and ends the
 * user's stream.
 */
package com.calvitra.notification;

public interface ClientNotification {

    void notify(String userId, String event, Object data);

    void complete(String userId, Object data);
}
