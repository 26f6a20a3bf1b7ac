/*
 * Handles the sell command. A player's two arguments become an upper-cased item key and an integer
 * quantity, which go to the trade service; that service does the range checks and the selling. Tab
 * completion offers catalog item keys for the first argument only.
 */
package org.dallenor.dynatrade.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.MarketTradeService;

public final class SellCommand implements CommandExecutor, TabCompleter {

    /**
     * Receives every parsed sell request; this class checks neither stock nor price itself.
     */
    private final MarketTradeService tradeService;
    private final PricingService pricingService;
    private final MessageService messages;

    public SellCommand(@NotNull MarketTradeService tradeService,
                       @NotNull PricingService pricingService,
                       @NotNull MessageService messages) {
        this.tradeService = tradeService;
        this.pricingService = pricingService;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only players can sell, since the items are taken from the seller's inventory.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get(MessageKey.PLAYERS_ONLY));
            return true;
        }

        // Exactly two arguments are required; one or three both get the usage text.
        if (args.length != 2) {
            player.sendMessage(messages.get(MessageKey.SELL_USAGE));
            return true;
        }

        // Root-locale upper-casing, e.g. diamond becomes DIAMOND whatever the server's language.
        String itemKey = args[0].toUpperCase(Locale.ROOT);
        int quantity;
        try {
            // As for /buy, the range 1..MAX_QUANTITY is checked by submitSell, which answers with
            // SELL_QUANTITY_RANGE.
            quantity = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            // The raw text is echoed through the {input} placeholder. Words such as ten, decimals
            // such as 2.5 and numbers beyond int range all fail parseInt and land here.
            player.sendMessage(messages.get(MessageKey.SELL_INVALID_QUANTITY, "input", args[1]));
            return true;
        }

        tradeService.submitSell(player, itemKey, quantity);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only the item argument is completed; the quantity is free input.
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0];
        // Case-insensitive prefix match against the catalog keys, so dia matches DIAMOND. An empty
        // prefix matches every key, and a prefix longer than a key never matches it.
        return pricingService.catalogItemKeys().stream()
                .filter(key -> key.regionMatches(true, 0, prefix, 0, prefix.length()))
                .toList();
    }
}
