/*
 * Stand-in for the OpenVPN engine's connection levels: the ones the app and the tunnel stand-in use.
 */
package spt.w0pw0p.vpnlib.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED
}
