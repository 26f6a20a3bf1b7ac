/*
 * Names three stages at which a pending trade retry can stand.
 */
package org.dallenor.dynatrade.market;

public enum PendingRetryStage {
    PRE_APPLY,
    VAULT_CREDIT_DUE,
    JOURNAL_PENDING
}
