// Stand-in for the server's integrity checker: the host implements it; a failed check throws.
package ch.dunes.model;

import ch.dunes.util.ServerModeCheckerException;

public interface IServerModeChecker {
    void checkServerIntegrity() throws ServerModeCheckerException;
}
