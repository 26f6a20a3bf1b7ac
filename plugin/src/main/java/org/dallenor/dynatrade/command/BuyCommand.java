/*
 * Handles the player buy command by checking the sender and arguments and then passing the trade
 * to MarketTradeService.submitBuy. It upper-cases the item key and parses the quantity here, and
 * it sends any usage or parse errors as localized messages.
 */
package org.dallenor.dynatrade.command;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.trade.MarketTradeService;

public final class BuyCommand implements CommandExecutor {

    private final MarketTradeService tradeService;
    private final MessageService messages;

    public BuyCommand(@NotNull MarketTradeService tradeService, @NotNull MessageService messages) {
        this.tradeService = tradeService;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only players can buy; console and command blocks stop here. Returning true keeps Bukkit
        // from also printing the plugin.yml usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get(MessageKey.PLAYERS_ONLY));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(messages.get(MessageKey.BUY_USAGE));
            return true;
        }

        // Locale.ROOT keeps the case mapping the same in every server locale, so "diamond" always
        // becomes "DIAMOND".
        String itemKey = args[0].toUpperCase(Locale.ROOT);
        int quantity;
        try {
            // Input outside the int range also throws NumberFormatException and gets the
            // invalid-quantity message. Zero and negative numbers parse without error and reach
            // submitBuy unchanged.
            quantity = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(messages.get(MessageKey.BUY_INVALID_QUANTITY, "input", args[1]));
            return true;
        }

        tradeService.submitBuy(player, itemKey, quantity);
        return true;
    }
}
