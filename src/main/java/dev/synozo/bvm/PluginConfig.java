/*
 * Reads the plugin's config file into typed fields, bounding some numbers to fixed ranges and
 * turning material-name strings into Material values. Names that do not parse are logged and
 * skipped. The getters then answer lookups, and most of them fall back to the global max-blocks or
 * cooldown when a key, tier or material has no entry. The constructor calls reload(), so every
 * field is set before any getter can run. Each reload replaces all maps and sets with new
 * instances, so entries removed from the file vanish rather than linger.
 */
package dev.synozo.bvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed wrapper around {@link FileConfiguration} with immediate validation on reload.
 */
public class PluginConfig {

    /**
     * Source of both the FileConfiguration and the logger used for warnings about bad material
     * names.
     */
    private final JavaPlugin plugin;

    private boolean enabled;
    private boolean requireSneak;
    private boolean requirePickaxe;
    /**
     * Bounded to 1..1000 on load; also the fallback for tier, permission and other max-block
     * lookups.
     */
    private int maxBlocks;
    /**
     * Bounded to 0..300000 ms on load; also the default for per-ore and permission cooldowns.
     */
    private long cooldownMs;
    private boolean damageTool;
    private double damageMultiplier;
    private boolean particleEffect;
    private boolean soundEffect;

    private String particleType;
    private String particleColor;
    private double particleSpeed;

    private String completionSound;
    private String warningSound;

    private boolean enableTierSystem;
    /**
     * Keyed by tier 1 to 4; tier 1 is always 0 and the others come from the file without bounds.
     */
    private Map<Integer, Long> tierThresholds;
    private Map<Integer, Integer> tierMaxBlocks;

    private boolean enableOreMultipliers;
    private Map<Material, Double> oreMultipliers;

    private boolean enablePerOreCooldown;
    private Map<Material, Long> perOreCooldowns;

    /**
     * Insertion-ordered, so iteration follows the descending max-blocks order built in reload().
     */
    private Map<String, Integer> permissionMaxBlocks;
    private Map<String, Long> permissionCooldowns;

    private boolean enableDailyLimits;
    private int dailyVeinminesLimit;

    private Map<String, String> messages;

    private boolean customExpEnabled;
    private int baseExp;
    private int expPerExtraBlock;
    private boolean multiplyExpByFortune;

    private Set<String> whitelistWorlds;
    private Set<String> blacklistWorlds;
    private Set<Material> oreTypes;
    private Set<Material> toolWhitelist;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reload config from disk and clamp/validate all values immediately.
     */
    public void reload() {
        // Re-reads the file from disk first; getConfig() alone would keep returning the copy
        // already in memory.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        this.enabled = cfg.getBoolean("enabled", true);
        this.requireSneak = cfg.getBoolean("require-sneak", true);
        this.requirePickaxe = cfg.getBoolean("require-pickaxe", true);
        // A file value of 5000 becomes 1000 and a value of 0 becomes 1.
        this.maxBlocks = clamp(cfg.getInt("max-blocks", 64), 1, 1000);
        this.cooldownMs = clampL(cfg.getLong("cooldown-ms", 200L), 0L, 300_000L);
        this.damageTool = cfg.getBoolean("damage-tool", true);
        // A value of 0 becomes 0.1 and 25 becomes 10.0.
        this.damageMultiplier = clampD(cfg.getDouble("damage-multiplier", 1.0), 0.1, 10.0);
        this.particleEffect = cfg.getBoolean("particle-effect", true);
        this.soundEffect = cfg.getBoolean("sound-effect", true);

        this.particleType = cfg.getString("effects.particle-type", "BLOCK");
        this.particleColor = cfg.getString("effects.particle-color", "0xFFFFFF");
        this.particleSpeed = cfg.getDouble("effects.particle-speed", 1.0);
        this.completionSound = cfg.getString("effects.completion-sound", "BLOCK_STONE_BREAK");
        this.warningSound = cfg.getString("effects.warning-sound", "ENTITY_ITEM_PICKUP");

        this.enableTierSystem = cfg.getBoolean("tier-system.enabled", true);
        // A fresh map each time, so a tier entry from an earlier load never survives a reload.
        this.tierThresholds = new HashMap<>();
        this.tierThresholds.put(1, 0L);
        this.tierThresholds.put(2, cfg.getLong("tier-system.tier-2-threshold", 100000L));
        this.tierThresholds.put(3, cfg.getLong("tier-system.tier-3-threshold", 500000L));
        this.tierThresholds.put(4, cfg.getLong("tier-system.tier-4-threshold", 1000000L));

        this.tierMaxBlocks = new HashMap<>();
        this.tierMaxBlocks.put(1, cfg.getInt("tier-system.tier-1-max-blocks", 32));
        this.tierMaxBlocks.put(2, cfg.getInt("tier-system.tier-2-max-blocks", 64));
        this.tierMaxBlocks.put(3, cfg.getInt("tier-system.tier-3-max-blocks", 128));
        this.tierMaxBlocks.put(4, cfg.getInt("tier-system.tier-4-max-blocks", 256));

        this.enableOreMultipliers = cfg.getBoolean("ore-multipliers.enabled", true);
        this.oreMultipliers = new HashMap<>();
        // When the section is absent the map stays empty and getOreMultiplier returns 1.0 for
        // every material.
        ConfigurationSection multSection = cfg.getConfigurationSection("ore-multipliers.multipliers");
        if (multSection != null) {
            for (String key : multSection.getKeys(false)) {
                try {
                    // The key is uppercased, so "iron_ore" resolves to IRON_ORE; an unknown name
                    // throws IllegalArgumentException, which the catch below turns into a warning.
                    Material mat = Material.valueOf(key.toUpperCase());
                    // The value is read by its full path from the root config, using the original
                    // key casing.
                    double mult = cfg.getDouble("ore-multipliers.multipliers." + key, 1.0);
                    this.oreMultipliers.put(mat, mult);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid ore material for multiplier: " + key);
                }
            }
        }

        this.enablePerOreCooldown = cfg.getBoolean("per-ore-cooldowns.enabled", false);
        this.perOreCooldowns = new HashMap<>();
        ConfigurationSection cooldownSection = cfg.getConfigurationSection("per-ore-cooldowns.cooldowns");
        if (cooldownSection != null) {
            for (String key : cooldownSection.getKeys(false)) {
                try {
                    Material mat = Material.valueOf(key.toUpperCase());
                    // Entries without a numeric value default to the global cooldown; this only
                    // works because cooldownMs is assigned earlier in this method.
                    long cd = cfg.getLong("per-ore-cooldowns.cooldowns." + key, this.cooldownMs);
                    this.perOreCooldowns.put(mat, cd);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid ore material for cooldown: " + key);
                }
            }
        }

        this.permissionMaxBlocks = new LinkedHashMap<>();
        this.permissionCooldowns = new LinkedHashMap<>();
        ConfigurationSection permSection = cfg.getConfigurationSection("permission-levels");
        if (permSection != null) {
            // Orders permission keys by max-blocks, highest first: with vip at 128 and mvp at 256,
            // mvp is inserted first.
            permSection.getKeys(false).stream()
                    .sorted((a, b) -> {
                        // A key without its own max-blocks sorts as if it had the global maxBlocks
                        // value.
                        int mA = cfg.getInt("permission-levels." + a + ".max-blocks", this.maxBlocks);
                        int mB = cfg.getInt("permission-levels." + b + ".max-blocks", this.maxBlocks);
                        return Integer.compare(mB, mA);
                    })
                    .forEach(perm -> {
                        int maxB = cfg.getInt("permission-levels." + perm + ".max-blocks", this.maxBlocks);
                        // Cooldown values are not bounded here, unlike the global cooldown.
                        long cd = cfg.getLong("permission-levels." + perm + ".cooldown-ms", this.cooldownMs);
                        this.permissionMaxBlocks.put(perm, maxB);
                        this.permissionCooldowns.put(perm, cd);
                    });
        }

        this.enableDailyLimits = cfg.getBoolean("daily-limits.enabled", false);
        // Bounded to 1..100000 uses per day.
        this.dailyVeinminesLimit = clamp(cfg.getInt("daily-limits.limit-per-day", 10), 1, 100_000);

        this.messages = new HashMap<>();
        // Defaults use § colour codes and brace placeholders such as {count}; nothing in this
        // class substitutes them.
        this.messages.put("veinmine-success", cfg.getString("messages.veinmine-success", "§a[VM] §fBroke §e{count} §fblocks!"));
        this.messages.put("cooldown", cfg.getString("messages.cooldown", "§c[VM] §fCooldown: §e{remaining}ms"));
        this.messages.put("tier-up", cfg.getString("messages.tier-up", "§6[VM] §fYou reached §eTier {tier}§f! New max blocks: §e{blocks}"));
        this.messages.put("daily-limit", cfg.getString("messages.daily-limit", "§c[VM] §fDaily limit reached! Come back tomorrow."));
        this.messages.put("stats", cfg.getString("messages.stats", "§a[VM] Stats: §fBlocks: §e{blocks}§f | Tier: §e{tier}§f | Veinmines: §e{uses}"));

        this.customExpEnabled = cfg.getBoolean("exp-settings.enabled", false);
        this.baseExp = clamp(cfg.getInt("exp-settings.base-exp", 10), 0, 10_000);
        this.expPerExtraBlock = clamp(cfg.getInt("exp-settings.per-extra-block", 5), 0, 1_000);
        this.multiplyExpByFortune = cfg.getBoolean("exp-settings.multiply-by-fortune", true);

        // Converting the lists to sets collapses duplicate world names; a missing key yields an
        // empty set.
        this.whitelistWorlds = new HashSet<>(cfg.getStringList("whitelist-worlds"));
        this.blacklistWorlds = new HashSet<>(cfg.getStringList("blacklist-worlds"));

        this.oreTypes = new HashSet<>();
        // Unknown ore names are logged and left out, so isOre returns false for them.
        for (String name : cfg.getStringList("ore-types")) {
            try {
                this.oreTypes.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid ore type in config: " + name);
            }
        }

        this.toolWhitelist = new HashSet<>();
        for (String name : cfg.getStringList("tool-whitelist")) {
            try {
                this.toolWhitelist.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid tool type in config: " + name);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRequireSneak() {
        return requireSneak;
    }

    public boolean isRequirePickaxe() {
        return requirePickaxe;
    }

    public int getMaxBlocks() {
        return maxBlocks;
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public boolean isDamageTool() {
        return damageTool;
    }

    public double getDamageMultiplier() {
        return damageMultiplier;
    }

    public boolean isParticleEffect() {
        return particleEffect;
    }

    public boolean isSoundEffect() {
        return soundEffect;
    }

    /**
     * Returns the live set held by this object, not a copy.
     */
    public Set<Material> getToolWhitelist() {
        return toolWhitelist;
    }

    public String getParticleType() {
        return particleType;
    }

    public String getParticleColor() {
        return particleColor;
    }

    public double getParticleSpeed() {
        return particleSpeed;
    }

    public String getCompletionSound() {
        return completionSound;
    }

    public String getWarningSound() {
        return warningSound;
    }

    public boolean isEnableTierSystem() {
        return enableTierSystem;
    }

    /**
     * Tiers outside 1 to 4 fall back to the global max-blocks value.
     */
    public int getTierMaxBlocks(int tier) {
        return tierMaxBlocks.getOrDefault(tier, this.maxBlocks);
    }

    /**
     * An unknown tier reports threshold 0, the same as tier 1.
     */
    public long getTierThreshold(int tier) {
        return tierThresholds.getOrDefault(tier, 0L);
    }

    public boolean isEnableOreMultipliers() {
        return enableOreMultipliers;
    }

    /**
     * 1.0 for a material with no configured multiplier.
     */
    public double getOreMultiplier(Material mat) {
        return oreMultipliers.getOrDefault(mat, 1.0);
    }

    public boolean isEnablePerOreCooldown() {
        return enablePerOreCooldown;
    }

    /**
     * Looks up the map whether or not isEnablePerOreCooldown() is true; a material with no entry
     * gets the global cooldown.
     */
    public long getOreCooldown(Material mat) {
        return perOreCooldowns.getOrDefault(mat, this.cooldownMs);
    }

    /**
     * Return the largest configured cooldown: the global one, the per-ore ones
     * (when enabled) and the permission-level ones.
     */
    public long getMaxConfiguredCooldown() {
        // Starts from the global cooldown, so the result is never below it: with a global 200,
        // per-ore 500 and permission 1000, the result is 1000.
        long max = this.cooldownMs;
        // Per-ore values count only when that feature is enabled.
        if (enablePerOreCooldown) {
            for (long cd : perOreCooldowns.values()) {
                max = Math.max(max, cd);
            }
        }
        // Permission-level cooldowns are always included, since they have no enable flag.
        for (long cd : permissionCooldowns.values()) {
            max = Math.max(max, cd);
        }
        return max;
    }

    public Map<String, Integer> getPermissionMaxBlocks() {
        return permissionMaxBlocks;
    }

    public Map<String, Long> getPermissionCooldowns() {
        return permissionCooldowns;
    }

    /**
     * A permission key with no entry gets the global max-blocks value.
     */
    public int getPermissionMaxBlocks(String perm) {
        return permissionMaxBlocks.getOrDefault(perm, this.maxBlocks);
    }

    public long getPermissionCooldown(String perm) {
        return permissionCooldowns.getOrDefault(perm, this.cooldownMs);
    }

    public boolean isEnableDailyLimits() {
        return enableDailyLimits;
    }

    public int getDailyVeinminesLimit() {
        return dailyVeinminesLimit;
    }

    /**
     * Only the five keys filled in reload() have text; any other key yields an empty string.
     */
    public String getMessage(String key) {
        return messages.getOrDefault(key, "");
    }

    public boolean isCustomExpEnabled() {
        return customExpEnabled;
    }

    public int getBaseExp() {
        return baseExp;
    }

    public int getExpPerExtraBlock() {
        return expPerExtraBlock;
    }

    public boolean isMultiplyExpByFortune() {
        return multiplyExpByFortune;
    }

    /**
     * A non-empty whitelist takes precedence and the blacklist is then ignored; with whitelist
     * [world] and blacklist [world], "world" is allowed and "nether" is not.
     */
    public boolean isWorldAllowed(World world) {
        String name = world.getName();
        if (!whitelistWorlds.isEmpty()) {
            return whitelistWorlds.contains(name);
        }
        // With both lists empty, every world is allowed.
        if (!blacklistWorlds.isEmpty()) {
            return !blacklistWorlds.contains(name);
        }
        return true;
    }

    /**
     * Exact set membership, so only names that parsed on the last reload match.
     */
    public boolean isOre(Material material) {
        return oreTypes.contains(material);
    }

    /**
     * Applies the upper bound and then the lower one: clamp(1500, 1, 1000) gives 1000 and
     * clamp(-3, 1, 1000) gives 1.
     */
    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    private static long clampL(long val, long min, long max) {
        return Math.max(min, Math.min(max, val));
    }

    private static double clampD(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
