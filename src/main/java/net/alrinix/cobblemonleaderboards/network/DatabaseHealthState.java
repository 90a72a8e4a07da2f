/*
 * Six health states for the database, with no fields or behaviour.
 */
package net.alrinix.cobblemonleaderboards.network;

public enum DatabaseHealthState {
    DISABLED,
    CONFIG_INVALID,
    STARTING,
    AVAILABLE,
    DEGRADED,
    OFFLINE
}
