/*
 * Tallies buy and sell volumes and the distinct player ids behind them per item key, and turns
 * those tallies into one MarketSignal per item. Writes go into a BufferPair held in an atomic
 * reference; drainAll swaps in an empty pair and sums the old one, while the remaining query,
 * removal and restore methods act on whichever pair is active when they run. Only record and the
 * swap in drainAll take the instance lock; everything else relies on the concurrent maps and
 * adders alone.
 */
package org.dallenor.dynatrade.market;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;

public final class TransactionBuffer {
    /**
     * The pair now receiving records; the atomic reference lets readers outside the lock see the
     * latest swap.
     */
    private final AtomicReference<BufferPair> active = new AtomicReference<>(new BufferPair());

    public synchronized void record(@NotNull MarketTransaction transaction) {
        // The pair is read once, and drainAll swaps it under the same lock, so a record lands
        // wholly in the pair before the drain or in the new one, never in a pair already drained.
        BufferPair pair = active.get();
        // The key is stored exactly as the transaction gives it, while the lookup, removal and
        // restore methods upper-case their argument with Locale.ROOT, so they only meet keys
        // already stored in upper case.
        String key = transaction.itemKey();
        // Every type other than BUY is tallied as a sell.
        if (transaction.type() == TransactionType.BUY) {
            // One adder per item collects every trade: buys of 3 and 5 for the same item leave a
            // sum of 8.
            pair.buys().computeIfAbsent(key, k -> new LongAdder()).add(transaction.amount());
            recordPlayer(pair.buyPlayers(), key, transaction.playerId());
        } else {
            pair.sells().computeIfAbsent(key, k -> new LongAdder()).add(transaction.amount());
            recordPlayer(pair.sellPlayers(), key, transaction.playerId());
        }
    }

    @NotNull
    public Map<String, MarketSignal> drainAll() {
        // Swapping in a fresh pair before reading lets new records carry on while the old pair is
        // summed; the lock only waits for a record still writing into the old pair.
        BufferPair drained;
        synchronized (this) {
            drained = active.getAndSet(new BufferPair());
        }
        // Summing runs outside the lock, on a pair that active no longer returns.
        return snapshotSignals(drained);
    }

    @NotNull
    public Map<String, MarketSignal> snapshotPendingSignals() {
        // The live pair is summed without the lock, so trades recorded during the pass may or may
        // not show up; the result is an unmodifiable copy.
        return Map.copyOf(snapshotSignals(active.get()));
    }

    public boolean hasPendingSignal(@NotNull String itemKey) {
        String key = itemKey.toUpperCase(Locale.ROOT);
        BufferPair pair = active.get();
        LongAdder buyAdder = pair.buys().get(key);
        LongAdder sellAdder = pair.sells().get(key);
        // A key whose adders exist but sum to zero is not pending.
        return (buyAdder != null && buyAdder.sum() > 0L)
                || (sellAdder != null && sellAdder.sum() > 0L);
    }

    @NotNull
    public Optional<MarketSignal> removePendingSignal(@NotNull String itemKey) {
        String key = itemKey.toUpperCase(Locale.ROOT);
        BufferPair pair = active.get();
        // All four entries for the key are removed together, so no later snapshot or drain of this
        // pair reports the item.
        LongAdder buyAdder = pair.buys().remove(key);
        LongAdder sellAdder = pair.sells().remove(key);
        ConcurrentHashMap.KeySetView<UUID, Boolean> buyPlayers = pair.buyPlayers().remove(key);
        ConcurrentHashMap.KeySetView<UUID, Boolean> sellPlayers = pair.sellPlayers().remove(key);
        long buyVolume = buyAdder == null ? 0L : buyAdder.sum();
        long sellVolume = sellAdder == null ? 0L : sellAdder.sum();
        // Player sets taken out alongside zero volumes are dropped with the empty result.
        if (buyVolume == 0L && sellVolume == 0L) {
            return Optional.empty();
        }
        int buyUniquePlayers = buyPlayers == null ? 0 : buyPlayers.size();
        int sellUniquePlayers = sellPlayers == null ? 0 : sellPlayers.size();
        // Participation data is flagged the same way as in signalFor, when either side saw at
        // least one player id.
        return Optional.of(new MarketSignal(
                buyVolume,
                sellVolume,
                buyUniquePlayers,
                sellUniquePlayers,
                buyUniquePlayers > 0 || sellUniquePlayers > 0
        ));
    }

    public void restorePendingSignals(@NotNull Map<String, MarketSignal> signalsByItem) {
        if (signalsByItem.isEmpty()) {
            return;
        }
        // Restored volumes merge into the pair now active: a restored buy of 3 on top of a
        // recorded 5 gives 8.
        BufferPair pair = active.get();
        signalsByItem.forEach((itemKey, signal) -> {
            if (signal == null || signal.isEmpty()) {
                return;
            }
            String key = itemKey.toUpperCase(Locale.ROOT);
            // Only positive volumes are restored and no player ids are, so a restored item reports
            // zero unique players and no participation data unless a later record adds a player
            // for it.
            if (signal.buyVolume() > 0L) {
                pair.buys().computeIfAbsent(key, ignored -> new LongAdder()).add(signal.buyVolume());
            }
            if (signal.sellVolume() > 0L) {
                pair.sells().computeIfAbsent(key, ignored -> new LongAdder()).add(signal.sellVolume());
            }
        });
    }

    public boolean isEmpty() {
        BufferPair pair = active.get();
        // This tests map emptiness, not sums, so a key whose adder sums to zero still makes the
        // buffer non-empty.
        return pair.buys().isEmpty() && pair.sells().isEmpty();
    }

    public int trackedItemCount() {
        BufferPair pair = active.get();
        // A buy key counts if it also has a sell entry or its own sum is positive, then sell-only
        // keys with a positive sum are added: buys {A:3, B:0} and sells {B:0, C:2, D:0} count A, B
        // and C for 3.
        long count = pair.buys().keySet().stream()
                .filter(k -> pair.sells().containsKey(k) || pair.buys().get(k).sum() > 0L)
                .count();
        count += pair.sells().keySet().stream()
                .filter(k -> !pair.buys().containsKey(k) && pair.sells().get(k).sum() > 0L)
                .count();
        return (int) count;
    }

    @NotNull
    private static Map<String, MarketSignal> snapshotSignals(@NotNull BufferPair pair) {
        // Insertion order keeps buy-side keys first, in the concurrent map's iteration order,
        // followed by sell-only keys.
        Map<String, MarketSignal> snapshot = new LinkedHashMap<>();
        pair.buys().forEach((itemKey, buyAdder) -> {
            long totalBuy = buyAdder.sum();
            // The sell adder is read once, since removePendingSignal may remove it meanwhile.
            LongAdder sellAdder = pair.sells().get(itemKey);
            long totalSell = sellAdder == null ? 0L : sellAdder.sum();
            // Items with no volume above zero on either side are left out.
            if (totalBuy > 0L || totalSell > 0L) {
                snapshot.put(itemKey, signalFor(itemKey, totalBuy, totalSell, pair));
            }
        });
        pair.sells().forEach((itemKey, sellAdder) -> {
            // Items already produced by the buy pass are skipped so each item appears once: buys
            // {A:4} and sells {A:2, B:7} give A with 4 and 2, and B with 0 and 7.
            if (snapshot.containsKey(itemKey)) {
                return;
            }
            long totalSell = sellAdder.sum();
            if (totalSell > 0L) {
                snapshot.put(itemKey, signalFor(itemKey, 0L, totalSell, pair));
            }
        });
        return snapshot;
    }

    private static void recordPlayer(
            @NotNull ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<UUID, Boolean>> playersByItem,
            @NotNull String itemKey,
            UUID playerId
    ) {
        // A trade with no player id still adds volume but no one to the unique-player sets.
        if (playerId == null) {
            return;
        }
        // The set ignores duplicates, so one player trading an item three times counts once.
        playersByItem.computeIfAbsent(itemKey, ignored -> ConcurrentHashMap.newKeySet()).add(playerId);
    }

    @NotNull
    private static MarketSignal signalFor(
            @NotNull String itemKey,
            long totalBuy,
            long totalSell,
            @NotNull BufferPair pair
    ) {
        int buyUniquePlayers = uniquePlayerCount(pair.buyPlayers(), itemKey);
        int sellUniquePlayers = uniquePlayerCount(pair.sellPlayers(), itemKey);
        // Volume that came only from restorePendingSignals or from trades without a player id
        // yields false here.
        boolean hasPlayerParticipationData = buyUniquePlayers > 0 || sellUniquePlayers > 0;
        return new MarketSignal(
                totalBuy,
                totalSell,
                buyUniquePlayers,
                sellUniquePlayers,
                hasPlayerParticipationData
        );
    }

    private static int uniquePlayerCount(
            @NotNull ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<UUID, Boolean>> playersByItem,
            @NotNull String itemKey
    ) {
        ConcurrentHashMap.KeySetView<UUID, Boolean> players = playersByItem.get(itemKey);
        return players == null ? 0 : players.size();
    }

    /**
     * Bundles the four per-item maps so drainAll can replace all of them in one atomic swap;
     * concurrent maps let methods outside the lock read and edit them.
     */
    private record BufferPair(
            ConcurrentHashMap<String, LongAdder> buys,
            ConcurrentHashMap<String, LongAdder> sells,
            ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<UUID, Boolean>> buyPlayers,
            ConcurrentHashMap<String, ConcurrentHashMap.KeySetView<UUID, Boolean>> sellPlayers
    ) {
        BufferPair() {
            this(
                    new ConcurrentHashMap<>(),
                    new ConcurrentHashMap<>(),
                    new ConcurrentHashMap<>(),
                    new ConcurrentHashMap<>()
            );
        }
    }
}
