package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies how many players currently take part in the economy; 0 or less means unknown, and the
 * pressure normalizer then skips its active-reach step.
 */
@FunctionalInterface
public interface ActiveEconomyParticipantProvider {

    int activeParticipants();

    /**
     * Always reports 0, for callers that have no server to ask.
     */
    static @NotNull ActiveEconomyParticipantProvider unavailable() {
        // Since 0 means unknown, pressure normalization that uses this provider never applies its
        // active-reach step.
        return () -> 0;
    }
}
