// Stand-in for the Bukkit API (not Minecraft): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
