/*
 * Declares a cluster configuration type with no fields or methods.
 */
package com.vmware.o11n.controlcenter.cluster;

public class ClusterConfig {

}
