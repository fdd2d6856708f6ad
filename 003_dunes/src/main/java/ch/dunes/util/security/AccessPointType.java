package ch.dunes.util.security;

/**
 * The way a client reaches the server; the constant's name is part of shared factory names.
 */
public enum AccessPointType
{
    internal
}
