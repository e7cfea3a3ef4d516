// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.command;

/** A command that plugin.yml declares; the server hands it to its executor and tab completer. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }

    public CommandExecutor getExecutor() { return executor; }

    public TabCompleter getTabCompleter() { return tabCompleter; }
}
