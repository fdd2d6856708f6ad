// Stand-in for the single-sign-on runtime of the host: gives the directory connector behind SSO.
package com.vmware.o11n.security.services;

import ch.dunes.login.ldap.ILdapFactory;

public interface ISsoRuntimeService {
    ILdapFactory createSsoLdapFactory();
}
