// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called once by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print(getName(), (record.getLevel() == Level.INFO ? "" : record.getLevel() + " ") + record.getMessage());
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    public String getName() { return description.getName(); }

    public Server getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Paper, this stub attaches no defaults from the config.yml inside the plug-in.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    /** Copies config.yml out of the plug-in unless the data folder has one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        // In this stub a missing resource makes the copy throw a NullPointerException, whereas
        // Paper throws an IllegalArgumentException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
