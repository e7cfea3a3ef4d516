// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** An item with its enchantments and damage; getItemMeta hands out a copy, as Paper does. */
public class ItemStack {
    private final Material type;
    private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);
    private int damage;
    private boolean unbreakable;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }

    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    public Map<Enchantment, Integer> getEnchantments() { return Collections.unmodifiableMap(enchantments); }

    /**
     * This stub gives meta even for AIR, whereas Paper returns null there.
     */
    public ItemMeta getItemMeta() { return new Meta(damage, unbreakable); }

    /**
     * This stub always returns true and throws on a null meta, whereas Paper clears the meta when
     * given null.
     */
    public boolean setItemMeta(ItemMeta meta) {
        damage = ((Meta) meta).damage;
        unbreakable = meta.isUnbreakable();
        return true;
    }

    /** Equal but for the amount, which the stand-in does not keep. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && damage == other.damage && unbreakable == other.unbreakable && enchantments.equals(other.enchantments);
    }

    private static final class Meta implements Damageable {
        private int damage;
        private boolean unbreakable;

        private Meta(int damage, boolean unbreakable) {
            this.damage = damage;
            this.unbreakable = unbreakable;
        }

        @Override public int getDamage() { return damage; }

        @Override public void setDamage(int damage) { this.damage = damage; }

        @Override public boolean isUnbreakable() { return unbreakable; }

        @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    }
}
