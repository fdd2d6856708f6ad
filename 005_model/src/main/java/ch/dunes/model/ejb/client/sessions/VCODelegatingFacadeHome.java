/*
 * Home-style factory interface: create returns a VCODelegatingFacade, alongside component and
 * global JNDI name strings.
 */
package ch.dunes.model.ejb.client.sessions;

import java.rmi.RemoteException;

public interface VCODelegatingFacadeHome {
    String COMP_NAME = "java:comp/env/ejb/VCODelegatingFacade";
    String JNDI_NAME = "vso/VCODelegatingFacade";
            
    VCODelegatingFacade create() throws RemoteException;
}
