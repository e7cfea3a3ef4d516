// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Hands each event to the listeners' handlers for its type, in priority order. */
public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // This stub finds only the methods declared on the listener's own class, whereas Paper
        // also takes public inherited ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    public void unregisterEvents(JavaPlugin plugin) { handlers.removeIf(handler -> handler.plugin() == plugin); }

    /** A handler with ignoreCancelled is skipped once a lower priority has cancelled the event. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            // This stub matches any subtype of the parameter, whereas Paper binds a handler to the
            // event class that owns the handler list.
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                server.print("server", "error: could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
