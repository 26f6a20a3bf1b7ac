/*
 * Delivers trade feedback to resolved players. MessageService builds the message text from the key
 * and arguments, which is then sent with sendMessage. Sounds are handed to SoundFeedbackService.
 * Any call for an unresolved player does nothing. The sound service may be null; then all three
 * sound methods skip quietly while messages are still sent.
 */
package org.dallenor.dynatrade.trade.port.bukkit;

import java.util.UUID;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.port.TradeFeedbackPort;

public final class BukkitTradeFeedbackPort implements TradeFeedbackPort {

    private final Function<UUID, Player> playerResolver;
    private final MessageService messageService;
    /**
     * Unlike the other two dependencies, this one may be null, so each sound method checks it
     * before use.
     */
    private final SoundFeedbackService soundFeedbackService;

    public BukkitTradeFeedbackPort(
        @NotNull Function<UUID, Player> playerResolver,
        @NotNull MessageService messageService,
        SoundFeedbackService soundFeedbackService
    ) {
        this.playerResolver = playerResolver;
        this.messageService = messageService;
        this.soundFeedbackService = soundFeedbackService;
    }

    @Override
    public void message(@NotNull final UUID playerId, @NotNull final MessageKey key, @NotNull final String... pairs) {
        Player player = this.playerResolver.apply(playerId);
        if (player != null) {
            // The text is built only after the player resolves, so nothing is formatted for an
            // absent player.
            player.sendMessage(this.messageService.get(key, pairs));
        }
    }

    @Override
    public void playBuySuccess(@NotNull final UUID playerId, final int quantity) {
        Player player = this.playerResolver.apply(playerId);
        // Both the player and the sound service must be present, or the buy sound is skipped
        // without error.
        if (player != null && this.soundFeedbackService != null) {
            this.soundFeedbackService.playBuySuccess(player, quantity);
        }
    }

    @Override
    public void playSellSuccess(@NotNull final UUID playerId, final int quantity) {
        Player player = this.playerResolver.apply(playerId);
        if (player != null && this.soundFeedbackService != null) {
            this.soundFeedbackService.playSellSuccess(player, quantity);
        }
    }

    @Override
    public void playError(@NotNull final UUID playerId) {
        Player player = this.playerResolver.apply(playerId);
        if (player != null && this.soundFeedbackService != null) {
            // The error sound takes no quantity, unlike the buy and sell sounds.
            this.soundFeedbackService.playError(player);
        }
    }
}
