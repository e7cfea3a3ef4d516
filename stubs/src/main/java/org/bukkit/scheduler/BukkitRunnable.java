// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs on the next tick. */
    public void runTask(JavaPlugin plugin) { plugin.getServer().getScheduler().schedule(plugin, this, 1, 0); }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().getScheduler().schedule(plugin, this, delay, period);
    }

    /** The stand-in runs asynchronous timers on the tick as well. */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) { runTaskTimer(plugin, delay, period); }
}
