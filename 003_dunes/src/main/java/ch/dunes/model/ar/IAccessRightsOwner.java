package ch.dunes.model.ar;

/**
 * An object access rights are checked on; rights not set on it are looked up on its parent.
 */
public interface IAccessRightsOwner
{
    IAccessRightsOwner getAccessRightsParent();
}
