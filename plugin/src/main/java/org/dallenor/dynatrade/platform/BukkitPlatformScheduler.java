/*
 * Schedules work through the plugin's Bukkit scheduler and keeps a set of handles for tasks that
 * are not yet known to be over, so cancelAllTasks can stop them. One-shot methods wrap the task so
 * it removes its own handle when it ends, and a lock on a per-call array settles the race between
 * that removal and the handle's registration once scheduling returns. Repeating tasks are not
 * wrapped and stay registered until their handle or cancelAllTasks cancels them.
 */
package org.dallenor.dynatrade.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit/Paper implementation of {@link PlatformScheduler}.
 *
 * <p>Delegates to Bukkit's BukkitScheduler for task execution.
 */
public final class BukkitPlatformScheduler implements PlatformScheduler {

    private final Plugin plugin;
    /**
     * A concurrent set, because one-shot tasks remove their own handles from whichever thread runs
     * them while other threads add or iterate.
     */
    private final Set<BukkitTaskHandle> activeTasks = ConcurrentHashMap.newKeySet();

    public BukkitPlatformScheduler(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public TaskHandle runSync(Runnable task) {
        // One-element arrays let the lambda and this method share mutable state, and ref also
        // serves as the lock both sides take.
        BukkitTaskHandle[] ref = new BukkitTaskHandle[1];
        boolean[] finished = new boolean[1];
        BukkitTask bt = plugin.getServer().getScheduler()
                .runTask(plugin, () -> {
                    try {
                        task.run();
                    } finally {
                        // A task that finishes before ref[0] is assigned marks itself finished, so
                        // its handle is then not added at all.
                        synchronized (ref) {
                            finished[0] = true;
                            if (ref[0] != null) activeTasks.remove(ref[0]);
                        }
                    }
                });
        // If the task is still pending here, the handle is added, and the task's finally block
        // later finds ref[0] set and removes it; holding the same lock means only one of the two
        // orders can occur.
        synchronized (ref) {
            ref[0] = new BukkitTaskHandle(bt, activeTasks);
            if (!finished[0]) activeTasks.add(ref[0]);
        }
        return ref[0];
    }

    @Override
    public TaskHandle runAsync(Runnable task) {
        BukkitTaskHandle[] ref = new BukkitTaskHandle[1];
        boolean[] finished = new boolean[1];
        // Same registration handshake as runSync, but Bukkit runs the task off the main thread.
        BukkitTask bt = plugin.getServer().getScheduler()
                .runTaskAsynchronously(plugin, () -> {
                    try {
                        task.run();
                    } finally {
                        synchronized (ref) {
                            finished[0] = true;
                            if (ref[0] != null) activeTasks.remove(ref[0]);
                        }
                    }
                });
        synchronized (ref) {
            ref[0] = new BukkitTaskHandle(bt, activeTasks);
            if (!finished[0]) activeTasks.add(ref[0]);
        }
        return ref[0];
    }

    @Override
    public TaskHandle runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // The task is passed in unwrapped, so nothing removes this handle when a run ends; it
        // leaves the set only through cancel or cancelAllTasks.
        BukkitTask bt = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, task, delayTicks, periodTicks);
        BukkitTaskHandle handle = new BukkitTaskHandle(bt, activeTasks);
        activeTasks.add(handle);
        return handle;
    }

    @Override
    public TaskHandle runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        BukkitTask bt = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        BukkitTaskHandle handle = new BukkitTaskHandle(bt, activeTasks);
        activeTasks.add(handle);
        return handle;
    }

    @Override
    public TaskHandle runSyncLater(Runnable task, long delayTicks) {
        BukkitTaskHandle[] ref = new BukkitTaskHandle[1];
        boolean[] finished = new boolean[1];
        // Same handshake as runSync, with the run postponed by delayTicks.
        BukkitTask bt = plugin.getServer().getScheduler()
                .runTaskLater(plugin, () -> {
                    try {
                        task.run();
                    } finally {
                        synchronized (ref) {
                            finished[0] = true;
                            if (ref[0] != null) activeTasks.remove(ref[0]);
                        }
                    }
                }, delayTicks);
        synchronized (ref) {
            ref[0] = new BukkitTaskHandle(bt, activeTasks);
            if (!finished[0]) activeTasks.add(ref[0]);
        }
        return ref[0];
    }

    @Override
    public TaskHandle runAsyncLater(Runnable task, long delayTicks) {
        BukkitTaskHandle[] ref = new BukkitTaskHandle[1];
        boolean[] finished = new boolean[1];
        // Same handshake as runAsync, with the run postponed by delayTicks.
        BukkitTask bt = plugin.getServer().getScheduler()
                .runTaskLaterAsynchronously(plugin, () -> {
                    try {
                        task.run();
                    } finally {
                        synchronized (ref) {
                            finished[0] = true;
                            if (ref[0] != null) activeTasks.remove(ref[0]);
                        }
                    }
                }, delayTicks);
        synchronized (ref) {
            ref[0] = new BukkitTaskHandle(bt, activeTasks);
            if (!finished[0]) activeTasks.add(ref[0]);
        }
        return ref[0];
    }

    @Override
    public void cancelTask(@Nullable TaskHandle handle) {
        if (handle != null) {
            // For a handle made here, cancel also removes it from activeTasks.
            handle.cancel();
        }
    }

    @Override
    public void cancelAllTasks() {
        for (BukkitTaskHandle handle : activeTasks) {
            // Each Bukkit task is cancelled directly and the set is then cleared in one step; a
            // one-shot task ending meanwhile may remove its own handle concurrently, which the
            // concurrent set tolerates.
            handle.getBukkitTask().cancel();
        }
        activeTasks.clear();
    }

    @Override
    public boolean isPrimaryThread() {
        return plugin.getServer().isPrimaryThread();
    }

    @Override
    public boolean isPluginEnabled() {
        return plugin.isEnabled();
    }

    /**
     * Ties a Bukkit task to the shared set so that cancelling through the handle also unregisters
     * it.
     */
    private static final class BukkitTaskHandle implements TaskHandle {
        private final BukkitTask bukkitTask;
        private final Set<BukkitTaskHandle> registry;

        BukkitTaskHandle(@NotNull BukkitTask bukkitTask, @NotNull Set<BukkitTaskHandle> registry) {
            this.bukkitTask = bukkitTask;
            this.registry = registry;
        }

        @NotNull
        BukkitTask getBukkitTask() {
            return bukkitTask;
        }

        @Override
        public void cancel() {
            bukkitTask.cancel();
            // Removing a handle that a finished task has already taken out has no effect.
            registry.remove(this);
        }

        @Override
        public boolean isCancelled() {
            // Reports only the Bukkit task's own cancelled state, not whether the handle is still
            // registered.
            return bukkitTask.isCancelled();
        }
    }
}
