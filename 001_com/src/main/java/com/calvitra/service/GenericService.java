/*
 * An empty interface in the service package that declares no methods.
 */
package com.calvitra.service;

public interface GenericService {

}
