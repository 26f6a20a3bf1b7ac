/*
 * Lists what started a cycle; MANUAL cycles always log skips.
 */
package org.dallenor.dynatrade.market;

public enum CycleTriggerType {
    TIME,
    VOLUME,
    MANUAL
}
