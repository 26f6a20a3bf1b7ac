/*
 * Plays short sounds to a player for market UI actions and trade results, with settings read once
 * from an optional configuration section. Every public play method goes through play, which checks
 * the master switch, the player's online state and a per-player cooldown before calling playSound
 * with the configured volume and a clamped pitch. Buy and sell pitches shift with the trade
 * quantity. The cooldown map is the only state that changes after construction, and all sound
 * kinds share it.
 */
package org.dallenor.dynatrade.sound;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SoundFeedbackService {

    private static final Logger LOGGER = Logger.getLogger(SoundFeedbackService.class.getName());

    private static final float MIN_PITCH = 0.8f;
    private static final float MAX_PITCH = 1.4f;
    private static final long DEFAULT_UI_COOLDOWN_MILLIS = 120L;
    private static final float DEFAULT_VOLUME = 0.6f;
    private static final float DEFAULT_BUY_BASE_PITCH = 1.2f;
    private static final float DEFAULT_SELL_BASE_PITCH = 1.0f;

    private static final String SOUND_OPEN_MARKET = "block.ender_chest.open";
    private static final String SOUND_CLOSE_MARKET = "block.ender_chest.close";
    private static final String SOUND_NAVIGATE = "ui.button.click";
    private static final String SOUND_BUY_SUCCESS = "entity.experience_orb.pickup";
    private static final String SOUND_SELL_SUCCESS = "block.note_block.pling";
    private static final String SOUND_ERROR = "block.note_block.bass";
    private static final String SOUND_CYCLE_UPDATE = "block.amethyst_block.chime";

    private final boolean enabled;
    private final float volume;
    private final long uiCooldownMillis;
    private final boolean cycleUpdateEnabled;
    private final float buyBasePitch;
    private final float sellBasePitch;
    private final Map<UUID, Long> lastSoundAtByPlayer = new ConcurrentHashMap<>();

    /**
     * A null section gives every default, with sounds and cycle updates enabled; volume is taken
     * as given, with no clamping.
     */
    public SoundFeedbackService(@Nullable ConfigurationSection config) {
        this.enabled = config == null || config.getBoolean("enabled", true);
        this.volume = config == null
                ? DEFAULT_VOLUME
                : (float) config.getDouble("volume", DEFAULT_VOLUME);
        // A negative cooldown becomes 0, which lets every sound through because now - last is
        // never below 0.
        this.uiCooldownMillis = config == null
                ? DEFAULT_UI_COOLDOWN_MILLIS
                : Math.max(0L, config.getLong("ui-cooldown-ms", DEFAULT_UI_COOLDOWN_MILLIS));
        this.cycleUpdateEnabled = config == null || config.getBoolean("cycle-update-enabled", true);

        // A missing "pitch" subsection makes both base pitches fall back to their defaults.
        ConfigurationSection pitch = config == null ? null : config.getConfigurationSection("pitch");
        this.buyBasePitch = pitch == null
                ? DEFAULT_BUY_BASE_PITCH
                : (float) pitch.getDouble("buy-base", DEFAULT_BUY_BASE_PITCH);
        this.sellBasePitch = pitch == null
                ? DEFAULT_SELL_BASE_PITCH
                : (float) pitch.getDouble("sell-base", DEFAULT_SELL_BASE_PITCH);
    }

    public void playOpenMarket(@NotNull Player player) {
        play(player, SOUND_OPEN_MARKET, 1.0f);
    }

    public void playNavigate(@NotNull Player player) {
        play(player, SOUND_NAVIGATE, 1.0f);
    }

    public void playClose(@NotNull Player player) {
        play(player, SOUND_CLOSE_MARKET, 1.0f);
    }

    public void playItemSelect(@NotNull Player player) {
        play(player, SOUND_NAVIGATE, 1.0f);
    }

    public void playBuySuccess(@NotNull Player player, int quantity) {
        play(player, SOUND_BUY_SUCCESS, pitchForBuy(quantity));
    }

    public void playSellSuccess(@NotNull Player player, int quantity) {
        play(player, SOUND_SELL_SUCCESS, pitchForSell(quantity));
    }

    public void playError(@NotNull Player player) {
        play(player, SOUND_ERROR, 0.7f);
    }

    /**
     * Cycle updates need both their own switch and the master switch checked in play.
     */
    public void playCycleUpdate(@NotNull Player player) {
        if (!cycleUpdateEnabled) {
            return;
        }
        play(player, SOUND_CYCLE_UPDATE, 1.0f);
    }

    /**
     * The cooldown is consulted only after the enabled and online checks, so a sound skipped for
     * those reasons does not start a cooldown.
     */
    private void play(@NotNull Player player, @NotNull String soundKey, float pitch) {
        if (!enabled) {
            return;
        }
        if (!player.isOnline() || player.getWorld() == null) {
            return;
        }
        if (!tryAcquireCooldown(player.getUniqueId())) {
            return;
        }
        try {
            // Any exception from playSound is logged at FINE and swallowed, so a failed sound
            // never breaks the caller's trade or menu flow.
            player.playSound(player.getLocation(), soundKey, volume, clampPitch(pitch));
        } catch (Exception exception) {
            LOGGER.log(Level.FINE, "playSound failed", exception);
        }
    }

    /**
     * Larger buys raise the pitch: with the default base of 1.2, quantity 10 gives 1.2, 16 gives
     * 1.28 and 64 gives 1.36, all within the clamp.
     */
    private float pitchForBuy(int quantity) {
        if (quantity >= 64) {
            return buyBasePitch + 0.16f;
        }
        if (quantity >= 16) {
            return buyBasePitch + 0.08f;
        }
        return buyBasePitch;
    }

    /**
     * Larger sells lower the pitch: with the default base of 1.0, quantity 16 gives 0.94 and 64
     * gives 0.88, still above the 0.8 floor.
     */
    private float pitchForSell(int quantity) {
        if (quantity >= 64) {
            return sellBasePitch - 0.12f;
        }
        if (quantity >= 16) {
            return sellBasePitch - 0.06f;
        }
        return sellBasePitch;
    }

    /**
     * One timestamp per player is shared by every sound kind, so with a 120 ms cooldown a sound at
     * t=1000 blocks any sound at t=1100 but allows one at t=1120; a player with no stored time
     * reads 0 and passes, and a null id skips throttling.
     */
    private boolean tryAcquireCooldown(@Nullable UUID playerId) {
        if (playerId == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        long last = lastSoundAtByPlayer.getOrDefault(playerId, 0L);
        if (now - last < uiCooldownMillis) {
            return false;
        }
        lastSoundAtByPlayer.put(playerId, now);
        return true;
    }

    /**
     * Keeps pitch in [0.8, 1.4]; for example, a configured buy base of 1.3 plus 0.16 for 64 items
     * gives 1.46, which is cut to 1.4.
     */
    private static float clampPitch(float pitch) {
        return Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch));
    }
}
