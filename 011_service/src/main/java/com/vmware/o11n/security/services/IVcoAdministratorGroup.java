package com.vmware.o11n.security.services;

/**
 * A directory group whose members administer the server.
 */
public interface IVcoAdministratorGroup {
    String getDomain();

    String getName();

    String getTenant();
}
