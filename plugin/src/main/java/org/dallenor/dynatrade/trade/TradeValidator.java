/*
 * Builds buy and sell precondition results as records that carry the compared inputs alongside the
 * verdict. Space and quantity checks pass when available is at least required; for example, 5
 * available against 5 required is valid. The funds check takes the caller's hasFunds verdict as
 * given.
 */
package org.dallenor.dynatrade.trade;

public final class TradeValidator {

    public InventorySpaceValidation validateBuyInventorySpace(int availableSpace, int requiredQuantity) {
        return new InventorySpaceValidation(availableSpace >= requiredQuantity, availableSpace, requiredQuantity);
    }

    /**
     * Balance and amount are not compared here: hasFunds true with a balance of 10 and a required
     * amount of 50 is still valid.
     */
    public FundsValidation validateBuyFunds(boolean hasFunds, double currentBalance, double requiredAmount) {
        return new FundsValidation(hasFunds, currentBalance, requiredAmount);
    }

    public InventoryQuantityValidation validateSellInventoryQuantity(int availableQuantity, int requiredQuantity) {
        return new InventoryQuantityValidation(availableQuantity >= requiredQuantity, availableQuantity, requiredQuantity);
    }

    public record InventorySpaceValidation(boolean valid, int availableSpace, int requiredQuantity) {
    }

    public record FundsValidation(boolean valid, double currentBalance, double requiredAmount) {
    }

    public record InventoryQuantityValidation(boolean valid, int availableQuantity, int requiredQuantity) {
    }
}
