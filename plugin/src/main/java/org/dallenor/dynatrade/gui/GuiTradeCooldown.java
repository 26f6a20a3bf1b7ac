/*
 * Limits GUI trades to one per second per player. Next-allowed times are kept in a static map
 * shared by every instance, and refused players get a message and, when a sound service exists, an
 * error sound.
 */
package org.dallenor.dynatrade.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;

final class GuiTradeCooldown {
    private static final long COOLDOWN_MILLIS = 1_000L;
    /**
     * Being static, the map keeps cooldowns across separately created instances.
     */
    private static final Map<UUID, Long> NEXT_ALLOWED_AT_BY_PLAYER = new ConcurrentHashMap<>();

    private final MessageService messages;
    private final SoundFeedbackService soundFeedbackService;

    GuiTradeCooldown(
        @NotNull final MessageService messages,
        final SoundFeedbackService soundFeedbackService
    ) {
        this.messages = messages;
        this.soundFeedbackService = soundFeedbackService;
    }

    boolean tryAcquire(@NotNull final Player player) {
        final long now = System.currentTimeMillis();
        final long nextAllowedAt = NEXT_ALLOWED_AT_BY_PLAYER.getOrDefault(player.getUniqueId(), 0L);
        // A trade at 5000 ms sets the next allowed time to 6000. A try at 5500 is refused without
        // moving that time, and a try at 6000 succeeds.
        if (now < nextAllowedAt) {
            player.sendMessage(messages.get(MessageKey.GUI_TRADE_COOLDOWN));
            if (soundFeedbackService != null) {
                soundFeedbackService.playError(player);
            }
            return false;
        }
        NEXT_ALLOWED_AT_BY_PLAYER.put(player.getUniqueId(), now + COOLDOWN_MILLIS);
        return true;
    }

}
