// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** A block position; equal by world and coordinates, its material kept by the world. */
public record Block(World world, int x, int y, int z) {
    public World getWorld() { return world; }

    public Material getType() { return world.getBlocks().getOrDefault(this, Material.AIR); }

    public void setType(Material type) {
        if (type.isAir()) world.getBlocks().remove(this);
        else world.getBlocks().put(this, type);
    }

    public BlockData getBlockData() {
        Material type = getType();
        return () -> type;
    }

    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }

    public Location getLocation() { return new Location(world, x, y, z); }

    /** Breaks the block as if mined with the tool; the stand-in drops no items. */
    public boolean breakNaturally(ItemStack tool) {
        setType(Material.AIR);
        return true;
    }
}
