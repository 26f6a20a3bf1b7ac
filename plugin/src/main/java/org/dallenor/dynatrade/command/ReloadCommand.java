/*
 * Dispatches the /dt admin subcommands to the plugin facade and turns the answers into coloured
 * chat lines. The first argument, lower-cased with the root locale, picks a branch. reload, reset
 * and cycle report a boolean outcome through sendResult, status, metrics and item print values
 * read from the facade, and premium is handed to a separate subcommand object. Every printed value
 * passes through line, which puts a yellow label before a white value. Nothing is cached between
 * calls, so each invocation reads the facade again.
 */
package org.dallenor.dynatrade.command;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.DynaTrade;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.TradeAdmissionStatusView;
import org.dallenor.dynatrade.trade.TradeLifecycleMetrics;
import org.dallenor.dynatrade.trade.TradeMetrics;

/**
 * The /dt admin command. Access is granted by the permission on "dt" in plugin.yml, so no
 * permission is checked here.
 */
public final class ReloadCommand implements CommandExecutor {

    /**
     * The only source of the state shown or changed here; every branch queries it at call time.
     */
    private final DynaTrade plugin;
    /**
     * Created once per handler and reused for every premium call; it is handed the full args
     * array, so index 0 still holds the word premium.
     */
    private final AdminSubCommand premiumStatus = new PremiumStatusCommand();

    public ReloadCommand(@NotNull DynaTrade plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            // Each facade call returns only a boolean; the reason for a failure is in the server
            // log.
            case "reload" -> sendResult(sender, plugin.reload(),
                    "DynaTrade reloaded.",
                    "Reload failed; see the server log.");
            // Same boolean contract as reload: the facade decides success and logs the cause, and
            // this branch only chooses the green or red text.
            case "reset" -> sendResult(sender, plugin.resetMarket(),
                    "Market reset to base prices.",
                    "Market reset failed; the previous market stays active. See the server log.");
            // True means the cycle was handed off for persistence; the generation advances once it
            // is stored.
            case "cycle" -> sendResult(sender, plugin.forceCycle(),
                    "Price cycle started.",
                    "No price cycle started: a cycle is running, no trades are buffered, or the runtime is down.");
            // status and metrics ignore any further arguments.
            case "status" -> sendStatus(sender);
            case "metrics" -> sendMetrics(sender);
            // item needs the label to rebuild its own usage line and the args to read the key at
            // index 1.
            case "item" -> sendItem(sender, label, args);
            case "premium" -> premiumStatus.execute(sender, plugin, args);
            // Covers the empty subcommand and any unknown word; the label is the alias the sender
            // typed, so the hint repeats what they used.
            default -> sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label
                    + " <reload|reset|cycle|status|metrics|item <key>|premium>");
        }
        // Always true, so Bukkit never echoes the plugin.yml usage text.
        return true;
    }

    /**
     * Prints a header and one line per facade getter; numbers and booleans reach line unformatted,
     * so a boolean shows as true or false.
     */
    private void sendStatus(@NotNull CommandSender sender) {
        PricingService.PlayerAwarePressureStatus pressure = plugin.getPlayerAwarePressureStatus();
        sender.sendMessage(ChatColor.GOLD + "-- DynaTrade Status --");
        line(sender, "Cycle generation", plugin.getCycleGeneration());
        line(sender, "Tracked items", plugin.getTrackedItemCount());
        line(sender, "Pending signals", plugin.getPendingSignalCount());
        // The seconds value is printed as it comes, with an s suffix, e.g. 42 becomes 42s.
        line(sender, "Next cycle in", plugin.getSecondsUntilNextCycle() + "s");
        line(sender, "Economy available", plugin.isEconomyAvailable());
        line(sender, "Scheduler running", plugin.isSchedulerRunning());
        line(sender, "Storage healthy", plugin.isStorageHealthy());
        line(sender, "Prepared checkpoint", plugin.hasPreparedCheckpoint());
        line(sender, "Reloading", plugin.isReloading());
        line(sender, "Degraded", plugin.isDegraded());
        line(sender, "Reset in progress", plugin.isResetInProgress());
        // The root locale fixes the decimal point, so a factor of 0.25 prints as 0.25 and not 0,25
        // on a comma locale; %.2f rounds half up to two places, so 0.125 prints as 0.13.
        line(sender, "Player-aware pressure", String.format(Locale.ROOT,
                "target-players=%d min-participation=%.2f reach-enabled=%b min-reach=%.2f"
                        + " participant-floor=%d participant-cap=%d reach-weight=%.2f last-cycle-had-data=%b",
                pressure.targetParticipationPlayers(),
                pressure.minParticipationFactor(),
                pressure.activeParticipationReachEnabled(),
                pressure.minActiveReachFactor(),
                pressure.activeParticipantFloor(),
                pressure.activeParticipantCap(),
                pressure.activeParticipationReachWeight(),
                pressure.lastCycleSawPlayerParticipationData()));
    }

    /**
     * Prints three sections (trade metrics, admission and lifecycle), each read from its own
     * object fetched at the start of that section.
     */
    private void sendMetrics(@NotNull CommandSender sender) {
        // Fetched once; every line in this section reads this one object instead of calling the
        // facade again.
        TradeMetrics.Snapshot trade = plugin.getTradeMetricsSnapshot();
        sender.sendMessage(ChatColor.GOLD + "-- Trade Metrics (times in ms) --");
        line(sender, "Durability batches", String.format(Locale.ROOT,
                "committed=%d failed=%d deadline-hits=%d max-size-hits=%d",
                trade.durabilityBatchCount(),
                trade.durabilityBatchFailureCount(),
                trade.durabilityBatchDeadlineHitCount(),
                trade.durabilityBatchMaxSizeHitCount()));
        // Counts such as batch size and queue depth go through formatHistogram, while timings go
        // through formatDistribution.
        line(sender, "Batch size", TradeMetrics.formatHistogram(trade.durabilityBatchSize()));
        line(sender, "Durability queue depth", TradeMetrics.formatHistogram(trade.durabilityQueueDepth()));
        line(sender, "Batch append", TradeMetrics.formatDistribution(trade.durabilityBatchAppend()));
        line(sender, "Batch fsync", TradeMetrics.formatDistribution(trade.durabilityBatchFsync()));
        line(sender, "Trade queue wait", TradeMetrics.formatDistribution(trade.durabilityTradeQueueWait()));
        line(sender, "Trade durable ack", TradeMetrics.formatDistribution(trade.durabilityTradeDurableAck()));
        line(sender, "Apply queue depth", TradeMetrics.formatHistogram(trade.runtimeApplyQueueDepth()));
        line(sender, "Applies per tick", TradeMetrics.formatHistogram(trade.runtimeApplyPerTick()));
        line(sender, "Runtime applies", String.format(Locale.ROOT,
                "succeeded=%d failed=%d budget-exhausted=%d",
                trade.runtimeApplySuccessCount(),
                trade.runtimeApplyFailureCount(),
                trade.runtimeApplyBudgetExhaustedCount()));
        line(sender, "Apply queue drain", TradeMetrics.formatDistribution(trade.runtimeApplyQueueDrain()));
        line(sender, "Apply", TradeMetrics.formatDistribution(trade.runtimeApply()));
        line(sender, "Player completion", TradeMetrics.formatDistribution(trade.runtimePlayerCompletion()));
        // Cycle compute timings come straight from the facade, not from the trade snapshot, but
        // share its distribution formatter.
        line(sender, "Cycle compute", TradeMetrics.formatDistribution(plugin.getCycleComputeMetricsSnapshot()));

        // Admission counters come from a separate view, fetched after the trade snapshot has been
        // printed.
        TradeAdmissionStatusView admission = plugin.getTradeAdmissionStatusView();
        sender.sendMessage(ChatColor.GOLD + "-- Trade Admission --");
        // guardState is printed with %s, so its toString text appears unchanged.
        line(sender, "Backlog", String.format(Locale.ROOT,
                "current=%d peak=%d guard=%s",
                admission.backlogCurrent(),
                admission.backlogPeak(),
                admission.guardState()));
        line(sender, "Apply queue", String.format(Locale.ROOT,
                "depth=%d peak=%d full=%d circuit-open=%d direct-fallback=%d",
                admission.queueDepthCurrent(),
                admission.queueDepthMax(),
                admission.queueFullCount(),
                admission.circuitOpenCount(),
                admission.applyFallbackDirectCount()));
        line(sender, "Trades", String.format(Locale.ROOT,
                "accepted=%d rejected-queue-full=%d rejected-durability-fail=%d",
                admission.tradesAccepted(),
                admission.tradesRejectedQueueFull(),
                admission.tradesRejectedDurabilityFail()));
        line(sender, "Rejected", String.format(Locale.ROOT,
                "global-queue-full=%d player-queue-full=%d backlog-guard-open=%d shutting-down=%d",
                admission.rejectedGlobalQueueFull(),
                admission.rejectedPlayerQueueFull(),
                admission.rejectedBacklogGuardOpen(),
                admission.rejectedPluginShuttingDown()));
        // applyQueueDrain() is not printed: it is the trade metrics' apply queue drain shown above.

        TradeLifecycleMetrics.Snapshot lifecycle = plugin.getTradeLifecycleSnapshot();
        // Count maps go through formatCountMap, while the stage timings reuse
        // TradeMetrics.formatDistribution.
        sender.sendMessage(ChatColor.GOLD + "-- Trade Lifecycle (times in ms) --");
        line(sender, "Counters", TradeLifecycleMetrics.formatCountMap(lifecycle.counters()));
        line(sender, "Server terminal states", TradeLifecycleMetrics.formatCountMap(lifecycle.serverTerminalStates()));
        line(sender, "Client terminal states", TradeLifecycleMetrics.formatCountMap(lifecycle.clientTerminalStates()));
        line(sender, "Disconnect phases", TradeLifecycleMetrics.formatCountMap(lifecycle.disconnectPhases()));
        line(sender, "Apply failure reasons", TradeLifecycleMetrics.formatCountMap(lifecycle.applyFailureReasons()));
        line(sender, "Apply failure samples", TradeLifecycleMetrics.formatApplyFailureSamples(lifecycle.applyFailureSamples()));
        line(sender, "Admission", TradeMetrics.formatDistribution(lifecycle.admissionMs()));
        line(sender, "Durable ack", TradeMetrics.formatDistribution(lifecycle.durableAckMs()));
        line(sender, "Wait before apply", TradeMetrics.formatDistribution(lifecycle.waitBeforeApplyMs()));
        line(sender, "Apply stage", TradeMetrics.formatDistribution(lifecycle.applyStageMs()));
        line(sender, "Completion stage", TradeMetrics.formatDistribution(lifecycle.completionStageMs()));
        line(sender, "Server total", TradeMetrics.formatDistribution(lifecycle.serverTotalMs()));
        line(sender, "Client total", TradeMetrics.formatDistribution(lifecycle.clientTotalMs()));
        line(sender, "Volumes", String.format(Locale.ROOT,
                "durable-acked=%d applied=%d compensated=%d",
                lifecycle.durableAckVolumeTotal(),
                lifecycle.applySuccessVolumeTotal(),
                lifecycle.compensationVolumeTotal()));
    }

    /**
     * Prints one item's current quote and its last cycle change, or a single red line when the key
     * is missing or unknown.
     */
    private void sendItem(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /" + label + " item <key>");
            return;
        }

        // The key is upper-cased with the root locale before lookup, so stone and Stone both query
        // STONE, and the not-found line echoes that upper-cased form.
        String itemKey = args[1].toUpperCase(Locale.ROOT);
        // Only args[1] is read; any further arguments are ignored.
        Optional<PriceQuote> result = plugin.getItemQuote(itemKey);
        if (result.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Item not found: " + itemKey);
            return;
        }

        PriceQuote quote = result.get();
        // The header shows the upper-cased key followed by the quote's display name in brackets.
        sender.sendMessage(ChatColor.GOLD + "-- " + itemKey + " (" + quote.getDisplayName() + ") --");
        line(sender, "Category", quote.getCategory().name());
        // All three prices share one line, each rounded to two decimals with a point as separator.
        line(sender, "Prices", String.format(Locale.ROOT,
                "market=%.2f buy=%.2f sell=%.2f",
                quote.getMarketPrice(),
                quote.getBuyPrice(),
                quote.getSellPrice()));
        // deltaPercent is already a percentage, e.g. 2.5 prints as "+2.50%".
        line(sender, "Last cycle", plugin.getLastCycleView(itemKey)
                .map(view -> String.format(Locale.ROOT,
                        "old=%.2f new=%.2f delta=%+.2f%% buy-volume=%d sell-volume=%d",
                        view.oldPrice(),
                        view.newPrice(),
                        view.deltaPercent(),
                        view.buyVolume(),
                        view.sellVolume()))
                .orElse("no data"));
    }

    /**
     * The colour code is prefixed to whichever text is chosen: green for success, red for failure.
     */
    private static void sendResult(@NotNull CommandSender sender, boolean success, @NotNull String done, @NotNull String failed) {
        sender.sendMessage(success ? ChatColor.GREEN + done : ChatColor.RED + failed);
    }

    /**
     * Shared by every report line: a yellow label, a colon, then the value in white. The value is
     * concatenated, so any Object prints through its toString.
     */
    private static void line(@NotNull CommandSender sender, @NotNull String label, @NotNull Object value) {
        sender.sendMessage(ChatColor.YELLOW + label + ": " + ChatColor.WHITE + value);
    }
}
