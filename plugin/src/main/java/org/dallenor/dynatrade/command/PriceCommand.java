/*
 * Answers the price lookup command for one item key. It gets a PriceQuote from PricingService and
 * prints the quote's header, market, buy and sell prices, and base and effective spreads as
 * localized messages. If the quote is premium-adjusted, it adds a line with the reason, direction
 * and signed momentum. A wrong argument count or an unknown key gets usage or hint messages
 * instead, and every path returns true.
 */
package org.dallenor.dynatrade.command;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;

public final class PriceCommand implements CommandExecutor {
    private final PricingService pricingService;
    private final MessageService messages;

    public PriceCommand(@NotNull PricingService pricingService, @NotNull MessageService messages) {
        this.pricingService = pricingService;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        if (args.length != 1) {
            sender.sendMessage(messages.get(MessageKey.PRICE_USAGE));
            sender.sendMessage(messages.get(MessageKey.PRICE_USAGE_EXAMPLE));
            return true;
        }

        // The key goes to getQuote as typed, with no case change here, unlike the buy command.
        String key = args[0];
        Optional<PriceQuote> result = pricingService.getQuote(key);
        if (result.isEmpty()) {
            sender.sendMessage(messages.get(MessageKey.PRICE_UNKNOWN_ITEM, "item", key));
            sender.sendMessage(messages.get(MessageKey.PRICE_UNKNOWN_HINT));
            return true;
        }

        PriceQuote quote = result.get();
        // The category is shown through its localized raw message text, not its enum name.
        String categoryName = messages.getRaw(quote.getCategory().toMessageKey());
        sender.sendMessage(messages.get(
            MessageKey.PRICE_HEADER,
            "item", quote.getDisplayName(),
            "category", categoryName));
        // Prices use String.format without a locale, so the decimal separator follows the JVM
        // default locale. The spread and momentum helpers below fix Locale.US.
        sender.sendMessage(messages.get(MessageKey.PRICE_MARKET_VALUE, "price", String.format("%.2f", quote.getMarketPrice())));
        sender.sendMessage(messages.get(MessageKey.PRICE_BUY_VALUE, "price", String.format("%.2f", quote.getBuyPrice())));
        sender.sendMessage(messages.get(MessageKey.PRICE_SELL_VALUE, "price", String.format("%.2f", quote.getSellPrice())));
        sender.sendMessage(messages.get(
            MessageKey.PRICE_SPREAD_VALUE,
            "buy_base", formatPercent(quote.getBaseBuySpread()),
            "buy_effective", formatPercent(quote.getEffectiveBuySpread()),
            "sell_base", formatPercent(quote.getBaseSellSpread()),
            "sell_effective", formatPercent(quote.getEffectiveSellSpread())));
        // The premium line only appears for adjusted quotes, and it reads the momentum result for
        // direction and value.
        if (quote.isPremiumAdjusted()) {
            sender.sendMessage(messages.get(
                MessageKey.PRICE_PREMIUM_ACTIVE,
                "reason", presentReason(quote),
                "direction", quote.getMomentumResult().direction().toLowerCase(Locale.ROOT),
                "momentum", formatSigned(quote.getMomentumResult().value())));
        }
        return true;
    }

    /**
     * Spreads are stored as fractions. For example, 0.035 becomes 3.5 and prints as "3.5%".
     */
    private static @NotNull String formatPercent(double value) {
        return String.format(Locale.US, "%.1f%%", value * 100.0);
    }

    /**
     * Always shows a sign with two decimals, so 0.5 becomes "+0.50" and -0.123 becomes "-0.12".
     */
    private static @NotNull String formatSigned(double value) {
        return String.format(Locale.US, "%+.2f", value);
    }

    /**
     * Turns the quote's premium reason code into display text. "momentum_spread" maps to a
     * localized message, a blank code or "none" becomes "baseline", and any other code has
     * underscores turned into spaces, so "a_b" shows as "a b".
     */
    private @NotNull String presentReason(@NotNull PriceQuote quote) {
        String reason = quote.getPremiumReason();
        if ("momentum_spread".equals(reason)) {
            return messages.getRaw(MessageKey.PRICE_PREMIUM_REASON_MOMENTUM);
        }
        if (reason.isBlank() || "none".equals(reason)) {
            return "baseline";
        }
        return reason.replace('_', ' ');
    }
}
