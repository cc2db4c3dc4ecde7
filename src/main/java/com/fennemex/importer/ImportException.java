/*
 * A checked exception that Plan, Drivers and YamlSource throw with a message written for the user,
 * keeping the lower-level cause when there is one.
 */
package com.fennemex.importer;

/**
 * A problem that stops a plan, a source or the import, with a message that tells the user what to
 * do about it.
 */
final class ImportException extends Exception {
    private static final long serialVersionUID = 1L;

    ImportException(String message) {
        super(message);
    }

    ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
