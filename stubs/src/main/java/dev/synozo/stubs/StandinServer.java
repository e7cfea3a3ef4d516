// Stand-in for the Paper server: no reachable registry serves it. It runs plug-in jars and takes console commands.
package dev.synozo.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinServer extends Server {
    private static final String USAGE = "usage: join|quit <player>, op <player>, perm <player> <node> <true|false>, "
            + "sneak <player> <true|false>, world <player> <world>, give <player> <MATERIAL> [<ENCHANTMENT>=<level> ...], "
            + "fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <MATERIAL>, break <player> <x> <y> <z>, count <world> <MATERIAL>, "
            + "info <player>, /<command> [args], as <player> /<command> [args], tab <player|console> /<command> [args], "
            + "tick [n], reload, stop";

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("console", message); }

        @Override public boolean hasPermission(String name) { return true; }
    };

    public StandinServer(File folder, PrintStream out) { super(folder, out); }

    /** Runs in the server folder: loads plugins/*.jar, then reads console lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.run(line);
        server.stop();
        System.exit(0);
    }

    /** Carries out one console line, then runs one tick. */
    public void run(String line) {
        if (line.isBlank()) return;
        String[] w = line.trim().split("\\s+");
        try {
            execute(w);
        } catch (RuntimeException e) {
            print("server", "error: " + e.getMessage() + "; " + USAGE);
        }
        // The scheduler advances only here and in the tick line, one tick per console line; a real
        // server ticks about twenty times a second on its own.
        getScheduler().tick();
    }

    private void execute(String[] w) {
        switch (w[0]) {
            case "join" -> {
                Player player = players.computeIfAbsent(w[1], name -> new Player(this, name));
                player.setWorld(getWorld("world"));
                player.setOnline(true);
                getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = player(w[1]);
                getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
            }
            case "op" -> player(w[1]).setOp(true);
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "sneak" -> player(w[1]).setSneaking(Boolean.parseBoolean(w[2]));
            case "world" -> player(w[1]).setWorld(getWorld(w[2]));
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(w[2]));
                for (String enchantment : Arrays.copyOfRange(w, 3, w.length)) {
                    if (enchantment.equals("UNBREAKABLE")) {
                        ItemMeta meta = item.getItemMeta();
                        meta.setUnbreakable(true);
                        item.setItemMeta(meta);
                        continue;
                    }
                    String[] parts = enchantment.split("=");
                    item.addUnsafeEnchantment(Enchantment.valueOf(parts[0]), Integer.parseInt(parts[1]));
                }
                Player player = player(w[1]);
                player.getInventory().setItem(player.getInventory().getHeldItemSlot(), item);
            }
            case "fill" -> {
                World world = getWorld(w[1]);
                int[] c = Arrays.stream(w, 2, 8).mapToInt(Integer::parseInt).toArray();
                Material type = Material.valueOf(w[8]);
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                    for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                        for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) world.getBlockAt(x, y, z).setType(type);
            }
            case "break" -> {
                Player player = player(w[1]);
                Block block = player.getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                getPluginManager().callEvent(event);
                if (!event.isCancelled()) block.breakNaturally(player.getInventory().getItemInMainHand());
            }
            case "count" -> {
                Material type = Material.valueOf(w[2]);
                print(w[1], getWorld(w[1]).getBlocks().values().stream().filter(type::equals).count() + " " + type);
            }
            case "info" -> {
                Player player = player(w[1]);
                ItemStack item = player.getInventory().getItemInMainHand();
                print(w[1] + " info", item.getType() + " damage " + ((Damageable) item.getItemMeta()).getDamage() + " "
                        + item.getEnchantments() + " exp " + player.getTotalExperience());
            }
            case "as" -> command(player(w[1]), w, 2, false);
            case "tab" -> command(w[1].equals("console") ? console : player(w[1]), w, 2, true);
            case "tick" -> {
                for (int i = 1; i < (w.length > 1 ? Integer.parseInt(w[1]) : 1); i++) getScheduler().tick();
            }
            case "reload" -> {
                // This reload disables each plug-in and calls onEnable on the same instance,
                // keeping its fields and loaded classes; the Bukkit reload loads the plug-in jars
                // anew and builds new instances.
                stop();
                plugins.forEach(JavaPlugin::onEnable);
            }
            default -> command(console, w, 0, false);
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Runs the command at w[at] with the words after it as arguments, or prints its tab completions. */
    private void command(CommandSender sender, String[] w, int at, boolean tab) {
        if (!w[at].startsWith("/")) throw new IllegalArgumentException("unknown line");
        String label = w[at].substring(1);
        String[] args = Arrays.copyOfRange(w, at + 1, w.length);
        PluginCommand command = plugins.stream().map(p -> p.getCommand(label)).filter(c -> c != null).findFirst().orElse(null);
        if (command == null) sender.sendMessage("Unknown command: /" + label);
        else if (!tab) command.getExecutor().onCommand(sender, command, label, args);
        else print("tab", String.valueOf(command.getTabCompleter().onTabComplete(sender, command, label, args.length == 0 ? new String[] {""} : args)));
    }
}
