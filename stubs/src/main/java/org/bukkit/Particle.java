// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit;

public enum Particle { BLOCK, FLAME }
