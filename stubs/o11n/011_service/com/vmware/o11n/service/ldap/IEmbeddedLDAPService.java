// Stand-in for the embedded directory server of the host.
package com.vmware.o11n.service.ldap;

public interface IEmbeddedLDAPService {
    void startService();
}
