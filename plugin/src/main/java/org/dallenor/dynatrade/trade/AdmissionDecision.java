/*
 * Lists the possible outcomes of a trade admission attempt.
 */
package org.dallenor.dynatrade.trade;

public enum AdmissionDecision {
    ACCEPTED,
    REJECTED_GLOBAL_QUEUE_FULL,
    REJECTED_PLAYER_QUEUE_FULL,
    REJECTED_BACKLOG_GUARD_OPEN,
    REJECTED_PLUGIN_SHUTTING_DOWN
}
