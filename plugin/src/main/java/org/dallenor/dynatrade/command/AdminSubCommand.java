package org.dallenor.dynatrade.command;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.DynaTrade;

/**
 * Strategy interface for admin subcommands.
 * <p>
 * Each implementation encapsulates the logic for a single subcommand and
 * receives the plugin instance and argument array.
 */
public interface AdminSubCommand {
    /**
     * Returns true when the subcommand handled the call; args are passed through from the admin
     * command as given.
     */
    boolean execute(@NotNull CommandSender sender, @NotNull DynaTrade plugin, @NotNull String[] args);
}
