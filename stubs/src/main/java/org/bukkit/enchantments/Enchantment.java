// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.enchantments;

public enum Enchantment { UNBREAKING, FORTUNE }
