/*
 * Binds the dt, market, price, buy and sell commands to executors built from the runtime's
 * services. Each command is looked up by name from plugin.yml. A missing one is logged as severe
 * and skipped, while the others still register. When the runtime reports no economy, buy and sell
 * both get one shared fallback executor that only replies with the economy-unavailable message.
 */
package org.dallenor.dynatrade;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.command.BuyCommand;
import org.dallenor.dynatrade.command.MarketMenuCommand;
import org.dallenor.dynatrade.command.PriceCommand;
import org.dallenor.dynatrade.command.ReloadCommand;
import org.dallenor.dynatrade.command.SellCommand;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;

public final class CommandRegistrar {

    private CommandRegistrar() {
    }

    public static void register(@NotNull DynaTrade plugin, @NotNull PluginRuntime runtime) {
        MessageService messageService = runtime.messageService();
        // Shared by buy and sell when no economy is present. Returning true tells Bukkit the
        // command was handled, so Bukkit shows no usage text.
        CommandExecutor disabledTradeCommand = (sender, cmd, label, args) -> {
            sender.sendMessage(messageService.get(MessageKey.ECONOMY_UNAVAILABLE));
            return true;
        };

        PluginCommand dtCommand = plugin.getCommand("dt");
        if (dtCommand == null) {
            plugin.getLogger().severe("[runtime] command registration failed: missing 'dt' in plugin.yml.");
        } else {
            dtCommand.setExecutor(new ReloadCommand(plugin));
        }

        PluginCommand marketCommand = plugin.getCommand("market");
        if (marketCommand == null) {
            plugin.getLogger().severe("[runtime] command registration failed: missing 'market' in plugin.yml.");
        } else {
            marketCommand.setExecutor(new MarketMenuCommand(messageService, runtime.marketHubGui()));
        }

        PluginCommand priceCommand = plugin.getCommand("price");
        if (priceCommand == null) {
            plugin.getLogger().severe("[runtime] command registration failed: missing 'price' in plugin.yml.");
        } else {
            priceCommand.setExecutor(new PriceCommand(runtime.pricingService(), messageService));
        }

        PluginCommand buyCommand = plugin.getCommand("buy");
        if (buyCommand == null) {
            plugin.getLogger().severe("[runtime] command registration failed: missing 'buy' in plugin.yml.");
        } else {
            // The economy check is made once, here at registration. The executor stays fixed until
            // register runs again.
            buyCommand.setExecutor(runtime.isEconomyAvailable()
                    ? new BuyCommand(runtime.tradeService(), messageService)
                    : disabledTradeCommand);
        }

        PluginCommand sellCommand = plugin.getCommand("sell");
        if (sellCommand == null) {
            plugin.getLogger().severe("[runtime] command registration failed: missing 'sell' in plugin.yml.");
        } else if (runtime.isEconomyAvailable()) {
            // One SellCommand instance serves as both the executor and the tab completer.
            SellCommand sellExecutor = new SellCommand(runtime.tradeService(), runtime.pricingService(), messageService);
            sellCommand.setExecutor(sellExecutor);
            sellCommand.setTabCompleter(sellExecutor);
        } else {
            sellCommand.setExecutor(disabledTradeCommand);
            // Passing null drops any completer set on this command earlier, so the disabled
            // command offers no sell-specific suggestions.
            sellCommand.setTabCompleter(null);
        }

        // Logged even when some lookups above failed and were skipped.
        plugin.getLogger().info("[runtime] commands registered.");
    }
}
