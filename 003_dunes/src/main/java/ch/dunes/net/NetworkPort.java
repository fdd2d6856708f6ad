package ch.dunes.net;

/**
 * Network ports of the running server.
 */
public class NetworkPort
{
    /** System property holding the server's port, next to server.bind.address. */
    public static final String SERVER_PORT_PROPERTY = "server.bind.port";

    public static final int DEFAULT_SERVER_PORT = 8280;

    public static int getJbossServerPort()
    {
	return Integer.getInteger(SERVER_PORT_PROPERTY, DEFAULT_SERVER_PORT);
    }
}
