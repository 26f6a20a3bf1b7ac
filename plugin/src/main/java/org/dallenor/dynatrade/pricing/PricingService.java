/*
 * Keeps an in-memory catalog of item market states and turns it into player quotes, per-cycle
 * price updates and persisted snapshots. Construction loads global defaults, category multipliers
 * and catalog items in that order, then sets up momentum history. A cycle runs in two calls:
 * calculateCycle works out per-item results from a CycleSnapshot without writing prices, though it
 * does record diagnostics and update calibration. applyCycleResult then writes the final prices
 * and idle counts, replaces the last-cycle summary, records momentum and clears the cached market
 * snapshot. Every quote is built by QuoteResolver from the current price, momentum and the
 * last-cycle summary, which also supplies the generation, trigger type and timestamp stamped on
 * it. The save methods merge catalog values with result or checkpoint overrides before passing
 * them to a MarketStateStore.
 */
package org.dallenor.dynatrade.pricing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.market.CycleSnapshot;
import org.dallenor.dynatrade.market.CycleState;
import org.dallenor.dynatrade.market.CycleTriggerType;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.pricing.momentum.DefaultMomentumProvider;
import org.dallenor.dynatrade.pricing.momentum.MomentumConfig;
import org.dallenor.dynatrade.pricing.momentum.MomentumHistoryStore;
import org.dallenor.dynatrade.pricing.momentum.MomentumProvider;
import org.dallenor.dynatrade.pricing.momentum.MomentumResult;

/**
 * Engine-facing pricing orchestration layer.
 *
 * <p>This class remains the stable entry point for pricing responsibilities, while the
 * implementation is split internally into:
 *
 * <ul>
 *   <li>catalog bootstrap</li>
 *   <li>market pressure / price math</li>
 *   <li>quote resolution via {@link QuoteResolver}</li>
 *   <li>deterministic cycle calculation and last-cycle projection</li>
 * </ul>
 */
public final class PricingService {

    /**
     * Prefix for the warning lines and the premium-adjustment debug line, so pricing messages can
     * be picked out in a shared log.
     */
    private static final String LOG_PRICING = "[pricing] ";
    /**
     * DYNA_BENCHMARK_MODE must equal this value, ignoring case and surrounding spaces, before
     * logFieldValidation writes anything.
     */
    private static final String FIELD_VALIDATION_MODE = "e15a-field-validation";
    /**
     * Largest distance from the reference price that still counts as settled. With a reference of
     * 10.00, a price of 10.005 snaps to 10.00, while 10.02 keeps the item in the mean-reversion
     * pass.
     */
    private static final double MEAN_REVERSION_SETTLE_THRESHOLD = 0.01D;
    /**
     * These defaults feed testDefaults. DEFAULT_INACTIVE_GAMMA also feeds the fallback in
     * playerAwarePressureStatus. The main constructor takes every runtime value from
     * PricingGlobalDefaults instead.
     */
    private static final int DEFAULT_IDLE_CYCLE_THRESHOLD = 7;
    private static final double DEFAULT_IDLE_DEVIATION_PERCENT_THRESHOLD = 0.15D;
    private static final double DEFAULT_IDLE_DEVIATION_ABSOLUTE_THRESHOLD = 0.20D;
    private static final double DEFAULT_INACTIVE_GAMMA = 0.20D;
    private static final double DEFAULT_BUY_SPREAD = 0.06D;
    private static final double DEFAULT_SELL_SPREAD = 0.10D;
    private static final double DEFAULT_MAX_PREMIUM_BUY_SPREAD = 0.30D;
    private static final double DEFAULT_MAX_PREMIUM_SELL_SPREAD = 0.40D;

    /**
     * Item states keyed by item key. Lookups from callers upper-case the requested key first. It
     * is a ConcurrentHashMap, so quote and snapshot readers can iterate it while states change.
     * The whole map is handed to the state store on load.
     */
    private final Map<String, MarketState> catalog = new ConcurrentHashMap<>();
    /**
     * Sorted, immutable copy of the catalog keys, rebuilt only by refreshCatalogItemKeys.
     * refreshSnapshot walks this list rather than the map, so snapshot entries follow it.
     */
    private volatile List<String> catalogItemKeys = List.of();
    /**
     * Category-to-multiplier table used by referencePrice. The catalog-injecting constructors
     * never fill it, so there each category's own default multiplier applies.
     */
    private final Map<MarketCategory, Double> categoryMultipliers = new EnumMap<>(MarketCategory.class);
    /**
     * Receives per-item failures from calculation, application and recovery, plus the optional
     * debug and field-validation lines.
     */
    private final Logger logger;
    private final FeatureRegistry featureRegistry;
    private final FeatureFailureSink featureFailureSink;
    /**
     * The cycle phase and player-count suppliers are only handed on to QuoteResolver. The
     * catalog-injecting constructor fixes them to IDLE and zero.
     */
    private final Supplier<CycleState> cyclePhaseSupplier;
    private final IntSupplier playerCountSupplier;
    private final QuoteResolver quoteResolver;
    /**
     * These three are not final because the public MomentumConfig constructor replaces them after
     * delegating. When momentumEnabled is false, every momentum call returns ZERO or does nothing.
     */
    private boolean momentumEnabled;
    private MomentumProvider momentumProvider;
    private MomentumHistoryStore momentumHistoryStore;

    /**
     * Starts as EMPTY, which makes quotes carry generation 0, trigger TIME and timestamp 0. It is
     * replaced by applyCycleResult, loadPersistedState and applyRecoveredCheckpoint.
     */
    private volatile LastCycleSummary lastCycleSummary = LastCycleSummary.EMPTY;
    /**
     * Kept so playerAwarePressureStatus can report the same settings the normalizer was built
     * from.
     */
    private volatile PricingGlobalDefaults pricingGlobalDefaults;
    /**
     * Written by calculateCycle, so it reflects the last calculated cycle even if that result was
     * never applied.
     */
    private volatile boolean lastCycleSawPlayerParticipationData;
    /**
     * Keyed by upper-cased item key and replaced as a whole map on every calculateCycle call.
     */
    private volatile Map<String, CycleItemDiagnostics> lastCycleDiagnostics = Map.of();
    /**
     * A null value means the snapshot is stale. It is cleared after each price change and rebuilt
     * lazily by getCachedSnapshot or directly by refreshSnapshot.
     */
    private volatile MarketSnapshot cachedSnapshot;
    /**
     * The runtime pricing parameters are copied out of PricingGlobalDefaults. Each one is volatile
     * so quote threads see the values from the last assignment.
     */
    private volatile double gamma;
    private volatile double maxVariationPercent;
    private volatile double buySpread;
    private volatile double sellSpread;
    private volatile double maxPremiumBuySpread;
    private volatile double maxPremiumSellSpread;
    private volatile int idleCycleThreshold;
    private volatile double idleDeviationPercentThreshold;
    private volatile double idleDeviationAbsoluteThreshold;
    /**
     * Both are rebuilt whenever defaults are applied. The normalizer adjusts raw pressure per
     * cycle, and the calibration service can replace an item's vref.
     */
    private volatile MarketPressureNormalizer marketPressureNormalizer;
    private volatile MarketCalibrationService marketCalibrationService;
    /**
     * Source of the active-participant count for the normalizer. The shorter main constructor
     * passes ActiveEconomyParticipantProvider.unavailable().
     */
    private final ActiveEconomyParticipantProvider activeEconomyParticipantProvider;

    /**
     * Creates the pricing service and initializes the in-memory catalog used by runtime calls.
     *
     * <p>Input: config source and catalog source.
     *
     * <p>Output: an initialized pricing service.
     *
     * <p>Error behavior: inherits unexpected runtime failures from catalog initialization.
     */
    public PricingService(
            @NotNull Logger logger,
            @NotNull PricingConfigSource pricingConfigSource,
            @NotNull PricingCatalogSource pricingCatalogSource,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink,
            @NotNull Supplier<CycleState> cyclePhaseSupplier,
            @NotNull IntSupplier playerCountSupplier
    ) {
        // Delegates with an unavailable participant provider, so player-aware reach normalization
        // has no active-participant source.
        this(
                logger,
                pricingConfigSource,
                pricingCatalogSource,
                featureRegistry,
                featureFailureSink,
                cyclePhaseSupplier,
                playerCountSupplier,
                ActiveEconomyParticipantProvider.unavailable()
        );
    }

    /**
     * Main runtime constructor. The field assignments must come before applyPricingDefaults,
     * because buildMarketPressureNormalizer reads activeEconomyParticipantProvider.
     */
    public PricingService(
            @NotNull Logger logger,
            @NotNull PricingConfigSource pricingConfigSource,
            @NotNull PricingCatalogSource pricingCatalogSource,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink,
            @NotNull Supplier<CycleState> cyclePhaseSupplier,
            @NotNull IntSupplier playerCountSupplier,
            @NotNull ActiveEconomyParticipantProvider activeEconomyParticipantProvider
    ) {
        this.logger = logger;
        this.featureRegistry = featureRegistry;
        this.featureFailureSink = featureFailureSink;
        this.cyclePhaseSupplier = cyclePhaseSupplier;
        this.playerCountSupplier = playerCountSupplier;
        this.activeEconomyParticipantProvider = activeEconomyParticipantProvider;
        // The resolver gets the same feature registry, failure sink and suppliers, so quote
        // features see the live cycle phase and player count.
        this.quoteResolver = new QuoteResolver(featureRegistry, featureFailureSink, cyclePhaseSupplier, playerCountSupplier);

        // Defaults first, so the calibration service exists when initializeCatalog prunes it.
        // Multipliers come before the catalog so that seeded prices use configured overrides, not
        // just category defaults.
        applyPricingDefaults(pricingConfigSource.loadGlobalDefaults());
        initializeCategoryMultipliers(pricingConfigSource.loadCategoryMultipliers());
        initializeCatalog(pricingCatalogSource.loadItems());

        // Momentum is set up last because rebuildMomentumHistory reads the filled catalog and the
        // still-EMPTY last-cycle summary.
        MomentumConfig momentumConfig = pricingConfigSource.loadMomentumConfig();
        this.momentumEnabled = momentumConfig.enabled();
        this.momentumProvider = momentumEnabled
                ? new DefaultMomentumProvider(momentumConfig, logger)
                : MomentumProvider.disabled();
        this.momentumHistoryStore = new MomentumHistoryStore(momentumConfig.windowSize());
        rebuildMomentumHistory();
    }

    /**
     * Package-private shortcut with an empty feature registry and a failure sink that ignores
     * failures.
     */
    PricingService(
            @NotNull Map<String, MarketState> catalog,
            double gamma,
            double maxVariationPercent,
            @NotNull Logger logger
    ) {
        this(catalog, gamma, maxVariationPercent, logger, FeatureRegistry.empty(), FeatureFailureSink.ignore());
    }

    PricingService(
            @NotNull Map<String, MarketState> catalog,
            double gamma,
            double maxVariationPercent,
            @NotNull Logger logger,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink
    ) {
        // Builds the test defaults once for the parameters and again for the calibration config.
        // Both copies are made from the same gamma and max variation.
        this(catalog, gamma, maxVariationPercent, logger, featureRegistry, featureFailureSink, testDefaults(gamma, maxVariationPercent), ActiveEconomyParticipantProvider.unavailable(), testCalibration(testDefaults(gamma, maxVariationPercent)));
    }

    /**
     * Public variant that enables momentum. Delegation fills the catalog first, so the momentum
     * history rebuilt afterward sees every item.
     */
    public PricingService(
            @NotNull Map<String, MarketState> catalog,
            double gamma,
            double maxVariationPercent,
            @NotNull Logger logger,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull MomentumConfig momentumConfig
    ) {
        this(catalog, gamma, maxVariationPercent, logger, featureRegistry, FeatureFailureSink.ignore(), testDefaults(gamma, maxVariationPercent), ActiveEconomyParticipantProvider.unavailable(), testCalibration(testDefaults(gamma, maxVariationPercent)));
        this.momentumEnabled = momentumConfig.enabled();
        this.momentumProvider = momentumEnabled
                ? new DefaultMomentumProvider(momentumConfig, logger)
                : MomentumProvider.disabled();
        this.momentumHistoryStore = new MomentumHistoryStore(momentumConfig.windowSize());
        rebuildMomentumHistory();
    }

    PricingService(
            @NotNull Map<String, MarketState> catalog,
            double gamma,
            double maxVariationPercent,
            @NotNull Logger logger,
            @NotNull PricingGlobalDefaults globalDefaults,
            @NotNull ActiveEconomyParticipantProvider activeEconomyParticipantProvider
    ) {
        // The calibration service comes from the supplied defaults rather than from testDefaults.
        this(catalog, gamma, maxVariationPercent, logger, FeatureRegistry.empty(), FeatureFailureSink.ignore(), globalDefaults, activeEconomyParticipantProvider, new MarketCalibrationService(globalDefaults.calibrationConfig()));
    }

    PricingService(
            @NotNull Map<String, MarketState> catalog,
            double gamma,
            double maxVariationPercent,
            @NotNull Logger logger,
            @NotNull PricingGlobalDefaults globalDefaults,
            @NotNull ActiveEconomyParticipantProvider activeEconomyParticipantProvider,
            @NotNull MarketCalibrationService marketCalibrationService
    ) {
        this(catalog, gamma, maxVariationPercent, logger, FeatureRegistry.empty(), FeatureFailureSink.ignore(), globalDefaults, activeEconomyParticipantProvider, marketCalibrationService);
    }

    /**
     * Catalog-injecting constructor. It fixes the cycle phase to IDLE and the player count to
     * zero, and it starts with momentum switched off.
     */
    PricingService(
            @NotNull Map<String, MarketState> catalog,
            double gamma,
            double maxVariationPercent,
            @NotNull Logger logger,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink,
            @NotNull PricingGlobalDefaults globalDefaults,
            @NotNull ActiveEconomyParticipantProvider activeEconomyParticipantProvider,
            @NotNull MarketCalibrationService marketCalibrationService
    ) {
        this.logger = logger;
        this.featureRegistry = featureRegistry;
        this.featureFailureSink = featureFailureSink;
        // These suppliers must be set before the QuoteResolver is built below, because it receives
        // the fields, not the arguments.
        this.cyclePhaseSupplier = () -> CycleState.IDLE;
        this.playerCountSupplier = () -> 0;
        this.activeEconomyParticipantProvider = activeEconomyParticipantProvider;
        this.quoteResolver = new QuoteResolver(featureRegistry, featureFailureSink, cyclePhaseSupplier, playerCountSupplier);
        this.momentumEnabled = false;
        this.momentumProvider = MomentumProvider.disabled();
        this.momentumHistoryStore = new MomentumHistoryStore(MomentumConfig.DEFAULT_WINDOW_SIZE);
        // Gamma and max variation come from the arguments, not from globalDefaults, so a caller
        // can pass values that differ from the defaults record. Every other parameter comes from
        // the record.
        this.gamma = gamma;
        this.maxVariationPercent = maxVariationPercent;
        this.buySpread = globalDefaults.buySpread();
        this.sellSpread = globalDefaults.sellSpread();
        this.maxPremiumBuySpread = globalDefaults.maxPremiumBuySpread();
        this.maxPremiumSellSpread = globalDefaults.maxPremiumSellSpread();
        this.idleCycleThreshold = globalDefaults.idleCycleThreshold();
        this.idleDeviationPercentThreshold = globalDefaults.idleDeviationPercentThreshold();
        this.idleDeviationAbsoluteThreshold = globalDefaults.idleDeviationAbsoluteThreshold();
        this.pricingGlobalDefaults = globalDefaults;
        // activeEconomyParticipantProvider is already assigned above, so the normalizer gets the
        // caller's provider.
        this.marketPressureNormalizer = buildMarketPressureNormalizer(globalDefaults);
        this.marketCalibrationService = marketCalibrationService;
        // putAll copies the map entries but not the MarketState objects, so later price changes
        // also show through the caller's map.
        this.catalog.putAll(catalog);
        refreshCatalogItemKeys();
        // Prunes calibration state to the copied catalog keys once they are in place.
        retainCalibrationCatalogItems();
    }

    /**
     * Applies the configured global pricing defaults to the runtime pricing parameters.
     */
    private void applyPricingDefaults(@NotNull PricingGlobalDefaults globalDefaults) {
        // Replaces every parameter in one pass. A new MarketCalibrationService is created on each
        // call, so earlier calibration state is dropped.
        this.pricingGlobalDefaults = globalDefaults;
        this.gamma = globalDefaults.gamma();
        this.maxVariationPercent = globalDefaults.maxVariationPercent();
        this.buySpread = globalDefaults.buySpread();
        this.sellSpread = globalDefaults.sellSpread();
        this.maxPremiumBuySpread = globalDefaults.maxPremiumBuySpread();
        this.maxPremiumSellSpread = globalDefaults.maxPremiumSellSpread();
        this.idleCycleThreshold = globalDefaults.idleCycleThreshold();
        this.idleDeviationPercentThreshold = globalDefaults.idleDeviationPercentThreshold();
        this.idleDeviationAbsoluteThreshold = globalDefaults.idleDeviationAbsoluteThreshold();
        this.marketPressureNormalizer = buildMarketPressureNormalizer(globalDefaults);
        this.marketCalibrationService = new MarketCalibrationService(globalDefaults.calibrationConfig());
        // During construction this runs before the catalog is loaded, so the real pruning happens
        // again at the end of initializeCatalog.
        retainCalibrationCatalogItems();
    }

    /**
     * Builds the shared market-pressure normalizer from the currently active player-aware pricing config slice.
     */
    @NotNull
    private MarketPressureNormalizer buildMarketPressureNormalizer(@NotNull PricingGlobalDefaults globalDefaults) {
        // Uses the participant provider field, so that field must be assigned before this is
        // called.
        return new MarketPressureNormalizer(
                globalDefaults.targetParticipationPlayers(),
                globalDefaults.minParticipationFactor(),
                globalDefaults.activeParticipationReachEnabled(),
                globalDefaults.minActiveReachFactor(),
                globalDefaults.activeParticipantFloor(),
                globalDefaults.activeParticipantCap(),
                globalDefaults.activeParticipationReachWeight(),
                activeEconomyParticipantProvider
        );
    }

    /**
     * Loads category multipliers from defaults and config overrides.
     */
    private void initializeCategoryMultipliers(
            @NotNull Map<MarketCategory, Double> configuredMultipliers
    ) {
        // Seeds every category with its own default so each one has an entry. Configured entries
        // then overwrite only the categories they name.
        for (MarketCategory category : MarketCategory.values()) {
            categoryMultipliers.put(category, category.getDefaultMultiplier());
        }

        categoryMultipliers.putAll(configuredMultipliers);
    }

    /**
     * Builds the runtime catalog from the catalog source definitions and seeds initial prices
     * from the configured category reference multipliers.
     *
     * <p>Input: catalog source definitions.
     *
     * <p>Output: populated in-memory catalog.
     *
     * <p>Error behavior: duplicate item keys are overwritten by later entries in catalog source order.
     */
    private void initializeCatalog(@NotNull List<PricingItemDefinition> pricingItems) {
        for (PricingItemDefinition pricingItem : pricingItems) {
            // Copies every PricingItemDefinition field one for one into an ItemDefinition.
            // snapshotPricingDefinitions does the reverse.
            ItemDefinition definition = new ItemDefinition(
                    pricingItem.itemKey(),
                    pricingItem.displayName(),
                    pricingItem.category(),
                    pricingItem.basePrice(),
                    pricingItem.description(),
                    pricingItem.stock(),
                    pricingItem.sigma(),
                    pricingItem.vref(),
                    pricingItem.inactiveGamma(),
                    pricingItem.idleCycleThreshold(),
                    pricingItem.minPrice(),
                    pricingItem.maxPrice()
            );
            // Each item starts at its reference price (base price times category multiplier). A
            // fresh item is therefore already settled and is skipped by the mean-reversion pass.
            catalog.put(definition.itemKey(), new MarketState(definition, referencePrice(definition)));
        }
        // After a bulk load, the sorted key list and the calibration state must both follow the
        // catalog.
        refreshCatalogItemKeys();
        retainCalibrationCatalogItems();
    }

    /**
     * Returns the current player-facing quote for one item.
     *
     * <p>Input: external or internal item key.
     *
     * <p>Output: current quote or empty result.
     *
     * <p>Error behavior: unknown items resolve to {@link Optional#empty()}.
     */
    @NotNull
    public Optional<PriceQuote> getQuote(@NotNull String itemKey) {
        // The key is upper-cased, so "oak_log" and "OAK_LOG" find the same entry.
        MarketState state = catalog.get(itemKey.toUpperCase(Locale.ROOT));
        if (state == null) {
            return Optional.empty();
        }
        // An empty signal means the quote reflects the stored price only. Cycle stamps come from
        // the last-cycle summary.
        return Optional.of(resolveQuote(state, QuoteResolver.Signal.empty(), currentQuoteGeneration(), currentQuoteTriggerType(), currentQuoteTimestamp()));
    }

    @NotNull
    public MomentumProvider getMomentumProvider() {
        return momentumProvider;
    }

    /**
     * Returns the shared feature registry used by the pricing pipeline.
     */
    @NotNull
    public FeatureRegistry getFeatureRegistry() {
        return featureRegistry;
    }

    /**
     * Returns the current player-facing quotes for the full in-memory catalog.
     *
     * <p>Input: none.
     *
     * <p>Output: read-only quote snapshot.
     *
     * <p>Error behavior: items are returned without mutating catalog state.
     */
    @NotNull
    public Map<String, PriceQuote> snapshotQuotes() {
        // Quotes are built straight from the map in its iteration order. All of them use the empty
        // signal and the current cycle stamps.
        Map<String, PriceQuote> quotes = new LinkedHashMap<>();
        catalog.forEach((itemKey, state) -> quotes.put(
                itemKey,
                resolveQuote(
                        state,
                        QuoteResolver.Signal.empty(),
                        currentQuoteGeneration(),
                        currentQuoteTriggerType(),
                        currentQuoteTimestamp()
                )
        ));
        // Map.copyOf returns an unmodifiable map with no defined order, so the LinkedHashMap only
        // collects the entries.
        return Map.copyOf(quotes);
    }

    /**
     * Returns the full independently built market snapshot for the current quote state.
     *
     * <p>Input: none.
     *
     * <p>Output: immutable snapshot wrapper with snapshot metadata and prices.
     *
     * <p>Error behavior: quotes are rebuilt if cache is empty.
     */
    @NotNull
    public MarketSnapshot getCachedSnapshot() {
        // The loop only exits once it reads a snapshot that is not null, so callers never receive
        // null.
        MarketSnapshot snapshot = cachedSnapshot;
        // A cycle applied on another thread may clear the cache again right after the refresh.
        while (snapshot == null) {
            refreshSnapshot();
            snapshot = cachedSnapshot;
        }
        return snapshot;
    }

    /**
     * Rebuilds the cached independent market snapshot from the current catalog state.
     *
     * <p>Input: none.
     *
     * <p>Output: updates cached snapshot in memory.
     *
     * <p>Error behavior: unknown keys are skipped.
     */
    public void refreshSnapshot() {
        // The generation, trigger type and timestamp are read once, so every entry carries the
        // same cycle stamps even if a cycle is applied mid-loop.
        List<MarketSnapshot.Entry> entries = new ArrayList<>(catalogItemKeys.size());
        long generation = currentQuoteGeneration();
        CycleTriggerType triggerType = currentQuoteTriggerType();
        long occurredAtEpochMillis = currentQuoteTimestamp();
        for (String itemKey : catalogItemKeys) {
            MarketState state = catalog.get(itemKey);
            // Covers a key in the sorted list that has no state in the catalog.
            if (state == null) {
                continue;
            }
            entries.add(new MarketSnapshot.Entry(
                    itemKey,
                    resolveQuote(state, QuoteResolver.Signal.empty(), generation, triggerType, occurredAtEpochMillis)
            ));
        }
        // Orders entries by display name, ignoring case. List.sort is stable, so equal names keep
        // the sorted key order.
        entries.sort((left, right) -> String.CASE_INSENSITIVE_ORDER.compare(left.quote().getDisplayName(), right.quote().getDisplayName()));
        // The second argument is the wall-clock build time, which can differ from the quote
        // timestamp taken from the last cycle.
        cachedSnapshot = new MarketSnapshot(generation, System.currentTimeMillis(), entries);
    }

    /**
     * Returns the buy-side line total for a specific quote and stack quantity.
     */
    public double quoteBuyTotal(@NotNull PriceQuote quote, int quantity) {
        // Plain multiplication with no rounding. A buy price of 12.50 for 64 items gives 800.00, a
        // quantity of zero gives zero, and a negative quantity gives a negative total.
        return quote.getBuyPrice() * quantity;
    }

    /**
     * Returns the sell-side line total for a specific quote and stack quantity.
     */
    public double quoteSellTotal(@NotNull PriceQuote quote, int quantity) {
        // Same multiplication on the sell side. A sell price of 9.00 for 16 items gives 144.00.
        return quote.getSellPrice() * quantity;
    }

    @NotNull
    private PriceQuote resolveQuote(
            @NotNull MarketState state,
            @NotNull QuoteResolver.Signal signal,
            long generation,
            @NotNull CycleTriggerType triggerType,
            long occurredAtEpochMillis
    ) {
        // Returns ZERO when momentum is disabled. Otherwise it uses the item's recorded history
        // plus its current price.
        MomentumResult momentumResult = resolveMomentum(state);
        // The reference price is worked out again for each quote, and the spreads and last-cycle
        // summary are read from the volatile fields at this moment.
        PriceQuote quote = quoteResolver.resolve(new QuoteResolver.Request(
                "quote",
                state,
                signal,
                lastCycleSummary,
                generation,
                triggerType,
                occurredAtEpochMillis,
                referencePrice(state.definition()),
                buySpread,
                sellSpread,
                momentumResult,
                maxPremiumBuySpread,
                maxPremiumSellSpread
        ));
        // The level check keeps the String.format calls off the normal path. Only premium-adjusted
        // quotes are logged.
        if (quote.isPremiumAdjusted() && logger.isLoggable(Level.FINE)) {
            logger.fine(LOG_PRICING + "premium-adjusted item=" + state.definition().itemKey()
                    + " m=" + String.format(Locale.ROOT, "%+.4f", quote.getMomentumResult().value())
                    + " dir=" + quote.getMomentumResult().direction()
                    + " buy_spread=" + String.format(Locale.ROOT, "%.1f%%->%.1f%%",
                    quote.getBaseBuySpread() * 100.0, quote.getEffectiveBuySpread() * 100.0)
                    + " sell_spread=" + String.format(Locale.ROOT, "%.1f%%->%.1f%%",
                    quote.getBaseSellSpread() * 100.0, quote.getEffectiveSellSpread() * 100.0)
                    + " reason=" + quote.getPremiumReason());
        }
        return quote;
    }

    /**
     * Calculates a deterministic pricing cycle result from the drained signals.
     *
     * <p>Input: immutable cycle snapshot.
     *
     * <p>Output: per-item cycle result.
     *
     * <p>Error behavior: one failing item computation only affects that item.
     */
    @NotNull
    public CyclePricingResult calculateCycle(@NotNull CycleSnapshot snapshot) {
        // Both maps keep insertion order: items with signals come first in snapshot order, then
        // items added only for mean reversion.
        Map<String, CycleItemResult> itemResults = new LinkedHashMap<>();
        Map<String, CycleItemDiagnostics> diagnosticsByItem = new LinkedHashMap<>();
        // Signal keys may arrive in any case; they are upper-cased for the catalog lookup and the
        // results, so the pass below finds them under the catalog's key.
        snapshot.signalsByItem().forEach((signalKey, signal) -> {
            String itemKey = signalKey.toUpperCase(Locale.ROOT);
            MarketState state = catalog.get(itemKey);
            // Unknown keys and empty signals are dropped here. An item with an empty signal can
            // still come back through the mean-reversion pass below.
            if (state == null || signal.isEmpty()) {
                return;
            }
            // The calculation is passed as a deferred computation, so an exception in one item is
            // caught and logged, and the other items carry on.
            addCalculatedItemResult(itemResults, diagnosticsByItem, snapshot.generation(), itemKey,
                    () -> calculateItemResult(state, signal, snapshot.generation()));
        });
        // Second pass over the full catalog. Items that already have a result from a signal are
        // skipped so they are not calculated twice.
        catalog.forEach((itemKey, state) -> {
            if (itemResults.containsKey(itemKey)) {
                return;
            }
            // Items within the settle threshold get no result at all. Their idle counter is left
            // as it is rather than increased.
            if (!requiresMeanReversion(state)) {
                return;
            }
            addCalculatedItemResult(itemResults, diagnosticsByItem, snapshot.generation(), itemKey,
                    () -> calculateItemResult(state, new MarketSignal(0L, 0L), snapshot.generation()));
        });
        // Only items that calculated successfully add diagnostics, so a failed item cannot set
        // this flag.
        lastCycleSawPlayerParticipationData = diagnosticsByItem.values().stream()
                .anyMatch(CycleItemDiagnostics::hasPlayerParticipationData);
        // Diagnostics are published as soon as the cycle is calculated, before applyCycleResult
        // writes any price.
        lastCycleDiagnostics = Map.copyOf(diagnosticsByItem);
        return new CyclePricingResult(snapshot, itemResults);
    }

    /**
     * Isolates a single item calculation from enclosing cycle transitions.
     */
    void addCalculatedItemResult(
            @NotNull Map<String, CycleItemResult> itemResults,
            @NotNull Map<String, CycleItemDiagnostics> diagnosticsByItem,
            long generation,
            @NotNull String itemKey,
            @NotNull CalculatedItemComputation computation
    ) {
        // A failing item is missing from both maps, so applying the result leaves its price and
        // idle count unchanged.
        try {
            CalculatedItem calculated = computation.compute();
            itemResults.put(itemKey, calculated.itemResult());
            // Diagnostics are stored under the upper-cased key to match findLastCycleDiagnostics.
            // The result keeps the key exactly as passed in.
            diagnosticsByItem.put(itemKey.toUpperCase(Locale.ROOT), calculated.diagnostics());
        } catch (RuntimeException exception) {
            // Only RuntimeException is caught, so Errors still abort the cycle. A null message is
            // logged as "reason=null".
            logger.warning(LOG_PRICING + "failed to calculate cycle result for item '" + itemKey
                    + "' generation=" + generation + " reason=" + exception.getMessage());
        }
    }

    /**
     * Isolates a single item calculation from the enclosing cycle transition.
     *
     * <p>Input: item key and deferred computation.
     *
     * <p>Output: item result is inserted into the mutable result map.
     *
     * <p>Error behavior: runtime failures are logged with item scope and skipped.
     */
    void addCycleItemResult(
            @NotNull Map<String, CycleItemResult> itemResults,
            long generation,
            @NotNull String itemKey,
            @NotNull CycleItemComputation computation
    ) {
        try {
            // The result is added only when compute returns normally, so a failure leaves no entry
            // for the key.
            itemResults.put(itemKey, computation.compute());
        } catch (RuntimeException exception) {
            logger.warning(LOG_PRICING + "failed to calculate cycle result for item '" + itemKey
                    + "' generation=" + generation + " reason=" + exception.getMessage());
        }
    }

    /**
     * Final per-item pricing calculation.
     *
     * <p>Steps: normalized market pressure, price projection, mean reversion toward the
     * category-based reference price, max-variation bound, min/max clamp and settling onto
     * the reference price when close enough.
     */
    @NotNull
    CalculatedItem calculateItemResult(
            @NotNull MarketState state,
            @NotNull MarketSignal signal,
            long generation
    ) {
        ItemDefinition item = state.definition();
        // The old price and reference price are read once and used all through the steps below.
        double oldPrice = state.currentPrice();
        double referencePrice = referencePrice(item);
        // A cycle without trades increases the idle streak, and any trade resets it. For example,
        // 6 idle cycles plus an empty signal gives 7.
        int nextIdleCycles = signal.isEmpty() ? state.idleCycles() + 1 : 0;
        // The calibration service may return a different vref for the item than its configured
        // one. That effective value is what scales the pressure.
        double effectiveVref = marketCalibrationService.effectiveVrefFor(item.itemKey(), item.vref());
        double rawDeltaM = PricingMath.calculateMarketPressure(signal.buyVolume(), signal.sellVolume(), effectiveVref);
        // Raw pressure is adjusted by player participation. The detailed result also supplies the
        // diagnostic fields recorded below.
        MarketPressureNormalizer.Result pressureNormalization = marketPressureNormalizer.normalizeDetailed(rawDeltaM, signal);
        double deltaM = pressureNormalization.adjustedPressure();
        double projectedPrice = PricingMath.projectPrice(oldPrice, deltaM, item.sigma());
        // The item's inactive gamma replaces the global gamma only for long idle streaks that are
        // still far enough from the reference price.
        double meanReversionGamma = shouldAccelerateIdleMeanReversion(state, signal, projectedPrice, referencePrice, nextIdleCycles)
                ? item.inactiveGamma()
                : gamma;
        double meanRevertedPrice = PricingMath.applyMeanReversion(projectedPrice, referencePrice, meanReversionGamma);
        // The variation bound is measured against the old price, not the projected one. It is
        // applied after mean reversion.
        double boundedPrice = PricingMath.applyMaxVariation(oldPrice, meanRevertedPrice, maxVariationPercent);
        // The clamp runs after the variation bound, so min and max always win. Settling runs last,
        // so a bounded price of 10.006 against a reference of 10.00 becomes exactly 10.00.
        double finalPrice = settleNearReference(clamp(boundedPrice, item.minPrice(), item.maxPrice()), referencePrice);
        CycleItemDiagnostics diagnostics = new CycleItemDiagnostics(
                item.itemKey(),
                signal.buyVolume(),
                signal.sellVolume(),
                signal.buyUniquePlayers(),
                signal.sellUniquePlayers(),
                signal.hasPlayerParticipationData(),
                pressureNormalization.rawPressure(),
                pressureNormalization.adjustedPressure(),
                pressureNormalization.participationFactor(),
                pressureNormalization.dominantSideUniquePlayers(),
                pressureNormalization.applied(),
                oldPrice,
                finalPrice,
                effectiveVref,
                item.vref(),
                referencePrice,
                projectedPrice,
                meanRevertedPrice,
                boundedPrice
        );
        // Field-validation logging happens before the calibration update, so it shows the vref
        // that was used for this cycle.
        logFieldValidation(diagnostics);
        // Calibration state changes during calculation, whether or not this result is later
        // applied. It is given the configured vref and the raw volumes.
        marketCalibrationService.updateAfterCycle(item.itemKey(), item.vref(), signal.buyVolume(), signal.sellVolume(), generation);
        return new CalculatedItem(new CycleItemResult(
                item.itemKey(),
                signal,
                oldPrice,
                deltaM,
                projectedPrice,
                meanRevertedPrice,
                boundedPrice,
                finalPrice,
                nextIdleCycles
        ), diagnostics);
    }

    private void logFieldValidation(@NotNull CycleItemDiagnostics diagnostics) {
        // Both environment variables are read on every call, so they can be switched without
        // rebuilding the service.
        String benchmarkMode = System.getenv("DYNA_BENCHMARK_MODE");
        if (!FIELD_VALIDATION_MODE.equalsIgnoreCase(benchmarkMode == null ? "" : benchmarkMode.trim())) {
            return;
        }
        String itemFilter = System.getenv("DYNA_E15A_ITEM_KEY");
        // If the item filter is missing or blank, every calculated item is logged. Otherwise only
        // the item whose key matches it, ignoring case, is logged.
        if (itemFilter != null && !itemFilter.isBlank()
                && !diagnostics.itemKey().equalsIgnoreCase(itemFilter.trim())) {
            return;
        }
        logger.info("[pricing] [E15A-FIELD]"
                + " item=" + diagnostics.itemKey()
                + " buyVolume=" + diagnostics.buyVolume()
                + " sellVolume=" + diagnostics.sellVolume()
                + " buyUniquePlayers=" + diagnostics.buyUniquePlayers()
                + " sellUniquePlayers=" + diagnostics.sellUniquePlayers()
                + " hasPlayerParticipationData=" + diagnostics.hasPlayerParticipationData()
                + " rawPressure=" + diagnostics.rawPressure()
                + " adjustedPressure=" + diagnostics.adjustedPressure()
                + " participationFactor=" + diagnostics.participationFactor()
                + " dominantSideUniquePlayers=" + diagnostics.dominantSideUniquePlayers()
                + " applied=" + diagnostics.applied()
                + " vref=" + diagnostics.referenceVolume()
                + " configuredVref=" + diagnostics.configuredVref()
                + " referencePrice=" + diagnostics.referencePrice()
                + " projectedPrice=" + diagnostics.projectedPrice()
                + " meanRevertedPrice=" + diagnostics.meanRevertedPrice()
                + " boundedPrice=" + diagnostics.boundedPrice()
                + " oldPrice=" + diagnostics.oldPrice()
                + " newPrice=" + diagnostics.newPrice());
    }

    /**
     * Applies a previously calculated cycle result to the in-memory catalog.
     *
     * <p>Input: cycle result and updates to item prices.
     *
     * <p>Output: catalog state and cached summaries are updated.
     *
     * <p>Error behavior: one item failure does not prevent application of other item changes.
     */
    public void applyCycleResult(
            @NotNull CyclePricingResult result
    ) {
        result.itemResults().forEach((itemKey, itemResult) -> {
            // Keys are upper-cased to match the catalog lookup. Unknown items are skipped.
            MarketState state = catalog.get(itemKey.toUpperCase(Locale.ROOT));
            if (state == null) {
                return;
            }
            try {
                // Each item's update has its own try, so one failure leaves the other items' new
                // prices in place.
                state.setCurrentPrice(itemResult.finalPrice());
                state.setIdleCycles(itemResult.nextIdleCycles());
            } catch (RuntimeException exception) {
                logger.warning(LOG_PRICING + "failed to apply cycle result for item '" + itemKey
                        + "' generation=" + result.snapshot().generation() + " reason=" + exception.getMessage());
            }
        });
        // The summary is built from the whole result, including any item whose update just failed.
        updateLastCycleSummary(result);
        // Momentum history is recorded after the prices change, so it captures the new prices.
        recordMomentumSnapshot();
        // Clearing the cache makes the next getCachedSnapshot rebuild the snapshot from the new
        // prices.
        cachedSnapshot = null;
    }

    /**
     * Restores persisted state into runtime state and rebuilds cached summaries.
     *
     * <p>Input: state store.
     *
     * <p>Output: count of loaded prices.
     *
     * <p>Error behavior: store contract is definitive; implementation may log internal failures.
     */
    public int loadPersistedState(
            @NotNull MarketStateStore stateStore
    ) {
        // The store writes straight into the live catalog map. Its return value is passed back to
        // the caller unchanged.
        int restored = stateStore.loadInto(catalog);
        // Restored prices within the settle threshold snap onto their reference, so they do not
        // trigger needless mean reversion.
        normalizeSettledPrices();
        // The summary is loaded after the prices because the store receives the restored catalog.
        lastCycleSummary = stateStore.loadLastCycleSummary(catalog);
        // The history is rebuilt only once both prices and summary are restored, since it reads
        // both.
        rebuildMomentumHistory();
        cachedSnapshot = null;
        return restored;
    }

    /**
     * Saves the current runtime pricing state under the given cycle generation.
     *
     * <p>Input: cycle generation to persist.
     *
     * <p>Output: {@code true} when store accepted the write, {@code false} otherwise.
     *
     * <p>Error behavior: store-level I/O failures are propagated as boolean result.
     */
    public boolean savePersistedState(
            @NotNull MarketStateStore stateStore,
            long generation
    ) {
        // This also snaps the live catalog prices, not just the saved copy.
        normalizeSettledPrices();
        // A non-empty summary is saved under the caller's generation. Its drain time, trigger type
        // and items are kept as they are.
        LastCycleSummary summaryToSave = lastCycleSummary.isEmpty()
                ? LastCycleSummary.EMPTY
                : new LastCycleSummary(generation, lastCycleSummary.drainedAt(), lastCycleSummary.triggerType(), lastCycleSummary.itemsByKey());
        return stateStore.save(catalog, generation, summaryToSave);
    }

    /**
     * Persists the successful output of a cycle into the provided durable state store.
     *
     * <p>Input: a {@link MarketStateStore} and completed {@link CyclePricingResult}.
     *
     * <p>Output: returns store operation success flag.
     *
     * <p>Error behavior: propagates store I/O and write conflicts as boolean return.
     */
    public boolean saveCycleResultState(
            @NotNull MarketStateStore stateStore,
            @NotNull CyclePricingResult result
    ) {
        // Saves the result's prices and idle counts without applying them to the catalog. The live
        // lastCycleSummary field is also left unchanged.
        return stateStore.saveSnapshot(
                snapshotPricesWithOverrides(result.itemResults().entrySet().stream()
                        .collect(Collectors.toMap(
                                entry -> entry.getKey().toUpperCase(Locale.ROOT),
                                entry -> entry.getValue().finalPrice(),
                                (left, right) -> right,
                                LinkedHashMap::new
                        ))),
                snapshotIdleCyclesWithOverrides(result.itemResults().entrySet().stream()
                        .collect(Collectors.toMap(
                                entry -> entry.getKey().toUpperCase(Locale.ROOT),
                                entry -> entry.getValue().nextIdleCycles(),
                                (left, right) -> right,
                                LinkedHashMap::new
                        ))),
                result.snapshot().generation(),
                buildLastCycleSummary(result)
        );
    }

    /**
     * Persists a recovery checkpoint into the provided state store.
     *
     * <p>Input: {@link CycleCheckpoint} describing final item states for a cycle generation.
     *
     * <p>Output: returns store save success flag.
     *
     * <p>Error behavior: persistence errors are propagated as {@code false}.
     */
    public boolean saveRecoveredCheckpointState(
            @NotNull MarketStateStore stateStore,
            @NotNull CycleCheckpoint checkpoint
    ) {
        // Items not named in the checkpoint keep their current catalog price and idle count in the
        // saved snapshot.
        return stateStore.saveSnapshot(
                snapshotPricesWithOverrides(checkpoint.itemsByKey().entrySet().stream()
                        .collect(Collectors.toMap(
                                entry -> entry.getKey().toUpperCase(Locale.ROOT),
                                entry -> entry.getValue().finalPrice(),
                                (left, right) -> right,
                                LinkedHashMap::new
                        ))),
                snapshotIdleCyclesWithOverrides(checkpoint.itemsByKey().keySet().stream()
                        .collect(Collectors.toMap(
                                itemKey -> itemKey.toUpperCase(Locale.ROOT),
                                itemKey -> checkpoint.itemsByKey().get(itemKey).nextIdleCycles(),
                                (left, right) -> right,
                                LinkedHashMap::new
                        ))),
                checkpoint.generation(),
                checkpoint.toLastCycleSummary()
        );
    }

    /**
     * Applies a persisted recovery checkpoint into the runtime catalog.
     *
     * <p>Input: {@link CycleCheckpoint} with item/result summary for the interrupted cycle.
     *
     * <p>Output: updates in-memory item prices and invalidates the cached snapshot.
     *
     * <p>Error behavior: unknown items are ignored, state update failures are logged per item.
     */
    public void applyRecoveredCheckpoint(@NotNull CycleCheckpoint checkpoint) {
        // Checkpoint entries overwrite prices and idle counts the same way applyCycleResult does.
        // Unknown keys are skipped.
        checkpoint.itemsByKey().forEach((itemKey, item) -> {
            MarketState state = catalog.get(itemKey.toUpperCase(Locale.ROOT));
            if (state == null) {
                return;
            }
            try {
                state.setCurrentPrice(item.finalPrice());
                state.setIdleCycles(item.nextIdleCycles());
            } catch (RuntimeException exception) {
                logger.warning(LOG_PRICING + "failed to recover checkpoint price for item '" + itemKey
                        + "' generation=" + checkpoint.generation() + " reason=" + exception.getMessage());
            }
        });
        // The summary comes from the checkpoint, so quotes show the recovered cycle's generation
        // and trigger.
        lastCycleSummary = checkpoint.toLastCycleSummary();
        // Momentum history records the recovered prices before the cache is cleared.
        recordMomentumSnapshot();
        cachedSnapshot = null;
    }

    /**
     * Checks whether an item is tracked by the current catalog.
     */
    public boolean hasItem(@NotNull String itemKey) {
        // The key is upper-cased to match the lookup rule used throughout the service.
        return catalog.containsKey(itemKey.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns catalog keys in deterministic export order.
     */
    @NotNull
    public List<String> catalogItemKeys() {
        // Returns the immutable list from the last refresh, so callers cannot change it.
        return catalogItemKeys;
    }

    @NotNull
    public Map<String, PricingItemDefinition> snapshotPricingDefinitions() {
        // Rebuilds a PricingItemDefinition for each item from its live definition, in the same
        // field order that initializeCatalog reads.
        Map<String, PricingItemDefinition> definitionsByItem = new LinkedHashMap<>();
        catalog.forEach((itemKey, state) -> {
            ItemDefinition definition = state.definition();
            definitionsByItem.put(itemKey, new PricingItemDefinition(
                    definition.itemKey(),
                    definition.displayName(),
                    definition.category(),
                    definition.basePrice(),
                    definition.description(),
                    definition.stock(),
                    definition.sigma(),
                    definition.vref(),
                    definition.inactiveGamma(),
                    definition.idleCycleThreshold(),
                    definition.minPrice(),
                    definition.maxPrice()
            ));
        });
        // The result cannot be modified and has no defined iteration order.
        return Map.copyOf(definitionsByItem);
    }

    /**
     * Returns the number of currently loaded catalog items.
     */
    public int trackedItemCount() {
        return catalog.size();
    }

    /**
     * Returns whether any tracked item is still settling back toward its reference price.
     */
    public boolean hasPendingMeanReversion() {
        // True when at least one item is more than 0.01 from its reference price. These are the
        // same items the mean-reversion pass would calculate.
        return catalog.values().stream().anyMatch(this::requiresMeanReversion);
    }

    /**
     * Returns the last-cycle item projection when available.
     */
    @NotNull
    public Optional<LastCycleSummary.ItemCycleView> findLastCycleView(@NotNull String itemKey) {
        // Key matching for the lookup is left to LastCycleSummary.
        return lastCycleSummary.findItem(itemKey);
    }

    /**
     * Returns the cached last-cycle summary.
     */
    @NotNull
    public LastCycleSummary lastCycleSummary() {
        return lastCycleSummary;
    }

    /**
     * Returns a snapshot of the player-aware market-pressure normalization settings together with
     * whether the most recent calculated cycle had player participation data available.
     */
    @NotNull
    public PlayerAwarePressureStatus playerAwarePressureStatus() {
        // The field is read once, so all reported settings come from the same defaults record.
        PricingGlobalDefaults defaults = pricingGlobalDefaults;
        if (defaults == null) {
            // The fallback mixes the live runtime parameters with fixed values, so status can
            // still be reported without a defaults record.
            defaults = new PricingGlobalDefaults(
                    1.0D,
            0.30D,
            100.0D,
                    gamma,
                    DEFAULT_INACTIVE_GAMMA,
                    maxVariationPercent,
                    0.20D,
                    5.0D,
                    buySpread,
                    sellSpread,
                    maxPremiumBuySpread,
                    maxPremiumSellSpread,
                    idleCycleThreshold,
                    idleDeviationPercentThreshold,
                    idleDeviationAbsoluteThreshold
            );
        }
        // The flag comes from the last calculated cycle, which may not have been applied yet.
        return new PlayerAwarePressureStatus(
                defaults.targetParticipationPlayers(),
                defaults.minParticipationFactor(),
                defaults.activeParticipationReachEnabled(),
                defaults.minActiveReachFactor(),
                defaults.activeParticipantFloor(),
                defaults.activeParticipantCap(),
                defaults.activeParticipationReachWeight(),
                lastCycleSawPlayerParticipationData
        );
    }

    /**
     * Returns the item-level player-aware diagnostics captured during the most recent calculated cycle.
     */
    @NotNull
    public Optional<CycleItemDiagnostics> findLastCycleDiagnostics(@NotNull String itemKey) {
        // Empty when the item had no result in the last calculated cycle, for example because it
        // was settled or its calculation failed.
        return Optional.ofNullable(lastCycleDiagnostics.get(itemKey.toUpperCase(Locale.ROOT)));
    }

    /**
     * Exposes the last observable momentum projection for one item.
     */
    @NotNull
    public MomentumResult currentMomentum(@NotNull String itemKey) {
        // Unknown items give ZERO rather than an empty result.
        MarketState state = catalog.get(itemKey.toUpperCase(Locale.ROOT));
        if (state == null) {
            return MomentumResult.ZERO;
        }
        return resolveMomentum(state);
    }

    private void updateLastCycleSummary(@NotNull CyclePricingResult result) {
        // Replaces the whole summary, so items missing from this result no longer have a view.
        lastCycleSummary = buildLastCycleSummary(result);
    }

    /**
     * Builds a normalized last-cycle view model from the cycle result.
     */
    @NotNull
    private LastCycleSummary buildLastCycleSummary(@NotNull CyclePricingResult result) {
        // Keys are stored upper-cased, and the result's insertion order is kept.
        Map<String, LastCycleSummary.ItemCycleView> itemsByKey = new LinkedHashMap<>();
        result.itemResults().forEach((itemKey, itemResult) -> {
            double oldPrice = itemResult.oldPrice();
            double newPrice = itemResult.finalPrice();
            // Old prices at or below 1e-6 give 0 % to avoid dividing by zero. Otherwise, an old
            // price of 8.00 and a new price of 8.40 give +5.0 %.
            double deltaPercent = oldPrice <= 1e-6D ? 0.0D : ((newPrice - oldPrice) / oldPrice) * 100.0D;
            itemsByKey.put(
                    itemKey.toUpperCase(Locale.ROOT),
                    new LastCycleSummary.ItemCycleView(
                            oldPrice,
                            newPrice,
                            deltaPercent,
                            itemResult.signal().buyVolume(),
                            itemResult.signal().sellVolume()
                    )
            );
        });
        // The generation, drain time and trigger type come from the cycle snapshot, not from the
        // clock.
        return new LastCycleSummary(
                result.snapshot().generation(),
                result.snapshot().drainedAt(),
                result.snapshot().triggerType(),
                itemsByKey
        );
    }

    /**
     * Merges current runtime prices with optional override prices.
     */
    @NotNull
    private Map<String, Double> snapshotPricesWithOverrides(@NotNull Map<String, Double> overridePricesByItem) {
        Map<String, Double> pricesByItem = new LinkedHashMap<>();
        // Starts with every catalog item at its current price, so the saved snapshot always covers
        // the full catalog.
        catalog.forEach((itemKey, state) -> pricesByItem.put(itemKey.toUpperCase(Locale.ROOT), state.currentPrice()));
        // Overrides replace catalog values. Override keys that are not in the catalog are still
        // added.
        overridePricesByItem.forEach((itemKey, finalPrice) -> pricesByItem.put(itemKey.toUpperCase(Locale.ROOT), finalPrice));
        return pricesByItem;
    }

    /**
     * Merges current runtime idle-cycle state with optional persisted override values.
     */
    @NotNull
    private Map<String, Integer> snapshotIdleCyclesWithOverrides(@NotNull Map<String, Integer> overrideIdleCyclesByItem) {
        Map<String, Integer> idleCyclesByItem = new LinkedHashMap<>();
        catalog.forEach((itemKey, state) -> idleCyclesByItem.put(itemKey.toUpperCase(Locale.ROOT), state.idleCycles()));
        // Only override values are floored at zero. Catalog idle counts are copied as they are.
        overrideIdleCyclesByItem.forEach((itemKey, idleCycles) -> idleCyclesByItem.put(itemKey.toUpperCase(Locale.ROOT), Math.max(0, idleCycles)));
        return idleCyclesByItem;
    }

    /**
     * Produces a momentum result for one item.
     *
     * <p>When disabled, this is always zero. When enabled, it is computed by the momentum
     * provider from the item's recorded price history.
     */
    @NotNull
    private MomentumResult resolveMomentum(@NotNull MarketState state) {
        // When disabled, the history store is never read.
        if (!momentumEnabled) {
            return MomentumResult.ZERO;
        }
        // The provider gets the item's recorded history together with its current price.
        return momentumProvider.getMomentum(
                state.definition(),
                momentumHistoryStore.historyFor(state.definition().itemKey(), state.currentPrice())
        );
    }

    private void rebuildMomentumHistory() {
        // When momentum is disabled, the history store stays empty.
        if (!momentumEnabled) {
            return;
        }
        // Rebuilds from the catalog prices and the last-cycle summary, so both must be current
        // before this is called.
        momentumHistoryStore.rebuildFromCatalog(catalog, lastCycleSummary);
    }

    private void recordMomentumSnapshot() {
        // When enabled, this adds one history entry per catalog item, taken from the current
        // prices.
        if (!momentumEnabled) {
            return;
        }
        momentumHistoryStore.recordCatalogSnapshot(catalog);
    }

    private boolean requiresMeanReversion(@NotNull MarketState state) {
        // For example, a reference of 10.00 and a price of 10.02 need reversion, while a price of
        // 10.005 does not.
        return !isSettledNearReference(state.currentPrice(), referencePrice(state.definition()));
    }

    /**
     * Detects sustained no-trade periods so the final pricing step can pull long-settled items
     * back toward their reference price more decisively without changing active market behavior.
     */
    private boolean shouldAccelerateIdleMeanReversion(
            @NotNull MarketState state,
            @NotNull MarketSignal signal,
            double projectedPrice,
            double referencePrice,
            int nextIdleCycles
    ) {
        // Acceleration applies only to a cycle without trades whose idle streak has reached the
        // item's own threshold.
        if (!signal.isEmpty() || nextIdleCycles < state.definition().idleCycleThreshold()) {
            return false;
        }
        // A large absolute gap always accelerates. A smaller gap accelerates only if it is large
        // compared with the reference.
        double absoluteDeviation = Math.abs(projectedPrice - referencePrice);
        if (absoluteDeviation < idleDeviationAbsoluteThreshold) {
            // The floor avoids dividing by zero for a zero reference price.
            double denominator = Math.max(Math.abs(referencePrice), 1e-6D);
            double percentDeviation = absoluteDeviation / denominator;
            // The "percent" threshold is compared as a fraction. With thresholds of 0.20 and 0.15,
            // a reference of 1.00 and a projection of 1.18 give 0.18, so it accelerates. A
            // reference of 10.00 and a projection of 10.18 give 0.018, so it does not.
            return percentDeviation >= idleDeviationPercentThreshold;
        }
        return true;
    }

    private double settleNearReference(double currentPrice, double referencePrice) {
        // This snap can move a price by up to 0.01, even past the variation bound applied before
        // it.
        return isSettledNearReference(currentPrice, referencePrice) ? referencePrice : currentPrice;
    }

    private boolean isSettledNearReference(double currentPrice, double referencePrice) {
        // The boundary is inclusive, so a gap of exactly the threshold counts as settled.
        return Math.abs(currentPrice - referencePrice) <= MEAN_REVERSION_SETTLE_THRESHOLD;
    }

    private void normalizeSettledPrices() {
        // This changes the live catalog, not a copy.
        catalog.values().forEach(state -> {
            double referencePrice = referencePrice(state.definition());
            if (isSettledNearReference(state.currentPrice(), referencePrice)) {
                state.setCurrentPrice(referencePrice);
            }
        });
    }

    /**
     * Returns the semantic reference price for an item based on its category multiplier.
     *
     * <p>Formula: {@code referencePrice = basePrice * categoryMultiplier}.
     */
    private double referencePrice(@NotNull ItemDefinition item) {
        // Falls back to the category's default when the table has no entry. For example, a base
        // price of 20 with a multiplier of 1.5 gives 30.
        double multiplier = categoryMultipliers.getOrDefault(item.category(), item.category().getDefaultMultiplier());
        return item.basePrice() * multiplier;
    }

    private long currentQuoteGeneration() {
        // These three stamps share one rule: with no cycle yet they are generation 0, trigger TIME
        // and timestamp 0. Otherwise they come from the last summary.
        return lastCycleSummary.isEmpty() ? 0L : lastCycleSummary.generation();
    }

    @NotNull
    private CycleTriggerType currentQuoteTriggerType() {
        return lastCycleSummary.isEmpty() ? CycleTriggerType.TIME : lastCycleSummary.triggerType();
    }

    private long currentQuoteTimestamp() {
        return lastCycleSummary.isEmpty() ? 0L : lastCycleSummary.drainedAt();
    }

    /**
     * Applies configured buy spread to a market price.
     *
     * <p>Input: market price.
     *
     * <p>Output: {@code marketPrice * (1 + buySpread)}.
     *
     * <p>Error behavior: no validation exists.
     */
    private double applyBuySpread(double marketPrice) {
        // With a 0.06 spread, a market price of 10.00 becomes 10.60.
        return marketPrice * (1.0D + buySpread);
    }

    /**
     * Applies configured sell spread to a market price.
     *
     * <p>Input: market price.
     *
     * <p>Output: {@code marketPrice * (1 - sellSpread)}.
     *
     * <p>Error behavior: no validation exists.
     */
    private double applySellSpread(double marketPrice) {
        // With a 0.10 spread, a market price of 10.00 becomes 9.00. A spread above 1 would give a
        // negative price.
        return marketPrice * (1.0D - sellSpread);
    }

    private static double clamp(double value, double min, double max) {
        // When min is greater than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds default pricing parameters for minimal test bootstrapping.
     */
    private static PricingGlobalDefaults testDefaults(double gamma, double maxVariationPercent) {
        // Gamma and max variation are the caller's values. The spreads and idle thresholds come
        // from the class constants.
        return new PricingGlobalDefaults(
                1.0D,
            0.30D,
            100.0D,
                gamma,
                DEFAULT_INACTIVE_GAMMA,
                maxVariationPercent,
                0.20D,
                5.0D,
                DEFAULT_BUY_SPREAD,
                DEFAULT_SELL_SPREAD,
                DEFAULT_MAX_PREMIUM_BUY_SPREAD,
                DEFAULT_MAX_PREMIUM_SELL_SPREAD,
                DEFAULT_IDLE_CYCLE_THRESHOLD,
                DEFAULT_IDLE_DEVIATION_PERCENT_THRESHOLD,
                DEFAULT_IDLE_DEVIATION_ABSOLUTE_THRESHOLD
        );
    }

    private static MarketCalibrationService testCalibration(PricingGlobalDefaults defaults) {
        // The calibration service is built only from the config of the defaults passed in.
        return new MarketCalibrationService(defaults.calibrationConfig());
    }

    private void refreshCatalogItemKeys() {
        // Natural String order, which is case-sensitive. Keys are sorted before being frozen into
        // an immutable list.
        List<String> keys = new ArrayList<>(catalog.keySet());
        Collections.sort(keys);
        this.catalogItemKeys = List.copyOf(keys);
    }

    private void retainCalibrationCatalogItems() {
        // The field is read once so that the null check and the call use the same service.
        MarketCalibrationService calibrationService = marketCalibrationService;
        if (calibrationService != null) {
            // The calibration service is passed the live key set of the current catalog.
            calibrationService.retainItems(catalog.keySet());
        }
    }

    /**
     * Deferred computation for addCycleItemResult, so that its exceptions are raised inside the
     * per-item try.
     */
    @FunctionalInterface
    interface CycleItemComputation {

        @NotNull
        CycleItemResult compute();
    }

    /**
     * The same pattern for addCalculatedItemResult, which also returns diagnostics.
     */
    @FunctionalInterface
    interface CalculatedItemComputation {

        @NotNull
        CalculatedItem compute();
    }

    /**
     * Pairs a result with its diagnostics so the caller stores both or, on failure, neither.
     */
    record CalculatedItem(@NotNull CycleItemResult itemResult, @NotNull CycleItemDiagnostics diagnostics) {
    }

    /**
     * Read-only player-aware normalization settings and observability for monitoring.
     */
    public record PlayerAwarePressureStatus(
            int targetParticipationPlayers,
            double minParticipationFactor,
            boolean activeParticipationReachEnabled,
            double minActiveReachFactor,
            int activeParticipantFloor,
            int activeParticipantCap,
            double activeParticipationReachWeight,
            boolean lastCycleSawPlayerParticipationData
    ) {
    }

    /**
     * Per-item player-aware market-pressure diagnostics from the most recent calculated cycle.
     */
    public record CycleItemDiagnostics(
            @NotNull String itemKey,
            long buyVolume,
            long sellVolume,
            int buyUniquePlayers,
            int sellUniquePlayers,
            boolean hasPlayerParticipationData,
            double rawPressure,
            double adjustedPressure,
            double participationFactor,
            int dominantSideUniquePlayers,
            boolean applied,
            double oldPrice,
            double newPrice,
            double referenceVolume,
            double configuredVref,
            double referencePrice,
            double projectedPrice,
            double meanRevertedPrice,
            double boundedPrice
    ) {
    }
}
