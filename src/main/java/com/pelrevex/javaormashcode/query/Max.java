/*
 * Aggregate rendering MAX(column), with default alias column__max.
 */
package com.pelrevex.javaormashcode.query;

public final class Max extends Aggregate {
    public Max(String column) {
        super("MAX", column);
    }
}
