// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.event;

/** Handlers run in this order, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
