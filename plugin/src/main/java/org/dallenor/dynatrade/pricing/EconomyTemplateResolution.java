/*
 * Result of EconomyTemplateResolver.apply: the chosen template, whether BALANCED was substituted,
 * and the override count.
 */
package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;

public record EconomyTemplateResolution(
        @NotNull EconomyTemplate template,
        boolean fallbackApplied,
        int manualOverrides
) {

}
