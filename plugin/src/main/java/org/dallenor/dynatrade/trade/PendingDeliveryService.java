/*
 * Holds item deliveries and money credits owed to players until they can be handed over, and saves
 * the whole state to one YAML file after each change so that a restart restores it. Callers add
 * entries through createVaultCredit, deliverOrQueue, the reservation pair tryReserveNormalSlot
 * then deliverReservedOrQueue, or the refund methods. Each entry is saved before it is attempted,
 * and attemptDelivery or attemptVaultCredit moves it through its statuses, saving before and after
 * touching the player. Join and inventory-close events retry a player's open entries. Public
 * methods that touch the maps, the delivered-id set or the reservation counter do so under the
 * service's own lock.
 */
package org.dallenor.dynatrade.trade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;
import org.dallenor.dynatrade.trade.port.TradeFeedbackPort;

/**
 * Keeps queued item deliveries and vault credits in lifecycle maps backed by a state file.
 * Deliveries flow PENDING -> IN_PROGRESS -> PARTIAL/MANUAL_REVIEW or removal after success.
 * Vault credits flow PENDING -> IN_PROGRESS -> removal, back to PENDING, or MANUAL_REVIEW.
 * The IN_PROGRESS state is persisted before the inventory or economy is touched.
 */
public final class PendingDeliveryService implements Listener {

    public static final String STATE_FILE_NAME = "pending-deliveries.yml";
    /**
     * Written as the top-level version key on every save.
     */
    private static final int CURRENT_VERSION = 3;
    private static final String LOG_DELIVERY = "[pending-delivery] ";
    /**
     * Purchase deliveries plus outstanding reservations may not reach 400, which leaves 100 of
     * CAP_TOTAL's room for refunds and vault credits; with 390 queued and 10 reserved, the next
     * reservation is refused while a refund still fits (400 < 500).
     */
    static final int CAP_NORMAL = 400;
    /**
     * Limit for compensation deliveries, counted with reservations, and for new vault credits,
     * counted with all item deliveries.
     */
    static final int CAP_TOTAL = 500;

    /**
     * Null means in-memory mode: persist reports success without writing and restore loads
     * nothing.
     */
    private final @Nullable File stateFile;
    private final PlayerTradePort playerTradePort;
    private final TradeFeedbackPort feedbackPort;
    private final Logger logger;
    /**
     * Open item deliveries keyed by a random id; insertion order is kept, so saves and per-player
     * retries follow enqueue order.
     */
    private final Map<UUID, PendingDelivery> deliveriesById = new LinkedHashMap<>();
    /**
     * Ids of vault credits that finished, filled by attemptVaultCredit and by restore and saved
     * under "delivered", so a repeated operation id or a stale file entry is not paid twice.
     */
    private final Set<UUID> deliveredIds = new HashSet<>();
    /**
     * Open vault credits keyed by the name-based id from vaultCreditId, so one operation id maps
     * to at most one entry.
     */
    private final Map<UUID, PendingVaultCredit> vaultCreditsById = new LinkedHashMap<>();
    /**
     * Stays null until configureVaultCredits is called; while it is null, every credit attempt
     * returns QUEUED and leaves the entry as it was.
     */
    private @Nullable TradeEconomyPort vaultEconomyPort;
    private Consumer<String> vaultCreditCompletion = ignored -> {};
    /**
     * Runs on join before the joining player's entries are retried.
     */
    private Consumer<UUID> pendingRetryJoin = ignored -> {};
    /**
     * Slots handed out by tryReserveNormalSlot but not yet turned into deliveries; they count
     * against both caps and are kept only in memory, never saved.
     */
    private int normalReservations;
    /**
     * Field initializers run before restore, so restore fills empty maps; restore may also save
     * the file if it moved stale entries to MANUAL_REVIEW.
     */
    public PendingDeliveryService(@Nullable File stateFile,
            @NotNull PlayerTradePort playerTradePort,
            @NotNull TradeFeedbackPort feedbackPort,
            @NotNull Logger logger) {
        this.stateFile = stateFile;
        this.playerTradePort = playerTradePort;
        this.feedbackPort = feedbackPort;
        this.logger = logger;
        restore();
    }

    /**
     * Builds a service with no state file, so nothing is read or written.
     */
    static @NotNull PendingDeliveryService inMemory(@NotNull PlayerTradePort playerTradePort,
            @NotNull TradeFeedbackPort feedbackPort,
            @NotNull Logger logger) {
        return new PendingDeliveryService(null, playerTradePort, feedbackPort, logger);
    }
    /** Configures the economy and completion callback used for vault credits. */
    public synchronized void configureVaultCredits(@NotNull TradeEconomyPort economyPort,
            @NotNull Consumer<String> completion) {
        this.vaultEconomyPort = economyPort;
        this.vaultCreditCompletion = completion;
    }


    /**
     * The handler runs in onPlayerJoin outside the service lock, before pending entries are
     * retried.
     */
    public synchronized void configurePendingRetryJoin(@NotNull Consumer<UUID> handler) {
        this.pendingRetryJoin = handler;
    }

    /**
     * Replaces only the completion callback and keeps whatever economy port is set.
     */
    public synchronized void configureVaultCreditCompletion(@NotNull Consumer<String> completion) {
        this.vaultCreditCompletion = completion;
    }

    /**
     * Repeat calls with one operation id are idempotent because the key is derived from it: the
     * call finds a delivered id (callback fires again, DELIVERED), finds an open entry (retried or
     * QUEUED, the new amount and player ignored), or creates a new entry.
     */
    public synchronized @NotNull DeliveryResult createVaultCredit(@NotNull UUID playerId, double amount,
            @NotNull String operationId, boolean attemptImmediately) {
        UUID deliveryId = vaultCreditId(operationId);
        if (deliveredIds.contains(deliveryId)) {
            notifyVaultCreditCompletion(deliveryId, operationId);
            return DeliveryResult.DELIVERED;
        }
        PendingVaultCredit existing = vaultCreditsById.get(deliveryId);
        if (existing != null) {
            return attemptImmediately ? attemptVaultCredit(existing) : DeliveryResult.QUEUED;
        }
        // A negative amount is reported as REJECTED_CAP, the same as a full queue; the cap counts
        // credits plus item deliveries, so 300 credits and 200 deliveries (500) refuse the next
        // one.
        if (amount < 0.0 || vaultCreditsById.size() + deliveriesById.size() >= CAP_TOTAL) {
            return DeliveryResult.REJECTED_CAP;
        }
        long now = System.currentTimeMillis();
        PendingVaultCredit credit = new PendingVaultCredit(deliveryId, playerId, amount, operationId,
                DeliveryStatus.PENDING, now, now);
        vaultCreditsById.put(deliveryId, credit);
        // The entry must be on disk before any deposit; if the save fails it is dropped from
        // memory and FAILED is returned, so no unsaved credit remains.
        if (!persist()) {
            vaultCreditsById.remove(deliveryId);
            return DeliveryResult.FAILED;
        }
        return attemptImmediately ? attemptVaultCredit(credit) : DeliveryResult.QUEUED;
    }

    /**
     * Reserves and delivers in one call; a refused reservation returns REJECTED_CAP before any
     * entry is created.
     */
    public synchronized @NotNull DeliveryResult deliverOrQueue(@NotNull UUID playerId,
            @NotNull ItemStack item, double amount) {
        if (tryReserveNormalSlot() == QueueResult.REJECTED_CAP) {
            return DeliveryResult.REJECTED_CAP;
        }
        return deliverReservedOrQueue(playerId, item, amount);
    }

    /**
     * A reservation counts as a used normal slot until deliverReservedOrQueue consumes it or
     * releaseNormalReservation returns it; with 399 entries and no reservations the call succeeds,
     * and the next one sees 399 + 1 and is refused.
     */
    public synchronized @NotNull QueueResult tryReserveNormalSlot() {
        if (deliveriesById.size() + normalReservations >= CAP_NORMAL) {
            return QueueResult.REJECTED_CAP;
        }
        normalReservations++;
        return QueueResult.ACCEPTED;
    }

    /**
     * Floors at zero so an extra release cannot drive the counter negative.
     */
    public synchronized void releaseNormalReservation() {
        if (normalReservations > 0) {
            normalReservations--;
        }
    }

    /**
     * Precondition: the caller holds a reservation from tryReserveNormalSlot, otherwise this
     * throws. No cap check is made here because the reservation already accounted for the slot,
     * and it is consumed before createDelivery, so a FAILED save still frees it.
     */
    public synchronized @NotNull DeliveryResult deliverReservedOrQueue(@NotNull UUID playerId,
            @NotNull ItemStack item, double amount) {
        if (normalReservations <= 0) {
            throw new IllegalStateException("normal delivery requires a reserved slot");
        }
        normalReservations--;
        return createDelivery(playerId, item, amount, "PURCHASE", true);
    }

    /**
     * Refunds are tried at once and are limited by CAP_TOTAL, not CAP_NORMAL.
     */
    public synchronized @NotNull DeliveryResult deliverRefundOrQueue(@NotNull UUID playerId,
            @NotNull ItemStack item, @NotNull String reason) {
        return createCompensationDelivery(playerId, item, reason, true);
    }

    /**
     * Saves a PENDING entry first, then optionally tries delivery; only a QUEUED result sends the
     * queued message, and it carries the quantity still owed.
     */
    private @NotNull DeliveryResult createDelivery(@NotNull UUID playerId, @NotNull ItemStack item,
            double amount, @NotNull String reason, boolean attemptImmediately) {
        PendingDelivery delivery = newDelivery(playerId, item, amount, reason);
        deliveriesById.put(delivery.deliveryId(), delivery);
        // Without a saved entry the delivery is discarded and FAILED returned before the inventory
        // is touched.
        if (!persist()) {
            deliveriesById.remove(delivery.deliveryId());
            logInitialPersistenceFailure(delivery);
            return DeliveryResult.FAILED;
        }
        DeliveryResult result = attemptImmediately ? attemptDelivery(delivery) : DeliveryResult.QUEUED;
        if (result == DeliveryResult.QUEUED) {
            PendingDelivery remaining = deliveriesById.get(delivery.deliveryId());
            // After a partial hand-over the stored entry holds only the leftover, so 64 requested
            // and 48 placed reports 16.
            int quantity = remaining == null ? item.getAmount() : remaining.item().getAmount();
            feedbackPort.message(playerId, MessageKey.PENDING_DELIVERY_QUEUED,
                    "quantity", String.valueOf(quantity),
                    "item", item.getType().name());
        }
        return result;
    }

    /**
     * Works like deliverRefundOrQueue but never attempts now; the entry waits for the next join or
     * inventory close.
     */
    public synchronized @NotNull DeliveryResult queueRefund(@NotNull UUID playerId,
            @NotNull ItemStack item, @NotNull String reason) {
        return createCompensationDelivery(playerId, item, reason, false);
    }

    private @NotNull DeliveryResult createCompensationDelivery(@NotNull UUID playerId,
            @NotNull ItemStack item, @NotNull String reason, boolean attemptImmediately) {
        // Compensations bypass CAP_NORMAL and may use the room up to CAP_TOTAL; a refusal is
        // logged as severe with full details because the item is then not queued at all.
        if (deliveriesById.size() + normalReservations >= CAP_TOTAL) {
            logger.severe(LOG_DELIVERY + "delivery capacity exhausted"
                    + " playerId=" + playerId + " item=" + item.getType()
                    + " quantity=" + item.getAmount() + " reason=" + reason
                    + " active=" + deliveriesById.size()
                    + " reserved=" + normalReservations + " capacity=" + CAP_TOTAL);
            return DeliveryResult.REJECTED_CAP;
        }
        // Compensation entries carry amount 0.0.
        return createDelivery(playerId, item, 0.0, reason, attemptImmediately);
    }

    /**
     * Retries PENDING and PARTIAL deliveries and PENDING credits, leaving IN_PROGRESS and
     * MANUAL_REVIEW entries alone. The per-player lists are copies, so attempts may replace or
     * remove map entries during the loop.
     */
    public synchronized void tryDeliverPending(@NotNull UUID playerId) {
        for (PendingDelivery delivery : deliveriesForPlayer(playerId)) {
            if (delivery.status() == DeliveryStatus.PENDING
                    || delivery.status() == DeliveryStatus.PARTIAL) {
                attemptDelivery(delivery);
            }
        }
        for (PendingVaultCredit credit : vaultCreditsForPlayer(playerId)) {
            if (credit.status() == DeliveryStatus.PENDING) {
                attemptVaultCredit(credit);
            }
        }
    }

    /**
     * Counts every item delivery and vault credit regardless of status, MANUAL_REVIEW included.
     */
    public synchronized int pendingCount() {
        return deliveriesById.size() + vaultCreditsById.size();
    }

    public synchronized int pendingVaultCreditCount() {
        return vaultCreditsById.size();
    }

    public synchronized int countVaultCreditsByStatus(@NotNull DeliveryStatus status) {
        return (int) vaultCreditsById.values().stream()
                .filter(credit -> credit.status() == status)
                .count();
    }

    /**
     * IN_PROGRESS is saved before depositing, so a crash mid-deposit is restored as MANUAL_REVIEW
     * rather than retried and possibly paid twice.
     */
    private @NotNull DeliveryResult attemptVaultCredit(@NotNull PendingVaultCredit credit) {
        if (credit.status() == DeliveryStatus.MANUAL_REVIEW) {
            return DeliveryResult.MANUAL_REVIEW_REQUIRED;
        }
        if (vaultEconomyPort == null || !playerTradePort.isOnline(credit.playerId())) {
            return DeliveryResult.QUEUED;
        }
        PendingVaultCredit inProgress = withVaultStatus(credit, DeliveryStatus.IN_PROGRESS);
        vaultCreditsById.put(credit.deliveryId(), inProgress);
        // If IN_PROGRESS cannot be saved, the previous entry is put back and no deposit is made.
        if (!persist()) {
            vaultCreditsById.put(credit.deliveryId(), credit);
            return DeliveryResult.QUEUED;
        }
        boolean credited;
        try {
            credited = vaultEconomyPort.deposit(credit.playerId(), credit.amount());
        } catch (RuntimeException exception) {
            return requireVaultManualReview(inProgress,
                    "vault-credit-exception:" + exception.getClass().getSimpleName());
        }
        // A false return is treated as no deposit, so the entry goes back to PENDING for a later
        // retry; if that save fails the file still says IN_PROGRESS, so the entry is escalated.
        if (!credited) {
            vaultCreditsById.put(credit.deliveryId(), withVaultStatus(credit, DeliveryStatus.PENDING));
            if (!persist()) {
                return requireVaultManualReview(inProgress, "vault-credit-failure-state-persist-failed");
            }
            return DeliveryResult.QUEUED;
        }
        // Removing the entry and recording its id go into one save, so a restart neither retries
        // nor forgets the credit. If that save fails, memory is rolled back to MANUAL_REVIEW, and
        // the file's IN_PROGRESS also becomes MANUAL_REVIEW on restore.
        vaultCreditsById.remove(credit.deliveryId());
        deliveredIds.add(credit.deliveryId());
        if (!persist()) {
            deliveredIds.remove(credit.deliveryId());
            vaultCreditsById.put(credit.deliveryId(), withVaultStatus(inProgress, DeliveryStatus.MANUAL_REVIEW));
            return DeliveryResult.MANUAL_REVIEW_REQUIRED;
        }
        // The callback fires only after the success has been saved.
        notifyVaultCreditCompletion(credit.deliveryId(), credit.operationId());
        return DeliveryResult.DELIVERED;
    }

    /**
     * Callback errors are logged and swallowed because the deposit has already happened and been
     * recorded.
     */
    private void notifyVaultCreditCompletion(@NotNull UUID deliveryId, @NotNull String operationId) {
        try {
            vaultCreditCompletion.accept(operationId);
        } catch (RuntimeException exception) {
            logger.severe(LOG_DELIVERY + "vault credit completion callback failed after successful delivery"
                    + " deliveryId=" + deliveryId + " operationId=" + operationId
                    + " reason=" + exception.getMessage()
                    + " — market signal may be missing; verify manually.");
        }
    }

    /**
     * The entry stays MANUAL_REVIEW in memory even if the save fails; whether the save succeeded
     * is part of the log line.
     */
    private @NotNull DeliveryResult requireVaultManualReview(@NotNull PendingVaultCredit credit,
            @NotNull String reason) {
        vaultCreditsById.put(credit.deliveryId(), withVaultStatus(credit, DeliveryStatus.MANUAL_REVIEW));
        boolean persisted = persist();
        logger.severe(LOG_DELIVERY + "vault credit requires manual review"
                + " deliveryId=" + credit.deliveryId()
                + " operationId=" + credit.operationId()
                + " reason=" + reason + " persisted=" + persisted);
        return DeliveryResult.MANUAL_REVIEW_REQUIRED;
    }

    /**
     * Returns a copy with the new status and updatedAt set to now; enqueuedAt is kept.
     */
    private @NotNull PendingVaultCredit withVaultStatus(@NotNull PendingVaultCredit credit,
            @NotNull DeliveryStatus status) {
        return new PendingVaultCredit(credit.deliveryId(), credit.playerId(), credit.amount(),
                credit.operationId(), status, credit.enqueuedAt(), System.currentTimeMillis());
    }

    /**
     * Name-based UUID from the prefixed operation id: the same operation id always yields the same
     * key, which is what makes createVaultCredit idempotent.
     */
    private static @NotNull UUID vaultCreditId(@NotNull String operationId) {
        return UUID.nameUUIDFromBytes(("vault-credit:" + operationId)
                .getBytes(StandardCharsets.UTF_8));
    }

    public synchronized int countByStatus(@NotNull DeliveryStatus status) {
        return (int) deliveriesById.values().stream()
                .filter(delivery -> delivery.status() == status)
                .count();
    }

    /**
     * The space check is all-or-nothing: if free space is below the full stack, nothing is added
     * and the full amount is reported, so 64 owed with 40 free stays queued. Otherwise IN_PROGRESS
     * is saved before addItems runs.
     */
    private @NotNull DeliveryResult attemptDelivery(@NotNull PendingDelivery delivery) {
        if (!playerTradePort.isOnline(delivery.playerId())) {
            return DeliveryResult.QUEUED;
        }
        int free = playerTradePort.calculateFreeSpace(delivery.playerId(), delivery.item().getType());
        if (free < delivery.item().getAmount()) {
            notifyInventoryFull(delivery.playerId(), delivery.item().getAmount());
            return DeliveryResult.QUEUED;
        }
        PendingDelivery inProgress = withStatus(delivery, DeliveryStatus.IN_PROGRESS, delivery.item());
        deliveriesById.put(delivery.deliveryId(), inProgress);
        if (!persist()) {
            deliveriesById.put(delivery.deliveryId(), delivery);
            logger.severe(LOG_DELIVERY + "failed to persist IN_PROGRESS before inventory mutation"
                    + " deliveryId=" + delivery.deliveryId()
                    + " playerId=" + delivery.playerId());
            return DeliveryResult.QUEUED;
        }
        Map<Integer, ItemStack> leftovers;
        try {
            // A clone is passed, so changes the port makes to it do not alter the stored stack.
            leftovers = playerTradePort.addItems(delivery.playerId(), delivery.item().clone());
        } catch (RuntimeException exception) {
            // After an exception the number of items placed is unknown, so the full stack is sent
            // to manual review.
            return requireManualReview(inProgress, delivery.item(),
                    "inventory-add-exception:" + exception.getClass().getSimpleName());
        }
        // Sums only leftover stacks of the delivered material, skipping null values.
        int leftover = leftoverAmount(leftovers, delivery.item().getType());
        int original = delivery.item().getAmount();
        if (leftover <= 0) {
            return completeDelivery(inProgress);
        }
        // More left over than was sent cannot be reconciled, so the entry goes to manual review.
        if (leftover > original) {
            return requireManualReview(inProgress, delivery.item(), "invalid-leftover-amount");
        }
        ItemStack leftoverItem = delivery.item().clone();
        leftoverItem.setAmount(leftover);
        // PARTIAL only when some items went in; if nothing fit (leftover equals original), the
        // previous status is kept. With 64 sent and 16 left over, the entry becomes PARTIAL
        // holding 16.
        DeliveryStatus status = leftover < original ? DeliveryStatus.PARTIAL : delivery.status();
        PendingDelivery remaining = withStatus(delivery, status, leftoverItem);
        deliveriesById.put(delivery.deliveryId(), remaining);
        // If the leftover cannot be saved, the file still shows IN_PROGRESS for the full stack, so
        // the entry is flagged with the leftover amount in memory.
        if (!persist()) {
            return requireManualReview(inProgress, leftoverItem, "leftover-persist-failed");
        }
        notifyInventoryFull(delivery.playerId(), leftover);
        return DeliveryResult.QUEUED;
    }

    /**
     * The removal is saved before the player is messaged; item delivery ids are not added to
     * deliveredIds, so removal from the file is the only record of completion.
     */
    private @NotNull DeliveryResult completeDelivery(@NotNull PendingDelivery delivery) {
        deliveriesById.remove(delivery.deliveryId());
        // The items are already in the inventory here, so a failed save turns the entry into
        // MANUAL_REVIEW, which blocks any retry.
        if (!persist()) {
            return requireManualReview(delivery, delivery.item(), "delivered-state-persist-failed");
        }
        logger.fine(LOG_DELIVERY + "delivery completed deliveryId=" + delivery.deliveryId()
                + " playerId=" + delivery.playerId());
        feedbackPort.message(delivery.playerId(), MessageKey.PENDING_DELIVERY_DELIVERED,
                "quantity", String.valueOf(delivery.item().getAmount()),
                "item", delivery.item().getType().name());
        return DeliveryResult.DELIVERED;
    }

    /**
     * Builds a MANUAL_REVIEW entry holding the unresolved stack and a suffixed reason such as
     * "PURCHASE:invalid-leftover-amount"; it stays in memory even if the save fails.
     */
    private @NotNull DeliveryResult requireManualReview(@NotNull PendingDelivery delivery,
            @NotNull ItemStack unresolvedItem, @NotNull String reason) {
        PendingDelivery manual = new PendingDelivery(delivery.deliveryId(), delivery.playerId(),
                unresolvedItem.clone(), delivery.amount(), delivery.reason() + ":" + reason,
                DeliveryStatus.MANUAL_REVIEW, delivery.enqueuedAt(), System.currentTimeMillis());
        deliveriesById.put(delivery.deliveryId(), manual);
        boolean persisted = persist();
        logger.severe(LOG_DELIVERY + "delivery requires manual review"
                + " deliveryId=" + delivery.deliveryId()
                + " playerId=" + delivery.playerId()
                + " item=" + unresolvedItem.getType()
                + " quantity=" + unresolvedItem.getAmount()
                + " reason=" + reason + " manualStatePersisted=" + persisted);
        return DeliveryResult.MANUAL_REVIEW_REQUIRED;
    }

    /**
     * Random id and a cloned stack, so the caller's later changes to the item do not reach the
     * queue.
     */
    private @NotNull PendingDelivery newDelivery(@NotNull UUID playerId,
            @NotNull ItemStack item, double amount, @NotNull String reason) {
        long now = System.currentTimeMillis();
        return new PendingDelivery(UUID.randomUUID(), playerId, item.clone(), amount,
                reason, DeliveryStatus.PENDING, now, now);
    }

    /**
     * The item is cloned and updatedAt is set to now, while id, player, amount, reason and
     * enqueuedAt carry over.
     */
    private @NotNull PendingDelivery withStatus(@NotNull PendingDelivery delivery,
            @NotNull DeliveryStatus status, @NotNull ItemStack item) {
        return new PendingDelivery(delivery.deliveryId(), delivery.playerId(), item.clone(),
                delivery.amount(), delivery.reason(), status, delivery.enqueuedAt(),
                System.currentTimeMillis());
    }

    private int leftoverAmount(@NotNull Map<Integer, ItemStack> leftovers,
            @NotNull Material material) {
        return leftovers.values().stream()
                .filter(item -> item != null && item.getType() == material)
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    private void notifyInventoryFull(@NotNull UUID playerId, int quantity) {
        feedbackPort.message(playerId, MessageKey.PENDING_DELIVERY_INVENTORY_FULL,
                "quantity", String.valueOf(quantity));
    }

    private void logInitialPersistenceFailure(@NotNull PendingDelivery delivery) {
        logger.severe(LOG_DELIVERY + "failed to persist delivery before inventory mutation"
                + " deliveryId=" + delivery.deliveryId()
                + " playerId=" + delivery.playerId()
                + " item=" + delivery.item().getType()
                + " quantity=" + delivery.item().getAmount()
                + " reason=" + delivery.reason());
    }

    /**
     * Delivered ids are read first so entries already recorded as delivered are skipped. Malformed
     * entries are logged and dropped, and they vanish from the file at the next save because
     * persist rewrites everything. IN_PROGRESS becomes MANUAL_REVIEW, since it is unknown whether
     * the change reached the player.
     */
    private void restore() {
        if (stateFile == null || !stateFile.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
        ConfigurationSection deliveredSection = config.getConfigurationSection("delivered");
        if (deliveredSection != null) {
            for (String key : deliveredSection.getKeys(false)) {
                parseUuid(key, "delivered").ifPresent(deliveredIds::add);
            }
        }
        boolean recoveredAmbiguousState = false;
        ConfigurationSection deliveriesSection = config.getConfigurationSection("deliveries");
        for (String key : deliveriesSection == null ? Set.<String>of() : deliveriesSection.getKeys(false)) {
            UUID deliveryId = parseUuid(key, "delivery").orElse(null);
            if (deliveryId == null || deliveredIds.contains(deliveryId)) {
                continue;
            }
            String base = "deliveries." + key;
            // A missing status defaults to PENDING; DELIVERED or an unknown name yields null, and
            // the entry is skipped.
            DeliveryStatus status = parseStatus(config.getString(base + ".status", "PENDING"));
            if (status == null) {
                continue;
            }
            UUID playerId = parseUuid(config.getString(base + ".playerId", ""), "player").orElse(null);
            ItemStack item = restoreItem(config, base);
            if (playerId == null || item == null) {
                logger.warning(LOG_DELIVERY + "skipping malformed pending delivery deliveryId=" + deliveryId);
                continue;
            }
            String reason = config.getString(base + ".reason", "RESTORED");
            if (status == DeliveryStatus.IN_PROGRESS) {
                status = DeliveryStatus.MANUAL_REVIEW;
                reason = reason + ":stale-in-progress";
                recoveredAmbiguousState = true;
                logger.severe(LOG_DELIVERY + "stale IN_PROGRESS delivery moved to MANUAL_REVIEW"
                        + " deliveryId=" + deliveryId + " playerId=" + playerId);
            }
            // A missing amount or missing timestamps read as 0.
            deliveriesById.putIfAbsent(deliveryId, new PendingDelivery(deliveryId, playerId, item.clone(),
                    config.getDouble(base + ".amount"), reason, status,
                    config.getLong(base + ".enqueuedAt"), config.getLong(base + ".updatedAt")));
        }
        ConfigurationSection creditsSection = config.getConfigurationSection("vaultCredits");
        for (String key : creditsSection == null ? Set.<String>of() : creditsSection.getKeys(false)) {
            UUID deliveryId = parseUuid(key, "vault-credit").orElse(null);
            if (deliveryId == null || deliveredIds.contains(deliveryId)) {
                continue;
            }
            String base = "vaultCredits." + key;
            DeliveryStatus status = parseStatus(config.getString(base + ".status", "PENDING"));
            UUID playerId = parseUuid(config.getString(base + ".playerId", ""), "player").orElse(null);
            String operationId = config.getString(base + ".operationId", "").trim();
            // The -1.0 default makes a missing amount fail the non-negative check below.
            double amount = config.getDouble(base + ".amount", -1.0);
            if (status == null || playerId == null || operationId.isEmpty() || amount < 0.0) {
                logger.warning(LOG_DELIVERY + "skipping malformed pending vault credit deliveryId=" + deliveryId);
                continue;
            }
            if (status == DeliveryStatus.IN_PROGRESS) {
                status = DeliveryStatus.MANUAL_REVIEW;
                recoveredAmbiguousState = true;
                logger.severe(LOG_DELIVERY + "stale IN_PROGRESS vault credit moved to MANUAL_REVIEW"
                        + " deliveryId=" + deliveryId + " operationId=" + operationId);
            }
            vaultCreditsById.putIfAbsent(deliveryId, new PendingVaultCredit(deliveryId, playerId, amount,
                    operationId, status, config.getLong(base + ".enqueuedAt"), config.getLong(base + ".updatedAt")));
        }
        // The file is saved only when a stale transition happened, so a clean start does not
        // rewrite it.
        if (recoveredAmbiguousState && !persist()) {
            logger.severe(LOG_DELIVERY + "failed to persist startup MANUAL_REVIEW transitions");
        }
    }

    /**
     * Matching is case-insensitive; DELIVERED is not a queue state and returns null without a
     * warning, so such entries are dropped.
     */
    private @Nullable DeliveryStatus parseStatus(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return null;
        if ("DELIVERED".equalsIgnoreCase(raw)) return null;
        try {
            return DeliveryStatus.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning(LOG_DELIVERY + "invalid delivery status=" + raw);
            return null;
        }
    }

    /**
     * Blank or null input returns empty without a warning; an unparsable value is logged with the
     * field name.
     */
    private Optional<UUID> parseUuid(@Nullable String raw, @NotNull String field) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            logger.warning(LOG_DELIVERY + "invalid UUID in " + field + " value=" + raw);
            return Optional.empty();
        }
    }

    /**
     * Serializes the full state on every call rather than patching, so the file mirrors the maps.
     * Returns true without writing when there is no state file.
     */
    private boolean persist() {
        if (stateFile == null) {
            return true;
        }
        File parent = stateFile.getParentFile();
        // If the parent directory cannot be created, nothing is written and false is returned.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        YamlConfiguration config = new YamlConfiguration();
        config.set("version", CURRENT_VERSION);
        deliveredIds.forEach(id -> config.set("delivered." + id, true));
        deliveriesById.forEach((id, delivery) -> {
            String base = "deliveries." + id;
            config.set(base + ".deliveryId", id.toString());
            config.set(base + ".playerId", delivery.playerId().toString());
            config.set(base + ".material", delivery.item().getType().name());
            config.set(base + ".quantity", delivery.item().getAmount());
            config.set(base + ".amount", delivery.amount());
            config.set(base + ".reason", delivery.reason());
            config.set(base + ".status", delivery.status().name());
            config.set(base + ".enqueuedAt", delivery.enqueuedAt());
            config.set(base + ".updatedAt", delivery.updatedAt());
        });
        vaultCreditsById.forEach((id, credit) -> {
            String base = "vaultCredits." + id;
            config.set(base + ".deliveryId", id.toString());
            config.set(base + ".playerId", credit.playerId().toString());
            config.set(base + ".amount", credit.amount());
            config.set(base + ".operationId", credit.operationId());
            config.set(base + ".status", credit.status().name());
            config.set(base + ".enqueuedAt", credit.enqueuedAt());
            config.set(base + ".updatedAt", credit.updatedAt());
        });
        File temporary = null;
        try {
            // The temporary file is created in the target directory, so the later move is a rename
            // within one filesystem.
            temporary = File.createTempFile("pending-deliveries-", ".tmp", parent);
            config.save(temporary);
            // Append mode keeps the just-saved content from being truncated when the stream opens,
            // so the sync flushes that content.
            try (FileOutputStream output = new FileOutputStream(temporary, true)) {
                output.getFD().sync();
            }
            try {
                // An atomic replace leaves the old file or the new one after a crash, never a
                // partial one; a plain replace is used where atomic moves are unsupported.
                Files.move(temporary.toPath(), stateFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            syncDirectoryBestEffort(parent);
            return true;
        } catch (IOException exception) {
            logger.warning(LOG_DELIVERY + "failed to persist deliveries file="
                    + stateFile.getName() + " reason=" + exception.getMessage());
            // Removes the leftover temporary file; the result of the delete is ignored.
            if (temporary != null) {
                temporary.delete();
            }
            return false;
        }
    }

    /**
     * Forces the directory entry to disk so that the rename itself survives a crash.
     */
    private void syncDirectoryBestEffort(@Nullable File directory) {
        if (directory == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
            // Directory fsync is unsupported by some platforms/filesystems; failures are ignored.
        }
    }

    /**
     * Only the material name and count are saved, so the restored stack is a new ItemStack of that
     * material; an unknown material or a count of zero or less returns null, and the entry is
     * skipped.
     */
    private @Nullable ItemStack restoreItem(@NotNull YamlConfiguration config, @NotNull String base) {
        Material material = Material.matchMaterial(config.getString(base + ".material", ""));
        int quantity = config.getInt(base + ".quantity", 0);
        return material == null || quantity <= 0 ? null : new ItemStack(material, quantity);
    }

    /**
     * The retry hook runs first, then the player's queued entries are tried.
     */
    @EventHandler
    public void onPlayerJoin(@NotNull PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        pendingRetryJoin.accept(playerId);
        tryDeliverPending(playerId);
    }

    /**
     * Any closed inventory may have freed space, so the closer's entries are retried; closers that
     * are not players are ignored.
     */
    @EventHandler
    public void onInventoryClose(@NotNull InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            tryDeliverPending(player.getUniqueId());
        }
    }

    /**
     * toList returns a separate list, so callers can change deliveriesById while iterating it.
     */
    private @NotNull List<PendingDelivery> deliveriesForPlayer(@NotNull UUID playerId) {
        return deliveriesById.values().stream()
                .filter(delivery -> delivery.playerId().equals(playerId))
                .toList();
    }

    private @NotNull List<PendingVaultCredit> vaultCreditsForPlayer(@NotNull UUID playerId) {
        return vaultCreditsById.values().stream()
                .filter(credit -> credit.playerId().equals(playerId))
                .toList();
    }

    /**
     * FAILED means the first save failed and nothing was queued; REJECTED_CAP covers full queues
     * and negative credit amounts; QUEUED means the entry is still owed.
     */
    public enum DeliveryResult {
        DELIVERED,
        QUEUED,
        FAILED,
        REJECTED_CAP,
        MANUAL_REVIEW_REQUIRED
    }

    public enum QueueResult {
        ACCEPTED,
        REJECTED_CAP
    }

    /** Lifecycle state shared by item deliveries and vault credits. */
    public enum DeliveryStatus {
        PENDING,
        /**
         * Held only while an attempt runs, or in a file left behind by a crash; restore always
         * turns it into MANUAL_REVIEW.
         */
        IN_PROGRESS,
        /**
         * Set when part of a stack was placed; the entry's item then holds only the remainder.
         */
        PARTIAL,
        MANUAL_REVIEW
    }

    /**
     * The item holds the quantity still owed; amount is the caller's value, 0.0 for compensations;
     * timestamps are epoch milliseconds.
     */
    public record PendingDelivery(@NotNull UUID deliveryId,
            @NotNull UUID playerId,
            @NotNull ItemStack item,
            double amount,
            @NotNull String reason,
            @NotNull DeliveryStatus status,
            long enqueuedAt,
            long updatedAt) {
    }

    /**
     * The amount is non-negative: createVaultCredit refuses negatives, and restore skips them.
     */
    public record PendingVaultCredit(@NotNull UUID deliveryId, @NotNull UUID playerId,
            double amount, @NotNull String operationId, @NotNull DeliveryStatus status,
            long enqueuedAt, long updatedAt) {
    }


}
