// Stand-in for the Paper API's Server and for the Paper server's state: no reachable registry serves them.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The plug-ins, players and worlds of a server running in a folder; what it shows goes to out. */
public class Server {
    protected final List<JavaPlugin> plugins = new ArrayList<>();
    protected final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final File folder;
    private final PrintStream out;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }

    /** A world is made on first use. */
    public World getWorld(String name) { return worlds.computeIfAbsent(name, n -> new World(n, this)); }

    /** The default that a plug-in's plugin.yml declares for the node, or null. */
    public String getPermissionDefault(String node) { return permissionDefaults.get(node); }

    /** Prints a line as [prefix] text, without colour codes. */
    public void print(String prefix, String text) { out.println("[" + prefix + "] " + text.replaceAll("§.", "")); }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        description.getPermissions().forEach((node, p) -> permissionDefaults.put(node, String.valueOf(p.getOrDefault("default", "op"))));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disable(JavaPlugin plugin) {
        plugin.onDisable();
        pluginManager.unregisterEvents(plugin);
        scheduler.cancelTasks(plugin);
    }

    /** Disables every plug-in. */
    public void stop() { plugins.forEach(this::disable); }
}
