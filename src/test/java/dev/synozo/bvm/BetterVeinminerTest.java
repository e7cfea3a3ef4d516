/*
 * End-to-end tests of the veinmine plug-in: each test starts it on a StandinServer rooted in a
 * fresh temporary folder, feeds it console lines and checks the printed output and the files under
 * plugins/BetterVeinminer. The helpers share three fields. bytes collects everything the server
 * prints and is reset before each start and run, so a helper returns only what its own lines
 * printed. server is the one running instance. Call start before run or veinmine, and call stop
 * before reading files the plug-in writes when disabled.
 */
package dev.synozo.bvm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.synozo.stubs.StandinServer;

/** Drives the plug-in through the stand-in server, which loads it from the test class path. */
class BetterVeinminerTest {
    @TempDir
    File dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandinServer server;

    private File data(String name) { return new File(dir, "plugins/BetterVeinminer/" + name); }

    /** Writes the default config.yml with each path set to the value that follows it. */
    private void edit(Object... edits) throws Exception {
        File config = data("config.yml");
        config.getParentFile().mkdirs();
        // Each call starts again from the default config.yml on the class path, so only this
        // call's edits differ from the defaults and earlier edits are lost.
        Files.write(config.toPath(), getClass().getResourceAsStream("/config.yml").readAllBytes());
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(config);
        // Arguments alternate path and value, as in edit("max-blocks", 5, "enabled", false); an
        // odd count throws ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < edits.length; i += 2) cfg.set((String) edits[i], edits[i + 1]);
        cfg.save(config);
    }

    /** Starts a new server, after the edits of config.yml if any are given; returns what it printed. */
    private String start(Object... edits) throws Exception {
        if (edits.length > 0) edit(edits);
        // The old plug-in is disabled before the new one loads, so whatever it saves on disable is
        // on disk for the new instance to read, as the daily-limit test needs.
        stop();
        bytes.reset();
        server = new StandinServer(dir, new PrintStream(bytes, true, UTF_8));
        // The plug-in's plugin.yml and classes come from the test class path; the returned text is
        // what enabling printed, such as config warnings.
        server.load(getClass().getClassLoader());
        return bytes.toString(UTF_8);
    }

    @AfterEach
    void stop() {
        // Also called from start; setting server to null makes a second call do nothing.
        if (server != null) server.stop();
        server = null;
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        bytes.reset();
        for (String line : lines) server.run(line);
        String out = bytes.toString(UTF_8);
        // StandinServer prints "error:" when a line throws, so a mistyped console line fails the
        // test here and not at a later assertion.
        assertFalse(out.contains("error:"), out);
        return out;
    }

    /** A sneaking alice with a diamond pickaxe, after the setup lines, breaks a corner of a 2 x 2 x length diamond vein. */
    private String veinmine(int length, String... setup) {
        // join reuses alice's Player on the same server, so earlier perm and op lines still hold;
        // give replaces the held item every time.
        run("join alice", "sneak alice true", "give alice DIAMOND_PICKAXE");
        run(setup);
        // Fills x and y from 0 to 1 and z from 0 to length-1, so the vein holds 4 x length ore;
        // length 1 gives 4, the origin and 3 extra blocks. Only the fill and break output is
        // returned.
        return run("fill world 0 0 0 1 1 " + (length - 1) + " DIAMOND_ORE", "break alice 0 0 0");
    }

    private static void awaitFile(File file, String text) throws Exception {
        // Polls 100 times at 50 ms, about five seconds, since the file may not exist yet or may
        // still hold an older count.
        for (int i = 0; i < 100; i++) {
            if (file.exists() && Files.readString(file.toPath()).contains(text)) return;
            Thread.sleep(50);
        }
        fail(file + " never held " + text);
    }

    private File statsFile() {
        // Offline-mode servers give a player the name-based UUID of "OfflinePlayer:" plus the
        // name, and the stats file is expected under that UUID.
        return data("stats/" + UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(UTF_8)) + ".yml");
    }

    @Test
    void enableWritesTheConfigAndDisableSavesStatsAndData() throws Exception {
        assertTrue(start().contains("[BetterVeinminer] Better Veinminer v1.0 enabled!"));
        assertTrue(Files.readString(data("config.yml").toPath()).contains("max-blocks: 64"));
        veinmine(1);
        run("reload");
        assertTrue(run("as alice /bvm stats").contains("Blocks: 4 | Tier: 1 | Veinmines: 1"));
        // Stopping disables the plug-in, which must write the stats file and data.yml checked
        // next.
        stop();
        assertTrue(Files.readString(statsFile().toPath()).contains("blocks-mined: 4"));
        assertTrue(data("data.yml").exists());
    }

    @Test
    void veinmineBreaksTheConnectedOreUpToMaxBlocks() throws Exception {
        start("cooldown-ms", 0, "tier-system.enabled", false, "max-blocks", 5);
        // A vein of 8 diamond ore under max-blocks 5, with a coal ore on top and another diamond
        // ore touching it only along an edge; 9 diamond ore minus 5 broken leaves 4.
        String out = veinmine(2, "fill world 0 2 0 0 2 0 COAL_ORE", "fill world 2 2 0 2 2 0 DIAMOND_ORE");
        assertTrue(out.contains("[alice action bar] [VM] Broke 5 blocks!"), out);
        assertTrue(out.contains("[world particle] BLOCK x30") && out.contains("[alice sound] BLOCK_STONE_BREAK"), out);
        // Three of the vein and the diagonal one stay, and the extra breaks start no veinmine of their own.
        assertTrue(run("tick", "count world DIAMOND_ORE").contains("[world] 4 DIAMOND_ORE"));
        assertTrue(run("count world COAL_ORE").contains("[world] 1 COAL_ORE"));
    }

    @Test
    void rulesStopAVeinmine() throws Exception {
        for (String setup : List.of("sneak alice false", "as alice /bvm toggle", "perm alice betterveinminer.use false")) {
            // start() without edits keeps the same config, so each setup line is tried alone on a
            // fresh server with default settings.
            start();
            assertFalse(veinmine(1, setup).contains("Broke"), setup);
        }
        // Each pair is applied alone, since edit recopies the defaults; any one of them must stop
        // the veinmine.
        Object[][] edits = {{"enabled", false}, {"whitelist-worlds", List.of("nether")}, {"blacklist-worlds", List.of("world")},
                {"ore-types", List.of("COAL_ORE")}, {"tool-whitelist", List.of("WOODEN_PICKAXE")}};
        for (Object[] edit : edits) {
            start(edit);
            assertFalse(veinmine(1).contains("Broke"), edit[0].toString());
        }
    }

    @Test
    void permissionLevelThenTierThenGlobalLimitBlocks() throws Exception {
        // Limits are global 7, tier 1 5, vip 6 and mvp 8, and each veinmine(5) offers a 20-block
        // vein, so the count broken is the limit in force. The level keys hold no dots, because a
        // config path is split into nested keys at each dot.
        start("cooldown-ms", 0, "max-blocks", 7, "tier-system.tier-1-max-blocks", 5,
                "permission-levels.betterveinminer-vip.max-blocks", 6, "permission-levels.betterveinminer-mvp.max-blocks", 8);
        // Of two levels held, the one with more max blocks counts.
        assertTrue(veinmine(5, "perm alice betterveinminer-vip true", "perm alice betterveinminer-mvp true").contains("Broke 8 blocks"));
        // With neither level held, the tier 1 limit of 5 applies, below the global 7.
        assertTrue(veinmine(5, "perm alice betterveinminer-vip false", "perm alice betterveinminer-mvp false").contains("Broke 5 blocks"));
        // With tiers off, the global max-blocks of 7 is the limit.
        start("max-blocks", 7, "tier-system.enabled", false);
        assertTrue(veinmine(5).contains("Broke 7 blocks"));
    }

    @Test
    void cooldownsGlobalPermissionAndPerOre() throws Exception {
        start("cooldown-ms", 60000);
        // The first veinmine starts the 60 s cooldown, and the second one right after it is
        // refused.
        veinmine(1);
        String out = veinmine(1);
        assertTrue(out.contains("[alice action bar] [VM] Cooldown: ") && !out.contains("Broke"), out);
        start("cooldown-ms", 60000);
        // The mvp permission set here stays on alice for the next veinmine, which then goes
        // through despite the 60 s global cooldown.
        veinmine(1, "perm alice betterveinminer-mvp true");
        assertTrue(veinmine(1).contains("Broke"));
        // With no global cooldown, a 60 s per-ore cooldown on diamond ore still refuses the second
        // veinmine, even for mvp.
        start("cooldown-ms", 0, "per-ore-cooldowns.enabled", true, "per-ore-cooldowns.cooldowns.DIAMOND_ORE", 60000);
        veinmine(1, "perm alice betterveinminer-mvp true");
        assertTrue(veinmine(1).contains("Cooldown: "));
    }

    @Test
    void dailyLimitIsKeptAcrossARestartAndClearedOnANewDay() throws Exception {
        start("cooldown-ms", 0, "daily-limits.enabled", true, "daily-limits.limit-per-day", 2);
        // With a limit of 2 per day, two veinmines pass and the third is refused.
        veinmine(1);
        veinmine(1);
        String limit = "[alice] [VM] Daily limit reached! Come back tomorrow.";
        assertTrue(veinmine(1).contains(limit));
        // No edits, so the config with the limit stays; the used count must come back from disk
        // after the restart.
        start();
        assertTrue(veinmine(1).contains(limit));
        // Stopped first so the plug-in has written data.yml and is not left running to overwrite
        // the edit when disabled later.
        stop();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(data("data.yml"));
        // A reset date of yesterday makes the next start treat today as a new day and clear the
        // count.
        data.set("last-daily-reset", LocalDate.now().minusDays(1).toString());
        data.save(data("data.yml"));
        start();
        assertTrue(veinmine(1).contains("Broke 4 blocks"));
    }

    @Test
    void crossingATierThresholdSaysTheNewMaxBlocks() throws Exception {
        // A 4-block vein passes the tier 2 threshold of 3, so the message names tier 2's 7 blocks.
        start("tier-system.tier-2-threshold", 3, "tier-system.tier-2-max-blocks", 7);
        assertTrue(veinmine(1).contains("[alice] [VM] You reached Tier 2! New max blocks: 7"));
    }

    @Test
    void toolTakesDamageForTheExtraBlocksAndBreaksWhenExhausted() throws Exception {
        start("cooldown-ms", 0, "damage-multiplier", 2.0);
        // 3 extra blocks at multiplier 2.0 give damage 6.
        veinmine(1);
        assertTrue(run("info alice").contains("DIAMOND_PICKAXE damage 6"));
        // Unbreaking at 1000000 keeps the damage at 0.
        veinmine(1, "give alice DIAMOND_PICKAXE UNBREAKING=1000000");
        assertTrue(run("info alice").contains("DIAMOND_PICKAXE damage 0"));
        // A 32-block vein has 31 extra blocks, which is 62 damage at 2.0, above the wooden
        // pickaxe's 59, so it breaks and the hand is left as AIR.
        assertTrue(veinmine(8, "give alice WOODEN_PICKAXE").contains("[alice sound] ENTITY_ITEM_BREAK"));
        assertTrue(run("info alice").contains("[alice info] AIR"));
        // Unbreakable, the same wooden pickaxe goes through the same vein without breaking.
        assertFalse(veinmine(8, "give alice WOODEN_PICKAXE UNBREAKABLE").contains("ENTITY_ITEM_BREAK"));
        start("cooldown-ms", 0, "require-pickaxe", false);
        // With require-pickaxe off, a stone block held in hand takes no damage.
        veinmine(1, "give alice STONE");
        assertTrue(run("info alice").contains("[alice info] STONE damage 0"));
    }

    @Test
    void expFollowsBaseExtraBlocksOreMultiplierAndFortune() throws Exception {
        start("exp-settings.enabled", true);
        veinmine(1, "give alice DIAMOND_PICKAXE FORTUNE=3");
        // (10 base + 5 x 3 extra blocks) x 2.0 for diamond x (1 + Fortune 3)
        assertTrue(run("info alice").contains("exp 200"));
    }

    @Test
    void veinmineEventCanBeCancelledOrChangeTheExpAndBlocksCanBeSpared() throws Exception {
        start("cooldown-ms", 0, "exp-settings.enabled", true);
        List<BetterVeinmineEvent> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onVeinmine(BetterVeinmineEvent event) {
                events.add(event);
                // Only the first event is cancelled; setExpReward(7) replaces the reward either
                // way.
                event.setCancelled(events.size() == 1);
                event.setExpReward(7);
            }

            @EventHandler(priority = EventPriority.LOW)
            public void onBreak(BlockBreakEvent event) {
                // Cancels the break of the vein block at (1, 1, 0), which leaves that ore
                // standing.
                if (event.getBlock().x() == 1 && event.getBlock().y() == 1) event.setCancelled(true);
            }
        }, BetterVeinminer.getInstance());
        // Cancelled: only the origin breaks, through the server's own handling, so 3 of the 4 ore
        // remain.
        assertFalse(veinmine(1).contains("Broke"));
        assertTrue(run("count world DIAMOND_ORE").contains("[world] 3 DIAMOND_ORE"));
        // The event lists the 3 extra blocks, without the origin.
        assertEquals(3, events.get(0).getBlocks().size());
        assertEquals(Material.DIAMOND_ORE, events.get(0).getOreType());
        // This time the veinmine goes ahead, but the spared block at (1, 1, 0) does not break, so
        // 3 blocks break, 1 ore is left and the exp is the 7 set by the listener.
        assertTrue(veinmine(1).contains("Broke 3 blocks"));
        assertTrue(run("count world DIAMOND_ORE").contains("[world] 1 DIAMOND_ORE"));
        assertTrue(run("info alice").contains("exp 7"));
    }

    @Test
    void toggleStatsAndTierCommands() throws Exception {
        start();
        run("join alice");
        assertTrue(run("as alice /bvm toggle").contains("[alice] [BVM] Veinminer DISABLED."));
        assertTrue(run("as alice /bvm toggle").contains("[alice] [BVM] Veinminer ENABLED."));
        assertTrue(run("as alice /bvm stats").contains("[alice] [VM] Stats: Blocks: 0 | Tier: 1 | Veinmines: 0"));
        String tier = run("as alice /bvm tier");
        // The 32 max blocks and the 100000 blocks to the next tier come from the default config.
        assertTrue(tier.contains("Current Tier: 1") && tier.contains("Max Blocks: 32") && tier.contains("Blocks for next tier: 100000"), tier);
        for (String command : List.of("toggle", "stats", "tier")) {
            // Without "as", a line runs as the console, which these subcommands refuse.
            assertTrue(run("/bvm " + command).contains("[console] [BVM] This command is player-only."));
        }
        assertTrue(run("perm alice betterveinminer.use false", "as alice /bvm toggle").contains("You don't have permission to use Veinminer."));
    }

    @Test
    void reloadReadsTheEditedConfigOnlyForAdmins() throws Exception {
        start("cooldown-ms", 0);
        // The file changes while the old config is still loaded, and edit drops earlier edits, so
        // cooldown-ms 0 is given again.
        edit("cooldown-ms", 0, "tier-system.tier-1-max-blocks", 2);
        // Alice lacks admin rights, so her reload is refused and the old tier 1 limit still breaks
        // all 4 blocks.
        assertTrue(veinmine(1, "as alice /bvm reload").contains("Broke 4 blocks"));
        assertTrue(run("as alice /bvm reload").contains("[alice] [BVM] You don't have permission to do that."));
        assertTrue(run("/bvm reload").contains("[console] [BVM] Configuration reloaded."));
        // After the console reload, the new tier 1 limit of 2 holds.
        assertTrue(veinmine(1).contains("Broke 2 blocks"));
    }

    @Test
    void usageAndTabCompletionFollowPermissions() throws Exception {
        start();
        run("join alice");
        assertTrue(run("/bvm").contains("Usage: /bvm <reload|toggle|stats|tier>"));
        assertTrue(run("/bvm nope").contains("Usage: /bvm"));
        assertTrue(run("tab alice /bvm").contains("[tab] [toggle, stats, tier]"));
        // Reload is offered only once alice is op; with both use and admin removed, nothing is
        // offered even to an op.
        assertTrue(run("op alice", "tab alice /bvm").contains("[tab] [toggle, stats, tier, reload]"));
        assertTrue(run("perm alice betterveinminer.use false", "perm alice betterveinminer.admin false", "tab alice /bvm").contains("[tab] []"));
    }

    @Test
    void statsAreSavedPeriodicallyAndOnQuitAndLoadedOnJoin() throws Exception {
        start("cooldown-ms", 0);
        veinmine(1);
        // run adds one tick after the loop's 5999, so 6000 ticks pass in all.
        run("tick 6000");
        awaitFile(statsFile(), "blocks-mined: 4");
        veinmine(1);
        // Quitting must save the stats, now 8 after two 4-block veinmines.
        run("quit alice");
        awaitFile(statsFile(), "blocks-mined: 8");
        // Joining again must load the saved count.
        assertTrue(run("join alice", "as alice /bvm stats").contains("Blocks: 8"));
    }

    @Test
    void configClampsValuesAndSkipsUnknownMaterials() throws Exception {
        // max-blocks 5000 with tiers off: the 1040-block vein of veinmine(260) breaks only 1000,
        // so the value is capped at 1000. The lower-case diamond_ore still matches, as the
        // veinmine shows.
        String log = start("max-blocks", 5000, "tier-system.enabled", false, "ore-types", List.of("diamond_ore", "NOT_AN_ORE"),
                "tool-whitelist", List.of("DIAMOND_PICKAXE", "SPOON"), "ore-multipliers.multipliers.BOGUS", 2.0);
        assertTrue(log.contains("[BetterVeinminer] WARNING Invalid ore type in config: NOT_AN_ORE"), log);
        assertTrue(log.contains("WARNING Invalid tool type in config: SPOON") && log.contains("WARNING Invalid ore material for multiplier: BOGUS"), log);
        assertTrue(veinmine(260).contains("Broke 1000 blocks"));
    }
}
