/*
 * Optional operations whose availability is probed and reported.
 */
package com.vmware.o11n.controlcenter.features;

public enum Feature
{
    DB_DUMP,
    TOGGLE_DEBUG,
    CPU_PROFILING,
    JMX_CONSOLE;
}
