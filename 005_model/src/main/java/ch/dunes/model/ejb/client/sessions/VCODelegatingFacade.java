package ch.dunes.model.ejb.client.sessions;

import com.vmware.o11n.model.support.IVcoDelegatingFacade;

/**
 * Interface for an object that delegates the communication with the
 * server containing VC Orchestration objects.
 */
public interface VCODelegatingFacade extends IVcoDelegatingFacade
{
}
