// Stand-in for the scripting engine's server-side action call class (only its name is used here).
package ch.dunes.scripting.server.util;

public class DunesActionCall_ognlServer {
}
