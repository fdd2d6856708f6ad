/*
 * Home-style factory interface: create returns a VSOWebControlFactory, alongside component and
 * global JNDI name strings.
 */
package ch.dunes.model.ejb.client.sessions;

import java.rmi.RemoteException;

public interface VSOWebControlFactoryHome {
    String COMP_NAME = "java:comp/env/ejb/VSOWebControlFactory";
    String JNDI_NAME = "vso/VSOWebControlFactory";

    VSOWebControlFactory create() throws RemoteException;
}
