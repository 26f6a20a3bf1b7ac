/*
 * Holds the global pricing settings: the base-price floor, default sigma, vref and gammas, price
 * factors and spreads, idle-detection thresholds, participation and active-reach tuning, and a
 * calibration config. Two shorter constructors serve callers that supply fewer fields. The
 * 15-argument one fills every participation field from the DEFAULT_ constants, and both shorter
 * ones set calibration to CalibrationConfig.disabled(). Every path ends in the canonical
 * constructor.
 */
package org.dallenor.dynatrade.pricing;

/**
 * Component order matters because both delegating constructors pass values by position, so adding
 * or reordering components means updating both this() calls.
 */
public record PricingGlobalDefaults(
        double minBasePrice,
        double sigmaDefault,
        double vrefDefault,
        double gamma,
        double inactiveGamma,
        double maxVariationPercent,
        double minPriceFactor,
        double maxPriceFactor,
        double buySpread,
        double sellSpread,
        double maxPremiumBuySpread,
        double maxPremiumSellSpread,
        int idleCycleThreshold,
        double idleDeviationPercentThreshold,
        double idleDeviationAbsoluteThreshold,
        int targetParticipationPlayers,
        double minParticipationFactor,
        boolean activeParticipationReachEnabled,
        double minActiveReachFactor,
        int activeParticipantFloor,
        int activeParticipantCap,
        double activeParticipationReachWeight,
        CalibrationConfig calibrationConfig
) {

    /**
     * Fallback values applied only by the 15-argument constructor, which passes them in component
     * order from targetParticipationPlayers to activeParticipationReachWeight.
     */
    public static final int DEFAULT_TARGET_PARTICIPATION_PLAYERS = 4;
    public static final double DEFAULT_MIN_PARTICIPATION_FACTOR = 0.25D;
    public static final boolean DEFAULT_ACTIVE_PARTICIPATION_REACH_ENABLED = true;
    public static final double DEFAULT_MIN_ACTIVE_REACH_FACTOR = 0.50D;
    public static final int DEFAULT_ACTIVE_PARTICIPANT_FLOOR = 4;
    public static final int DEFAULT_ACTIVE_PARTICIPANT_CAP = 30;
    public static final double DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT = 0.25D;

    /**
     * A null calibrationConfig, including one passed directly to the canonical constructor, is
     * replaced with CalibrationConfig.disabled() before the field is assigned; no other component
     * is range-checked here.
     */
    public PricingGlobalDefaults {
        if (calibrationConfig == null) {
            calibrationConfig = CalibrationConfig.disabled();
        }
    }

    /**
     * Takes only the first 15 components in canonical order; the seven participation and reach
     * fields get the DEFAULT_ constants and calibration is disabled.
     */
    public PricingGlobalDefaults(
            final double minBasePrice,
            final double sigmaDefault,
            final double vrefDefault,
            final double gamma,
            final double inactiveGamma,
            final double maxVariationPercent,
            final double minPriceFactor,
            final double maxPriceFactor,
            final double buySpread,
            final double sellSpread,
            final double maxPremiumBuySpread,
            final double maxPremiumSellSpread,
            final int idleCycleThreshold,
            final double idleDeviationPercentThreshold,
            final double idleDeviationAbsoluteThreshold
    ) {
        this(minBasePrice, sigmaDefault, vrefDefault, gamma, inactiveGamma, maxVariationPercent,
                minPriceFactor, maxPriceFactor, buySpread, sellSpread, maxPremiumBuySpread,
                maxPremiumSellSpread, idleCycleThreshold, idleDeviationPercentThreshold,
                idleDeviationAbsoluteThreshold, DEFAULT_TARGET_PARTICIPATION_PLAYERS,
                DEFAULT_MIN_PARTICIPATION_FACTOR, DEFAULT_ACTIVE_PARTICIPATION_REACH_ENABLED,
                DEFAULT_MIN_ACTIVE_REACH_FACTOR, DEFAULT_ACTIVE_PARTICIPANT_FLOOR,
                DEFAULT_ACTIVE_PARTICIPANT_CAP, DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT,
                CalibrationConfig.disabled());
    }

    /**
     * Takes every component except calibrationConfig, which is set to
     * CalibrationConfig.disabled().
     */
    public PricingGlobalDefaults(
            final double minBasePrice,
            final double sigmaDefault,
            final double vrefDefault,
            final double gamma,
            final double inactiveGamma,
            final double maxVariationPercent,
            final double minPriceFactor,
            final double maxPriceFactor,
            final double buySpread,
            final double sellSpread,
            final double maxPremiumBuySpread,
            final double maxPremiumSellSpread,
            final int idleCycleThreshold,
            final double idleDeviationPercentThreshold,
            final double idleDeviationAbsoluteThreshold,
            final int targetParticipationPlayers,
            final double minParticipationFactor,
            final boolean activeParticipationReachEnabled,
            final double minActiveReachFactor,
            final int activeParticipantFloor,
            final int activeParticipantCap,
            final double activeParticipationReachWeight
    ) {
        this(minBasePrice, sigmaDefault, vrefDefault, gamma, inactiveGamma, maxVariationPercent,
                minPriceFactor, maxPriceFactor, buySpread, sellSpread, maxPremiumBuySpread,
                maxPremiumSellSpread, idleCycleThreshold, idleDeviationPercentThreshold,
                idleDeviationAbsoluteThreshold, targetParticipationPlayers, minParticipationFactor,
                activeParticipationReachEnabled, minActiveReachFactor, activeParticipantFloor,
                activeParticipantCap, activeParticipationReachWeight, CalibrationConfig.disabled());
    }
}
