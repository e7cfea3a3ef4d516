// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.event;

/** Kept for the events' signatures; the stand-in PluginManager finds handlers by their parameter type. */
public class HandlerList {
}
