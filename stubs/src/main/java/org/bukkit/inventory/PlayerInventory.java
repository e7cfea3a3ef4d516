// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

/** Slots of items; the player always holds slot 0. */
public class PlayerInventory {
    private final Map<Integer, ItemStack> items = new HashMap<>();

    public int getHeldItemSlot() { return 0; }

    public ItemStack getItem(int slot) { return items.get(slot); }

    public void setItem(int slot, ItemStack item) {
        if (item == null) items.remove(slot);
        else items.put(slot, item);
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(getHeldItemSlot());
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR);
    }
}
