/*
 * Aggregate rendering MIN(column), with default alias column__min.
 */
package com.pelrevex.javaormashcode.query;

public final class Min extends Aggregate {
    public Min(String column) {
        super("MIN", column);
    }
}
