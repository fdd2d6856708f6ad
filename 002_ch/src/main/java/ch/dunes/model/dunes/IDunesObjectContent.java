package ch.dunes.model.dunes;

/**
 * The stored content (script, XML) of a model object, loaded apart from the object itself.
 */
public interface IDunesObjectContent
{
}
