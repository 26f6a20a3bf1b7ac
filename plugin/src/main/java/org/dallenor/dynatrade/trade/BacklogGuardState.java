/*
 * Keeps a two-state backlog switch with hysteresis, held in an atomic reference shared by all
 * callers. The state starts CLOSED, which lets trades through. evaluate opens it when the backlog
 * reaches the upper threshold and closes it only once the backlog falls to the lower one, logging
 * each change. When disabled, the guard always reports CLOSED and never changes state.
 */
package org.dallenor.dynatrade.trade;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

final class BacklogGuardState {
    private static final String LOG_ADMISSION = "[trade-admission] ";

    enum GuardState {
        OPEN,
        CLOSED
    }

    private final boolean enabled;
    private final int rejectWhenBacklogAbove;
    private final int acceptWhenBacklogBelow;
    private final Logger logger;
    private final AtomicReference<GuardState> state = new AtomicReference<>(GuardState.CLOSED);

    BacklogGuardState(boolean enabled,
                      int rejectWhenBacklogAbove,
                      int acceptWhenBacklogBelow,
                      @NotNull Logger logger) {
        this.enabled = enabled;
        this.rejectWhenBacklogAbove = rejectWhenBacklogAbove;
        this.acceptWhenBacklogBelow = acceptWhenBacklogBelow;
        this.logger = logger;
    }

    /**
     * With reject 100 and accept 50, a backlog of 100 opens the guard, it stays open at 70, and it
     * closes at 50. When threads race, only the one whose compare-and-set wins logs the change;
     * the others retry against the new state.
     */
    @NotNull
    GuardState evaluate(int backlog) {
        if (!enabled) {
            return GuardState.CLOSED;
        }
        while (true) {
            GuardState current = state.get();
            GuardState next = current;
            if (current == GuardState.CLOSED && backlog >= rejectWhenBacklogAbove) {
                next = GuardState.OPEN;
            } else if (current == GuardState.OPEN && backlog <= acceptWhenBacklogBelow) {
                next = GuardState.CLOSED;
            }
            if (next == current) {
                return current;
            }
            if (state.compareAndSet(current, next)) {
                logger.warning(LOG_ADMISSION + "backlog guard changed"
                        + " state=" + next
                        + " backlog=" + backlog
                        + " rejectAbove=" + rejectWhenBacklogAbove
                        + " acceptBelow=" + acceptWhenBacklogBelow);
                return next;
            }
        }
    }

    @NotNull
    GuardState currentState() {
        if (!enabled) {
            return GuardState.CLOSED;
        }
        return state.get();
    }
}
