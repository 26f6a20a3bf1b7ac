/*
 * Turns pricing, cycle and trend data into display strings carrying & color codes for the market
 * menus. The class holds only its three injected services, so menus can call any method in any
 * order while building item names and lore. The cycle-history methods draw one glyph per cycle and
 * emit a color code only when the color changes from the previous cycle; bar heights are scaled to
 * eight bands by blockForRatio.
 */
package org.dallenor.dynatrade.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.DynaTrade;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector.CycleSnapshot;
import org.dallenor.dynatrade.analytics.TrendDirection;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.MarketCategory;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;

final class MarketGuiPresenter {

    private final Plugin plugin;
    private final MessageService messages;
    private final PricingService pricingService;

    MarketGuiPresenter(@NotNull final Plugin plugin,
                       @NotNull final MessageService messages,
                       @NotNull final PricingService pricingService) {
        this.plugin = plugin;
        this.messages = messages;
        this.pricingService = pricingService;
    }

    /**
     * Seconds come from the plugin when it is a DynaTrade, otherwise from the configured batch
     * interval in ticks divided by 20, floored at 1. Example: 6000 ticks gives 300 seconds and
     * "05:00". Minutes are not capped, so 3700 seconds shows "61:40".
     */
    @NotNull
    String countdownLabel() {
        long seconds;
        if (plugin instanceof DynaTrade dt) {
            seconds = dt.getSecondsUntilNextCycle();
        } else {
            seconds = Math.max(1L,
                    plugin.getConfig().getLong("pricing.batch-interval-ticks", 6000L) / 20L);
        }
        final long mins = seconds / 60L;
        final long secs = seconds % 60L;
        return String.format("%02d:%02d", mins, secs);
    }

    @NotNull
    String cycleGenerationLabel() {
        // Displays the generation plus one, so a counter at 0 shows "1", which also matches the
        // fallback.
        if (plugin instanceof DynaTrade dt) {
            return Long.toString(dt.getCycleGeneration() + 1L);
        }
        return "1";
    }

    @NotNull
    Material resolveIcon(@NotNull final String itemKey, @NotNull final PriceQuote quote) {
        // Uses the item key as a material name; an unmatched key or AIR falls back to the
        // category's icon.
        final Material material = Material.matchMaterial(itemKey);
        if (material != null && material != Material.AIR) {
            return material;
        }
        return quote.getCategory().getIcon();
    }

    @NotNull
    String presentItemName(@NotNull final PriceQuote quote) {
        return "&6&l" + quote.getDisplayName();
    }

    @NotNull
    String presentCategoryName(@NotNull final MarketCategory category) {
        return categoryColor(category) + rawCategoryName(category);
    }

    /**
     * Produces the same string as presentCategoryName.
     */
    @NotNull
    String presentSecondaryCategoryName(@NotNull final MarketCategory category) {
        return categoryColor(category) + rawCategoryName(category);
    }

    @NotNull
    String rawCategoryName(@NotNull final MarketCategory category) {
        return messages.getRaw(category.toMessageKey());
    }

    @NotNull
    String presentMovement(@NotNull final String itemKey) {
        // With no last-cycle view for the key, the localized no-recent-movement text is shown
        // instead of a percentage.
        return pricingService.findLastCycleView(itemKey)
                .map(value -> formatPercentDelta(value.deltaPercent()))
                .orElse(messages.getRaw(MessageKey.GUI_LIST_ITEM_NO_RECENT_MOVEMENT));
    }

    @NotNull
    String formatMoney(final double value) {
        // No locale is given, so the decimal separator follows the default locale, unlike the
        // Locale.US formatters below.
        return String.format("%.2f", value);
    }

    @NotNull
    String presentSpreadTransition(final double baseSpread, final double effectiveSpread) {
        // Inputs are ratios: 0.05 and 0.08 give "5.0% -> 8.0%".
        return formatPercent(baseSpread) + " -> " + formatPercent(effectiveSpread);
    }

    @NotNull
    String presentPremiumReason(@NotNull final PriceQuote quote) {
        // "momentum_spread" gets a localized text, blank or "none" becomes "baseline", and any
        // other reason is shown with underscores turned into spaces.
        final String premiumReason = quote.getPremiumReason();
        if ("momentum_spread".equals(premiumReason)) {
            return messages.getRaw(MessageKey.PRICE_PREMIUM_REASON_MOMENTUM);
        }
        if (premiumReason.isBlank() || "none".equals(premiumReason)) {
            return "baseline";
        }
        return premiumReason.replace('_', ' ');
    }

    @NotNull
    String presentMomentumSignal(@NotNull final PriceQuote quote) {
        // Lowercases the direction and appends the signed value to two decimals, e.g. "BULLISH"
        // with 0.4567 gives "bullish (+0.46)".
        return quote.getMomentumResult().direction().toLowerCase(Locale.ROOT)
                + " " + String.format(Locale.US, "(%+.2f)", quote.getMomentumResult().value());
    }

    @NotNull
    String presentSortMode(@NotNull final SortMode sortMode) {
        // The switch expression is exhaustive, so a new SortMode constant will not compile until
        // it gets a case here.
        return switch (sortMode) {
            case DEFAULT -> messages.getRaw(MessageKey.GUI_LIST_SORT_MODE_DEFAULT);
            case TREND -> messages.getRaw(MessageKey.GUI_LIST_SORT_MODE_TREND);
            case VOLUME -> messages.getRaw(MessageKey.GUI_LIST_SORT_MODE_VOLUME);
            case APPRECIATION -> messages.getRaw(MessageKey.GUI_LIST_SORT_MODE_APPRECIATION);
            case DEPRECIATION -> messages.getRaw(MessageKey.GUI_LIST_SORT_MODE_DEPRECIATION);
            case ACTIVITY -> messages.getRaw(MessageKey.GUI_LIST_SORT_MODE_ACTIVITY);
        };
    }

    @NotNull
    String presentTrendDirection(@NotNull final TrendDirection trendDirection) {
        return switch (trendDirection) {
            case BULLISH -> messages.getRaw(MessageKey.GUI_TREND_DIRECTION_BULLISH);
            case BEARISH -> messages.getRaw(MessageKey.GUI_TREND_DIRECTION_BEARISH);
            case LATERAL -> messages.getRaw(MessageKey.GUI_TREND_DIRECTION_LATERAL);
            case INSUFFICIENT_DATA -> messages.getRaw(MessageKey.GUI_TREND_DIRECTION_INSUFFICIENT);
        };
    }

    @NotNull
    String formatPercentWhole(final double ratio) {
        // Takes a ratio: 0.857 gives "86%".
        return String.format(Locale.US, "%.0f%%", ratio * 100.0);
    }

    @NotNull
    String presentMomentum(final double score) {
        return String.format(Locale.US, "%+.2f", score);
    }

    @NotNull
    String presentStrengthPair(final double bullishStrength, final double bearishStrength) {
        return messages.getRaw(
                MessageKey.GUI_DETAIL_STRENGTH_PAIR_VALUE,
                "bullish", String.format(Locale.US, "%.2f", bullishStrength),
                "bearish", String.format(Locale.US, "%.2f", bearishStrength)
        );
    }

    @NotNull
    String presentCoverage(final int samplesObserved, final int windowSize, final double coverageRatio) {
        // The coverage ratio is a fraction and is shown as a whole percent through
        // formatPercentWhole.
        return messages.getRaw(
                MessageKey.GUI_DETAIL_COVERAGE_VALUE,
                "samples", Integer.toString(samplesObserved),
                "window", Integer.toString(windowSize),
                "ratio", formatPercentWhole(coverageRatio)
        );
    }

    @NotNull
    String presentConsistency(final double cycleConsistency) {
        return formatPercentWhole(cycleConsistency);
    }

    @NotNull
    String presentVolume(final long cycleVolume) {
        return messages.getRaw(MessageKey.GUI_DETAIL_VOLUME_VALUE, "volume", Long.toString(cycleVolume));
    }

    @NotNull
    String presentDirectionalSequence(@NotNull final List<CycleSnapshot> history) {
        return colorizeGroups(history, this::directionGlyph);
    }

    @NotNull
    String presentCycleStrip(@NotNull final List<CycleSnapshot> history) {
        // Only cycles with a delta contribute magnitudes; if none do, the strip is empty.
        final List<Double> magnitudes = new ArrayList<>();
        for (CycleSnapshot cycle : history) {
            if (cycle.deltaPercent() != null) {
                magnitudes.add(Math.abs(cycle.deltaPercent()));
            }
        }
        if (magnitudes.isEmpty()) {
            return "";
        }

        final double observedMax = magnitudes.stream()
                .mapToDouble(Double::doubleValue)
                .max()
                .orElse(0.0);
        // Bars scale against the 95th-percentile magnitude rather than the raw maximum, so a
        // single outlier does not flatten every other bar.
        final double effectiveMax = effectiveMagnitudeMax(magnitudes, observedMax);
        // When every magnitude equals the nonzero maximum within 1e-9, every cycle with a delta
        // gets the same half-height bar instead of all full bars.
        final boolean allSame = observedMax > 0.0
                && magnitudes.stream().allMatch(value -> Math.abs(value - observedMax) < 0.000000001);

        return colorizeGroups(history,
                cycle -> stripGlyph(cycle.deltaPercent(), effectiveMax, allSame, true));
    }

    @Nullable
    String presentVolumeBar(@NotNull final List<CycleSnapshot> history) {
        final List<Long> volumes = new ArrayList<>();
        boolean hasPositive = false;
        for (CycleSnapshot cycle : history) {
            if (cycle.tradedVolume() != null) {
                volumes.add(cycle.tradedVolume());
                if (cycle.tradedVolume() > 0L) {
                    hasPositive = true;
                }
            }
        }
        // Returns null when no cycle has a positive volume, including empty history or all-null or
        // all-zero volumes, so callers can leave the line out.
        if (!hasPositive) {
            return null;
        }

        // hasPositive guarantees the maximum is above zero, so the fallback of 1 is never used
        // here.
        final long maxVolume = volumes.stream().mapToLong(Long::longValue).max().orElse(1L);
        final StringBuilder output = new StringBuilder();
        String currentColor = null;
        // Walks the full history, including cycles without a volume, which draw a gray dash.
        for (CycleSnapshot cycle : history) {
            final String color = volumeColor(cycle.tradedVolume());
            final String glyph = volumeGlyph(cycle.tradedVolume(), maxVolume);
            if (!color.equals(currentColor)) {
                output.append(color);
                currentColor = color;
            }
            output.append(glyph);
        }
        return output.toString();
    }

    @NotNull
    private String formatPercentDelta(final double deltaPercent) {
        // Moves under 0.05 percent either way count as stable. Otherwise the sign picks green-up
        // or red-down and the value is shown to one decimal, e.g. 2.34 gives "+2.3%"; no locale is
        // given, so the separator follows the default locale.
        if (Math.abs(deltaPercent) < 0.05) {
            return messages.getRaw(MessageKey.GUI_MOMENTUM_STABLE);
        }
        if (deltaPercent > 0.0) {
            return String.format("&a\u2b06 %+.1f%%", deltaPercent);
        }
        return String.format("&c\u2b07 %+.1f%%", deltaPercent);
    }

    /** Returns the ChatColor code prefix for a category accent color. */
    @NotNull
    private String categoryColor(@NotNull final MarketCategory category) {
        // Exhaustive switch: every MarketCategory constant needs a case here.
        return switch (category) {
            case MINING -> "&7";
            case AGRICULTURE -> "&e";
            case MISCELLANEOUS -> "&d";
            case BUILDING -> "&6";
            case MAGIC -> "&5";
            case ALCHEMY -> "&b";
        };
    }

    @NotNull
    private String formatPercent(final double value) {
        // Ratio to one-decimal percent: 0.125 gives "12.5%".
        return String.format(Locale.US, "%.1f%%", value * 100.0);
    }

    @NotNull
    private String colorizeGroups(@NotNull final List<CycleSnapshot> history,
                                  @NotNull final Function<CycleSnapshot, String> glyphResolver) {
        final StringBuilder output = new StringBuilder();
        String currentColor = null;
        for (CycleSnapshot cycle : history) {
            // Color follows the delta sign regardless of the glyph chosen, so runs of same-signed
            // cycles share one color code.
            final String color = deltaColor(cycle.deltaPercent());
            if (!color.equals(currentColor)) {
                output.append(color);
                currentColor = color;
            }
            output.append(glyphResolver.apply(cycle));
        }
        return output.toString();
    }

    @NotNull
    private String directionGlyph(@NotNull final CycleSnapshot cycle) {
        // Thresholds: above 1 steep up, above 0 up to 1 slight up, exactly 0 flat, from -1 up to
        // below 0 slight down, below -1 steep down, null a dash.
        final Double delta = cycle.deltaPercent();
        if (delta == null) {
            return "\u2014";
        }
        if (delta > 1.0) {
            return "\u2191";
        }
        if (delta > 0.0) {
            return "\u2197";
        }
        if (delta == 0.0) {
            return "\u2192";
        }
        if (delta >= -1.0) {
            return "\u2198";
        }
        return "\u2193";
    }

    @NotNull
    private String stripGlyph(@Nullable final Double delta,
                              final double effectiveMax,
                              final boolean allSame,
                              final boolean nullAsFlat) {
        // The only caller passes nullAsFlat true, so cycles without a delta draw the lowest bar
        // rather than a dash.
        if (delta == null) {
            return nullAsFlat ? "\u2581" : "\u2014";
        }
        if (allSame) {
            return "\u2584";
        }
        // Magnitudes above effectiveMax are clamped to 1 and draw the full block.
        final double normalized = effectiveMax <= 0.0
                ? 0.0
                : clamp(Math.abs(delta) / effectiveMax, 0.0, 1.0);
        return blockForRatio(normalized);
    }

    @NotNull
    private String volumeGlyph(@Nullable final Long volume, final long maxVolume) {
        // A missing volume draws a dash; zero or negative volume draws the lowest bar.
        if (volume == null) {
            return "\u2014";
        }
        if (volume <= 0L) {
            return "\u2581";
        }
        final double normalized = maxVolume <= 0L
                ? 0.0
                : clamp((double) volume / maxVolume, 0.0, 1.0);
        return blockForRatio(normalized);
    }

    @NotNull
    private String blockForRatio(final double ratio) {
        // Eight equal bands of one eighth each: 0 and 0.125 give the lowest bar, 0.3 the third,
        // and anything above 0.875 the full block.
        if (ratio <= 0.125) return "\u2581";
        if (ratio <= 0.250) return "\u2582";
        if (ratio <= 0.375) return "\u2583";
        if (ratio <= 0.500) return "\u2584";
        if (ratio <= 0.625) return "\u2585";
        if (ratio <= 0.750) return "\u2586";
        if (ratio <= 0.875) return "\u2587";
        return "\u2588";
    }

    /**
     * The empty check is never hit from presentCycleStrip, which returns early on an empty list.
     */
    private double effectiveMagnitudeMax(@NotNull final List<Double> magnitudes, final double observedMax) {
        if (magnitudes.isEmpty()) {
            return 1.0;
        }
        final List<Double> sorted = new ArrayList<>(magnitudes);
        Collections.sort(sorted);
        // Nearest-rank percentile: with 20 values the index is ceil(19.0) - 1 = 18, the second
        // largest; with 10 it is 9, the largest.
        final int percentileIndex = Math.max(0, (int) Math.ceil(sorted.size() * 0.95) - 1);
        final double percentile95 = sorted.get(percentileIndex);
        // Floored at 5% of the observed maximum. Example: nineteen magnitudes of 1 and one of 100
        // give a percentile of 1, raised to 5, so each 1 draws the second band and the 100 clamps
        // to full.
        return Math.max(percentile95, observedMax * 0.05);
    }

    @NotNull
    private String deltaColor(@Nullable final Double delta) {
        // Null and zero deltas are gray, positive green, negative red.
        if (delta == null) return "&7";
        if (delta == 0.0) return "&7";
        return delta > 0.0 ? "&a" : "&c";
    }

    @NotNull
    private String volumeColor(@Nullable final Long volume) {
        // Null and zero volumes are gray; any other volume is yellow.
        if (volume == null) return "&7";
        if (volume == 0L) return "&7";
        return "&e";
    }

    private double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
