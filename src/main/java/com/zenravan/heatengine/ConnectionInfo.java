/*
 * Plain holder of a host, port and name with no behavior.
 */
package com.zenravan.heatengine;

public class ConnectionInfo {
    public String host;
    public int port;
    public String name;
}
