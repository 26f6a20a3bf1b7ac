/*
 * Builds a MarketTradeService by wiring every collaborator it needs into one Dependencies record
 * and handing that record to its constructor. The many create overloads fill in defaults and
 * funnel into one of two paths: a plugin path that creates a fresh single-thread trade worker and
 * a main-thread executor backed by the platform scheduler, or an executor-injected path with no
 * plugin and no scheduler. Both paths end in buildDependencies. It creates the shutdown and
 * admission flags, the player registry, the metrics and the logger once, and passes those same
 * instances to every component that needs them. Durability batching, apply backpressure and the
 * per-tick drain task are sized from plugin config or from the DYNA_BENCHMARK_MODE environment
 * variable.
 */
package org.dallenor.dynatrade.trade;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.economy.EconomyService;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeStateEntry;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.persistence.StoreBackedTradeJournalGateway;
import org.dallenor.dynatrade.platform.BukkitPlatformScheduler;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;
import org.dallenor.dynatrade.trade.port.TradeFeedbackPort;
import org.dallenor.dynatrade.trade.port.bukkit.BukkitPlayerTradePort;
import org.dallenor.dynatrade.trade.port.bukkit.BukkitTradeEconomyPort;
import org.dallenor.dynatrade.trade.port.bukkit.BukkitTradeFeedbackPort;

public final class MarketTradeServiceFactory {

    /**
     * Inline durability settings are a batch of one and a zero deadline. They are used in strict
     * benchmark mode, and also whenever the trade worker was not passed as an ExecutorService.
     */
    private static final int INLINE_DURABILITY_MAX_BATCH_SIZE = 1;
    private static final long INLINE_DURABILITY_BATCH_DEADLINE_MILLIS = 0L;
    /**
     * Adaptive batching values of 16 entries and a 10 ms deadline. They apply only in
     * ADAPTIVE_BATCH mode and only when an owned ExecutorService trade worker exists.
     */
    private static final int DEFAULT_DURABILITY_MAX_BATCH_SIZE = 16;
    private static final long DEFAULT_DURABILITY_BATCH_DEADLINE_MILLIS = 10L;
    /**
     * Defaults used only when a plugin is present and the config key is missing. Configured values
     * are clamped to at least 1.
     */
    private static final int DEFAULT_APPLY_MAX_PER_TICK = 8;
    private static final long DEFAULT_APPLY_DRAIN_DEADLINE_MILLIS = 30L;

    /**
     * Holds every collaborator MarketTradeService receives, so the service takes one argument
     * instead of dozens. applyDrainTask is null when no scheduler was given. ownedTradeWorker is
     * null when the trade worker is not an ExecutorService. shuttingDown and admissionClosed are
     * the same flag objects the admission controller's lambda reads.
     */
    record Dependencies(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory,
            @NotNull Executor tradeWorker,
            @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor,
            @Nullable ExecutorService ownedTradeWorker,
            @NotNull TradeDurabilityWorker durabilityWorker,
            @NotNull ApplyBackpressure applyBackpressure,
            @Nullable PlatformScheduler.TaskHandle applyDrainTask,
            @NotNull AtomicBoolean shuttingDown,
            @NotNull AtomicBoolean admissionClosed,
            @NotNull Logger logger,
            @NotNull TradeMetrics tradeMetrics,
            @NotNull TradeLifecycleMetrics tradeLifecycleMetrics,
            @NotNull TradeAdmissionConfig tradeAdmissionConfig,
            @NotNull TradeAdmissionMetrics tradeAdmissionMetrics,
            @NotNull BacklogGuardState backlogGuardState,
            @NotNull TradeAdmissionController tradeAdmissionController,
            @NotNull TradePipeline tradePipeline,
            @NotNull TradeRuntimeRecorder runtimeRecorder,
            @NotNull TradeCompensator tradeCompensator,
            @NotNull TradeExecutor tradeExecutor,
            @NotNull TradeValidator tradeValidator,
            @NotNull TradeJournalAssembler tradeJournalAssembler,
            @NotNull TradeApplyOrchestrator tradeApplyOrchestrator,
            @NotNull PendingDeliveryService pendingDeliveryService,
            @NotNull PlayerTradePort playerTradePort,
            @NotNull TradeEconomyPort tradeEconomyPort,
            @NotNull TradeFeedbackPort tradeFeedbackPort,
            @NotNull ConcurrentHashMap<UUID, WeakReference<Player>> playerRegistry
    ) {
    }

    /**
     * Pairs the freshly created single-thread trade worker with a main-thread executor that hops
     * onto the platform scheduler, so the plugin path can pass both from one call.
     */
    private record RuntimeExecutors(
            @NotNull ExecutorService tradeWorker,
            @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor
    ) {
    }

    /**
     * Chosen from the DYNA_BENCHMARK_MODE environment variable. STRICT_SYNC forces one journal
     * entry per batch with no wait, whatever worker is in use.
     */
    private enum DurabilityBenchmarkMode {
        STRICT_SYNC,
        ADAPTIVE_BATCH
    }

    private MarketTradeServiceFactory() {
    }

    @NotNull
    public static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages
    ) {
        // Uses no pending signal store, a journal generation that is always 0, no sound and the
        // real ItemStack constructor. The call chain ends in the overload that runs trade-worker
        // and main-thread tasks inline on the calling thread.
        return create(pricingService, buffer, null, () -> 0L, economyService, messages, null, ItemStack::new);
    }

    @NotNull
    public static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages
    ) {
        // Same inline-executor chain as above, but with the caller's pending signal store and
        // generation supplier, and still no sound feedback.
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                journalGenerationSupplier,
                economyService,
                messages,
                null,
                ItemStack::new
        );
    }

    @NotNull
    public static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService
    ) {
        // Adds sound feedback to the inline-executor chain, keeping the real ItemStack constructor
        // as the item factory.
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                ItemStack::new
        );
    }

    @NotNull
    public static MarketTradeService create(
            @NotNull Plugin plugin,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @NotNull PendingSignalStore pendingSignalStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService
    ) {
        // Plugin path with a Bukkit-backed scheduler, no runtime state store, a no-op event
        // publisher, an empty feature registry and a failure sink that ignores failures.
        return create(
                plugin,
                new BukkitPlatformScheduler(plugin),
                pricingService,
                buffer,
                pendingSignalStore,
                null,
                TradeEventPublisher.noOp(),
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                FeatureRegistry.empty(),
                FeatureFailureSink.ignore()
        );
    }

    @NotNull
    public static MarketTradeService create(
            @NotNull Plugin plugin,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @NotNull PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService
    ) {
        // Plugin path like the one above, but keeps the caller's runtime state store and event
        // publisher.
        return create(
                plugin,
                new BukkitPlatformScheduler(plugin),
                pricingService,
                buffer,
                pendingSignalStore,
                runtimeStateStore,
                tradeEventPublisher,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                FeatureRegistry.empty(),
                FeatureFailureSink.ignore()
        );
    }

    @NotNull
    public static MarketTradeService create(
            @NotNull Plugin plugin,
            @NotNull PlatformScheduler scheduler,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @NotNull PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink
    ) {
        // Each call creates a new single-thread trade worker. It is passed twice below, as the
        // worker and as ownedTradeWorker, so durability batching turns adaptive unless strict
        // benchmark mode is set.
        RuntimeExecutors runtimeExecutors = runtimeExecutors(scheduler);
        return create(buildDependencies(
                plugin,
                scheduler,
                pricingService,
                buffer,
                pendingSignalStore,
                runtimeStateStore,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                tradeEventPublisher,
                ItemStack::new,
                runtimeExecutors.tradeWorker(),
                runtimeExecutors.mainThreadExecutor(),
                runtimeExecutors.tradeWorker(),
                featureRegistry,
                featureFailureSink
        ));
    }

    /**
     * Package-private entry that lets the caller choose how ItemStacks are built. It uses no
     * runtime state store, no sound and a no-op publisher.
     */
    @NotNull
    static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                null,
                journalGenerationSupplier,
                economyService,
                messages,
                null,
                TradeEventPublisher.noOp(),
                itemStackFactory
        );
    }

    /**
     * Package-private overload with a custom item factory and optional sound, using no runtime
     * state store and a no-op publisher.
     */
    @NotNull
    static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                null,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                TradeEventPublisher.noOp(),
                itemStackFactory
        );
    }

    /**
     * Package-private overload that supplies the inline executors used by all the shorter
     * overloads.
     */
    @NotNull
    static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        // Runnable::run runs each trade-worker task immediately on the submitting thread. It is
        // not an ExecutorService, so ownedTradeWorker becomes null later and durability falls back
        // to inline batches of one.
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                runtimeStateStore,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                tradeEventPublisher,
                itemStackFactory,
                Runnable::run,
                runnable -> {
                    // Runs the main-thread task right away and returns an already-completed
                    // future. A RuntimeException thrown by the task leaves this lambda directly
                    // instead of being carried in the future.
                    runnable.run();
                    return CompletableFuture.completedFuture(null);
                }
        );
    }

    /**
     * Package-private overload taking explicit executors but no runtime state store, with a no-op
     * event publisher.
     */
    @NotNull
    static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory,
            @NotNull Executor tradeWorker,
            @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor
    ) {
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                null,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                TradeEventPublisher.noOp(),
                itemStackFactory,
                tradeWorker,
                mainThreadExecutor
        );
    }

    /**
     * Package-private overload taking explicit executors and a runtime state store, with an empty
     * feature registry and an ignoring failure sink.
     */
    @NotNull
    static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory,
            @NotNull Executor tradeWorker,
            @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor
    ) {
        return create(
                pricingService,
                buffer,
                pendingSignalStore,
                runtimeStateStore,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                tradeEventPublisher,
                itemStackFactory,
                tradeWorker,
                mainThreadExecutor,
                FeatureRegistry.empty(),
                FeatureFailureSink.ignore()
        );
    }

    /**
     * Executor-injected endpoint: caller-supplied executors, no plugin and no scheduler.
     */
    @NotNull
    static MarketTradeService create(
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory,
            @NotNull Executor tradeWorker,
            @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink
    ) {
        // With a null plugin and scheduler, pending deliveries stay in memory and the apply limit
        // per tick is Integer.MAX_VALUE. No drain task is scheduled, and players are looked up in
        // the in-process registry. The worker counts as owned only if it is an ExecutorService;
        // for example, Runnable::run yields null here.
        return create(buildDependencies(
                null,
                null,
                pricingService,
                buffer,
                pendingSignalStore,
                runtimeStateStore,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                tradeEventPublisher,
                itemStackFactory,
                tradeWorker,
                mainThreadExecutor,
                tradeWorker instanceof ExecutorService executorService ? executorService : null,
                featureRegistry,
                featureFailureSink
        ));
    }

    /**
     * Single construction point shared by every create path.
     */
    @NotNull
    private static MarketTradeService create(@NotNull Dependencies dependencies) {
        return new MarketTradeService(dependencies);
    }

    @NotNull
    private static Dependencies buildDependencies(
            @Nullable Plugin plugin,
            @Nullable PlatformScheduler scheduler,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer buffer,
            @Nullable PendingSignalStore pendingSignalStore,
            @Nullable TradeRuntimeStateStore runtimeStateStore,
            @NotNull LongSupplier journalGenerationSupplier,
            @NotNull EconomyService economyService,
            @NotNull MessageService messages,
            @Nullable SoundFeedbackService soundFeedbackService,
            @NotNull TradeEventPublisher tradeEventPublisher,
            @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory,
            @NotNull Executor tradeWorker,
            @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor,
            @Nullable ExecutorService ownedTradeWorker,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink
    ) {
        // Shared with the player resolver below and handed to the service in Dependencies. Entries
        // hold weak references so a stored Player can still be collected. The resolver reads this
        // map only when no plugin exists.
        ConcurrentHashMap<UUID, WeakReference<Player>> playerRegistry = new ConcurrentHashMap<>();
        // The two flags start false. The admission lambda below reads both on every check, so the
        // service can close admission later by setting either one.
        AtomicBoolean shuttingDown = new AtomicBoolean();
        AtomicBoolean admissionClosed = new AtomicBoolean();
        // Every component built here logs under the MarketTradeService class name.
        Logger logger = Logger.getLogger(MarketTradeService.class.getName());
        TradeMetrics tradeMetrics = new TradeMetrics();
        TradeLifecycleMetrics tradeLifecycleMetrics = new TradeLifecycleMetrics();
        // Admission config comes from the plugin, which is null on the executor-injected path. The
        // backlog guard, the admission controller and ApplyBackpressure all read the same
        // instance.
        TradeAdmissionConfig tradeAdmissionConfig = TradeAdmissionConfig.fromPlugin(plugin, logger);
        TradeAdmissionMetrics tradeAdmissionMetrics = new TradeAdmissionMetrics();
        // Receives the enable flag plus separate thresholds for when to start rejecting and when
        // to accept again.
        BacklogGuardState backlogGuardState = new BacklogGuardState(
                tradeAdmissionConfig.backlogGuardEnabled(),
                tradeAdmissionConfig.rejectWhenBacklogAbove(),
                tradeAdmissionConfig.acceptWhenBacklogBelow(),
                logger
        );
        // The closed-check lambda returns true when either shutdown or closed admission has been
        // set.
        TradeAdmissionController tradeAdmissionController = new DefaultTradeAdmissionController(
                tradeAdmissionConfig,
                tradeAdmissionMetrics,
                backlogGuardState,
                () -> shuttingDown.get() || admissionClosed.get()
        );
        // The pipeline gets the feature registry and failure sink, then goes to the apply
        // orchestrator and into Dependencies.
        TradePipeline tradePipeline = new TradePipeline(featureRegistry, featureFailureSink);
        TradeCompensator tradeCompensator = new TradeCompensator();
        TradeExecutor tradeExecutor = new TradeExecutor();
        TradeValidator tradeValidator = new TradeValidator();

        // With a plugin, asks the server for the player, which can return null. Without one, it
        // reads the weak registry and returns null when the id is absent or the Player has been
        // collected.
        Function<UUID, Player> playerResolver = playerId -> {
            if (plugin != null) {
                return plugin.getServer().getPlayer(playerId);
            }
            WeakReference<Player> reference = playerRegistry.get(playerId);
            if (reference == null) {
                return null;
            }
            Player player = reference.get();
            if (player == null) {
                // The two-argument remove deletes the entry only if it still maps to this cleared
                // reference. A newer reference stored concurrently for the same id is therefore
                // not removed.
                playerRegistry.remove(playerId, reference);
            }
            return player;
        };

        // The player, economy and feedback ports all share this one resolver, so they agree on
        // which Player an id maps to.
        PlayerTradePort playerTradePort = new BukkitPlayerTradePort(playerResolver, itemStackFactory);
        // The journal assembler gets the possibly-null signal store, the generation supplier and
        // the fixed label "local-server".
        TradeJournalAssembler tradeJournalAssembler = new TradeJournalAssembler(
                pendingSignalStore,
                journalGenerationSupplier,
                "local-server"
        );
        TradeEconomyPort tradeEconomyPort = new BukkitTradeEconomyPort(playerResolver, economyService);
        TradeFeedbackPort tradeFeedbackPort = new BukkitTradeFeedbackPort(playerResolver, messages, soundFeedbackService);
        // With a plugin, pending deliveries are kept in pending-deliveries.yml in its data folder.
        // Without one, they live only in memory.
        PendingDeliveryService pendingDeliveryService = plugin == null
                ? PendingDeliveryService.inMemory(playerTradePort, tradeFeedbackPort, logger)
                : new PendingDeliveryService(
                        new File(plugin.getDataFolder(), "pending-deliveries.yml"),
                        playerTradePort,
                        tradeFeedbackPort,
                        logger
                );
        // Built before the recorder and orchestrator. The batch size and deadline depend on the
        // benchmark mode and on whether an owned worker exists.
        TradeDurabilityWorker durabilityWorker = createDurabilityWorker(tradeWorker, ownedTradeWorker, pendingSignalStore, logger, tradeMetrics);
        // Sized from plugin config, or left without a per-tick limit when there is no plugin.
        ApplyBackpressure applyBackpressure = createApplyBackpressure(plugin, tradeAdmissionConfig, logger, tradeMetrics, tradeLifecycleMetrics);
        // Starts the repeating drain at build time, before the service itself exists.
        // applyBackpressure must already be constructed because its drainTick is the scheduled
        // task.
        PlatformScheduler.TaskHandle applyDrainTask = startApplyDrainTask(scheduler, applyBackpressure);
        // The recorder writes through the trade worker into the signal store and the optional
        // runtime state store.
        TradeRuntimeRecorder runtimeRecorder = new TradeRuntimeRecorder(tradeWorker, pendingSignalStore, runtimeStateStore);
        // Must run after runtimeRecorder exists. When a pending vault credit is delivered, an
        // applied runtime-state entry is recorded, stamped with the current time and the label
        // "pending-vault-credit-delivered". The recordRuntimeStateBlocking method is used for
        // this.
        pendingDeliveryService.configureVaultCredits(tradeEconomyPort, operationId -> runtimeRecorder.recordRuntimeStateBlocking(
                TradeRuntimeStateEntry.applied(operationId, System.currentTimeMillis(), "pending-vault-credit-delivered")
        ));
        // The orchestrator receives the same buffer, ports, pipeline, recorder and
        // pending-delivery service held in Dependencies, so apply and delivery work on shared
        // instances.
        TradeApplyOrchestrator tradeApplyOrchestrator = new TradeApplyOrchestrator(
                tradeExecutor,
                tradeCompensator,
                runtimeRecorder,
                tradeLifecycleMetrics,
                playerTradePort,
                tradeEconomyPort,
                tradeFeedbackPort,
                buffer,
                pendingDeliveryService,
                tradePipeline,
                logger,
                itemStackFactory
        );

        // The argument order must match the Dependencies record components exactly.
        return new Dependencies(
                pricingService,
                buffer,
                pendingSignalStore,
                runtimeStateStore,
                journalGenerationSupplier,
                economyService,
                messages,
                soundFeedbackService,
                tradeEventPublisher,
                itemStackFactory,
                tradeWorker,
                mainThreadExecutor,
                ownedTradeWorker,
                durabilityWorker,
                applyBackpressure,
                applyDrainTask,
                shuttingDown,
                admissionClosed,
                logger,
                tradeMetrics,
                tradeLifecycleMetrics,
                tradeAdmissionConfig,
                tradeAdmissionMetrics,
                backlogGuardState,
                tradeAdmissionController,
                tradePipeline,
                runtimeRecorder,
                tradeCompensator,
                tradeExecutor,
                tradeValidator,
                tradeJournalAssembler,
                tradeApplyOrchestrator,
                pendingDeliveryService,
                playerTradePort,
                tradeEconomyPort,
                tradeFeedbackPort,
                playerRegistry
        );
    }

    @NotNull
    private static ExecutorService newSingleTradeWorker() {
        // Runs one daemon thread named DynaTrade-TradeWorker, so tasks run one at a time in
        // submission order and the thread does not keep the JVM alive.
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DynaTrade-TradeWorker");
            thread.setDaemon(true);
            return thread;
        });
    }

    @NotNull
    private static RuntimeExecutors runtimeExecutors(@NotNull PlatformScheduler scheduler) {
        // The main-thread executor schedules each runnable with scheduler.runSync and returns a
        // future. The future completes normally after the runnable finishes, or exceptionally if
        // it throws a RuntimeException.
        return new RuntimeExecutors(newSingleTradeWorker(), runnable -> {
            CompletableFuture<Void> completed = new CompletableFuture<>();
            scheduler.runSync(() -> {
                try {
                    runnable.run();
                    completed.complete(null);
                } catch (RuntimeException exception) {
                    completed.completeExceptionally(exception);
                    // Rethrows after failing the future, so the exception also leaves the
                    // scheduled task and is not only recorded in the future.
                    throw exception;
                }
            });
            return completed;
        });
    }

    @NotNull
    private static ApplyBackpressure createApplyBackpressure(
            @Nullable Plugin plugin,
            @NotNull TradeAdmissionConfig tradeAdmissionConfig,
            @NotNull Logger logger,
            @NotNull TradeMetrics tradeMetrics,
            @NotNull TradeLifecycleMetrics tradeLifecycleMetrics
    ) {
        // Without a plugin there is no per-tick cap. With one, apply.max-per-tick defaults to 8,
        // and values such as 0 or -5 become 1.
        int maxApplyPerTick = plugin == null
                ? Integer.MAX_VALUE
                : Math.max(1, plugin.getConfig().getInt("apply.max-per-tick", DEFAULT_APPLY_MAX_PER_TICK));
        // Without a plugin the deadline is 0. With one, apply.drain-deadline-ms defaults to 30 and
        // is clamped to at least 1.
        long drainDeadlineMillis = plugin == null
                ? 0L
                : Math.max(1L, plugin.getConfig().getLong("apply.drain-deadline-ms", DEFAULT_APPLY_DRAIN_DEADLINE_MILLIS));
        // The global pending limit comes from admission config. logger::fine is passed as a
        // separate message sink next to the logger itself.
        return new ApplyBackpressure(
                tradeAdmissionConfig.maxPendingGlobal(),
                maxApplyPerTick,
                drainDeadlineMillis,
                logger,
                logger::fine,
                tradeMetrics,
                tradeLifecycleMetrics
        );
    }

    @Nullable
    private static PlatformScheduler.TaskHandle startApplyDrainTask(
            @Nullable PlatformScheduler scheduler,
            @NotNull ApplyBackpressure applyBackpressure
    ) {
        // The executor-injected path has no scheduler, so no drain runs and Dependencies stores a
        // null handle.
        if (scheduler == null) {
            return null;
        }
        // Calls drainTick on the main thread with a delay and period of 1.
        return scheduler.runSyncRepeating(applyBackpressure::drainTick, 1L, 1L);
    }

    @NotNull
    private static TradeDurabilityWorker createDurabilityWorker(
            @NotNull Executor tradeWorker,
            @Nullable ExecutorService ownedTradeWorker,
            @Nullable PendingSignalStore pendingSignalStore,
            @NotNull Logger logger,
            @NotNull TradeMetrics tradeMetrics
    ) {
        // Worked cases: STRICT_SYNC always gives 1 and 0. ADAPTIVE_BATCH with no owned worker,
        // such as the Runnable::run path, also gives 1 and 0. ADAPTIVE_BATCH with the factory's
        // own single-thread worker gives 16 and 10.
        DurabilityBenchmarkMode benchmarkMode = resolveBenchmarkMode();
        int maxBatchSize = benchmarkMode == DurabilityBenchmarkMode.STRICT_SYNC
                ? INLINE_DURABILITY_MAX_BATCH_SIZE
                : ownedTradeWorker == null
                ? INLINE_DURABILITY_MAX_BATCH_SIZE
                : DEFAULT_DURABILITY_MAX_BATCH_SIZE;
        long deadlineMillis = benchmarkMode == DurabilityBenchmarkMode.STRICT_SYNC
                ? INLINE_DURABILITY_BATCH_DEADLINE_MILLIS
                : ownedTradeWorker == null
                ? INLINE_DURABILITY_BATCH_DEADLINE_MILLIS
                : DEFAULT_DURABILITY_BATCH_DEADLINE_MILLIS;
        // Each service gets its own deadline scheduler thread, created here.
        ScheduledExecutorService service = newDurabilityScheduler();
        // The gateway wraps the pending signal store, which may be null on the executor-injected
        // path. Its appendJournalBatch method is the batch sink passed to the worker.
        StoreBackedTradeJournalGateway gateway = new StoreBackedTradeJournalGateway(pendingSignalStore);
        return new TradeDurabilityWorker(
                tradeWorker,
                service,
                true,
                gateway::appendJournalBatch,
                logger,
                tradeMetrics,
                maxBatchSize,
                deadlineMillis
        );
    }

    @NotNull
    private static DurabilityBenchmarkMode resolveBenchmarkMode() {
        // An unset variable means adaptive batching.
        String raw = System.getenv("DYNA_BENCHMARK_MODE");
        if (raw == null) {
            return DurabilityBenchmarkMode.ADAPTIVE_BATCH;
        }
        // Input is trimmed and lowercased with Locale.ROOT, so " Strict-Sync " matches
        // strict-sync. Any other value, including an empty string, falls back to ADAPTIVE_BATCH.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "strict", "strict-sync", "per-trade-sync" -> DurabilityBenchmarkMode.STRICT_SYNC;
            default -> DurabilityBenchmarkMode.ADAPTIVE_BATCH;
        };
    }

    @NotNull
    private static ScheduledExecutorService newDurabilityScheduler() {
        // Uses a single daemon thread named DynaTrade-DurabilityDeadline, so deadline timers do
        // not keep the JVM alive.
        return Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "DynaTrade-DurabilityDeadline");
            thread.setDaemon(true);
            return thread;
        });
    }

}
