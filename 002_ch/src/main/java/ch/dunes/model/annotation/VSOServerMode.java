package ch.dunes.model.annotation;

/**
 * Modes a server can run in; remote methods declare the modes they may be called in.
 */
public enum VSOServerMode
{
	SERVER, PLAYER
}
