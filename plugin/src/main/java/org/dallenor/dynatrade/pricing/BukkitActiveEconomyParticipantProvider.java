package org.dallenor.dynatrade.pricing;

import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;

/**
 * Counts the players online at the moment of the call as the active participants.
 */
public final class BukkitActiveEconomyParticipantProvider implements ActiveEconomyParticipantProvider {

    private final Server server;

    public BukkitActiveEconomyParticipantProvider(@NotNull Server server) {
        this.server = server;
    }

    @Override
    public int activeParticipants() {
        // Every online player counts, whether or not they trade. An empty server gives 0, which
        // the interface treats as unknown.
        return server.getOnlinePlayers().size();
    }
}
