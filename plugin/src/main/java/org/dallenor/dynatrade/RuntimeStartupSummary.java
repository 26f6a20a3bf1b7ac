/*
 * Startup recovery counts: restored prices, restored pending signals, trade entries promoted to
 * unknown.
 */
package org.dallenor.dynatrade;

public record RuntimeStartupSummary(int restoredItems, int restoredSignals, int promotedRuntimeUnknown) {
}
