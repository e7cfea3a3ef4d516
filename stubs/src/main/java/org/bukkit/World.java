// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** A world of blocks; a block that was never set is AIR. */
public class World {
    private final String name;
    private final Server server;
    private final Map<Block, Material> blocks = new HashMap<>();

    public World(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Map<Block, Material> getBlocks() { return blocks; }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.print(name + " particle", particle + " x" + count);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }
}
