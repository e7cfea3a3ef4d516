// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
