// Stand-in for the single-sign-on configuration service of the host: the administrator groups it knows.
package com.vmware.o11n.security.services;

import java.util.List;

public interface ISsoConfigurationService {
    List<IVcoAdministratorGroup> getAdministratorGroups();
}
