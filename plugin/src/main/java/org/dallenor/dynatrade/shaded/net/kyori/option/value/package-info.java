/**
 * Marks this package's types as non-null unless annotated otherwise.
 */
@NullMarked
package org.dallenor.dynatrade.shaded.net.kyori.option.value;

import org.jspecify.annotations.NullMarked;
