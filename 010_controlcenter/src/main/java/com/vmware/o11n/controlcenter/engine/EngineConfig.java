/*
 * An empty class with no fields or methods.
 */
package com.vmware.o11n.controlcenter.engine;

public class EngineConfig
{
}
