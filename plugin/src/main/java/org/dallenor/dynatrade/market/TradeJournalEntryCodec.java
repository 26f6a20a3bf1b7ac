/*
 * Converts TradeJournalEntry values to and from semicolon-delimited journal lines, and also reads
 * an older five-field volume row. parseLine trims the line, splits it on ';' while keeping empty
 * fields, and picks parseV2 or parseLegacy from the first field and the field count. Both parsers
 * return an empty Optional instead of throwing on bad input, so callers can skip corrupt rows.
 * toLine writes the v2 layout that parseV2 reads back, and it passes text fields through
 * sanitizeField so no value can add a delimiter and shift the field count. The class holds no
 * mutable state, and all of its methods are static.
 */
package org.dallenor.dynatrade.market;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Parser/serializer for legacy and v2 journal lines.
 */
public final class TradeJournalEntryCodec {
    private static final Logger LOGGER = Logger.getLogger(TradeJournalEntryCodec.class.getName());
    /**
     * Shared by toLine and parseLine. sanitizeField removes this character from every text field,
     * so a written v2 line always splits into exactly 13 parts.
     */
    private static final String DELIMITER = ";";
    /**
     * A first field equal to this marks a v2 row, while legacy rows start with a number.
     */
    private static final String VERSION_PREFIX = "v2";

    /** Parsed single trade entry or legacy volume fallback row. */
    public sealed interface JournalLine permits LegacyLine, V2Line {
    }

    /** Legacy journal format with per-item volumes. */
    public record LegacyLine(long generation, @NotNull String itemKey, long buyVolume, long sellVolume) implements JournalLine {
    }

    /** v2 journal format with one fully-qualified trade operation. */
    public record V2Line(@NotNull TradeJournalEntry entry, long buyVolume, long sellVolume) implements JournalLine {
    }

    private TradeJournalEntryCodec() {
    }

    /**
     * Parses one journal line. Supported schemas are legacy volume rows
     * ({@code number;generation;itemKey;buy;sell}) and v2 rows
     * ({@code v2;operationId;timestamp;generation;playerId;playerName;itemKey;direction;quantity;unitPrice;totalValue;serverId;worldName}).
     *
     * @param rawLine raw journal line
     * @return parsed {@link JournalLine} or empty when line is malformed
     */
    @NotNull
    public static Optional<JournalLine> parseLine(@NotNull String rawLine) {
        String line = rawLine.trim();
        if (line.isEmpty()) {
            return Optional.empty();
        }

        // The -1 limit keeps trailing empty fields. A v2 line with an empty last value therefore
        // still yields 13 parts, and the emptiness check rejects it later instead of the count
        // check.
        String[] parts = line.split(DELIMITER, -1);
        if (VERSION_PREFIX.equals(parts[0])) {
            // A v2 row needs the prefix plus the 12 record components, so any other count is
            // rejected.
            if (parts.length != 13) {
                return Optional.empty();
            }
            return parseV2(parts, rawLine);
        }

        // Any other five-field line is tried as a legacy row, and parseLegacy rejects it if its
        // numeric fields do not parse.
        if (parts.length == 5) {
            return parseLegacy(parts, rawLine);
        }

        // A line with another version tag, such as "v3", is logged at FINE and dropped. Every
        // other unmatched line is dropped without logging.
        if (parts.length > 0 && parts[0].startsWith("v")) {
            LOGGER.log(Level.FINE, "Ignoring unknown journal schema version: {0} in line: {1}", new Object[]{parts[0], rawLine});
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * Serializes one v2 entry to stable semicolon-delimited format.
     *
     * @param entry trade journal entry
     * @return serialized line
     */
    @NotNull
    public static String toLine(@NotNull TradeJournalEntry entry) {
        // Fields are written in the order parseV2 reads them. Numbers and the enum name go out as
        // they are, while text fields are sanitized, e.g. a player name "a;b" is stored as "a_b".
        return VERSION_PREFIX + DELIMITER
                + sanitizeField(entry.operationId()) + DELIMITER
                + entry.occurredAtEpochMillis() + DELIMITER
                + entry.generation() + DELIMITER
                + sanitizeField(entry.playerId()) + DELIMITER
                + sanitizeField(entry.playerName()) + DELIMITER
                + sanitizeField(entry.itemKey()) + DELIMITER
                + entry.direction().name() + DELIMITER
                + entry.quantity() + DELIMITER
                + sanitizeField(entry.quotedUnitPrice()) + DELIMITER
                + sanitizeField(entry.actualTotalValue()) + DELIMITER
                + sanitizeField(entry.serverId()) + DELIMITER
                + sanitizeField(entry.worldName());
    }

    /**
     * Replaces field delimiters to keep semicolon parsing stable even when external values contain separators.
     *
     * @param value raw field value
     * @return sanitized field value
     */
    @NotNull
    public static String sanitizeField(@NotNull String value) {
        // Semicolons become underscores and line breaks become spaces, and then surrounding
        // whitespace is trimmed. The change is one-way, so a parsed value can differ from the
        // value that was written.
        return value.replace(';', '_')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
    }

    @NotNull
    private static Optional<JournalLine> parseLegacy(@NotNull String[] parts, @NotNull String rawLine) {
        try {
            // The leading field must be numeric but is otherwise unused
            Long.parseLong(parts[0]);
            // Long.parseLong does not trim, so a field such as " 3" throws NumberFormatException
            // and the row is dropped. Only the item key is trimmed.
            long generation = Long.parseLong(parts[1]);
            String itemKey = parts[2].trim().toUpperCase(Locale.ROOT);
            long buyVolume = Long.parseLong(parts[3]);
            long sellVolume = Long.parseLong(parts[4]);

            if (itemKey.isEmpty()) {
                return Optional.empty();
            }
            if (generation < 0) {
                return Optional.empty();
            }
            if (buyVolume < 0 || sellVolume < 0) {
                return Optional.empty();
            }
            // A legacy row records one side only, so exactly one of the two volumes must be
            // positive. For example, "7;3;stone;12;0" gives LegacyLine(3, "STONE", 12, 0), while
            // "7;3;stone;12;4" or "7;3;stone;0;0" is dropped.
            if ((buyVolume == 0 && sellVolume == 0) || (buyVolume > 0 && sellVolume > 0)) {
                return Optional.empty();
            }

            return Optional.of(new LegacyLine(generation, itemKey, buyVolume, sellVolume));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    @NotNull
    private static Optional<JournalLine> parseV2(@NotNull String[] parts, @NotNull String rawLine) {
        try {
            String operationId = parts[1].trim();
            long occurredAt = Long.parseLong(parts[2]);
            long generation = Long.parseLong(parts[3]);
            String playerId = parts[4].trim();
            String playerName = parts[5].trim();
            // The item key and direction are upper-cased, so rows written in any case match the
            // enum names and the record's own upper-cased key.
            String itemKey = parts[6].trim().toUpperCase(Locale.ROOT);
            String directionRaw = parts[7].trim().toUpperCase(Locale.ROOT);
            int quantity = Integer.parseInt(parts[8]);
            String quotedUnitPrice = parts[9].trim();
            String actualTotalValue = parts[10].trim();
            String serverId = parts[11].trim();
            String worldName = parts[12].trim();

            // playerName is left out of this check because the record accepts an empty name. The
            // other text fields must be non-blank here so that the record constructor's own checks
            // do not throw.
            if (operationId.isEmpty() || playerId.isEmpty() || itemKey.isEmpty()
                    || quotedUnitPrice.isEmpty() || actualTotalValue.isEmpty()
                    || serverId.isEmpty() || worldName.isEmpty()) {
                return Optional.empty();
            }
            if (generation < 0) {
                return Optional.empty();
            }
            if (quantity <= 0) {
                return Optional.empty();
            }
            // Prices stay as the stored strings and are only checked to parse as finite numbers.
            if (!isValidDecimal(quotedUnitPrice) || !isValidDecimal(actualTotalValue)) {
                return Optional.empty();
            }

            TransactionType direction;
            try {
                direction = TransactionType.valueOf(directionRaw);
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }

            // The volumes come from the direction. A BUY of quantity 5 gives buyVolume 5 and
            // sellVolume 0, a SELL gives the reverse, and any other direction gives 0 for both.
            long buyVolume = direction == TransactionType.BUY ? quantity : 0L;
            long sellVolume = direction == TransactionType.SELL ? quantity : 0L;

            TradeJournalEntry entry = new TradeJournalEntry(
                    operationId,
                    occurredAt,
                    generation,
                    playerId,
                    playerName,
                    itemKey,
                    direction,
                    quantity,
                    quotedUnitPrice,
                    actualTotalValue,
                    serverId,
                    worldName
            );

            return Optional.of(new V2Line(entry, buyVolume, sellVolume));
        } catch (NumberFormatException exception) {
            // A non-numeric timestamp, generation or quantity ends here with an empty result.
            return Optional.empty();
        }
    }

    private static boolean isValidDecimal(@NotNull String raw) {
        try {
            // Double.parseDouble accepts "NaN" and "Infinity", so isFinite is needed to reject
            // them.
            double value = Double.parseDouble(raw);
            return Double.isFinite(value);
        } catch (NumberFormatException exception) {
            return false;
        }
    }
}
