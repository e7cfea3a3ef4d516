package dev.synozo.bvm;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads and saves per-player stats YAML files. Writes run on a dedicated
 * single-thread executor.
 *
 * <p><b>Join flow:</b></p>
 * <ol>
 *   <li>PlayerJoin → stats are loaded from file (if not already cached) and put in cache.</li>
 * </ol>
 *
 * <p><b>Quit flow:</b></p>
 * <ol>
 *   <li>PlayerQuit → entry removed from cache and a snapshot taken.</li>
 *   <li>File write submitted to I/O thread — returns immediately.</li>
 * </ol>
 *
 * <p>Missing files start with clean stats (first-time player).</p>
 */
public class StatsManager implements Listener {

    private final BetterVeinminer plugin;
    /**
     * The shared cache is only touched here on join and quit; everything else uses the caller's
     * own map.
     */
    private final Map<UUID, PlayerStats> cache;
    private final File statsDir;

    /**
     * A single thread runs writes in submission order, so two saves for the same player land in
     * the order they were queued. As a daemon thread it does not keep the JVM alive, and queued
     * writes can be lost unless shutdown() is called.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BVM-StatsIO");
        t.setDaemon(true);
        return t;
    });

    public StatsManager(BetterVeinminer plugin, Map<UUID, PlayerStats> cache) {
        this.plugin  = plugin;
        this.cache   = cache;
        this.statsDir = new File(plugin.getDataFolder(), "stats");
        if (!statsDir.exists()) {
            if (!statsDir.mkdirs()) {
                // Non-fatal: only a warning is logged
                plugin.getLogger().warning("Could not create stats directory!");
            }
        }
    }

    // =========================================================================
    // Synchronous load
    // =========================================================================

    public PlayerStats load(UUID uuid) {
        File file = new File(statsDir, uuid + ".yml");
        // A first-time player has no file and starts with fresh stats; nothing is written until a
        // save.
        if (!file.exists()) return new PlayerStats();

        // Reads on the calling thread. Keys missing from the file fall back to zeros and tier 1.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        PlayerStats stats = new PlayerStats();
        stats.setBlocksMined(cfg.getLong("blocks-mined", 0L));
        stats.setTotalOresCollected(cfg.getLong("total-ores-collected", 0L));
        stats.setCurrentTier(cfg.getInt("current-tier", 1));
        stats.setVeinminesUsed(cfg.getLong("veinmines-used", 0L));
        return stats;
    }

    // =========================================================================
    // Synchronous write (I/O thread only)
    // =========================================================================

    private void writeFile(UUID uuid, PlayerStats stats) {
        File file = new File(statsDir, uuid + ".yml");
        // A new YamlConfiguration replaces the whole file, so keys that are not set here are
        // dropped.
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("blocks-mined", stats.getBlocksMined());
        cfg.set("total-ores-collected", stats.getTotalOresCollected());
        cfg.set("current-tier", stats.getCurrentTier());
        cfg.set("veinmines-used", stats.getVeinminesUsed());
        try {
            cfg.save(file);
        } catch (IOException e) {
            // Log only
            plugin.getLogger().warning("Failed to save stats for " + uuid + ": " + e.getMessage());
        }
    }

    // =========================================================================
    // Async save from a pre-copied snapshot
    // =========================================================================

    /**
     * Submit an async save for a specific player.
     * MUST be called with a snapshot — never pass the live mutable object.
     */
    public void saveAsync(UUID uuid, PlayerStats snapshot) {
        // The write runs later on the I/O thread while the main thread may still mutate stats,
        // hence the snapshot requirement.
        ioExecutor.submit(() -> writeFile(uuid, snapshot));
    }

    // =========================================================================
    // Bulk save — flush all cached stats
    // =========================================================================

    /**
     * Snapshot all cached stats then write them asynchronously.
     * Call {@link #shutdown()} afterwards to wait for I/O to complete.
     */
    public void saveAll() {
        for (var entry : cache.entrySet()) {
            UUID uuid = entry.getKey();
            // Copied on the calling thread before queuing, so each write sees one consistent
            // state.
            PlayerStats snapshot = entry.getValue().copy();
            ioExecutor.submit(() -> writeFile(uuid, snapshot));
        }
    }

    /** Expose the I/O executor. */
    public ExecutorService getIoExecutor() { return ioExecutor; }

    /**
     * Shut down the executor and wait at most 5 s for in-flight tasks.
     */
    public void shutdown() {
        // Queued writes still run, but any submit after this throws RejectedExecutionException, so
        // saveAll must come first.
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Stats I/O did not finish in 5 s — some data may not have been saved.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * MONITOR runs after all other handlers for the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Load stats from file unless already cached. The load runs on the I/O thread after any
        // queued save, so a quick rejoin does not read an older file.
        cache.computeIfAbsent(uuid, id -> CompletableFuture.supplyAsync(() -> load(id), ioExecutor).join());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Removing before saving means later lookups do not find a player who has left.
        PlayerStats stats = cache.remove(uuid);
        if (stats != null) {
            // Snapshot first, then write async
            saveAsync(uuid, stats.copy());
        }
    }
}
