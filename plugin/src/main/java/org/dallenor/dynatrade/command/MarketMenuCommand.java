/*
 * Turns the market menu command into a call that opens the hub screen for the sending player.
 * Console and other non-player senders get the localized players-only text, and nothing opens.
 */
package org.dallenor.dynatrade.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.gui.MarketHubGui;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;

public final class MarketMenuCommand implements CommandExecutor {

    private final MessageService messages;
    private final MarketHubGui marketHubGui;

    public MarketMenuCommand(@NotNull MessageService messages, @NotNull MarketHubGui marketHubGui) {
        this.messages = messages;
        this.marketHubGui = marketHubGui;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The menu is an inventory screen, so only players can open it.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get(MessageKey.PLAYERS_ONLY));
            return true;
        }

        // The command path plays the open sound; arguments are ignored.
        marketHubGui.openFromCommand(player);
        // Returning true on every path keeps Bukkit from echoing the plugin.yml usage text, so any
        // extra arguments pass without a warning.
        return true;
    }
}
