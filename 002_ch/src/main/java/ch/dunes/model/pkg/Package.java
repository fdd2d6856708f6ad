package ch.dunes.model.pkg;

/**
 * Model object type registered for dunes URI conversion under "Package".
 */
public class Package
{
}
