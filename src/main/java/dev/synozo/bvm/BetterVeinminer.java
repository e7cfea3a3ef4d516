/*
 * Bukkit/Paper plugin that, when a permitted player breaks a configured ore, also breaks the
 * face-connected blocks of the same material. onBlockBreak runs a chain of gates (plugin enabled,
 * world, ore, permission, opt-out, sneak, tool, cooldown, daily limit) and then schedules a
 * VeinmineTask for the next tick. That task finds the vein, lets other plugins veto it, breaks the
 * blocks, and then updates usage, stats, tool durability, experience and effects. Player state
 * lives in concurrent maps because asynchronous timers prune cooldowns and reset daily counts
 * while the main thread reads them. Daily counts and the last reset date are saved to data.yml
 * through the StatsManager I/O executor.
 */
package dev.synozo.bvm;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class BetterVeinminer extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Set in onEnable and cleared in onDisable, so getInstance returns null while the plugin is
     * disabled.
     */
    private static BetterVeinminer instance;
    private PluginConfig config;
    private StatsManager statsManager;

    /**
     * Epoch milliseconds at which each player last passed the cooldown gate; a timer in onEnable
     * prunes old entries.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Players who opted out with /bvm toggle; entries are dropped on quit, so opting out lasts
     * only for the session.
     */
    private final Set<UUID>       disabledPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Shared with StatsManager, which receives this same map in its constructor.
     */
    private final Map<UUID, PlayerStats> playerStats = new ConcurrentHashMap<>();
    /**
     * Completed veinmines per player for the current day, saved to data.yml and cleared when the
     * date changes.
     */
    private final Map<UUID, Integer> dailyUsageTracker = new ConcurrentHashMap<>();
    /**
     * Players whose veinmine is breaking blocks right now; onBlockBreak ignores them so the
     * BlockBreakEvents the task fires itself cannot start another veinmine.
     */
    private final Set<UUID> miningPlayers = ConcurrentHashMap.newKeySet();

    /**
     * LocalDate.MIN never equals today, so the first reset check without a saved date always
     * clears the tracker and records today.
     */
    private LocalDate lastResetDate = LocalDate.MIN;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();
        config       = new PluginConfig(this);
        statsManager = new StatsManager(this, playerStats);

        for (Player p : getServer().getOnlinePlayers()) {
            // Players already online when the plugin enables get their stats loaded here;
            // computeIfAbsent keeps any entry already present.
            playerStats.computeIfAbsent(p.getUniqueId(), statsManager::load);
        }

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(statsManager, this);
        Objects.requireNonNull(getCommand("bvm")).setExecutor(this);
        Objects.requireNonNull(getCommand("bvm")).setTabCompleter(this);

        // Every 6000 ticks (five minutes at 20 ticks per second), drops cooldown entries older
        // than the longest configured cooldown, since such an entry can no longer block a
        // veinmine.
        new BukkitRunnable() {
            @Override
            public void run() {
                long cutoff = System.currentTimeMillis() - config.getMaxConfiguredCooldown();
                cooldowns.entrySet().removeIf(e -> e.getValue() < cutoff);
            }
        }.runTaskTimerAsynchronously(this, 6000L, 6000L);

        // The periodic stats save runs on the main thread, unlike the two other timers.
        new BukkitRunnable() {
            @Override
            public void run() { statsManager.saveAll(); }
        }.runTaskTimer(this, 6000L, 6000L);

        // Saved date and counts are read before the reset check, so counts from today survive a
        // restart while counts from an earlier day are cleared at once.
        loadDataYml();
        // This first check runs even with daily limits off; the repeating check below, every 2400
        // ticks (two minutes), runs only while they are on.
        checkAndApplyDailyReset();
        new BukkitRunnable() {
            @Override
            public void run() {
                if (config.isEnableDailyLimits()) checkAndApplyDailyReset();
            }
        }.runTaskTimerAsynchronously(this, 2400L, 2400L);

        getLogger().info("Better Veinminer v" + getDescription().getVersion() + " enabled!");
    }

    @Override
    public void onDisable() {
        // Timers are cancelled first so none of them touches the maps while they are saved and
        // cleared below.
        getServer().getScheduler().cancelTasks(this);
        statsManager.saveAll();
        // The data.yml write is queued with a snapshot before statsManager.shutdown() is called,
        // and the maps are cleared only after that snapshot is taken.
        saveDataYmlAsync();
        statsManager.shutdown();
        cooldowns.clear();
        disabledPlayers.clear();
        playerStats.clear();
        dailyUsageTracker.clear();
        miningPlayers.clear();
        instance = null;
        getLogger().info("Better Veinminer disabled.");
    }

    public static BetterVeinminer getInstance()   { return instance; }
    public PluginConfig           getPluginConfig() { return config; }
    public Set<UUID>              getMiningPlayers() { return miningPlayers; }
    public Map<UUID, Integer>     getDailyUsageTracker() { return dailyUsageTracker; }

    private void loadDataYml() {
        File file = new File(getDataFolder(), "data.yml");
        // A missing file leaves lastResetDate at MIN, which makes the following reset check clear
        // the tracker.
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        String raw = cfg.getString("last-daily-reset", "");
        // An empty or malformed date falls back to MIN, forcing a reset.
        try { lastResetDate = LocalDate.parse(raw); }
        catch (Exception e) { lastResetDate = LocalDate.MIN; }

        ConfigurationSection sec = cfg.getConfigurationSection("daily-usage");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                // Keys that are not valid UUIDs are skipped one by one instead of aborting the
                // load.
                try { dailyUsageTracker.put(UUID.fromString(key), sec.getInt(key)); }
                catch (IllegalArgumentException ignored) {}
            }
        }
    }

    private void checkAndApplyDailyReset() {
        // LocalDate.now() uses the JVM default time zone; with the two-minute timer the reset
        // lands up to about two minutes after local midnight.
        LocalDate today = LocalDate.now();
        if (!today.equals(lastResetDate)) {
            dailyUsageTracker.clear();
            lastResetDate = today;
            saveDataYmlAsync();
            getLogger().info("Daily veinmine limits reset for " + today + ".");
        }
    }

    private void saveDataYmlAsync() {
        // Date and counts are copied on the calling thread, so the background write stores one
        // consistent state even if the live map is changed or cleared afterwards.
        LocalDate dateSnapshot = lastResetDate;
        Map<UUID, Integer> usageSnapshot = new HashMap<>(dailyUsageTracker);
        statsManager.getIoExecutor().submit(() -> writeDataYml(dateSnapshot, usageSnapshot));
    }

    private void writeDataYml(LocalDate date, Map<UUID, Integer> usage) {
        File file = new File(getDataFolder(), "data.yml");
        // A fresh configuration replaces the whole file, so players missing from the snapshot
        // disappear; counts sit under daily-usage.<uuid>.
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("last-daily-reset", date.toString());
        usage.forEach((uuid, count) -> cfg.set("daily-usage." + uuid.toString(), count));
        try { cfg.save(file); }
        catch (IOException e) { getLogger().warning("Could not persist data.yml: " + e.getMessage()); }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handled path returns true, so Bukkit never prints the command's own usage text; no
        // arguments or an unknown subcommand fall through to the usage line at the end.
        if (!command.getName().equalsIgnoreCase("bvm")) return false;
        if (args.length >= 1) {
            switch (args[0].toLowerCase()) {
                case "reload" -> {
                    if (!sender.hasPermission("betterveinminer.admin")) {
                        sender.sendMessage("§c[BVM] You don't have permission to do that."); return true;
                    }
                    // Reload requires the admin permission, while the other subcommands require a
                    // player sender.
                    config.reload();
                    sender.sendMessage("§a[BVM] §fConfiguration reloaded."); return true;
                }
                case "toggle" -> {
                    if (sender instanceof Player player) {
                        if (!player.hasPermission("betterveinminer.use")) {
                            player.sendMessage("§c[BVM] You don't have permission to use Veinminer."); return true;
                        }
                        // remove returns true only if the player was opted out, so one call both
                        // tests and flips the state.
                        if (disabledPlayers.remove(player.getUniqueId())) player.sendMessage("§a[BVM] §fVeinminer §aENABLED§f.");
                        else { disabledPlayers.add(player.getUniqueId()); player.sendMessage("§a[BVM] §fVeinminer §cDISABLED§f."); }
                    } else sender.sendMessage("§c[BVM] This command is player-only.");
                    return true;
                }
                case "stats" -> {
                    if (sender instanceof Player player) showStats(player);
                    else sender.sendMessage("§c[BVM] This command is player-only.");
                    return true;
                }
                case "tier" -> {
                    if (sender instanceof Player player) showTierInfo(player);
                    else sender.sendMessage("§c[BVM] This command is player-only.");
                    return true;
                }
            }
        }
        sender.sendMessage("§e[BVM] §fUsage: /bvm <reload|toggle|stats|tier>"); return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and suggestions depend on permissions, not on what
        // has been typed so far.
        if (args.length == 1) {
            List<String> list = new ArrayList<>();
            if (sender.hasPermission("betterveinminer.use")) { list.add("toggle"); list.add("stats"); list.add("tier"); }
            if (sender.hasPermission("betterveinminer.admin")) list.add("reload");
            return list;
        }
        return Collections.emptyList();
    }

    private void showStats(Player player) {
        // A player without loaded stats is shown a fresh PlayerStats with all counts at zero.
        PlayerStats stats = playerStats.getOrDefault(player.getUniqueId(), new PlayerStats());
        int tier = stats.calculateTier(config);
        String msg = config.getMessage("stats")
                .replace("{blocks}", String.valueOf(stats.getBlocksMined()))
                .replace("{tier}", String.valueOf(tier))
                .replace("{uses}", String.valueOf(stats.getVeinminesUsed()));
        player.sendMessage(msg);
    }

    private void showTierInfo(Player player) {
        PlayerStats stats = playerStats.getOrDefault(player.getUniqueId(), new PlayerStats());
        int tier = stats.calculateTier(config);
        // With tiers disabled the global maximum is shown; tier 4 is treated as the top, matching
        // the highest value calculateTier returns.
        int maxBlocks = config.isEnableTierSystem() ? config.getTierMaxBlocks(tier) : config.getMaxBlocks();
        long nextThreshold = config.isEnableTierSystem() ? config.getTierThreshold(tier + 1) : Long.MAX_VALUE;
        // Example: next threshold 500 with 320 mined gives 180; max(0, ...) keeps the figure from
        // going negative.
        long blocksNeeded = Math.max(0, nextThreshold - stats.getBlocksMined());
        player.sendMessage("§a[BVM] Tier Info:");
        player.sendMessage("§f  Current Tier: §e" + tier); player.sendMessage("§f  Max Blocks: §e" + maxBlocks);
        if (tier < 4) player.sendMessage("§f  Blocks for next tier: §e" + blocksNeeded);
        else player.sendMessage("§f  You're at maximum tier!");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uid = event.getPlayer().getUniqueId();
        // Cooldown and opt-out are forgotten on quit, while daily usage stays, so rejoining does
        // not reset the day's count.
        disabledPlayers.remove(uid);
        cooldowns.remove(uid);
        miningPlayers.remove(uid);
    }

    /**
     * HIGH priority with ignoreCancelled means a break already cancelled by an earlier listener
     * never starts a veinmine.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!config.isEnabled()) return;

        Player player = event.getPlayer();
        Block block = event.getBlock();
        UUID playerUUID = player.getUniqueId();

        // Blocks broken by a running VeinmineTask fire this event again; returning here stops them
        // from chaining into new veinmines.
        if (miningPlayers.contains(playerUUID)) return;

        if (!config.isWorldAllowed(block.getWorld())) return;

        Material oreType = block.getType();
        // Block data is captured now because the task runs a tick later, after this break has
        // normally removed the origin block.
        BlockData oreData = block.getBlockData();
        // Cheap material check first — avoids hasPermission call for non-ores
        if (!config.isOre(oreType)) return;
        if (!player.hasPermission("betterveinminer.use")) return;
        if (disabledPlayers.contains(playerUUID)) return;
        if (config.isRequireSneak() && !player.isSneaking()) return;

        // The slot index is kept so the task can re-read the item from the same slot a tick later.
        int toolSlot = player.getInventory().getHeldItemSlot();
        ItemStack tool = player.getInventory().getItemInMainHand();

        if (config.isRequirePickaxe() && !isPickaxe(tool)) return;

        // Cooldown check
        long now = System.currentTimeMillis();
        Long lastUse = cooldowns.get(playerUUID);
        // When enabled, the per-ore cooldown replaces the permission-based one. Example: last use
        // 1000 ms ago with a 3000 ms cooldown leaves 2000 ms, shown in the action bar.
        long requiredCooldown = config.isEnablePerOreCooldown() ? config.getOreCooldown(oreType) : getEffectiveCooldown(player);
        if (lastUse != null && (now - lastUse) < requiredCooldown) {
            long remaining = requiredCooldown - (now - lastUse);
            String msg = config.getMessage("cooldown").replace("{remaining}", String.valueOf(remaining));
            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(msg));
            return;
        }
        // The cooldown is recorded before the daily-limit check and before the vein is scanned, so
        // a refused or empty veinmine still starts it.
        cooldowns.put(playerUUID, now);

        // Daily limit check
        if (config.isEnableDailyLimits()) {
            int dailyCount = dailyUsageTracker.getOrDefault(playerUUID, 0);
            // The count grows only after a successful veinmine, so a limit of 10 allows exactly
            // ten per day.
            if (dailyCount >= config.getDailyVeinminesLimit()) {
                player.sendMessage(config.getMessage("daily-limit"));
                return;
            }
        }

        // runTask defers to the next tick, so the original break finishes first and the origin
        // block is left to the normal event.
        new VeinmineTask(player, toolSlot, block, oreType, oreData, tool).runTask(this);
    }

    /**
     * Holds the state captured at break time and performs the vein break one tick later on the
     * main thread.
     */
    class VeinmineTask extends BukkitRunnable {
        private final Player player;
        private final int toolSlot;
        private final Block origin;
        private final Material oreType;
        private final BlockData oreData;
        private final ItemStack tool;

        VeinmineTask(Player player, int toolSlot, Block origin, Material oreType, BlockData oreData, ItemStack tool) {
            this.player = player;
            this.toolSlot = toolSlot;
            this.origin = origin;
            this.oreType = oreType;
            this.oreData = oreData;
            this.tool = tool;
        }

        @Override
        public void run() {
            // The player may have left during the one-tick delay.
            if (!player.isOnline()) return;

            PluginConfig cfg = getPluginConfig();
            UUID playerUUID = player.getUniqueId();

            // Permission overrides and the tier system are evaluated here, at run time, not at
            // event time.
            int maxBlocks = getEffectiveMaxBlocks(player);

            // Breadth-first flood fill over face-adjacent blocks of the same type.
            int[][] FACES = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
            // Insertion order is kept, so blocks later break in breadth-first order, nearest to
            // the origin first.
            Set<Block>  toBreak = new LinkedHashSet<>();
            Set<Block>  visited = new HashSet<>();
            Queue<Block> queue   = new ArrayDeque<>();
            // The origin is seeded without a type check because it has usually turned to air by
            // now; only neighbours must match oreType, and they are compared by Material alone.
            queue.add(origin);
            visited.add(origin);
            // visited also counts non-matching neighbours, so this caps block lookups; with
            // maxBlocks 64, at most 256 positions are inspected.
            int visitedCap = maxBlocks * 4; // safety cap

            outer:
            while (!queue.isEmpty()) {
                Block current = queue.poll();
                toBreak.add(current);
                // The origin counts toward maxBlocks, so maxBlocks 1 leaves no extra blocks and
                // the task ends below.
                if (toBreak.size() >= maxBlocks) break;
                for (int[] d : FACES) {
                    Block nb = current.getRelative(d[0], d[1], d[2]);
                    if (!visited.contains(nb)) {
                        visited.add(nb);
                        if (nb.getType() == oreType) queue.add(nb);
                        if (visited.size() >= visitedCap) break outer;
                    }
                }
            }

            // Exclude origin block (breaking it is handled by the original event)
            List<Block> extraBlocks = new ArrayList<>();
            for (Block b : toBreak) if (!b.equals(origin)) extraBlocks.add(b);
            if (extraBlocks.isEmpty()) return;

            // Calculate EXP
            int expReward = 0;
            if (cfg.isCustomExpEnabled()) {
                double oreMultiplier = cfg.isEnableOreMultipliers() ? cfg.getOreMultiplier(oreType) : 1.0;
                int fortuneBonus = cfg.isMultiplyExpByFortune() ? getFortuneLevel(tool) : 0;
                // The long cast keeps the per-block product from overflowing int. Example: base 2,
                // 1 per block, 5 extra blocks, multiplier 1.5 and Fortune III give (2 + 5) * 1.5 *
                // 4 = 42. Fortune is read from the tool captured at break time.
                expReward = (int) Math.round((cfg.getBaseExp() + (long) cfg.getExpPerExtraBlock() * extraBlocks.size()) * oreMultiplier * (1 + fortuneBonus));
            }

            BetterVeinmineEvent bvEvent = new BetterVeinmineEvent(player, extraBlocks, oreType, expReward);
            // Listeners can cancel the whole veinmine before anything is broken, or change the exp
            // reward.
            getServer().getPluginManager().callEvent(bvEvent);
            if (bvEvent.isCancelled()) return;
            expReward = bvEvent.getExpReward();

            // The guard is added just before the synthetic break events and removed in finally, so
            // an exception from another listener cannot leave the player ignored by onBlockBreak
            // for good.
            getMiningPlayers().add(playerUUID);
            int extraCount = 0;
            try {
                // Fire a break event per block so other plugins can veto it
                for (Block b : extraBlocks) {
                    // Each extra block gets its own event; a cancelled one is skipped while the
                    // rest still break.
                    BlockBreakEvent bbe = new BlockBreakEvent(b, player);
                    getServer().getPluginManager().callEvent(bbe);
                    if (bbe.isCancelled()) continue;

                    // use fresh tool from slot
                    ItemStack currentTool = player.getInventory().getItem(toolSlot);
                    // The slot is re-read for each block so drops reflect the item held now; an
                    // emptied slot falls back to the item captured at break time.
                    ItemStack toolToUse = (currentTool != null && !currentTool.getType().isAir()) ? currentTool : tool;
                    b.breakNaturally(toolToUse);
                    extraCount++;
                }
            } finally {
                getMiningPlayers().remove(playerUUID);
            }

            // If every block was vetoed, no usage, stats, damage, exp or effects are applied,
            // although the cooldown has already started.
            if (extraCount == 0) return;

            // daily usage tracker
            if (cfg.isEnableDailyLimits()) getDailyUsageTracker().merge(playerUUID, 1, Integer::sum);

            // counting stats
            PlayerStats stats = playerStats.computeIfAbsent(playerUUID, k -> new PlayerStats());
            // The +1 counts the origin block, which the original event broke.
            stats.addBlocksMined(extraCount + 1);
            stats.incrementVeinmines();
            int newTier = stats.calculateTier(cfg);
            // Compared with the stored tier, so the message fires once per tier gained;
            // currentTier is never lowered here.
            if (newTier > stats.getCurrentTier()) {
                stats.setCurrentTier(newTier);
                int newMaxBlocks = cfg.isEnableTierSystem() ? cfg.getTierMaxBlocks(newTier) : cfg.getMaxBlocks();
                String tierMsg = cfg.getMessage("tier-up")
                        .replace("{tier}", String.valueOf(newTier))
                        .replace("{blocks}", String.valueOf(newMaxBlocks));
                player.sendMessage(tierMsg);
            }

            // Apply durability damage for the extra blocks; the tool breaks with a sound once exhausted.
            // Items without durability and unbreakable tools take no damage.
            if (cfg.isDamageTool() && tool != null && !tool.getType().isAir()) {
                ItemStack currentTool = player.getInventory().getItem(toolSlot);
                // isSimilar checks that the slot still holds a matching item; if the player
                // switched items, no damage is applied.
                if (currentTool != null && currentTool.isSimilar(tool)) {
                    ItemMeta meta = currentTool.getItemMeta();
                    if (meta instanceof Damageable damageable && currentTool.getType().getMaxDurability() > 0 && !meta.isUnbreakable()) {
                        int unbreakingLevel = getUnbreakingLevel(currentTool);
                        // Damage is rolled once for all extra blocks together, not per block
                        // event.
                        int damage = calcDamage(extraCount, cfg.getDamageMultiplier(), unbreakingLevel);
                        int newDamage = damageable.getDamage() + damage;
                        int maxDurability = currentTool.getType().getMaxDurability();
                        // Example: max 250, current damage 240 and 12 new points give 252, so the
                        // item is removed and the break sound plays instead of storing the damage.
                        if (newDamage >= maxDurability) {
                            player.getInventory().setItem(toolSlot, null);
                            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
                        } else {
                            damageable.setDamage(newDamage);
                            // The edited meta must be written back and the stack set into the slot
                            // for the change to take effect.
                            currentTool.setItemMeta(meta);
                            player.getInventory().setItem(toolSlot, currentTool);
                        }
                    }
                }
            }

            // The reward may have been changed by a listener of the custom event; only positive
            // values are granted.
            if (cfg.isCustomExpEnabled() && expReward > 0) player.giveExp(expReward);

            // add particle effect if enabled
            if (cfg.isParticleEffect()) {
                try {
                    Particle particle = Particle.valueOf(cfg.getParticleType());
                    // BLOCK particles need block data, so the ore data captured at break time
                    // supplies the texture.
                    if (particle == Particle.BLOCK) {
                        origin.getWorld().spawnParticle(particle, origin.getLocation().add(0.5, 0.5, 0.5), 30, 0.5, 0.5, 0.5, cfg.getParticleSpeed(), oreData);
                    } else {
                        origin.getWorld().spawnParticle(particle, origin.getLocation().add(0.5, 0.5, 0.5), 30, 0.5, 0.5, 0.5, cfg.getParticleSpeed());
                    }
                } catch (IllegalArgumentException e) {
                    // An unknown particle name falls back to BLOCK particles of the ore.
                    origin.getWorld().spawnParticle(Particle.BLOCK, origin.getLocation().add(0.5, 0.5, 0.5), 30, 0.5, 0.5, 0.5, cfg.getParticleSpeed(), oreData);
                }
            }

            // add sound effect if enabled
            if (cfg.isSoundEffect()) {
                try {
                    Sound sound = Sound.valueOf(cfg.getCompletionSound());
                    player.playSound(player.getLocation(), sound, 1f, 0.85f);
                } catch (IllegalArgumentException e) {
                    // An unknown sound name falls back to the stone break sound at the same volume
                    // and pitch.
                    player.playSound(player.getLocation(), Sound.BLOCK_STONE_BREAK, 1f, 0.85f);
                }
            }

            // The count includes the origin block.
            String rawMsg = cfg.getMessage("veinmine-success").replace("{count}", String.valueOf(extraCount + 1));
            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(rawMsg));
        }

        private int getUnbreakingLevel(ItemStack item) {
            return item.getEnchantmentLevel(Enchantment.UNBREAKING);
        }

        private int getFortuneLevel(ItemStack item) {
            if (item == null || item.getType().isAir()) return 0;
            return item.getEnchantmentLevel(Enchantment.FORTUNE);
        }

        /**
         * calculate total damage using Unbreaking probability.
         */
        private int calcDamage(int hits, double multiplier, int unbreakingLevel) {
            // Zero or negative hits cause no damage.
            if (hits <= 0) return 0;
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            // Each point of wear lands with probability 1/(level+1), so Unbreaking III gives 0.25.
            double prob          = unbreakingLevel > 0 ? 1.0 / (unbreakingLevel + 1) : 1.0;
            double effectiveHits = hits * multiplier;
            int    fullHits      = (int) effectiveHits;
            // The fractional part of hits * multiplier becomes one extra roll scaled by that
            // fraction. Example: 5 hits at 1.5 give 7 full rolls plus one at 0.5 * prob; with
            // Unbreaking III the expected damage is 7.5 * 0.25 = 1.875.
            double remainder     = effectiveHits - fullHits;
            int damage = 0;
            for (int i = 0; i < fullHits; i++) {
                if (rng.nextDouble() < prob) damage++;
            }
            if (remainder > 0 && rng.nextDouble() < remainder * prob) damage++;
            return damage;
        }
    }

    /**
     * Returns the cooldown of the first matching permission in config.permission-cooldowns.
     * Falls back to the global cooldown-ms.
     */
    private long getEffectiveCooldown(Player player) {
        // Entries are tried in the map's iteration order, so when a player holds several listed
        // permissions, that order decides which cooldown wins.
        for (Map.Entry<String, Long> entry : config.getPermissionCooldowns().entrySet()) {
            if (player.hasPermission(entry.getKey())) return entry.getValue();
        }
        return config.getCooldownMs();
    }

    private int getEffectiveMaxBlocks(Player player) {
        // Permission limits take precedence over the tier system; as with the cooldown lookup, the
        // first granted entry wins.
        for (Map.Entry<String, Integer> entry : config.getPermissionMaxBlocks().entrySet()) {
            if (player.hasPermission(entry.getKey())) return entry.getValue();
        }
        if (config.isEnableTierSystem()) {
            PlayerStats stats = playerStats.getOrDefault(player.getUniqueId(), new PlayerStats());
            // The tier is recalculated from blocks mined rather than taken from the stored
            // currentTier.
            int tier = stats.calculateTier(config);
            return config.getTierMaxBlocks(tier);
        }
        return config.getMaxBlocks();
    }

    private boolean isPickaxe(ItemStack item) {
        // The configured whitelist decides, so any listed material is accepted, not only pickaxes.
        if (item == null || item.getType().isAir()) return false;
        return config.getToolWhitelist().contains(item.getType());
    }
}
