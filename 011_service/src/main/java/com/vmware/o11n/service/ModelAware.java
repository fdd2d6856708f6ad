package com.vmware.o11n.service;

/**
 * A persisted entity that converts to and from its model object.
 */
public interface ModelAware<T> {
    T toModel();

    void fromModel(T model);
}
