// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit;

public enum Sound { BLOCK_STONE_BREAK, ENTITY_ITEM_BREAK, ENTITY_ITEM_PICKUP }
