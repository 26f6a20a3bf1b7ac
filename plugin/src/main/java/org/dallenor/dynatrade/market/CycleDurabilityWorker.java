/*
 * Defines a worker that persists cycle payloads and cleans up generations, reporting each outcome
 * to a callback, together with the two result records those callbacks receive.
 */
package org.dallenor.dynatrade.market;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface CycleDurabilityWorker extends AutoCloseable {

    void submit(@NotNull CyclePersistencePayload payload,
                @NotNull Consumer<CyclePersistResult> onMainThreadConfirm);

    void submitCleanup(long generation,
                       @NotNull Consumer<CycleCleanupResult> onMainThreadComplete);

    @Override
    void close();

    /**
     * error may be null; FakeCycleDurabilityWorker passes null when the action succeeds and passes
     * the caught throwable when it fails.
     */
    record CyclePersistResult(boolean success,
                              long generation,
                              @NotNull CyclePersistencePayload payload,
                              Throwable error,
                              long workerMillis) {
    }

    record CycleCleanupResult(boolean success,
                              long generation,
                              long workerMillis) {
    }
}
