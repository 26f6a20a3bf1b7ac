/*
 * Reads and writes the runtime-state journal, with one TradeRuntimeStateEntry per
 * semicolon-delimited line tagged rt3, rt2 or rt1. toLine always writes the 16-field rt3 layout.
 * parseLine splits on ';' while keeping empty fields and hands the parts to a per-version parser.
 * That parser checks the exact field count, parses numbers and enum names, and returns an empty
 * Optional for any row it cannot accept. Older rt2 and rt1 rows lack the pending-retry fields, and
 * rt1 rows also lack the notification fields, which parseRt1 derives from the runtime state. All
 * members are static, and the class keeps no mutable state.
 */
package org.dallenor.dynatrade.market;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Codec for append-only runtime state journal lines.
 * Also supports backward-compatible parsing of previous snapshot formats.
 */
public final class TradeRuntimeStateCodec {
    private static final Logger LOGGER = Logger.getLogger(TradeRuntimeStateCodec.class.getName());
    private static final String DELIMITER = ";";
    /**
     * This is the prefix toLine writes, and only rows with this tag can carry pending-retry data.
     */
    private static final String VERSION_PREFIX = "rt3";
    private static final String LEGACY_V2_PREFIX = "rt2";
    private static final String LEGACY_V1_PREFIX = "rt1";

    private TradeRuntimeStateCodec() {
    }

    /**
     * Serializes one runtime state entry into a semicolon-delimited line.
     *
     * @param entry state entry to persist
     * @return serialized state line with version prefix
     */
    @NotNull
    public static String toLine(@NotNull TradeRuntimeStateEntry entry) {
        // The field order must match parseRt3 index by index. Absent pending-retry player id, item
        // key, type and stage are written as empty fields. Quantity and total price are always
        // written as numbers, with Double.toString giving text such as "12.5".
        return VERSION_PREFIX + DELIMITER
                + sanitizeField(entry.operationId()) + DELIMITER
                + entry.state().name() + DELIMITER
                + entry.occurredAtEpochMillis() + DELIMITER
                + entry.compensationRequired() + DELIMITER
                + entry.retryCount() + DELIMITER
                + entry.playerNotificationState().name() + DELIMITER
                + entry.playerNotificationLastAttemptEpochMillis() + DELIMITER
                + sanitizeField(entry.playerNotificationMessageKey()) + DELIMITER
                + sanitizeField(entry.reason()) + DELIMITER
                + (entry.pendingRetryPlayerId() != null ? entry.pendingRetryPlayerId().toString() : "") + DELIMITER
                + sanitizeField(entry.pendingRetryItemKey() != null ? entry.pendingRetryItemKey() : "") + DELIMITER
                + entry.pendingRetryQuantity() + DELIMITER
                + (entry.pendingRetryTransactionType() != null ? entry.pendingRetryTransactionType().name() : "") + DELIMITER
                + Double.toString(entry.pendingRetryTotalPrice()) + DELIMITER
                + (entry.pendingRetryStage() != null ? entry.pendingRetryStage().name() : "");
    }

    /**
     * Parses one raw runtime state line. Supports the current {@code rt3} schema,
     * the {@code rt2} schema, and the {@code rt1} schema.
     *
     * @param rawLine raw state line
     * @return parsed runtime state or empty when parsing failed
     */
    @NotNull
    public static Optional<TradeRuntimeStateEntry> parseLine(@NotNull String rawLine) {
        String line = rawLine.trim();
        if (line.isEmpty()) {
            return Optional.empty();
        }

        // Keeping trailing empty fields matters here: an rt3 line whose last field, the retry
        // stage, is empty still splits into 16 parts.
        String[] parts = line.split(DELIMITER, -1);
        if (VERSION_PREFIX.equals(parts[0])) {
            return parseRt3(parts, rawLine);
        }
        if (LEGACY_V2_PREFIX.equals(parts[0])) {
            return parseRt2(parts, rawLine);
        }
        if (LEGACY_V1_PREFIX.equals(parts[0])) {
            return parseRt1(parts, rawLine);
        }
        // Unknown "rt" versions are logged at FINE before being dropped, and lines with any other
        // first field are dropped without logging.
        if (parts.length > 0 && parts[0].startsWith("rt")) {
            LOGGER.log(Level.FINE, "Ignoring unknown runtime state schema version: {0} in line: {1}", new Object[]{parts[0], rawLine});
        }
        return Optional.empty();
    }

    @NotNull
    private static Optional<TradeRuntimeStateEntry> parseRt3(@NotNull String[] parts, @NotNull String rawLine) {
        // The 16 fields are the prefix plus the 15 values in the order toLine writes them.
        if (parts.length != 16) {
            return Optional.empty();
        }
        try {
            String operationId = parts[1].trim();
            String stateRaw = parts[2].trim().toUpperCase(Locale.ROOT);
            long occurredAt = Long.parseLong(parts[3]);
            // The value is lower-cased and must then be exactly "true" or "false", so "TRUE"
            // passes but "yes" or an empty field drops the row. Boolean.parseBoolean alone would
            // turn those values into false.
            String compensationRaw = parts[4].trim().toLowerCase(Locale.ROOT);
            int retryCount = Integer.parseInt(parts[5]);
            String playerNotificationStateRaw = parts[6].trim().toUpperCase(Locale.ROOT);
            long playerNotificationLastAttempt = Long.parseLong(parts[7]);
            String playerNotificationMessageKey = parts[8].trim();
            String reason = parts[9].trim();
            String pendingRetryPlayerIdRaw = parts[10].trim();
            String pendingRetryItemKeyRaw = parts[11].trim();
            int pendingRetryQuantity = Integer.parseInt(parts[12]);
            String pendingRetryTransactionTypeRaw = parts[13].trim();
            double pendingRetryTotalPrice = Double.parseDouble(parts[14]);
            String pendingRetryStageRaw = parts[15].trim();

            if (operationId.isEmpty() || occurredAt < 0L || retryCount < 0) {
                return Optional.empty();
            }
            if (!"true".equals(compensationRaw) && !"false".equals(compensationRaw)) {
                return Optional.empty();
            }
            // -1 is the lowest last-attempt value accepted, and it is the value parseRt1 supplies
            // for rows that lack one.
            if (playerNotificationLastAttempt < -1L) {
                return Optional.empty();
            }
            if (pendingRetryQuantity < 0) {
                return Optional.empty();
            }

            TradeRuntimeState state = parseState(stateRaw);
            if (state == null) {
                return Optional.empty();
            }
            TradePlayerNotificationState playerNotificationState = parseNotificationState(playerNotificationStateRaw);
            if (playerNotificationState == null) {
                return Optional.empty();
            }

            // Empty retry fields become null. A malformed UUID throws IllegalArgumentException,
            // which the outer catch turns into an empty result.
            UUID pendingRetryPlayerId = pendingRetryPlayerIdRaw.isEmpty() ? null : UUID.fromString(pendingRetryPlayerIdRaw);
            String pendingRetryItemKey = pendingRetryItemKeyRaw.isEmpty() ? null : pendingRetryItemKeyRaw;
            TransactionType pendingRetryTransactionType = pendingRetryTransactionTypeRaw.isEmpty() ? null : parseTransactionType(pendingRetryTransactionTypeRaw);
            PendingRetryStage pendingRetryStage = pendingRetryStageRaw.isEmpty() ? null : parsePendingRetryStage(pendingRetryStageRaw);

            // An empty type or stage means the value is absent. A non-empty value that is not an
            // enum name drops the row instead of being treated as absent.
            if (!pendingRetryTransactionTypeRaw.isEmpty() && pendingRetryTransactionType == null) {
                return Optional.empty();
            }
            if (!pendingRetryStageRaw.isEmpty() && pendingRetryStage == null) {
                return Optional.empty();
            }
            // Only PENDING_RETRY requires the full retry payload: player id, item key, positive
            // quantity, type, non-negative total price and stage. Other states may carry that
            // payload or leave it empty.
            if (state == TradeRuntimeState.PENDING_RETRY) {
                if (pendingRetryPlayerId == null || pendingRetryItemKey == null || pendingRetryQuantity <= 0
                        || pendingRetryTransactionType == null || pendingRetryTotalPrice < 0.0 || pendingRetryStage == null) {
                    return Optional.empty();
                }
            }

            return Optional.of(new TradeRuntimeStateEntry(
                    operationId,
                    state,
                    occurredAt,
                    reason,
                    Boolean.parseBoolean(compensationRaw),
                    retryCount,
                    playerNotificationState,
                    playerNotificationLastAttempt,
                    playerNotificationMessageKey,
                    pendingRetryPlayerId,
                    pendingRetryItemKey,
                    pendingRetryQuantity,
                    pendingRetryTransactionType,
                    pendingRetryTotalPrice,
                    pendingRetryStage));
        } catch (IllegalArgumentException exception) {
            // Catching IllegalArgumentException covers NumberFormatException from the numeric
            // fields as well as failures from UUID.fromString.
            return Optional.empty();
        }
    }

    @NotNull
    private static Optional<TradeRuntimeStateEntry> parseRt2(@NotNull String[] parts, @NotNull String rawLine) {
        // An rt2 row has ten fields, which is the rt3 layout up to the reason, without
        // pending-retry data.
        if (parts.length != 10) {
            return Optional.empty();
        }
        try {
            String operationId = parts[1].trim();
            String stateRaw = parts[2].trim().toUpperCase(Locale.ROOT);
            long occurredAt = Long.parseLong(parts[3]);
            String compensationRaw = parts[4].trim().toLowerCase(Locale.ROOT);
            int retryCount = Integer.parseInt(parts[5]);
            String playerNotificationStateRaw = parts[6].trim().toUpperCase(Locale.ROOT);
            long playerNotificationLastAttempt = Long.parseLong(parts[7]);
            String playerNotificationMessageKey = parts[8].trim();
            String reason = parts[9].trim();

            if (operationId.isEmpty() || occurredAt < 0L || retryCount < 0) {
                return Optional.empty();
            }
            if (!"true".equals(compensationRaw) && !"false".equals(compensationRaw)) {
                return Optional.empty();
            }
            if (playerNotificationLastAttempt < -1L) {
                return Optional.empty();
            }

            TradeRuntimeState state = parseState(stateRaw);
            if (state == null) {
                return Optional.empty();
            }
            TradePlayerNotificationState playerNotificationState = parseNotificationState(playerNotificationStateRaw);
            if (playerNotificationState == null) {
                return Optional.empty();
            }

            // Uses the shorter constructor, which takes no pending-retry fields.
            return Optional.of(new TradeRuntimeStateEntry(
                    operationId,
                    state,
                    occurredAt,
                    reason,
                    Boolean.parseBoolean(compensationRaw),
                    retryCount,
                    playerNotificationState,
                    playerNotificationLastAttempt,
                    playerNotificationMessageKey));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    @NotNull
    private static Optional<TradeRuntimeStateEntry> parseRt1(@NotNull String[] parts, @NotNull String rawLine) {
        // An rt1 row has seven fields and stops before any notification field, ending with the
        // reason.
        if (parts.length != 7) {
            return Optional.empty();
        }
        try {
            String operationId = parts[1].trim();
            String stateRaw = parts[2].trim().toUpperCase(Locale.ROOT);
            long occurredAt = Long.parseLong(parts[3]);
            String compensationRaw = parts[4].trim().toLowerCase(Locale.ROOT);
            int retryCount = Integer.parseInt(parts[5]);
            String reason = parts[6].trim();

            if (operationId.isEmpty() || occurredAt < 0L || retryCount < 0) {
                return Optional.empty();
            }
            if (!"true".equals(compensationRaw) && !"false".equals(compensationRaw)) {
                return Optional.empty();
            }

            TradeRuntimeState state = parseState(stateRaw);
            if (state == null) {
                return Optional.empty();
            }

            // The notification data is derived from the state. For example, an rt1 APPLY_FAILED
            // row becomes PENDING_DELIVERY with key "trade.apply_failed" and last attempt -1,
            // while an APPLIED row gets DISABLED and an empty key.
            return Optional.of(new TradeRuntimeStateEntry(
                    operationId,
                    state,
                    occurredAt,
                    reason,
                    Boolean.parseBoolean(compensationRaw),
                    retryCount,
                    defaultNotificationStateFor(state),
                    -1L,
                    defaultNotificationMessageKeyFor(state)));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    @NotNull
    public static String sanitizeField(@NotNull String value) {
        // Uses the same rules as TradeJournalEntryCodec.sanitizeField. It keeps the reason,
        // message key and item key from adding delimiters that would change the 16-field count.
        return value.replace(';', '_')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
    }

    @Nullable
    private static TradeRuntimeState parseState(@NotNull String raw) {
        // The callers pass this value already upper-cased, and they treat a null result as a
        // rejected row.
        try {
            return TradeRuntimeState.valueOf(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Nullable
    private static TradePlayerNotificationState parseNotificationState(@NotNull String raw) {
        try {
            return TradePlayerNotificationState.valueOf(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Nullable
    private static TransactionType parseTransactionType(@NotNull String raw) {
        // The value is upper-cased here because parseRt3 passes the type and stage only trimmed,
        // so "buy" is accepted as BUY.
        try {
            return TransactionType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private static PendingRetryStage parsePendingRetryStage(@NotNull String raw) {
        try {
            return PendingRetryStage.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NotNull
    private static TradePlayerNotificationState defaultNotificationStateFor(@NotNull TradeRuntimeState state) {
        // A switch expression over an enum without a default must cover every constant. Adding a
        // TradeRuntimeState value will not compile until both default mappings are extended.
        return switch (state) {
            case PENDING_RUNTIME_APPLY, APPLIED -> TradePlayerNotificationState.DISABLED;
            case APPLY_FAILED, APPLY_UNKNOWN, COMPENSATION_REQUIRED, COMPENSATED, PENDING_RETRY -> TradePlayerNotificationState.PENDING_DELIVERY;
        };
    }

    @NotNull
    private static String defaultNotificationMessageKeyFor(@NotNull TradeRuntimeState state) {
        // Keys exist only for the states that default to PENDING_DELIVERY above, and the states
        // with DISABLED notification get an empty key.
        return switch (state) {
            case APPLY_FAILED -> "trade.apply_failed";
            case APPLY_UNKNOWN -> "trade.apply_unknown";
            case COMPENSATION_REQUIRED -> "trade.compensation_required";
            case COMPENSATED -> "trade.compensated";
            case PENDING_RETRY -> "trade.pending_retry";
            case PENDING_RUNTIME_APPLY, APPLIED -> "";
        };
    }
}
