package org.dallenor.dynatrade.shaded.net.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object that can examine values and produce examinations.
 *
 * @param <R> the examination result type
 */
public interface Examiner<R> {
  /**
   * Examines an examinable.
   *
   * @param examinable the examinable
   * @return the examination
   */
  @NotNull
  default R examine(final @NotNull Examinable examinable) {
    // Delegates to the name/properties overload, so an implementation only needs to handle that
    // form to support every Examinable. The property stream is handed over unconsumed; the
    // implementation decides whether and how far to read it.
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  /**
   * Examines an examinable's name with a given stream of properties.
   *
   * @param name the examinable name
   * @param properties the examinable properties
   * @return the examination
   */
  @NotNull
  R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * Examines an object value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final @Nullable Object value);

  /**
   * Examines a boolean value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final boolean value);

  /**
   * Examines a boolean array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final boolean @Nullable [] value);

  /**
   * Examines a byte value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final byte value);

  /**
   * Examines a byte array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final byte @Nullable [] value);

  /**
   * Examines a char value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final char value);

  /**
   * Examines a char array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final char @Nullable [] value);

  /**
   * Examines a double value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final double value);

  /**
   * Examines a double array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final double @Nullable [] value);

  /**
   * Examines a float value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final float value);

  /**
   * Examines a float array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final float @Nullable [] value);

  /**
   * Examines an int value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final int value);

  /**
   * Examines an int array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final int @Nullable [] value);

  /**
   * Examines a long value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final long value);

  /**
   * Examines a long array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final long @Nullable [] value);

  /**
   * Examines a short value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final short value);

  /**
   * Examines a short array value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final short @Nullable [] value);

  /**
   * Examines a string value.
   *
   * @param value the value
   * @return the value examination
   */
  @NotNull
  R examine(final @Nullable String value);
}
