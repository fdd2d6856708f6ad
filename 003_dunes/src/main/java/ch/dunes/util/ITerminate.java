package ch.dunes.util;

/**
 * Something that can be ended, e.g. at server shutdown.
 */
public interface ITerminate
{
    void terminate();
}
