package ch.dunes.model;

/**
 * Base of the factories that load and store model objects.
 */
public interface IObjectFactory
{
}
