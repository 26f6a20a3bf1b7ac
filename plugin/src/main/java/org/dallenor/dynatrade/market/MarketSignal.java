/*
 * Aggregated buy and sell volume for one item, with unique-player counts that are meaningful only
 * when hasPlayerParticipationData is true.
 */
package org.dallenor.dynatrade.market;

public record MarketSignal(long buyVolume,
                           long sellVolume,
                           int buyUniquePlayers,
                           int sellUniquePlayers,
                           boolean hasPlayerParticipationData) {

    /**
     * This form sets both player counts to zero and the flag to false, so zero there means
     * unknown, not no players.
     */
    public MarketSignal(long buyVolume, long sellVolume) {
        this(buyVolume, sellVolume, 0, 0, false);
    }

    /**
     * Only negative values are rejected; zero volumes and zero counts are allowed.
     */
    public MarketSignal {
        if (buyVolume < 0L) {
            throw new IllegalArgumentException("buyVolume cannot be negative");
        }
        if (sellVolume < 0L) {
            throw new IllegalArgumentException("sellVolume cannot be negative");
        }
        if (buyUniquePlayers < 0) {
            throw new IllegalArgumentException("buyUniquePlayers cannot be negative");
        }
        if (sellUniquePlayers < 0) {
            throw new IllegalArgumentException("sellUniquePlayers cannot be negative");
        }
    }

    /**
     * A positive result means more was bought than sold; for example, buy 10 and sell 4 give 6.
     */
    public long netVolume() {
        return buyVolume - sellVolume;
    }

    /**
     * Only the volumes are checked; the player counts are ignored.
     */
    public boolean isEmpty() {
        return buyVolume == 0L && sellVolume == 0L;
    }
}
