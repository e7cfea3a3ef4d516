// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.event;

public interface Listener {
}
