// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs the plug-ins' tasks on server ticks. */
public class BukkitScheduler {
    private static final class Task {
        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(JavaPlugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitScheduler(Server server) { this.server = server; }

    /** A period of 0 runs the task once. */
    public void schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(1, delay), period));
    }

    public void cancelTasks(JavaPlugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.next > currentTick) continue;
            // Here any period of 0 or below means one run, whereas Paper turns a timer period of 0
            // into a run on every tick.
            if (task.period > 0) task.next += task.period;
            else tasks.remove(task);
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                server.print("server", "error: task of " + task.plugin.getName() + " failed: " + e);
            }
        }
    }
}
