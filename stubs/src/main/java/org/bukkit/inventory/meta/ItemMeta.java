// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);
}
