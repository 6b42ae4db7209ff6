/*
 * Two connection levels, connected and not connected, with nothing in between.
 */
package unnamed;

/** The level of the VPN connection that the state listeners are told. */
public enum StatusInfo {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
