package org.dallenor.dynatrade.pricing;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.MarketSignal;

/**
 * Normalizes market pressure based on the number of unique players involved in the cycle
 * and, when enabled, on the current number of active economy participants.
 *
 * <p>The participant-breadth factor compares dominant-side breadth against a fixed target
 * breadth. When active-participation reach is enabled and the full breadth factor is reached,
 * dominant-side breadth is additionally measured relative to currently active participants.
 * With the feature disabled, only the participant-breadth factor is applied.</p>
 */
public final class MarketPressureNormalizer {

    private static final Logger LOGGER = Logger.getLogger(MarketPressureNormalizer.class.getName());

    /**
     * Result of applying pressure normalization to one item.
     *
     * @param rawPressure                  input pressure before normalization
     * @param adjustedPressure             pressure after normalization
     * @param participationFactor          factor derived from dominant-side breadth
     * @param activeReachFactor            factor derived from dominant-side breadth versus active players
     * @param finalFactor                  final multiplicative pressure factor
     * @param dominantSideUniquePlayers    number of unique players on the dominant side of pressure
     * @param activeParticipants           number of currently active market participants
     * @param effectiveActiveParticipants  active participant count after configured clamping
     * @param reachApplied                 whether the active-player reach component reduced pressure
     * @param applied                      whether breadth normalization adjusted the pressure
     */
    public record Result(
            double rawPressure,
            double adjustedPressure,
            double participationFactor,
            double activeReachFactor,
            double finalFactor,
            int dominantSideUniquePlayers,
            int activeParticipants,
            int effectiveActiveParticipants,
            boolean reachApplied,
            boolean applied
    ) {
        /**
         * The factors are 1.0 and applied is false, so adjusted pressure equals raw pressure.
         */
        private static @NotNull Result unchanged(double rawPressure) {
            return new Result(rawPressure, rawPressure, 1.0, 1.0, 1.0, 0, 0, 0, false, false);
        }

        /**
         * Only the breadth factor applies here; the reach fields stay at neutral values and
         * activeParticipants is reported as 0.
         */
        private static @NotNull Result baseOnly(double rawPressure, double participationFactor,
                                                int dominantSideUniquePlayers) {
            return new Result(
                    rawPressure,
                    rawPressure * participationFactor,
                    participationFactor,
                    1.0,
                    participationFactor,
                    dominantSideUniquePlayers,
                    0,
                    0,
                    false,
                    true
            );
        }
    }

    private final int targetParticipationPlayers;
    private final double minParticipationFactor;
    private final boolean activeParticipationReachEnabled;
    private final double minActiveReachFactor;
    private final int activeParticipantFloor;
    private final int activeParticipantCap;
    private final double activeParticipationReachWeight;
    private final ActiveEconomyParticipantProvider activeEconomyParticipantProvider;

    /**
     * The reach feature is disabled, so the reach defaults here do not affect results.
     */
    public MarketPressureNormalizer(int targetParticipationPlayers, double minParticipationFactor) {
        this(
                targetParticipationPlayers,
                minParticipationFactor,
                false,
                PricingGlobalDefaults.DEFAULT_MIN_ACTIVE_REACH_FACTOR,
                PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_FLOOR,
                PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_CAP,
                PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT,
                ActiveEconomyParticipantProvider.unavailable()
        );
    }

    public MarketPressureNormalizer(int targetParticipationPlayers,
                                    double minParticipationFactor,
                                    boolean activeParticipationReachEnabled,
                                    double minActiveReachFactor,
                                    int activeParticipantFloor,
                                    int activeParticipantCap,
                                    double activeParticipationReachWeight,
                                    @NotNull ActiveEconomyParticipantProvider activeEconomyParticipantProvider) {
        // The target is at least 1, so the breadth ratio never divides by zero.
        this.targetParticipationPlayers = Math.max(1, targetParticipationPlayers);
        this.minParticipationFactor = Double.isFinite(minParticipationFactor)
                ? clamp(minParticipationFactor, 0.0, 1.0) : PricingGlobalDefaults.DEFAULT_MIN_PARTICIPATION_FACTOR;
        this.activeParticipationReachEnabled = activeParticipationReachEnabled;
        this.minActiveReachFactor = Double.isFinite(minActiveReachFactor)
                ? clamp(minActiveReachFactor, 0.0, 1.0) : PricingGlobalDefaults.DEFAULT_MIN_ACTIVE_REACH_FACTOR;
        this.activeParticipantFloor = Math.max(1, activeParticipantFloor);
        // Cap is raised to at least the floor, so the clamp range is never inverted.
        this.activeParticipantCap = Math.max(this.activeParticipantFloor, activeParticipantCap);
        this.activeParticipationReachWeight = Double.isFinite(activeParticipationReachWeight)
                ? clamp(activeParticipationReachWeight, 0.0, 1.0) : PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT;
        this.activeEconomyParticipantProvider = activeEconomyParticipantProvider;
    }

    /**
     * Applies participation-breadth adjustment to raw pressure and returns only the adjusted value.
     */
    public double normalize(double rawPressure, @NotNull MarketSignal signal) {
        return normalizeDetailed(rawPressure, signal).adjustedPressure();
    }

    /**
     * Applies participation-breadth adjustment and returns the underlying factors.
     */
    public @NotNull Result normalizeDetailed(double rawPressure, @NotNull MarketSignal signal) {
        // Zero pressure has no dominant side, and without participation data there is nothing to
        // scale by, so the pressure passes through.
        if (rawPressure == 0.0 || !signal.hasPlayerParticipationData()) {
            return Result.unchanged(rawPressure);
        }

        // Positive pressure counts buyers; negative pressure counts sellers.
        int uniquePlayers = rawPressure > 0.0
                ? signal.buyUniquePlayers()
                : signal.sellUniquePlayers();
        if (uniquePlayers <= 0) {
            return Result.unchanged(rawPressure);
        }

        // With target 10 and minimum 0.25, 4 players give 0.4 and 1 player gives 0.25; 10 or more
        // give 1.0.
        double participationFactor = clamp(
                (double) uniquePlayers / targetParticipationPlayers,
                minParticipationFactor,
                1.0
        );
        // Reach is checked only once the breadth target is fully met, so the two reductions never
        // stack.
        if (participationFactor < 1.0) {
            return Result.baseOnly(rawPressure, participationFactor, uniquePlayers);
        }
        if (!activeParticipationReachEnabled) {
            return Result.baseOnly(rawPressure, participationFactor, uniquePlayers);
        }

        int activeParticipants = safeActiveParticipants();
        // A provider that reports 0 or fails is treated as "unknown" and the reach step is
        // skipped.
        if (activeParticipants <= 0) {
            return Result.baseOnly(rawPressure, participationFactor, uniquePlayers);
        }

        // The cast back to int is exact because the floor and cap are ints.
        int effectiveActiveParticipants = (int) clamp(
                activeParticipants,
                activeParticipantFloor,
                activeParticipantCap
        );
        // With 30 effective active participants and 12 players, the reach factor is 0.4, raised to
        // minActiveReachFactor if that is higher.
        double activeReachFactor = clamp(
                (double) uniquePlayers / effectiveActiveParticipants,
                minActiveReachFactor,
                1.0
        );
        // Weight blends between no reduction and the full reach factor; with weight 0.25 and
        // factor 0.4 the result is 1 + (0.4-1)*0.25 = 0.85.
        double finalFactor = lerp(1.0, activeReachFactor, activeParticipationReachWeight);
        return new Result(
                rawPressure,
                rawPressure * finalFactor,
                participationFactor,
                activeReachFactor,
                finalFactor,
                uniquePlayers,
                activeParticipants,
                effectiveActiveParticipants,
                activeReachFactor < 1.0,
                true
        );
    }

    /**
     * Clamps the given value to the interval {@code [min, max]}.
     *
     * @param value the value to clamp
     * @param min   lower bound
     * @param max   upper bound
     * @return {@code value} clamped to {@code [min, max]}
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double lerp(double a, double b, double weight) {
        return a + (b - a) * weight;
    }

    /**
     * Provider errors are logged at FINE and reported as 0, so a pricing cycle never fails because
     * the participant count could not be read.
     */
    private int safeActiveParticipants() {
        try {
            return activeEconomyParticipantProvider.activeParticipants();
        } catch (RuntimeException exception) {
            LOGGER.log(Level.FINE, "safeActiveParticipants failed", exception);
            return 0;
        }
    }
}
