/*
 * Persists cycle payloads on the calling thread, running the given action and invoking the
 * callback right away with zero worker time. After close, submit reports a failure without running
 * the action and cleanup reports failure. A throwable from the action becomes a failed result
 * instead of escaping submit.
 */
package org.dallenor.dynatrade.market;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public final class FakeCycleDurabilityWorker implements CycleDurabilityWorker {

    private final Consumer<CyclePersistencePayload> persistenceAction;
    /**
     * Volatile, so a close from another thread is seen by later submit and cleanup calls.
     */
    private volatile boolean closed;

    public FakeCycleDurabilityWorker(@NotNull Consumer<CyclePersistencePayload> persistenceAction) {
        this.persistenceAction = persistenceAction;
    }

    @Override
    public void submit(@NotNull CyclePersistencePayload payload,
                       @NotNull Consumer<CyclePersistResult> onMainThreadConfirm) {
        // Once closed, the action is never run, and the callback receives a failure carrying an
        // IllegalStateException.
        if (closed) {
            onMainThreadConfirm.accept(new CyclePersistResult(
                    false,
                    payload.nextGeneration(),
                    payload,
                    new IllegalStateException("cycle-durability-worker-closed"),
                    0L
            ));
            return;
        }
        // Catching Throwable also turns Errors from the action into a failed result passed to the
        // callback.
        try {
            persistenceAction.accept(payload);
        } catch (Throwable throwable) {
            onMainThreadConfirm.accept(new CyclePersistResult(false, payload.nextGeneration(), payload, throwable, 0L));
            return;
        }
        // Success is reported only when the action returns normally; an exception thrown by the
        // callback itself propagates to the caller.
        onMainThreadConfirm.accept(new CyclePersistResult(true, payload.nextGeneration(), payload, null, 0L));
    }

    @Override
    public void submitCleanup(long generation,
                              @NotNull Consumer<CycleCleanupResult> onMainThreadComplete) {
        // Cleanup does no work; it reports success while open and failure once closed.
        onMainThreadComplete.accept(new CycleCleanupResult(!closed, generation, 0L));
    }

    @Override
    public void close() {
        closed = true;
    }
}
