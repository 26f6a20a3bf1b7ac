/*
 * Prints a status report for the admin command. The report shows the premium pricing settings from
 * the feature registry, then the latest momentum for up to ten priced items. It reads the runtime,
 * then the pricing service, then the config and quote snapshot. It stops early with a notice if
 * the runtime or the premium config is missing.
 */
package org.dallenor.dynatrade.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.DynaTrade;
import org.dallenor.dynatrade.PluginRuntime;
import org.dallenor.dynatrade.pricing.PremiumPricingConfig;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.pricing.momentum.MomentumProvider;
import org.dallenor.dynatrade.pricing.momentum.MomentumResult;

public final class PremiumStatusCommand implements AdminSubCommand {

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull DynaTrade plugin, @NotNull String[] args) {
        // The runtime may be null, for example before the plugin has finished setting it up, so it
        // is checked before any service is used.
        PluginRuntime runtime = plugin.getPluginRuntime();
        if (runtime == null) {
            sender.sendMessage(ChatColor.RED + "DynaTrade runtime is not initialized.");
            return true;
        }

        PricingService pricingService = runtime.pricingService();
        PremiumPricingConfig config = pricingService.getFeatureRegistry().getPremiumPricingConfig();

        sender.sendMessage(ChatColor.GOLD + "-- Premium Pricing Status --");
        // A null config ends the report after the header, so no momentum lines are printed.
        if (config == null) {
            sender.sendMessage(ChatColor.GRAY + "Premium configuration is not loaded or disabled.");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Enabled: " + ChatColor.WHITE + config.enabled());
        // Locale.ROOT keeps the decimal point a dot, so a tau-base of 0.25 prints as "0.2500" on
        // any server locale.
        sender.sendMessage(ChatColor.YELLOW + "tau-base: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.4f", config.tauBase()));
        sender.sendMessage(ChatColor.YELLOW + "tau-min: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.4f", config.tauMin()));
        sender.sendMessage(ChatColor.YELLOW + "tau-max: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.4f", config.tauMax()));
        sender.sendMessage(ChatColor.YELLOW + "k-sell: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.4f", config.kSell()));
        sender.sendMessage(ChatColor.YELLOW + "k-buy: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.4f", config.kBuy()));
        
        sender.sendMessage("");
        sender.sendMessage(ChatColor.GOLD + "-- Item Momentum (Top 10) --");
        
        MomentumProvider momentumProvider = pricingService.getMomentumProvider();
        
        // Item keys come from the quote snapshot, so only items that currently have a quote are
        // listed.
        Map<String, PriceQuote> quotes = pricingService.snapshotQuotes();
        List<String> sortedItemKeys = new ArrayList<>(quotes.keySet());
        // The ten lines are the first ten keys in case-insensitive alphabetical order, not the ten
        // with the largest momentum. For example, "apple" sorts before "Birch".
        sortedItemKeys.sort(String.CASE_INSENSITIVE_ORDER);

        int count = 0;
        for (String itemKey : sortedItemKeys) {
            if (count >= 10) {
                break;
            }

            MomentumResult momentumResult = momentumProvider.getLatestCalculatedMomentum(itemKey);

            // When the momentum result is a fallback, warmup shows as ACTIVE in red. Otherwise it
            // shows INACTIVE in green.
            String warmupStatus = momentumResult.fallback() ? "ACTIVE" : "INACTIVE";
            ChatColor warmupColor = momentumResult.fallback() ? ChatColor.RED : ChatColor.GREEN;
            
            // %+.4f always prints a sign, so a momentum of 0.0123 prints as "+0.0123" and -0.5
            // prints as "-0.5000".
            sender.sendMessage(ChatColor.YELLOW + "" + (count + 1) + ". " + ChatColor.WHITE + itemKey 
                    + ChatColor.YELLOW + ": momentum=" + ChatColor.WHITE + String.format(Locale.ROOT, "%+.4f", momentumResult.value())
                    + ChatColor.YELLOW + " (warmup: " + warmupColor + warmupStatus + ChatColor.YELLOW + ")");
            
            count++;
        }
        
        return true;
    }
}
