/*
 * Lists the repository kinds the connector factory can build; only SHAREPOINT exists.
 */
package com.calvitra.connector;

public enum ConnectorEnum {
    SHAREPOINT
}
