// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player of an offline-mode server; what it is sent is printed by the server. */
public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private World world;
    private boolean online;
    private boolean sneaking;
    private boolean op;
    private int totalExperience;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    public World getWorld() { return world; }

    public void setWorld(World world) { this.world = world; }

    /**
     * This stub always reports the origin of the player's world, whereas Paper gives the player's
     * current position.
     */
    public Location getLocation() { return new Location(world, 0, 0, 0); }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public void setOp(boolean op) { this.op = op; }

    public PlayerInventory getInventory() { return inventory; }

    public int getTotalExperience() { return totalExperience; }

    public void giveExp(int amount) { totalExperience += amount; }

    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    /** A value set for the node wins, then the default that a plugin.yml declares, then op. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String def = server.getPermissionDefault(node);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "op" -> op;
            default -> !op;
        };
    }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    public void sendActionBar(Component message) {
        server.print(name + " action bar", LegacyComponentSerializer.legacySection().serialize(message));
    }

    /**
     * This stub ignores the location, volume and pitch and only prints the sound's name, whereas
     * Paper plays the sound to the player at that location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { server.print(name + " sound", sound.name()); }
}
