package ch.dunes.model.authorization;

/**
 * Model object type registered for dunes URI conversion under "AuthorizationReference".
 */
public class AuthorizationReference
{
}
