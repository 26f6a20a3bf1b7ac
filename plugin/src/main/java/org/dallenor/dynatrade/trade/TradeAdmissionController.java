/*
 * Maps a trade request to an admission decision, returning synchronously.
 */
package org.dallenor.dynatrade.trade;

import org.jetbrains.annotations.NotNull;

/** Synchronous submit-path admission. */
public interface TradeAdmissionController {
    @NotNull
    AdmissionDecision tryAdmit(@NotNull TradeRequest request);
}
