/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.vmware.o11n.controlcenter.licensing;

public class LicenseConfig {
}
