package org.lorrevia.sky_archipelago.config;

/**
 * How far apart island clusters sit: CONSISTENT uses one spacing everywhere, VARIED picks each
 * cluster's spacing between the minimum and the maximum.
 */
public enum ClusterSpacingMode {
    CONSISTENT,
    VARIED
}
