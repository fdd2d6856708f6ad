// Stand-in for the server's delegating facade business interface: the remote facade VCODelegatingFacade extends it; no member is called in the tree.
package com.vmware.o11n.model.support;

public interface IVcoDelegatingFacade {
}
