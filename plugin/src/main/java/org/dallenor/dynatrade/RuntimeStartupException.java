/*
 * Checked exception the assembler throws to abort startup, optionally carrying a cause.
 */
package org.dallenor.dynatrade;

public final class RuntimeStartupException extends Exception {
    public RuntimeStartupException(String message) {
        super(message);
    }

    public RuntimeStartupException(String message, Throwable cause) {
        super(message, cause);
    }
}
